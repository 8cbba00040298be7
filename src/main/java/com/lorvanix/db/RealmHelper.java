package com.lorvanix.db;

import android.content.Context;
import android.text.TextUtils;

import com.lorvanix.model.MyPost;
import com.lorvanix.model.realm.ChatMessage;
import com.lorvanix.model.realm.CustomPlace;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;
import java.util.UUID;

/**
 * Class contains methods for managing objects stored in Realm database.
 */
public class RealmHelper {
	private static final String TAG = RealmHelper.class.getSimpleName();

	/**
	 * Adds {@link ChatMessage}s to {@link Realm} database.
	 * @param messages list of {@link ChatMessage}s that to be added to database.
	 * @return true if any {@link ChatMessage} was added, false otherwise.
	 */
	public static boolean addChatMessages(Realm realm, List<ChatMessage> messages) {
		// True when any message was added. An empty list returns false.
		boolean added = false;
		if(!messages.isEmpty()) {
			for(ChatMessage message : messages) {
				added = addChatMessage(realm, message) || added;
			}
		}
		return added;
	}
	/**
	 * Adds a {@link ChatMessage} to {@link Realm} database.
	 * @param realm instance of {@link Realm}.
	 * @param message instance of {@link ChatMessage} that's to be added to database.
	 * @return true if {@link ChatMessage} was added successfully, false otherwise.
	 */
	public static boolean addChatMessage(Realm realm, ChatMessage message) {
		// Deduplicates by messageId. The count is taken before the write transaction starts.
		long duplicateCount = realm.where(ChatMessage.class).equalTo("messageId", message.getMessageId()).count();
		boolean duplicateExists = duplicateCount > 0;
		if(!duplicateExists) {
			realm.beginTransaction();
			realm.copyToRealm(message);
			realm.commitTransaction();
		}
		return !duplicateExists;
	}

	/**
	 * Gets {@link ChatMessage#getMsgDate()} of a message representing «up to» pointer.
	 * @param realm instance of {@link Realm}.
	 * @param postSpecificId chat history id stored in the messages' postSpecificId field.
	 * @return first {@link ChatMessage#getMsgDate()} found in list of messages or "1000" if empty.
	 */
	public static String getChatPointer(Realm realm, String postSpecificId) {
		RealmResults<ChatMessage> pointerResult = realm.where(ChatMessage.class)
				.equalTo("postSpecificId", postSpecificId)
				.findAllSorted("msgDate", false);
		// Sorted descending, so first() holds the newest msgDate. "1000" is returned when the chat
		// has no messages.
		return (pointerResult.size() < 1) ? "1000" : pointerResult.first().getMsgDate();
	}

	/**
	 * Gets a list of {@link ChatMessage}s from database.
	 * @param realm instance of {@link Realm}.
	 * @param postSpecificId chat history id stored in the messages' postSpecificId field.
	 * @return instance of {@link RealmResults<ChatMessage>} collection.
	 */
	public static RealmResults<ChatMessage> getChatMessages(Realm realm, String postSpecificId) {
		// Oldest first. The results are live and stay tied to this realm.
		return realm.where(ChatMessage.class).equalTo("postSpecificId", postSpecificId).findAllSorted("msgDate", true);
	}

	/**
	 * Delete a list of {@link ChatMessage}s from database based on their postSpecificId.
	 * @param realm instance of {@link Realm}.
	 * @param postSpecificId chat history id stored in the messages' postSpecificId field.
	 */
	public static void deleteChatMessages(Realm realm, String postSpecificId) {
		// Realm allows deletes only inside a write transaction.
		realm.beginTransaction();
		realm.where(ChatMessage.class)
		.equalTo("postSpecificId", postSpecificId)
		.findAll()
		.clear();
		realm.commitTransaction();
	}

