package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Reads typed Parcelable arrays back from a Bundle, which hands them out as Parcelable[].
 */
public final class MagazineBundles {
    private MagazineBundles() {
    }

    /**
     * Null when the key is absent.
     */
    public static <T> T[] getParcelableArray(Bundle bundle, String key, Class<T[]> type) {
        Parcelable[] array = bundle.getParcelableArray(key);
        return array == null ? null : Arrays.copyOf(array, array.length, type);
    }
}
