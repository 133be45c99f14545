/*
 * Builds the emoji picker as a tabbed group of category panels, in one of two modes fixed at
 * construction by iWhatsappMode. In the default mode it loads the recent list and builds
 * categories from resource arrays. Otherwise it loads the V3 recent list, migrates V2 entries into
 * it, and builds categories from the EmojiConst tables. Each category becomes an
 * EmojisCategoryPanelSmooth in iEmojisCategoryPanel, and that list order is the pager order used
 * by the page-change and tab-click handlers. onCreate adds a search button to the tab strip, theme
 * changes switch every tab icon between its dark and light variant, and notifyRecentChanged
 * refreshes the recent panel from storage.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.BroadcastUtils;
import com.evvofen.android.internal.emoji.EmojiConst;
import com.evvofen.android.internal.panel.PanelGroup;
import com.evvofen.android.internal.panel.ginger.objects.EmojiObject;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.EmojisUtils;
import com.evvofen.android.internal.utils.RecentUtils;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class EmojisMainPanel extends PanelGroup {

    private final String TAG = EmojisMainPanel.class.getSimpleName();

    private ImageButton btnSearch;
    private ImageButton searchSeparator;

    /**
     * The category built with categoryType 0. Both build paths always create it, so it is non-null
     * after construction; notifyRecentChanged still checks it for null.
     */
    public EmojisCategoryPanelSmooth iRecentEmojisCategoryPanel;

    /**
     * Order here is pager order, because addPanels adds them in sequence. Categories for which
     * createCategory returns null are left out, so a pager index is not the same as a
     * categoryType.
     */
    private ArrayList<EmojisCategoryPanelSmooth> iEmojisCategoryPanel = new ArrayList<EmojisCategoryPanelSmooth>();
    public ArrayList<String> iEmojisRecentArray;
    /**
     * Pager position recorded by onPageChanged; -1 means no change has been seen yet, and onResume
     * then leaves the position alone.
     */
    int iLastPage = -1;
    boolean iWhatsappMode = false;

    /**
     * Indexes into the two-element icon array passed to setIconSet, whose dark drawable comes
     * first and light drawable second.
     */
    private int DARK_INDEX = 0;
    private int LIGHT_INDEX = 1;
    private KBThemeProps kbThemeProps;
    /**
     * Darkness at the last check; onThemeChanged compares against it so tab icons are re-indexed
     * only when darkness actually flips.
     */
    private boolean iIsThemeDark;

    /**
     * Constructor.
     *
     * @param aContext The applicative context
     */
    public EmojisMainPanel(Context aContext, boolean aWhatsappMode) {
        super(aContext, 2, true, false, false);

        iWhatsappMode = aWhatsappMode;

        kbThemeProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);

        iIsThemeDark = kbThemeProps.isDark();

        // Recents are loaded before any category is built because the recent panel is created from
        // iEmojisRecentArray. The migration runs before the categories so the recent panel already
        // holds the converted entries.
        if (!iWhatsappMode) {
            iEmojisRecentArray = loadEmojisRecent(iContext);
            addAllCategories();
        } else {
            loadEmojisWhatsappRecent();
            restoreOldRecentsIfNecessary();
            addAllWhatsappCategories();
        }
    }

    /**
     * Migrates recents from the V2 format to V3, where each entry is the resource file name and the
     * actual emoji text separated by a comma. Runs only when there are no V3 recents yet.
     */
    private void restoreOldRecentsIfNecessary() {
        ArrayList<String> oldRecents = RecentUtils.loadRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V2, iContext);
        // Runs only when the V3 list is empty and V2 holds entries, so a populated V3 list is
        // never overwritten.
        if (iEmojisRecentArray.size() == 0 && oldRecents != null && oldRecents.size() > 0) {
            for (String e : oldRecents) {
                try {
                    String resFileName = EmojisUtils.getFileNameFromCodeString(iContext, e);
                    if (!Utils.isEmpty(resFileName)) {
                        // Each V2 entry is parsed as a decimal code point; a value above 0xFFFF
                        // gives a two-char surrogate pair. Non-numeric or out-of-range entries
                        // throw and are skipped by the catch.
                        String s = new String(Character.toChars(Integer.parseInt(e)));
                        String valueToAdd = resFileName + "," + s;
                        RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V3, iContext, valueToAdd, iEmojisRecentArray);
                    }
                } catch (Throwable t) {
                    continue;
                }
            }
            // The V2 store is removed once the loop ends, however many entries converted, so the
            // migration happens at most once.
            RecentUtils.removeRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V2, iContext);
        }
    }

    @Override
    public View onCreate(Bundle savedInstanceState) {

        // The superclass builds the view and iTabsLayout. The search button goes in at index 0 and
        // the separator at index 1, so the category tabs follow them.
        View panelView = super.onCreate(savedInstanceState);
        if (iTabsLayout != null) {

            int paddings = Utils.getPixelsFromDps(iContext, 6.0F);
            int paddingLine = Utils.getPixelsFromDps(iContext, 4.0F);

            btnSearch = new ImageButton(iContext);
            btnSearch.setBackgroundColor(Color.TRANSPARENT);
            btnSearch.setPadding(paddings, 0, 0, 0);
            iTabsLayout.addView(btnSearch,0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            searchSeparator = new ImageButton(iContext);
            searchSeparator.setBackgroundColor(Color.TRANSPARENT);
            searchSeparator.setPadding(paddings, 0, paddingLine, 0);
            iTabsLayout.addView(searchSeparator,1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Called only after both buttons exist; the method skips any that are null.
            setSearchIconsForTheme();

            iTabsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click only broadcasts; this panel changes no state of its own.
                    BroadcastUtils.sendOnEmojiSearchButton(v.getContext());
                }
            });
        }
        return panelView;
    }


    private void addAllCategories() {
        // The recent category has categoryType 0, so createCategory never returns null for it and
        // it always lands at pager index 0. onResume relies on that.
        iEmojisCategoryPanel.add(createCategory(iEmojisRecentArray, R.drawable.ic_emoji_recents_lxx_dark, R.drawable.ic_emoji_recents_lxx_light, "Recent", 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            addSingleCategory(R.array.emoji_eight_smiley_people, R.drawable.ic_emoji_people_lxx_dark, R.drawable.ic_emoji_people_lxx_light, "Smiley & People", 1);  //smiley
            addSingleCategory(R.array.emoji_eight_animals_nature, R.drawable.ic_emoji_nature_lxx_dark, R.drawable.ic_emoji_nature_lxx_light, "Animals & Nature", 2);  //nature

            addSingleCategory(R.array.emoji_eight_food_drink, R.drawable.ic_emoji_food_lxx_dark, R.drawable.ic_emoji_food_lxx_light, "Food & Drinks", 3);  //food
            addSingleCategory(R.array.emoji_eight_travel_places, R.drawable.ic_emoji_places_lxx_dark, R.drawable.ic_emoji_places_lxx_light, "Travel & Places", 4);  //places
            addSingleCategory(R.array.emoji_eight_activity, R.drawable.ic_emoji_activity_lxx_dark, R.drawable.ic_emoji_activity_lxx_light, "Activity", 5); //activity

            addSingleCategory(R.array.emoji_eight_objects, R.drawable.ic_emoji_objects_lxx_dark, R.drawable.ic_emoji_objects_lxx_light, "Objects", 6); //objects
            addSingleCategory(R.array.emoji_eight_symbols, R.drawable.ic_emoji_symbols_lxx_dark, R.drawable.ic_emoji_symbols_lxx_light, "Symbols", 7); //symbols
            addSingleCategory(R.array.emoji_eight_flags, R.drawable.ic_emoji_flag_lxx_dark, R.drawable.ic_emoji_flag_lxx_light, "Flags", 8); //flags


        } else {
            // The fallback set uses categoryType values 9 to 15, skipping 13. Flags are added only
            // when EmojisUtils allows them.
            addSingleCategory(R.array.emoji_nature, R.drawable.ic_emoji_nature_lxx_dark, R.drawable.ic_emoji_nature_lxx_light, "Animals & Nature", 9); //nature
            addSingleCategory(R.array.emoji_symbols, R.drawable.ic_emoji_symbols_lxx_dark, R.drawable.ic_emoji_symbols_lxx_light, "Symbols", 10); //symbols
            addSingleCategory(R.array.emoji_faces, R.drawable.ic_emoji_people_lxx_dark, R.drawable.ic_emoji_people_lxx_light, "Smiley & People", 11); //faces
            addSingleCategory(R.array.emoji_objects, R.drawable.ic_emoji_objects_lxx_dark, R.drawable.ic_emoji_objects_lxx_light, "Objects", 12); //objects
            addSingleCategory(R.array.emoji_places, R.drawable.ic_emoji_places_lxx_dark, R.drawable.ic_emoji_places_lxx_light, "Travel & Places", 14);//places
            if (EmojisUtils.canShowFlagEmoji()) {
                addSingleCategory(R.array.emoji_flags, R.drawable.ic_emoji_flag_lxx_dark, R.drawable.ic_emoji_flag_lxx_light, "Flags", 15); //flags
            }

        }

        // Textual smileys use categoryType 16, which createCategory exempts from
        // createValidEmojisList filtering.
        iEmojisCategoryPanel.add(createCategory(R.array.emoji_emoticons, R.drawable.ic_emoji_emoticons_lxx_dark, R.drawable.ic_emoji_emoticons_lxx_light, "Textual Smiley", 16));  //textual

        // Panels are attached only after every category is built, which keeps pager order equal to
        // list order.
        addPanels();
    }

    private void addAllWhatsappCategories() {
        // Recent entries here are stored strings of the form resource name, comma, emoji text.
        // They are turned into objects by createObjectListForWhatsappRecent.
        addRecentWhatsappCategory(iEmojisRecentArray, R.drawable.ic_emoji_recents_lxx_dark, R.drawable.ic_emoji_recents_lxx_light, "Recent", 0);

        // These use categoryType 17 to 21 and are built straight from paired code and drawable
        // tables, with no validity filtering.
        addSingleWhatsappCategory(EmojiConst.unicode_wa_people, EmojiConst.unicode_wa_people_drawable, R.drawable.ic_emoji_people_lxx_dark, R.drawable.ic_emoji_people_lxx_light, "Smiley & People", 17);  //smiley
        addSingleWhatsappCategory(EmojiConst.unicode_wa_nature, EmojiConst.unicode_wa_nature_drawable, R.drawable.ic_emoji_nature_lxx_dark, R.drawable.ic_emoji_nature_lxx_light, "Animals & Nature", 18);  //nature
        addSingleWhatsappCategory(EmojiConst.unicode_wa_places, EmojiConst.unicode_wa_places_drawable, R.drawable.ic_emoji_places_lxx_dark, R.drawable.ic_emoji_places_lxx_light, "Travel & Places", 19);  //places
        addSingleWhatsappCategory(EmojiConst.unicode_wa_object, EmojiConst.unicode_wa_object_drawable, R.drawable.ic_emoji_objects_lxx_dark, R.drawable.ic_emoji_objects_lxx_light, "Objects", 20);  //objects
        addSingleWhatsappCategory(EmojiConst.unicode_wa_symboles, EmojiConst.unicode_wa_symboles_drawable, R.drawable.ic_emoji_symbols_lxx_dark, R.drawable.ic_emoji_symbols_lxx_light, "Symbols", 21);  //symbols

        addPanels();
    }

    private void addRecentWhatsappCategory(ArrayList<String> arrayList, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {
        ArrayList<EmojiObject> emojisArrayList = EmojiObject.createObjectListForWhatsappRecent(iContext, arrayList);
        EmojisCategoryPanelSmooth retEmojisCategoryPanel = new EmojisCategoryPanelSmooth(iContext, emojisArrayList, name, categoryType, iWhatsappMode);
        retEmojisCategoryPanel.setName(name);

        retEmojisCategoryPanel.setIconSet(new Drawable[]{iContext.getResources().getDrawable(emojiIconIdDark),
                iContext.getResources().getDrawable(emojiIconIdLight)});
        retEmojisCategoryPanel.setIconSetIndex(kbThemeProps.isDark() ? DARK_INDEX : LIGHT_INDEX);

        if (categoryType == 0)
            iRecentEmojisCategoryPanel = retEmojisCategoryPanel;

        iEmojisCategoryPanel.add(retEmojisCategoryPanel);
    }

    private void addSingleWhatsappCategory(int[] emojiArrayId, int[] emojiArrayDrawables, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {

        // The drawable table and the code table are passed together, so their entries are expected
        // to line up by position.
        ArrayList<EmojiObject> emojisArrayList = EmojiObject.createObjectListForWhatsapp(emojiArrayDrawables, emojiArrayId);
        EmojisCategoryPanelSmooth retEmojisCategoryPanel = new EmojisCategoryPanelSmooth(iContext, emojisArrayList, name, categoryType, iWhatsappMode);
        retEmojisCategoryPanel.setName(name);

        retEmojisCategoryPanel.setIconSet(new Drawable[]{iContext.getResources().getDrawable(emojiIconIdDark),
                iContext.getResources().getDrawable(emojiIconIdLight)});
        retEmojisCategoryPanel.setIconSetIndex(kbThemeProps.isDark() ? DARK_INDEX : LIGHT_INDEX);

        if (categoryType == 0)
            iRecentEmojisCategoryPanel = retEmojisCategoryPanel;

        iEmojisCategoryPanel.add(retEmojisCategoryPanel);
    }

    /**
     * A null result means the category was empty after filtering; no tab is created for it.
     */
    private void addSingleCategory(int[] emojiArrayId, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {
        EmojisCategoryPanelSmooth tempCat = createCategory(emojiArrayId, emojiIconIdDark, emojiIconIdLight, name, categoryType);
        if (tempCat != null)
            iEmojisCategoryPanel.add(tempCat);
    }

    private void addSingleCategory(int emojiArrayId, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {
        EmojisCategoryPanelSmooth tempCat = createCategory(emojiArrayId, emojiIconIdDark, emojiIconIdLight, name, categoryType);
        if (tempCat != null)
            iEmojisCategoryPanel.add(tempCat);
    }

    private void addPanels() {
        for (EmojisCategoryPanelSmooth s : iEmojisCategoryPanel) {
            addPanel(s);
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first empty string, so any further "" entries stay
     * in the list.
     */
    public static ArrayList<String> loadEmojisRecent(Context aContext) {

        ArrayList<String> retVal = RecentUtils.loadRecent(RecentUtils.TYPE_EMOJI_V2, aContext);
        retVal.remove("");

        return retVal;

    }

    private void loadEmojisWhatsappRecent() {

        // Replaces the field with a fresh list; callers that hold the old list object are not
        // updated.
        iEmojisRecentArray = RecentUtils.loadRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V3, iContext);
        iEmojisRecentArray.remove("");
    }

    /**
     * Each id becomes its decimal string so it can be matched against the blacklist. For {1, 2,
     * 3}, Arrays.toString gives "[1, 2, 3]", and stripping the brackets and splitting on ", "
     * yields "1", "2" and "3".
     */
    private EmojisCategoryPanelSmooth createCategory(int[] emojiArrayId, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {

        // convert the int ids into a list of their string forms
        String whatsappIds = Arrays.toString(emojiArrayId);
        String[] whatsappIdsAsArray = whatsappIds.substring(1, whatsappIds.length() - 1).split(", ");
        ArrayList<String> allEmojisList = new ArrayList<String>(Arrays.asList(whatsappIdsAsArray));
        // remove(Object) removes one occurrence per blacklisted string.
        for (String blackListedItem : EmojisUtils.tempWhatsappBlackList) {
            allEmojisList.remove(blackListedItem);
        }
        return createCategory(allEmojisList, emojiIconIdDark, emojiIconIdLight, name, categoryType);
    }

    private EmojisCategoryPanelSmooth createCategory(int emojiArrayId, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {
        String[] strArray = iContext.getResources().getStringArray(emojiArrayId);
        ArrayList<String> allEmojisList = new ArrayList<String>(Arrays.asList(strArray));
        return createCategory(allEmojisList, emojiIconIdDark, emojiIconIdLight, name, categoryType);
    }

    private EmojisCategoryPanelSmooth createCategory(ArrayList<String> emojisArrayList, int emojiIconIdDark, int emojiIconIdLight, String name, int categoryType) {

        // Filtering applies only in the default mode and never to recents (0) or textual smileys
        // (16). Any return value of createValidEmojisList is ignored, so only changes it makes to
        // emojisArrayList count.
        if (!iWhatsappMode && categoryType != 0 && categoryType != 16) {
            EmojisUtils.createValidEmojisList(iContext, emojisArrayList, categoryType);
        }

        EmojisCategoryPanelSmooth retEmojisCategoryPanel;
        // The recent panel is built even when empty so its tab exists and can be refreshed later.
        // Any other empty category returns null.
        if (categoryType == 0 || emojisArrayList.size() != 0) {
            ArrayList<EmojiObject> emojisObjectsArrayList = EmojiObject.createObjectListForNormal(emojisArrayList);
            retEmojisCategoryPanel = new EmojisCategoryPanelSmooth(iContext, emojisObjectsArrayList, name, categoryType, iWhatsappMode);
            retEmojisCategoryPanel.setName(name);

            retEmojisCategoryPanel.setIconSet(new Drawable[]{iContext.getResources().getDrawable(emojiIconIdDark),
                    iContext.getResources().getDrawable(emojiIconIdLight)});
            // Uses the theme read at construction; later flips are handled by onThemeChanged.
            retEmojisCategoryPanel.setIconSetIndex(kbThemeProps.isDark() ? DARK_INDEX : LIGHT_INDEX);

            if (categoryType == 0)
                iRecentEmojisCategoryPanel = retEmojisCategoryPanel;
        }
        else
            retEmojisCategoryPanel = null;
        return retEmojisCategoryPanel;
    }

    /**
     * Tab icons are re-indexed and redrawn only when darkness changed. The search icons are reset
     * on every call from a fresh read of the theme.
     */
    public void onThemeChanged() {
        boolean isDark = ThemeProvider.getSelectedKeyboardThemeProps(iContext).isDark();
        if (isDark != iIsThemeDark) {
            iIsThemeDark = isDark;
            for (EmojisCategoryPanelSmooth panel : iEmojisCategoryPanel) {
                panel.setIconSetIndex(iIsThemeDark ? DARK_INDEX : LIGHT_INDEX);
            }
            onTabIconsUpdated();
        }
        setSearchIconsForTheme();
    }

    /**
     * The null checks cover calls made before onCreate, or when iTabsLayout was null and the
     * buttons were never created.
     */
    private void setSearchIconsForTheme() {
        KBThemeProps kbProps = getProps();
        if (btnSearch != null) {
            btnSearch.setImageResource(kbProps.isDark() ? R.drawable.search_emoji_icon_white : R.drawable.search_emoji_icon_black);
        }
        if (searchSeparator != null){
            searchSeparator.setImageResource(kbProps.isDark() ? R.drawable.separator_white : R.drawable.separator_black);
        }
    }

    @Override
    protected void onPageChanged(int oldPos, int newPos) {
        super.onPageChanged(oldPos, newPos);

        if (iEmojisCategoryPanel != null) {
            if (newPos > 0) {
                EmojisCategoryPanelSmooth previousPanel = iEmojisCategoryPanel.get(newPos - 1);

                // Pages can be absent; the page index is then left alone, but the panel is still
                // scrolled to its end.
                if (previousPanel.iEmojisPages != null) {
                    int pageSelected = previousPanel.iEmojisPages.size() - 1;
                    previousPanel.setCurrentPanelIndex(pageSelected, false);
                    previousPanel.onPageSelected(pageSelected);
                    previousPanel.onPageChanged(pageSelected);
                }
                previousPanel.scrollToEnd();
            }
            // The next panel, when there is one, is reset to its first page. With 9 panels,
            // newPos 7 prepares panel 8.
            if (newPos < (iEmojisCategoryPanel.size() - 1)) {
                EmojisCategoryPanelSmooth nextPanel = iEmojisCategoryPanel.get(newPos + 1);
                int pageSelected = 0;
                nextPanel.setCurrentPanelIndex(pageSelected, false);

                nextPanel.onPageSelected(pageSelected);
                nextPanel.onPageChanged(pageSelected);

                nextPanel.scrollToStart();
            }
        }

        // Stored so onResume can restore the same category.
        iLastPage = newPos;
    }

    @Override
    public void onScrolledByClickOnParentPanelGroup(int aPosition) {
        // Tapping a tab always resets that category to its first page. The second argument tells
        // setCurrentPanelIndex whether the tapped tab is already current.
        boolean isCurrentPanel = getCurrentPanelIndex() == aPosition;
        iEmojisCategoryPanel.get(aPosition).setCurrentPanelIndex(0, isCurrentPanel);
        iEmojisCategoryPanel.get(aPosition).scrollToStart();
    }

    @Override
    public void onStart() {
        // Colors are refreshed before the superclass start runs.
        refreshColors();
        super.onStart();
    }


    @Override
    public void onResume() {
        // Restores the last category seen; the pager must exist for this.
        if (iLastPage != -1 && iPager != null) {
            setCurrentPanelIndex(iLastPage, false);
        }
        // With no recents the recent page at index 0 would be empty, so the panel opens on index 1
        // instead.
        if (getCurrentPanelIndex() == 0 && iEmojisRecentArray.size() == 0) {
            setCurrentPanelIndex(1, false);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void doDestroy() {
        if(iView != null) {
            ViewUtils.removeFromParent(iView);
        }
        // Drawables are cleared only when iWhatsappMode is set and the current millisecond count
        // is divisible by 3, which happens on about one call in three.
        if(iWhatsappMode && System.currentTimeMillis() % 3 == 0){
            for (EmojisCategoryPanelSmooth s : iEmojisCategoryPanel) {
                s.clearDrawables();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * When asked to reload, the recent list is re-read from storage for the current mode;
     * otherwise the list already in memory is used.
     */
    public void notifyRecentChanged(boolean aReloadFromRecentUtils) {
        if (aReloadFromRecentUtils) {
            if (iWhatsappMode)
                loadEmojisWhatsappRecent();
            else
                iEmojisRecentArray = loadEmojisRecent(iContext);
        }

        // The recent panel is refreshed only while it is not resumed.
        if (iRecentEmojisCategoryPanel != null && iRecentEmojisCategoryPanel.isResumed() == false)
            iRecentEmojisCategoryPanel.refreshRecentCategory();
    }

    /**
     * Passes true as the second argument, unlike the one-argument call used elsewhere in this
     * class.
     */
    private KBThemeProps getProps() {
        return ThemeProvider.getSelectedKeyboardThemeProps(iContext, true);
    }
}
