package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped user record. Every value, including coordinates, counts and on/off flags, is held as
 * text, so comparisons and parsing belong to the reader. A missing key leaves its field null.
 */
public class RegisterUser {
    @SerializedName("user_id")
    protected String userId;
    @SerializedName("email")
    protected String email;
    @SerializedName("password")
    protected String password;
    @SerializedName("register_date")
    protected String registerDate;
    @SerializedName("last_login")
    protected String lastLogin;
    @SerializedName("sess_token")
    protected String sessionToken;
    @SerializedName("is_active")
    protected String isActive;
    @SerializedName("receive_notification")
    protected String receiveNotification;
    /**
     * lat and lng are not parsed here. A non-numeric value fails only when a caller converts it.
     */
    @SerializedName("lat")
    protected String lat;
    @SerializedName("lng")
    protected String lng;
    @SerializedName("push_like")
    protected String pushLike;
    @SerializedName("push_comment")
    protected String pushComment;
    @SerializedName("push_comment_other")
    protected String pushCommentOther;
    @SerializedName("push_nearby")
    protected String pushNearby;
    /**
     * Distance preferences stay as text, so any unit or range rule is applied by whoever parses
     * them.
     */
    @SerializedName("push_nearby_distance")
    protected String pushNearbyDistance;
    @SerializedName("school_push_nearby")
    protected String schoolPushNearby;
    @SerializedName("push_message")
    protected String pushMessage;
    @SerializedName("pref_distance")
    protected String prefDistance;
    @SerializedName("is_logged_in")
    protected String isLoggedIn;
    @SerializedName("user_type")
    protected String userType;
    /**
     * device_id, gcm_id and update_flag keep field names identical to their JSON keys. Their
     * getters and setters copy the underscore form, so renaming a field also means renaming its
     * accessors to keep callers compiling.
     */
    @SerializedName("device_id")
    protected String device_id;
    @SerializedName("school_id")
    protected String schoolId;
    @SerializedName("school_zone")
    protected String schoolZone;
    @SerializedName("version")
    protected String version;
    @SerializedName("score")
    protected String score;
    /**
     * score and voteTimes are counters held as text. Null means the key was absent, not zero.
     */
    @SerializedName("vote_times")
    protected String voteTimes;

    @SerializedName("gcm_id")
    protected String gcm_id;
    @SerializedName("update_flag")
    protected String update_flag;

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the registerDate
     */
    public String getRegisterDate() {
        return registerDate;
    }

    /**
     * @param registerDate the registerDate to set
     */
    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }

    /**
     * @return the lastLogin
     */
    public String getLastLogin() {
        return lastLogin;
    }

    /**
     * @param lastLogin the lastLogin to set
     */
    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * @return the sessionToken
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * @param sessionToken the sessionToken to set
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * @return the isActive
     */
    public String getIsActive() {
        return isActive;
    }

    /**
     * @param isActive the isActive to set
     */
    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    /**
     * @return the receiveNotification
     */
    public String getReceiveNotification() {
        return receiveNotification;
    }

    /**
     * @param receiveNotification the receiveNotification to set
     */
    public void setReceiveNotification(String receiveNotification) {
        this.receiveNotification = receiveNotification;
    }

    /**
     * @return the lat
     */
    public String getLat() {
        return lat;
    }

    /**
     * @param lat the lat to set
     */
    public void setLat(String lat) {
        this.lat = lat;
    }

    /**
     * @return the lng
     */
    public String getLng() {
        return lng;
    }

    /**
     * @param lng the lng to set
     */
    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * @return the pushLike
     */
    public String getPushLike() {
        return pushLike;
    }

    /**
     * @param pushLike the pushLike to set
     */
    public void setPushLike(String pushLike) {
        this.pushLike = pushLike;
    }

    /**
     * @return the pushComment
     */
    public String getPushComment() {
        return pushComment;
    }

    /**
     * @param pushComment the pushComment to set
     */
    public void setPushComment(String pushComment) {
        this.pushComment = pushComment;
    }

    /**
     * @return the pushCommentOther
     */
    public String getPushCommentOther() {
        return pushCommentOther;
    }

    /**
     * @param pushCommentOther the pushCommentOther to set
     */
    public void setPushCommentOther(String pushCommentOther) {
        this.pushCommentOther = pushCommentOther;
    }

    /**
     * @return the pushNearby
     */
    public String getPushNearby() {
        return pushNearby;
    }

    /**
     * @param pushNearby the pushNearby to set
     */
    public void setPushNearby(String pushNearby) {
        this.pushNearby = pushNearby;
    }

    /**
     * @return the schoolPushNearby
     */
    public String getSchoolPushNearby() {
        return schoolPushNearby;
    }

    /**
     * @param schoolPushNearby the schoolPushNearby to set
     */
    public void setSchoolPushNearby(String schoolPushNearby) {
        this.schoolPushNearby = schoolPushNearby;
    }

    /**
     * @return the pushMessage
     */
    public String getPushMessage() {
        return pushMessage;
    }

    /**
     * @param pushMessage the pushMessage to set
     */
    public void setPushMessage(String pushMessage) {
        this.pushMessage = pushMessage;
    }

    /**
     * @return the pushNearbyDistance
     */
    public String getPushNearbyDistance() {
        return pushNearbyDistance;
    }

    /**
     * @param pushNearbyDistance the pushNearbyDistance to set
     */
    public void setPushNearbyDistance(String pushNearbyDistance) {
        this.pushNearbyDistance = pushNearbyDistance;
    }

    /**
     * @return the prefDistance
     */
    public String getPrefDistance() {
        return prefDistance;
    }

    /**
     * @param prefDistance the prefDistance to set
     */
    public void setPrefDistance(String prefDistance) {
        this.prefDistance = prefDistance;
    }

    /**
     * @return the isLoggedIn
     */
    public String getIsLoggedIn() {
        return isLoggedIn;
    }

    /**
     * @param isLoggedIn the isLoggedIn to set
     */
    public void setIsLoggedIn(String isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolZone() {
        return schoolZone;
    }

    public void setSchoolZone(String schoolZone) {
        this.schoolZone = schoolZone;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getVoteTimes() {
        return voteTimes;
    }

    public void setVoteTimes(String voteTimes) {
        this.voteTimes = voteTimes;
    }

    public String getGcm_id() {
        return gcm_id;
    }

    public void setGcm_id(String gcm_id) {
        this.gcm_id = gcm_id;
    }

    public String getUpdate_flag() {
        return update_flag;
    }

    public void setUpdate_flag(String update_flag) {
        this.update_flag = update_flag;
    }
}
