package com.lorvanix.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.fragment.HashtagsDetailsFragment;
import com.lorvanix.fragment.PlaceFragment;
import com.lorvanix.model.Comment;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lorvanix.fragment.HomeFragmentTest.list;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.drag;
import static com.lorvanix.fragment.HomeFragmentTest.registerApp;
import static com.lorvanix.fragment.HomeFragmentTest.row;
import static com.lorvanix.fragment.HomeFragmentTest.rows;
import static com.lorvanix.fragment.HomeFragmentTest.tapSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Post details, comments, and deleting and the downvote rule on the details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDetailsActivityTest extends StandInBackend {

    /** Taps the post's row in the home feed and shows the details screen it opens. */
    private static PostDetailsActivity open(MainActivity main, String text) {
        ListView list = list(main);
        // The feed fills in after start, so the row is waited for before it is clicked; the
        // activity that click started is returned.
        waitFor(() -> rows(list).contains(text));
        row(list, text).performClick();
        return follow(main, PostDetailsActivity.class);
    }

    private static List<String> comments(PostDetailsActivity details) {
        // Keeps comment texts in screen order, skipping children without an R.id.text view, so
        // list indexes count comments only.
        List<String> shown = new ArrayList<>();
        ViewGroup container = details.findViewById(R.id.listContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView text = container.getChildAt(i).findViewById(R.id.text);
            if (text != null) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    private static View comment(PostDetailsActivity details, String text) {
        ViewGroup container = details.findViewById(R.id.listContainer);
        // Comment views sit at every second child, so comment n is child 2n; the third comment
        // (index 2) is child 4. A text not shown gives index -1, hence child -2, which getChildAt
        // answers with null.
        return container.getChildAt(2 * comments(details).indexOf(text));
    }

    private static List<String> serverComments(Post post) {
        List<String> texts = new ArrayList<>();
        // Reads page 0 of the post's comments straight from the backend, apart from what the
        // screen shows.
        for (Comment comment : WebUtil.commentRequest(post.getPostId(), 0).getResult().getComments()) {
            texts.add(comment.getComment());
        }
        return texts;
    }

    private static List<String> fragmentRows(MainActivity main, String tag) {
        // Rows of the list inside main's fragment with that tag, used for the city and hashtag
        // screens.
        return rows(((PullToRefreshListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.list)).getRefreshableView());
    }

    @Test
    public void detailsShowAllCommentPagesRefreshAndOpenTheCityAndHashtags() {
        LatLng here = new LatLng(47.0, -100.0);
        // One-slot array so the lambdas can hand the created post to later steps.
        Post[] post = new Post[1];
        as("feed-author", here, () -> {
            MyPost draft = new MyPost();
            draft.setMessage("many comments");
            draft.setHashtags("commentpages");
            draft.setPlaceType(PlacesTypes.ANONYMOUSE_PLACE);
            draft.setCurrentLat(String.valueOf(here.latitude));
            draft.setCurrentLng(String.valueOf(here.longitude));
            post[0] = WebUtil.createPostRequest(draft).getResult();
        });
        as("feed-talker", here, () -> {
            for (int i = 0; i < 20; i++) {
                WebUtil.submitCommentRequest(post[0], "comment " + i);
            }
            WebUtil.submitCommentRequest(post[0], "see #commentpages");
        });

        PostDetailsActivity details = open(startApp(here), "many comments");
        assertEquals("many comments", ((TextView) details.findViewById(R.id.text)).getText().toString());
        // 21 is the 20 numbered comments plus the hashtag comment, with the first and last in
        // posting order.
        waitFor(() -> comments(details).size() == 21);
        assertEquals("comment 0", comments(details).get(0));
        assertEquals("see #commentpages", comments(details).get(20));

        as("feed-talker", here, () -> WebUtil.submitCommentRequest(post[0], "late comment"));
        // A comment added after loading shows up only after this drag reloads the screen, making
        // 22 with it last.
        drag(details.findViewById(R.id.scrollView), 690);
        waitFor(() -> comments(details).size() == 22);
        assertEquals("late comment", comments(details).get(21));

        // The location opens MainActivity on the post's city, whose PlaceFragment must list the
        // post under a header equal to the city the server gave it.
        details.findViewById(R.id.location).performClick();
        MainActivity city = follow(details, MainActivity.class);
        waitFor(() -> fragmentRows(city, PlaceFragment.TAG).contains("many comments"));
        assertEquals(post[0].getCity(), ((TextView) city.findViewById(R.id.headerText)).getText().toString());

        // The hashtag in the comment text is a ClickableSpan; its onClick opens the hashtag list,
        // which must contain the tagged post.
        TextView link = comment(details, "see #commentpages").findViewById(R.id.text);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        MainActivity tag = follow(details, MainActivity.class);
        waitFor(() -> fragmentRows(tag, HashtagsDetailsFragment.TAG).contains("many comments"));
    }

    @Test
    public void commentReplyFlagAndDeleteOwnComment() {
        LatLng here = new LatLng(47.0, -105.0);
        Post[] post = new Post[1];
        as("feed-author", here, () -> post[0] = publish("talk", here));
        as("feed-talker", here, () -> WebUtil.submitCommentRequest(post[0], "first"));
        // The comment id that the two flag requests need, read straight from the backend.
        String first = WebUtil.commentRequest(post[0].getPostId(), 0).getResult().getComments().get(0).getCommentId();
        // Two other users flag "first" before the app user flags it at the flag step below.
        as("feed-r1", here, () -> WebUtil.getInstance(App.getContext()).flagCommentRequest(first));
        as("feed-r2", here, () -> WebUtil.getInstance(App.getContext()).flagCommentRequest(first));

        PostDetailsActivity details = open(startApp(here), "talk");
        waitFor(() -> comments(details).equals(Arrays.asList("first")));
        EditText edit = details.findViewById(R.id.postMessageEditText);
        View send = details.findViewById(R.id.sendMessageTextView);
        edit.setText("hello");
        // A comment the backend never got goes back into the field.
        String backend = WebUtil.serverUrl;
        // With the send failing, the typed text goes back into the field rather than being lost.
        WebUtil.serverUrl = "http://127.0.0.1:1";
        send.performClick();
        waitFor(() -> edit.getText().toString().equals("hello"));
        // Restored before the second click so that send reaches the backend and "hello" is added.
        WebUtil.serverUrl = backend;
        send.performClick();
        waitFor(() -> comments(details).equals(Arrays.asList("first", "hello")));

        comment(details, "first").findViewById(R.id.writeBack).performClick();
        // The reply button prefills a mention, which the sent reply keeps as its prefix.
        assertEquals("@Fox ", edit.getText().toString());
        edit.append("thanks");
        send.performClick();
        waitFor(() -> comments(details).contains("@Fox thanks"));

        comment(details, "first").findViewById(R.id.dots).performClick();
        tapSheet(R.string.action_sheet_flag_caption);
        // After this flag the screen no longer lists "first"; the other two keep their order.
        waitFor(() -> comments(details).equals(Arrays.asList("hello", "@Fox thanks")));

        comment(details, "hello").findViewById(R.id.dots).performClick();
        tapSheet(R.string.action_sheet_delete_caption);
        waitFor(() -> comments(details).equals(Arrays.asList("@Fox thanks")));
        // The delete reached the backend: the server's list matches the screen.
        assertEquals(Arrays.asList("@Fox thanks"), serverComments(post[0]));
    }

    @Test
    public void deletingFromDetailsClosesThemAndLeavesTheFeed() {
        LatLng here = new LatLng(48.0, -100.0);
        registerApp(here);
        Post mine = publish("delete me", here);
        as("feed-voter", here, () -> WebUtil.likePostRequest(mine.getPostId(), mine.getUserId(), true));

        MainActivity main = startApp(here);
        PostDetailsActivity details = open(main, "delete me");
        TextView likes = details.findViewById(R.id.likes);
        // The one vote from another user shows as 1 when the screen opens.
        assertEquals("1", likes.getText().toString());
        TextView waiting = details.findViewById(R.id.waitingView);
        // With no comments, loading ends with the no-comments text in the waiting view.
        waitFor(() -> details.getString(R.string.no_comments).contentEquals(waiting.getText()));
        // The refresh replaces the screen's post with a copy from the server.
        as("feed-voter2", here, () -> WebUtil.likePostRequest(mine.getPostId(), mine.getUserId(), true));
        drag(details.findViewById(R.id.scrollView), 690);
        // The second vote shows only after the drag reload, taking the count from 1 to 2.
        waitFor(() -> "2".equals(likes.getText().toString()));

        details.findViewById(R.id.dots).performClick();
        tapSheet(R.string.action_sheet_delete_caption);
        // Deleting finishes the details screen; the feed drops the row and the server's
        // single-post request then reports an exception.
        waitFor(details::isFinishing);
        assertFalse(rows(list(main)).contains("delete me"));
        assertTrue(WebUtil.getSinglePostRequest(mine.getPostId()).haveException());
    }

    @Test
    public void farPostsCanBeUpvotedButNotDownvoted() {
        LatLng here = new LatLng(48.0, -105.0);
        // Ten degrees of longitude from where the app user is.
        LatLng far = new LatLng(48.0, -95.0);
        Post[] post = new Post[1];
        as("feed-far", far, () -> post[0] = publish("far away", far));
        registerApp(here);
        // Built directly from an intent carrying the server's copy of the post in the "post"
        // extra, not reached through the feed.
        Intent intent = new Intent(App.getContext(), PostDetailsActivity.class)
                .putExtra("post", WebUtil.getSinglePostRequest(post[0].getPostId()).getResult());
        PostDetailsActivity details = Robolectric.buildActivity(PostDetailsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.canNotComment).getVisibility());
        TextView likes = details.findViewById(R.id.likes);

        details.findViewById(R.id.voteDown).performClick();
        // The downvote is refused with a toast and the count stays 0; the upvote below shows 1 at
        // once and on the server later.
        assertEquals("Can only downvote your city and school feed", ShadowToast.getTextOfLatestToast());
        assertEquals("0", likes.getText().toString());

        details.findViewById(R.id.voteUp).performClick();
        assertEquals("1", likes.getText().toString());
        waitFor(() -> "1".equals(WebUtil.getSinglePostRequest(post[0].getPostId()).getResult().getLikes()));
    }
}
