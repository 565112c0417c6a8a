package unnamed;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the report keys and flags that tag recorded exceptions, and records each exception to
 * the log with the keys in force at that moment.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public final Map<String, Object> keys = new TreeMap<>();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void setFlag(String key, boolean value) {
        keys.put(key, value);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setKey(String key, Object value) {
        if (value == null) {
            keys.remove(key);
        } else {
            keys.put(key, value);
        }
    }

    public synchronized void recordException(Throwable throwable) {
        Log.e(TAG, keys + " " + Log.getStackTraceString(throwable));
    }
}
