/*
 * Gson target for a Giphy response's pagination object, mapping only total_count to an int.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GiphyPagination implements Serializable
{

    @SerializedName("total_count")
    private int totalCount;

    public int getTotalCount()
    {
        return totalCount;
    }
}
