/*
 * Robolectric tests for the nearby map in the search tab, for place and topic search, and for
 * result rows that the list hands back for reuse, run against StandInBackend. The static helpers
 * chain together: openMap shows the map page, search moves to SearchDetailFragment and submits a
 * query on a tab, and open taps a row and waits for the page it brings up. All of them find the
 * current page through shownInSearchTab, which looks inside the TabSearchContainerFragment's child
 * fragment manager. hold latches from HashTagsSearchFragmentTest delay backend replies, which lets
 * the tests set up races between searches, page loads and the activity's lifecycle.
 */
package com.lorvanix.fragment;

import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.LauncherActivity;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.activity.PostDetailsActivity;
import com.lorvanix.dialog.ProgressDialogFragment;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.Keyword;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Place;
import com.lorvanix.model.Post;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.lorvanix.fragment.HashTagsSearchFragmentTest.failedPageComesAgain;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.await;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.hold;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.openSearchTab;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.post;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.pullToRefresh;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.reached;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.scrollToEnd;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.texts;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.venue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nearby map; place and topic search, a place opening its feed and a topic its posts.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest extends StandInBackend {

    /** The page the search tab's map container shows. */
    static Fragment shownInSearchTab(MainActivity main) {
        // Gives null when the tab content is not the search container, so a wait that uses it
        // keeps checking instead of failing.
        Fragment container = main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        return container instanceof TabSearchContainerFragment
                ? container.getChildFragmentManager().findFragmentById(R.id.tabContent) : null;
    }

    /** Taps row and returns the view of the page of type it opens in the search tab. */
    static View open(MainActivity main, View row, Class<? extends Fragment> type) {
        row.performClick();
        // isInstance is checked first, so a null page does not throw. The view is checked too,
        // because a fragment can be added before its view exists.
        waitFor(() -> type.isInstance(shownInSearchTab(main)) && shownInSearchTab(main).getView() != null);
        return shownInSearchTab(main).getView();
    }

    static String header(View page) {
        return ((TextView) page.findViewById(R.id.headerText)).getText().toString();
    }

    /** Opens the nearby map from the search tab. */
    static SearchFragment openMap(MainActivity main) {
        openSearchTab(main);
        open(main, main.findViewById(R.id.tv_view_map_nearby), SearchFragment.class);
        // The GoogleMap becomes available asynchronously, after the page itself is shown.
        waitFor(() -> ((SearchFragment) shownInSearchTab(main)).getGoogleMap() != null);
        return (SearchFragment) shownInSearchTab(main);
    }

    /** The map's pins by the text of their posts. */
    static Map<String, Marker> pins(SearchFragment map) {
        Map<String, Marker> pins = new HashMap<>();
        // Keys are the texts decoded with Util.decodeBase64, so they match the texts the tests
        // posted. Two posts with the same text collapse into one entry.
        ReflectionHelpers.<Map<Post, Marker>>getField(map, "markersHashMap")
                .forEach((post, marker) -> pins.put(Util.decodeBase64(post.getMessage()), marker));
        return pins;
    }

    /** From the map, opens the search screen and searches query on the given tab. */
    static ListView search(MainActivity main, int tab, String query) {
        // If the search screen is already shown it is reused, so repeated searches do not open it
        // again. Otherwise the current page must be the map, because the search bar is on the map.
        if (!(shownInSearchTab(main) instanceof SearchDetailFragment)) {
            open(main, shownInSearchTab(main).getView().findViewById(R.id.searchBarOnMap), SearchDetailFragment.class);
        }
        View page = shownInSearchTab(main).getView();
        // The tab is clicked only when it is not already selected, so the chosen tab gets no
        // second click.
        if (!page.findViewById(tab).isSelected()) {
            page.findViewById(tab).performClick();
        }
        EditText box = page.findViewById(R.id.searchEditText);
        box.setText(query);
        // Sends the keyboard's search action, the same way a user submits a query.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = page.findViewById(R.id.searchResultListView);
        // Waits for at least one result, so a query with no results never meets this condition.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        return results;
    }

    @Test
    public void mapPinsTheVisibleRegionAndOpensATappedPost() {
        FoursquareVenue harbor = venue("Harbor Coffee");
        as("mapper", BOSTON, () -> post("Pier lights tonight", "", harbor, BOSTON));
        MainActivity main = startApp(BOSTON);
        SearchFragment map = openMap(main);
        waitFor(() -> pins(map).containsKey("Pier lights tonight"));

        // Posts just inside the north and east edges, and one a view's height north of it.
        LatLngBounds region = map.getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
        double latSpan = region.northeast.latitude - region.southwest.latitude;
        double lngSpan = region.northeast.longitude - region.southwest.longitude;
        LatLng center = region.getCenter();
        as("mapper", BOSTON, () -> {
            // 0.48 of a span from the centre stays inside the edge, which is half a span away.
            // With latSpan 0.02, for example, North edge sits at +0.0096 against a bound of +0.01,
            // while Out of view sits at +0.02.
            post("North edge", "", harbor, new LatLng(center.latitude + 0.48 * latSpan, center.longitude));
            post("East edge", "", harbor, new LatLng(center.latitude, center.longitude + 0.48 * lngSpan));
            post("Out of view", "", harbor, new LatLng(center.latitude + latSpan, center.longitude));
        });
        MapView mapView = map.getView().findViewById(R.id.map_view);
        ArrayList<View> myLocation = new ArrayList<>();
        mapView.findViewsWithText(myLocation, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Tapping the My Location button, found by its content description, moves the camera, and
        // the map then loads the pins for the new region.
        myLocation.get(0).performClick();
        waitFor(() -> pins(map).keySet().containsAll(List.of("North edge", "East edge")));
        assertFalse(pins(map).containsKey("Out of view"));

        Point pin = map.getGoogleMap().getProjection().toScreenLocation(pins(map).get("East edge").getPosition());
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same spot make a tap five pixels above
        // the pin's anchor point.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
        Post shown = (Post) follow(main, PostDetailsActivity.class).getIntent().getSerializableExtra("post");
        assertEquals("East edge", Util.decodeBase64(shown.getMessage()));
    }

    @Test
    public void placeAndTopicSearchOpenTheirPosts() {
        as("kayaker", BOSTON, () -> {
            // One post is at a venue and 21 have no venue: the place search finds only Harbor
            // Coffee, and only the venue post appears in its feed.
            post("Kayak rentals open at the wharf", "", venue("Harbor Coffee"), BOSTON);
            for (int i = 0; i < 21; i++) {
                post("Kayak lesson " + i, "", null, BOSTON);
            }
        });
        MainActivity main = startApp(BOSTON);
        openMap(main);
        ListView results = search(main, R.id.tab_places, "Harbor");
        assertEquals(1, results.getAdapter().getCount());
        View place = open(main, results.getAdapter().getView(0, null, results), PlaceFragment.class);
        assertEquals("Harbor Coffee", header(place));
        ListView placePosts = ((PullToRefreshListView) place.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> texts(placePosts).contains("Kayak rentals open at the wharf"));
        assertFalse(texts(placePosts).contains("Kayak lesson 0"));

        // Going back returns to the search screen, which search then reuses.
        place.findViewById(R.id.backButton).performClick();
        ListView topics = search(main, R.id.tab_topics, "kayak");
        View topic = topics.getAdapter().getView(0, null, topics);
        assertEquals("kayak", ((TextView) topic.findViewById(R.id.keywordTextView)).getText().toString());
        View page = open(main, topic, SearchTopicPostsFragment.class);
        assertEquals("kayak", header(page));
        PullToRefreshListView pull = page.findViewById(R.id.list);
        ListView posts = pull.getRefreshableView();
        // The topic kayak matches all 22 posts. Page one shows Kayak lesson 20 to 1, and page two
        // adds lesson 0 and then the rentals post, the oldest, at index 21.
        waitFor(() -> texts(posts).size() == 20);
        assertEquals("Kayak lesson 20", texts(posts).get(0));
        scrollToEnd(posts);
        waitFor(() -> texts(posts).size() == 22);
        assertEquals("Kayak rentals open at the wharf", texts(posts).get(21));

        as("kayaker", BOSTON, () -> post("Kayak race on Sunday", "", null, BOSTON));
        pullToRefresh(pull);
        waitFor(() -> texts(posts).contains("Kayak race on Sunday"));
        // A refresh reloads only the first page, so the list shrinks back to 20 rows.
        assertEquals(20, texts(posts).size());
    }

    @Test
    public void aFailedTopicRefreshEndsAndAFailedPageComesAgain() throws Exception {
        as("rower", BOSTON, () -> {
            for (int i = 0; i < 21; i++) {
                post("Canoe trip " + i, "", null, BOSTON);
            }
        });
        MainActivity main = startApp(BOSTON);
        openMap(main);
        ListView topics = search(main, R.id.tab_topics, "canoe");
        // The 21 matching posts give the topic page an older page whose only post is Canoe trip 0.
        failedPageComesAgain(open(main, topics.getAdapter().getView(0, null, topics), SearchTopicPostsFragment.class)
                .findViewById(R.id.list), "Canoe trip 0");
    }

    @Test
    public void aRecycledPlaceRowOpensThePlaceItShows() {
        as("brewer", BOSTON, () -> post("Cortado time", "", venue("Harbor Coffee"), BOSTON));
        MainActivity main = startApp(BOSTON);
        // As the settings' school-zone switch leaves it: places from posts list before venues.
        SharedPrefsUtils.setSchoolZonePref(true);
        openMap(main);
        ListView results = search(main, R.id.tab_places, "Harbor");
        assertTrue(results.getAdapter().getItem(0) instanceof Place);
        // This row is kept so it can be passed back later as the convertView for a different
        // result.
        View placeRow = results.getAdapter().getView(0, null, results);

        // The list hands that row back for the first result of the next search, a venue.
        search(main, R.id.tab_places, "Diner");
        assertTrue(results.getAdapter().getItem(0) instanceof FoursquareVenue);
        // Given the Harbor Coffee row to reuse, the venue row still has to open the Campus Diner
        // page.
        assertEquals("Campus Diner", header(open(main, results.getAdapter().getView(0, placeRow, results), PlaceFragment.class)));
    }

    /** Opens the search screen from the nearby map. */
    static View openSearch(MainActivity main) {
        return open(main, openMap(main).getView().findViewById(R.id.searchBarOnMap), SearchDetailFragment.class);
    }

    /**
     * Unlike search, this helper does not wait for results, so it can be used while a reply is
     * being held.
     */
    static void submit(View page, String query) {
        EditText box = page.findViewById(R.id.searchEditText);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aNewTopicSearchDropsThePageRequestOfTheLastOne() {
        as("birder", BOSTON, () -> {
            post("Pelican pelicans pelicanry", "", null, BOSTON);
            post("Cormorant cormorants", "", null, BOSTON);
        });
        MainActivity main = startApp(BOSTON);
        View page = openSearch(main);
        page.findViewById(R.id.tab_topics).performClick();
        ListView topics = page.findViewById(R.id.searchResultListView);
        // The first latch holds the pelican search's reply. The second is taken before that reply
        // is released, so the request that comes after the reply waits on it.
        CountDownLatch first = hold();
        submit(page, "pelican");
        CountDownLatch next = hold();
        first.countDown();
        // The three rows are pelican, pelicans and pelicanry.
        waitFor(() -> topics.getAdapter().getCount() == 3);
        // Showing the rows asks for the next page, which waits while the user searches again.
        topics.getAdapter().getView(2, null, topics);
        submit(page, "cormorant");
        next.countDown();
        // Waits for the held page request to go on after its release. waitFor then lets its reply
        // be handled before the rows are read.
        await(reached());
        waitFor(() -> true);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < topics.getAdapter().getCount(); i++) {
            shown.add(((Keyword) topics.getAdapter().getItem(i)).getKeyword());
        }
        // The list shows only the cormorant results, so the late page reply from the pelican
        // search was dropped.
        assertEquals(List.of("cormorant", "cormorants"), shown);
    }

    private static int icon(View row) {
        // The Robolectric shadow gives the drawable resource the icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static String address(View row) {
        return ((TextView) row.findViewById(R.id.placeAddressTextView)).getText().toString();
    }

    @Test
    public void aRecycledSchoolRowShowsThePinAndNoOldAddress() {
        as("student", BOSTON, () -> {
            // The school place is posted with cityFeed false and the custom place with true, both
            // under school id 1, and the two share the same address.
            for (PlacesTypes type : new PlacesTypes[] {PlacesTypes.SCHOOL_PLACE, PlacesTypes.CUSTOM_PLACE}) {
                MyPost draft = new MyPost();
                draft.setMessage("Meet at the quad");
                draft.setPlaceType(type);
                draft.setPlaceName(type == PlacesTypes.SCHOOL_PLACE ? "Quad Steps" : "Quad Bench");
                draft.setPlaceVicinity("1 Campus Way");
                draft.setCityFeed(type != PlacesTypes.SCHOOL_PLACE);
                draft.setSchoolId("1");
                draft.setCurrentLat(String.valueOf(BOSTON.latitude));
                draft.setCurrentLng(String.valueOf(BOSTON.longitude));
                WebUtil.createPostRequest(draft);
            }
        });
        MainActivity main = startApp(BOSTON);
        SharedPrefsUtils.setSchoolZonePref(true);
        openMap(main);
        ListView results = search(main, R.id.tab_places, "Quad");
        View row = results.getAdapter().getView(0, null, results);
        assertEquals(R.drawable.school_icon_sel, icon(row));
        assertEquals("1 Campus Way", address(row));

        // The list hands the school's row back for the custom place, then for a venue.
        results.getAdapter().getView(1, row, results);
        assertEquals(R.drawable.icon_pink_pin, icon(row));
        assertEquals("", address(row));
        // The row is set back to the school before the search, so the venue row below must replace
        // the school icon.
        results.getAdapter().getView(0, row, results);
        search(main, R.id.tab_places, "Diner");
        results.getAdapter().getView(0, row, results);
        assertEquals(R.drawable.icon_pink_pin, icon(row));
    }

    @Test
    public void aSearchCutShortByLeavingTheAppLeavesNoSearchingDialog() {
        startStandIn();
        setDevicePosition(BOSTON);
        // The app is started by hand from the launcher's intent, so the test holds the
        // MainActivity controller it later pauses and resumes.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        MainActivity main = app.get();
        View page = openSearch(main);
        // The search's reply is held, so the searching dialog is still shown when the app is
        // stopped.
        CountDownLatch hold = hold();
        submit(page, "Diner");
        waitFor(() -> true);
        FragmentManager manager = shownInSearchTab(main).getFragmentManager();
        assertNotNull(manager.findFragmentByTag(ProgressDialogFragment.TAG));
        app.pause().stop();
        // The reply is released while the activity is stopped, and after resuming, the searching
        // dialog must be gone.
        hold.countDown();
        app.start().resume();
        waitFor(() -> manager.findFragmentByTag(ProgressDialogFragment.TAG) == null);
        // A new search after the interrupted one still has to return results.
        ListView results = search(main, R.id.tab_places, "Diner");
        assertEquals("Campus Diner", ((FoursquareVenue) results.getAdapter().getItem(0)).getName());
    }
}
