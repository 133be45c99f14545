/*
 * Keeps an ordered list of action-bar apps, each with a title, an icon (resource id or drawable)
 * and its actions, and finds, removes or replaces entries by title or index. Lookup by title
 * ignores case, but removal and update compare titles exactly through titleEquals. A null or empty
 * list, an out-of-range index or a missing title gives null, -1 or false instead of an exception.
 */
package com.evvofen.android.internal.view.ab;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.evvofen.android.internal.utils.Utils;

import java.util.List;
import java.util.Vector;

public class ActionBarApps {
    /**
     * A Vector, so each single get, set or remove call is synchronized.
     */
    public List<ActionBarApp> actionBarAppsList = new Vector<ActionBarApps.ActionBarApp>();
    
    public ActionBarApp getActionAppByTitle(String aTitle) {
        // A title that Utils.hasContent rejects ends the search with null before the list is
        // scanned.
        if (!Utils.hasContent(aTitle)) {
            return null;
        }
        
        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return null;
        }
        
        // The first match in list order wins. Null entries and entries with a null title are
        // skipped, and case is ignored, so "search" finds an entry titled "Search".
        for (ActionBarApp actionBarApp : actionBarAppsList) {
            if (actionBarApp != null) {
                if (   (actionBarApp.title != null) &&
                       (actionBarApp.title.equalsIgnoreCase(aTitle))){
                    return actionBarApp;
                }
            }
        }
        
        return null;
    }
    
    public ActionBarApp getActionAppByIndex(int aIndex) {
        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return null;
        }

        // Valid indexes run from 0 to size-1; with three entries, index 3 or -1 both return null.
        if (aIndex < 0 || actionBarAppsList.size() <= aIndex) {
            return null;
        }
        
        return actionBarAppsList.get(aIndex);
    }

    public int removeActionAppByTitle(String aTitle) {
        if (actionBarAppsList == null || actionBarAppsList.size() == 0) {
            return -1;
        }
        
        // Only the first exact match is removed, and its former index is returned; every later
        // entry moves down by one.
        for (int i=0; i < actionBarAppsList.size(); i++) {
            if (titleEquals(i, aTitle)) {
                actionBarAppsList.remove(i);
                return i;
            }
        }
        
        return -1;
    }

    /**
     * The comparison is case-sensitive, and a null aTitle never matches because equals(null) is
     * false.
     */
    private boolean titleEquals(int aIndex, String aTitle) {
        String title = actionBarAppsList.get(aIndex).title;
        return title != null && title.equals(aTitle);
    }
    
    public boolean updateActionApp(String aTitle, ActionBarApp aActionBarApp) {
        if (   (actionBarAppsList == null) ||
               (actionBarAppsList.size() == 0) ) {
            return false;
        }
        
        // The match is replaced in place, so list order is kept. Later title lookups see the new
        // entry's own title, which need not equal aTitle.
        for (int i=0; i < actionBarAppsList.size(); i++) {
            if (titleEquals(i, aTitle)) {
                actionBarAppsList.set(i, aActionBarApp);
                return true;
            }
        }

        return false;
    }
    
    /**
     * Both constructors assign the title, so the default is always replaced, even by null. The id
     * constructor leaves iconDrawable null; the drawable constructor leaves iconId at -1.
     */
    public static class ActionBarApp {
        String title = "GingerApp";
        int iconId = -1;
        List<AppAction> actionsList = new Vector<ActionBarApps.AppAction>();
        Drawable iconDrawable;
        
        public ActionBarApp(String title, int iconId, List<AppAction> actionsList) {
            this.title = title;
            this.iconId = iconId;
            this.actionsList = actionsList;
        }
        
        public ActionBarApp(String title, Drawable iconDrawable, List<AppAction> actionsList) {
            this.title = title;
            this.iconDrawable = iconDrawable;
            this.actionsList = actionsList;
        }
    }
    
    /**
     * Fields are package-private so other classes in this package can read them;
     * GingerActionsPopup reads iconId and title to build its rows.
     */
    public static class AppAction {
        int iconId = -1;
        String title = "";
        Intent intent = null;
        boolean requireExtra = false;
        AppCustomAction appCustomAction;

        public AppAction(int iconId, String title, Intent intent, boolean requireExtra, AppCustomAction appCustomAction) {
            this.iconId = iconId;
            this.title = title;
            this.intent = intent;
            this.requireExtra = requireExtra;
            this.appCustomAction = appCustomAction;
        }
    }
}
