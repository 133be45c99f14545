/*
 * Candidate bar used inside the app rather than under a keyboard: text is supplied locally through
 * the given text context, and word prediction and the action bar are off. The mode toggle,
 * corrections count and progress line are hidden or collapsed. It reports a keyboard height of
 * zero and ignores input-view start, input-view finish and writing start. It keeps the IME text
 * context's candidates-shown flag and rephrase button in step with its own visibility.
 */
package com.evvofen.android.app.ui;

import android.content.Context;
import android.view.View;

import renlevik.games.pong.R;

import com.evvofen.android.internal.lib.GeneralTrackerListener;
import com.evvofen.android.internal.settings.GingerKeyboardSettings;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.view.CommandHandler;
import com.evvofen.android.internal.view.cp.GingerCandidateView;
import com.evvofen.android.internal.view.cp.GingerCandidateViewLogic;

public class GingerCandidateViewApp extends GingerCandidateView {
    public static final String TAG = GingerCandidateViewApp.class.getName();
    private static boolean DBG = false;

    private static final boolean DISABLE_INTENSIVE_MODE = false;

    public GingerCandidateViewApp(Context aContext, GingerKeyboardSettings aSettings, GeneralTrackerListener aTracker, GingerCandidateViewLogic.TextContextInterface aTextContext, CommandHandler commandHandler) {
        super(aContext, aSettings, aTracker, commandHandler, false);

		candidateImpl.setTextContext(aTextContext);
        enableWordPrediction(false);

        setActionBarEnabled(false);
        candidateImpl.setIsTextProvidedLocally(true);

        if (btnModesToggleImageView != null) {
            btnModesToggleImageView.setVisibility(View.INVISIBLE);
            // measure(0, 0) passes UNSPECIFIED specs of size zero, so the image computes its
            // natural size.
            if (imageNoConnection != null) {
                imageNoConnection.measure(0, 0);
            }
            // The toggle stays invisible but keeps 16 dp of width when the no-connection image
            // exists; otherwise it collapses to zero width.
            btnModesToggleImageView.getLayoutParams().width = (imageNoConnection != null ? Utils.getPixelsFromDps(aContext, 16) : 0);
        }

        if (lblCorrectionsCount != null) {
        	lblCorrectionsCount.setVisibility(View.INVISIBLE);
        	lblCorrectionsCount.getLayoutParams().width = 0;
        }

        if (viewProgressLine != null) {
            viewProgressLine.setVisibility(View.INVISIBLE);
        }


        // we need less padding for the progress bar icon
        if (imageNoConnection != null) {
            // 7/2 is integer division and yields 3, so 3 dp is converted to pixels and applied on
            // all four sides.
            final int padding = Utils.getPixelsFromDps(aContext, 7/2);
            imageNoConnection.setPadding(padding, padding, padding, padding);
        }

        // Passes the constant false.
        candidateImpl.disableIntensiveMode(DISABLE_INTENSIVE_MODE);
	}

    @Override
    protected int getKeyboardHeight() {
        // we don't have a keyboard
        final int height = 0;

        return height;
    }

    public View getCorrectAllButton() {
        return findViewById(R.id.btnCorrectAll);
    }

	@Override
	public void onStartInputView(View view, int cursorPos, boolean restarting) {
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
	}

	@Override
    public void onLanguageChanged(String aLocale) {
		super.onLanguageChanged(aLocale);
    }

	@Override
    public void onStartWriting() {
		// override base implementation with no action
    }

	@Override
    protected void setCandidatesViewShown(boolean shown) {
        // The text context learns the new state before the candidate logic reacts; hiding calls
        // setRephraseButtonState(false, true) instead of refreshing corrections.
        iSettings.getImeTextContext().setCandidatesViewShownForGinger(shown);

		candidateImpl.onCandidateViewShown(shown);

		if (shown == true) {
		    candidateImpl.refreshCorrections();

		} else {
            iSettings.getImeTextContext().setRephraseButtonState(false, true);
		}
	}

	@Override
	public void onRephrasePressed(boolean aWhenEnabled) {
	    super.onRephrasePressed(aWhenEnabled);
	}

    @Override
    protected boolean isInGingerApp() {
        return true;
    }

    public void setImageNoConnectionVisibility(boolean aShow) {
        if (imageNoConnection != null) {
            imageNoConnection.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
