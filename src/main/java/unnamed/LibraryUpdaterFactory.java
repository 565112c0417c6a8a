package unnamed;

import android.content.Context;

/**
 * The LibraryUpdater that SplashActivity_ makes and, across a configuration change, binds to the
 * new activity.
 */
public class LibraryUpdaterFactory extends LibraryUpdater {

    public static LibraryUpdaterFactory create(Context context) {
        LibraryUpdaterFactory updater = new LibraryUpdaterFactory();
        updater.bindTo(context);
        return updater;
    }

    public void bindTo(Context context) {
        this.context = context;
    }
}
