package com.evvofen.android.internal.panel.ginger.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.evvofen.android.internal.R;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ViewUtils;

public class StickerImageView extends RelativeLayout {

    ImageView iImageView;
    View iImageViewBackground;

    /**
     * The drawee view that the setters actually draw into.
     */
    SimpleDraweeView iImageViewFresco;

    public StickerImageView(Context context) {
        super(context);

        // Image View
        iImageViewFresco = new SimpleDraweeView(context);
        iImageViewFresco.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams imageLayoutParams = ((RelativeLayout.LayoutParams) iImageViewFresco.getLayoutParams());
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, LayoutParams.MATCH_PARENT);
        iImageViewFresco.setLayoutParams(imageLayoutParams);

        // The hierarchy must be set before any image is loaded so the CENTER_INSIDE scale type
        // takes effect on the first image.
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();

        iImageViewFresco.setHierarchy(hierarchy);

        iImageViewBackground = new View(context);
        ThemeProvider.getSelectedKeyboardThemeProps(context);
        iImageViewBackground.setBackgroundColor(Color.WHITE);
        // The backdrop shares the image's LayoutParams object, so it always has the same size and
        // centering as the sticker.
        iImageViewBackground.setLayoutParams(imageLayoutParams);

        View clickView = new View(context);
        clickView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewUtils.setBackground(clickView, getResources().getDrawable(R.drawable.btn_general_ginger));

        // Add Views
        addView(iImageViewBackground);
        addView(iImageViewFresco);
        addView(clickView);

    }

    public void setImageDrawable(Drawable aDrawable) {
        iImageViewFresco.setImageDrawable(aDrawable);
    }

    public void setImageResource(int resId) {
        iImageViewFresco.setImageURI(Uri.parse("res:///" + resId));
    }

    public ImageView getImageView() {
        return iImageView;
    }

    public void setImageBitmap(Bitmap bitmap) {
        iImageViewFresco.setImageBitmap(bitmap);
    }
}
