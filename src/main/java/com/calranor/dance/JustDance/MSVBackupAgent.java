package com.calranor.dance.JustDance;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MSVBackupAgent extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "MobileRio.prefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // "MobileRio" must match the SharedPreferences name the app writes, or nothing is backed
        // up.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "MobileRio");
        addHelper(PREFS_BACKUP_KEY, helper);
    } 
}
