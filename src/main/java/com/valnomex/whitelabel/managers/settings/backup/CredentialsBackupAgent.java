package com.valnomex.whitelabel.managers.settings.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Class that extends BackupAgentHelper to set up the backup for the user credentials
 */
public class CredentialsBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // Only the "user_credentials" SharedPreferences file is backed up, and its entries are
        // stored under the "credentials" key.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "user_credentials");
        addHelper("credentials", prefs);
    }
}
