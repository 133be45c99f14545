/*
 * Draws a row of word-suggestion slots as one custom view: three slots with the middle one
 * primary, or one primary slot in email mode. Each inner WordView is a rectangle that stores its
 * text, press and highlight state, click listener and suggestion. onLayout and setWordsSize split
 * the width into equal slots, and resizing a slot refits its text. Touch events move the pressed
 * state between slots and fire the slot's click listener on release. Long presses use the last
 * touch point to find a slot. The slot rectangles are also exposed in screen coordinates as
 * ViewRefs for automation.
 */
package com.evvofen.android.internal.view.wp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evvofen.android.internal.controller.KeyboardViewsProvider;
import com.evvofen.android.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.android.internal.controller.automation.ViewRef;
import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.Utils;

import ginger.wordPrediction.interfaces.ISuggestion;

import java.util.ArrayList;
import java.util.List;

public class WordPredictionView extends View implements ComponentViewsProvider {

    private static final String TAG = WordPredictionView.class.getSimpleName();
    private static final boolean DBG = false;

    public static final int HIGHLIGHT_ALPAH = 180;
    private static final int PRIMARY_WORD_INDEX = 1;
    private static final int PRIMARY_WORD_INDEX_FOR_EMAIL = 0;
    public static final int WORDS_FIXED_COUNT = 3;
    private static final int WORDS_FIXED_COUNT_FOR_EMAIL = 1;
    private static final float MAX_TEXT_SIZE_DP = 18;
    private static final float MIN_TEXT_SIZE_DP = 6;
    private static final float CHECK_FIT_TO_SIZE_STEP_COUNT = 5;
    private static final float MAX_WORD_LEN_WITHOUT_FIT_TO_SIZE_CALC = 6;
    private static final float WORDS_PADDING_DP = 3;
    private static final float TEXT_PADDING_INSIDE_VIEW_DP = 2;

    /**
     * Slots in left-to-right order, rebuilt by initWordsArray whenever the email mode flips, so
     * references held from getWord become stale after that.
     */
    WordView[] iWords;
    private float iWordsPadding;
    private float iTextPaddingInsideView;
    private float iTopExtraPadding;
    private float iBottomExtraPadding;
    private WordStyle iWordStylePrimery;
    private WordStyle iWordStyleSecondery;
    private TextUtils.TruncateAt iTruncateAt = TextUtils.TruncateAt.MIDDLE;
    private float iMaxTextSize;
    private float iMinTextSize;
    protected KBThemeProps iKbProps;
    private boolean iIsPredictEmail = false;
    private boolean iIsSample;
    private boolean iShowMoreSuggestionsIndicator;
    /**
     * Last touch coordinates from onTouchEvent, read later by the long-click listener, which gets
     * no position of its own.
     */
    private float xCorOnWordPrediction;
    private float yCorOnWordPrediction;
    private Paint i3PointsPaint;

    public WordPredictionView(Context aContext) {
        super(aContext);
        init();
    }

    public WordPredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WordPredictionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setShowMoreSuggestionsIndicator(boolean aShow){
        iShowMoreSuggestionsIndicator = aShow;
    }

    public boolean getShowMoreSuggestionsDialog(){
        return iShowMoreSuggestionsIndicator;
    }
    /**
     * Runs from every constructor. The words array is built before the dp sizes are computed, so
     * anything a WordView reads from this view at construction sees those fields still unset.
     */
    protected void init() {
        i3PointsPaint = new Paint();
        i3PointsPaint.setStyle(Paint.Style.FILL);


        iKbProps = ThemeProvider.getSelectedKeyboardThemeProps(getContext(), true);
        initWordsArray();

        iWordsPadding = getPixelsFromDps(WORDS_PADDING_DP);
        iTextPaddingInsideView = getPixelsFromDps(TEXT_PADDING_INSIDE_VIEW_DP);
        iMaxTextSize = getPixelsFromDps(MAX_TEXT_SIZE_DP);
        iMinTextSize = getPixelsFromDps(MIN_TEXT_SIZE_DP);
        setOnLongClickListener(iOnLongClick);
    }

    /**
     * The primary slot is index 1 (the middle of three) normally, and index 0 in email mode, where
     * only one slot exists.
     */
    private void initWordsArray() {
        iWords = new WordView[getWordsCount()];
        for (int i = 0; i < iWords.length; i++) {
            iWords[i] = new WordView(i);
        }
        int primeryIndex = iIsPredictEmail ? PRIMARY_WORD_INDEX_FOR_EMAIL : PRIMARY_WORD_INDEX;
        iWords[primeryIndex].setIsPrimery(true);
    }

