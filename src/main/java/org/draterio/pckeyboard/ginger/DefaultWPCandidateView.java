/*
 * Keyboard candidate strip that shows up to three word predictions, a dictionary-download status
 * area and an action bar, swapping which of them is visible. The constructor inflates the layouts
 * and nests the prediction panel and the action bar in one container. It applies theme colors and
 * creates a PanelRotator, which receives every touch on this view. setSuggestions fills three word
 * slots whose taps commit through the service given to setService, so setService must run before a
 * word is tapped. showDefaultWP picks between download progress text, a retry button and the
 * prediction row from dictionary availability and connectivity; checkForActionBarOnSelection and
 * setVisibility choose between the action bar and the prediction panel using the isWPOn and
 * isActionBarEnabled flags that getRotatorPanels also reads.
 */
package org.draterio.pckeyboard.ginger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.android.analytics.GingerAnalytics;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.FontUtils;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.ToastCentered;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.PanelRotator;
import com.evvofen.android.internal.view.ab.GingerABCandidateView;
import com.evvofen.android.internal.view.wp.WordPredictionView;

import java.util.ArrayList;
import java.util.List;

import org.draterio.pckeyboard.CandidatesInterface;
import org.draterio.pckeyboard.DictionaryDownloadManager;
import org.draterio.pckeyboard.LatinIME;
import org.draterio.pckeyboard.R;

/**
 * Default word-prediction.
 */
public class DefaultWPCandidateView extends FrameLayout implements CandidatesInterface
{

    /**
     * Log tag used for the debug messages below; the action-bar messages use their own literal tag
     * instead.
     */
    public static final String TAG = DefaultWPCandidateView.class.getName();

    /**
     * Gates every debug log call in this class; while false, none of them run.
     */
    private static boolean DBG = false;

    /**
     * Delay between text updates in animation - in Milliseconds.
     */
    public static final int TEXT_ANIMATION_DELAY = 1000;
    /**
     * Prediction row holding the three word slots, indexed 0 to 2, that setSuggestion fills;
     * assigned once in the constructor.
     */
    private final WordPredictionView viewSuggestionsParent;
    /**
     * Container for the download progress text and the retry button; showDownloadWPStart and
     * showWPDownloadStop show it and removeWPDownload hides it.
     */
    private ViewGroup viewDownloadWPParent;
    private TextView downloadWPText;
    private TextView downloadWPButton;

    /**
     * Receiver of picked suggestions; null until setService is called.
     */
    private LatinIME iService;
    /**
     * After a non-null setSuggestions call this is the caller's list object itself, not a copy, so
     * clear() and getSuggestions() act on that same list.
     */
    private List<CharSequence> iSuggestions = new ArrayList<>();

    private Context iContext;
    /**
     * True while the dot animation is scheduled on mHandler; it keeps a second call from starting
     * a parallel loop.
     */
    private boolean downloadWPTextAnimationFlag = false;
    /**
     * Panel holding the prediction row and the download views; it is the middle panel for the
     * rotator unless the action bar is showing.
     */
    private ViewGroup iViewPanel;

    /**
     * Action bar, created once by addActionBarPanel and placed in iCandidateViewContainer next to
     * iViewPanel.
     */
    private GingerABCandidateView iAB;
    /**
     * Starts true and is overwritten by setActionBarEnabled and onStartInputView; while false, the
     * action bar is hidden and never offered to the rotator.
     */
    private boolean isActionBarEnabled = true;
    private PanelRotator iPanelRotator;

    /**
     * Set only by turnOnWP; when false, selection changes show the action bar and the rotator gets
     * no right-hand panel.
     */
    private boolean isWPOn = false;
    FrameLayout iCandidateViewContainer;
    private CommandHandler iCommandHandler = null;

    /**
     * The no-argument Handler binds to the looper of the thread running the constructor; it
     * carries the one-second animation ticks.
     */
    private Handler mHandler = new Handler();

