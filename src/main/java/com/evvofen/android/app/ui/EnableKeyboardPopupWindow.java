/*
 * A popup anchored to a view that offers to enable the keyboard. The close button only dismisses
 * the popup, while the enable button asks the main activity to enable the keyboard and then
 * dismisses. The dismiss listener given to show is passed to the base popup.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evvofen.android.app.activities.MainActivity;
import com.evvofen.android.internal.lib.ui.CorrectionPanelPopupWindow;
import com.evvofen.android.page.R;

public class EnableKeyboardPopupWindow extends CorrectionPanelPopupWindow {

    public EnableKeyboardPopupWindow(final Context aContext) {
        super(aContext);
    }

    public void show(View aAnchor, final MainActivity aMainActivity, PopupWindow.OnDismissListener aOnDismissListener) {
        // iContext is inherited from the base popup window.
        View contentView = View.inflate(iContext, R.layout.header_menu, null);
        ImageView btnClose = ((ImageView) contentView.findViewById(R.id.btnClose));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button enableKeyboard = ((Button) contentView.findViewById(R.id.btnEnbaleKeyboard));
        enableKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is enabled before the popup is dismissed, so the activity call
                // happens while the popup is still open.
                aMainActivity.enableKeyboard(false);
                dismiss();
            }
        });

        // The built content, the anchor and the dismiss listener are passed to the base class
        // show, which displays them.
        show(contentView, aAnchor, 0, true, false, aOnDismissListener);
    }
}
