/*
 * Holds the size and color space of a decoded image, either of which may be null when unknown.
 */
package unnamed;

import android.graphics.ColorSpace;
import android.util.Pair;

import javax.annotation.Nullable;

/**
 * A data class for information about a decoded image
 */
public class DecodedImageInfo {

    @Nullable
    public final Pair<Integer, Integer> dimensions;
    @Nullable
    public final ColorSpace colorSpace;

    public DecodedImageInfo(final int width, final int height, @Nullable final ColorSpace colorSpace) {
        // A width or height of -1 marks the size as unknown, so (-1, 480) gives null dimensions
        // rather than a partial pair.
        this.dimensions = (width == -1 || height == -1) ? null : new Pair<Integer, Integer>(width, height);
        this.colorSpace = colorSpace;
    }

    @Nullable
    public ColorSpace getColorSpace() {
        return this.colorSpace;
    }

    @Nullable
    public Pair<Integer, Integer> getDimensions() {
        return this.dimensions;
    }

}
