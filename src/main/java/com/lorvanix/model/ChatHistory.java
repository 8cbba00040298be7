/*
 * Holds one two-person chat as Gson builds it from the server's JSON: paired per-user values (ids,
 * made-up names, new-message and removed values), plus chat-wide data such as the last message,
 * the linked post, a GIF and a place. Every value, flags and coordinates included, is kept as the
 * String received, and the class can travel through Java serialization. The static patch methods
 * rewrite records in place. They read the logged user's id from SharedPrefsUtils and swap the
 * paired values so that, whenever the logged user is one of the two ids, slot 1 holds that user's
 * side and slot 2 the other user's.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;
import com.lorvanix.util.SharedPrefsUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Silences the can-be-final inspection; the fields are written by Gson through reflection and by
 * the setters.
 */
@SuppressWarnings("CanBeFinal")
public class ChatHistory implements Serializable
{

    /**
     * Per-user value for slot 1, moved together with userId1 by patchChatHistory; it is text, and
     * nothing in this class parses it.
     */
    @SerializedName("new_msg1")
    private String newMsg1;
    @SerializedName("new_msg2")
    private String newMsg2;
    /**
     * Has no per-user pair, so patchChatHistory leaves it where it is.
     */
    @SerializedName("blocked")
    private String blocked;
    /**
     * The removed values, too, move with their user id when patchChatHistory swaps the
     * participants.
     */
    @SerializedName("removed1")
    private String removed1;
    @SerializedName("removed2")
    private String removed2;
    /**
     * Before any patch call the slot order is the server's; after patchChatHistory it equals the
     * logged user's id whenever that user takes part.
     */
    @SerializedName("user_id1")
    private String userId1;
    @SerializedName("user_id2")
    private String userId2;
    @SerializedName("user_madeup_name1")
    private String userMadeupName1;
    @SerializedName("user_madeup_name2")
    private String userMadeupName2;
    /**
     * Photo and background color have no per-user pair, so a swap keeps them as received.
     */
    @SerializedName("photo")
    private String photo;
    @SerializedName("background_color")
    private String backgroundColor;

    /**
     * Fields from here down are chat-wide and untouched by patchChatHistory.
     */
    @SerializedName("history_id")
    private String historyId;
    @SerializedName("post_id")
    private String postId;
    /**
     * Not swapped; the last message belongs to the chat, not to slot 1 or 2.
     */
    @SerializedName("last_msg")
    private String lastMsg;
    @SerializedName("last_msg_date")
    private String lastMsgDate;
    /**
     * Names the sender by id rather than by slot, so it stays right whichever slot the swap puts
     * that user in; the same holds for postUserId.
     */
    @SerializedName("last_msg_user_id")
    private String lastMsgUserId;
    @SerializedName("last_msg_madeup_name")
    private String lastMsgMadeupName;
    @SerializedName("post_user_id")
    private String postUserId;
    @SerializedName("post_message")
    private String postMessage;


    @SerializedName("gif_url")
    private String gifUrl;
    @SerializedName("gif_thumb_photo")
    private String gifThumbPhoto;
    @SerializedName("place_id")
    private String placeId;
    /**
     * Kept as the text received; this class neither parses nor checks it.
     */
    @SerializedName("expire_date")
    private String expireDate;
    @SerializedName("place_icon")
    private String placeIcon;
    @SerializedName("place_types")
    private String placeTypes;
    @SerializedName("place_vicinity")
    private String placeVicinity;
    @SerializedName("place_name")
    private String placeName;
    /**
     * Coordinates arrive and stay as text, so any numeric use has to parse them outside this
     * class.
     */
    @SerializedName("place_lat")
    private String placeLat;
    @SerializedName("place_lng")
    private String placeLng;
    /**
     * A flag kept as text; this class gives it no boolean reading.
     */
    @SerializedName("is_deleted")
    private String isDeleted;

    public String getHistoryId()
    {
        return historyId;
    }

    public void setHistoryId(String historyId)
    {
        this.historyId = historyId;
    }

    public String getPostId()
    {
        return postId;
    }

    public void setPostId(String postId)
    {
        this.postId = postId;
    }

    public String getUserId1()
    {
        return userId1;
    }

    public void setUserId1(String userId1)
    {
        this.userId1 = userId1;
    }

    public String getUserId2()
    {
        return userId2;
    }

    public void setUserId2(String userId2)
    {
        this.userId2 = userId2;
    }

    public String getUserMadeupName1()
    {
        return userMadeupName1;
    }

    public void setUserMadeupName1(String userMadeupName1)
    {
        this.userMadeupName1 = userMadeupName1;
    }

    public String getUserMadeupName2()
    {
        return userMadeupName2;
    }

    public void setUserMadeupName2(String userMadeupName2)
    {
        this.userMadeupName2 = userMadeupName2;
    }

    public String getLastMsg()
    {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg)
    {
        this.lastMsg = lastMsg;
    }

    public String getLastMsgDate()
    {
        return lastMsgDate;
    }

