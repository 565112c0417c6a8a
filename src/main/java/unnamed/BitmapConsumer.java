package unnamed;

import android.graphics.Bitmap;

/**
 * ResourceHandler fixed to Bitmap; adds no members of its own.
 */
public interface BitmapConsumer extends ResourceHandler<Bitmap> {}
