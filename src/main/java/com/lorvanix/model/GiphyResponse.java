/*
 * Gson target for a Giphy response: the JSON "data" array becomes a GiphyGifInfo list,
 * "pagination" a GiphyPagination.
 */
package com.lorvanix.model;

import java.io.Serializable;
import java.util.List;

public class GiphyResponse implements Serializable
{

    private List<GiphyGifInfo> data;
    private GiphyPagination pagination;

    public List<GiphyGifInfo> getData()
    {
        return data;
    }

    public GiphyPagination getPagination()
    {
        return pagination;
    }
}
