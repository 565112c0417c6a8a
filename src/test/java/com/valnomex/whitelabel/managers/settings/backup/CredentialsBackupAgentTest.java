/*
 * Checks that the application's declared backup agent is CredentialsBackupAgent, and that its
 * dispatcher registers a helper under "credentials" whose only preference group is the file a
 * saved session is written to.
 */
package com.valnomex.whitelabel.managers.settings.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Credentials;
import unnamed.LicenseManager;

/**
 * J20: the manifest's backup agent covers the preferences the session is saved in. (Writing the
 * backup data is native code that does not run on the JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsBackupAgentTest {
    @Test
    public void backsUpTheSavedSession() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(CredentialsBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        // Saving a session first lets the last assertion read the uid back from the helper's
        // group, so the group name is tied to where the session is actually stored.
        LicenseManager.getInstance().saveSession(new Credentials("1001", "t-1001", Credentials.AccountType.User));

        CredentialsBackupAgent agent = BackupAgentController.of(new CredentialsBackupAgent()).create().get();
        // The helper map and the group array are private fields of the platform backup classes, so
        // they are read by reflection; if a field is absent, getField fails and the test fails.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("credentials"), "mPrefGroups");
        assertArrayEquals(new String[]{"user_credentials"}, files);
        assertEquals("1001", app.getSharedPreferences(files[0], Context.MODE_PRIVATE).getString("uid", null));
    }
}
