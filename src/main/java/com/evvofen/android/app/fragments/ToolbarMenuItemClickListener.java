/*
 * Passes each toolbar menu click to the editor fragment's handleMenuClick and returns its result,
 * which is false for every item.
 */
package com.evvofen.android.app.fragments;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

class ToolbarMenuItemClickListener implements Toolbar.OnMenuItemClickListener {

    final EditorFragment editorFragment;

    ToolbarMenuItemClickListener(EditorFragment editorFragment) {
        this.editorFragment = editorFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return editorFragment.handleMenuClick(menuItem);
    }

}
