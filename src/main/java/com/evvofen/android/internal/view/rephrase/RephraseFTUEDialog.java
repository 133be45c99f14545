/*
 * Builds the first-use rephrase dialog from an inflated layout and returns it without showing it,
 * so the caller must call show. The button's click listener reaches the dialog through a final
 * copy, closes it, and then records the confirmation in Pref and saves the preferences with the
 * context given to build. Only the button path saves; dismissing the dialog any other way leaves
 * the confirmation unset.
 */
package com.evvofen.android.internal.view.rephrase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evvofen.android.internal.R;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ui.roboto.TextViewRobotoRegular;

public class RephraseFTUEDialog {

	/**
	 * Create the first-use rephrase dialog; pressing its button dismisses it and saves the confirmation.
	 * @param aContext
	 * @return
	 */
	@SuppressLint("NewApi")
	public static Dialog build(Context aContext) {

		AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
		LayoutInflater factory = LayoutInflater.from(aContext);
		View view = factory.inflate(R.layout.rephrase_ftue_dialog_layout, null);
		builder.setView(view);
		Dialog dialog = builder.create();
		TextViewRobotoRegular btnGotIt = (TextViewRobotoRegular) view.findViewById(R.id.btnGotIt);

		final Dialog fdialog = dialog;
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fdialog.dismiss();
				Pref.getPref().setConfirmedFTUERephraseDialog(true);
				Pref.getPref().savePreferences(aContext);
			}
		});
		return dialog;
	}
}
