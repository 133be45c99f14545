package com.evvofen.android.app.fragments;

import android.app.Activity;
import android.widget.EditText;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.page.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
