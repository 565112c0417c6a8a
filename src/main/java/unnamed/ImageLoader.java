package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Decodes image files into bitmaps off the main thread and hands each to its callback on the
 * main thread, unless the load was cancelled by its key first. Decoded bitmaps are kept by uri up
 * to the options' cache limit in bytes; one that its user has recycled since is decoded again.
 */
public class ImageLoader {

    private static ImageLoader instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Map<String, Load> loads = new HashMap<>();
    public ImageOptions options;
    public LruCache<String, Bitmap> cache;

    public static ImageLoader init(Context context) {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public void setOptions(ImageOptions options) {
        this.options = options;
        this.cache = new LruCache<String, Bitmap>(options.cacheLimit) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Not getByteCount: that is 0 once the bitmap is recycled, and the sizes must
                // stay the same while the bitmap is kept.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void load(Context context, String key, Uri uri, ImageCallback callback) {
        cancel(key);
        final Load load = new Load(key, uri, callback);
        loads.put(key, load);
        load.future = executor.submit(load);
    }

    public void cancel(String key) {
        final Load load = loads.remove(key);
        if (load != null) load.future.cancel(true);
    }

    public void clearCache() {
        cache.evictAll();
    }

    /** Cancels every load and stops the loader; init makes a new one. */
    public void release() {
        for (final Load load : loads.values()) load.future.cancel(true);
        loads.clear();
        executor.shutdownNow();
        instance = null;
    }

    public class Load implements Runnable {

        public final String key;
        public final Uri uri;
        public final ImageCallback callback;
        public Future<?> future;

        public Load(String key, Uri uri, ImageCallback callback) {
            this.key = key;
            this.uri = uri;
            this.callback = callback;
        }

        @Override
        public void run() {
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = options.bitmapConfig;
            Bitmap bitmap = cache.get(uri.toString());
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeFile(uri.getPath(), decodeOptions);
                if (bitmap != null) cache.put(uri.toString(), bitmap);
            }
            final Bitmap result = bitmap;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loads.get(key) != Load.this) return;
                    loads.remove(key);
                    if (result == null) {
                        callback.onError(new ImageLoadError("Can't decode " + uri));
                    } else {
                        callback.onLoaded(result, decodeOptions);
                    }
                }
            });
        }
    }
}
