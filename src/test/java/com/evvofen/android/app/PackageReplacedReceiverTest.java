/*
 * Checks that a package-replaced broadcast, delivered by hand to each receiver the manifest
 * registers for it, marks Pref as after an upgrade once the stored last version is below the
 * installed one.
 */
package com.evvofen.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evvofen.android.TestProcess;
import com.evvofen.android.internal.controller.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageReplacedReceiverTest {

	/** The app replaced by a newer version is marked as after an upgrade. */
	@Test
	public void aNewerVersionIsMarkedAsAfterAnUpgrade() throws Exception {
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		Pref.init(context);
		int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// With an installed version code of, say, 5, the stored last version becomes 4, so the
		// installed build looks newer than the last one seen.
		Pref.getPref().setLastAppVersionCode(installed - 1);

		// The receivers the manifest registers for it get the system's broadcast.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName()));
		// Each matching receiver's onReceive is called directly, so no broadcast queue has to be
		// drained before the check.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(replaced))
			receiver.onReceive(context, replaced);

		assertTrue(Pref.getPref().isAfterUpgrade());
	}
}
