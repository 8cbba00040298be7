package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a server answer that only reports whether the action was done. No field may map
 * to "data", which BooleanResponse reads.
 */
public class BasicResponse
{

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }
}
