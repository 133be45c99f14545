package com.evvofen.android.internal.lib.ws.response.objects;

/**
 * An article of a content feed section: its title and text, the image and link to it, and the
 * source it comes from.
 */
public class FeedArticle {
    public int id;
    public String type;
    public String source;
    public String img;
    public String title;
    public String text;
    public String link;
}
