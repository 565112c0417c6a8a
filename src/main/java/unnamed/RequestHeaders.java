package unnamed;

import android.content.Context;

import com.valnomex.wl.moped.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's network layer: the headers sent with every request, the store's base URL (the string
 * resource api_base_url) and the requests, all over one OkHttp client. Answers arrive on OkHttp's
 * threads: the body of a successful HTTP answer goes to the success callback, anything else runs the
 * failure runnable. Either may be null.
 */
public final class RequestHeaders {
    private static final Map<String, String> HEADERS = new LinkedHashMap<>();
    private static OkHttpClient client;
    private static String baseUrl;

    private RequestHeaders() {
    }

    public static void init(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
        client = new OkHttpClient();
    }

    /**
     * A null value removes the header.
     */
    public static synchronized void put(String name, String value) {
        if (value == null) {
            HEADERS.remove(name);
        } else {
            HEADERS.put(name, value);
        }
    }

    public static synchronized String get(String name) {
        return HEADERS.get(name);
    }

    /**
     * A copy of the headers as they are now.
     */
    public static synchronized Map<String, String> getHeaders() {
        return new LinkedHashMap<>(HEADERS);
    }

    /**
     * GET of a path under the base URL; the path may carry its own query.
     */
    public static Call call(String tag, String path, Callback2<String> onSuccess, Runnable onFailure) {
        return send(tag, builder(baseUrl + path), onSuccess, onFailure);
    }

    /**
     * POST of a form to a path under the base URL; params alternate name and value.
     */
    public static Call callWithParams(String tag, String path, Callback2<String> onSuccess, Runnable onFailure,
                                      String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return send(tag, builder(baseUrl + path).post(form.build()), onSuccess, onFailure);
    }

    /**
     * GET of a whole URL, such as a web page.
     */
    public static Call request(String tag, String url, Callback2<String> onSuccess, Runnable onFailure) {
        return send(tag, builder(url), onSuccess, onFailure);
    }

    /**
     * GET of a whole URL, answered to an OkHttp callback.
     */
    public static void enqueue(String url, Callback callback) {
        client.newCall(builder(url).build()).enqueue(callback);
    }

    private static Request.Builder builder(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    private static Call send(final String tag, Request.Builder request, final Callback2<String> onSuccess,
                             final Runnable onFailure) {
        Call call = client.newCall(request.tag(tag).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(tag, e);
                if (onFailure != null) {
                    onFailure.run();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + response.code()));
                    } else if (onSuccess != null) {
                        onSuccess.onResult(response.body().string());
                    }
                } finally {
                    response.close();
                }
            }
        });
        return call;
    }
}
