package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The result of an ImageLoader load, on the main thread. */
public interface ImageCallback {
    void onError(ImageLoadError exception);

    void onLoaded(Bitmap bitmap, BitmapFactory.Options options);
}
