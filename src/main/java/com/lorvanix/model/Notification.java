/*
 * Holds one notification as Gson maps it from JSON, with every value kept as a String. Fields are
 * public and also have getters and setters that only read or assign, so direct field access and
 * the accessors are interchangeable. Nothing here parses counts, flags or dates, and the class is
 * not Serializable.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

public class Notification
{

    @SerializedName("notif_id")
    public String notifId;
    @SerializedName("user_id")
    public String userId;
    /**
     * Field names differ from the JSON keys here: notif_type fills type and notif_date fills date.
     */
    @SerializedName("notif_type")
    public String type;
    @SerializedName("sub_type")
    public String subType;
    @SerializedName("extra")
    public String extra;
    @SerializedName("notif_date")
    public String date;
    @SerializedName("icon_name")
    public String iconName;
    @SerializedName("pic_info")
    public String picInfo;
    /**
     * Counts such as straightCount and likes stay text; callers must parse them and decide what a
     * missing value means.
     */
    @SerializedName("straight_count")
    public String straightCount;
    /**
     * A flag kept as text; no method reads it as a boolean.
     */
    @SerializedName("is_new")
    public String isNew;
    @SerializedName("comment_id")
    public String commentId;
    /**
     * Stored exactly as received; nothing here compares or parses it.
     */
    @SerializedName("version")
    public String version;
    @SerializedName("likes")
    public String likes;
    /**
     * Mapped from add_user_id; like userId, an id kept as text.
     */
    @SerializedName("add_user_id")
    public String addUserId;

    /**
     * The accessors below add no checks or conversion, so a value missing from the JSON is
     * returned as null.
     */
    public String getNotifId()
    {
        return notifId;
    }

    public void setNotifId(String notifId)
    {
        this.notifId = notifId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getSubType()
    {
        return subType;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getIconName()
    {
        return iconName;
    }

    public void setIconName(String iconName)
    {
        this.iconName = iconName;
    }

    public String getPicInfo()
    {
        return picInfo;
    }

    public void setPicInfo(String picInfo)
    {
        this.picInfo = picInfo;
    }

    public String getStraightCount()
    {
        return straightCount;
    }

    public void setStraightCount(String straightCount)
    {
        this.straightCount = straightCount;
    }

    public String getIsNew()
    {
        return isNew;
    }

    public void setIsNew(String isNew)
    {
        this.isNew = isNew;
    }

    public String getCommentId()
    {
        return commentId;
    }

    public void setCommentId(String commentId)
    {
        this.commentId = commentId;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getLikes()
    {
        return likes;
    }

    public void setLikes(String likes)
    {
        this.likes = likes;
    }

    public String getAddUserId()
    {
        return addUserId;
    }

    public void setAddUserId(String addUserId)
    {
        this.addUserId = addUserId;
    }
}
