package com.lorvanix;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.model.RegisterInfo;
import com.lorvanix.standin.StandInServer;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import org.junit.Before;

import java.util.UUID;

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
}
