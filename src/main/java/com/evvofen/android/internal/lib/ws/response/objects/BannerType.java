/*
 * A banner's text, foreground and background image urls, and disabled flag.
 */
package com.evvofen.android.internal.lib.ws.response.objects;

public class BannerType {
    public String bannerText;
    public String foregroundImageUrl;
    public String backgroundImageUrl;
    public boolean isDisabled;
}
