package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A topic keyword that posts carry, passed between fragments as a Serializable argument.
 */
public class Keyword implements Serializable
{

    @SerializedName("keyword_id")
    private String keywordId;

    @SerializedName("keyword")
    private String keyword;

    public String getKeywordId() {
        return keywordId;
    }

    public String getKeyword() {
        return keyword;
    }
}
