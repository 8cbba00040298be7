package com.lorvanix;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.model.RegisterInfo;
import com.lorvanix.standin.StandInServer;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvanix.activity.LauncherActivity;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.fragment.SearchDetailFragment;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: starts the stand-in backend once per JVM on a free port, points WebUtil at it, and
 * registers a fresh device (in Boston) before each test. Run tests with
 * {@code @RunWith(RobolectricTestRunner.class)}.
 */
public abstract class StandInBackend {

    public static final LatLng BOSTON = new LatLng(42.3601, -71.0589);

    private static String baseUrl;

    /** The user registered before this test. */
    protected RegisterInfo me;

    @Before
    public void registerDevice() {
        // The last tabs are static, so they outlive earlier tests; so does the support library's
        // LocalBroadcastManager, whose receivers (earlier tests' activities) would otherwise still
        // get this test's broadcasts.
        MainActivity.currentTab = 0;
        SearchDetailFragment.currentTab = SearchDetailFragment.TAB_PLACES;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        me = register("device-" + UUID.randomUUID(), BOSTON);
    }

    /** Starts the stand-in on first use and points WebUtil's four base URLs at it. */
    public static synchronized String startStandIn() {
        if (baseUrl == null) {
            try {
                baseUrl = "http://127.0.0.1:" + StandInServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        WebUtil.serverUrl = baseUrl;
        WebUtil.geocodeUrl = baseUrl + "/geocode";
        WebUtil.giphyUrl = baseUrl + "/gifs/search";
        WebUtil.foursquareUrl = baseUrl + "/venues/search";
        return baseUrl;
    }

    /**
     * Registers the device at position and stores the answer as LauncherActivity does, so later
     * WebUtil calls act as that user; the same device id switches back to the same user.
     */
    public static RegisterInfo register(String deviceId, LatLng position) {
        startStandIn();
        RegisterInfo info = WebUtil.getInstance(App.getContext()).registerRequest(deviceId,
                String.valueOf(position.latitude), String.valueOf(position.longitude)).getResult();
        SharedPrefsUtils.setRegisterInfo(info);
        SharedPrefsUtils.setUserLatitudeLongitude(position);
        return info;
    }

    /** Runs the main looper, with background work going on, until condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that activity started last, the way Android would, and shows it. */
    public static <T extends Activity> T follow(Activity activity, Class<T> type) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Sets the device's position as the GPS provider's fix. */
    public static void setDevicePosition(LatLng position) {
        LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Starts the app from LauncherActivity on a device at position and follows the start chain to
     * the main screen.
     */
    public static MainActivity startApp(LatLng position) {
        startStandIn();
        setDevicePosition(position);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        return follow(launcher.get(), MainActivity.class);
    }

    /** Publishes a text post at position as the user whose data SharedPrefsUtils holds. */
    public static Post publish(String text, LatLng at) {
        MyPost draft = new MyPost();
        draft.setMessage(text);
        draft.setPlaceType(PlacesTypes.ANONYMOUSE_PLACE);
        draft.setCurrentLat(String.valueOf(at.latitude));
        draft.setCurrentLng(String.valueOf(at.longitude));
        return WebUtil.createPostRequest(draft).getResult();
    }

    /**
     * Runs action as the user of deviceId at position (registering it on first use), then gives the
     * running app its own stored data back.
     */
    public static void as(String deviceId, LatLng position, Runnable action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        Map<String, ?> saved = new HashMap<>(prefs.getAll());
        register(deviceId, position);
        action.run();
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> entry : saved.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Set) {
                editor.putStringSet(entry.getKey(), (Set<String>) value);
            }
        }
        editor.commit();
    }
}
