package unnamed;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps count of the bitmaps made for rendering, oldest first, with their sizes in bytes. When a
 * new one would take the total past the maximum size, the oldest are recycled first.
 */
public final class CacheCleaner {

    private static final Map<Bitmap, Integer> bitmaps = new LinkedHashMap<>();
    private static long size;
    private static long maxSize = Long.MAX_VALUE;

    public static synchronized void setMaxSize(int bytes) {
        maxSize = bytes;
    }

    public static synchronized Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        trim(maxSize - bitmap.getByteCount());
        bitmaps.put(bitmap, bitmap.getByteCount());
        size += bitmap.getByteCount();
        return bitmap;
    }

    public static synchronized void recycle(Bitmap bitmap) {
        final Integer bytes = bitmaps.remove(bitmap);
        if (bytes != null) size -= bytes;
        bitmap.recycle();
    }

    /** Recycles every bitmap made here, as when memory runs out. */
    public static synchronized void clearCache() {
        trim(0);
    }

    public static void clean() {
        clearCache();
    }

    private static void trim(long limit) {
        final Iterator<Map.Entry<Bitmap, Integer>> oldest = bitmaps.entrySet().iterator();
        while (size > limit && oldest.hasNext()) {
            final Map.Entry<Bitmap, Integer> entry = oldest.next();
            oldest.remove();
            size -= entry.getValue();
            entry.getKey().recycle();
        }
    }
}
