package com.lorvanix.model;

import java.io.Serializable;

/**
 * One GIF of a GIF search answer. Only images.original.url is read; field names match the JSON
 * keys.
 */
public class GiphyGifInfo implements Serializable
{

    private Images images;

    public Images getImages() {
        return images;
    }

    public static class Images implements Serializable
    {
        private Image original;

        public Image getOriginal() {
            return original;
        }
    }

    public static class Image implements Serializable
    {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
