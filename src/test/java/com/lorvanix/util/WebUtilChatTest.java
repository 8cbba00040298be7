/*
 * Checks private chats, place chats and notification counts through WebUtil's request methods
 * against the test backend. The user changes between steps through register: a new device id acts
 * as another user, and the author's device id switches back to the author. Most results come
 * wrapped, so a test reads either getResult or getException/haveException.
 */
package com.lorvanix.util;

import com.lorvanix.App;
import com.lorvanix.StandInBackend;
import com.lorvanix.component.ChatBlockedException;
import com.lorvanix.model.ChatHistory;
import com.lorvanix.model.Message;
import com.lorvanix.model.MyPost;
import com.lorvanix.model.NewNotificationsResponse;
import com.lorvanix.model.Notification;
import com.lorvanix.model.Post;
import com.lorvanix.model.realm.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Private chats, place chats and notifications, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUtilChatTest extends StandInBackend {

    private WebUtil web() {
        // The instance methods are reached through the object built from the app context; the
        // static request methods are called on WebUtil directly.
        return WebUtil.getInstance(App.getContext());
    }

    private Post publish() {
        // The draft carries only a message and the Boston coordinates, with no place type or
        // hashtags.
        MyPost draft = new MyPost();
        draft.setMessage("anyone around?");
        draft.setCurrentLat(String.valueOf(BOSTON.latitude));
        draft.setCurrentLng(String.valueOf(BOSTON.longitude));
        return WebUtil.createPostRequest(draft).getResult();
    }

    private String author() {
        // me holds the user registered in setup. The post is created as that user, so this is the
        // post's author.
        return me.getUser().getUserId();
    }

    @Test
    public void privateMessageShowsInTheOthersChat() {
        Post post = publish();
        String reader = register("reader", BOSTON).getUser().getUserId();
        ChatHistory history = WebUtil.getMessageInfoRequest(post.getPostId(), reader, author(), "").getResult();
        ChatMessage sent = WebUtil.sendChatMessageRequest(history.getHistoryId(), post.getPostId(), reader, author(),
                "hi there").getResult();

        // Registering again with the author's device id makes the following requests come from the
        // author.
        register(me.getUser().getDevice_id(), BOSTON);
        // Asked from the author's side, the chat for the same post and the same two users comes
        // back with the same history id.
        ChatHistory same = WebUtil.getMessageInfoRequest(post.getPostId(), author(), reader, "").getResult();
        assertEquals(history.getHistoryId(), same.getHistoryId());
        assertEquals(1, WebUtil.getNewNotificationsRequest().getResult().getMessages());

        // The last argument is a date cursor, so only messages after it are returned. With "1000"
        // the message comes back, and with the message's own date nothing does.
        ArrayList<ChatMessage> messages = WebUtil.getChatMessagesRequest(history.getHistoryId(), post.getPostId(),
                author(), reader, "1000").getResult();
        assertEquals(1, messages.size());
        // The server sends chat text Base64-encoded, so it is decoded before comparing.
        assertEquals("hi there", Util.decodeBase64(messages.get(0).getMessage()));
        assertEquals(reader, messages.get(0).getUserId());
        assertTrue(WebUtil.getChatMessagesRequest(history.getHistoryId(), post.getPostId(), author(), reader,
                sent.getMsgDate()).getResult().isEmpty());
        // Fetching the chat's messages clears its unread count, which drops from 1 to 0.
        assertEquals(0, WebUtil.getNewNotificationsRequest().getResult().getMessages());
        assertEquals("hi there", Util.decodeBase64(WebUtil.getChatHistoryRequest(0).getResult().get(0).getLastMsg()));
    }

    @Test
    public void blockedChatComesBackAsChatBlockedException() {
        Post post = publish();
        String reader = register("blocker", BOSTON).getUser().getUserId();
        ChatHistory history = WebUtil.getMessageInfoRequest(post.getPostId(), reader, author(), "").getResult();

        // At this point the session still belongs to the registered "blocker" user, so it is the
        // reader who blocks the author.
        WebUtil.blockChatWithUserRequest(history.getHistoryId(), post.getPostId(), author());

        // A blocked chat comes back as a ChatBlockedException in the wrapper rather than as a
        // result, both when opening the chat and when sending to it.
        assertTrue(WebUtil.getMessageInfoRequest(post.getPostId(), author(), reader, "").getException()
                instanceof ChatBlockedException);
        assertTrue(WebUtil.sendChatMessageRequest(history.getHistoryId(), post.getPostId(), reader, author(), "hello?")
                .getException() instanceof ChatBlockedException);
    }

    @Test
    public void votesAndCommentsNotifyTheAuthorAndRaiseTheScore() {
        Post post = publish();
        register("fan-1", BOSTON);
        // Two voters and one commenter give the author one grouped vote notification and one
        // comment notification. Only the two likes add to the score.
        WebUtil.likePostRequest(post.getPostId(), post.getUserId(), true);
        WebUtil.submitCommentRequest(post, "great");
        register("fan-2", BOSTON);
        WebUtil.likePostRequest(post.getPostId(), post.getUserId(), true);

        register(me.getUser().getDevice_id(), BOSTON);
        NewNotificationsResponse counts = WebUtil.getNewNotificationsRequest().getResult();
        assertEquals(2, counts.getNotifications());
        assertEquals(2, counts.getScore());

        ArrayList<Notification> list = web().getNotificationsRequest(0).getResult();
        // The order of the list is not fixed, so the vote entry is picked by its type "0".
        Notification votes = list.get(0).getType().equals("0") ? list.get(0) : list.get(1);
        assertEquals("2", votes.getStraightCount());
        assertEquals(post.getPostId(), votes.getExtra());
        // Listing the notifications marks them as seen, so the new count drops from 2 to 0.
        assertEquals(0, WebUtil.getNewNotificationsRequest().getResult().getNotifications());
    }

    @Test
    public void placeChatSendsPollsAndDeletesOnlyOwnMessages() {
        // Adding the author's id gives each run its own place, so messages from other tests cannot
        // mix in.
        String place = "v-harbor-coffee-" + author();
        // The last argument is a date cursor. "0" returns every message after the start, here only
        // the one just sent.
        ArrayList<Message> afterSend = web().sendPlaceMessage(place, "coffee anyone?", "0").getResult();
        Message mine = afterSend.get(0);

        register("regular", BOSTON);
        // Using the date of the author's message as the cursor returns only what came after it,
        // which is the reply alone.
        ArrayList<Message> reply = web().sendPlaceMessage(place, "on my way", mine.getMessageDateStr()).getResult();
        assertEquals(1, reply.size());
        assertEquals("on my way", reply.get(0).getMessageOriginal());
        assertEquals(2, web().getPlaceMessagesRequest(place, 0).getResult().size());
        // A user other than the sender fails to delete the message, but may still flag it.
        assertTrue(web().deletePlaceChatMessageRequest(mine.getMessageId()).haveException());
        assertTrue(WebUtil.flagPlaceChatMessageRequest(mine.getMessageId()).getResult().isPerformActionSuccessfully());

        register(me.getUser().getDevice_id(), BOSTON);
        assertTrue(web().deletePlaceChatMessageRequest(mine.getMessageId()).getResult().isSuccess());
        ArrayList<Message> left = web().getNewPlaceMessagesRequest(place, "0").getResult();
        assertEquals(1, left.size());
        assertFalse(left.get(0).getUserId().equals(author()));
    }
}
