package com.evvofen.android.app.activities;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.fragments.GingerStoreFragment;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.page.R;

/**
 * The themes store on a screen of its own, for openers outside the main screen (keyboard
 * settings, personalize). The intent's extras (e.g. "openThemeSelection") go to the fragment.
 */
public class GingerStoreActivity extends SingleFragmentActivity {

	@Override
	protected String getTitleText() {
		return getString(R.string.menu_option_themes);
	}

	@Override
	protected BaseFragment getFragment() {
		AppController.init(getApplicationContext(), "GingerKeyboard");
		AppLogic.init(getApplicationContext());
		return new GingerStoreFragment(MainActivity.getInstance(), getIntent().getExtras());
	}
}
