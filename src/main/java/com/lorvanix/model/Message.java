package com.lorvanix.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Gson model of one place-chat message. The text is plain (not Base64), and the date is epoch
 * seconds as a string.
 */
public class Message
{

    @SerializedName("message_id")
    private String messageId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("message_original")
    private String messageOriginal;

    @SerializedName("message_date")
    private String messageDate;

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessageOriginal() {
        return messageOriginal;
    }

    /**
     * The raw epoch seconds, e.g. "1500", as the server compares them.
     */
    public String getMessageDateStr() {
        return messageDate;
    }

    /**
     * Null when the date is missing; "1500" gives the Date of 1500000 ms.
     */
    public Date getMessageDate() {
        return TextUtils.isEmpty(messageDate) ? null : new Date(Long.parseLong(messageDate) * 1000L);
    }
}
