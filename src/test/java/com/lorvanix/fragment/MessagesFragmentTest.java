/*
 * Starts the app as the post author, opens the fourth tab and checks the list of private chats
 * that other devices opened about the author's posts. Helpers turn chat rows into ChatHistory
 * items, fresh row views and badge texts, counting only rows between the list's header and footer
 * views. The tests cover three things: row recycling while a thumbnail preview is failing or still
 * loading; paging, unread badges, block and delete against both the server and the Realm cache;
 * and failed refresh and load more, including a refresh whose page is handled after a load more
 * has started. Each test redirects image or server URLs to unused local ports to force failures,
 * and restores them afterwards.
 */
package com.lorvanix.fragment;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.ChatActivityTest;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.component.ChatBlockedException;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.enums.PlacesTypes;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.Post;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static com.lorvanix.fragment.HashTagsSearchFragmentTest.await;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.hold;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.pullToRefresh;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.reached;
import static com.lorvanix.fragment.HashTagsSearchFragmentTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The author's list of private chats, its badges, load more, block and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest extends StandInBackend {

    private static int rowCount(ListView list) {
        // Counts only chat rows: the list's header and footer views are subtracted.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static ChatHistory chat(ListView list, int row) {
        // row is zero-based among chats. The header count is added to get the ListView position.
        return (ChatHistory) list.getItemAtPosition(list.getHeaderViewsCount() + row);
    }

    private static List<String> shownChats(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int row = 0; row < rowCount(list); row++) {
            ids.add(chat(list, row).getHistoryId());
        }
        return ids;
    }

    private static View rowView(ListView list, int row) {
        // A null convertView gives a fresh row built from the adapter, independent of what is on
        // screen.
        return list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
    }

    private static String badge(View view) {
        TextView badge = view.findViewById(R.id.new_notifications);
        // A hidden badge reads as "", so the tests compare against "" rather than "0".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void aRowWhosePreviewFailedShowsTheNextChatsPreview() throws Exception {
        File thumb = File.createTempFile("thumb", ".jpg");
        // The bytes only need to exist, so each post gets a thumbnail path.
        Files.write(thumb.toPath(), new byte[] {1, 2, 3, 4});
        String author = me.getUser().getUserId();
        List<Post> posts = new ArrayList<>();
        for (String text : new String[] {"Sunset from the pier", "Snow on the common"}) {
            MyPost draft = new MyPost();
            draft.setMessage(text);
            draft.setPlaceType(PlacesTypes.ANONYMOUSE_PLACE);
            draft.setLocalThumbnail128Path(thumb.getPath());
            draft.setCurrentLat(String.valueOf(BOSTON.latitude));
            draft.setCurrentLng(String.valueOf(BOSTON.longitude));
            posts.add(WebUtil.createPostRequest(draft).getResult());
        }
        // Another device writes one message per post, so the author has one chat for each.
        as("reader-" + UUID.randomUUID(), BOSTON, () -> {
            for (Post post : posts) {
                ChatHistory history = WebUtil.getMessageInfoRequest(post.getPostId(), SharedPrefsUtils.getUserId(), author, "").getResult();
                WebUtil.sendChatMessageRequest(history.getHistoryId(), post.getPostId(), SharedPrefsUtils.getUserId(), author, "Nice photo");
            }
        });
        MainActivity main = ChatActivityTest.startAppAs(me.getUser().getDevice_id());
        // The fourth tab holds the messages list. The test waits for it because the list view
        // exists only once the tab is shown.
        main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        waitFor(() -> main.findViewById(R.id.messagesList) != null);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.messagesList)).getRefreshableView();
        waitFor(() -> rowCount(list) == 2);

        // The first chat's preview fails to load while the image server is unreachable.
        String thumbs = SharedPrefsUtils.getImagePostThumb();
        // Binding port 0 picks a free local port. Closing the socket at once leaves nothing
        // listening there, so preview requests fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            SharedPrefsUtils.setImagePostThumb("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        View row = rowView(list, 0);
        ImageView preview = row.findViewById(R.id.chatPostPreview);
        // A preview that fails to load is hidden.
        waitFor(() -> preview.getVisibility() == View.GONE);
        SharedPrefsUtils.setImagePostThumb(thumbs);

        // The row is recycled for the second chat, whose preview loads.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list);
        // Once the second chat's preview loads, the bg_transparent_gray drawable is replaced.
        waitFor(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() != R.drawable.bg_transparent_gray);
        assertEquals(View.VISIBLE, preview.getVisibility());

        // A row recycled for the second chat while the first chat's preview is still loading keeps
        // the second chat's preview.
        try (ServerSocket slow = new ServerSocket(0)) {
            // This socket stays open, so the first chat's preview request connects and waits.
            SharedPrefsUtils.setImagePostThumb("http://127.0.0.1:" + slow.getLocalPort() + "/");
            View fast = rowView(list, 0);
            ImageView fastPreview = fast.findViewById(R.id.chatPostPreview);
            // accept returns once that request has connected, so the row is recycled while the
            // first load is in flight.
            try (Socket loading = slow.accept()) {
                SharedPrefsUtils.setImagePostThumb(thumbs);
                list.getAdapter().getView(list.getHeaderViewsCount() + 1, fast, list);
                OutputStream out = loading.getOutputStream();
                // A valid 4-byte response lets the first chat's load finish after the row already
                // shows the second chat.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: close\r\n\r\n".getBytes());
                out.write(new byte[] {1, 2, 3, 4});
            }
            // 25 rounds of 20 ms give about half a second for the late result to be delivered. The
            // preview must still be visible afterwards.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, fastPreview.getVisibility());
        }
    }

    @Test
    public void listLoadsMoreBlocksAndDeletes() {
        String author = me.getUser().getUserId();
        List<Post> posts = new ArrayList<>();
        // 21 posts, with one chat each: a page of 20 plus one more.
        for (int i = 0; i < 21; i++) {
            posts.add(publish("Question number " + i, BOSTON));
        }
        // One reader writes to the author about each post, one page and one chat more.
        String readerDevice = "reader-" + UUID.randomUUID();
        String[] reader = new String[1];
        List<ChatMessage> sent = new ArrayList<>();
        as(readerDevice, BOSTON, () -> {
            reader[0] = SharedPrefsUtils.getUserId();
            for (Post post : posts) {
                ChatHistory history = WebUtil.getMessageInfoRequest(post.getPostId(), reader[0], author, "").getResult();
                sent.add(WebUtil.sendChatMessageRequest(history.getHistoryId(), post.getPostId(), reader[0], author,
                        "About " + post.getPostId()).getResult());
            }
        });
        // The author has read all chats but the newest, and has the two newest cached.
        for (ChatMessage message : sent.subList(0, 20)) {
            // Reading sent[0..19] as the author leaves only sent[20] unread. Row 0 and the tab
            // therefore show badge "1", and row 1 shows none.
            WebUtil.getChatMessagesRequest(message.getPostSpecificId(), message.getPostId(), author, reader[0], "1000");
        }
        Realm realm = Realm.getInstance(App.getContext());
        // Caches sent[19] and sent[20], the two newest, so block and delete can be checked to
        // clear them from Realm.
        RealmHelper.addChatMessages(realm, sent.subList(19, 21));
        String newest = sent.get(20).getPostSpecificId();
        String second = sent.get(19).getPostSpecificId();

        MainActivity main = ChatActivityTest.startAppAs(me.getUser().getDevice_id());
        View messagesTab = main.getTabHost().getTabWidget().getChildTabViewAt(3);
        messagesTab.performClick();
        waitFor(() -> main.findViewById(R.id.messagesList) != null);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.messagesList)).getRefreshableView();
        waitFor(() -> rowCount(list) == 20);
        // The newest chat comes first.
        assertEquals(newest, chat(list, 0).getHistoryId());
        assertEquals("1", badge(rowView(list, 0)));
        assertEquals("", badge(rowView(list, 1)));
        assertEquals("1", badge(messagesTab));

        // The user drags the list at its end: the next page adds the oldest chat, the badge stays.
        list.setSelection(list.getHeaderViewsCount() + rowCount(list) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 150, 0));
        waitFor(() -> rowCount(list) == 21);
        // The oldest chat, sent[0], arrives as row 20 on the next page.
        assertEquals(sent.get(0).getPostSpecificId(), chat(list, 20).getHistoryId());
        // Still "1", because the added chat was already read.
        assertEquals("1", badge(messagesTab));

        rowView(list, 0).findViewById(R.id.tv_chat_history_block).performClick();
        // Blocking the newest chat clears its cached messages and removes its row.
        waitFor(() -> RealmHelper.getChatMessages(realm, newest).isEmpty() && rowCount(list) == 20);
        // Once blocked, the reader can no longer open that chat: the request fails with
        // ChatBlockedException.
        as(readerDevice, BOSTON, () -> assertTrue(WebUtil.getMessageInfoRequest(posts.get(20).getPostId(), reader[0],
                author, "").getException() instanceof ChatBlockedException));

        rowView(list, 1).findViewById(R.id.tv_chat_history_delete).performClick();
        waitFor(() -> RealmHelper.getChatMessages(realm, second).isEmpty() && !shownChats(list).contains(second));
        assertEquals(20, rowCount(list));
        realm.close();
    }

    @Test
    public void failedPagesEndTheirSpinnersAndARefreshRacingALoadMoreStillReplaces() throws Exception {
        String author = me.getUser().getUserId();
        List<Post> posts = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // 21 posts, so one chat is left over after the first page of 20.
            posts.add(publish("Lost bike " + i, BOSTON));
        }
        as("finder-" + UUID.randomUUID(), BOSTON, () -> {
            for (Post post : posts) {
                String finder = SharedPrefsUtils.getUserId();
                ChatHistory history = WebUtil.getMessageInfoRequest(post.getPostId(), finder, author, "").getResult();
                WebUtil.sendChatMessageRequest(history.getHistoryId(), post.getPostId(), finder, author, "Seen it");
            }
        });
        MainActivity main = ChatActivityTest.startAppAs(me.getUser().getDevice_id());
        main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        waitFor(() -> main.findViewById(R.id.messagesList) != null);
        PullToRefreshListView pull = main.findViewById(R.id.messagesList);
        ListView list = pull.getRefreshableView();
        waitFor(() -> rowCount(list) == 20);

        // With no network, refresh and load more end their spinners; the failed page comes next.
        try (ServerSocket socket = new ServerSocket(0)) {
            // Points the client at a closed local port, so every request fails.
            WebUtil.serverUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        pullToRefresh(pull);
        // refreshing is read by reflection and must return to false after the failure, so the
        // spinner ends.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(pull, "refreshing"));
        scrollToEnd(list);
        // loadingMore must likewise fall back to false after the failed page.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(list, "loadingMore"));
        startStandIn();
        // After startStandIn, the next scroll to the end fetches the page that failed, giving 21
        // rows.
        scrollToEnd(list);
        waitFor(() -> rowCount(list) == 21);

        // A refresh whose page is handled after the next load more has started still replaces.
        CountDownLatch hold = hold();
        // The latch from hold keeps the refresh's page unhandled until after the load more below
        // has started.
        pullToRefresh(pull);
        scrollToEnd(list);
        hold.countDown();
        await(reached());
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(pull, "refreshing")
                && !ReflectionHelpers.<Boolean>getField(list, "loadingMore"));
        assertEquals(21, rowCount(list));
        // 21 distinct ids: the refresh replaced the list, and no chat appears twice from the
        // racing load more.
        assertEquals(21, new HashSet<>(shownChats(list)).size());
    }
}
