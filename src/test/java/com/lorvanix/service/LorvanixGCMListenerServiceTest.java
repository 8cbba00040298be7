/*
 * Starts LorvanixGCMListenerService with the same extras a real push would carry, then checks the
 * notification it posts. Each notification is opened through its saved PendingIntent, which starts
 * MainActivity, and the test then follows on to PostDetailsActivity or ChatActivity. push clears
 * earlier notifications first, so the size of the manager's list counts only the latest push. The
 * chat test also covers what happens when the chat is already open or has been blocked.
 */
package com.lorvanix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorvanix.R;
import com.lorvanix.StandInBackend;
import com.lorvanix.activity.ChatActivity;
import com.lorvanix.activity.MainActivity;
import com.lorvanix.activity.PostDetailsActivity;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Post;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Each kind of push posts a notification, and tapping it opens the post or the chat. */
@RunWith(RobolectricTestRunner.class)
public class LorvanixGCMListenerServiceTest extends StandInBackend {

    /** Delivers a push as GCM does: a start intent for the listener carrying the push's extras. */
    private static NotificationManager push(Context context, String type, String postId, String... chat) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means an assertion on the size sees only this push: 1 if it was shown, 0
        // if it was not.
        manager.cancelAll();
        Intent intent = new Intent(context, LorvanixGCMListenerService.class).putExtra("from", "12345")
                .putExtra(LorvanixGCMListenerService.NOTIFICATION_TYPE_KEY, type).putExtra("message", "Something new").putExtra("extra", postId);
        if (chat.length > 0) {
            // Chat pushes need exactly two values, the other user's id and their made-up name; a
            // single value would throw on chat[1].
            intent.putExtra("extra_chat", chat[0]).putExtra("other_makeup", chat[1]);
        }
        Robolectric.buildService(LorvanixGCMListenerService.class, intent).create().startCommand(0, 1);
        return manager;
    }

    /** Taps the notification: its PendingIntent starts MainActivity. */
    private static ActivityController<MainActivity> tap(NotificationManager manager) {
        // Only the first notification is tapped. push leaves at most one posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent is the one wrapped in the PendingIntent, and MainActivity is built with
        // it. setup takes the activity through create, start and resume.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void postPushesNotifyAndOpenThePost() {
        MainActivity main = startApp(BOSTON);
        SharedPrefsUtils.setSchoolDialogDone();
        Post post = publish("Lost keys near the library", BOSTON);
        // Outside school zone mode type 21 is not shown, all the others are.
        for (String type : new String[] {"21", "0", "1", "2", "3", "4", "5", "9", "11", "15", "16", "20"}) {
            // The type is passed as the assertion message, so a failure names the push type that
            // went wrong.
            assertEquals(type, type.equals("21") ? 0 : 1, shadowOf(push(main, type, post.getPostId())).size());
        }
        // Earlier starts are cleared so that following the tap, and the null check after the
        // rotation, see only what happens from here on.
        shadowOf(main).clearNextStartedActivities();
        ActivityController<MainActivity> opened = tap(push(main, "1", post.getPostId()));
        PostDetailsActivity details = follow(opened.get(), PostDetailsActivity.class);
        assertEquals(post.getPostId(), ((Post) details.getIntent().getSerializableExtra("post")).getPostId());

        // A rotation does not open the post again.
        opened.recreate();
        // Idling the main looper for two seconds runs any delayed work the recreated activity
        // posted. Only after that can a missing start be trusted.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> true);
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void chatPushOpensTheChatUnlessItIsOpen() {
        MainActivity main = startApp(BOSTON);
        SharedPrefsUtils.setSchoolDialogDone();
        String myId = SharedPrefsUtils.getUserId();
        Post post = publish("Selling a bike", BOSTON);
        // These are one-element arrays because the lambda passed to as can only capture
        // effectively final locals, yet it has to hand the buyer id and the chat back out.
        String[] buyer = new String[1];
        ChatHistory[] history = new ChatHistory[1];
        as("buyer", BOSTON, () -> {
            buyer[0] = SharedPrefsUtils.getUserId();
            ChatHistory chat = history[0] = WebUtil.getMessageInfoRequest(post.getPostId(), buyer[0], myId, null).getResult();
            WebUtil.sendChatMessageRequest(chat.getHistoryId(), post.getPostId(), chat.getUserId1(), chat.getUserId2(), "How much?");
        });

        shadowOf(main).clearNextStartedActivities();
        ActivityController<MainActivity> opened = tap(push(main, "8", post.getPostId(), buyer[0], "Blue Fox"));
        ChatActivity chat = follow(opened.get(), ChatActivity.class);
        assertEquals(post.getPostId(), chat.getChatHistoryPostId());
        // A second push for the chat that ChatActivity now shows posts no notification at all.
        assertEquals(0, shadowOf(push(main, "8", post.getPostId(), buyer[0], "Blue Fox")).size());

        // Once the buyer blocks the chat, its notification opens the messages tab with the alert.
        as("buyer", BOSTON, () -> WebUtil.blockChatWithUserRequest(history[0].getHistoryId(), post.getPostId(), myId));
        opened.pause().resume();
        MainActivity blocked = tap(push(main, "8", post.getPostId(), buyer[0], "Blue Fox")).get();
        waitFor(() -> blocked.getTabHost().getCurrentTab() == 3);
        assertEquals(main.getString(R.string.chat_blocked_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
