package unnamed;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * First step of the app process: makes the classes of every dex file loadable.
 */
public final class Bootstrap {
    public static void install(Context context) {
        MultiDex.install(context);
    }
}
