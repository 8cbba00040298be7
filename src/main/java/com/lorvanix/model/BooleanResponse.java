/*
 * Gson fills this flag from the response's JSON "data" key, next to whatever BasicResponse maps;
 * the two accessors only read and write it.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

public class BooleanResponse extends BasicResponse
{

    @SerializedName("data")
    private boolean performActionSuccessfully;

    public boolean isPerformActionSuccessfully() {
        return performActionSuccessfully;
    }

    public void setPerformActionSuccessfully(boolean performActionSuccessfully) {
        this.performActionSuccessfully = performActionSuccessfully;
    }
}
