package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper after a delay in milliseconds.
 */
public final class MainThreadPoster {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadPoster() {
    }

    /**
     * The id names the task for the caller's logs; it does not change when the task runs.
     */
    public static void post(String id, Runnable runnable, long delayMillis) {
        HANDLER.postDelayed(runnable, delayMillis);
    }
}
