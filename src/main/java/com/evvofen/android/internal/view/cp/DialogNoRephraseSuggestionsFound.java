/*
 * A dialog, attached to the window of the given view, reporting that no rephrase suggestions were
 * found. Its height follows the caller's preferred height only when that is larger than the
 * content needs. Otherwise the dialog wraps its content. OK stores the "don't show again" checkbox
 * in Pref, saves it and dismisses.
 */
package com.evvofen.android.internal.view.cp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.Utils;

public class DialogNoRephraseSuggestionsFound extends Dialog {
	public DialogNoRephraseSuggestionsFound(Context context, View aView, int aPreferedHeight) {
		super(context, R.style.Theme_CustomDialogFullScreen);
		setContentView(R.layout.ginger_sdk_dialog_no_rephrase_suggestions_found);
		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.5f;
		params.windowAnimations = R.style.PopupDialogAnimation;
		params.token = aView.getWindowToken();

		View parent = findViewById(R.id.parent);
		// A measure spec of 0 is UNSPECIFIED, so this yields the content's natural height.
		parent.measure(0,0);
		int minHeightRequired = parent.getMeasuredHeight() + Utils.getPixelsFromDps(context, 20f);

		// Example at density 2: content of 300 px plus 20 dp (40 px) gives 340. A preferred 500
		// sets height 540, while a preferred 320 falls back to wrapping.
		if (aPreferedHeight > 0 && aPreferedHeight > minHeightRequired) {
			params.height = aPreferedHeight + Utils.getPixelsFromDps(context, 20f);
		}
		else {
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(params);
		
		final CheckBox checkboxDontShowAgain = (CheckBox)findViewById(R.id.checkboxDontShowAgain);
		View btnOk = findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox is not preset here, so its starting state comes from the layout.
				Pref.getPref().setDontShowNoRephraseSuggestionsFound(checkboxDontShowAgain.isChecked());
				Pref.getPref().savePreferences(getContext());
				dismiss();
			}
		});
	}
}
