package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valnomex.whitelabel.BuildConfig;
import com.valnomex.wl.moped.R;

import java.io.File;
import java.lang.reflect.Type;

/**
 * The app's small helpers: device names, JSON, screen size, views, keyboard, mail and files.
 */
public final class DeviceNameFormatter {
    private static final Gson GSON = new Gson();

    private DeviceNameFormatter() {
    }

    /**
     * Capitalises the first letter of a device name: "samsung" gives "Samsung".
     */
    public static String format(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Null for a null or empty text, or one that does not parse.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, (Type) type);
    }

    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            Logger.warn(e);
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static String toJson(Object value, Type type) {
        return GSON.toJson(value, type);
    }

    /**
     * The fallback text stands for a null value.
     */
    public static String toJson(Object value, Type type, String fallback) {
        return value == null ? fallback : GSON.toJson(value, type);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Phones get the low-resolution images.
     */
    public static boolean useLowResImages(Context context) {
        return !isTablet(context);
    }

    /**
     * Only debug builds accept pages with certificate errors.
     */
    public static boolean shouldSkipSslCheck() {
        return BuildConfig.DEBUG;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Bytes kept for decoded pages: four RGB_565 bitmaps of longSide x longSide pixels.
     */
    public static int cacheLimitFor(int longSide) {
        return longSide * longSide * 2 * 4;
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables or disables touches on the view and everything inside it.
     */
    public static void setInteractive(View view, boolean interactive) {
        view.setEnabled(interactive);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setInteractive(group.getChildAt(i), interactive);
            }
        }
    }

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Asks before a download starts; yes runs it.
     */
    public static void confirmDownload(Activity activity, final Runnable download) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.confirm_download)
                .setPositiveButton(R.string.yes, (dialog, which) -> download.run())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        return intent;
    }

    /**
     * True when both addresses have the same scheme, host and port: a page of the site that was
     * opened, not one reached elsewhere.
     */
    public static boolean isSameOrigin(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        Uri a = Uri.parse(first);
        Uri b = Uri.parse(second);
        return (a.getScheme() + "://" + a.getHost() + ":" + a.getPort()).equalsIgnoreCase(b.getScheme() + "://" + b.getHost() + ":" + b.getPort());
    }

    public static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
