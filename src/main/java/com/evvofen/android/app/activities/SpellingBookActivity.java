/*
 * Supplies the single-fragment host with a spelling-book screen. It initializes the app controller
 * and app logic with the application context, then builds the fragment with the URL from the
 * launching intent's "url" extra, and reads the title from resources.
 */
package com.evvofen.android.app.activities;

import com.evvofen.android.app.AppLogic;
import com.evvofen.android.app.fragments.BaseFragment;
import com.evvofen.android.app.fragments.SpellingBookFragment;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.page.R;

public class SpellingBookActivity extends SingleFragmentActivity {

    @Override
    protected BaseFragment getFragment() {
        // Both initializers run before the fragment is built. The URL is passed on as is, which is
        // null when the intent has no "url" extra.
        AppController.init(getApplicationContext(), "GingerKeyboard");
        AppLogic.init(getApplicationContext());
        String url = getIntent().getStringExtra("url");
        SpellingBookFragment fragment = new SpellingBookFragment(MainActivity.getInstance());
        fragment.setUrl(url);
        return fragment;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_spelling_book);
    }
}
