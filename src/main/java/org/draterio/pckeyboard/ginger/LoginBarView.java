/*
 * Builds a candidate-bar-height panel that holds one full-size button prompting the user to log
 * in. The panel background comes from the current SDK theme. The button text has its leading "Log
 * in" drawn in the keyboard theme's candidate text color and the rest in the main key text color.
 * Tapping the button passes the view's Context to the adapter that opens the login screen.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvofen.android.internal.theme.KBThemeProps;
import com.evvofen.android.internal.theme.SdkThemes;
import com.evvofen.android.internal.theme.ThemeProvider;
import com.evvofen.android.internal.utils.ViewUtils;

import org.draterio.pckeyboard.R;

public class LoginBarView extends FrameLayout {

	public static final String TAG = LoginBarView.class.getName(); 
	private static boolean DBG = false;
	private Context iContext;
	private ViewGroup iViewPanel;
	private ViewGroup viewSuggestionsParent;

	public LoginBarView(Context aContext) {
		super(aContext);

		if(aContext == null)
			throw new IllegalArgumentException("aContext cannot be null !");
		iContext = aContext;

		// Height comes from the candidate height dimension, truncated to int, so the bar lines up
		// with the normal suggestion strip.
		FrameLayout.LayoutParams paramsMain = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)iContext.getResources().getDimension(R.dimen.ginger_sdk_candidate_height));

		setLayoutParams(paramsMain);

		LayoutInflater viewRoot = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int temnResId = R.layout.ginger_sdk_cp_login_bar_panel;
		iViewPanel = (ViewGroup) viewRoot.inflate(temnResId, null);



		addView(iViewPanel);

		// The inflated container is emptied so the login button added later is its only child.
		viewSuggestionsParent = (ViewGroup) iViewPanel.findViewById(R.id.viewSuggestionsParent);
		viewSuggestionsParent.removeAllViews();

		// The central area and the whole panel use the same theme color, so no seam shows between
		// them.
		SdkThemes.SdkTheme sdkTheme = SdkThemes.getInstance().getCurrentTheme();
		iViewPanel.findViewById(R.id.viewCenteral).setBackgroundColor(sdkTheme.getColor(R.color.ginger_sdk_candidate_view_background_color_white));
		iViewPanel.setBackgroundColor(sdkTheme.getColor(R.color.ginger_sdk_candidate_view_background_color_white));

		setLoginButton();
	}


	private void setLoginButton() {
		LayoutInflater layoutInflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView btnSuggestion = (TextView) layoutInflater.inflate(R.layout.ginger_sdk_cp_correction_button, null);

		// Pressed and normal backgrounds come from named theme states, with no third state given.
		ViewUtils.setBackgroundStates(btnSuggestion, "key_primary_normal", "key_primary_pressed", null);
        
        KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);

		// TextView.append switches the buffer to an editable type, which is why the later cast to
		// Spannable succeeds; setText("") clears any text inflated with the layout first.
		btnSuggestion.setText("");
		btnSuggestion.append("Log in to use Ginger");
		Spannable sText = (Spannable) btnSuggestion.getText();
		btnSuggestion.setTextColor(kbProps.getColor("keyMainTextColor"));
		// The span covers characters 0 to 6, the length of "Log in"; exclusive-exclusive keeps
		// text inserted at either edge from taking this color.
		sText.setSpan(new ForegroundColorSpan(kbProps.getColor("cpTextColor")),0, "Log in".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnSuggestion.setTypeface(Typeface.DEFAULT_BOLD);

		// Measures this bar with both specs as 0, which is MeasureSpec UNSPECIFIED, before the
		// button is attached.
		measure(0, 0);

		LayoutParams paramsBtn = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT);

		btnSuggestion.setLayoutParams(paramsBtn);

		btnSuggestion.setSoundEffectsEnabled(true);

		btnSuggestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLoginScreen();
			}
		});
		viewSuggestionsParent.addView(btnSuggestion);
	}


	/**
	 * Protected so a subclass can change where a tap leads; the default sends only the stored
	 * Context.
	 */
	protected void openLoginScreen() {
		GingerLatinIMEAdapter.openLoginScreen(iContext);
	}
	
}
