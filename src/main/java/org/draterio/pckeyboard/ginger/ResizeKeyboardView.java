/*
 * Shows a full-screen overlay for picking one of five keyboard heights. A preview of the current
 * keyboard, either a bitmap or black, sits above the bottom margin under a dark dim layer, with a
 * done button at its top-right corner. Below it are a title and a row of five mini keyboards.
 * Tapping a mini keyboard calls notifyNewSelection, which moves the check mark, tells the
 * listener, resizes the preview to the matching entry of the sizes array and checks the title size
 * again 50 ms later. Taps on the done button or on empty space call onOutsideClick. All layout
 * goes through the shared params field.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvofen.android.internal.lib.ui.roboto.TextViewRobotoLight;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import org.draterio.pckeyboard.R;

public class ResizeKeyboardView extends RelativeLayout {

    final int NUMBER_OF_SIZES = 5;
    /**
     * Fraction of rectTotalHeight used by each mini keyboard's lower bar; for index 2 the lower
     * bar is 0.4 of the height and the upper bar 0.6, so every mini keyboard has the same total
     * height.
     */
    final float[] sizeOfRects = {0.2f, 0.3f, 0.4f, 0.5f, 0.6f};
    float rectTotalHeight, rectWidth, rectMarginSides, rectMarginBottom, textSize;
    /**
     * Index of the selected size, 0 to 4, which is used to index both keyboardRects and KbSizes.
     */
    int currentSelected = 2;
    boolean isPortrait;
    RelativeLayout bottomView;
    LinearLayout miniKeyboards;
    KeyboardRect[] keyboardRects = new KeyboardRect[NUMBER_OF_SIZES];
    /**
     * Scratch layout params; each clearParams call replaces this object, so every addView has to
     * follow its own clearParams call.
     */
    RelativeLayout.LayoutParams params; //General
    onChangedKeyboardSizeListener onChanged;
    /**
     * Pixel heights of the keyboard, indexed by size id; both the constructor and
     * notifyNewSelection index it directly, so it needs an entry for each of the five ids.
     */
    int[] KbSizes;
    ImageView themeBackground;
    View dimView;
    boolean candidateViewNotShown;
    TextViewRobotoLight iTitle;

    public interface onChangedKeyboardSizeListener {
        void onChangedKeyboardSize(int newSizeId);
        void onOutsideClick();
    }

    public ResizeKeyboardView(Context context, onChangedKeyboardSizeListener iOnChangedKeyboardSizeListener, int currentSelectedSizeId,int height, int bottomMargin, Bitmap contentViewBitmap, int[] sizes, boolean aCandidateViewNotShown) {
        super(context);
        KbSizes = sizes;
        candidateViewNotShown = aCandidateViewNotShown;
        setBackgroundColor(0x00000000);
        // Has to run after candidateViewNotShown is set, because that flag scales rectTotalHeight,
        // and before any mini keyboard is built.
        setValues(context);
        onChanged = iOnChangedKeyboardSizeListener;

        // Set before createMiniKeyobards, which marks the initial check from this value.
        currentSelected = currentSelectedSizeId;

        bottomView = new RelativeLayout(context);
        bottomView.setBackgroundColor(0x00000000);

        miniKeyboards = createMiniKeyobards(context);
        // The row is 1.5 times the bar height, which leaves room for the check mark above each
        // bar.
        clearParams(LayoutParams.MATCH_PARENT, (int) (rectTotalHeight * 1.5f));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        bottomView.addView(miniKeyboards, params);

        iTitle = createTextview(context);
        clearParams();
        // ABOVE works only because createMiniKeyobards gave the row an id.
        params.addRule(ABOVE, miniKeyboards.getId());
        params.addRule(CENTER_HORIZONTAL);
        bottomView.addView(iTitle, params);

        // Create background theme item
        themeBackground = new ImageView(context);
        // The preview starts at the height of the currently selected size.
        clearParams(LayoutParams.WRAP_CONTENT, KbSizes[currentSelectedSizeId]);
        params.addRule(ALIGN_PARENT_BOTTOM);
        if (contentViewBitmap != null) {
            themeBackground.setImageBitmap(contentViewBitmap);
            themeBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            themeBackground.setBackgroundColor(0xff000000);
        }
        params.bottomMargin = bottomMargin;
        addView(themeBackground, params);

        dimView = new View(context);
        dimView.setId(dimView.hashCode()); // generate an id here
        dimView.setBackgroundColor(Color.parseColor("#D9000000"));
        // This no-op listener consumes taps on the dimmed preview, so they do not reach the root
        // listener and dismiss the view.
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do nothing
            }
        });
        // Those swallowed taps make no click sound.
        dimView.setSoundEffectsEnabled(false);
        // The same params object as themeBackground, so the dim layer covers exactly the preview;
        // notifyNewSelection keeps the two sharing one object.
        addView(dimView, params);

        clearParams();
        ImageView doneImageView = new ImageView(context);
        params.addRule(ALIGN_RIGHT, dimView.getId());
        params.addRule(ALIGN_TOP, dimView.getId());
        // A 16 dp padding on every side enlarges the button's touch area without moving its anchor
        // corner.
        int padding = Utils.getPixelsFromDps(context, 16);
        doneImageView.setPadding(padding, padding, padding, padding);
        doneImageView.setImageDrawable(getResources().getDrawable(R.drawable.done_btn_dark_primary));
        ViewUtils.setRippleEffectBackground(doneImageView);
        doneImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChanged.onOutsideClick();
            }
        });
        addView(doneImageView, params);

        clearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        bottomView.setPadding(0, 0, 0, bottomMargin);
        addView(bottomView, params);

        // Any tap not consumed by a child counts as an outside click.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChanged.onOutsideClick();
            }
        });
        updateTitleSize();
    }

    public void setNewKBHeight(int newHeight) {
        ViewGroup.LayoutParams lp = bottomView.getLayoutParams();
        // The height is changed on the existing params object without setLayoutParams, so it takes
        // effect at the next layout pass.
        lp.height = newHeight;
    }

    private TextViewRobotoLight createTextview(Context context) {
        TextViewRobotoLight retval = new TextViewRobotoLight(context);
        retval.setId(retval.hashCode());
        retval.setText(getResources().getString(R.string.popup_settings_resize_popup_text));
        retval.setTextColor(getResources().getColor(R.color.ginger_kb_resize_text_color));
        retval.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return retval;
    }

    private LinearLayout createMiniKeyobards(Context context) {
        LinearLayout retval = new LinearLayout(context);
        clearParams();
        retval.setLayoutParams(params);
        retval.setId(retval.hashCode());
        retval.setOrientation(LinearLayout.HORIZONTAL);
        retval.setGravity(Gravity.CENTER_HORIZONTAL);
        int i = 0;
        for (; i < NUMBER_OF_SIZES; i++) {
            // Constructing a KeyboardRect reassigns params, so the params applied on the next two
            // lines are the last ones built inside that constructor.
            keyboardRects[i] = new KeyboardRect(context, i);
            keyboardRects[i].setLayoutParams(params);
            retval.addView(keyboardRects[i], params);
            if (currentSelected == i)
                keyboardRects[i].setSelected(true);
        }
        return retval;
    }

    private void setValues(Context context) {
        rectTotalHeight = getResources().getDimension(R.dimen.resize_popup_rect_total_height);
        if (candidateViewNotShown) {
            // For example, a 100 px dimension becomes 70 px when no candidate view is shown.
            rectTotalHeight *= 0.7f;
        }
        rectWidth = getResources().getDimension(R.dimen.resize_popup_rect_width);
        rectMarginSides = getResources().getDimension(R.dimen.resize_popup_rect_margin_sides);
        rectMarginBottom = getResources().getDimension(R.dimen.resize_popup_rect_margin_bottom);
        textSize = getResources().getDimension(R.dimen.resize_popup_rect_text_size);

        ViewConfiguration vc = ViewConfiguration.get(context);
        boolean hasHWMenuKey = vc.hasPermanentMenuKey();
        boolean hasHWBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    private void clearParams() {
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void clearParams(int w, int h) {
        params = new RelativeLayout.LayoutParams(w, h);
    }

    protected void notifyNewSelection(int id) {
        for (int i = 0; i < NUMBER_OF_SIZES; i++)
            keyboardRects[i].setSelected((id == i) ? true : false);
        currentSelected = id;
        // The listener is called before the preview is resized.
        onChanged.onChangedKeyboardSize(id);
        ViewGroup.LayoutParams lp = themeBackground.getLayoutParams();
        // For id 4 the preview and dim layer both take KbSizes[4], because one params object is
        // set on both views.
        lp.height = KbSizes[id];
        themeBackground.setLayoutParams(lp);
        dimView.setLayoutParams(lp);
        updateTitleSize();
    }

    private void updateTitleSize() {
        // The 50 ms delay lets layout run with the new heights before window positions are read.
        dimView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int hasHWMenuKey[] = {0, 0};
                // The array is only a buffer for coordinates in the window; index 1 holds the top
                // y of each view.
                iTitle.getLocationInWindow(hasHWMenuKey);
                int titleY = hasHWMenuKey[1];
                themeBackground.getLocationInWindow(hasHWMenuKey);
                int backgroungY = hasHWMenuKey[1];

				/*
                 * If The title height and the topof the keyboard theme view overlap then resize the text size
				 */
                if (titleY < backgroungY) {
                    // When the title's top is above the preview's top, the text shrinks to 66
                    // percent, so 30 px becomes 19.8 px; otherwise it goes back to full size.
                    iTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize * 0.66));
                } else {
                    iTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }, 50);
    }

    /**
     * A single mini keyboard made of two stacked bars, whose heights always add up to
     * rectTotalHeight, with a check mark above them.
     */
    private class KeyboardRect extends RelativeLayout {
        int id;
        View lowerRect, upperRect;
        ImageView check;

        public KeyboardRect(Context context, int mId) {
            super(context);
            id = mId;
            // Side and bottom padding spaces the mini keyboards apart inside the row.
            setPadding((int) rectMarginSides, 0, (int) rectMarginSides, (int) rectMarginBottom);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyNewSelection(id);
                }
            });

            // Lower part of the mini keyboard, height matches this size
            lowerRect = new View(context);
            lowerRect.setId(lowerRect.hashCode());
            lowerRect.setBackgroundColor(getResources().getColor(R.color.ginger_kb_resize_lower_rect));
            // With a height of 100 px and index 2, the lower bar is 40 px tall and the upper bar
            // 60 px.
            clearParams((int) rectWidth, (int) (rectTotalHeight * sizeOfRects[id]));
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(lowerRect, params);

            // Upper part fills the rest of the total height
            upperRect = new View(context);
            upperRect.setId(upperRect.hashCode());
            upperRect.setBackgroundColor(getResources().getColor(R.color.ginger_kb_resize_higher_rect));
            clearParams((int) rectWidth, (int) (rectTotalHeight * (1f - sizeOfRects[id])));
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ABOVE, lowerRect.getId());
            addView(upperRect, params);

            // Check mark shown above the selected size
            check = new ImageView(context);
            check.setId(check.hashCode());
            check.setImageResource(R.drawable.chosen_v_icon);
            clearParams();
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ABOVE, upperRect.getId());
            addView(check, params);
            // Measured with UNSPECIFIED before layout to get its natural height for the
            // translation below.
            check.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Moved down by half its height so that the mark overlaps the top of the upper bar.
            check.setTranslationY(check.getMeasuredHeight() / 2);
            check.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setSelected(boolean isEnabled) {
            check.setVisibility((isEnabled) ? View.VISIBLE : View.INVISIBLE);
            lowerRect.setBackgroundColor((isEnabled) ? getResources().getColor(R.color.ginger_kb_resize_lower_rect_selected) : getResources().getColor(R.color.ginger_kb_resize_lower_rect));
        }
    }
}
