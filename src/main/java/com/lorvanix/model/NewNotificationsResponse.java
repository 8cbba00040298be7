/*
 * Gson target for a poll of new-item counts; every value arrives as a String, and the getters turn
 * them into ints or a boolean, each with its own rule for missing values.
 */
package com.lorvanix.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class NewNotificationsResponse
{
    @SerializedName("new_notifications")
    public String newNotifications;
    @SerializedName("new_messages")
    public String newMessages;
    @SerializedName("new_school")
    public String newSchool;
    @SerializedName("is_active")
    public String isActive;
    @SerializedName("score")
    public String score;
    @SerializedName("school_last_update")
    public String schoolLastUpdate;

    public boolean isActive()
    {
        // A missing is_active counts as active; otherwise only "1" is true.
        return isActive == null ? true : isActive.equals("1");
    }

    public int getScore()
    {
        // Only null gives 0; an empty or non-numeric score throws NumberFormatException.
        // getMessages and getNewSchool also map "" to 0, while getNotifications maps only null.
        return score == null ? 0 : Integer.valueOf(score);
    }

    public int getMessages()
    {
        return TextUtils.isEmpty(newMessages) ? 0 : Integer.valueOf(newMessages);
    }

    public int getNotifications()
    {
        return newNotifications == null ? 0 : Integer.valueOf(newNotifications);
    }

    public int getNewSchool()
    {
        return newSchool == null || TextUtils.isEmpty(newSchool) ? 0 : Integer.valueOf(newSchool);
    }

    public String getSchoolLastUpdate()
    {
        return schoolLastUpdate;
    }

    public void setSchoolLastUpdate(String schoolLastUpdate) {
        this.schoolLastUpdate = schoolLastUpdate;
    }

    @Override
    public String toString()
    {
        StringBuilder response = new StringBuilder();
        // Prints newNotifications and newSchool raw but score and messages parsed, so a bad score
        // makes toString throw.
        response.append("New notifications = ").append(newNotifications)
                .append("; new messages = ").append(getMessages())
                .append("; new school = ").append(newSchool)
                .append("; score = ").append(getScore())
                .append("; is active = ").append(isActive());
        return response.toString();
    }
}
