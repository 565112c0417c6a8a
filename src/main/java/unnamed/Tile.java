package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered piece of one page. bounds are fractions of the page; page 0 is the first page and 1
 * the second.
 */
public class Tile {

    public final int page;
    public final Bitmap bitmap;
    public final RectF bounds;

    public Tile(int page, Bitmap bitmap, float width, float height, RectF bounds, boolean inverted, int rotation) {
        this.page = page;
        this.bitmap = bitmap;
        this.bounds = bounds;
    }

    public int getPage() {
        return page;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public RectF getBounds() {
        return bounds;
    }

    /** A tile whose bitmap CacheCleaner already took back is of no use. */
    public boolean isDiscarded() {
        return bitmap.isRecycled();
    }
}
