/*
 * Covers the settings screen reached through MainActivity's activity tab. Helpers open settings,
 * tap a preference by locating it in the list adapter, read switch states and read back the
 * backend's user record. Switch changes are checked at once on the preferences and, after the back
 * press, in SharedPrefsUtils and on the server. Changing school goes through SchoolActivity, whose
 * result is handed back to settings with receiveResult.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.RegisterUser;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the activity tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StandInBackend {

    /** Starts the app, leaves the first-launch prompt aside and opens settings from the activity tab. */
    private static SettingsActivity openSettings(MainActivity main) {
        // Takes the first-launch prompt's intent off the started-activity queue, so the later
        // follow finds settings rather than the prompt.
        shadowOf(main).getNextStartedActivity();
        // Tab 4 is the activity tab holding the settings button.
        main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settingsButton).performClick();
        return follow(main, SettingsActivity.class);
    }

    /** Taps the preference of key in the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity against the preference object, so only the row bound to that key
            // is clicked; the looper is then idled so the click's work has run.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(SettingsActivity settings, String key) {
        return ((SwitchPreference) settings.findPreference(key)).isChecked();
    }

    /** What the stand-in holds for the app's user. */
    private static RegisterUser onServer() {
        LatLng at = SharedPrefsUtils.getUserLatitudeLongitude();
        // Registering again with the stored device id and location returns the backend's current
        // user record.
        return WebUtil.getInstance(App.getContext()).registerRequest(SharedPrefsUtils.getDeviceId(),
                String.valueOf(at.latitude), String.valueOf(at.longitude)).getResult().getUser();
    }

    @Test
    public void switchesAreSavedFeedbackMailAndPrivacyPolicy() {
        SettingsActivity settings = openSettings(startApp(BOSTON));
        assertTrue(checked(settings, "votes"));
        // votes starts on; these taps turn votes and messages off while comments stay on, which
        // the server checks below read as "0", "0" and "1".
        tap(settings, "votes");
        tap(settings, "messages");
        assertFalse(checked(settings, "votes"));
        // The shared switch shows nearby posts, then the stored school posts once the zone is on.
        tap(settings, "school_posts");
        tap(settings, "school_zone");
        assertTrue(checked(settings, "school_posts"));

        tap(settings, "feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:info@feedback.example"));
        assertTrue(mail.getData().getSchemeSpecificPart().contains("App version: 1.0 (version code 1)"));

        tap(settings, "privacy_policy");
        PrivacyPolicyActivity policy = follow(settings, PrivacyPolicyActivity.class);
        assertEquals(settings.getString(R.string.privacy_policy_text),
                ((TextView) policy.findViewById(R.id.policyTextView)).getText().toString());

        settings.onBackPressed();
        // Preferences reach SharedPrefsUtils and the backend only after leaving the screen, so the
        // wait covers that save.
        waitFor(() -> !SharedPrefsUtils.getVotesPref());
        assertFalse(SharedPrefsUtils.getMessagesPref());
        assertEquals("0", onServer().getPushLike());
        assertEquals("0", onServer().getPushMessage());
        assertEquals("1", onServer().getPushComment());
    }

    @Test
    public void changedSchoolTurnsTheSchoolZoneOn() {
        SettingsActivity settings = openSettings(startApp(BOSTON));
        Preference schoolPosts = settings.findPreference("school_posts");
        assertFalse(checked(settings, "school_zone"));
        // With the zone off, the shared switch carries the nearby-posts title.
        assertEquals(settings.getString(R.string.prefs_setting_nearby_posts), schoolPosts.getTitle().toString());
        tap(settings, "school_posts");

        tap(settings, "change_school");
        SchoolActivity picker = follow(settings, SchoolActivity.class);
        StickyListHeadersListView list = picker.findViewById(R.id.schoolsList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Picks the first row of nearby schools, which the backend stores as school id "2".
        list.getWrappedList().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(picker::isFinishing);
        shadowOf(settings).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);

        // The picker's result turns the zone on, retitles the switch to school posts and shows it
        // on; the tap after that turns it off, and the back press saves it as "0".
        assertTrue(checked(settings, "school_zone"));
        assertEquals(settings.getString(R.string.prefs_setting_school_posts), schoolPosts.getTitle().toString());
        assertTrue(checked(settings, "school_posts"));
        tap(settings, "school_posts");
        settings.onBackPressed();
        waitFor(() -> !SharedPrefsUtils.getSchoolPostsPref());
        assertEquals("2", onServer().getSchoolId());
        assertEquals("0", onServer().getSchoolPushNearby());
    }
}
