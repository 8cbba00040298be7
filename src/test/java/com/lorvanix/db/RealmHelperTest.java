/*
 * Tests RealmHelper's chat-message cache and custom places through a Realm opened for each test:
 * setUp takes the Robolectric application as the context and opens the instance, and tearDown
 * closes it. The chat tests store ChatMessage rows built by message and compare the stored order
 * through ids. The place test passes MyPost drafts through RealmHelper's Context-based methods and
 * reads the places back with placeNamed, which requires exactly one match.
 */
package com.lorvanix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvanix.model.MyPost;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.model.realm.CustomPlace;
import com.lorvanix.util.SharedPrefsUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The private-chat message cache and the custom places of RealmHelper, on the Realm that
 * LorvanixApplication.onCreate set up through RealmBase.initRealm.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmHelperTest {

    /**
     * Needed besides realm because the custom-place methods of RealmHelper take a Context rather
     * than a Realm.
     */
    private Context context;
    /**
     * Opened anew in setUp and closed in tearDown, so no instance stays open from one test to the
     * next.
     */
    private Realm realm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        realm = Realm.getInstance(context);
    }

    @After
    public void tearDown() {
        realm.close();
    }

    @Test
    public void addsMessagesOnceAndMovesThePointer() {
        // The setup flag is expected to be set already, and a history with no messages is expected
        // to report the pointer "1000".
        assertTrue(SharedPrefsUtils.getDbInitialSetupDone());
        assertEquals("1000", RealmHelper.getChatPointer(realm, "h1"));

        // Both ids are new, so the call reports true.
        assertTrue(RealmHelper.addChatMessages(realm, Arrays.asList(
                message("m1", "h1", "p1", "u1", "u2", "1400000000200"),
                message("m2", "h1", "p1", "u2", "u1", "1400000000300"))));
        // A new message followed by one already cached still counts as new.
        assertTrue(RealmHelper.addChatMessages(realm, Arrays.asList(
                message("m3", "h1", "p1", "u1", "u2", "1400000000250"),
                message("m1", "h1", "p1", "u1", "u2", "1400000000200"))));
        // m2 is already cached, so nothing is added and the call reports false.
        assertFalse(RealmHelper.addChatMessages(realm, Arrays.asList(
                message("m2", "h1", "p1", "u2", "u1", "1400000000300"))));
        // An empty list adds nothing and also reports false.
        assertFalse(RealmHelper.addChatMessages(realm, new ArrayList<>()));

        // m3 was added after m2 but comes back between m1 and m2, in date order: 200, 250, 300.
        assertEquals(Arrays.asList("m1", "m3", "m2"), ids(RealmHelper.getChatMessages(realm, "h1")));
        // The pointer holds the latest date, 300, and m3's later-added 250 does not move it back.
        assertEquals("1400000000300", RealmHelper.getChatPointer(realm, "h1"));
    }

    @Test
    public void deletesMessagesByHistoryAndByUserPair() {
        RealmHelper.addChatMessages(realm, Arrays.asList(
                message("a1", "h1", "p1", "u1", "u2", "1"),
                message("a2", "h1", "p1", "u2", "u1", "2"),
                message("b1", "h2", "p1", "u1", "u3", "3"),
                message("c1", "h3", "p2", "u1", "u2", "4")));
        RealmResults<ChatMessage> history3 = RealmHelper.getChatMessages(realm, "h3");

        // Both directions between u1 and u2 on p1 go; u3's chat and p2's chat stay.
        RealmHelper.deleteChatMessages(realm, "p1", "u1", "u2");
        // h1 held only u1 and u2 messages on p1, in both directions, so it ends empty.
        assertEquals(0, RealmHelper.getChatMessages(realm, "h1").size());
        assertEquals(Arrays.asList("b1"), ids(RealmHelper.getChatMessages(realm, "h2")));

        // This deletes by history id alone, whatever the post or the users.
        RealmHelper.deleteChatMessages(realm, "h3");
        assertEquals(0, history3.size());
        assertEquals(1, RealmHelper.getChatMessages(realm, "h2").size());
    }

    @Test
    public void storesUpdatesAndFindsCustomPlaces() {
        MyPost post = new MyPost();
        post.setPlaceName("Blue Harbour Cafe");
        post.setPlaceId("place-7");
        post.setPlaceLat(10.5);
        post.setPlaceLng(20.5);
        // Storing the place gives the post a row id, which later updates and lookups key on.
        RealmHelper.addCustomPlaceToPost(context, post);
        String rowId = post.getCustomPlaceRowId();
        assertNotNull(rowId);

        // Only a post flagged as a new custom place moves the stored place.
        post.setPlaceLat(11.25);
        post.setPlaceLng(21.25);
        RealmHelper.updateCustomPlaceLocation(context, post);
        // Without the new-custom-place flag the stored latitude stays 10.5; "Harbour", part of the
        // name, is enough to find the place.
        assertEquals(10.5, placeNamed("Harbour").getLatitude(), 0);
        post.setNewCustomPlacePost(true);
        RealmHelper.updateCustomPlaceLocation(context, post);
        CustomPlace place = placeNamed("Harbour");
        assertEquals(11.25, place.getLatitude(), 0);
        assertEquals(21.25, place.getLongitude(), 0);
        // The move keeps the same row and place id, so no second place is created.
        assertEquals(rowId, place.getRowId());
        assertEquals("place-7", place.getPlaceId());

        assertEquals(0, RealmHelper.getCustomPlaces(realm, "Library").size());
        assertEquals(0, RealmHelper.getEmptyCustomPlaces(realm).size());

        MyPost another = new MyPost();
        // Given only an existing row id, a blank post is flagged as a new custom place and gets
        // that row id and the stored place.
        RealmHelper.updateCustomPlaceLocationForExists(context, another, rowId);
        assertTrue(another.isNewCustomPlacePost());
        assertEquals(rowId, another.getCustomPlaceRowId());
        assertEquals("Blue Harbour Cafe", another.getCustomPlace().getPlaceName());
    }

    /**
     * Exactly one match is required, so a duplicate row left by an update fails here.
     */
    private CustomPlace placeNamed(String search) {
        RealmResults<CustomPlace> places = RealmHelper.getCustomPlaces(realm, search);
        assertEquals(1, places.size());
        return places.first();
    }

    /**
     * historyId becomes the post-specific id, the key that getChatMessages and getChatPointer are
     * queried by in these tests; the type and the body are the same for every message.
     */
    private static ChatMessage message(String id, String historyId, String postId, String userId,
                                       String otherUserId, String date) {
        ChatMessage message = new ChatMessage();
        message.setMessageId(id);
        message.setPostSpecificId(historyId);
        message.setPostId(postId);
        message.setUserId(userId);
        message.setOtherUserId(otherUserId);
        message.setMsgDate(date);
        message.setMsgType("1");
        message.setMessage("aGk=");
        return message;
    }

    /**
     * Keeps the list order, so the assertions check order as well as content.
     */
    private static List<String> ids(List<ChatMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (ChatMessage message : messages) {
            ids.add(message.getMessageId());
        }
        return ids;
    }
}
