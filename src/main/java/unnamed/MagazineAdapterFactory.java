package unnamed;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the MagazineAdapter the screens use: its redraws run on the main thread, posted there
 * when a network answer asks for them.
 */
public final class MagazineAdapterFactory extends MagazineAdapter {

    public static MagazineAdapter create(Context context) {
        return new MagazineAdapterFactory();
    }

    @Override
    public void refresh() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refresh();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                MagazineAdapterFactory.super.refresh();
            }
        }, 0L);
    }
}
