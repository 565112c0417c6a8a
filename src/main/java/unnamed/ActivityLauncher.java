/*
 * Static pass-throughs to ActivityCompat, so callers start activities and request permissions
 * through one class without creating an instance.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Activity starts and permission requests on every API level.
 */
public final class ActivityLauncher {
    /**
     * The constructor is private so the class cannot be instantiated.
     */
    private ActivityLauncher() {
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        // True when the user has denied the permission before and the app should explain its need
        // before asking again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
