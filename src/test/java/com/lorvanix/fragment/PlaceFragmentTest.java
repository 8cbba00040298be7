/*
 * Robolectric tests for the place feed reached by searching the nearby map, for PlaceActivity
 * opened with a place extra, and for the place chat, all run against the StandInBackend this class
 * extends. Each test seeds posts or chat messages as a user through as(...), starts the app at
 * BOSTON and then uses waitFor until a list reaches the expected rows. Navigation and list helpers
 * come from SearchFragmentTest and HashTagsSearchFragmentTest. The helpers here read private
 * fields by reflection ("refreshing", "mHandler", "map", "markers"), so renaming those fields
 * breaks these tests. Failures are produced by pointing WebUtil.serverUrl at a closed local port,
 * and startStandIn brings the backend back.
 */
package com.lorvanix.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.activity.PlaceActivity;
import com.lorvanix.activity.PlaceChatActivity;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.model.Message;
import com.lorvanix.model.Post;
import com.lorvanix.model.foursquare.FoursquareVenue;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.lorvanix.fragment.HashTagsSearchFragmentTest.failedPageComesAgain;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.await;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.hold;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.post;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.pullToRefresh;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.reached;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.rows;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.scrollToEnd;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.texts;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.venue;
import static com.lorvanix.fragment.SearchFragmentTest.header;
import static com.lorvanix.fragment.SearchFragmentTest.open;
import static com.lorvanix.fragment.SearchFragmentTest.openMap;
import static com.lorvanix.fragment.SearchFragmentTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The place feed (from the search and through PlaceActivity) and the place chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceFragmentTest extends StandInBackend {

    /** Searches the venue from the nearby map and opens its place screen. */
    static View openPlace(MainActivity main, String query) {
        // The map page must be shown first, because search reaches the search screen through the
        // map's search bar.
        openMap(main);
        ListView results = search(main, R.id.tab_places, query);
        // Only the first result is opened, so the query has to put the wanted venue first. The row
        // is built with no convertView and tapped, and open waits until a PlaceFragment with a
        // view is shown in the search tab.
        return open(main, results.getAdapter().getView(0, null, results), PlaceFragment.class);
    }

    /** The place chat's messages as shown, oldest first. */
    static List<String> messages(ListView list) {
        List<String> texts = new ArrayList<>();
        // Every item that rows yields is cast to Message, so this helper only works on the chat
        // list.
        rows(list).forEach(message -> texts.add(((Message) message).getMessageOriginal()));
        return texts;
    }

    /** Taps the dots of the message's row, then the action sheet's first button, captioned caption. */
    static void firstAction(ListView list, String message, int caption) {
        // messages holds only the chat items, while adapter positions count the header views
        // first. With one header and the message at index 2, for example, the view at position 3
        // is built.
        list.getAdapter().getView(messages(list).indexOf(message) + list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.dots).performClick();
        // The condition is already true, so only waitFor's own processing runs before the latest
        // dialog is read.
        waitFor(() -> true);
        // The action sheet has to be the most recent dialog. The caption check below makes sure
        // the intended action is the first button before it is tapped.
        View button = ((ActionSheet) ShadowDialog.getLatestDialog()).buttonsContainer.getChildAt(0);
        assertEquals(App.getContext().getString(caption), ((TextView) button.findViewById(R.id.buttonText)).getText().toString());
        button.performClick();
    }

    /**
     * Reads the pull-to-refresh list's private "refreshing" flag, which tells whether the spinner
     * is still on.
     */
    static boolean refreshing(PullToRefreshListView pull) {
        return ReflectionHelpers.<Boolean>getField(pull, "refreshing");
    }

    /** Whether the chat's next poll is scheduled. */
    static boolean polling(PlaceChatFragment chat) {
        // Gives false once mStatusChecker has been removed from the fragment's Handler or was
        // never posted.
        return ReflectionHelpers.<Handler>getField(chat, "mHandler").hasCallbacks(chat.mStatusChecker);
    }

    @Test
    public void placeFeedWithHeaderDistanceAndPages() {
        // 21 posts make a second page: the first page shows Picnic 20 down to Picnic 1, and
        // scrolling to the end loads Picnic 0.
        FoursquareVenue park = venue("Common Park");
        as("parker", BOSTON, () -> {
            for (int i = 0; i < 21; i++) {
                post("Picnic " + i, "", park, BOSTON);
            }
        });
        MainActivity main = startApp(BOSTON);
        View place = openPlace(main, "Common");
        assertEquals("Common Park", header(place));
        // Boston's centre to the park is about 0.49 miles.
        assertEquals("0.5mi", ((TextView) place.findViewById(R.id.distanceToPointTextView)).getText().toString());
        MapView mapView = place.findViewById(R.id.map_view);
        // The markers list is read from the map view's private "map" field. The pin is added
        // asynchronously, so the test waits for it.
        List<Marker> pins = ReflectionHelpers.getField(ReflectionHelpers.getField(mapView, "map"), "markers");
        waitFor(() -> pins.size() == 1);
        assertEquals(park.getFoursquareLocation().getLatitude(), pins.get(0).getPosition().latitude, 1e-9);

        PullToRefreshListView pull = place.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        waitFor(() -> texts(list).size() == 20);
        assertEquals("Picnic 20", texts(list).get(0));
        scrollToEnd(list);
        waitFor(() -> texts(list).contains("Picnic 0"));

        // A refresh reloads only the first page. With Frisbee at noon as the newest post, the 20
        // rows are Frisbee plus Picnic 20 to Picnic 2, so Picnic 0 is no longer shown.
        as("parker", BOSTON, () -> post("Frisbee at noon", "", park, BOSTON));
        pullToRefresh(pull);
        waitFor(() -> texts(list).contains("Frisbee at noon"));
        assertEquals(20, texts(list).size());
        assertFalse(texts(list).contains("Picnic 0"));
    }

    @Test
    public void aFailedPlaceRefreshEndsAndAFailedPageComesAgain() throws Exception {
        FoursquareVenue gym = venue("River Gym");
        as("climber", BOSTON, () -> {
            for (int i = 0; i < 21; i++) {
                post("Boulder problem " + i, "", gym, BOSTON);
            }
        });
        MainActivity main = startApp(BOSTON);
        // The 21 posts give the place feed an older page whose only post is Boulder problem 0, and
        // the shared helper fails and retries that page.
        failedPageComesAgain(openPlace(main, "River").findViewById(R.id.list), "Boulder problem 0");
    }

    @Test
    public void placeActivityShowsThePlaceOfPlaceParam() {
        // A one-element array lets the lambda hand the created post out.
        Post[] made = new Post[1];
        as("reader", BOSTON, () -> made[0] = post("Quiet corner upstairs", "", venue("Library"), BOSTON));
        // The activity is started directly with PLACE_PARAM set to the post's place, without going
        // through the search.
        Intent intent = new Intent(App.getContext(), PlaceActivity.class).putExtra("PLACE_PARAM", made[0].getPlaceFromPost());
        PlaceActivity activity = Robolectric.buildActivity(PlaceActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.headerText) != null);
        // The page is not inside the search tab, so the header is read from the activity's decor
        // view.
        assertEquals("North End Library", header(activity.getWindow().getDecorView()));
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> texts(list).contains("Quiet corner upstairs"));
    }

    @Test
    public void placeChatPagesPollsSendsFlagsAndDeletes() {
        // 25 messages: the first chat page holds the newest 20, oldest first, which is Set 5 to
        // Set 24.
        FoursquareVenue gym = venue("River Gym");
        as("lifter", BOSTON, () -> {
            for (int i = 0; i < 25; i++) {
                WebUtil.getInstance(App.getContext()).sendPlaceMessage(gym.getId(), "Set " + i, "0");
            }
        });
        MainActivity main = startApp(BOSTON);
        openPlace(main, "River").findViewById(R.id.chatLayout).performClick();
        PlaceChatActivity chat = follow(main, PlaceChatActivity.class);
        PullToRefreshListView pull = chat.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        waitFor(() -> messages(list).size() == 20);
        assertEquals("Set 5", messages(list).get(0));
        assertEquals("Set 24", messages(list).get(19));

        as("lifter", BOSTON, () -> WebUtil.getInstance(App.getContext()).sendPlaceMessage(gym.getId(), "Spotter needed", "0"));
        // Advancing the main looper by ten seconds runs the scheduled poll, which appends the new
        // message at the bottom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> messages(list).contains("Spotter needed"));
        assertEquals("Spotter needed", messages(list).get(messages(list).size() - 1));

        // Pulling loads the older page, Set 0 to Set 4, and puts it above the rows already shown.
        pullToRefresh(pull);
        waitFor(() -> messages(list).contains("Set 0"));
        assertEquals("Set 0", messages(list).get(0));

        ((EditText) chat.findViewById(R.id.postMessageEditText)).setText("On my way");
        chat.findViewById(R.id.sendMessageTextView).performClick();
        waitFor(() -> messages(list).contains("On my way"));
        // Header views shift adapter positions, so their count is added to the message's index.
        int mine = messages(list).indexOf("On my way") + list.getHeaderViewsCount();
        assertEquals(View.VISIBLE, list.getAdapter().getView(mine, null, list).findViewById(R.id.myMessageMarkerLayout).getVisibility());

        firstAction(list, "Set 7", R.string.action_sheet_flag_caption);
        waitFor(() -> !messages(list).contains("Set 7"));
        assertEquals(chat.getString(R.string.post_reported), ShadowToast.getTextOfLatestToast());

        firstAction(list, "On my way", R.string.action_sheet_delete_caption);
        waitFor(() -> !messages(list).contains("On my way"));
        // After the delete, the backend's page 0 is asked for directly, and the test expects it to
        // start with Spotter needed.
        List<Message> kept = WebUtil.getInstance(chat).getPlaceMessagesRequest(gym.getId(), 0).getResult();
        assertEquals("Spotter needed", kept.get(0).getMessageOriginal());
    }

    @Test
    public void placeChatFailuresEndTheSpinnerAndALateSendStartsNoPolling() throws Exception {
        FoursquareVenue library = venue("Library");
        as("shelver", BOSTON, () -> {
            for (int i = 0; i < 21; i++) {
                WebUtil.getInstance(App.getContext()).sendPlaceMessage(library.getId(), "Shelf " + i, "0");
            }
        });
        MainActivity main = startApp(BOSTON);
        View place = openPlace(main, "Library");
        String closed;
        // The socket takes a free port and is closed when the try block ends, so the URL names a
        // port nothing listens on and every request to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }

        // A failed first page ends the spinner, and polling still starts.
        WebUtil.serverUrl = closed;
        place.findViewById(R.id.chatLayout).performClick();
        PlaceChatActivity failed = follow(main, PlaceChatActivity.class);
        // The chat's first page request fails here, and the spinner must still turn off.
        waitFor(() -> !refreshing(failed.findViewById(R.id.list)));
        // The chat fragment sits in content_frame, and its next poll is queued even though the
        // first load failed.
        assertTrue(polling((PlaceChatFragment) failed.getSupportFragmentManager().findFragmentById(R.id.content_frame)));

        // A failed older page ends the spinner, and the next pull asks for it again.
        startStandIn();
        place.findViewById(R.id.chatLayout).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started activity is built by hand so the test keeps its ActivityController and can
        // later pause, stop and destroy it.
        ActivityController<PlaceChatActivity> chat = Robolectric.buildActivity(PlaceChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PullToRefreshListView pull = chat.get().findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        waitFor(() -> messages(list).size() == 20);
        WebUtil.serverUrl = closed;
        pullToRefresh(pull);
        waitFor(() -> !refreshing(pull));
        startStandIn();
        // With 21 messages the older page holds only Shelf 0, and asking for it again after the
        // failure has to bring it.
        pullToRefresh(pull);
        waitFor(() -> messages(list).contains("Shelf 0"));

        // A send that ends after the chat was closed does not poll for it.
        PlaceChatFragment fragment = (PlaceChatFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The latch is released only after the activity is destroyed, so the send's reply arrives
        // once the chat is gone.
        CountDownLatch hold = hold();
        ((EditText) chat.get().findViewById(R.id.postMessageEditText)).setText("Open late?");
        chat.get().findViewById(R.id.sendMessageTextView).performClick();
        chat.pause().stop().destroy();
        hold.countDown();
        await(reached());
        waitFor(() -> true);
        // The reply that arrived late must not queue a poll on the destroyed fragment's Handler.
        assertFalse(polling(fragment));
    }
}