	/**
	 * Deletes the {@link ChatMessage}s of a post exchanged between two users.
	 * @param realm instance of {@link Realm}.
	 * @param trackedItemPostId {@link ChatMessage#getPostId()}
	 * @param currentUserId id of one user of the chat.
	 * @param otherUserId id of the other user of the chat.
	 */
	public static void deleteChatMessages(Realm realm, String trackedItemPostId, String currentUserId, String otherUserId) {
		realm.beginTransaction();
		// Matches the chat in either direction between the two users, restricted to the given
		// post.
		realm.where(ChatMessage.class)
		.beginGroup()
		.beginGroup() // current user is in message/userId, otherUser is in message/otherUserId
		.equalTo("userId", currentUserId)
		.equalTo("otherUserId", otherUserId)
		.endGroup() // close 1st group
		.or() // or
		.beginGroup() // current user is in message/otherUserId, other user is in message/userId
		.equalTo("userId", otherUserId)
		.equalTo("otherUserId", currentUserId)
		.endGroup() // close 2nd group
		.endGroup() // close outer group
		.equalTo("postId", trackedItemPostId)
		.findAll()
		.clear();
		realm.commitTransaction();
	}

	/**
	 * Inserts whilst saving {@link CustomPlace} into database.
	 * @param ctx application context.
	 * @param myPost instance of {@link MyPost}.
	 */
	public static void addCustomPlaceToPost(Context ctx, MyPost myPost) {
		// Always creates a new place with a fresh random rowId; it never looks for an existing
		// one.
		Realm realm = Realm.getInstance(ctx);

		//Place does not exist add it and set the place Id
		realm.beginTransaction();

		CustomPlace customPlace = realm.createObject(CustomPlace.class);
		customPlace.setPlaceName(myPost.getPlaceName());
		customPlace.setPlaceId(myPost.getPlaceId());
		customPlace.setLatitude(myPost.getPlaceLat());
		customPlace.setLongitude(myPost.getPlaceLng());
		customPlace.setRowId(UUID.randomUUID().toString());

		realm.commitTransaction();

		myPost.setCustomPlaceRowId(customPlace.getRowId());
		myPost.setCustomPlace(customPlace);
		realm.close();
	}

	public static void updateCustomPlaceLocation(Context ctx, MyPost myPost) {
		// No-op unless the post is flagged as a new custom place and has a row id.
		if (!myPost.isNewCustomPlacePost() || TextUtils.isEmpty(myPost.getCustomPlaceRowId()))
			return;

		Realm realm = null;

		try {
			realm = Realm.getInstance(ctx);
			//Place already exists update the coordinates
			CustomPlace customPlace = realm.where(CustomPlace.class)
					.equalTo("rowId", myPost.getCustomPlaceRowId())
					.findFirst();
			// If no row matches, the post is left unchanged; finally still closes the realm.
			if (customPlace == null) {
				return;
			}

			realm.beginTransaction();
			customPlace.setLatitude(myPost.getPlaceLat());
			customPlace.setLongitude(myPost.getPlaceLng());
			realm.commitTransaction();

			myPost.setCustomPlace(customPlace);
		} finally {
			if (realm != null)
				realm.close();
		}
	}

	public static void updateCustomPlaceLocationForExists(Context ctx, MyPost myPost, String placeId) {
		// placeId is matched against rowId. The post is changed only when a row is found.
		Realm realm = Realm.getInstance(ctx);
		CustomPlace customPlace = realm.where(CustomPlace.class)
				.equalTo("rowId", placeId)
				.findFirst();

		if (customPlace != null) {
			myPost.setNewCustomPlacePost(true);
			myPost.setCustomPlace(customPlace);
			myPost.setCustomPlaceRowId(placeId);
		}
	}

	/**
	 * Gets a list of {@link CustomPlace}s from database based on search input.
	 * @param realm instance of {@link Realm}.
	 * @param search String object used to get {@link CustomPlace}s whose name contains it.
	 * @return instance of {@link RealmResults<CustomPlace>} collection.
	 */
	public static RealmResults<CustomPlace> getCustomPlaces(Realm realm, String search) {
		// Substring match on placeName.
		return realm.where(CustomPlace.class).contains("placeName", search).findAll();
	}

	public static RealmResults<CustomPlace> getEmptyCustomPlaces(Realm realm) {
		// addCustomPlaceToPost always sets a UUID rowId, so places created there never match "-1".
		return realm.where(CustomPlace.class).equalTo("rowId", "-1").findAll();
	}
}
