package com.lorvanix.fragment;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Trending hashtags and the search as one types; a hashtag's posts (new, hot, refresh,
 * load more). Also the helpers of the other search-tab tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HashTagsSearchFragmentTest extends StandInBackend {

    /** Publishes as the user in prefs, as the composer does: hashtags "#a,#b", an optional venue. */
    static Post post(String text, String hashtags, FoursquareVenue venue, LatLng at) {
        MyPost draft = new MyPost();
        draft.setMessage(text);
        draft.setHashtags(hashtags);
        draft.setPlaceType(venue == null ? PlacesTypes.ANONYMOUSE_PLACE : PlacesTypes.OTHER_PLACE);
        draft.setFoursquareVenue(venue);
        draft.setCurrentLat(String.valueOf(at.latitude));
        draft.setCurrentLng(String.valueOf(at.longitude));
        return WebUtil.createPostRequest(draft).getResult();
    }

    /** The stand-in's venue near BOSTON whose name contains name. */
    static FoursquareVenue venue(String name) {
        return WebUtil.getFoursquarePlacesRequest(BOSTON, name).getResult().get(0);
    }

    /** The rows of a list without its header and footer rows. */
    static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** The texts of the posts a feed list shows, in order. */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        rows(list).forEach(post -> texts.add(Util.decodeBase64(((Post) post).getMessage())));
        return texts;
    }

    /** A finger's drag by dy pixels over view, from near its top (down) or bottom (up). */
    public static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = dy > 0 ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        waitFor(() -> true);
    }

    static void pullToRefresh(PullToRefreshListView list) {
        list.getRefreshableView().setSelection(0);
        waitFor(() -> true);
        drag(list, 400);
    }

    /** Scrolls to the last row and drags on, which asks for the next page. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        waitFor(() -> true);
        drag(list, -list.getHeight() / 3f);
    }

    /**
     * With the server unreachable, pulls to refresh and scrolls to the end: the refresh header
     * must close and the load-more must end. Then the server is reachable again.
     */
    static void failRefreshAndLoadMore(PullToRefreshListView pull) throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            WebUtil.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        pullToRefresh(pull);
        waitFor(() -> pull.getChildAt(0).getLayoutParams().height == 0);
        scrollToEnd(pull.getRefreshableView());
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(pull.getRefreshableView(), "loadingMore"));
        startStandIn();
    }

    /**
     * On a list of one full page of 20 posts, fails a refresh and a load-more, then scrolls to the
     * end again: the failed page comes, with lastRow as its only post.
     */
    static void failedPageComesAgain(PullToRefreshListView pull, String lastRow) throws IOException {
        ListView list = pull.getRefreshableView();
        waitFor(() -> texts(list).size() == 20);
        failRefreshAndLoadMore(pull);
        scrollToEnd(list);
        waitFor(() -> texts(list).size() == 21);
        assertEquals(lastRow, texts(list).get(20));
    }

    static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A latch counted down once the AsyncTasks started before it have run their background step. */
    static CountDownLatch reached() {
        CountDownLatch reached = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
        return reached;
    }

    /** Holds the AsyncTasks started from now on until the latch is counted down. */
    static CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> await(hold));
        return hold;
    }

    /** Taps the search tab and returns its hashtag list once the trending load has shown it. */
    static ListView openSearchTab(MainActivity main) {
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        waitFor(() -> main.findViewById(R.id.lv_hashtags) != null
                && main.findViewById(R.id.lv_hashtags).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.lv_hashtags);
    }

    static List<String> tags(ListView list) {
        List<String> tags = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            tags.add((String) list.getAdapter().getItem(i));
        }
        return tags;
    }

    /** The row shown at position: 0 the header, then one per tag. */
    static String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** Taps the tag in the search tab's list and returns the hashtag screen that opens. */
    static MainActivity openHashtag(MainActivity main, ListView list, String tag) {
        list.getAdapter().getView(tags(list).indexOf(tag) + 1, null, list).performClick();
        MainActivity shown = follow(main, MainActivity.class);
        waitFor(() -> shown.getSupportFragmentManager().findFragmentByTag(HashtagsDetailsFragment.TAG) != null
                && shown.findViewById(R.id.headerText) != null);
        return shown;
    }

    @Test
    public void trendingTagsThenSearchAsOneTypes() {
        as("tagger", BOSTON, () -> {
            post("Flat white at the wharf", "#latte", null, BOSTON);
            post("Oat milk latte", "#latte,#oat", null, BOSTON);
            post("Late shift again", "#lateshift", null, BOSTON);
        });
        MainActivity main = startApp(BOSTON);
        ListView list = openSearchTab(main);
        assertEquals("Trending", row(list, 0, R.id.tv_listview_header));
        assertTrue(tags(list).containsAll(List.of("#latte", "#oat", "#lateshift")));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_flame).getVisibility());

        EditText search = main.findViewById(R.id.searchEditText);
        search.requestFocus();
        assertEquals(View.GONE, main.findViewById(R.id.tv_view_map_nearby).getVisibility());
        for (char c : "lat".toCharArray()) {
            search.append(String.valueOf(c));
        }
        waitFor(() -> row(list, 0, R.id.tv_listview_header).equals("Results for lat") && tags(list).size() == 2);
        assertEquals(List.of("#latte", "#lateshift"), tags(list));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_flame).getVisibility());

        main.findViewById(R.id.cancelTextView).performClick();
        waitFor(() -> row(list, 0, R.id.tv_listview_header).equals("Trending") && tags(list).contains("#oat"));

        MainActivity shown = openHashtag(main, list, "#latte");
        assertEquals("#latte", ((TextView) shown.findViewById(R.id.headerText)).getText().toString());
        ListView posts = ((PullToRefreshListView) shown.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> texts(posts).size() == 2);
        assertEquals(List.of("Oat milk latte", "Flat white at the wharf"), texts(posts));
    }

    @Test
    public void aSearchTypedDuringTheFirstTrendingLoadShowsOnlyItsResults() {
        as("sailor", BOSTON, () -> post("Regatta at noon", "#zephyrsail,#regatta", null, BOSTON));
        MainActivity main = startApp(BOSTON);
        CountDownLatch trending = hold();
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        waitFor(() -> main.findViewById(R.id.searchEditText) != null);
        CountDownLatch trendingRan = reached();
        CountDownLatch search = hold();
        ((EditText) main.findViewById(R.id.searchEditText)).setText("zephyr");

        // The trending load ends while the search still runs: its tags do not show under "Results for".
        trending.countDown();
        await(trendingRan);
        waitFor(() -> true);
        ListView list = main.findViewById(R.id.lv_hashtags);
        assertEquals(List.of(), tags(list));
        search.countDown();
        waitFor(() -> list.getVisibility() == View.VISIBLE && !tags(list).isEmpty());
        assertEquals("Results for zephyr", row(list, 0, R.id.tv_listview_header));
        assertEquals(List.of("#zephyrsail"), tags(list));
    }

    @Test
    public void hashtagPostsNewHotRefreshAndMore() {
        List<Post> made = new ArrayList<>();
        as("pooler", BOSTON, () -> {
            for (int i = 0; i < 21; i++) {
                made.add(post("Tide pool " + i, "#tidepool", null, BOSTON));
            }
        });
        as("voter", BOSTON, () -> WebUtil.likePostRequest(made.get(3).getPostId(), made.get(3).getUserId(), true));
        MainActivity start = startApp(BOSTON);
        MainActivity main = openHashtag(start, openSearchTab(start), "#tidepool");
        PullToRefreshListView pull = main.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        waitFor(() -> texts(list).size() == 20);
        assertEquals("Tide pool 20", texts(list).get(0));
        scrollToEnd(list);
        waitFor(() -> texts(list).size() == 21);
        assertEquals("Tide pool 0", texts(list).get(20));

        main.findViewById(R.id.home_tab_hot).performClick();
        waitFor(() -> texts(list).size() == 20);
        assertEquals("Tide pool 3", texts(list).get(0));

        as("pooler", BOSTON, () -> post("Tide pool at dusk", "#tidepool", null, BOSTON));
        pullToRefresh(pull);
        waitFor(() -> texts(list).contains("Tide pool at dusk"));
        assertEquals(List.of("Tide pool 3", "Tide pool at dusk"), texts(list).subList(0, 2));
    }

    @Test
    public void aFailedHashtagRefreshEndsAndAFailedPageComesAgain() throws IOException {
        as("rocker", BOSTON, () -> {
            for (int i = 0; i < 21; i++) {
                post("Rock pool " + i, "#rockpool", null, BOSTON);
            }
        });
        MainActivity start = startApp(BOSTON);
        MainActivity main = openHashtag(start, openSearchTab(start), "#rockpool");
        failedPageComesAgain(main.findViewById(R.id.list), "Rock pool 0");
    }
}
