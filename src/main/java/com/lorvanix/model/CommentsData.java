/*
 * Gson target for a post's comments: the list plus a comment_count kept as text and turned into an
 * int on request.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentsData
{
    @SerializedName("post_id")
    private String postId;
    @SerializedName("comment_count")
    private String commentCount;
    private List<Comment> comments;

    public List<Comment> getComments()
    {
        return comments;
    }

    public int getTotalCommentCount()
    {
        int result;
        try
        {
            // Null, empty or non-numeric counts fall to 0, e.g. "12" gives 12, "abc" gives 0.
            result = Integer.parseInt(commentCount);
        }
        catch (Exception e)
        {
            result = 0;
        }
        return result;
    }

    public String getPostId()
    {
        return postId;
    }
}
