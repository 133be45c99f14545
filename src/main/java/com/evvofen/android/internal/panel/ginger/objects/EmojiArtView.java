/*
 * Builds a tile showing a custom emoji: a centred title above its image, both inside an inner
 * vertical layout with the btn_general_ginger background. The view keeps its own copy of the
 * EmojiArtObject, so later changes to the caller's object do not reach it. setEmojiArtObject swaps
 * in a new copy and refreshes the title and image together.
 */
package com.evvofen.android.internal.panel.ginger.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.ViewUtils;

/**
 * The view class of the custom emoji. Has a title of text and the emoji image. Holds the object associated with it as well.
 */
public class EmojiArtView extends LinearLayout {

    TextView iEmojiArtTitle;
    ImageView iEmojiArtImageView;
    EmojiArtObject iEmojiArtObject;

    /**
     * Uses an empty EmojiArtObject, so the title is empty and the resource id is 0.
     */
    public EmojiArtView(Context context){
        this(context,new EmojiArtObject());
    }

    public EmojiArtView(Context context,EmojiArtObject emojiArtObj){
        super(context);
        setOrientation(VERTICAL);
        iEmojiArtObject = new EmojiArtObject(emojiArtObj);

        iEmojiArtTitle = new TextView(context);
        iEmojiArtTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Layout gravity centres the title across the inner layout, while setGravity below centres
        // the text within the title's own bounds.
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) iEmojiArtTitle.getLayoutParams();
        parameters.gravity = Gravity.CENTER_HORIZONTAL;
        iEmojiArtTitle.setLayoutParams(parameters);
        iEmojiArtTitle.setGravity(Gravity.CENTER);
        // The dimension is read in pixels and passed through Utils.getDpsFromPixels;
        // setTextSize(float) then takes the result as scaled pixels.
        iEmojiArtTitle.setTextSize(Utils.getDpsFromPixels(context,context.getResources().
                getDimension(R.dimen.emojiart_title_text_size)));
        iEmojiArtTitle.setTextColor(Color.BLACK);
        iEmojiArtTitle.setText(iEmojiArtObject.getiName());
        //set padding - left, top, right, bottom
        int marginMiddle = (int)context.getResources().getDimension(R.dimen.emojiart_middle_margin);
        // The top padding is the full middle margin and the bottom is half of it, e.g. a margin of
        // 8 px gives 8 above and 4 below, via integer division.
        iEmojiArtTitle.setPadding(0,marginMiddle, 0,marginMiddle/2);

        iEmojiArtImageView = new ImageView(context);
        iEmojiArtImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams parametersIcon = (LinearLayout.LayoutParams) iEmojiArtImageView.getLayoutParams();
        parametersIcon.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        iEmojiArtImageView.setLayoutParams(parametersIcon);
        iEmojiArtImageView.setImageResource(iEmojiArtObject.getiResourceId());

        //Add a linear layout that will hold both the title and the image
        LinearLayout titleAndIconLayout = new LinearLayout(context);
        titleAndIconLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        titleAndIconLayout.setOrientation(VERTICAL);
        titleAndIconLayout.addView(iEmojiArtTitle);
        titleAndIconLayout.addView(iEmojiArtImageView);

        // The background goes on the inner layout, so it covers the title and the image but not
        // the outer LinearLayout.
        ViewUtils.setBackground(titleAndIconLayout, getResources().getDrawable(R.drawable.btn_general_ginger));
        addView(titleAndIconLayout);

        ThemeProvider.getSelectedKeyboardThemeProps(context);
    }

    /**
     * Copies the object and updates both child views, so the shown title and image match the held
     * object again.
     */
    public void setEmojiArtObject(EmojiArtObject emojiArtObj){
        iEmojiArtObject = new EmojiArtObject(emojiArtObj);
        iEmojiArtImageView.setImageResource(iEmojiArtObject.getiResourceId());
        iEmojiArtTitle.setText(iEmojiArtObject.getiName());
    }

    /**
     * Returns the internal copy itself; changing it alters the held object but not the shown title
     * or image until setEmojiArtObject is called.
     */
    public EmojiArtObject getEmojiArtObject(){
        return iEmojiArtObject;
    }
}
