/*
 * Turns analytics connector messages into events, reading name and params from the extras and
 * routing each to one of two listeners by its "_o" parameter; events for an unset listener are
 * dropped.
 */
package unnamed;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener;

import java.util.Locale;

public class AnalyticsBridge implements AnalyticsConnectorListener {

    public EventListener clxListener;
    public EventListener defaultListener;

    @Override
    public void onMessageTriggered(int id, Bundle bundle) {
        Logger.d(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, bundle));
        if (bundle == null) return;

        String name = bundle.getString("name");
        if (name != null) {
            Bundle params = bundle.getBundle("params");
            // A missing params bundle becomes an empty one, so routeEvent can read "_o" without a
            // null check.
            if (params == null) params = new Bundle();
            routeEvent(name, params);
        }
    }

    public void setDefaultListener(EventListener listener) {
        this.defaultListener = listener;
    }

    public void setClxListener(EventListener listener) {
        this.clxListener = listener;
    }

    public final void routeEvent(String name, Bundle params) {
        // Example: params with "_o" = "clx" go to clxListener; any other value, or none, go to
        // defaultListener.
        EventListener target = "clx".equals(params.getString("_o")) ?
                clxListener : defaultListener;
        dispatchEvent(target, name, params);
    }

    public static void dispatchEvent(EventListener listener, String name, Bundle params) {
        if (listener == null) return;
        listener.onEvent(name, params);
    }
}
