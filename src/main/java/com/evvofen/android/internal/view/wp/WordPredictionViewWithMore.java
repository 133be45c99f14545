/*
 * Shows a popup of extra word predictions when a word in the prediction strip is long-pressed. The
 * long-press handler asks WPHelper for up to MORE_SUGGESTIONS_MAX_COUNT predictions of the stored
 * predicted text, and the result comes back through a listener. That listener posts to the UI
 * thread, where the returned list is cut down and either laid out as a grid of GingerPopupMenu
 * rows or replaced by a single "no more suggestions" item. Picking an item either commits the
 * suggestion through the linked GingerWPCandidateView or, for the remove row, disables the
 * long-pressed suggestion and asks for a fresh prediction. Dismissing the popup reports the
 * primary strip word and the chosen text as a BI event.
 */
package com.evvofen.android.internal.view.wp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.evvofen.android.bi.BIEvents;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;
import com.evvofen.android.internal.widget.GingerPopupMenu;
import com.evvofen.android.internal.wp.PredictResult;
import com.evvofen.android.internal.wp.WPConnector;
import com.evvofen.android.internal.wp.WPHelper;

import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;

public class WordPredictionViewWithMore extends WordPredictionView {
    private static final String TAG = WordPredictionViewWithMore.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Receives committed suggestions and re-prediction requests; while it is null, selecting a
     * popup item does nothing.
     */
    private GingerWPCandidateView iGingerWPCandidateView = null;
    /**
     * Text sent to WPHelper.predict on long press; setPredictedText should run before a long
     * press, or the request uses whatever value was stored last.
     */
    private String iPredictedText;
    private static final int MORE_SUGGESTIONS_MAX_COUNT = 13;
    /**
     * Replaced by a new instance on every popup open, so the getter always returns the most
     * recently built menu.
     */
    private GingerPopupMenu iGingerPopupMenu;
    /**
     * When true, predictions use the email field context, no leading results are skipped, and rows
     * get email-provider icons.
     */
    private boolean iIsPredictEmail = false;
    private PredictionContext iPredictionContextEmail;
    /**
     * Text of the committed suggestion for the dismiss BI event; reset to an empty string on each
     * popup open, so a dismissal with no pick reports "not selected".
     */
    private String iTextSelectedForBi;

    public WordPredictionViewWithMore(Context aContext) {
        super(aContext);
    }

