/*
 * Checks application start-up on a device holding data from an earlier install. It seeds the
 * default preferences with first_run and the issue table with a row, runs onCreate, then asserts
 * the request headers, that first_run moved into the account preferences and out of the old file,
 * that the row reached the issue cache, and that a tracked hit carries the app version.
 */
package com.valnomex.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccountManager;
import unnamed.AnalyticsTracker;
import unnamed.IssueCache;
import unnamed.IssueDatabaseHelper;
import unnamed.RequestHeaders;

/** J1: the app process starts on a device that ran an older version. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void startSetsHeadersMovesFirstRunLoadsIssuesAndAnalytics() {
        Application device = RuntimeEnvironment.getApplication();
        // The package name plus "_preferences" is the file name Android gives an app's default
        // shared preferences.
        SharedPreferences old = device.getSharedPreferences(device.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        old.edit().putBoolean("first_run", false).commit();
        ContentValues row = new ContentValues();
        row.put("id", "2001");
        row.put("name", "Moped Monthly");
        row.put("end_page", 4);
        // Seconds since the epoch, stored as a string.
        row.put("last_time_read", String.valueOf(System.currentTimeMillis() / 1000));
        SQLiteDatabase db = new IssueDatabaseHelper(device).getWritableDatabase();
        db.insert("issue", null, row);
        db.close();

        MainApplication app = new MainApplication();
        // The base context is attached before onCreate, in the order the system uses, so
        // preferences and databases can be opened.
        app.attachBaseContext(device.getBaseContext());
        app.onCreate();

        assertEquals("2", RequestHeaders.get("X_VALNOMEX_DEVICE"));
        assertEquals("3.17.0", RequestHeaders.get("X_VALNOMEX_APP_VERSION"));
        assertEquals("moped", RequestHeaders.get("X_VALNOMEX_CHANNEL"));
        assertFalse(AccountManager.getInstance().getPreferences().getBoolean("first_run", true));
        assertFalse(old.contains("first_run"));
        assertEquals("Moped Monthly", IssueCache.getInstance().getIssue("2001").getName());
        // A hit must exist before the last one is read, since get(size - 1) throws on an empty
        // list; this banner click produces it.
        AnalyticsTracker.getInstance().trackBannerClick();
        List<Map<String, String>> hits = AnalyticsTracker.getInstance().tracker.hits;
        assertEquals("3.17.0", hits.get(hits.size() - 1).get("&av"));
    }
}
