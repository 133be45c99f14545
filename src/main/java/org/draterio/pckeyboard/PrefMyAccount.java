/*
 * Account settings screen that shows either a register entry or the signed-in email with a
 * sign-out entry, rebuilt on each resume from Pref and AppController sign-in state. The register
 * and registered entries both open a sign-in activity looked up by class name. Sign-out clears the
 * AppController session and the Facebook login before rebuilding the list. A shared-preferences
 * listener, added in onCreate and removed in onDestroy, flags backup data as changed on any key
 * change.
 */
package org.draterio.pckeyboard;

import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.evvofen.android.internal.controller.AppController;
import com.evvofen.android.internal.controller.Pref;

public class PrefMyAccount extends GingerPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = PrefMyAccount.class.getSimpleName();
	/**
	 * The three entries are found once in onCreate and kept in fields because setRegisterOptions
	 * detaches them with removeAll and re-adds them later.
	 */
	private Preference prefRegister;
	private Preference preRegistered;
	private Preference preSignout;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_my_account);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		prefRegister = findPreference("register");
		// With shouldDisableView false, the entry's view is not greyed out even if the preference
		// itself is disabled.
		prefRegister.setShouldDisableView(false);
		prefRegister.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openSigninWindow();
				return true;
			}
		});
		
		// The signed-in entry also opens the sign-in window; setRegisterOptions sets its title to
		// the user's email.
		preRegistered = findPreference("registered");
		preRegistered.setShouldDisableView(false);
		preRegistered.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openSigninWindow();
				return true;
			}
		});
		
		preSignout = findPreference("signout");
		preSignout.setShouldDisableView(false);
		preSignout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				signout();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate, so the preferences object
		// stops calling back into a destroyed activity.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Every key change marks backup data dirty, not just account keys, so the backup manager
	 * schedules a backup.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		new BackupManager(this).dataChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so the list picks up a sign-in finished in the separately started
		// sign-in activity.
		setRegisterOptions();
	}
	
	/**
	 * Both sign-out calls run before setRegisterOptions, so the rebuild reads the state they leave
	 * behind.
	 */
	private void signout(){
		AppController.getInstance().signoutUser();
		signoutFacebbok();
		setRegisterOptions();
	}
	
	/**
	 * The register entry alone is shown only when the user is not signed in and either
	 * AppController asks for sign-in or the user is neither registered nor registering; for
	 * example, not signed in, registered and shouldSignin false gives the registered and sign-out
	 * entries.
	 */
	private void setRegisterOptions(){
		PreferenceScreen category = (PreferenceScreen) findPreference("my_account_settings");
		
		category.removeAll();
		if ( (!Pref.getPref().isUserSignedIn()) &&
				(AppController.getInstance().shouldSignin() || !AppController.getInstance().isUserRegisteredOrRegistering())) {
			category.addPreference(prefRegister);
		} else {
			category.addPreference(preRegistered);
			category.addPreference(preSignout);
			preRegistered.setTitle(Pref.getPref().getUserEmail());
		}
	}
	
	/**
	 * The activity class is resolved by name at run time, and the intent carries
	 * FLAG_ACTIVITY_NEW_TASK; a missing class or an unresolvable activity shows a short toast
	 * instead of throwing.
	 */
	protected void openSigninWindow() {
		String className = "com.evvofen.android.keyboard.ui.SigninActivity";
		try {
			Intent intent = new Intent(this, Class.forName(className));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			Toast.makeText(this, "This keyboard does not contains " + className + " activity class.", Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "This keyboard does not contains SigninActivity activity.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any Throwable from the Facebook logout is logged as a warning and swallowed, so signout
	 * still goes on to rebuild the list.
	 */
	private void signoutFacebbok() {
		try {
			LoginManager.getInstance().logOut();
		} catch (Throwable ex) {
			Log.w(TAG, "Unable to logout from facebook", ex);
		}
	}
	
}
