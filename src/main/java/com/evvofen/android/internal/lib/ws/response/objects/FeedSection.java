package com.evvofen.android.internal.lib.ws.response.objects;

/**
 * A section of the content feed (news, sports, ...) for a country and language.
 */
public class FeedSection {
    public int id;
    public String type;
    public String name;
    public String country;
    public String lang;
    public boolean isRTL;
}
