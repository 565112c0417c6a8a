/*
 * Sets up app-wide services when the process starts and tracks which activities are running.
 * onCreate sizes the cache from the heap limit, then initialises the image loader, request
 * headers, account manager, device headers, issue cache and analytics in that order, and registers
 * itself for activity callbacks last. initDeviceHeaders fills RequestHeaders with app, locale and
 * device values and moves a first_run flag out of an older preferences file. The static
 * startedActivityCount and currentActivity are updated from the lifecycle callbacks and read
 * through isInBackground and getCurrentActivity.
 */
package com.valnomex.whitelabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.valnomex.wl.moped.R;

import java.util.Locale;

import unnamed.RequestHeaders;
import unnamed.AnalyticsBuilder;
import unnamed.ErrorReporter;
import unnamed.CacheCleaner;
import unnamed.DeviceNameFormatter;
import unnamed.Logger;
import unnamed.AnalyticsTracker;
import unnamed.ImageLoaderInit;
import unnamed.AnalyticsInit;
import unnamed.AccountManager;
import unnamed.IssueCache;
import unnamed.Bootstrap;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Raised on every activity start and lowered on every stop, for any activity type; zero means
     * no activity is started.
     */
    public static int startedActivityCount;
    /**
     * Set on create and start of BaseActivity instances only. No callback clears it, so it keeps
     * the most recent one.
     */
    public static BaseActivity currentActivity;

    public static boolean isInBackground(){
        return 0 == startedActivityCount;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs once the base context is attached, before onCreate.
        Bootstrap.install(this);
    }

    @SuppressLint("HardwareIds")
    public final void initDeviceHeaders() {
        final String packageName = getPackageName();
        // The older preferences file named after the package, for example
        // "com.valnomex.wl.moped_preferences".
        SharedPreferences deprecatedPreferences = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);

        boolean firstRun = true;

        // The old flag is read once and removed, so this migration takes effect only on the first
        // launch that finds the key there.
        if (deprecatedPreferences.contains("first_run")){
            firstRun = deprecatedPreferences.getBoolean("first_run", true);
            deprecatedPreferences.edit().remove("first_run").apply();
        }

        final SharedPreferences prefs = AccountManager.getInstance().getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();

        // Only a recorded false is carried over, and only when the account preferences have no
        // value yet; a missing or true old value writes nothing.
        if (!prefs.contains("first_run") && !firstRun){
            editor.putBoolean("first_run", false).apply();
        }

        // Stays "Unknown" if the package lookup fails, and is then used in both the version and
        // user-agent headers.
        String version = "Unknown";

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        }

        RequestHeaders.put("X_VALNOMEX_DEVICE", "2");
        RequestHeaders.put("X_VALNOMEX_LOCALE", Locale.getDefault().toString());
        RequestHeaders.put("X_VALNOMEX_APP_VERSION", version);
        RequestHeaders.put("X_VALNOMEX_CHANNEL", getString(R.string.whitelabel));
        // With version "3.17.0" this gives "com.valnomex.wl.moped/3.17.0"; Locale.UK fixes the
        // formatting locale regardless of the device.
        RequestHeaders.put("HTTP_USER_AGENT", String.format(Locale.UK, "%s/%s", packageName, version));

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        RequestHeaders.put("X_VALNOMEX_ANDROID_DEVICE_ID", androidId);

        try {
            String manufacturer = Build.MANUFACTURER;
            // Any casing of "htc" becomes "HTC"; every other manufacturer goes through
            // DeviceNameFormatter.
            if (manufacturer.equalsIgnoreCase("htc")) {
                manufacturer = "HTC";
            } else {
                manufacturer = DeviceNameFormatter.format(manufacturer);
            }

            if (manufacturer.length() != 0) {
                manufacturer = manufacturer.trim();
            }

            String model = Build.MODEL;
            if (model.length() != 0) {
                model = model.trim();
            }

            String os = "Android";
            String host = Build.HOST;

            // A missing host, or one equal to "android" in any case, is dropped and os stays
            // "Android"; a host of "build5" gives "Android - build5".
            if (TextUtils.isEmpty(host) || host.toLowerCase().equals("android")) {
                host = null;
            }

            if (host != null) {
                os = os + " - " + host;
            }

            // The four puts come after all values are computed, so a failure while computing them
            // leaves all four headers unset and is only logged as a warning.
            RequestHeaders.put("X_VALNOMEX_HARDWARE_NAME", manufacturer);
            RequestHeaders.put("X_VALNOMEX_DEVICE_NAME", model);
            RequestHeaders.put("X_VALNOMEX_OS_NAME", os);
            RequestHeaders.put("X_VALNOMEX_OS_VERSION", Build.VERSION.RELEASE);
        } catch (Exception ex) {
            Logger.warn(ex);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof BaseActivity){
            currentActivity = (BaseActivity)activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof BaseActivity){
            currentActivity = (BaseActivity)activity;
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        ErrorReporter.getInstance().setFlag("debug", BuildConfig.DEBUG);

        final long maxHeapSize = Runtime.getRuntime().maxMemory();
        // Half the heap limit: a maxMemory of 268435456 gives 134217728. When maxMemory reports no
        // limit (Long.MAX_VALUE), the fixed 33554432 is used instead.
        long cacheSize = maxHeapSize == Long.MAX_VALUE ? 33554432L : (long) (maxHeapSize * 0.5F);

        Logger.info("MaxMemory allowed: " + cacheSize);

        // Held to Integer.MAX_VALUE: half of a heap past 4 GiB (a JVM host) would overflow the int.
        CacheCleaner.setMaxSize((int) Math.min(cacheSize, Integer.MAX_VALUE));

        ImageLoaderInit.init(this);

        RequestHeaders.init(this);

        AccountManager.getInstance().init(this);

        // Runs after RequestHeaders and AccountManager are initialised, because it writes headers
        // and reads the account preferences.
        initDeviceHeaders();

        IssueCache.getInstance().init(this);

        AnalyticsTracker.init(this);
        // The analytics builder is given the headers only after initDeviceHeaders has filled them
        // in.
        AnalyticsInit.init(this, AnalyticsBuilder.create(this, RequestHeaders.getHeaders())
                .build());

        // Registered last, so the activity count and current activity are tracked from this point
        // on.
        registerActivityLifecycleCallbacks(this);
    }
}
