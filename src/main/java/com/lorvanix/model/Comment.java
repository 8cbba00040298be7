/*
 * Holds one comment on a post as Gson maps it from JSON; keys without @SerializedName, such as
 * comment, likes and liked, match fields of the same name. No setters exist, so the shown code
 * never changes a field after parsing.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;
import com.lorvanix.util.Util;

import java.io.Serializable;

public class Comment implements Serializable
{

    @SerializedName("comment_id")
    private String commentId;
    @SerializedName("post_id")
    private String postId;
    @SerializedName("post_specific_id")
    private String postSpecificId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("comment_date")
    private String commentDate;
    private String comment;
    @SerializedName("comment_original")
    private String commentOriginal;
    @SerializedName("madeup_name")
    private String madeupName;

    private String likes;
    private String liked;

    public String getCommentId()
    {
        return commentId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getPostId()
    {
        return postId;
    }

    public String getComment()
    {
        // Decodes the stored Base64 text on every call through Util.decodeBase64; commentOriginal,
        // by contrast, is returned without decoding.
        return Util.decodeBase64(comment);
    }

    public String getCommentDate()
    {
        return commentDate;
    }

    public String getPostSpecificId()
    {
        return postSpecificId;
    }

    public String getLikes() {
        return likes;
    }

    public String getCommentOriginal() {
        return commentOriginal;
    }

    public String getMadeupName() {
        return madeupName;
    }

    public String getLiked() {
        return liked;
    }

    /**
     * @return true if comment is from the post author (post author comments on his post)
     */
    public boolean isCommentByPostAuthor()
    {
        // An empty postSpecificId or "0" counts as the post's author; a null value throws
        // NullPointerException from isEmpty.
        return (getPostSpecificId().isEmpty() || getPostSpecificId().equals("0"));
    }
}
