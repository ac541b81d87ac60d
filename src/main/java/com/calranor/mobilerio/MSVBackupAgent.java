package com.calranor.mobilerio;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MSVBackupAgent extends BackupAgentHelper 
{	
	/**
	 * Restore hands data back by this key, so renaming it leaves earlier backups unmatched.
	 */
	static final String PREFS_BACKUP_KEY = "MobileRio.prefs";
	 
	@Override
	public void onCreate() 
	{
	    // We just use one type of backup helper for shared prefs, and identify those files
	    // below by name. Set up the helper to copy from the app's shared_prefs dir 
	    SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "MobileRio");
	    
	    // Add the helper to our agent, using the per-backup identifiers we created above
	    addHelper(PREFS_BACKUP_KEY, prefs);
	}
}
