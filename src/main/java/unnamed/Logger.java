/*
 * Every method hands its message to one of five Log levels through text(). Several names share a
 * level: d, debug and dump write debug; info and log write info; w, warn and warning write
 * warnings; e, error, logError, exception and logException write errors; verbose writes verbose.
 * Methods without a tag parameter use TAG.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log: every level writes to android.util.Log under the tag "Valnomex" unless a tag is
 * given. A Throwable message is logged with its stack trace.
 */
public final class Logger {
    private static final String TAG = "Valnomex";

    private Logger() {
    }

    private static String text(Object message) {
        // The instanceof test is false for null, so a null message becomes the text "null" and no
        // exception is thrown.
        return message instanceof Throwable ? Log.getStackTraceString((Throwable) message) : String.valueOf(message);
    }

    public static void verbose(Object message) { Log.v(TAG, text(message)); }

    public static void d(Object message) { Log.d(TAG, text(message)); }

    public static void d(String tag, Object message) { Log.d(tag, text(message)); }

    public static void debug(Object message) { Log.d(TAG, text(message)); }

    public static void debug(String tag, Object message) { Log.d(tag, text(message)); }

    public static void dump(Object message) { Log.d(TAG, text(message)); }

    public static void info(Object message) { Log.i(TAG, text(message)); }

    public static void info(String tag, Object message) { Log.i(tag, text(message)); }

    public static void log(Object message) { Log.i(TAG, text(message)); }

    public static void w(String tag, Object message) { Log.w(tag, text(message)); }

    public static void warn(Object message) { Log.w(TAG, text(message)); }

    public static void warn(String tag, Object message) { Log.w(tag, text(message)); }

    public static void warning(Object message) { Log.w(TAG, text(message)); }

    public static void e(String tag, Object message) { Log.e(tag, text(message)); }

    public static void error(Object message) { Log.e(TAG, text(message)); }

    public static void error(String tag, Object message) { Log.e(tag, text(message)); }

    public static void logError(Object message) { Log.e(TAG, text(message)); }

    public static void exception(Throwable throwable) { Log.e(TAG, text(throwable)); }

    public static void logException(Throwable throwable) { Log.e(TAG, text(throwable)); }
}
