package unnamed;

import android.graphics.RectF;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Asks the render handler for the tiles of the open pages that are in view at the current zoom.
 * Each page is cut into as many columns and rows as the zoom rounded up, so a tile is at most as
 * large as the page fitted to the view and is rendered at the zoomed size.
 */
public class TileRequester {

    public final PageView pageView;

    public TileRequester(PageView pageView) {
        this.pageView = pageView;
    }

    public void requestTiles() {
        final int cells = (int) Math.ceil(pageView.getZoom());
        final float tileWidth = pageView.applyZoom(pageView.getOptimalPageWidth()) / cells;
        final float tileHeight = pageView.applyZoom(pageView.getOptimalPageHeight()) / cells;
        for (int page = 0; page < 2; page++) {
            if ((page == 0 ? pageView.firstPageHandle : pageView.secondPageHandle) == null) continue;
            for (int row = 0; row < cells; row++) {
                for (int column = 0; column < cells; column++) {
                    final float left = pageView.getCurrentXOffset() + (page * cells + column) * tileWidth;
                    final float top = pageView.getCurrentYOffset() + row * tileHeight;
                    if (left >= pageView.getWidth() || left + tileWidth <= 0 || top >= pageView.getHeight() || top + tileHeight <= 0) continue;
                    final RectF bounds = new RectF((float) column / cells, (float) row / cells, (float) (column + 1) / cells, (float) (row + 1) / cells);
                    pageView.getRenderingHandler().requestRender(page, tileWidth, tileHeight, bounds, false, 0, false);
                }
            }
        }
    }
}
