/*
 * A RelativeLayout that layers an animated image, a faint dark backdrop, a dimming screen, a
 * circular loader, a centered white caption and a full-size click overlay, all built in the
 * constructor. Callers first call startLoading, which shows and starts the loader and can hide the
 * image. They then pass image data or drawables through to the inner GiphyImageView. Finally they
 * call finishLoading with a caption, which fades a hidden image back in and stops the loader. The
 * caption is shown with a leading "#" and with plus signs turned into spaces, and long captions
 * get a smaller font.
 */
package com.evvofen.android.internal.panel.ginger.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

import java.io.IOException;

public class GiphyImageViewWithText extends RelativeLayout {

    GiphyImageView iImageView;
    TextView iTextView;
    View iImageViewBackground;
    View iScreenView;
    CustomViewProgressBar iLoader;

    /**
     * Both fades last 400 ms, and the fade-in instance is reused on each finishLoading that
     * reveals a hidden image.
     */
    Animation iAnimationFadeIn;
    Animation iAnimationFadeOut;

    /**
     * The caption size in the units TextView.setTextSize(float) expects; setText uses it as is or
     * shrinks it by 2 for long captions.
     */
    float iDefaultTextSize;

    CircularProgressDrawable iProgressBar;

    public GiphyImageViewWithText(Context context) {
        super(context);

        iAnimationFadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        iAnimationFadeIn.setDuration(400);

        iAnimationFadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        iAnimationFadeOut.setDuration(400);

        iTextView = new TextView(context);
        iTextView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // getDimension returns pixels, while setTextSize(float) reads its argument as scaled
        // pixels, so the resource value is converted first.
        iDefaultTextSize = Utils.getDpsFromPixels(context, context.getResources().getDimension(R.dimen.giphy_item_text_size));
        iTextView.setTextSize(iDefaultTextSize);
        iTextView.setTextColor(Color.WHITE);

        iImageView = new GiphyImageView(context);
        iImageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams imageLayoutParams = ((RelativeLayout.LayoutParams) iImageView.getLayoutParams());
        // LayoutParams.MATCH_PARENT is -1, the same value as RelativeLayout.TRUE, so this switches
        // the CENTER_IN_PARENT rule on.
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.MATCH_PARENT);
        iImageView.setLayoutParams(imageLayoutParams);

        iImageViewBackground = new View(context);
        iImageViewBackground.setBackgroundColor(0x19000000);
        // The backdrop gets the very same LayoutParams object as the image, so both share size and
        // centering, and editing one edits the other.
        iImageViewBackground.setLayoutParams(imageLayoutParams);

        iScreenView = new View(context);
        iScreenView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iScreenView.setBackgroundColor(0x7f000000);
        // The screen starts GONE, and setScreenVisible later toggles it between VISIBLE and
        // INVISIBLE.
        iScreenView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams textLayoutParams = ((RelativeLayout.LayoutParams) iTextView.getLayoutParams());
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.MATCH_PARENT);
        iTextView.setLayoutParams(textLayoutParams);

        iLoader = new CustomViewProgressBar(context, true, 6, Color.GRAY);
        // The loader is a 30 dp square, converted to pixels and centered over the image.
        int mPixelSize = Utils.getPixelsFromDps(context, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPixelSize, mPixelSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.MATCH_PARENT);
        iLoader.setLayoutParams(params);
        iLoader.setVisibility(View.VISIBLE);

        // Added last, this view draws above all the others and carries the pressed-state
        // background for the whole item.
        View clickView = new View(context);
        clickView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewUtils.setBackground(clickView, getResources().getDrawable(R.drawable.btn_general_ginger));

        // Add Views
        addView(iImageViewBackground);
        // Children draw in the order they are added, so the loader and caption sit above the image
        // and the dimming screen.
        addView(iImageView);
        addView(iScreenView);
        addView(iLoader);
        addView(iTextView);
        addView(clickView);

    }

    /**
     * When aHideImage is true, the image goes GONE so finishLoading will fade it in; when false,
     * the current image stays visible under the loader and no fade runs.
     */
    public void startLoading(boolean aHideImage) {
        if (aHideImage)
            iImageView.setVisibility(View.GONE);
        iLoader.setVisibility(View.VISIBLE);
        iLoader.start();
    }

    public void startLoading() {
        startLoading(true);
    }

    /**
     * The fade runs only if the image is not VISIBLE, so an image that was never hidden does not
     * flash.
     */
    public void finishLoading(String aText) {
        setText(aText);

        if (iImageView.getVisibility() != View.VISIBLE) {
            iImageView.startAnimation(iAnimationFadeIn);
            iImageView.setVisibility(View.VISIBLE);
        }
        iLoader.setVisibility(View.GONE);
        iLoader.stop();
    }

    /**
     * Errors raised while decoding aData pass straight through from GiphyImageView.
     */
    public void setImageByData(byte[] aData) throws OutOfMemoryError, IOException {
        iImageView.setImageByData(aData);
    }

    public void setScaleType(ImageView.ScaleType aType) {
        iImageView.setScaleType(aType);
    }

    public void setImageDrawable(Drawable aDrawable) {
        iImageView.setImageDrawable(aDrawable);
    }

    public void setImageResource(int aId) {
        iImageView.setImageResource(aId);
    }

    public Drawable getDrawable() {
        return iImageView.getDrawable();
    }

    /**
     * For example, "funny+cats" is shown as "#funny cats". The length test uses the raw aText,
     * plus signs included, so a 12-character input shrinks the font by 2. Null or empty input
     * clears the caption and restores the default size.
     */
    public void setText(String aText) {
        if (aText != null && !aText.isEmpty()) {
            iTextView.setText("#" + aText.replace("+", " "));
        } else {
            iTextView.setText("");
        }


        if (aText != null && aText.length() > 11) {
            iTextView.setTextSize(iDefaultTextSize - 2);
        } else {
            iTextView.setTextSize(iDefaultTextSize);
        }
    }

    public String getText() {
        return iTextView.getText().toString();
    }

    public void setScreenVisible(boolean aVisible) {
        // INVISIBLE rather than GONE is used when hiding, unlike the initial GONE state set in the
        // constructor.
        iScreenView.setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only the field is replaced, and the child added in the constructor stays in the layout.
     * Later calls such as startLoading, finishLoading and setImageByData act on the view passed
     * here.
     */
    public void setGiphyImageView(GiphyImageView aGiphyImageView) {
        iImageView = aGiphyImageView;
    }

    public GiphyImageView getGiphyImageView() {
        return iImageView;
    }

}
