package com.lorvanix.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.activity.PostDetailsActivity;
import com.lorvanix.model.Post;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static com.lorvanix.fragment.HashTagsSearchFragmentTest.failedPageComesAgain;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity tab's notifications and the user's own posts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentTest extends StandInBackend {

    /**
     * A hidden view reads as "", so an absent caption or count compares as an empty string.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void notificationsOfOthersOpenThePostAndPostsTabListsOwnPosts() {
        MainActivity main = startApp(BOSTON);
        shadowOf(main).getNextStartedActivity(); // the first-launch prompt is left aside
        final Post post = publish("Lost a blue umbrella on the green line", BOSTON);
        // Each action runs under a new random user, so the two comments below come from two
        // distinct users.
        as("voter-" + UUID.randomUUID(), BOSTON, () -> WebUtil.likePostRequest(post.getPostId(), post.getUserId(), true));
        as("reader-" + UUID.randomUUID(), BOSTON, () -> WebUtil.submitCommentRequest(post, "Saw one at Park St"));
        as("reader-" + UUID.randomUUID(), BOSTON, () -> WebUtil.submitCommentRequest(post, "Check lost and found"));

        main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        // Runs the main looper's pending work so the tab switch takes effect before the waits.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.activityList)).getRefreshableView();
        // Counts skip the header rows; two rows are expected, one for the comments and one for the
        // vote.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() >= 2);
        ListAdapter rows = list.getAdapter();
        int first = list.getHeaderViewsCount();
        View comments = rows.getView(first, null, list);
        View votes = rows.getView(first + 1, null, list);
        assertEquals(main.getString(R.string.news_item_type_someone_commented), text(comments, R.id.notifCaption));
        // Two commenters share one row, whose extra text counts the second as "and 1 others".
        assertEquals("and 1 others", text(comments, R.id.notifExtra));
        // The post is seconds old, so the time shows as digits followed by "s".
        assertTrue(text(comments, R.id.timeAgoTextView).matches("\\d+s"));
        assertEquals(main.getString(R.string.news_item_type_someone_voted), text(votes, R.id.notifCaption));
        assertEquals("", text(votes, R.id.notifExtra));
        assertEquals(View.VISIBLE, votes.findViewById(R.id.notifArrows).getVisibility());

        // The click uses the header-offset position, as a real tap on that row would.
        list.performItemClick(comments, first, rows.getItemId(first));
        PostDetailsActivity details = follow(main, PostDetailsActivity.class);
        assertEquals(post.getPostId(), ((Post) details.getIntent().getSerializableExtra("post")).getPostId());

        main.findViewById(R.id.activityTabPosts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()
                && list.getAdapter().getItem(list.getHeaderViewsCount()) instanceof Post);
        // Exactly one of the user's own posts sits between the header and footer rows.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        Post mine = (Post) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("Lost a blue umbrella on the green line", Util.decodeBase64(mine.getMessage()));
    }

    @Test
    public void postsTabRowsTakeNoNotificationClickAndAFailedPageComesAgain() throws Exception {
        MainActivity main = startApp(BOSTON);
        shadowOf(main).getNextStartedActivity();
        // Twenty-one posts make one full page of 20 plus a second page holding only the oldest,
        // "Bike for sale 0".
        for (int i = 0; i < 21; i++) {
            publish("Bike for sale " + i, BOSTON);
        }
        main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshListView pull = main.findViewById(R.id.activityList);
        ListView list = pull.getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        main.findViewById(R.id.activityTabPosts).performClick();
        waitFor(() -> texts(list).size() == 20);
        int first = list.getHeaderViewsCount();
        // A tap on a Posts-tab row; the list must still hold its 20-row first page for the paging
        // check that follows.
        list.performItemClick(list.getAdapter().getView(first, null, list), first, list.getAdapter().getItemId(first));
        failedPageComesAgain(pull, "Bike for sale 0");
    }
}
