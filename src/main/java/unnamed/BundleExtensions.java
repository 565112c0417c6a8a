package unnamed;

import android.os.Bundle;
import android.os.IBinder;

public final class BundleExtensions {

    public static final BundleExtensions INSTANCE = new BundleExtensions();

    /**
     * Bundle and key must be non-null; binder is not checked.
     */
    public static final void putBinder(Bundle bundle, String key, IBinder binder) {
        ParameterChecks.checkNotNull(bundle, "bundle");
        ParameterChecks.checkNotNull(key, "key");
        bundle.putBinder(key, binder);
    }
}
