package com.evvofen.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.evvofen.android.TestProcess;
import com.evvofen.android.app.activities.SigninActivityTest;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.page.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import start.AppStarter;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {

	/** Text with mistakes written in the editor with another keyboard (the app's keyboard not running) gets its corrections. */
	@Test
	public void correctionsWithoutTheKeyboard() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		Activity main = new AppStarter().launch();
		((EditText) main.findViewById(R.id.txtEditor)).setText("She go home and they was happy.");
		TestProcess.await("the editor's corrections", () -> Pref.getPref().getSumOfCorrectionsCount() > 0);
	}

	/**
	 * Each text gets its mistakes marked; a tap on a marked word offers its correction (and adding the
	 * word), and the pick replaces the word. A new user's "Add to dictionary" goes through sign-up, then
	 * the word is added (no longer marked) and the drawer header shows the account (no Sign up).
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the text's layout measures the words
	public void tapOnAMarkedWordOffersItsCorrection() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		AppStarter starter = new AppStarter();
		Activity main = starter.launch();
		EditText editor = (EditText) main.findViewById(R.id.txtEditor);
		editor.setText("Yesterday I buyed two apples.");
		TestProcess.await("the first text's mark", () -> marks(editor).contains("buyed"));
		editor.setText("My freind lives near the stasion.");
		TestProcess.await("the second text's marks", () -> marks(editor).contains("freind") && marks(editor).contains("stasion"));

		ListView options = tapMark(editor, 3);
		assertEquals("friend", options.getAdapter().getItem(0));
		assertEquals("Add to dictionary", options.getAdapter().getItem(1));
		options.performItemClick(null, 0, 0);
		assertEquals("My friend lives near the stasion.", editor.getText().toString());

		ListView stasion = tapMark(editor, editor.getText().toString().indexOf("stasion"));
		for (int i = 0; i < stasion.getAdapter().getCount(); i++)
			if ("Add to dictionary".equals(stasion.getAdapter().getItem(i)))
				stasion.performItemClick(null, i, i);
		SigninActivityTest.signUpWithEmail(starter.follow(main), "words" + System.nanoTime() + "@example.com");
		TestProcess.await("the word added", () -> !marks(editor).contains("stasion"));
		assertFalse(main.findViewById(R.id.btnSignUp).isShown());
	}

	/** Taps the marked word at aAt in the editor; returns the list of options it opened. */
	public static ListView tapMark(EditText aEditor, int aAt) throws Exception {
		Editable text = aEditor.getText();
		ClickableSpan mark = text.getSpans(aAt, aAt + 1, ClickableSpan.class)[0];
		Layout layout = aEditor.getLayout();
		float x = (layout.getPrimaryHorizontal(text.getSpanStart(mark)) + layout.getPrimaryHorizontal(text.getSpanEnd(mark))) / 2 + aEditor.getTotalPaddingLeft();
		int line = layout.getLineForOffset(aAt);
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + aEditor.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		aEditor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		aEditor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppStarter.settle(500);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptions);
	}

	/** Rephrase (the editor's menu) shows the alternatives of the sentence; the one picked replaces it. */
	@Test
	public void rephrasePickReplacesTheSentence() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.newProcess();
		Activity main = new AppStarter().launch();
		EditText editor = (EditText) main.findViewById(R.id.txtEditor);
		editor.setText("The weather was very good today.");
		shadowOf(main).clickMenuItem(R.id.action_rephrase);
		AppStarter.settle(500);
		assertEquals(TestProcess.pickRephrase(), editor.getText().toString());
	}

	public static List<String> marks(EditText aEditor) {
		List<String> marked = new ArrayList<>();
		for (ClickableSpan mark : aEditor.getText().getSpans(0, aEditor.length(), ClickableSpan.class))
			marked.add(aEditor.getText().subSequence(aEditor.getText().getSpanStart(mark), aEditor.getText().getSpanEnd(mark)).toString());
		return marked;
	}
}
