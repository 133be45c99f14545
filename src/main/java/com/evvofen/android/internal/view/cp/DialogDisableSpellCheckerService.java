/*
 * A dialog, attached to the window of the given view, that offers to open the system spell checker
 * settings. Both buttons first store the "don't show again" checkbox in Pref and save it. "Go to
 * settings" then opens the settings and dismisses, while "no thanks" cancels.
 */
package com.evvofen.android.internal.view.cp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.utils.Utils;

public class DialogDisableSpellCheckerService extends Dialog {
	public DialogDisableSpellCheckerService(Context context, View aView) {
		super(context, R.style.Theme_CustomDialog);
		setContentView(R.layout.ginger_sdk_dialog_disable_spell_checker_service);
		
		Window window = getWindow();
		// Inverts how the window's focusability relates to the input method.
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.5f;

		params.windowAnimations = R.style.PopupDialogAnimation;
		// aView must already be attached to a window. Its token makes this dialog a sub-window of
		// that window.
		params.token = aView.getWindowToken();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(params);
		
		final CheckBox checkboxDontShowAgain = (CheckBox)findViewById(R.id.checkboxDontShowAgain);
		
		View btnGoToSettings = findViewById(R.id.btnGoToSettings);
		btnGoToSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before opening settings, so the choice persists even if the app leaves the
				// foreground.
				Pref.getPref().setDontShowDisableSpellChecker(checkboxDontShowAgain.isChecked());
				Pref.getPref().savePreferences(getContext());

				Utils.openSpellCheckerSystemSettings(getContext(), false);
				dismiss();
			}
		});
		final TextView btnNoThanks = (TextView)findViewById(R.id.btnNoThanks);
		btnNoThanks.setPaintFlags(btnNoThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnNoThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pref.getPref().setDontShowDisableSpellChecker(checkboxDontShowAgain.isChecked());
				Pref.getPref().savePreferences(getContext());
				// cancel rather than dismiss, so any cancel listener can tell this choice from
				// going to settings.
				cancel();
			}
		});
		// Checked by default, so pressing either button without touching the box stops the dialog
		// from showing again.
		checkboxDontShowAgain.setChecked(true);
	}
}
