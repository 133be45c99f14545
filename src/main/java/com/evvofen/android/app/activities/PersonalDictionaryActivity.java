/*
 * Hosts one WebViewFragment that loads the URL passed in the intent extra "url", under the
 * personal dictionary title.
 */
package com.evvofen.android.app.activities;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.fragments.WebViewFragment;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.page.R;

public class PersonalDictionaryActivity extends SingleFragmentActivity {

	@Override
	protected String getTitleText() {
		return getString(R.string.title_personal_dictionary);
	}

	@Override
	protected BaseFragment getFragment() {

		// AppController and AppLogic are initialised with the application context before the
		// fragment is built with MainActivity.getInstance() as its host.
		AppController.init(getApplicationContext(), "GingerKeyboard");
		AppLogic.init(getApplicationContext());
		final WebViewFragment fragment = new WebViewFragment(MainActivity.getInstance());
		// If the extra is absent, null is passed to setUrl.
		String url = getIntent().getStringExtra("url");
		fragment.setUrl(url);
		return fragment;
	}
}
