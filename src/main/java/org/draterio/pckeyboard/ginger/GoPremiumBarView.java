/*
 * Shows one full-width themed button in a bar that opens a fixed web address with an ACTION_VIEW
 * intent when tapped. The constructor inflates the panel, empties its placeholder, applies the
 * panel background and then builds the button, whose text is colored in two spans and whose height
 * comes from measuring this bar. Nothing changes after construction.
 */
package org.draterio.pckeyboard.ginger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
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

public class GoPremiumBarView extends FrameLayout {
    public final static String TAG = LoginBarView.class.getName();
    private ViewGroup viewSuggestionsParent;

    private static boolean DBG = false;

    private Context iContext;
    private ViewGroup iViewPanel;

    public GoPremiumBarView(Context aContext) {
        super(aContext);
        if (aContext == null)
            throw new IllegalArgumentException("aContext cannot be null !");

        iContext = aContext;

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iViewPanel = (ViewGroup) inflater.inflate(R.layout.ginger_sdk_cp_login_bar_panel, null);
        addView(iViewPanel);
        
        viewSuggestionsParent = (ViewGroup) iViewPanel.findViewById(R.id.viewSuggestionsParent);
        // Removes the placeholder's inflated children so the button added by setGoPremiumButton is
        // its only child.
        viewSuggestionsParent.removeAllViews();

        SdkThemes.getInstance().getCurrentTheme();
        ThemeProvider.getSelectedKeyboardThemeProps(iContext);

        ViewUtils.setBackground(iViewPanel.findViewById(R.id.viewCenteral), "correction_panel_background");
        ViewUtils.setBackground(iViewPanel, "correction_panel_background");

        setGoPremiumButton();
    }

    private void setGoPremiumButton() {
        LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView btnSuggestion = (TextView) inflater.inflate(R.layout.ginger_sdk_cp_correction_button, null);

        ViewUtils.setBackgroundStates(btnSuggestion, "key_primary_normal",
                                      "key_primary_pressed", null);
        KBThemeProps kbProps = ThemeProvider.getSelectedKeyboardThemeProps(iContext);

        btnSuggestion.setText("");
        // append turns the text buffer editable, which is why the following cast to Spannable
        // holds.
        btnSuggestion.append("Your trial is over - Get Ginger Pro!");

        Spannable sText = (Spannable) btnSuggestion.getText();

        btnSuggestion.setTextColor(kbProps.getColor("keyMainTextColor"));

        // Span ranges come from strings that differ only in letter case from the appended text, so
        // their lengths match: the first span covers 0 to 21, the second 21 to 36, the full text.
        sText.setSpan(new ForegroundColorSpan(getTrialOverColor()), 0,
                "Your Trial is Over - ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sText.setSpan(new ForegroundColorSpan(getGoProColor()), "Your Trial is Over - ".length(),
                "Your Trial is Over - Get Ginger Pro!".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnSuggestion.setTypeface(Typeface.DEFAULT_BOLD);
        // Measures this bar with unspecified size before the button is added, so the button takes
        // the bar's natural height.
        this.measure(0, 0);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getMeasuredHeight());
        btnSuggestion.setLayoutParams(param);
        btnSuggestion.setSoundEffectsEnabled(true);
        btnSuggestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoPremiumUrl();
            }
        });

        viewSuggestionsParent.addView(btnSuggestion);
    }

    private int getGoProColor() {
        return ThemeProvider.getSelectedKeyboardThemeProps(iContext).getColor("cpTextColor");
    }

    private int getTrialOverColor() {
        // Uses the same theme key as the button's main text color, so the first span matches the
        // default text color while the second uses the panel text color.
        return ThemeProvider.getSelectedKeyboardThemeProps(iContext).getColor("keyMainTextColor");
    }

    protected void openGoPremiumUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag is needed when the context is not an Activity, such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evvofen.android.keyboard.pro&referrer=utm_source%3DTrialApp%26utm_medium%3DConv2Prem"));
        iContext.startActivity(intent);

    }

}
