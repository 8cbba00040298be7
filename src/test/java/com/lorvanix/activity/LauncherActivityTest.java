/*
 * Runs LauncherActivity under Robolectric through each way its start chain can end: no network, a
 * newer server version, location turned off, a failed city lookup, and a failed registration or
 * school fetch. It also checks FileManager's settings file. Network failures come from pointing
 * WebUtil's URLs at a local port where the request fails. One test queues AsyncTask work, so the
 * backend can be cut between two background steps. Helpers wait for the launcher's alert dialog,
 * press its buttons and drain the main looper, so each click's effect is done before the next
 * assertion.
 */
package com.lorvanix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.lorvanix.App;
import com.lorvanix.Const;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.UserSettings;
import com.lorvanix.standin.StandInServer;
import com.lorvanix.util.FileManager;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start chain's branches: it stops on a dialog when it cannot go on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends StandInBackend {

    /** Starts the launcher and waits for the dialog it shows. */
    private static AlertDialog launchUntilDialog(ActivityController<LauncherActivity> launcher) {
        // setup runs create, start and resume. The chain then works in the background, hence the
        // wait.
        launcher.setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as an activity start or
        // finish().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Leaves the launcher and comes back: its dialog goes, and the rerun chain shows the next one. */
    private static AlertDialog leaveAndReturn(ActivityController<LauncherActivity> launcher, AlertDialog dialog) {
        // Pausing must dismiss the dialog. The chain rerun on resume shows a new dialog object, so
        // the wait compares by identity.
        launcher.pause();
        assertFalse(dialog.isShowing());
        launcher.resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the next queued background step and its result on the main thread. */
    private static void step(Queue<Runnable> steps) {
        // remove() throws when nothing is queued, so a test that calls step too many times fails
        // right there.
        steps.remove().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noConnectionOffersSettingsThenCancelCloses() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the launcher sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class);
        AlertDialog dialog = launchUntilDialog(launcher);
        assertEquals(App.getContext().getString(R.string.noInternetConnection), message(dialog));

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(launcher.get()).getNextStartedActivity().getAction());

        // Back from the settings still offline: the dialog again; cancel closes the app.
        launcher.pause().resume();
        // The dialog was shown again by the chain rerun on resume.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.getContext().getString(R.string.noInternetConnection), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void newerServerVersionAsksToUpdate() {
        startStandIn();
        // The server now reports version 2. The finally block puts it back to 1, so later tests
        // are not asked to update.
        StandInServer.version = "2";
        try {
            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class);
            // The first dialog is left by pausing; the one checked is the dialog shown after
            // resume.
            AlertDialog dialog = leaveAndReturn(launcher, launchUntilDialog(launcher));
            assertEquals(App.getContext().getString(R.string.dialog_message_new_app_version_available), message(dialog));

            click(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(launcher.get()).getNextStartedActivity();
            // The update button opens the store listing through a market: URI for the package id.
            assertEquals("market://details?id=com.lorvanix", store.getDataString());
            // Only that one activity is started.
            assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        } finally {
            StandInServer.version = "1";
        }
    }

    @Test
    public void bothLocationProvidersOffAsksForLocationSettings() {
        startStandIn();
        LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers disabled, the chain stops on the location dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class);
        AlertDialog dialog = launchUntilDialog(launcher);
        assertEquals(App.getContext().getString(R.string.gps_network_not_enabled), message(dialog));

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(launcher.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void failedCityLookupStillReachesTheMainScreen() throws Exception {
        startStandIn();
        // Port 0 binds a free local port. Closing the socket right away leaves nothing listening
        // there, so the geocode request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            WebUtil.geocodeUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        setDevicePosition(BOSTON);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        MainActivity main = follow(launcher, MainActivity.class);
        // Even so, the chain carries on to the home tab and stores an empty city location.
        assertEquals("home", main.getTabHost().getCurrentTabTag());
        assertEquals("", SharedPrefsUtils.getUserCityLocation().getLocationAsString());
    }

    /** The settings file that keeps the user id and school settings across installs. */
    @Test
    public void settingsFileKeepsEachKeysOwnValue() {
        // Starts from an empty file, so no earlier test's values leak in.
        FileManager.deleteSettingsData();
        FileManager.saveValueToFile("5", FileManager.USER_ID);
        // An empty value is stored and read back as empty, unlike SCHOOL_ZONE, which is never
        // written and reads as null.
        FileManager.saveValueToFile("", FileManager.LAST_SCHOOL_UPDATE_KEY);
        FileManager.saveValueToFile("5", FileManager.SCHOOL_DATA);
        // A second save of the same key replaces the first without touching other keys.
        FileManager.saveValueToFile("7", FileManager.SCHOOL_DATA);
        assertEquals("5", FileManager.getValueFromFile(FileManager.USER_ID));
        assertEquals("7", FileManager.getValueFromFile(FileManager.SCHOOL_DATA));
        // Overwriting with an empty value and then a new one still returns only the latest.
        FileManager.saveValueToFile("", FileManager.SCHOOL_DATA);
        FileManager.saveValueToFile("Harbor State", FileManager.SCHOOL_DATA);
        assertEquals("5", FileManager.getValueFromFile(FileManager.USER_ID));
        assertEquals("", FileManager.getValueFromFile(FileManager.LAST_SCHOOL_UPDATE_KEY));
        assertEquals("Harbor State", FileManager.getValueFromFile(FileManager.SCHOOL_DATA));
        assertNull(FileManager.getValueFromFile(FileManager.SCHOOL_ZONE));
    }

    @Test
    public void failingVersionRequestShowsTheErrorDialog() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // No startStandIn here, so the very first request, the version check, goes to the
            // closed port.
            WebUtil.serverUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class);
        AlertDialog dialog = leaveAndReturn(launcher, launchUntilDialog(launcher));
        assertEquals("Ops.Something went wrong", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The dialog's button starts nothing.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void failedRegistrationOrSchoolFetchShowsTheErrorDialog() {
        startStandIn();
        setDevicePosition(BOSTON);
        // Background steps wait in a queue, so the backend can go between two of them.
        Queue<Runnable> steps = new ArrayDeque<>();
        // From here on, every AsyncTask's work lands in the queue instead of running, until step()
        // takes it.
        ShadowPausedAsyncTask.overrideExecutor(steps::add);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The first background step runs against the working backend. The URL then points at local
        // port 1, where the next step's request fails.
        step(steps);
        WebUtil.serverUrl = "http://127.0.0.1:1";
        step(steps);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Ops.Something went wrong", message(ShadowAlertDialog.getLatestAlertDialog()));

        // A user whose school the backend then fails to give.
        startStandIn();
        // As the app's own device, the user is given a school zone and school id 1, so the rerun
        // chain goes on to fetch the school.
        as(Const.generateDeviceId(App.getContext()), BOSTON, () -> {
            UserSettings settings = SharedPrefsUtils.getUserPreferences();
            settings.setSchoolZone(true);
            settings.setSchoolId("1");
            WebUtil.getInstance(App.getContext()).updateUserSettingsRequest(settings);
        });
        // Pause and resume rerun the chain, whose work queues again.
        launcher.pause().resume();
        step(steps);
        step(steps);
        // Three steps pass with the backend up. The URL is cut before the fourth.
        step(steps);
        WebUtil.serverUrl = "http://127.0.0.1:1";
        step(steps);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Ops.Something went wrong", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Nothing is started after the error.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }
}
