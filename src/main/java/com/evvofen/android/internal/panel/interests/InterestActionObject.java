package com.evvofen.android.internal.panel.interests;

/**
 * One action of an interest card: its label, the page it opens and the category that page belongs
 * to (which picks the tab style of the screen that shows it).
 */
public class InterestActionObject {
    public String title = "";
    public String url = "";
    public String category = "";

    public InterestActionObject(String title, String url, String category) {
        this.title = title;
        this.url = url;
        this.category = category;
    }
}
