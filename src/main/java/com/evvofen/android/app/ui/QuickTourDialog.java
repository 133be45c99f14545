/*
 * Full-screen dialog with a single quick tour button; pressing it dismisses the dialog and starts
 * the tutorial player activity with the context given at construction.
 */
package com.evvofen.android.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import renlevik.games.pong.R;

import com.evvofen.android.app.activities.TutorialPlayerActivity;

public class QuickTourDialog extends Dialog implements OnClickListener {

    private Button btnQuickTour;
    private Context iContext;

	public QuickTourDialog(Context aContext) {
		super(aContext, R.style.Theme_CustomDialog);
		setContentView(com.evvofen.android.page.R.layout.dialog_start_quick_tour);
		
		// FILL_PARENT in both directions makes the dialog cover the whole window.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimationFadeIn;
		
		iContext = aContext;

		btnQuickTour = (Button)findViewById(com.evvofen.android.page.R.id.btnQuickTour);
		btnQuickTour.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the quick tour button is wired to this listener; the dialog is dismissed before the
		// tutorial activity is started.
		if (v == btnQuickTour) {
			dismiss();
			Intent intent = new Intent(iContext, TutorialPlayerActivity.class);
			iContext.startActivity(intent);
		}
	} 
}
