/*
 * Holds a response decoded by Gson: the "user" and "config" values come as nested RegisterUser and
 * RegisterConfig objects, and the rest, including the search distances, color sets and img*
 * values, stay raw Strings for callers to parse. It has no logic; every method is a plain getter
 * or setter over a protected field, and subclasses and package code can also reach those fields
 * directly.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

public class RegisterInfo {
    /**
     * Decoded from the nested "user" object into a RegisterUser; stays null when the response
     * lacks that key, so callers must check it before reading the user.
     */
    @SerializedName("user")
    protected RegisterUser user;
    /**
     * The "config" object, decoded into a RegisterConfig holding its distance_limit and
     * school_status strings; also null when absent.
     */
    @SerializedName("config")
    protected RegisterConfig registerConfig;
    @SerializedName("message")
    protected String message;
    /**
     * The one field here that declares no SerializedName key, unlike all its neighbours.
     */
    protected String schoolLastUpdate;
    /**
     * Both search distances arrive as text, so callers must parse them and handle null when a key
     * is missing.
     */
    @SerializedName("max_search_college_distance")
    protected String maxSearchCollegeDistance;
    @SerializedName("max_search_highschool_distance")
    protected String maxSearchHighschoolDistance;

    /**
     * Each color set arrives as one String; splitting it into single colors is left to the caller.
     */
    @SerializedName("backup_colors")
    protected String backupColors;
    @SerializedName("selectable_colors")
    protected String selectableColors;
    /**
     * These four field names differ from their JSON keys, so renaming a field leaves decoding
     * unchanged, while editing an annotation changes which key is read.
     */
    @SerializedName("imgpost")
    protected String imgPostURL;
    @SerializedName("imgpostthumb")
    protected String imgPostThumb;
    @SerializedName("imgmessage")
    protected String imgMessage;
    @SerializedName("imgmessagethumb")
    protected String imgMessageThumb;



    /**
     * @return the user
     */
    public RegisterUser getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(RegisterUser user) {
        this.user = user;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the registerConfig
     */
    public RegisterConfig getRegisterConfig() {
        return registerConfig;
    }

    /**
     * @param registerConfig the registerConfig to set
     */
    public void setRegisterConfig(RegisterConfig registerConfig) {
        this.registerConfig = registerConfig;
    }

    public String getSchoolLastUpdate() {
        return schoolLastUpdate;
    }

    public void setSchoolLastUpdate(String schoolLastUpdate) {
        this.schoolLastUpdate = schoolLastUpdate;
    }


    public String getMaxSearchCollegeDistance() {
        return maxSearchCollegeDistance;
    }

    public void setMaxSearchCollegeDistance(String maxSearchCollegeDistance) {
        this.maxSearchCollegeDistance = maxSearchCollegeDistance;
    }

    public String getMaxSearchHighschoolDistance() {
        return maxSearchHighschoolDistance;
    }

    public void setMaxSearchHighschoolDistance(String maxSearchHighschoolDistance) {
        this.maxSearchHighschoolDistance = maxSearchHighschoolDistance;
    }

    public String getBackupColors() {
        return backupColors;
    }

    public void setBackupColors(String backupColors) {
        this.backupColors = backupColors;
    }

    public String getSelectableColors() {
        return selectableColors;
    }

    public void setSelectableColors(String selectableColors) {
        this.selectableColors = selectableColors;
    }

    public String getImgPostURL() {
        return imgPostURL;
    }

    public void setImgPostURL(String imgPostURL) {
        this.imgPostURL = imgPostURL;
    }

    public String getImgPostThumb() {
        return imgPostThumb;
    }

    public void setImgPostThumb(String imgPostThumb) {
        this.imgPostThumb = imgPostThumb;
    }

    public String getImgMessage() {
        return imgMessage;
    }

    public void setImgMessage(String imgMessage) {
        this.imgMessage = imgMessage;
    }

    public String getImgMessageThumb() {
        return imgMessageThumb;
    }

    public void setImgMessageThumb(String imgMessageThumb) {
        this.imgMessageThumb = imgMessageThumb;
    }
}
