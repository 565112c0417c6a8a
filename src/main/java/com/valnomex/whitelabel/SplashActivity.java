/*
 * Launch screen that requires the external storage write permission before the app continues.
 * onCreate calls checkStoragePermission, which either runs continueRunnable when the permission is
 * held or shows a non-cancelable prompt whose buttons request the permission, open the app
 * settings or quit. The request result and a return through onRestart both lead back to
 * checkStoragePermission, so the prompt repeats until the permission is granted or the user quits.
 * continueRunnable migrates and checks the stored library version through libraryUpdater, verifies
 * the license, starts the main screen and finishes. permissionDialog is static, so the pending
 * prompt is shared across instances.
 */
package com.valnomex.whitelabel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.wl.moped.R;

import java.util.Locale;

import unnamed.Callback2;
import unnamed.LibraryUpdater;
import unnamed.Logger;
import unnamed.ActivityLauncher;
import unnamed.LicenseManager;
import unnamed.AccountManager;
import unnamed.PermissionChecker;

public class SplashActivity extends BaseActivity {

    /**
     * Static, so it outlives the instance that created it. onRestart treats a non-null value as a
     * pending prompt.
     */
    public static Dialog permissionDialog;
    /**
     * Must be set before onCreate runs, because checkLibraryVersion calls it without a null check;
     * SplashActivity_ sets it in initComponents.
     */
    public LibraryUpdater libraryUpdater;

    public final String getAppLabel() {
        // Stays null if the label cannot be read, which makes checkStoragePermission pick the
        // neutral message strings.
        String res = null;

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            res = String.valueOf(getPackageManager().getApplicationLabel(applicationInfo));
        } catch (Exception ex) {
            Logger.warn(ex);
        }

        return res;
    }

    public final void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Points the system's app details screen at this package.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // recent tasks once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    @SuppressLint("CommitPrefEdits")
    public final void checkLibraryVersion(Callback2<LibraryUpdater.UpdateResult> callback) {
        SharedPreferences accountPreferences = AccountManager.getInstance().getPreferences();

        // One-time migration: when the account preferences lack the version, it is copied from the
        // older preferences file named after the package, defaulting to 0.
        if (!accountPreferences.contains("valnomex_lib_version")){
            SharedPreferences deprecatedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // commit writes synchronously, so the copied value is present for the read just below.
            accountPreferences.edit().putInt("valnomex_lib_version", deprecatedPreferences.getInt("valnomex_lib_version", 0)).commit();
        }

        int libraryVersion = accountPreferences.getInt("valnomex_lib_version", 0);

        // The updater gets the stored version (0 on a fresh install), the preferences, and the
        // callback that continues startup.
        libraryUpdater.update(libraryVersion, accountPreferences, callback);
    }

    public final Runnable continueRunnable = new Runnable() {
        @Override
        public void run() {
            checkLibraryVersion(new Callback2<LibraryUpdater.UpdateResult>() {
                @Override
                public void onResult(LibraryUpdater.UpdateResult updateResult) {
                    // Only Success records version 2. Any other result leaves the stored version
                    // as it was, and startup continues either way.
                    if (updateResult == LibraryUpdater.UpdateResult.Success) {
                        AccountManager.getInstance().getPreferences().edit().putInt("valnomex_lib_version", 2).apply();
                    }

                    // The license check runs after the update result, then the main screen is
                    // started before this one finishes.
                    LicenseManager.getInstance().verify(SplashActivity.this);

                    MainActivity_.builder(SplashActivity.this).start();
                    // Failures while dismissing the prompt or finishing are ignored, so the
                    // already started main screen is not affected.
                    try {
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                            permissionDialog = null;
                        }
                        finish();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    };

    public void checkStoragePermission() {

        // Closing any previous prompt first keeps repeated checks, from onRestart or a denial,
        // from stacking dialogs. The field is cleared even if dismiss throws.
        if (permissionDialog != null) {
            try {
                permissionDialog.dismiss();
            } catch (Exception ex) {
            } finally {
                permissionDialog = null;
            }
        }

        final int grantResult = PermissionChecker.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (PackageManager.PERMISSION_GRANTED != grantResult) {

            String message = null;

            AlertDialog.Builder builder;

            // Both branches offer the same buttons and differ only in the message: rationale
            // wording or first-request wording, each in an app-name form and a neutral form.
            final boolean showRationale = ActivityLauncher.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {

                final String appTitle = getAppLabel();

                // With a readable label the string resource is formatted with it; otherwise the
                // neutral resource is used as is.
                message =
                        appTitle != null
                                ? String.format(Locale.UK, getString(R.string.permission_rationale), appTitle)
                                : getString(R.string.permission_rationale_neutral);

                builder = createPermissionDialog(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 1946 is the request code that onRequestPermissionsResult matches
                                // to handle this request.
                                ActivityLauncher.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1946);
                            }
                        }).setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        });

            } else {

                final String appTitle = getAppLabel();

                message =
                        appTitle != null
                                ? String.format(Locale.UK, getString(R.string.permission_message), appTitle)
                                : getString(R.string.permission_message_neutral);

                builder = createPermissionDialog(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityLauncher.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1946);
                            }
                        }).setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        });
            }

            // The quit button is added to whichever builder was chosen, and the shown dialog is
            // kept in the static field.
            permissionDialog = builder
                    .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Quitting finishes without running the library update or opening the
                            // main screen, and lets go of the dialog.
                            permissionDialog = null;
                            finish();
                        }
                    })
                    .show();

        } else {

            // The permission is already granted, so startup continues without any prompt.
            continueRunnable.run();
        }
    }

    public AlertDialog.Builder createPermissionDialog(String text) {
        // The dialog is non-cancelable, so the user must pick one of its buttons.
        return (new AlertDialog.Builder(this))
                .setTitle(R.string.permission_required)
                .setMessage(text)
                .setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkStoragePermission();
    }

    /**
     * Back from elsewhere, such as the app settings that the prompt opened, while the prompt is still
     * pending: the permission is checked again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (permissionDialog != null) {
            checkStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults counts as a denial, like a refusal, and brings the prompt back.
        if (requestCode == 1946) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueRunnable.run();
            } else {
                checkStoragePermission();
            }
        } else {
            // Other request codes go to the framework's handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
