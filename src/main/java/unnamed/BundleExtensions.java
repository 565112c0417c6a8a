/*
 * Stores an IBinder in a Bundle under a key, after a Kotlin null check on the bundle and the key;
 * the binder itself goes through unchecked.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

public final class BundleExtensions {

    public static final BundleExtensions INSTANCE = new BundleExtensions();

    public static final void putBinder(Bundle bundle, String key, IBinder binder) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Intrinsics.checkNotNullParameter(key, "key");
        bundle.putBinder(key, binder);
    }
}