    public int getWordsCount() {
        return iIsPredictEmail ? WORDS_FIXED_COUNT_FOR_EMAIL : WORDS_FIXED_COUNT;
    }

    public void setWordStylePrimary(WordStyle aWordStyle) {
        iWordStylePrimery = aWordStyle;
    }

    public void setWordStyleSecondary(WordStyle aWordStyle) {
        iWordStyleSecondery = aWordStyle;
    }

    public WordStyle getWordStylePrimary() {
        return iWordStylePrimery;
    }


    public WordStyle getWordStyleSecondary() {
        return iWordStyleSecondery;
    }

    public void removeAllViews() {
        //empty impl
    }

    public void setWordsPaddings(float aPaddings) {
        iWordsPadding = aPaddings;
    }

    public void setTextPaddings(float aPaddings) {
        iTextPaddingInsideView = aPaddings;
    }

    public void setTextMaxSize(float aSize) {
        iMaxTextSize = aSize;
    }

    public void setTextMinSize(float aSize) {
        iMinTextSize = aSize;
    }

    public void setTruncateAt(TextUtils.TruncateAt aTruncateAt) {
        iTruncateAt = aTruncateAt;
    }

    /**
     * Only a non-sample view registers itself as the "WordPredictionView" component provider, so
     * previews never replace the live keyboard's entry.
     */
    public void setIsSample(boolean aIsSample){
        iIsSample = aIsSample;
        if(!iIsSample){
            KeyboardViewsProvider.getInstance().setComponentViewsProvider("WordPredictionView", this);
        }
    }

    public void setVerticalExtraPaddings(float aTopPadding, float aBottomPadding) {
        iTopExtraPadding = aTopPadding;
        iBottomExtraPadding = aBottomPadding;
    }