    /**
     * Builds the view tree as main layout, then its candidates frame, then the zone layout, then
     * candidateViewContainer, which holds iViewPanel and later the action bar.
     */
    public DefaultWPCandidateView(Context aContext, CommandHandler aCommandHandler)
    {
        super(aContext);

        // The null check can only run after super, because Java requires the super call to come
        // first in a constructor.
        if (aContext == null)
        {
            throw new IllegalArgumentException("aContext cannot be null !");
        }

        this.iContext = aContext;
        this.iCommandHandler = aCommandHandler;

        // The theme is read once here for the constructor's styling; later calls to getProps read
        // the theme again.
        KBThemeProps kbProps = getProps();

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layouts are inflated without a parent and attached explicitly with addView below.
        RelativeLayout mainCandidateView = (RelativeLayout) inflater.inflate(R.layout.ginger_sdk_default_candidates_view_layout, null);
        FrameLayout mainFrame = (FrameLayout) mainCandidateView.findViewById(R.id.layoutCandidatesContainer);

        iViewPanel = (ViewGroup) inflater.inflate(R.layout.ginger_sdk_cp_word_prodiction_panel, null);

        LinearLayout gingerZoneLayout = (LinearLayout) inflater.inflate(R.layout.ginger_sdk_cp_ginger_zone, null);
        iCandidateViewContainer = (FrameLayout) gingerZoneLayout.findViewById(R.id.candidateViewContainer);

        // iViewPanel is added before the action bar, so within this FrameLayout the action bar is
        // drawn on top of it.
        iCandidateViewContainer.addView(iViewPanel);
        mainFrame.addView(gingerZoneLayout);
        addView(mainCandidateView);

        ViewUtils.setBackground(gingerZoneLayout, "correction_panel_background", kbProps);

        ImageView btnSpeedDial = (ImageView) gingerZoneLayout.findViewById(R.id.btnSpeedDial);
        Drawable contentIcon = kbProps.getDrawable("content_icon", aContext);
        boolean isDark = false;
        if (contentIcon != null)
        {
            // Black text on a black background: fall back to the built-in white icon
            int kbColor = kbProps.optInt("keyboardBackgroundColor", 0);
            // The themed icon is discarded only when the background and the key text color are
            // both opaque black, for example 0xFF000000 for both; any other pair keeps the themed
            // icon.
            if ((kbColor != 0) && (kbColor == kbProps.optColor("keyMainTextColor", 0)) && (kbColor == 0xFF000000))
            {
                contentIcon = null;
                isDark = true;
            }
        }

        if (contentIcon == null)
        {
            // With no usable themed icon, a dark theme or the black-on-black case gets the white
            // built-in icon and every other theme gets the black one.
            if (isDark || kbProps.isDark())
            {
                btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_white));
            } else
            {
                btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_black));
            }
        } else
        {
            btnSpeedDial.setImageDrawable(contentIcon);
        }

        btnSpeedDial.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The running service is fetched statically rather than through iService, so the
                // button works even before setService is called.
                LatinIME service = LatinIME.getInstance();

                if (service != null)
                {
                    service.switchToGingerZone(true, true);
                }
            }
        });

        TextView lblSpeedDialCounter = (TextView) gingerZoneLayout.findViewById(R.id.lblSpeedDialCounter);
        // The counter label is optional in the layout; when it exists, it is emptied and hidden.
        if (lblSpeedDialCounter != null)
        {
            lblSpeedDialCounter.setText("");
            lblSpeedDialCounter.setVisibility(View.GONE);
        }

        viewSuggestionsParent = (WordPredictionView) iViewPanel.findViewById(R.id.viewSuggestionsParent);
        // Drops any child views the layout inflated into the prediction row, before the word
        // styles are applied.
        viewSuggestionsParent.removeAllViews();
        setWordsStyle();

        // Inside a FrameLayout subclass, the unqualified LayoutParams resolves to
        // FrameLayout.LayoutParams.
        LayoutParams p = (LayoutParams) viewSuggestionsParent.getLayoutParams();
        int top = Utils.getPixelsFromDps(iContext, 4);
        // The bottom margin keeps the words above the progress line. For example, a 2px line, a
        // 3px margin and 1.5dp at density 2 (3px) give 8px; the cast truncates only the final sum.
        int bottom = (int) (iContext.getResources().getDimension(R.dimen.ginger_sdk_candidate_progress_line_height)
                + iContext.getResources().getDimension(R.dimen.ginger_sdk_candidate_progress_line_bottom_margin)
                + Utils.getPixelsFromDps(iContext, 1.5f));
        p.setMargins(0, top, 0, bottom);

        viewDownloadWPParent = (ViewGroup) iViewPanel.findViewById(R.id.viewDownloadWPParent);

        downloadWPText = (TextView) iViewPanel.findViewById(R.id.downloadWPText);
        downloadWPText.setTextColor(kbProps.getColor("keyMainHintColor"));
        downloadWPText.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

        downloadWPButton = (TextView) iViewPanel.findViewById(R.id.downloadWPButton);

        ViewUtils.setBackground(iViewPanel.findViewById(R.id.imageBackgroundWp), "correction_panel_background", kbProps);
        ViewUtils.setBackground(iViewPanel.findViewById(R.id.viewBackground), "correction_panel_background", kbProps);

        // The action bar must exist before the rotator is created, because the rotator's panel
        // callback reads iAB.
        addActionBarPanel();

        initPanelRotator();

        iPanelRotator.restartTouchVars();
    }

    /**
     * Forwards the new width and height to the rotator only when the bounds changed; the rotator
     * was created with a size of 0 by 0.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed)
        {
            int width = right - left;
            int height = bottom - top;

            if (iPanelRotator != null)
            {
                iPanelRotator.updateSize(width, height);
            }
        }
    }

    /**
     * Set the service the picked suggestions are sent to.
     *
     * @param service {@link LatinIME}.
     */
    @Override
    public void setService(LatinIME service)
    {
        iService = service;
    }

    /**
     * Always fills exactly three slots. For example, two suggestions fill slots 0 and 1 and leave
     * slot 2 empty, while extra entries stay in the list but are not shown. A null list clears the
     * current list and empties all three slots.
     */
    @Override
    public void setSuggestions(List<CharSequence> aSuggestions, boolean completions, boolean typedWordValid,
                               boolean haveMinimalSuggestion)
    {
        if (aSuggestions != null)
        {
            this.iSuggestions = aSuggestions;
        } else
            iSuggestions.clear();

        final int size = iSuggestions.size();
        for (int i = 0; i < 3; i++)
        {
            if (i < size)
            {
                // The slots take a String, so each CharSequence is converted here.
                setSuggestion(i, iSuggestions.get(i).toString());
            } else
            {
                setSuggestion(i, null);
            }
        }

        // postInvalidate queues the redraw, so this also works when called off the UI thread.
        viewSuggestionsParent.postInvalidate();
    }

    /**
     * A slot given null text gets no click listener, so tapping an empty slot commits nothing;
     * index and text are captured in the listener at the time it is set.
     */
    private void setSuggestion(final int index, final String text)
    {
        final WordPredictionView.WordView word = viewSuggestionsParent.getWord(index);
        word.setText(text);
        word.setOnClickListener(text != null ? new OnClickListener()
        {
            public void onClick(View v)
            {
                commitSuggestion(index, text);
            }
        } : null);
    }

    @Override
    public List<CharSequence> getSuggestions()
    {
        return iSuggestions;
    }

    /**
     * Removes the child views of the prediction row and empties the suggestion list, which is the
     * caller's list when one was passed in.
     */
    @Override
    public void clear()
    {
        removeAllSuggestions();
    }

    /**
     * This view has no add-to-dictionary hint: showing one does nothing, and the two queries below
     * always report that none is shown.
     */
    @Override
    public void showAddToDictionaryHint(CharSequence word)
    {
    }

    @Override
    public boolean dismissAddToDictionaryHint()
    {
        return false;
    }

    @Override
    public boolean isShowingAddToDictionaryHint()
    {
        return false;
    }

    private void removeAllSuggestions()
    {
        viewSuggestionsParent.removeAllViews();
        iSuggestions.clear();
    }

    /**
     * Passes the slot index and the word to the service; iService must already have been set by
     * setService.
     */
    private void commitSuggestion(int aSelectedIndex, String aText)
    {
        iService.pickSuggestionManually(aSelectedIndex, aText, null);
    }

    /**
     * Show default word predication.
     *
     * @param aShow - true/false.
     */
    public void showDefaultWP(boolean aShow, String aLang, boolean isDownloading)
    {
        // Sets the row visible at once; the posted tasks below may hide it again. With a
        // dictionary not yet on disk, the progress text appears only when a download is running
        // and the network is connected, and the retry button appears otherwise. When the
        // dictionary exists or the language has none, the download area is removed.
        if (aShow)
        {
            setWordPredicationVisibility(View.VISIBLE);
            if (DictionaryDownloadManager.doesLanguageHaveDictionary(aLang))
            {
                if (!DictionaryDownloadManager.dictionaryExists(iContext, aLang))
                {
                    if (DBG)
                    {
                        Log.d(TAG, "show default downloading message");
                    }
                    boolean isConnected = NetworkUtils.isConnected(getContext());
                    if (isDownloading && isConnected)
                    {
                        showDownloadWPStart();
                    } else
                    {
                        showWPDownloadStop(aLang);
                    }
                } else
                {
                    removeWPDownload();
                }
            } else
            {
                removeWPDownload();
            }
        } else
        {
            // Hides the row immediately and posts removal of the download area.
            setWordPredicationVisibility(View.GONE);
            removeWPDownload();
        }
    }

    private void setWordPredicationVisibility(int visibility)
    {
        viewSuggestionsParent.setVisibility(visibility);
    }

    /**
     * Only changes the panel's visibility; unlike turnOnWP, it leaves isWPOn unchanged.
     */
    private void showWPPanel(boolean aShow)
    {
        iViewPanel.setVisibility(aShow ? VISIBLE : GONE);
    }

    /**
     * Turn on/off WP.
     *
     * @param aTurnOn - true/false.
     */
    public void turnOnWP(boolean aTurnOn)
    {
        // The null check lets this run safely even when no panel has been set.
        this.isWPOn = aTurnOn;
        if (iViewPanel != null)
        {
            iViewPanel.setVisibility(aTurnOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show download WP start.
     */
    public void showDownloadWPStart()
    {
        // Posted to this view's message queue, so the views change on the UI thread.
        post(new Runnable()
        {
            public void run()
            {
                setWordPredicationVisibility(GONE);
                downloadWPButton.setVisibility(View.GONE);
                downloadWPText.setVisibility(View.VISIBLE);

                // Sizes come from the last measure pass of the central view and of this view, and
                // are 0 if neither has been measured yet.
                final int width = iViewPanel.findViewById(R.id.viewCenteral).getMeasuredWidth();
                final int height = getMeasuredHeight();
                downloadWPText.setWidth(width);
                downloadWPText.setHeight(height);
                // The same 2dp is applied on every side.
                final int pedding = Utils.getPixelsFromDps(getContext(), 2);
                downloadWPText.setPadding(pedding, pedding, pedding, pedding);
                downloadWPText.setText(R.string.download_wp_dictionary);

                viewDownloadWPParent.setVisibility(View.VISIBLE);
                // Starts the dot loop only if it is not already running.
                showDownloadWPStartAnimation(true);
            }
        });
    }

    /**
     * This call is in UI Thread.
     *
     * @param aShow - true to start the dots animation, false to stop it.
     */
    private void showDownloadWPStartAnimation(boolean aShow)
    {
        // Starting only sets the flag and runs the first tick when it was clear. Stopping clears
        // the flag and removes every pending callback on mHandler, so the next tick never runs.
        if (aShow)
        {
            if (!downloadWPTextAnimationFlag)
            {
                downloadWPTextAnimationFlag = true;
                updateDownloadWPAnimation();
            }
        } else
        {
            downloadWPTextAnimationFlag = false;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * This call is in UI Thread.
     */
    private void updateDownloadWPAnimation()
    {
        // Without the text view, the animation is stopped rather than scheduled again.
        if (downloadWPText == null)
        {
            showDownloadWPStartAnimation(false);
            return;
        }

        final String getCurrentText = downloadWPText.getText().toString();
        String setText;
        // Rotates the three dots in place, one step per tick: "X.  " becomes "X.. ", then "X...",
        // then back to "X.  ". "..." is tested first because the later patterns cannot match it.
        // Text with none of the patterns stays unchanged while the loop keeps running.
        if (getCurrentText.contains("..."))
        {
            setText = getCurrentText.replace("...", ".  ");
        } else if (getCurrentText.contains(".. "))
        {
            setText = getCurrentText.replace(".. ", "...");
        } else if (getCurrentText.contains(".  "))
        {
            setText = getCurrentText.replace(".  ", ".. ");
        } else
        {
            setText = getCurrentText;
        }

        if (DBG)
        {
            Log.d(TAG, "Current WP text: " + setText);
        }

        downloadWPText.setText(setText);

        // Each tick schedules the next one TEXT_ANIMATION_DELAY ms later only while the flag is
        // set.
        if (downloadWPTextAnimationFlag)
        {
            mHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    updateDownloadWPAnimation();
                }
            }, TEXT_ANIMATION_DELAY);
        }
    }

    /**
     * Posted like the other state changes; it restores the row, empties the text, hides the
     * download area and stops the dot loop.
     */
    public void removeWPDownload()
    {
        post(new Runnable()
        {
            public void run()
            {
                setWordPredicationVisibility(VISIBLE);
                downloadWPText.setText("");
                viewDownloadWPParent.setVisibility(View.GONE);
                showDownloadWPStartAnimation(false);
            }
        });
    }

    /**
     * Show WP download stop.
     *
     * @param aLang - Language. (i.e. - en_US).
     */
    public void showWPDownloadStop(final String aLang)
    {
        // Posted to the UI thread; it hides the row and the progress text, stops the dots and then
        // shows the retry button.
        post(new Runnable()
        {
            public void run()
            {
                setWordPredicationVisibility(View.GONE);
                downloadWPText.setVisibility(View.GONE);
                showDownloadWPStartAnimation(false);

                // The theme is read again here, so the button's colors follow the theme selected
                // when this task runs.
                KBThemeProps kbProps = getProps();
                ViewUtils.setBackgroundStates(downloadWPButton, "word_prediction_primary_normal", "word_prediction_primary_pressed", kbProps);

                downloadWPButton.setTextColor(kbProps.getColor("keyMainTextColor"));
                downloadWPButton.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));
                String text1 = iContext.getString(R.string.download_wp_retry_p1);
                String text2 = iContext.getString(R.string.download_wp_retry_p2);

                int color1 = kbProps.getColor("keyMainHintColor");

                // The mask drops the alpha byte and %06X pads to six uppercase hex digits. For
                // example, 0xFF336699 gives "#336699" and 0xFF000000 gives "#000000".
                String hexColor1 = String.format("#%06X", (0xFFFFFF & color1));

                int color2 = kbProps.getColor("keyMainTextColor");

                String hexColor2 = String.format("#%06X", (0xFFFFFF & color2));

                // The two retry strings are joined with a space into HTML, colored with the hint
                // color and the key text color; Html.fromHtml turns this into styled text.
                String downloadText = "<font color=" + hexColor1 + ">" + text1 + "</font> ";
                downloadText += "<font color=" + hexColor2 + ">" + text2 + "</font>";

                if (DBG)
                {
                    Log.d(TAG, downloadText);
                }

                downloadWPButton.setText(Html.fromHtml(downloadText));
                final int width = iViewPanel.findViewById(R.id.viewCenteral).getMeasuredWidth();

                final int height = getMeasuredHeight();
                downloadWPButton.setWidth(width);
                downloadWPButton.setHeight(height);
                final int pedding = Utils.getPixelsFromDps(getContext(), 2);
                downloadWPButton.setPadding(pedding, pedding, pedding, pedding);
                downloadWPButton.setVisibility(View.VISIBLE);
                viewDownloadWPParent.setVisibility(VISIBLE);
                downloadWPButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (DBG)
                        {
                            Log.d(TAG, "downloadWPButton");
                        }
                        // Offline, a tap only shows a toast. Online, it logs an analytics event,
                        // broadcasts the download action with the language in the "language" extra
                        // and switches to the progress state.
                        boolean isConnected = NetworkUtils.isConnected(getContext());
                        if (!isConnected)
                        {
                            ToastCentered.makeText(getContext(), R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
                        } else
                        {
                            GingerAnalytics.getInstance().sendEvent(GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY, "Download Retry by User", "", 0L);
                            Intent intentSelection = new Intent("org.draterio.pckeyboard.download_language");
                            intentSelection.putExtra("language", aLang);
                            iContext.sendBroadcast(intentSelection);
                            showDownloadWPStart();
                        }

                    }
                });
            }
        });
    }

    /**
     * Add Action Bar to Candidates View.
     */
    private void addActionBarPanel()
    {
        if (iAB == null)
        {
            iAB = new GingerABCandidateView(getContext(), iCommandHandler, new GingerABCandidateView.GingerABViewInterface()
            {
                @Override
                public void openRephrase()
                {
                    GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
                    if (adaptor != null)
                    {
                        adaptor.openRephrase();
                    }
                }

                @Override
                public int getSelectionStartText()
                {
                    GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
                    // The adapter is only checked for presence; the selection offsets come from
                    // KeyboardController, and 0 is returned when there is no adapter.
                    return adaptor != null ? KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart() : 0;
                }

                @Override
                public int getSelectionEndText()
                {
                    GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
                    return adaptor != null ? KeyboardController.getInstance().getUpdateSelectionParams().getNewSelEnd() : 0;
                }

                @Override
                public int getParentWidth()
                {
                    return DefaultWPCandidateView.this.getWidth();
                }

                @Override
                public int getParentHeight()
                {
                    return DefaultWPCandidateView.this.getHeight();
                }

                @Override
                public IBinder getDialogToken()
                {
                    GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
                    // Dialogs get the window token of the adapter's input view, or null when there
                    // is no adapter.
                    return adaptor != null ? adaptor.getInputView().getWindowToken() : null;
                }

                @Override
                public String getCurrentPackage()
                {
                    // Returns the focused editor's package, or null when either the adapter or its
                    // EditorInfo is missing.
                    GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
                    if (adaptor != null)
                    {
                        EditorInfo editorInfo = adaptor.getCurrentInputEditorInfo();
                        if (editorInfo != null)
                        {
                            return editorInfo.packageName;
                        }
                    }
                    return null;
                }

                @Override
                public String getCurrentEditorId()
                {
                    GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
                    return adaptor != null ? adaptor.getEditorId() : "";
                }

                @Override
                public boolean isCorrectionBtnShown()
                {
                    return false;
                }
            }, false);

            // The action bar is attached after iViewPanel and then hidden, so a new view starts
            // with the prediction panel showing.
            if (iCandidateViewContainer != null)
            {
                iCandidateViewContainer.addView(iAB);
            }

            iAB.addCPMargin(false);
            setVisibilityActionBar(false);
        }
    }

    /**
     * Change Action Bar visibility.
     *
     * @param aVisibile - true to show the Action Bar, false to hide it.
     */
    @SuppressLint("NewApi")
    public void setVisibilityActionBar(boolean aVisibile)
    {

        // Null-safe: it does nothing before the action bar exists.
        if (DBG)
        {
            Log.d("ActionBar", "setVisibilityActionBar: " + aVisibile);
        }
        if (iAB != null)
        {
            iAB.setVisibility(aVisibile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enable/Disable Action Bar.
     *
     * @param aIsActionBarEnabled - true - ActionBar enabled, false - otherwise (Action Bar never shown).
     */
    public void setActionBarEnabled(boolean aIsActionBarEnabled)
    {
        // Disabling hides the action bar at once; enabling does not show it, which is left to the
        // next selection check.
        isActionBarEnabled = aIsActionBarEnabled;

        if (!isActionBarEnabled)
        {
            setVisibilityActionBar(false);
        }
    }

    public void resetActionBar()
    {
        if (iAB != null)
        {
            iAB.reset();
        }
    }

    public void resetActionBarApp(String aKnowApp)
    {
        if (iAB != null)
        {
            iAB.resetApp(aKnowApp);
        }
    }

    public void checkForActionBarOnSelection(int aNewSelStart)
    {
        if (DBG)
        {
            Log.i("ActionBar", "checkForActionBarOnSelection");
        }
        // Does nothing when there is no action bar, when it is disabled or when the adapter is
        // missing.
        if (iAB == null || !isActionBarEnabled)
        {
            return;
        }

        final GingerLatinIMEAdapter adaptor = GingerLatinIMEAdapter.getInstance();
        if (adaptor == null)
        {
            return;
        }

        // Show the word prediction panel unless the cursor is at the start, the last key was Enter (10)
        // or the Action Bar asks to stay visible
        if (aNewSelStart > 0 && isWPOn && (adaptor.getLastKeyPressed() != 10)
                && !iAB.isAppPressedAfterSearch(aNewSelStart))
        {
            setVisibilityActionBar(false);
            showWPPanel(true);

        } else
        {
            if (DBG)
            {
                Log.e("ActionBar", "showActionBar on index 0");
            }

            showActionBar();
        }
    }

    public void showActionBar()
    {
        if (DBG)
        {
            Log.d("ActionBar", "showActionBar");
        }

        // Hides iViewPanel and not just the row, so the download area is hidden too; isWPOn is
        // left unchanged.
        showWPPanel(false);
        setVisibilityActionBar(true);
    }

    /**
     * On start view event.
     *
     * @param iIsActionBarEnabled - true/false.
     */
    public void onStartInputView(boolean iIsActionBarEnabled)
    {
        // Stores the flag for later checks; when enabled, the action bar runs its own start
        // handling, and when disabled, it is hidden.
        this.isActionBarEnabled = iIsActionBarEnabled;

        if (this.isActionBarEnabled)
        {
            if (iAB != null)
            {
                iAB.onStartInputView();
            }
        } else
        {
            setVisibilityActionBar(false);
        }
    }

    private void initPanelRotator()
    {
        // Created at a size of 0 by 0, which onLayout updates; the panel callback is called each
        // time panels are needed, so it reflects the current visibility.
        iPanelRotator = new PanelRotator(getContext(), 0, 0, new PanelRotator.PanelRotatorInterface()
        {
            @Override
            public ViewGroup[] getMiddleRightLeftPanels()
            {
                return getRotatorPanels();
            }

            @Override
            public void onAnimationFinished(View aView)
            {
            }
        });
    }

    /**
     * Three cases: an enabled action bar that is shown sits in the middle with the prediction
     * panel on the right only if WP is on; an enabled but hidden action bar sits on the left with
     * the prediction panel in the middle; otherwise only the middle is filled. isShown also
     * requires every ancestor to be visible.
     */
    private ViewGroup[] getRotatorPanels()
    {
        // Order: left, middle, right
        final ViewGroup[] returnArray = new ViewGroup[3];

        final ViewGroup middlePanel;
        final ViewGroup leftPanel;
        final ViewGroup rightPanel;

        if (iAB != null && isActionBarEnabled)
        {
            if (iAB.isShown())
            {
                middlePanel = iAB;
                leftPanel = null;
                rightPanel = isWPOn ? iViewPanel : null;
            } else
            {
                leftPanel = iAB;
                middlePanel = iViewPanel;
                rightPanel = null;
            }
            returnArray[0] = leftPanel;
            returnArray[1] = middlePanel;
            returnArray[2] = rightPanel;

            if (DBG)
            {
                Log.d("ActionBar", "left: " + (leftPanel != null ? leftPanel.getClass().getName() : null));
                Log.d("ActionBar", "middle: " + (middlePanel != null ? middlePanel.getClass().getName() : null));
                Log.d("ActionBar", "rightPanel: " + (rightPanel != null ? rightPanel.getClass().getName() : null));
            }
        } else
        {
            leftPanel = null;
            middlePanel = iViewPanel;
            rightPanel = null;

            returnArray[0] = leftPanel;
            returnArray[1] = middlePanel;
            returnArray[2] = rightPanel;

            if (DBG)
            {
                Log.d("ActionBar", "left: " + (leftPanel != null ? leftPanel.getClass().getName() : null));
                Log.d("ActionBar", "middle: " + (middlePanel != null ? middlePanel.getClass().getName() : null));
                Log.d("ActionBar", "rightPanel: " + (rightPanel != null ? rightPanel.getClass().getName() : null));
            }
        }

        return returnArray;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Every touch goes to the rotator, created in the constructor; its return value decides
        // interception here and consumption in onTouchEvent.
        return iPanelRotator.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return iPanelRotator.onTouchEvent(event);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Before becoming visible, the choice between the action bar and the prediction panel is
        // recomputed from the current selection start, if the keyboard controller exists.
        if (visibility == VISIBLE && KeyboardController.isCreated())
        {
            checkForActionBarOnSelection(KeyboardController.getInstance().getUpdateSelectionParams().getNewSelStart());
        }

        super.setVisibility(visibility);
    }

    /**
     * The primary slot uses the medium typeface and the primary theme drawables, while the
     * secondary slots use the regular typeface and secondary drawables.
     */
    private void setWordsStyle()
    {
        KBThemeProps kbProps = getProps();

        viewSuggestionsParent.setWordStylePrimary(getWordStylePrimery(kbProps));
        viewSuggestionsParent.setWordStyleSecondary(getWordStyleSecondary(kbProps));
    }

    private WordPredictionView.WordStyle getWordStylePrimery(KBThemeProps kbProps)
    {
        final WordPredictionView.WordStyle style = new WordPredictionView.WordStyle();
        style.paint = new TextPaint();
        style.paint.setColor(kbProps.getColor("wpPrimaryTextColor"));
        style.paint.setStyle(Paint.Style.FILL);
        style.paint.setTextAlign(Paint.Align.CENTER);
        style.paint.setAntiAlias(true);
        style.paint.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

        getContext().getResources();

        style.backgroundNormal = kbProps.getDrawable("word_prediction_primary_normal", getContext());
        style.backgroundPressed = kbProps.getDrawable("word_prediction_primary_pressed", getContext());
        // A missing alpha key falls back to 255, which means fully opaque.
        style.alphaNormal = kbProps.optInt("keyAlpha", 255);
        style.alphaPressed = kbProps.optInt("keyPressedAlpha", 255);

        return style;
    }

    private WordPredictionView.WordStyle getWordStyleSecondary(KBThemeProps kbProps)
    {
        final WordPredictionView.WordStyle style = new WordPredictionView.WordStyle();
        style.paint = new TextPaint();
        style.paint.setColor(kbProps.getColor("wpSecondaryTextColor"));

        style.paint.setStyle(Paint.Style.FILL);
        style.paint.setTextAlign(Paint.Align.CENTER);
        style.paint.setAntiAlias(true);

        style.paint.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));

        getContext().getResources();

        style.backgroundNormal = kbProps.getDrawable("word_prediction_secondary_normal", getContext());
        style.backgroundPressed = kbProps.getDrawable("word_prediction_secondary_pressed", getContext());
        // Both styles share the same theme alpha keys, so the normal and pressed opacity is the
        // same for primary and secondary words.
        style.alphaNormal = kbProps.optInt("keyAlpha", 255);
        style.alphaPressed = kbProps.optInt("keyPressedAlpha", 255);

        return style;
    }

    /**
     * Called from the constructor, from setWordsStyle and from the retry-button setup, so the
     * colors there follow whichever theme is selected at that moment.
     */
    private KBThemeProps getProps()
    {
        // always get the current keyboard theme
        return ThemeProvider.getSelectedKeyboardThemeProps(getContext(), true);
    }

}
