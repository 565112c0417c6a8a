package unnamed;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

/**
 * Sets the parameters of AnalyticsBuilder on the app's tracker, so every later hit carries them;
 * release sends the hits still kept on the device.
 */
public class AnalyticsInit {
    public static AnalyticsInit instance;

    public final GoogleAnalytics analytics;

    public AnalyticsInit(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public static AnalyticsInit getInstance() {
        return instance;
    }

    public static void init(Context context, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            AnalyticsTracker.getInstance().tracker.set(param.getKey(), param.getValue());
        }
        instance = new AnalyticsInit(GoogleAnalytics.getInstance(context));
    }

    public void release() {
        analytics.dispatchLocalHits();
    }
}
