/*
 * Copies request header values onto analytics parameter keys. build makes a new map on each call
 * from the headers as they are at that moment.
 */
package unnamed;

import android.content.Context;

import com.valnomex.wl.moped.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the parameters every analytics hit carries from the request headers: the app name,
 * version and language, and the device as custom dimensions.
 */
public class AnalyticsBuilder {
    public final Context context;
    public final Map<String, String> headers;

    public AnalyticsBuilder(Context context, Map<String, String> headers) {
        this.context = context;
        this.headers = headers;
    }

    public static AnalyticsBuilder create(Context context, Map<String, String> headers) {
        return new AnalyticsBuilder(context, headers);
    }

    public Map<String, String> build() {
        Map<String, String> params = new HashMap<>();
        params.put("&an", context.getString(R.string.app_name));
        // A header missing from the map gives a null value.
        params.put("&av", headers.get("X_VALNOMEX_APP_VERSION"));
        params.put("&ul", headers.get("X_VALNOMEX_LOCALE"));
        params.put("&cd1", headers.get("X_VALNOMEX_HARDWARE_NAME"));
        params.put("&cd2", headers.get("X_VALNOMEX_DEVICE_NAME"));
        // OS name and version are joined with a space, and a missing header shows up as the text
        // "null", for example "Android null".
        params.put("&cd3", headers.get("X_VALNOMEX_OS_NAME") + " " + headers.get("X_VALNOMEX_OS_VERSION"));
        params.put("&cd4", headers.get("X_VALNOMEX_CHANNEL"));
        return params;
    }
}