    public WordPredictionViewWithMore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordPredictionViewWithMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // Built once here and reused for every email-mode prediction request.
        iPredictionContextEmail = new PredictionContext(FieldType.Email);

    }

    public void setWPCandidateView(GingerWPCandidateView aGingerWPCandidateView) {
        iGingerWPCandidateView = aGingerWPCandidateView;
    }

    public void setPredictedText(String aText) {
        this.iPredictedText = aText;
    }

    public GingerPopupMenu getGingerPopupMenu() {
        return iGingerPopupMenu;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes all touches while the popup is up, so the strip underneath cannot react to
        // them.
        if (iGingerPopupMenu != null && iGingerPopupMenu.isShowing()) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }

    @Override
    protected boolean onWordLongClick(final ISuggestion fSelectedSuggestion) {
        super.onWordLongClick(fSelectedSuggestion);

        boolean showedMoreSuggestionsPopup = false;
        // Returns true as soon as a request is sent, even though the popup only appears later when
        // the asynchronous result arrives.
        if (getShowMoreSuggestionsDialog()) {
            showedMoreSuggestionsPopup = true;

            WPConnector.OnGetSuggestionsListener onGetSuggestionsListener = new WPConnector.OnGetSuggestionsListener() {
                @Override
                public void onGetSuggestions(final PredictResult aPredictResult) {
                    // The listener may be called off the UI thread, so the popup work is posted to
                    // this view's handler; the current selection is dismissed before the popup is
                    // built.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            dismissCurrentWordSelection();
                            showMoreSuggestions(aPredictResult, fSelectedSuggestion);
                        }
                    });
                }
            };

            if (iIsPredictEmail) {
                WPHelper.predict(getContext(), iPredictedText, MORE_SUGGESTIONS_MAX_COUNT, iPredictionContextEmail, onGetSuggestionsListener);
            } else {
                WPHelper.predict(getContext(), iPredictedText, MORE_SUGGESTIONS_MAX_COUNT, onGetSuggestionsListener);
            }
        }

        return showedMoreSuggestionsPopup;
    }

    private void showMoreSuggestions(final PredictResult aPredictResult, final ISuggestion aSuggestionForDeleteWord) {
        // Outside email mode the first three results are skipped; with 13 returned, items 3 to 12
        // (ten items) are offered.
        int showSuggestionsFrom;
        if (iIsPredictEmail) {
            showSuggestionsFrom = 0;
        } else {
            showSuggestionsFrom = 3;
        }

        // If nothing is left after skipping, for example exactly three results in normal mode, a
        // single-item notice popup is shown instead.
        if (aPredictResult.suggestions().size() <= showSuggestionsFrom) {
            showNoMoreSuggestionDialog();
        } else {
            String all = "";

            ArrayList<ISuggestion> suggestions = new ArrayList<>();

            for (int i = showSuggestionsFrom; i < aPredictResult.suggestions().size(); i++) {
                ISuggestion suggestion = aPredictResult.suggestions().get(i);
                suggestions.add(suggestion);
                all += suggestion.text().toString() + "\n";
            }

            // The delete suggestion is the word that was long-pressed; its identity is used later
            // to tell the remove row apart from ordinary items.
            openMoreSuggestionsPopup(suggestions, aPredictResult.lastToken(), aPredictResult.predictionMode(), aSuggestionForDeleteWord);
        }

    }

    private void openMoreSuggestionsPopup(ArrayList<ISuggestion> aSuggestions, final String aLastToken,
                                          final PredictionMode aPredictionMode, final ISuggestion aISuggestionForDeleteWord) {

        iTextSelectedForBi = "";
        // Dimension resources are cast to int, so fractional pixel values are truncated.
        int itemPadding = (int) getResources().getDimension(R.dimen.popup_menu_lbl_padding);
        int sidesPadding = (int) getResources().getDimension(R.dimen.popup_menu_sides_padding);
        int topDownPadding = (int) getResources().getDimension(R.dimen.popup_menu_top_down_padding);

        iGingerPopupMenu = new GingerPopupMenu(getContext());

        iGingerPopupMenu.setOnGingerPopupMenuListener(new GingerPopupMenu.GingerPopupMenuListener() {
            @Override
            public void onItemSelected(View aView, GingerPopupMenu.ItemData itemData) {
                // Every item tag is an ISuggestion, including the remove row, whose tag is the
                // long-pressed suggestion object itself.
                ISuggestion suggestion = (ISuggestion) itemData.tag;
                if (iGingerWPCandidateView != null) {
                    // Compared by reference, so only the remove row matches, not a regular item
                    // that happens to have the same text.
                    if (suggestion == aISuggestionForDeleteWord) {
                        WPConnector.getInstance().disableSuggestion(aISuggestionForDeleteWord);
                        BIEvents.sendDictionaryModification("Remove", suggestion.text(),
                                KeyboardController.getInstance().getInputLanguageParams().getInputLanguage(),
                                aISuggestionForDeleteWord.fromPersonalVocab() ? "Personal" : "Global");

                        // Re-runs prediction so the strip updates now that the removed word is
                        // disabled.
                        iGingerWPCandidateView.recallPredict();
                    } else {

                        iTextSelectedForBi = suggestion.text().toString();
                        // Index 0 and the literal arguments are passed unchanged for every popup
                        // pick; the token and mode come from the prediction result that built this
                        // popup.
                        iGingerWPCandidateView.commitSuggestionWithLogic(0, suggestion.text(),
                                aLastToken, aPredictionMode, suggestion.suggestionTypeForBi(), false, suggestion.isUserTextFallback(),
                                suggestion.fromPersonalVocab(),
                                suggestion.isEmoji(),
                                "normal");
                    }
                }
            }
        });

        iGingerPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                String primaryText = "";

                // Uses the first word flagged primary; if none is flagged, an empty string is
                // reported.
                for (int i = 0; i < iWords.length; i++) {
                    if (iWords[i].isPrimery()) {
                        primaryText = iWords[i].getOrigText();
                        break;
                    }
                }
                // The last argument is true only when an item was committed; the remove row never
                // sets the selected text.
                BIEvents.sendLongTapOnPredictedWord(getContext(), primaryText, iTextSelectedForBi, !Utils.isEmpty(iTextSelectedForBi));
            }
        });


        if (iKbProps.isDark()) {
            iGingerPopupMenu.setItemSelectedBackgroundColor(0x66ffffff);
            iGingerPopupMenu.setItemTextColor(android.graphics.Color.WHITE);
        } else {

            iGingerPopupMenu.setItemSelectedBackgroundColor(0x4c000000);
            iGingerPopupMenu.setItemTextColor(0xb2000000);
        }
        iGingerPopupMenu.setContainerElevation((int) getContext().getResources().
                getDimension(R.dimen.ginger_popup_menu_container_elevation_size));
        iGingerPopupMenu.setItemVerticalMargin(0);

        iGingerPopupMenu.setItemHorizontalMargin(Utils.getPixelsFromDps(getContext(), 4));
        iGingerPopupMenu.setItemHorizontalPadding(itemPadding);
        iGingerPopupMenu.setItemVerticalPadding(itemPadding);
        iGingerPopupMenu.setiItemCornerRadius((int) getContext().getResources().
                getDimension(R.dimen.ginger_popup_menu_item_default_corners_raduis_size));

        iGingerPopupMenu.setContainerBackgroundColor(iKbProps.getColor("emojisTopPanel"));
        iGingerPopupMenu.setContainerPadding(sidesPadding, topDownPadding);
        // Makes the popup at least as wide as the screen minus 16 dp.
        iGingerPopupMenu.setPopupMinimumWidth(ViewUtils.getScreenWidth(getContext()) - getPixelsFromDps(16));
        iGingerPopupMenu.setItemTextSize(17);

        // The email layout has no remove row, so a long-pressed suggestion is not offered for
        // deletion there.
        if (iIsPredictEmail) {
            iGingerPopupMenu.setItems(getMatrixDataForEmail(aSuggestions));
        } else {
            iGingerPopupMenu.setItems(getMatrixData(aSuggestions, aISuggestionForDeleteWord));
        }

        iGingerPopupMenu.setFocusable(true);
        iGingerPopupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Anchored to this view and shifted 4 dp upward.
        iGingerPopupMenu.show(this, 0, -Utils.getPixelsFromDps(getContext(), 4));
    }

    /**
     * Builds rows for the popup grid: an optional remove row first, then suggestions in rows of
     * three (portrait) or four (landscape). Portrait with a remove row and ten suggestions gives
     * five rows: remove, 0–2, 3–5, 6–8, 9.
     */
    private ArrayList<ArrayList<GingerPopupMenu.ItemData>> getMatrixData(ArrayList<ISuggestion> aSuggestions,
                                                                         ISuggestion aISuggestionForDeleteWord) {
        ArrayList<ArrayList<GingerPopupMenu.ItemData>> namesMatrix = new ArrayList<>();
        ArrayList<GingerPopupMenu.ItemData> array;


        if (aISuggestionForDeleteWord != null) {
            array = new ArrayList<>(1);
            GingerPopupMenu.ItemData itemData = new GingerPopupMenu.ItemData();

            String deleteText = getContext().getString(R.string.remove_word_in_ginger_popup_string);
            // The placeholder token in the string resource is replaced with the suggestion text.
            deleteText = deleteText.replace("WORD-TO-DELETE", aISuggestionForDeleteWord.text().toString());

            itemData.text = deleteText;
            itemData.tag = aISuggestionForDeleteWord;
            itemData.underlineStyle = true;


            array.add(itemData);
            namesMatrix.add(array);
        }


        int colCountLimit;

        if (Utils.isLandsacpeMode(getContext())) {
            colCountLimit = 4;
        } else {
            colCountLimit = 3;
        }

        // The first loop pass always creates a row, because 0 % colCountLimit is 0, so array is
        // never null when items are added.
        array = null;

        for (int i = 0; i < aSuggestions.size(); i++) {

            if (i % colCountLimit == 0) {
                array = new ArrayList<>();
                // The check runs only when a new row is about to start, so landscape keeps at most
                // two rows in total. With a remove row that leaves four suggestions; without one,
                // i reaches 8 with two rows filled, and the list returns after eight suggestions.
                if (namesMatrix.size() == 2 && Utils.isLandsacpeMode(getContext())) {
                    return namesMatrix;
                }
                namesMatrix.add(array);
            }

            GingerPopupMenu.ItemData itemData = new GingerPopupMenu.ItemData();
            itemData.text = aSuggestions.get(i).text().toString();
            itemData.tag = aSuggestions.get(i);

            array.add(itemData);
        }

        return namesMatrix;
    }

    /**
     * Wraps one text in a single-row, single-item matrix for the notice popup.
     */
    private ArrayList<ArrayList<GingerPopupMenu.ItemData>> getMatrixDataForNoResult(String aText) {
        ArrayList<ArrayList<GingerPopupMenu.ItemData>> namesMatrix = new ArrayList<>();
        ArrayList<GingerPopupMenu.ItemData> array = new ArrayList<>();
        GingerPopupMenu.ItemData itemData = new GingerPopupMenu.ItemData();
        itemData.text = aText;
        array.add(itemData);

        namesMatrix.add(array);

        return namesMatrix;
    }

    /**
     * Puts each email suggestion on its own row with an icon, left-aligned. Rows are capped at
     * five, so any suggestions after the fifth are dropped.
     */
    private ArrayList<ArrayList<GingerPopupMenu.ItemData>> getMatrixDataForEmail(ArrayList<ISuggestion> aSuggestions) {
        ArrayList<ArrayList<GingerPopupMenu.ItemData>> namesMatrix = new ArrayList<>();

        for (int i = 0; i < aSuggestions.size(); i++) {
            // Each row is sized for the whole list but only ever holds one item.
            ArrayList<GingerPopupMenu.ItemData> array = new ArrayList<>(aSuggestions.size());
            if (namesMatrix.size() == 5) {
                break;
            }
            namesMatrix.add(array);


            GingerPopupMenu.ItemData itemData = new GingerPopupMenu.ItemData();
            itemData.text = aSuggestions.get(i).text().toString();
            itemData.tag = aSuggestions.get(i);
            itemData.imageWithTextStyle = true;
            itemData.imageResId = getEmailIconFromName(itemData.text);
            itemData.itemGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            array.add(itemData);
        }


        return namesMatrix;
    }


    private void showNoMoreSuggestionDialog() {
        int padding = Utils.getPixelsFromDps(getContext(), 8);
        iGingerPopupMenu = new GingerPopupMenu(getContext());

        if (iKbProps.isDark()) {
            iGingerPopupMenu.setItemTextColor(android.graphics.Color.WHITE);
        } else {
            iGingerPopupMenu.setItemTextColor(0xb2000000);
        }
        iGingerPopupMenu.setContainerPadding(0, 0);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.clear();
        // The notice text is fixed English, not taken from string resources.
        arrayList.add("No more suggestions available");
        iGingerPopupMenu.setItemVerticalPadding(padding);
        iGingerPopupMenu.setItemHorizontalPadding(padding);
        iGingerPopupMenu.setiItemCornerRadius((int) getContext().getResources().
                getDimension(R.dimen.ginger_popup_menu_item_default_corners_raduis_size));

        iGingerPopupMenu.setContainerBackgroundColor(iKbProps.getColor("emojisTopPanel"));

        iGingerPopupMenu.setItemTextSize(18);

        iGingerPopupMenu.setItems(getMatrixDataForNoResult(arrayList.get(0)));
        iGingerPopupMenu.setContainerElevation((int) getContext().getResources().
                getDimension(R.dimen.ginger_popup_menu_container_elevation_size));


        iGingerPopupMenu.setFocusable(true);
        iGingerPopupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        iGingerPopupMenu.show(this, 0, -Utils.getPixelsFromDps(getContext(), 4));
    }

    private int getEmailIconFromName(String aText) {
        if (aText == null) {
            aText = "";
        }
        aText = aText.toLowerCase();

        return aText.contains("@gmail") ? R.drawable.email_icon_gmail :

                aText.contains("@yahoo") ? R.drawable.email_icon_yahoo :

                        aText.contains("@outlook") || aText.contains("@hotmail") ? R.drawable.email_icon_outlook_hotmail :

                                aText.contains("@mail.ru") ? R.drawable.email_icon_mail_ru :

                                        aText.contains("@aol") ? R.drawable.email_icon_aol :

                                                aText.contains("@naver") ? R.drawable.email_icon_mail_naver :

                                                        aText.contains("@libero") ? R.drawable.email_icon_mail_libero :

                                                                aText.contains("@yandex") ? R.drawable.email_icon_mail_yandex :

                                                                        aText.contains("@qq") ? R.drawable.email_icon_mail_qq :

                                                                                aText.contains("@icloud") ? R.drawable.email_icon_mail_icloud :

                                                                                        aText.contains("@walla") ? R.drawable.email_icon_mail_walla :
                                                                                                iKbProps.isDark() ? R.drawable.email_icon_default_white : R.drawable.email_icon_default_black;
    }
}
