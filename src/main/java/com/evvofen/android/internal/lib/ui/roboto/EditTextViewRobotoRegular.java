/*
 * A Roboto Regular edit field with a switch that turns off long-press selection and its copy/paste
 * menu, or turns them back on.
 */
package com.evvofen.android.internal.lib.ui.roboto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.evvofen.android.internal.utils.FontUtils;

/**
 * An edit field in Roboto Regular whose copy/paste menu can be turned off (inside the keyboard it
 * would open over the keyboard's own window).
 */
public class EditTextViewRobotoRegular extends EditText {

    /**
     * Only the layout-inflation constructor exists, so the view is made from XML, and the typeface
     * is set once here.
     */
    public EditTextViewRobotoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontUtils.getTypefaceRobotoRegular(context));
    }

    public void disableContextualMenu(boolean aDisable) {
        setLongClickable(!aDisable);
        setTextIsSelectable(!aDisable);
        // A callback whose onCreateActionMode answers false keeps the selection menu from opening;
        // passing null brings back the default menu.
        setCustomSelectionActionModeCallback(aDisable ? new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        } : null);
    }
}
