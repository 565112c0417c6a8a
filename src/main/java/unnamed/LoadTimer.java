package unnamed;

import android.os.SystemClock;

/** Notes when a load started. */
public class LoadTimer {

    public long startTime;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }
}
