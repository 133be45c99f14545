/*
 * A frame layout wraps a caller-supplied content view and adds a full-size text overlay that shows
 * an icon-font check mark only while the cell is checked. The initial checked state is read from
 * the first SelectableCell styled attribute. setChecked stores the flag and shows or hides the
 * overlay, and toggle and isChecked work through that same flag.
 */
package com.yahoo.mobile.client.share.search.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.util.IconTypefaceLoader;

/**
 * Layout container for Selectable cell view.<p>
 * Displays a check mark view if set as 'checked'.
 *
 */
public final class CheckableCellView extends FrameLayout implements Checkable {

    private View content;
    private TextView checkMarkView; // check mark overlay
    /**
     * Sole source of isChecked; the overlay's visibility is kept in step with it by setChecked.
     */
    private boolean checked;

    public CheckableCellView(Context context, View content) {
        super(context);

        // With no AttributeSet and no default style, the attribute values come from the context's
        // theme; index 0 is the first SelectableCell attribute.
        TypedArray ta = getContext().obtainStyledAttributes(null,
                R.styleable.SelectableCell,
                0, 0);
        checked = ta.getBoolean(0, false);
        ta.recycle();

        this.content = content;
        // The content does not handle clicks itself, so clicks are left to the cell.
        content.setClickable(false);

        // Added first so the check mark, added later, draws above it.
        this.addView(content);

        // top-most layer is the check mark, visible only while checked
        checkMarkView = new TextView(getContext());
        // Fills the whole cell, so the overlay colour covers the content while checked.
        checkMarkView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        checkMarkView.setBackgroundColor(getResources().getColor(R.color.selectable_container_view_overlay));
        checkMarkView.setTypeface(IconTypefaceLoader.getTypeface(getContext()));
        checkMarkView.setText(getResources().getString(R.string.yssdk_checkmark_icon));
        checkMarkView.setTextColor(Color.WHITE);
        checkMarkView.setGravity(Gravity.CENTER);
        checkMarkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.yssdk_share_bar_font_icon_size));
        this.addView(checkMarkView);

        // Applies the themed initial state to the overlay now that it exists.
        setChecked(checked);
    }

    /**
     * @param checked Checked state
     */
    @Override
    public final void setChecked(boolean checked) {
        this.checked = checked;
        // Guards against a call before the overlay has been created.
        if(checkMarkView != null) {
            checkMarkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * @return Checked state
     */
    @Override
    public final boolean isChecked() {
        return this.checked;
    }

    /**
     * Toggle checked state
     */
    @Override
    public final void toggle() {
        if(this.checked) {
            setChecked(false);
        } else {
            setChecked(true);
        }
    }
}
