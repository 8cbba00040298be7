/*
 * Drives the app's main screen from start and checks the feed list against posts, votes and flags
 * that each test first puts on the server through WebUtil. Some of that setup is wrapped in
 * as(...) with another device name and a spot, then the app's own device is registered and
 * MainActivity is started at a location. Tests then wait for the list to settle. The public
 * helpers list, rows, row and tapSheet find rows by post text and press action sheet buttons, and
 * the invite and messages tests reuse them. server reads a post back by id, so a tap can be
 * checked against what the server now holds.
 */
package com.lorvanix.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.App;
import com.lorvanix.Const;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.dialog.ActionSheet;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.model.UserSettings;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home feed, votes, and flag and delete, from the app's start. Each test posts at its own
 * spot, away from the other tests' posts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends StandInBackend {

    /**
     * Fixed spots for the school tests. LAKESIDE is paired with school "4" and RIT with school "2"
     * in enrol.
     */
    private static final LatLng LAKESIDE = new LatLng(41.8700, -87.6500);
    private static final LatLng RIT = new LatLng(42.3601, -71.0942);

    /** Registers the device the app will start as, so setup can act as the app's user. */
    public static void registerApp(LatLng at) {
        register(Const.generateDeviceId(App.getContext()), at);
    }

    /** The app's user has chosen schoolId with the school zone on, as SchoolActivity leaves it. */
    private static void enrol(LatLng at, String schoolId) {
        registerApp(at);
        UserSettings settings = SharedPrefsUtils.getUserPreferences();
        settings.setSchoolZone(true);
        settings.setSchoolId(schoolId);
        // The settings are sent to the server before they are saved locally, so the app starts
        // with local prefs that match the server.
        WebUtil.getInstance(App.getContext()).updateUserSettingsRequestResult(settings);
        // Stores the school fetched by schoolId, so the locally cached school agrees with the id
        // in the settings.
        SharedPrefsUtils.setSchool(WebUtil.getSchool(schoolId));
        SharedPrefsUtils.setUserPreferences(settings);
    }

    private static void publishToSchool(String text, LatLng at, String schoolId) {
        MyPost draft = new MyPost();
        draft.setMessage(text);
        // The school place type with the city feed flag off keeps the post in the school feed. The
        // school tab test relies on it being absent from the City tab.
        draft.setPlaceType(PlacesTypes.SCHOOL_ANONYMOUSE_PLACE);
        draft.setCityFeed(false);
        draft.setSchoolId(schoolId);
        draft.setCurrentLat(String.valueOf(at.latitude));
        draft.setCurrentLng(String.valueOf(at.longitude));
        // The result is not read; callers only need the post to exist on the server.
        WebUtil.createPostRequest(draft);
    }

    public static ListView list(android.app.Activity activity) {
        // R.id.list is the pull-to-refresh wrapper. The rows live in its inner ListView, so
        // callers must use what getRefreshableView returns, not the wrapper.
        return ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
    }

    /** The texts of the list's posts, "--" for the separator row. */
    public static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // With a null adapter, as before the first load, the loop does not run and the result is
        // an empty list rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Post post = (Post) adapter.getItem(i);
            // Null items, such as those of header or footer views added without data, are skipped.
            // The indexes of the result therefore count only posts and the separator, and row adds
            // the header count back.
            if (post != null) {
                // The separator is a fake post. Real messages are held Base64 encoded and are
                // decoded so they compare equal to the text they were published with.
                shown.add(post.isFake() ? "--" : Util.decodeBase64(post.getMessage()));
            }
        }
        return shown;
    }

    /** Scrolls the list to the post's row and returns the row as shown. */
    public static View row(ListView list, String text) {
        // A text that is not shown gives indexOf -1. The position then falls one below the header
        // count and the assert fails, with the text as its message.
        int position = rows(list).indexOf(text) + list.getHeaderViewsCount();
        assertTrue(text, position >= list.getHeaderViewsCount());
        list.setSelection(position);
        // Idling the main looper lets the layout pass after setSelection run, so the selected row
        // exists as a child.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible children, so the position is made relative to the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the button of the open action sheet captioned caption. */
    public static void tapSheet(int caption) {
        // Idling first lets a sheet opened by a click just before be shown, so it is the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ActionSheet sheet = (ActionSheet) ShadowDialog.getLatestDialog();
        // caption is a string resource id. It is resolved in the sheet's context so it can be
        // compared with the button labels.
        String text = sheet.getContext().getString(caption);
        for (int i = 0; i < sheet.buttonsContainer.getChildCount(); i++) {
            View button = sheet.buttonsContainer.getChildAt(i);
            TextView label = button.findViewById(R.id.buttonText);
            // Children without a buttonText view are skipped. The first label equal to the caption
            // is clicked, and the search stops there.
            if (label != null && text.contentEquals(label.getText())) {
                button.performClick();
                return;
            }
        }
        fail("no button " + text);
    }

    private static Post server(Post post) {
        // Fetches the post by id from the server, so tests can check that a vote reached the
        // server and not just the row.
        return WebUtil.getSinglePostRequest(post.getPostId()).getResult();
    }

    @Test
    public void feedShowsNearbyFirstThenTheSeparatorAndSendsTheDistanceChoice() {
        LatLng here = new LatLng(45.0, -100.0);
        // 0.2 degrees of latitude is about 22 km north. At the default distance the far post shows
        // above the separator; after the fourth distance choice it shows below it.
        LatLng away = new LatLng(45.2, -100.0);
        as("feed-far", away, () -> publish("far post", away));
        registerApp(here);
        Post mine = publish("my post", here);
        // Another device likes the app user's own post. The coins counter then reads "1".
        as("feed-voter", here, () -> WebUtil.likePostRequest(mine.getPostId(), mine.getUserId(), true));

        MainActivity main = startApp(here);
        ListView list = list(main);
        waitFor(() -> rows(list).contains("--"));
        assertEquals(Arrays.asList("my post", "far post", "--"), rows(list));
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_coins_value)).getText().toString());

        main.findViewById(R.id.distanceSelector).performClick();
        // clickOnItem is zero-based, so 3 picks the fourth entry of the distance dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The separator moving to index 1 shows that the feed was reloaded with the new distance.
        waitFor(() -> rows(list).indexOf("--") == 1);
        assertEquals(Arrays.asList("my post", "--", "far post"), rows(list));
    }

    @Test
    public void hotAndNewTabsOrderByVotesAndByDateAndPullRefreshes() {
        LatLng here = new LatLng(45.0, -105.0);
        // A one-element array lets the lambda hand the post out, because captured locals must be
        // effectively final.
        Post[] older = new Post[1];
        as("feed-a", here, () -> older[0] = publish("older", here));
        as("feed-b", here, () -> publish("newer", here));
        // One like on the older post is what puts it first on the Hot tab, while New keeps the
        // newest first.
        as("feed-voter", here, () -> WebUtil.likePostRequest(older[0].getPostId(), older[0].getUserId(), true));

        MainActivity main = startApp(here);
        ListView list = list(main);
        waitFor(() -> rows(list).equals(Arrays.asList("newer", "older", "--")));
        main.findViewById(R.id.home_tab_hot).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList("older", "newer", "--")));
        main.findViewById(R.id.home_tab_new).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList("newer", "older", "--")));

        as("feed-b", here, () -> publish("newest", here));
        // Drags the list by 690 to pull to refresh. The post published after the app started must
        // then head the list.
        HashTagsSearchFragmentTest.drag(main.findViewById(R.id.list), 690);
        waitFor(() -> rows(list).equals(Arrays.asList("newest", "newer", "older", "--")));
    }

    @Test
    public void schoolTabShowsTheSchoolsPostsAndCityTabTheCitys() {
        // Both posts come from other devices at the same spot, so only the chosen tab decides
        // which one shows.
        as("feed-student", LAKESIDE, () -> publishToSchool("lakeside school post", LAKESIDE, "4"));
        as("feed-local", LAKESIDE, () -> publish("lakeside city post", LAKESIDE));
        enrol(LAKESIDE, "4");

        MainActivity main = startApp(LAKESIDE);
        ListView list = list(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.locationTabSchool).getVisibility());
        waitFor(() -> rows(list).contains("lakeside school post"));
        // This is checked only after the school post is in, so the feed has loaded and the city
        // post's absence means something.
        assertFalse(rows(list).contains("lakeside city post"));

        main.findViewById(R.id.locationTabCity).performClick();
        waitFor(() -> rows(list).contains("lakeside city post"));
        assertFalse(rows(list).contains("lakeside school post"));
        assertTrue(main.findViewById(R.id.locationTabCity).isSelected());
    }

    @Test
    public void emptySchoolFeedOffersTheCityFeed() {
        as("feed-local", RIT, () -> publish("cambridge city post", RIT));
        // School "2" has no posts at RIT, while a city post does exist there.
        enrol(RIT, "2");

        MainActivity main = startApp(RIT);
        View empty = main.findViewById(R.id.emptyListView);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_school_posts_big),
                ((TextView) empty.findViewById(R.id.textViewNoPosts)).getText().toString());

        // The empty view's city button must switch to the city feed and hide the empty view.
        empty.findViewById(R.id.viewCityFeed).performClick();
        waitFor(() -> rows(list(main)).contains("cambridge city post"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void farFromSchoolShowsThePanelAndItsCityFeedButton() {
        LatLng chicago = new LatLng(41.8781, -87.6298);
        as("feed-local", chicago, () -> publish("chicago city post", chicago));
        // Enrolled in school "4" but started away from LAKESIDE. The far-away panel replaces the
        // list, which is GONE.
        enrol(chicago, "4");

        MainActivity main = startApp(chicago);
        View panel = main.findViewById(R.id.schoolFarAwayLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
        assertTrue(((TextView) panel.findViewById(R.id.milesFromSchoolZoneTextView)).getText().toString().contains("1.2"));

        panel.findViewById(R.id.viewCityFeedButton).performClick();
        waitFor(() -> rows(list(main)).contains("chicago city post"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aFailedRefreshKeepsTheFeedAndAFailedPageComesAgain() throws Exception {
        LatLng here = new LatLng(44.0, -100.0);
        as("feed-pages", here, () -> {
            // 21 posts is one more than the first page of 20 rows, so one post is left for load
            // more.
            for (int i = 0; i < 21; i++) {
                publish("page post " + i, here);
            }
        });
        MainActivity main = startApp(here);
        PullToRefreshListView pull = main.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        waitFor(() -> rows(list).size() == 20);
        // After the failed refresh and load more, the first page must still be shown.
        HashTagsSearchFragmentTest.failRefreshAndLoadMore(pull);
        HashTagsSearchFragmentTest.scrollToEnd(list);
        waitFor(() -> rows(list).contains("page post 0"));
        // 22 = 21 posts plus the separator. The failed page came again, and no row was lost or
        // doubled.
        assertEquals(22, rows(list).size());
        // Newest first: post 20 was published last.
        assertEquals("page post 20", rows(list).get(0));
    }

    @Test
    public void votesChangeTheRowAndTheServer() {
        LatLng here = new LatLng(46.0, -105.0);
        Post[] post = new Post[1];
        as("feed-a", here, () -> post[0] = publish("vote on me", here));

        MainActivity main = startApp(here);
        ListView list = list(main);
        waitFor(() -> rows(list).contains("vote on me"));
        View row = row(list, "vote on me");
        TextView likes = row.findViewById(R.id.likes);

        row.findViewById(R.id.voteUp).performClick();
        // Read straight after the click, with no wait, so the row updates itself before the server
        // answers.
        assertEquals("1", likes.getText().toString());
        waitFor(() -> "1".equals(server(post[0]).getLikedUp()));
        assertEquals("1", server(post[0]).getLikes());

        // The vote goes from up to down, so likes moves from 1 to -1, a swing of two, and the
        // server records a down vote.
        row.findViewById(R.id.voteDown).performClick();
        assertEquals("-1", likes.getText().toString());
        waitFor(() -> "1".equals(server(post[0]).getLikedDown()));
        assertEquals("-1", server(post[0]).getLikes());
    }

    private static int drawableOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRecycledRowShowsTheNextPostsColourAndVote() {
        LatLng here = new LatLng(44.0, -105.0);
        Post[] posts = new Post[2];
        as("feed-a", here, () -> {
            MyPost draft = new MyPost();
            draft.setMessage("coloured");
            // An opaque ARGB colour. When the row is recycled for the plain post, it must fall
            // back to the default background.
            draft.setColor(0xFF3366CC);
            draft.setPlaceType(PlacesTypes.ANONYMOUSE_PLACE);
            draft.setCurrentLat(String.valueOf(here.latitude));
            draft.setCurrentLng(String.valueOf(here.longitude));
            posts[0] = WebUtil.createPostRequest(draft).getResult();
            posts[1] = publish("plain", here);
        });
        registerApp(here);
        // The app's user votes the coloured post down and the plain post up, so the two rows' vote
        // icons differ.
        WebUtil.likePostRequest(posts[0].getPostId(), posts[0].getUserId(), false);
        WebUtil.likePostRequest(posts[1].getPostId(), posts[1].getUserId(), true);

        MainActivity main = startApp(here);
        ListView list = list(main);
        waitFor(() -> rows(list).contains("coloured") && rows(list).contains("plain"));
        // A null convertView makes the adapter build a fresh row for the coloured post.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + rows(list).indexOf("coloured"), null, list);
        assertEquals(R.drawable.comment_down_sel, drawableOf(row, R.id.voteDown));
        // Passing that same row back as convertView makes the adapter reuse it for the plain post.
        // The background and both vote icons must then reflect the plain post, not the coloured
        // one.
        list.getAdapter().getView(list.getHeaderViewsCount() + rows(list).indexOf("plain"), row, list);
        assertEquals(main.getResources().getColor(R.color.post_default_bg), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(R.drawable.comment_up_sel, drawableOf(row, R.id.voteUp));
        assertEquals(R.drawable.comment_down, drawableOf(row, R.id.voteDown));
    }

    @Test
    public void flaggedAndDeletedPostsAndLoadMore() {
        LatLng here = new LatLng(46.0, -100.0);
        Post[] flagged = new Post[1];
        as("feed-many", here, () -> {
            flagged[0] = publish("post 0", here);
            // Post 0 plus 21 more, and mine below: 23 posts in all, more than one page of 20.
            for (int i = 1; i < 22; i++) {
                publish("post " + i, here);
            }
        });
        // Two other devices flag post 0 before the app starts, and post 0 is still listed after
        // load more.
        as("feed-r1", here, () -> WebUtil.flagPostRequest(flagged[0].getPostId()));
        as("feed-r2", here, () -> WebUtil.flagPostRequest(flagged[0].getPostId()));
        registerApp(here);
        Post mine = publish("mine", here);

        MainActivity main = startApp(here);
        ListView list = list(main);
        waitFor(() -> rows(list).size() == 20);
        // Mine was published last, so it heads the first page.
        assertEquals("mine", rows(list).get(0));

        row(list, "mine").findViewById(R.id.dots).performClick();
        tapSheet(R.string.action_sheet_delete_caption);
        waitFor(() -> !rows(list).contains("mine"));
        // The deleted post can no longer be fetched from the server.
        assertTrue(WebUtil.getSinglePostRequest(mine.getPostId()).haveException());

        // Selects the last post row, skipping footers. The fling then reaches the end and loads
        // the next page.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.fling(1000);
        waitFor(() -> rows(list).contains("--"));
        // Post 0, the oldest, arrives only with the second page.
        assertTrue(rows(list).contains("post 0"));
        assertFalse(rows(list).contains("mine"));

        row(list, "post 0").findViewById(R.id.dots).performClick();
        tapSheet(R.string.action_sheet_flag_caption);
        waitFor(() -> main.getString(R.string.post_reported).equals(ShadowToast.getTextOfLatestToast()));
        // After the app's own flag, post 0 can no longer be fetched from the server.
        assertTrue(WebUtil.getSinglePostRequest(flagged[0].getPostId()).haveException());
    }
}
