/*
 * Owns a tag map and a set of Closeable objects and closes them all when cleared. closeAll sets
 * the cleared flag, then closes every Closeable tag value and registered closeable under each
 * collection's lock, then calls the onCleared hook. setTagIfAbsent closes any value added after
 * that point.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class TaggedCloseables {

    public final Map<String, Object> tagMap = new HashMap<>();

    public final Set<Closeable> closeables = new LinkedHashSet<>();

    public volatile boolean isCleared = false;

    /**
     * Values that are not Closeable are ignored; an IOException from close is rethrown wrapped in
     * a RuntimeException, which stops closeAll partway through.
     */
    public static void closeQuietly(Object object) {
        if (object instanceof Closeable) {
            try {
                ((Closeable) object).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public final void closeAll() {
        // The flag is set before closing so that a setTagIfAbsent racing with this call closes its
        // own value.
        this.isCleared = true;
        Map<String, Object> map = this.tagMap;
        if (map != null) {
            synchronized (map) {
                for (Object value : this.tagMap.values()) {
                    closeQuietly(value);
                }
            }
        }
        Set<Closeable> set = this.closeables;
        if (set != null) {
            synchronized (set) {
                for (Closeable closeable : this.closeables) {
                    closeQuietly(closeable);
                }
            }
        }
        onCleared();
    }

    public <T> T getTag(String key) {
        Map<String, Object> map = this.tagMap;
        if (map == null) {
            return null;
        }
        synchronized (map) {
            // The unchecked cast fails only at the caller, and only when the stored value has a
            // different type.
            return (T) this.tagMap.get(key);
        }
    }

    public void onCleared() {
    }

    // Stores the value unless the key is taken; a value added after clearing is closed right away.
    public <T> T setTagIfAbsent(String key, T newValue) {
        Object previous;
        synchronized (tagMap) {
            previous = tagMap.get(key);
            if (previous == null) {
                tagMap.put(key, newValue);
            }
        }
        T result = previous == null ? newValue : (T) previous;
        if (isCleared) {
            closeQuietly(result);
        }
        return result;
    }
}
