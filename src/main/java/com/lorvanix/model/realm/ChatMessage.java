/*
 * Holds one chat message as plain fields, each with a getter and a setter and no other logic, so
 * every value is stored and returned as it is.
 */
package com.lorvanix.model.realm;

import io.realm.RealmObject;

/**
 * One private chat message, built by Gson from the server (keys = field names) and cached in Realm
 * through ChatMessageRealmProxy. message is Base64 text, or a photo name when msgType is "2";
 * postSpecificId holds the chat history id.
 */
public class ChatMessage extends RealmObject {

    /**
     * RealmHelper.addChatMessage skips a message when one with the same messageId is already
     * stored, so this field is what identifies a message.
     */
    private String messageId;
    private String userId;
    private String postId;
    private String message;
    private String msgType;
    /**
     * RealmHelper.getChatPointer returns the first msgDate of a descending sort on this field, or
     * "1000" when no message has the given postSpecificId.
     */
    private String msgDate;
    private String postSpecificId;
    /**
     * Together with userId this names the two sides of the chat; RealmHelper.deleteChatMessages
     * matches the pair in either order, along with postId.
     */
    private String otherUserId;
    private boolean fakeMessage;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgDate() {
        return msgDate;
    }

    public void setMsgDate(String msgDate) {
        this.msgDate = msgDate;
    }

    public String getPostSpecificId() {
        return postSpecificId;
    }

    public void setPostSpecificId(String postSpecificId) {
        this.postSpecificId = postSpecificId;
    }

    public String getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(String otherUserId) {
        this.otherUserId = otherUserId;
    }

    public boolean isFakeMessage() {
        return fakeMessage;
    }

    public void setFakeMessage(boolean fakeMessage) {
        this.fakeMessage = fakeMessage;
    }
}