    /**
     * Default styles are created lazily here rather than in init, so styles set before the first
     * draw are kept. getPaint in WordView dereferences them, which makes text fitting before that
     * point depend on a style having been set.
     */
    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);

        if (iWordStylePrimery == null) {
            iWordStylePrimery = getDefaultWordStylePrimery();
        }
        if (iWordStyleSecondery == null) {
            iWordStyleSecondery = getDefaultWordStyleSecondary();
        }
        for (int i = 0; i < (iWords.length); i++) {
            iWords[i].draw(aCanvas);
        }
    }

    /**
     * Asks for 50dp per slot by 20dp, and resolveSize lets an exact or at-most parent spec
     * override either value.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getPixelsFromDps(50 * getWordsCount()), widthMeasureSpec);
        int h = resolveSize(getPixelsFromDps(20), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Slot rectangles are recomputed only when the bounds actually changed, which also triggers
     * text refitting through WordView.set.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            int w = right - left;
            int h = bottom - top;
            setWordsSize(w, h);
        }
    }

    /**
     * DOWN and MOVE mark only the slot under the finger as pressed. UP fires a click only if the
     * finger is still over a slot that was pressed, so dragging off a slot cancels it. Any other
     * action, such as CANCEL, clears every slot. The redraw flag collects whether any slot's state
     * really changed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        xCorOnWordPrediction =x;
        yCorOnWordPrediction =y;

        int eventAction = event.getAction();

        boolean redraw = false;
        for (int i = 0; i < iWords.length; i++) {
            WordView wordView = iWords[i];
            boolean contains = wordView.contains(x, y);

            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    redraw |= wordView.setPressed(contains);
                    break;
                case MotionEvent.ACTION_UP:
                    if (contains && wordView.isPressed()) {
                        onWordClick(wordView, wordView.getWordIndex());
                    }
                    redraw |= wordView.setPressed(false);
                    break;
                default:
                    redraw |= wordView.setPressed(false);
                    break;

            }
        }

        Log.i(TAG, "shouldInvalidate: " + redraw);
        if (redraw) {
            postInvalidate();
        }

        // Delegating to View keeps the long-click detection that drives iOnLongClick working.
        return super.onTouchEvent(event);
    }

    /**
     * Switching modes discards the old slots along with their text, listeners and suggestions, so
     * callers must set them again afterwards.
     */
    public void setIsPredictEmail(boolean aIsPredictEmail) {
        if (iIsPredictEmail != aIsPredictEmail) {
            iIsPredictEmail = aIsPredictEmail;
            initWordsArray();
            setWordsSize(getWidth(), getHeight());
            invalidate();
        }
    }

    private WordStyle getDefaultWordStylePrimery() {
        WordStyle style = new WordStyle();
        style.paint = new TextPaint();
        style.paint.setColor(Color.WHITE);
        style.paint.setStyle(Paint.Style.FILL);
        style.paint.setTextAlign(Paint.Align.CENTER);
        style.paint.setAntiAlias(true);
        getContext().getResources();
        return style;
    }

    private WordStyle getDefaultWordStyleSecondary() {
        WordStyle style = new WordStyle();
        style.paint = new TextPaint();
        style.paint.setColor(Color.WHITE);
        style.paint.setStyle(Paint.Style.FILL);
        style.paint.setTextAlign(Paint.Align.CENTER);
        style.paint.setAntiAlias(true);
        getContext().getResources();
        return style;
    }

    /**
     * Worked example with 3px padding and three slots: a width of 301 gives (int)(301 - 12) / 3 =
     * 289 / 3 = 96 by integer division, placing the slots at x = 3, 102 and 201. The leftover
     * pixel lies unused on the right. Height loses the top and bottom extra padding, and every
     * slot starts at iTopExtraPadding.
     */
    private void setWordsSize(int aWidth, int aHeight) {
        // The compound assignment narrows the float sum back to int.
        aHeight -= (iTopExtraPadding + iBottomExtraPadding);

        float wordWidth = (int) (aWidth - iWordsPadding * (getWordsCount() + 1)) / getWordsCount();
        float wordHeight = aHeight;
        float prevX = iWordsPadding;
        float prevY = iTopExtraPadding;
        for (int i = 0; i < iWords.length; i++) {
            iWords[i].set(prevX, prevY, prevX + wordWidth, prevY + wordHeight);
            prevX += iWordsPadding + wordWidth;
        }
    }

    public WordView getWord(int aWordIndex) {
        return iWords[aWordIndex];
    }

    /**
     * Clears the pressed state without firing any click.
     */
    protected void dismissCurrentWordSelection() {
        for (WordView word : iWords) {
            word.setPressed(false);
        }
        postInvalidate();
    }

    /**
     * Rounds to the nearest pixel, for example 1.5dp at density 3 gives (int)(4.5 + 0.5) = 5.
     */
    protected int getPixelsFromDps(float aDpUnites) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (aDpUnites * scale + 0.5f);
    }

    /**
     * The listener receives null rather than a View, so listeners must not rely on their argument.
     */
    protected void onWordClick(WordView aWord, int aWordIndex) {
        if (aWord.getOnClickListener() != null) {
            aWord.getOnClickListener().onClick(null);
        }
    }

    /**
     * Finds the first slot containing the last touch point and forwards its suggestion. If no slot
     * contains the point, the long press is reported as unhandled.
     */
    private View.OnLongClickListener iOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            for(WordPredictionView.WordView wordView : iWords) {
                if(wordView.contains(xCorOnWordPrediction,yCorOnWordPrediction)){
                    result = onWordLongClick(wordView.iISuggestion);
                    break;
                }
            }
            return result;
        }
    };

    /**
     * Subclass hook. Returning false here leaves the long press unconsumed.
     */
    protected boolean onWordLongClick(ISuggestion iISuggestion) {
        return false;
    }

    /**
     * Per-role appearance: the primary slot reads one instance and the secondary slots read the
     * other. Both alphas default to fully opaque.
     */
    public static class WordStyle {
        public TextPaint paint;
        public Drawable backgroundNormal;
        public Drawable backgroundPressed;
        public int alphaNormal = 255;
        public int alphaPressed = 255;
    }

    /**
     * A slot's bounds are in the parent view's coordinates. iOrigText is the text as given, and
     * iText is what is drawn, possibly shortened with an ellipsis.
     */
    public class WordView extends RectF {
        private float iTextSize = iMaxTextSize;
        private String iText;
        private String iOrigText;
        private float iTextBaseline;
        private boolean iIsPrimery;
        private int iWordIndex;
        private boolean iPressed;
        private boolean iHighlight;
        private View.OnClickListener onClickListener;
        private ISuggestion iISuggestion;

        public WordView(int aWordIndex) {
            this.iWordIndex = aWordIndex;
        }

        int getWordIndex() {
            return iWordIndex;
        }

        public boolean isPrimery() {
            return iIsPrimery;
        }

        /**
         * Returns whether the state changed, so onTouchEvent redraws only when needed.
         */
        boolean setPressed(boolean aPressed) {
            boolean result = false;
            if (iPressed != aPressed) {
                iPressed = aPressed;
                result = true;
            }
            return result;
        }

        /**
         * Clearing iOrigText before calling setText defeats its equality check, forcing the same
         * text to be refitted to the new width. Unchanged widths skip this work.
         */
        @Override
        public void set(float left, float top, float right, float bottom) {
            float oldWidth = width();
            super.set(left, top, right, bottom);
            float newWidth = width();
            if (oldWidth != newWidth) {
                String origText = iOrigText;
                iOrigText = null;
                setText(origText);
            }
        }

        public void setHighlight(boolean aHighlight) {
            iHighlight = aHighlight;
        }

        void setIsPrimery(boolean aIsPrimery) {
            this.iIsPrimery = aIsPrimery;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        /**
         * Text of six characters or fewer is drawn at the maximum size without measuring. Longer
         * text steps the size down in five equal decrements until it fits. For example, with sizes
         * of 36px and 12px the step is 4.8, trying 36, 31.2, 26.4 and so on down to about 12. If
         * it still does not fit at the last size tried, it is ellipsized at that size. Setting the
         * same text again does nothing.
         */
        public void setText(String aText) {
            if (!TextUtils.equals(aText, iOrigText)) {
                iOrigText = aText;
                iText = aText;
                if (!TextUtils.isEmpty(aText)) {
                    TextPaint paint = getPaint();
                    // Resetting to the maximum here ensures a short word never inherits a smaller
                    // size left on the shared paint by another slot.
                    paint.setTextSize(iMaxTextSize);
                    String retStr = aText; //text to return
                    if (aText.length() > MAX_WORD_LEN_WITHOUT_FIT_TO_SIZE_CALC) {
                        float currTextSie = iMaxTextSize;
                        float widthForText = widthForText();
                        float dec = (iMaxTextSize - iMinTextSize) / CHECK_FIT_TO_SIZE_STEP_COUNT;
                        float ts = 0;
                        do {
                            paint.setTextSize(currTextSie);
                            ts = paint.measureText(aText);
                            currTextSie -= dec;
                        }
                        while (currTextSie >= iMinTextSize && ts > widthForText);

                        if (ts > widthForText) {
                            retStr = TextUtils.ellipsize(aText, paint, widthForText, iTruncateAt).toString();
                        }
                    }
                    iText = retStr;
                    // The paint now holds the last size tried, which is the size the text is drawn
                    // with.
                    iTextSize = paint.getTextSize();
                    // The midpoint of ascent and descent relative to the baseline, subtracted in
                    // draw to center the text vertically.
                    iTextBaseline = (paint.descent() + paint.ascent()) / 2;
                }
            }
        }

        public void setSuggestion(ISuggestion aSuggestion) {
            this.iISuggestion = aSuggestion;
        }

        /**
         * The canvas is shifted to the slot's top-left corner so the background and text use
         * slot-local coordinates. Both branches undo the shift, which keeps the next slot's
         * drawing in place.
         */
        void draw(Canvas aCanvas) {
            aCanvas.translate(left, top);
            Drawable background = getBackground();
            if (background != null) {
                drawBackground(aCanvas, background);
            }
            if (!TextUtils.isEmpty(iText)) {
                float x = width() / 2;
                float y = height() / 2 - iTextBaseline;

                Paint currPaint = getPaint();
                currPaint.setTextSize(iTextSize);
                aCanvas.drawText(iText, x, y, currPaint);

                // This is the same paint object as currPaint, so the dots take the current text
                // color.
                Paint currPaint3Points = getPaint();
                currPaint3Points.setTextSize(iTextSize);

                //draw the 3 points under the primary word when the more suggestions indicator is shown or in a sample
                if(iIsPrimery && iShowMoreSuggestionsIndicator  || iIsPrimery && iIsSample){

                    //points height differs for keyboards with and without spaces between keys
                    int pointH;
                    // The dot row's y is a fraction of the whole view's height but is drawn in
                    // slot-local coordinates, so a nonzero top extra padding moves the dots down
                    // by that amount as well.
                    if(iKbProps.hasSpacesBetweenKeys() == false){
                        pointH = (int) (WordPredictionView.this.getHeight()*0.8);
                    }else{
                        pointH = (int) (WordPredictionView.this.getHeight()*0.71);
                    }
                    int pointRadios = Utils.getPixelsFromDps(getContext(),1.5f);
                    int sideSpace = Utils.getPixelsFromDps(getContext(),7);
                    // Three dots of 1.5dp radius sit 7dp apart around the text's center x, in the
                    // text color at alpha 153.
                    i3PointsPaint.setColor(currPaint3Points.getColor());
                    i3PointsPaint.setAlpha(153);
                    aCanvas.drawCircle(x-sideSpace,pointH,pointRadios,i3PointsPaint);
                    aCanvas.drawCircle(x,pointH,pointRadios,i3PointsPaint);
                    aCanvas.drawCircle(x+sideSpace,pointH,pointRadios,i3PointsPaint);
                }
                aCanvas.translate(-left, -top);
            } else {
                aCanvas.translate(-left, -top);
            }
        }

        /**
         * Bounds are reset only when they differ from the slot size, and they start at 0,0 because
         * the canvas is already translated.
         */
        private void drawBackground(Canvas aCanvas, Drawable aBackground) {
            Rect pad = aBackground.getBounds();
            if (width() != pad.right || height() != pad.bottom) {
                aBackground.setBounds(0, 0, (int) width(), (int) height());
            }
            aBackground.draw(aCanvas);
        }

        private TextPaint getPaint() {
            return iIsPrimery ? iWordStylePrimery.paint : iWordStyleSecondery.paint;
        }

        /**
         * A slot that is pressed or highlighted uses the pressed drawable. Highlight forces alpha
         * 180 even when the slot is not pressed. Because the drawable may be shared by slots in
         * the same role, its alpha is set just before each draw.
         */
        public Drawable getBackground() {
            Drawable background = !iPressed && !iHighlight ? getBackgroundNormal() : getBackgroundPressed();
            float alpha = iPressed ? getAlphaPressed() : getAlphaNormal();
            alpha = iHighlight ? HIGHLIGHT_ALPAH : alpha;
            if (background != null) {
                background.setAlpha((int) alpha);
            }
            return background;
        }

        private Drawable getBackgroundNormal() {
            return iIsPrimery ? iWordStylePrimery.backgroundNormal : iWordStyleSecondery.backgroundNormal;
        }

        private Drawable getBackgroundPressed() {
            return iIsPrimery ? iWordStylePrimery.backgroundPressed : iWordStyleSecondery.backgroundPressed;
        }

        private int getAlphaNormal() {
            return iIsPrimery ? iWordStylePrimery.alphaNormal : iWordStyleSecondery.alphaNormal;
        }

        private int getAlphaPressed() {
            return iIsPrimery ? iWordStylePrimery.alphaPressed : iWordStyleSecondery.alphaPressed;
        }

        /**
         * Leaves the inside text padding free on both sides.
         */
        private float widthForText() {
            return width() - iTextPaddingInsideView * 2;
        }

        @Override
        public String toString() {
            return iOrigText;
        }

        public boolean isPressed() {
            return iPressed;
        }

        public String getOrigText() {
            return iOrigText;
        }
    }

    /**
     * Returns null rather than an empty list when there are no slots. Each entry's index is the
     * slot's position in iWords.
     */
    @Override
    public List<ViewRef> getComponentViews() {
        List<ViewRef> refs = null;
        if(iWords != null && iWords.length != 0) {
            refs = new ArrayList<ViewRef>();
            for(int i = 0; i < iWords.length; i++) {
                refs.add(getViewRefFromWordView(iWords[i], i));
            }
        }

        return refs;
    }

    @Override
    public boolean isActive() {
        return isShown();
    }

    /**
     * The float rectangle is rounded and then shifted by this view's screen position, giving the
     * slot's absolute screen bounds.
     */
    private ViewRef getViewRefFromWordView(WordView aWordView, int aIndex) {
        Rect itemRect = new Rect();
        aWordView.round(itemRect);
        int[] screenLocation = new int[2];
        getLocationOnScreen(screenLocation);
        itemRect.offset(screenLocation[0], screenLocation[1]);

        return new ViewRef(itemRect, aIndex, aWordView.iOrigText, 1, -1, -1, null);
    }
}
