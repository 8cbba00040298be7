/*
 * Drives ChatActivity end to end under Robolectric. One test sends a message from a post's details
 * screen and follows it into the author's messages tab and chat. The other opens a chat from a
 * push notification, then checks what happens once the author blocks the chat. Robolectric only
 * records the intents the app starts, so the helpers drain those queues and each test builds the
 * next activity or service itself from the recorded intent. Both tests share the app's Realm cache
 * and device preferences, so each step depends on what the earlier steps left in them.
 */
package com.lorvanix.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.App;
import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.db.RealmHelper;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Post;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.service.FetchChatMessagesIntentService;
import com.lorvanix.service.LorvanixGCMListenerService;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Private chats between two users of the app, opened from post details, the chat list and a
 * chat notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends StandInBackend {

    /**
     * The shadow queries below go through this application object, so one queue of recorded starts
     * serves whichever screen made them.
     */
    static Application app() {
        return (Application) App.getContext().getApplicationContext();
    }

    /**
     * Waits until the app starts an activity of type and returns its intent; the others it started
     * meanwhile (such as the home tab's first-launch prompt) are passed over.
     */
    static Intent started(Class<?> type) {
        // A one-element array, because the lambda may only capture effectively final locals but
        // has to hand the match back out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each pass consumes intents until one matches. A non-matching intent is taken off the
            // queue and lost, so a later call cannot find it. When the queue runs dry, the lambda
            // reports false.
            for (Intent next; found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                // Compares the full class name, so only that exact activity class matches.
                found[0] = next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the app again as the install whose device id is deviceId, the earlier run left. */
    public static MainActivity startAppAs(String deviceId) {
        // The empty body is deliberate: the loop only empties the queue, so started() later sees
        // just the intents this run records.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // Activities the earlier run started are gone with it.
        }
        // commit() writes synchronously, so the id is stored before startApp runs.
        App.getContext().getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("DEVICE_ID", deviceId).commit();
        return startApp(BOSTON);
    }

    /** Runs the FetchChatMessagesIntentService start that the app asked for last, as Android would. */
    static ServiceController<FetchChatMessagesIntentService> runFetchService() {
        // Keeps the last matching intent and drops starts of other services. If none matched,
        // service stays null and buildService gets a null intent.
        Intent service = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            service = next.getComponent().getClassName().equals(FetchChatMessagesIntentService.class.getName()) ? next : service;
        }
        // create() and then startCommand deliver the intent as a start would, with flags 0 and
        // start id 1.
        return Robolectric.buildService(FetchChatMessagesIntentService.class, service).create().startCommand(0, 1);
    }

    /**
     * Casts to TextView, so an id naming another kind of view throws.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row without a recycled view, so the row reflects the adapter's
     * current data even before the list lays it out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void messageFromPostDetailsReachesTheAuthor() {
        // The post is published by the test user me, whose device later plays the author.
        Post post = publish("Lost a blue scarf on the common", BOSTON);
        MainActivity reader = startApp(BOSTON);

        waitFor(() -> reader.findViewById(R.id.list) != null);
        ListView feed = ((PullToRefreshListView) reader.findViewById(R.id.list)).getRefreshableView();
        // The post's feed position, -1 until the feed lists it. If the post appears twice, the
        // last position wins.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < feed.getCount(); i++) {
                Object item = feed.getItemAtPosition(i);
                at[0] = item instanceof Post && post.getPostId().equals(((Post) item).getPostId()) ? i : at[0];
            }
            return at[0] >= 0;
        });
        // Clicking the adapter's view relies on the row having its own click listener. The
        // resulting details start is picked up by follow.
        row(feed, at[0]).performClick();
        PostDetailsActivity details = follow(reader, PostDetailsActivity.class);
        details.findViewById(R.id.iconMessage).performClick();
        // The message icon only records a ChatActivity intent. Here setup runs it through create,
        // start and resume.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started(ChatActivity.class)).setup().get();
        assertEquals("Author", text(chat.getWindow().getDecorView(), R.id.chatTitleTextView));
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Is it yours? Found one.");
        chat.findViewById(R.id.sendTextView).performClick();
        ListView sent = chat.findViewById(R.id.chatListView);
        // Two rows: as the author's side shows later, row 0 is a date header and row 1 the sent
        // message.
        waitFor(() -> sent.getCount() == 2);
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.messageEditText));
        // The chat history is named by the message's post-specific id, read from row 1.
        String historyId = ((ChatMessage) sent.getItemAtPosition(1)).getPostSpecificId();

        // The author's own device has no cached messages yet.
        Realm realm = Realm.getInstance(App.getContext());
        // With the cached copy removed, the author's view has to come from the fetch, which the
        // final count of 1 checks.
        RealmHelper.deleteChatMessages(realm, historyId);
        // Restarts the app under the author's device id, so the same Realm and preferences now act
        // as the author's install.
        MainActivity author = startAppAs(me.getUser().getDevice_id());
        // Tab 3 is the messages tab.
        author.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        waitFor(() -> author.findViewById(R.id.messagesList) != null);
        ListView chats = ((PullToRefreshListView) author.findViewById(R.id.messagesList)).getRefreshableView();
        // Waits until the list holds a row beyond its header and footer views.
        waitFor(() -> chats.getCount() > chats.getHeaderViewsCount() + chats.getFooterViewsCount());
        // The first data row comes right after the header views.
        View chatRow = row(chats, chats.getHeaderViewsCount());
        assertEquals("1", text(chatRow, R.id.new_notifications));
        assertEquals("Is it yours? Found one.", text(chatRow, R.id.chatLastMessage));
        // The unread counter on the tab matches the row's counter of 1.
        assertEquals("1", text(author.getTabHost().getTabWidget().getChildTabViewAt(3), R.id.new_notifications));

        // Passes the header-adjusted position, as a real tap would give the item listener.
        chats.performItemClick(chatRow, chats.getHeaderViewsCount(), 0);
        ChatActivity authorChat = follow(author, ChatActivity.class);
        // Opening the chat asked for FetchChatMessagesIntentService; running it refills the
        // emptied cache.
        ServiceController<FetchChatMessagesIntentService> fetch = runFetchService();
        ListView received = authorChat.findViewById(R.id.chatListView);
        waitFor(() -> received.getCount() == 2);
        // Ends the service before the assertions.
        fetch.destroy();
        // Row 0 is a header showing today's date in the long format, the day the only message was
        // sent.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), text(row(received, 0), R.id.headerTextView));
        assertEquals("Is it yours? Found one.", text(row(received, 1), R.id.messageTextView));
        // Exactly one message is back in the cache, so the fetch did not store it twice.
        assertEquals(1, RealmHelper.getChatMessages(realm, historyId).size());
        realm.close();
    }

    /** The app started from the chat notification that a push from user "from" about post posts. */
    static MainActivity tapChatNotification(Post post, String from) {
        // Builds the push bundle that the GCM listener reads. extra carries the post id and
        // extra_chat the sender.
        Bundle data = new Bundle();
        data.putString(LorvanixGCMListenerService.NOTIFICATION_TYPE_KEY, "8");
        data.putString("message", "New private message");
        data.putString("extra", post.getPostId());
        data.putString("extra_chat", from);
        data.putString("other_makeup", "Author");
        // Hands the bundle straight to onMessageReceived, with "gcm" as the sender, without any
        // real push.
        Robolectric.buildService(LorvanixGCMListenerService.class).create().get().onMessageReceived("gcm", data);
        NotificationManager notifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 0 holds a PendingIntent; its saved Intent is what a tap
        // would launch.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    }

    @Test
    public void notificationOpensTheChatUntilTheAuthorBlocksIt() {
        Post post = publish("Whose bike is at the library?", BOSTON);
        String author = me.getUser().getUserId();
        startApp(BOSTON);
        // The reader is the user id the app stored once startApp registered it.
        String reader = SharedPrefsUtils.getUserId();
        ChatMessage[] sent = new ChatMessage[1];
        // Runs the block with the author's device id, so both requests go out as the author.
        as(me.getUser().getDevice_id(), BOSTON, () -> {
            // The history id from this lookup is needed to send the message.
            ChatHistory history = WebUtil.getMessageInfoRequest(post.getPostId(), author, reader, "").getResult();
            sent[0] = WebUtil.sendChatMessageRequest(history.getHistoryId(), post.getPostId(), author, reader, "Mine!").getResult();
        });
        // A photo the author sent earlier, already cached on this device.
        ChatMessage photo = new ChatMessage();
        // Derived from the sent message's id, so the two cannot clash.
        photo.setMessageId("photo-" + sent[0].getMessageId());
        photo.setUserId(author);
        photo.setOtherUserId(reader);
        photo.setPostId(post.getPostId());
        photo.setPostSpecificId(sent[0].getPostSpecificId());
        photo.setMsgType("2");
        // NO_WRAP keeps the encoded file name on one line as the message body.
        photo.setMessage(android.util.Base64.encodeToString("bike.jpg".getBytes(), android.util.Base64.NO_WRAP));
        // One less than the sent message's date, so the photo lists just before "Mine!", at row 1.
        photo.setMsgDate(String.valueOf(Long.parseLong(sent[0].getMsgDate()) - 1));
        Realm realm = Realm.getInstance(App.getContext());
        RealmHelper.addChatMessage(realm, photo);

        tapChatNotification(post, author);
        // Picks the ChatActivity start out of those that MainActivity made from the notification's
        // intent.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, started(ChatActivity.class)).setup();
        // The chat is for the post named in the notification's extra field.
        assertEquals(post.getPostId(), chat.get().getChatHistoryPostId());
        ServiceController<FetchChatMessagesIntentService> fetch = runFetchService();
        ListView messages = chat.get().findViewById(R.id.chatListView);
        // Three rows: the date header, the cached photo, then the fetched message.
        waitFor(() -> messages.getCount() == 3);
        assertEquals("Mine!", text(row(messages, 2), R.id.messageTextView));
        row(messages, 1).findViewById(R.id.chatPostImage).performClick();
        ChatActivityBigImage big = follow(chat.get(), ChatActivityBigImage.class);
        // The big-image screen gets the URL built from the decoded file name.
        assertEquals(Util.cdnUrlForMessagePhoto("bike.jpg", true), big.getIntent().getStringExtra("url"));
        // Pausing here keeps the chat inactive while the second notification arrives; it resumes
        // below.
        chat.pause();
        fetch.destroy();

        // The author blocks the chat on the backend.
        as(me.getUser().getDevice_id(), BOSTON, () -> WebUtil.blockChatWithUserRequest(sent[0].getPostSpecificId(), post.getPostId(), author));
        MainActivity again = tapChatNotification(post, author);
        // The push for a blocked chat lands the app on tab 3.
        waitFor(() -> again.getTabHost().getCurrentTab() == 3);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.chat_blocked_alert), shadowOf(alert).getMessage().toString());
        // The block also clears this chat's cached messages, including the photo added above.
        assertEquals(0, RealmHelper.getChatMessages(realm, sent[0].getPostSpecificId()).size());
        assertEquals(3, again.getTabHost().getCurrentTab());

        // Back in the open chat, a message meets the block as well; the alert closes the chat.
        chat.resume();
        ((EditText) chat.get().findViewById(R.id.messageEditText)).setText("Sorry?");
        chat.get().findViewById(R.id.sendTextView).performClick();
        // Waits for a dialog other than the block alert, this one raised by the send.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> chat.get().isFinishing());
        realm.close();
    }
}
