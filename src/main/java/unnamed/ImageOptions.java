package unnamed;

import android.graphics.Bitmap;

/**
 * How ImageLoader decodes and keeps images: the bitmap config to decode into and the cache limit
 * in bytes. The compress format and quality are kept with them.
 */
public class ImageOptions {

    public enum Quality { LOW }

    public Bitmap.CompressFormat compressFormat;
    public Quality quality;
    public Bitmap.Config bitmapConfig;
    public int cacheLimit;

    public static class Builder {

        private final ImageOptions options = new ImageOptions();

        public Builder compressFormat(Bitmap.CompressFormat compressFormat) {
            options.compressFormat = compressFormat;
            return this;
        }

        public Builder quality(Quality quality) {
            options.quality = quality;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            options.bitmapConfig = bitmapConfig;
            return this;
        }

        public Builder cacheLimit(int cacheLimit) {
            options.cacheLimit = cacheLimit;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