    public void setLastMsgDate(String lastMsgDate)
    {
        this.lastMsgDate = lastMsgDate;
    }

    public String getLastMsgUserId()
    {
        return lastMsgUserId;
    }

    public void setLastMsgUserId(String lastMsgUserId)
    {
        this.lastMsgUserId = lastMsgUserId;
    }

    public String getBlocked()
    {
        return blocked;
    }

    public void setBlocked(String blocked)
    {
        this.blocked = blocked;
    }

    public String getRemoved1()
    {
        return removed1;
    }

    public void setRemoved1(String removed1)
    {
        this.removed1 = removed1;
    }

    public String getRemoved2()
    {
        return removed2;
    }

    public void setRemoved2(String removed2)
    {
        this.removed2 = removed2;
    }

    public String getNewMsg1()
    {
        return newMsg1;
    }

    public void setNewMsg1(String newMsg1)
    {
        this.newMsg1 = newMsg1;
    }

    public String getNewMsg2()
    {
        return newMsg2;
    }

    public void setNewMsg2(String newMsg2)
    {
        this.newMsg2 = newMsg2;
    }

    public String getLastMsgMadeupName()
    {
        return lastMsgMadeupName;
    }

    public void setLastMsgMadeupName(String lastMsgMadeupName)
    {
        this.lastMsgMadeupName = lastMsgMadeupName;
    }

    public String getPostUserId()
    {
        return postUserId;
    }

    public void setPostUserId(String postUserId)
    {
        this.postUserId = postUserId;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public String getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public String getPostMessage()
    {
        return postMessage;
    }

    public void setPostMessage(String postMessage)
    {
        this.postMessage = postMessage;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getGifThumbPhoto() {
        return gifThumbPhoto;
    }

    public void setGifThumbPhoto(String gifThumbPhoto) {
        this.gifThumbPhoto = gifThumbPhoto;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getPlaceIcon() {
        return placeIcon;
    }

    public void setPlaceIcon(String placeIcon) {
        this.placeIcon = placeIcon;
    }

    public String getPlaceTypes() {
        return placeTypes;
    }

    public void setPlaceTypes(String placeTypes) {
        this.placeTypes = placeTypes;
    }

    public String getPlaceVicinity() {
        return placeVicinity;
    }

    public void setPlaceVicinity(String placeVicinity) {
        this.placeVicinity = placeVicinity;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceLat() {
        return placeLat;
    }

    public void setPlaceLat(String placeLat) {
        this.placeLat = placeLat;
    }

    public String getPlaceLng() {
        return placeLng;
    }

    public void setPlaceLng(String placeLng) {
        this.placeLng = placeLng;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * we always want user id 1 to be the logged user if logged user has value 2 i reverse it
     */
    public static List<ChatHistory> patchChatHistories(List<ChatHistory> chatHistories)
    {
        // Patches each element in place and hands back the very list it got, not a copy; an empty
        // list comes back untouched, while a null list or a null element makes the loop or the
        // patch call throw NullPointerException.
        for (ChatHistory chatHistory : chatHistories)
        {
            patchChatHistory(chatHistory);
        }
        return chatHistories;
    }

    /**
     * we always want user id 1 to be the logged user if logged user has value 2 i reverse it
     */
    public static ChatHistory patchChatHistory(ChatHistory chatHistory)
    {
        // The id is read once per record from SharedPrefsUtils; since equals is called on it, a
        // null id here would throw NullPointerException.
        String userId = SharedPrefsUtils.getUserId();
        // A null userId1 makes equals return false, so the record is swapped. Any mismatch swaps,
        // even when neither id is the logged user's; then a second call swaps back, whereas when
        // the logged user is userId2 one call settles it and later calls change nothing.
        if (userId.equals(chatHistory.getUserId1()))
        {
            //do nothing user id 1 == logged user id
        }
        else
        {
            //user id 1 != logged user id - switch user ids
            String temp = chatHistory.getUserId1();
            // Ids, made-up names, new-message and removed values are swapped as four pairs so each
            // stays with its user. For example, with userId1 "7", userId2 "42" and logged user "42",
            // the result has userId1 "42", and name 1, new-message value 1 and removed value 1 now
            // hold what the server sent for user 2.
            chatHistory.setUserId1(chatHistory.getUserId2());
            chatHistory.setUserId2(temp);

            temp = chatHistory.getUserMadeupName1();
            chatHistory.setUserMadeupName1(chatHistory.getUserMadeupName2());
            chatHistory.setUserMadeupName2(temp);

            temp = chatHistory.getNewMsg1();
            chatHistory.setNewMsg1(chatHistory.getNewMsg2());
            chatHistory.setNewMsg2(temp);

            temp = chatHistory.getRemoved1();
            chatHistory.setRemoved1(chatHistory.getRemoved2());
            chatHistory.setRemoved2(temp);
        }
        // Returns the same object it changed, so callers may chain the call or ignore the return
        // value.
        return chatHistory;
    }

}
