package unnamed;

import android.graphics.Bitmap;

import com.facebook.common.memory.Pool;

/**
 * Pool fixed to Bitmap; adds no members of its own.
 */
public interface BitmapConsumer extends Pool<Bitmap> {}
