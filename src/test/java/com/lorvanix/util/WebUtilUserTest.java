/*
 * Checks registration, session tokens, settings and schools, along with the geocoding, GIF and
 * venue lookups that WebUtil also makes. Each test calls the requests directly and asserts on the
 * values that come back. The last test points WebUtil.geocodeUrl at a port that refuses
 * connections, to check that a failed city lookup gives null.
 */
package com.lorvanix.util;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.App;
import com.lorvanix.StandInBackend;
import com.lorvanix.model.GiphyResponse;
import com.lorvanix.model.RegisterInfo;
import com.lorvanix.model.School;
import com.lorvanix.model.UserSettings;
import com.lorvanix.model.foursquare.FoursquareVenue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Registration, settings and schools, and the three outside services, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUtilUserTest extends StandInBackend {

    private WebUtil web() {
        return WebUtil.getInstance(App.getContext());
    }

    @Test
    public void sameDeviceKeepsItsUserAndAnotherDeviceGetsItsOwn() {
        // Registering again from the same device returns the same user and the same session token;
        // a new device id gets a different user.
        RegisterInfo again = register(me.getUser().getDevice_id(), BOSTON);
        RegisterInfo other = register("second-device", BOSTON);

        assertEquals(me.getUser().getUserId(), again.getUser().getUserId());
        assertEquals(me.getUser().getSessionToken(), again.getUser().getSessionToken());
        assertNotEquals(me.getUser().getUserId(), other.getUser().getUserId());
        assertEquals("1", WebUtil.getVersionData().getResult());
    }

    @Test
    public void requestWithoutTheStoredSessionFails() {
        // Once the stored token is one the server did not issue, any request that needs a session
        // returns an exception.
        SharedPrefsUtils.setSessionToken("stolen");

        assertTrue(web().getNearbySchoolRequest().haveException());
    }

    @Test
    public void settingsAreStoredAndSchoolsListedByDistanceAndType() {
        UserSettings settings = SharedPrefsUtils.getUserPreferences();
        settings.setSchoolId("3");
        settings.setVotes(false);

        UserSettings echoed = web().updateUserSettingsRequestResult(settings).getResult();
        ArrayList<String> nearby = new ArrayList<>();
        for (School school : web().getNearbySchoolRequest().getResult()) {
            nearby.add(school.schoolId);
        }

        assertEquals("3", echoed.getSchoolId());
        assertFalse(echoed.isVotes());
        // Messages was never changed here, so it keeps its default of true while votes is turned
        // off.
        assertTrue(echoed.isMessages());
        // High school 3 is nearest; 5 is neither college nor high school, 4 is in Chicago.
        assertEquals("[3, 2, 1]", nearby.toString());
        // "river" matches "Riverside" regardless of case.
        assertEquals("Riverside Institute of Technology", web().searchSchoolRequest("river").getResult().get(0).schoolName);
        // An unknown school id gives null rather than an exception.
        assertNull(WebUtil.getSchool("99"));
    }

    @Test
    public void geocodingGifsAndVenuesAnswerFromTheirData() throws Exception {
        assertEquals("Cambridge", WebUtil.getCurrentUserLocationRequest(new LatLng(42.37, -71.11), App.getContext())
                .getLocationAsString());

        GiphyResponse gifs = WebUtil.giphySearchRequest("cat", 0).getResult();
        assertEquals(2, gifs.getPagination().getTotalCount());
        try (InputStream gif = new URL(gifs.getData().get(0).getImages().getOriginal().getUrl()).openStream()) {
            // The first six bytes of a GIF file are its signature, which is read here as ASCII.
            assertEquals("GIF89a", new String(gif.readAllBytes(), 0, 6, "US-ASCII"));
        }

        ArrayList<FoursquareVenue> venues = WebUtil.getFoursquarePlacesRequest(BOSTON, "coffee").getResult();
        assertEquals(1, venues.size());
        assertEquals("Harbor Coffee", venues.get(0).getName());
        // With no location the venue search returns an exception instead of a result.
        assertTrue(WebUtil.getFoursquarePlacesRequest(null, "coffee").haveException());
    }

    @Test
    public void failedCityLookupGivesNull() {
        // Nothing listens on port 1 of the local host, so the connection fails at once.
        WebUtil.geocodeUrl = "http://127.0.0.1:1/geocode";

        assertNull(WebUtil.getCurrentUserLocationRequest(BOSTON, App.getContext()));
    }
}
