package com.evvofen.android.app.activities;

import android.view.Menu;
import android.view.MenuItem;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.fragments.CreateThemeFragment;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.page.R;

/**
 * The theme editor on a screen of its own, as AppUtils.openCreateThemeScreen opens it (the
 * fragment reads "edit-theme-id" from the intent). Its action bar goes on to the keys' page, then
 * saves the theme.
 */
public class CreateThemeActivity extends SingleFragmentActivity {

	@Override
	protected String getTitleText() {
		return getString(R.string.title_create_theme_and_selection);
	}

	@Override
	protected BaseFragment getFragment() {
		AppController.init(getApplicationContext(), "GingerKeyboard");
		AppLogic.init(getApplicationContext());
		return new CreateThemeFragment(MainActivity.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_theme_menu, menu);
		((CreateThemeFragment) iFragment).setMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_go_to_next_page) {
			((CreateThemeFragment) iFragment).goToNextPage();
			return true;
		} else if (item.getItemId() == R.id.action_create_theme) {
			((CreateThemeFragment) iFragment).onSaveTheme();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
