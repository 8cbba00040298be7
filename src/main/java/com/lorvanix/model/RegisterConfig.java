package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Nested under the "config" key of RegisterInfo. Both values stay as text, so callers must parse
 * distance_limit themselves.
 */
public class RegisterConfig {
    @SerializedName("distance_limit")
    protected String distance_limit;
    @SerializedName("school_status")
    protected String school_status;

    /**
     * @return the distance_limit
     */
    public String getDistance_limit() {
        return distance_limit;
    }

    /**
     * @param distance_limit the distance_limit to set
     */
    public void setDistance_limit(String distance_limit) {
        this.distance_limit = distance_limit;
    }

    /**
     * @return the school_status
     */
    public String getSchool_status() {
        return school_status;
    }

    /**
     * @param school_status the school_status to set
     */
    public void setSchool_status(String school_status) {
        this.school_status = school_status;
    }
}
