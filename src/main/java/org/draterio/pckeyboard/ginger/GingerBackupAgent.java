package org.draterio.pckeyboard.ginger;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

/**
 * This class is the entry point of the device for executing backup and restore
 * Please note that you also have to fill in the path to GingerBackupAgent in
 * the AndroidManifest.xml file. This is done by adding the tag
 * android:backupAgent and adding name of GingerBackupAgent to it.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class GingerBackupAgent extends BackupAgentHelper
{

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onCreate()
	{
		// Helpers are registered only on API 8 or later.
		if (Build.VERSION.SDK_INT >= 8)
		{
			super.onCreate();
			// The key names this data set in the backup, so changing it leaves earlier backups
			// unmatched. The file name is the app's default shared preferences file.
			addHelper("shared_pref", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
		}
	}
}
