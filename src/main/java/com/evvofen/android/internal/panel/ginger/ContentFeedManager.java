/*
 * Process-wide holder of the content feed. init creates the single instance, which restores the
 * selected section id from private shared preferences, and getInstance returns it afterwards.
 * loadSections and loadArticles each call the feed web service asynchronously, store the result
 * when it reports success, and send a success report with load time or a failure report to the
 * alert service. Each callback event is also forwarded to the caller's callback. Loading sections
 * snapshots the keyboard's selected input languages, which decide the country and language sent,
 * and picks a default section when none is selected. sectionsLoaded compares that snapshot with
 * the current languages and invalidates sections and selection when they differ.
 */
package com.evvofen.android.internal.panel.ginger;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.lib.ws.ContentFeedWS;
import com.evvofen.android.internal.lib.ws.ContentFeedWSCallback;
import com.evvofen.android.internal.lib.ws.response.ArticlesResult;
import com.evvofen.android.internal.lib.ws.response.SectionsResult;
import com.evvofen.android.internal.lib.ws.response.objects.FeedArticle;
import com.evvofen.android.internal.lib.ws.response.objects.FeedSection;
import com.evvofen.android.internal.utils.HTMLUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ContentFeedManager {
    private static final String TAG = ContentFeedManager.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Set once by init; later init calls return it unchanged and ignore their context.
     */
    private static ContentFeedManager sInstance;

    private ArrayList<FeedArticle> iArticles = new ArrayList<FeedArticle>();
    private ArrayList<FeedSection> iSections = new ArrayList<FeedSection>();

    private boolean iArticlesLoaded;
    private boolean iSectionsLoaded;

    /**
     * -1 means no section is chosen. Only the id is persisted, so after a restart the name stays
     * empty until it is set again.
     */
    private int iSelectedSectionId = -1;
    private String iSelectedSectionName = "";

    private Context iContext;
    /**
     * Copy of the selected input languages taken by the last loadSections; null until then.
     */
    private String[] userLocales;

    private ContentFeedManager(Context aContext) {
        iContext = aContext;
        loadPref();
    }

    /**
     * Creates the single instance on the first call and returns it.
     */
    public static ContentFeedManager init(Context aContext) {
        if (sInstance == null) {
            sInstance = new ContentFeedManager(aContext);
        }
        return sInstance;
    }

    public static ContentFeedManager getInstance() {
        if (sInstance == null) {
            throw new NullPointerException("ContentFeedManager was not init yet. Did you forgot to call init() ?");
        }
        return sInstance;
    }

    private SharedPreferences getPref() {
        return iContext.getSharedPreferences("pref-content-feed", Context.MODE_PRIVATE);
    }

    /**
     * country and lang are used as given, unlike loadSections, which derives them. The caller's
     * onSuccess runs even when result.success is false; only a true flag replaces iArticles.
     */
    public void loadArticles(String country, String lang, int aSectionId,
            final ContentFeedWSCallback aCallback) {
        ContentFeedWS ws = new ContentFeedWS();
        final long startTime = System.currentTimeMillis();

        ws.articlesAsync(country, lang, aSectionId, new ContentFeedWSCallback() {

            @Override
            public void onSuccess(Object aResponse) {
                ArticlesResult result = (ArticlesResult) aResponse;

                if (result.success) {
                    iArticlesLoaded = true;
                    iArticles = result.articles;

                    long loadTime = System.currentTimeMillis() - startTime;
                    reportFeedSuccessToSplunk("loadArticles", loadTime);
                } else {
                    reportFeedFailueToSplunk("loadArticles", null);
                }

                if (aCallback != null) {
                    aCallback.onSuccess(aResponse);
                }

            }

            @Override
            public void onLoad(boolean aLoading) {
                if (aCallback != null) {
                    aCallback.onLoad(aLoading);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                if (aCallback != null) {
                    aCallback.onFailure(ex);
                }
                reportFeedFailueToSplunk("loadArticles", ex);
            }

            @Override
            public void onCancelled() {
                if (aCallback != null) {
                    aCallback.onCancelled();
                }
            }
        });
    }

    public void loadSections(final ContentFeedWSCallback aCallback) {
        ContentFeedWS ws = new ContentFeedWS();
        final long startTime = System.currentTimeMillis();
        // Cloned so that later changes to the keyboard's array cannot alter the snapshot that
        // sectionsLoaded compares against.
        userLocales = KeyboardController.getInstance().getInputLanguageParams().getSelectedLanguagesArray().clone();
        String[] countryLang = addCountryAndLang();
        String country = countryLang[0];
        String lang = countryLang[1];

        ws.sectionsAsync(country, lang, new ContentFeedWSCallback() {

            @Override
            public void onSuccess(Object aResponse) {
                SectionsResult result = (SectionsResult) aResponse;
                if (result.success) {
                    iSectionsLoaded = true;
                    iSections = result.sections;

                    // drop the "applications" sections
                    for (Iterator<FeedSection> iterator = iSections.iterator(); iterator.hasNext();) {
                        FeedSection iteratedFeed = iterator.next();
                        if (iteratedFeed.type.equals("applications")) {
                            // The iterator's remove lets the list shrink while it is walked
                            // without a ConcurrentModificationException.
                            iterator.remove();
                        }
                    }

                    // A selection restored from preferences or set by the caller is kept. A
                    // default is chosen only when none exists and there is a section to choose
                    // from.
                    if (iSelectedSectionId == -1 && iSections.size() > 0) {
                        setDefaultSection();
                    }

                    long loadTime = System.currentTimeMillis() - startTime;
                    reportFeedSuccessToSplunk("loadSections", loadTime);
                } else {
                    reportFeedFailueToSplunk("loadSections", null);
                }
                if (aCallback != null) {
                    aCallback.onSuccess(aResponse);
                }
            }

            @Override
            public void onLoad(boolean aLoading) {
                if (aCallback != null) {
                    aCallback.onLoad(aLoading);
                }
            }

            // Failures and cancellations leave the stored sections and the loaded flag unchanged.
            @Override
            public void onFailure(Throwable ex) {
                if (aCallback != null) {
                    aCallback.onFailure(ex);
                }
                reportFeedFailueToSplunk("loadSections", ex);
            }

            @Override
            public void onCancelled() {
                if (aCallback != null) {
                    aCallback.onCancelled();
                }
            }

        });
    }

    /**
     * Requires a non-empty iSections, which the caller checks. The first pass skips sections with
     * an empty country, and the news match ignores case. The last fallback index, min(size - 1,
     * 1), gives 1 for three sections and 0 for one. The chosen id is persisted.
     */
    private void setDefaultSection() {
        // set a section whose country is not "US"
        for (FeedSection feed : iSections) {
            if (!Utils.isEmpty(feed.country) && !feed.country.equalsIgnoreCase("US")) {
                iSelectedSectionId = feed.id;
                iSelectedSectionName = feed.name;
                break;
            }
        }

        // if selectedID is set, we have nothing more to do here
        // else set a section called "News" if this section exists
        if (iSelectedSectionId == -1) {
            for (FeedSection feed : iSections) {
                if (feed.name != null && feed.name.equalsIgnoreCase("news")) {
                    iSelectedSectionId = feed.id;
                    iSelectedSectionName = feed.name;
                    break;
                }
            }
        }

        // if still nothing then take the second section, or the only one there is
        if (iSelectedSectionId == -1) {
            iSelectedSectionId = iSections.get(Math.min(iSections.size() - 1, 1)).id;
            iSelectedSectionName = iSections.get(Math.min(iSections.size() - 1, 1)).name;
        }

        savePref();
    }

    /**
     * Defaults to an empty country and language. Any he or iw locale yields IL plus that code, and
     * the last match wins, so [en, iw, he] gives {IL, he}.
     */
    private String[] addCountryAndLang() {
        String[] res = new String[] { "", "" };

        for (String locale : userLocales) {
            if (locale.equals("he") || locale.equals("iw")) {
                res[0] = "IL";
                res[1] = locale;
            }
        }

        return res;
    }

    // send failure and success reports to SplunkAlert
    private void reportFeedFailueToSplunk(String aOperationName, Throwable aEx) {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("operationName", aOperationName);
        // The exception text goes through the JSON escaping helper; with no exception the value is
        // none.
        payload.put("exceptionIs:", aEx != null ? HTMLUtils.getStringForJson(aEx.toString()) : "none");
        SplunkAlert.getInstance().sendAlert("feedPanelOperationFailure", payload);
    }

    private void reportFeedSuccessToSplunk(String aOperationName, long loadingTime) {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("operationName", aOperationName);
        // A load time of zero is left out of the payload.
        if (loadingTime != 0) {
            payload.put("loadingTime", String.valueOf(loadingTime));
        }

        SplunkAlert.getInstance().sendAlert("feedPanelOperationSuccess", payload);
    }

    /**
     * Returns the live list, so clearArticles also empties the list that callers already hold.
     */
    public ArrayList<FeedArticle> getArticles() {
        return iArticles;
    }

    public ArrayList<FeedSection> getSections() {
        return iSections;
    }

    public int getSelectedSectionId() {
        return iSelectedSectionId;
    }

    public String getSelectedSectionName() {
        return iSelectedSectionName;
    }

    private void loadPref() {
        iSelectedSectionId = getPref().getInt("selected-section-id", -1);
    }

    private void savePref() {
        SharedPreferences.Editor edit = getPref().edit();
        edit.putInt("selected-section-id", iSelectedSectionId);
        edit.commit();
    }

    /**
     * Changing the section persists it and empties the articles, so articlesLoaded returns false
     * until the next successful loadArticles. Setting the same id does nothing.
     */
    public void setSelectedSectionId(int aSelectionId) {
        if (iSelectedSectionId != aSelectionId) {
            iSelectedSectionId = aSelectionId;
            savePref();

            clearArticles();
        }
    }

    public void setSelectedSectionName(String aSelectionName) {
        iSelectedSectionName = aSelectionName;
    }

    public boolean articlesLoaded() {
        return iArticlesLoaded;
    }

    /**
     * When the input languages differ from the last loadSections snapshot, this clears the loaded
     * flag and the selection, so the next loadSections picks a default again. The snapshot is not
     * updated here, so the result stays false until sections load successfully again.
     */
    public boolean sectionsLoaded() {
        if (userLocales != null) {
            String[] currentLocals = KeyboardController.getInstance().getInputLanguageParams().getSelectedLanguagesArray();
            if (!Arrays.deepEquals(userLocales, currentLocals)) {
                // something changed, let's reload sections
                iSectionsLoaded = false;
                iSelectedSectionId = -1;
            }
        }
        return iSectionsLoaded;
    }

    public void clearArticles() {
        iArticles.clear();
        iArticlesLoaded = false;
    }
}
