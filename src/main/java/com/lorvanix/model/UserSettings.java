/*
 * Carries the user's notification and school-zone settings as Gson maps them to JSON keys. The
 * push switches are plain booleans under their JSON names. The school zone is held twice: as a
 * transient boolean that Gson leaves out, and as a separate string under "school_zone". Setting
 * one never changes the other.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

public class UserSettings {

    /**
     * Starts as "1" and has no accessor, so a serialized instance carries "1" unless a
     * deserialized JSON value replaced it.
     */
    @SerializedName("is_logged_in")
    private String isLoggedIn = "1";
    /**
     * transient keeps this value out of JSON in both directions, so it exists only in memory for
     * the life of the object.
     */
    private transient boolean schoolZone;

    public boolean isSchoolZone() {
        return schoolZone;
    }

    public void setSchoolZone(boolean schoolZone) {
        this.schoolZone = schoolZone;
    }

    @SerializedName("school_zone")
    private String schoolZoneFlag;

    public void setSchoolZoneFlag(String schoolZoneFlag) {
        this.schoolZoneFlag = schoolZoneFlag;
    }

    public String getSchoolZoneFlag() {
        // Always returns 0, regardless of the stored flag.
        return String.valueOf(0);
    }

    @SerializedName("school_id")
    private String schoolId;

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    /**
     * Named votes in Java but read from and written to JSON as push_like.
     */
    @SerializedName("push_like")
    private boolean votes;

    public boolean isVotes() {
        return votes;
    }

    public void setVotes(boolean votes) {
        this.votes = votes;
    }

    @SerializedName("push_comment")
    private boolean commentsToMe;

    public boolean isCommentsToMe() {
        return commentsToMe;
    }

    public void setCommentsToMe(boolean commentsToMe) {
        this.commentsToMe = commentsToMe;
    }

    @SerializedName("push_comment_other")
    private boolean commentsOther;

    public boolean isCommentsOther() {
        return commentsOther;
    }

    public void setCommentsOther(boolean commentsOther) {
        this.commentsOther = commentsOther;
    }

    @SerializedName("push_message")
    private boolean messages;

    public boolean isMessages() {
        return messages;
    }

    public void setMessages(boolean messages) {
        this.messages = messages;
    }

    @SerializedName("school_push_nearby")
    private boolean schoolPosts;

    public boolean isSchoolPosts() {
        return schoolPosts;
    }

    public void setSchoolPosts(boolean schoolPosts) {
        this.schoolPosts = schoolPosts;
    }

    @SerializedName("push_nearby")
    private boolean pushNearby;

    public boolean isPushNearby() {
        return pushNearby;
    }

    public void setPushNearby(boolean pushNearby) {
        this.pushNearby = pushNearby;
    }

}
