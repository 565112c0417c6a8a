/*
 * Runs the launch screen against a local StoreServer with storage allowed. launch waits for it to
 * finish by starting the main screen with library version 2 stored. One case seeds the older
 * database and checks its row moves into the issue cache, the old file is deleted and a guest
 * session without a licence follows. Another starts with storage denied and returns from the
 * settings screen, and a third has no old database.
 */
package com.valnomex.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.wl.moped.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StoreServer;
import unnamed.AccountManager;
import unnamed.Credentials;
import unnamed.IssueCache;
import unnamed.LicenseManager;
import unnamed.ValnomexDatabaseHelper;

import static unnamed.AccountManagerTest.await;

/** J2's library update and licence verification, from the launcher with storage allowed. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port comes from the configured API URL, so the app's requests reach this server
        // without change.
        StoreServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private SplashActivity_ launch() throws Exception {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        // The started activity and the stored version are read only once the splash is finishing.
        await(splash::isFinishing);
        assertEquals(MainActivity_.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, AccountManager.getInstance().getPreferences().getInt("valnomex_lib_version", 0));
        return splash;
    }

    @Test
    public void oldLibraryMovedThenGuestSessionMade() throws Exception {
        SQLiteDatabase old = new ValnomexDatabaseHelper(app).getWritableDatabase();
        // The older schema's columns, filled by positional arguments; the remote id is the key the
        // issue cache is asked for afterwards.
        old.execSQL("INSERT INTO magazine (remote_id, title, last_page, reading_page, page_width, page_height) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"2002", "Moped 1999", 3, 2, 600, 800});
        old.close();
        launch();
        assertEquals("Moped 1999", IssueCache.getInstance().getIssue("2002").getName());
        assertFalse(app.getDatabasePath("valnomex.db").exists());
        // Credentials may still be null when the splash finishes, so they are awaited rather than
        // read at once.
        await(() -> LicenseManager.getInstance().getCredentials() != null);
        assertEquals(Credentials.AccountType.Guest, LicenseManager.getInstance().getCredentials().type);
        assertFalse(LicenseManager.getInstance().isLicensed());
    }

    @Test
    public void storageAllowedInTheSettingsThenBackToTheApp() throws Exception {
        // Undoes setUp's grant, so the splash shows its permission dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity_> controller = Robolectric.buildActivity(SplashActivity_.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted before the activity is cycled back to resumed; the splash must then
        // go on to the main screen.
        controller.pause().stop().restart().resume();
        await(controller.get()::isFinishing);
        assertEquals(MainActivity_.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOldLibrary() throws Exception {
        launch();
        // Even with nothing to move, no old database file may exist afterwards.
        assertFalse(app.getDatabasePath("valnomex.db").exists());
    }
}
