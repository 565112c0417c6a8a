/*
 * Displays one PDF page or a two-page spread, drawing an overlay image per page beneath sharper
 * tiles rendered on a background thread, with touch zoom, panning and black gutters beside the
 * pages. builder(...).apply() releases the view and calls load, which fetches the overlay images.
 * startRendering then runs a DocumentLoadTask, and onDocumentsLoaded opens the documents, creates
 * the TileRequester and a PageRenderHandler on the render thread, and shows the pages. showPages
 * and resetRendering start a new tile set and request tiles, addTile caches each result, and
 * onDraw paints the overlays, tiles and gutters from the shared zoom and offsets that setZoom and
 * setOffsets keep in range; release and unload tear this down again.
 */
package com.valnomex.whitelabel.reader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

import unnamed.CacheCleaner;
import com.shockwave.pdfium.PdfDocument;
import unnamed.DocumentLoadTask;
import unnamed.ErrorListener;
import unnamed.ImageCallback;
import unnamed.ImageLoadError;
import unnamed.ImageLoader;
import unnamed.LoadTimer;
import unnamed.Logger;
import unnamed.MathUtil;
import unnamed.OnAnimatedListener;
import unnamed.OnLoadListener;
import unnamed.OnSingleClickListener;
import unnamed.PageRenderHandler;
import unnamed.Tile;
import unnamed.TileCache;
import unnamed.TileRequester;
import unnamed.TouchHandler;
import unnamed.ZoomAnimator;

public class PageView extends View {

    public static final String TAG = PageView.class.getSimpleName();
    /**
     * The screen position, in view pixels, of the first page's top-left corner; setOffsets keeps
     * it in range.
     */
    public float offsetY, offsetX;
    public PdfDocument firstPageHandle;
    public PdfDocument secondPageHandle;
    public Page firstPage;

    public ViewState state;
    public PdfiumCore pdfiumCore;

    public float maxZoom, minZoom;
    /**
     * Size of one page at zoom 1, fitted to the view by updateOptimalSize; all drawing and hit
     * calculations multiply it by zoom.
     */
    public float optimalPageWidth, optimalPageHeight;
    public TileCache cacheManager;
    public TouchHandler touchListener;
    public ZoomAnimator animator;
    public TileRequester tileRequester;
    public Bitmap firstBitmap;
    public PageRenderHandler renderingHandler;
    /**
     * Started on the first onDocumentsLoaded and quit on detach; render messages run on its
     * looper.
     */
    public final HandlerThread renderThread;
    public Paint bitmapPaint, borderPaint;
    public DocumentLoadTask loadTask;
    /**
     * recycled is true until load and again after release, and load refuses to run while it is
     * false.
     */
    public boolean recycled, renderEnabled, switching, laidOut;

    /**
     * Its left and top stay 0; onDraw sets right and bottom to the zoomed page size before each
     * overlay draw.
     */
    public RectF pageRect;
    public OnSingleClickListener singleClickListener;
    public OnAnimatedListener animatedListener;
    public OnLoadListener loadListener;

    /**
     * 1 or 2, depending on whether a second page was given; the scroll range and the gutters scale
     * with it.
     */
    public int pageCount;
    public Page secondPage;
    public Bitmap secondBitmap;
    public RectF leftGutter, rightGutter;

    public int pageAspectWidth;
    public int pageAspectHeight;

    public ErrorListener errorListener;

    public enum ViewState {
        DEFAULT, LOADED, SHOWN, ERROR
    }

    public PageView(final Context context, final AttributeSet set) {
        super(context, set);

        this.maxZoom = 3.0f;
        this.minZoom = 1.0f;
        this.offsetX = 0;
        this.offsetY = 0;
        this.zoom = 1.0f;
        // Starts out recycled so that the first load is allowed.
        this.recycled = true;
        this.renderEnabled = true;
        this.state = ViewState.DEFAULT;
        this.pageRect = new RectF(0, 0, 1, 1);
        this.pageCount = 1;
        this.switching = false;
        this.laidOut = false;
        this.renderThread = new HandlerThread("PDF Renderer");

        // In the layout editor the view stops here, so the cache, animator, touch handler and
        // PdfiumCore stay null.
        if (isInEditMode()) return;

        this.cacheManager = new TileCache();
        this.animator = new ZoomAnimator(this);
        this.touchListener = new TouchHandler(this, this.animator);
        setOnTouchListener(this.touchListener);

        this.bitmapPaint = new Paint();

        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.BLACK);

        this.pdfiumCore = new PdfiumCore(context);

        setWillNotDraw(false);
    }

    private void setOnAnimatedListener(final OnAnimatedListener handler) {
        this.animatedListener = handler;
    }

    private void setOnSingleClickListener(final OnSingleClickListener listener) {
        this.singleClickListener = listener;
    }

    /**
     * Stops everything the view started: the animation, the overlay requests under the same keys
     * that load used, queued render messages, the load task, cached tiles, both documents and both
     * overlay bitmaps. Setting recycled at the end is what lets load run again.
     */
    public void release() {
        if (this.animator != null) this.animator.stop();

        final ImageLoader il = ImageLoader.getInstance();
        if (il != null) {
            if (this.firstPage != null) il.cancel("first_page_" + this.firstPage.getPageNumber());
            if (this.secondPage != null) il.cancel("second_page_" + this.secondPage.getPageNumber());
        }
        if (this.renderingHandler != null) this.renderingHandler.removeMessages(1);
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if (this.cacheManager != null) this.cacheManager.recycle();
        if (this.pdfiumCore != null) {
            if (this.firstPageHandle != null) this.pdfiumCore.closeDocument(this.firstPageHandle);
            if (this.secondPageHandle != null) this.pdfiumCore.closeDocument(this.secondPageHandle);
        }
        if (this.firstBitmap != null) {
            CacheCleaner.recycle(this.firstBitmap);
            this.firstBitmap = null;
        }
        if (this.secondBitmap != null) {
            CacheCleaner.recycle(this.secondBitmap);
            this.secondBitmap = null;
        }

        this.firstPage = null;
        this.secondPage = null;
        this.firstPageHandle = null;
        this.secondPageHandle = null;
        this.tileRequester = null;

        this.recycled = true;
        this.state = ViewState.DEFAULT;
    }

    public void redraw() {
        invalidate();
    }

    public void resetZoom() {
        animateZoom(minZoom);
    }

    public final void setPageAspect(int pageAspectWidth, int pageAspectHeight) {
        this.pageAspectWidth = pageAspectWidth;
        this.pageAspectHeight = pageAspectHeight;
    }

    public void showPages() {
        // Ignored before load and after release.
        if (this.recycled) return;
        this.state = ViewState.SHOWN;
        this.resetRendering();
    }

    public void startRendering() {
        // Does nothing while a task exists; only release and cancelLoad clear the task, so
        // rendering starts once per load.
        if (this.loadTask != null) return;
        // Uses the pages stored by load, so load has to be called first.
        this.loadTask = new DocumentLoadTask(this.firstPage, this.secondPage, this, this.pdfiumCore);
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public float getZoom() {
        return this.zoom;
    }

    /**
     * Also set in the constructor; applyZoom and all page geometry scale by it.
     */
    public float zoom = 1;

    public float applyZoom(final float value) {
        return value * this.zoom;
    }

    public void zoomBy(final float value, final PointF focus) {
        zoomAt(this.zoom * value, focus);
    }

    /**
     * Scales the offsets about the focus so the content under it stays put: offset·r +
     * focus·(1−r). Going from zoom 1 to 2 at focus x 100 with offsetX 0 gives offsetX −100, and
     * page x 100 still lands on screen at 200 − 100 = 100.
     */
    public void zoomAt(final float newZoom, final PointF focus) {
        final float ratio = newZoom / this.zoom;
        // Zoom changes first so that setOffsets clamps against the new page size.
        this.setZoom(newZoom);
        this.setOffsets(offsetX * ratio + (focus.x - focus.x * ratio), offsetY * ratio + (focus.y - focus.y * ratio));
    }

    public void setZoom(final float zoom) {
        this.zoom = zoom;
        // The gutters depend on the zoomed width, so they are recomputed on every zoom change.
        this.updateBounds();
    }

    public void animateZoom(final float zoom) {
        this.animator.startZoom(getWidth() / 2, getHeight() / 2, this.zoom, zoom);
    }

    public void animateZoomAt(final float x, final float y, final float zoom) {
        this.animator.startZoom(x, y, this.zoom, zoom);
    }

    /**
     * Horizontal offset that centres a single page at zoom 1: a view 1000 wide and a page 400 wide
     * give 300.
     */
    public final float getCenteredOffset() {
        return (getWidth() / 2) - (this.optimalPageWidth / 2);
    }

    public TileCache getCacheManager() {
        return cacheManager;
    }

    public float getCurrentXOffset() {
        return offsetX;
    }

    public float getCurrentYOffset() {
        return offsetY;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public OnAnimatedListener getOnAnimatedListener() {
        return animatedListener;
    }

    public float getOptimalPageHeight() {
        return optimalPageHeight;
    }

    public float getOptimalPageWidth() {
        return optimalPageWidth;
    }

    public int getPageCount() {
        return pageCount;
    }

    public float getPositionOffset() {
        // Fraction of the horizontal scroll range, 0 at the left edge and 1 at the right. Two
        // 500-pixel pages in a 600-pixel view give a range of 400, so offsetX −200 yields 0.5.
        float offset = -this.offsetX / (this.pageCount * applyZoom(this.optimalPageWidth) - getWidth());
        return MathUtil.clamp(offset, 0.0F, 1.0F);
    }

    public PageRenderHandler getRenderingHandler() {
        return renderingHandler;
    }

    public final void updateBounds() {
        // The gutters are the strips left and right of the zoomed content when it is centred in
        // the view: a view 1000 wide with two 400-pixel pages at zoom 1 gives 0–100 and 900–1000.
        // Once the content is wider than the view, their inner edges pass the view's edges.
        leftGutter = new RectF(0, 0, getWidth() / 2 - (applyZoom(optimalPageWidth * pageCount)) / 2, getHeight());
        rightGutter = new RectF(getWidth() / 2 + (applyZoom(optimalPageWidth * pageCount)) / 2, 0, getWidth(), getHeight());
    }

    public final void updateOptimalSize() {
        float width = getWidth();
        float height = getHeight();
        // Before measurement there is nothing to fit the page into.
        if ( width == 0 || height == 0 ) return;

        // Fits the page aspect inside the view. With aspect 3:4, a 1080×1920 view gives height
        // floor(1080/0.75) = 1440, which fits, so the page is 1080×1440. A 1920×1080 view gives
        // 2560, which is too tall, so the width becomes floor(0.75·1080) = 810 and the height
        // 1080.
        float ratio = ( (float) pageAspectWidth / pageAspectHeight );

        float optimalHeight = ( (float) Math.floor( width / ratio ) );

        if ( optimalHeight > height ) {
            width = (float) Math.floor( ratio * height );
        } else {
            height = optimalHeight;
        }

        this.optimalPageWidth = width;
        this.optimalPageHeight = height;

        this.updateBounds();
    }

    public PageLoadBuilder builder( Page firstPage, Page secondPage ) {
        return new PageLoadBuilder( firstPage, secondPage );
    }

    public void cancelLoad() {
        // Stops document loading and drops queued renders, but keeps the documents, tiles and
        // overlays.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if (this.renderingHandler != null) {
            this.renderingHandler.removeMessages(1);
        }
    }

    public void unload() {
        // Acts only on shown pages. The overlay bitmaps and pages are kept and recycled stays
        // false, so the overlays are still drawn.
        if ( this.state != ViewState.SHOWN ) return;
        // Queued render requests would use the document handles closed below.
        if (this.renderingHandler != null) this.renderingHandler.removeMessages(1);
        this.cacheManager.recycle();
        if (this.pdfiumCore != null) {
            if (this.firstPageHandle != null) this.pdfiumCore.closeDocument(this.firstPageHandle);
            if (this.secondPageHandle != null) this.pdfiumCore.closeDocument(this.secondPageHandle);
        }
        this.firstPageHandle = null;
        this.secondPageHandle = null;
        this.tileRequester = null;

        this.state = ViewState.DEFAULT;
        this.redraw();
    }

    public void updateVisibility() {
        // Which page lies at the left edge, with a bias of a fifth of the view height: page width
        // 500, zoom 1, height 1000 and offsetX −400 give floor(600/500) = 1.
        final int pageIndex = (int) Math.floor((Math.abs(offsetX) + (getHeight() / 5)) / applyZoom(optimalPageWidth));
        // Both branches reset rendering; an index of 1 or more also marks the view SHOWN through
        // showPages.
        if (pageIndex < 0 || pageIndex > pageCount - 1 || pageIndex == 0) {
            this.resetRendering();
        } else {
            this.showPages();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // release drops queued render work before the looper quits. A finished Java thread can't
        // be started again, so onDocumentsLoaded must not run after this.
        this.release();
        // The view is done with: its render thread ends.
        this.renderThread.quit();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (isInEditMode()) return;

        // The background comes first; drawing then works in page coordinates until the translate
        // is undone.
        canvas.drawColor(Color.WHITE);

        canvas.translate(offsetX, offsetY);

        // With nothing loaded, only the white background shows.
        if (this.recycled) return;

        // Overlay images are stretched to the zoomed page size, whatever their own resolution.
        if (this.firstBitmap != null && !this.firstBitmap.isRecycled()) {
            pageRect.right =    (int) applyZoom(optimalPageWidth);
            pageRect.bottom =   (int) applyZoom(optimalPageHeight);
            canvas.drawBitmap(this.firstBitmap, null, this.pageRect, this.bitmapPaint);
        }
        if (this.secondBitmap != null && !this.secondBitmap.isRecycled()) {
            int pageShift = (int) applyZoom(optimalPageWidth);
            // The second page sits one zoomed page width to the right of the first.
            canvas.translate(pageShift, 0);
            pageRect.right =    pageShift;
            pageRect.bottom =   (int) applyZoom(optimalPageHeight);
            canvas.drawBitmap(this.secondBitmap, null, this.pageRect, this.bitmapPaint);
            canvas.translate(-pageShift, 0);
        }

        // Tiles are skipped while a zoom animates and while a scale gesture runs below half of
        // maxZoom (1.5 with the default 3), which leaves only the stretched overlays; at higher
        // zoom the tiles stay during scaling.
        if (this.state == ViewState.SHOWN && !this.animator.isRunning() && !(this.zoom < (this.maxZoom / 2) && this.touchListener.isScaling())) {
            for (final Tile tile : cacheManager.getTiles()) {
                drawTile(canvas, tile);
            }
        }

        // The gutters are drawn in view coordinates, over any content beside the centred pages.
        canvas.translate(-offsetX, -offsetY);

        if (this.leftGutter != null && this.rightGutter != null) {
            canvas.drawRect(leftGutter, borderPaint);
            canvas.drawRect(rightGutter, borderPaint);
        }
    }

    /**
     * Draws a rendered tile, skipping it when it lies outside the visible area.
     */
    public final void drawTile(final Canvas canvas, final Tile tile) {
        final RectF pageRelativeBounds = tile.getBounds();
        final Bitmap renderedBitmap = tile.getBitmap();
        // A recycled bitmap can't be drawn.
        if (renderedBitmap.isRecycled()) return;

        // Tile bounds are 0–1 fractions of the tile's own page, and the page index times the
        // zoomed width moves second-page tiles across.
        float pageShift = applyZoom(tile.getPage() * optimalPageWidth);
        canvas.translate(pageShift, 0);


        final Rect src = new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());

        final float startX = applyZoom(pageRelativeBounds.left * this.optimalPageWidth);
        final float startY = applyZoom(pageRelativeBounds.top * this.optimalPageHeight);
        final float drawWidth = applyZoom(pageRelativeBounds.width() * this.optimalPageWidth);
        final float drawHeight = applyZoom(pageRelativeBounds.height() * this.optimalPageHeight);

        // The destination is snapped to whole pixels, as the overlays are.
        final RectF dst = new RectF((int) startX, (int) startY, (int) (startX + drawWidth), (int) (startY + drawHeight));

        final float yOffset = this.offsetY;
        final float xOffset = this.offsetX + pageShift;
        // Tested in view coordinates by adding the canvas offset. On this early-return path the
        // translate is undone too, so the next tile starts from the same canvas.
        if (dst.left + xOffset >= getWidth() || xOffset + dst.right <= 0 || dst.top + yOffset >= getHeight() || yOffset + dst.bottom <= 0) {
            canvas.translate(-pageShift, 0);
            return;
        }

        canvas.drawBitmap(renderedBitmap, src, dst, bitmapPaint);

        canvas.translate(-pageShift, 0);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout fits the page; later size changes come through onSizeChanged.
        if (!this.laidOut) {
            this.laidOut = true;
            updateOptimalSize();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isInEditMode()) return;

        // A running zoom animation would keep using the old size.
        this.animator.stop();
        updateOptimalSize();
        this.resetRendering();
        // Recentres horizontally, and setOffsets then clamps or recentres for the current zoom and
        // page count.
        this.setOffsets(this.getCenteredOffset(), this.offsetY);
    }

    public boolean handleTap( final float tapX, final float tapY ) {
        if ( singleClickListener == null ) return false;

        // Converts the tap to page fractions, the units OverlayView's markers use. Page width 500,
        // zoom 1, offsetX 0 and a tap at x 700 give 1.4, which falls on the second page at 0.4.
        float pageX = ( ( tapX - offsetX ) / optimalPageWidth ) / zoom;
        float pageY = ( ( tapY - offsetY ) / optimalPageHeight ) / zoom;

        int index = 0;
        if ( pageX > 1 ) {
            pageX -= 1;
            index = 1;
        }

        return singleClickListener.onSingleClick( pageX, pageY, index );
    }

    public boolean isRenderEnabled() {
        return this.renderEnabled;
    }

    public void setRenderEnabled(boolean renderEnabled) {
        this.renderEnabled = renderEnabled;
    }

    public boolean isSwitching() {
        return this.switching;
    }

    public boolean isZoomedIn() {
        // The comparison is exact, so any zoom that differs at all from minZoom counts as zoomed
        // in.
        return this.zoom != this.minZoom;
    }

    public final void load( Page firstPage, Page secondPage, OnLoadListener loadListener, ErrorListener errorListener ) {
        // recycled holds on a fresh view and after release.
        if (!this.recycled) {
            throw new IllegalStateException("Don't call load on the PageView without recycling it first.");
        }
        this.firstPage = firstPage;
        this.secondPage = secondPage;
        this.loadListener = loadListener;
        this.errorListener = errorListener;
        this.recycled = false;

        if (this.firstPage != null) {
            // pageCount becomes 2 whenever secondPage is set, even without a first page; with
            // neither page it keeps its previous value.
            this.pageCount = 1;
            if ( this.firstPage.getOverlayPath() != null ) {
                final LoadTimer timer = new LoadTimer();
                timer.start();
                // Loaded asynchronously under the key that release uses to cancel it. The callback
                // stores the bitmap and redraws, and errors are only logged.
                ImageLoader.getInstance().load(getContext(), "first_page_" + this.firstPage.getPageNumber(), Uri.fromFile( new File( this.firstPage.getOverlayPath() ) ), new ImageCallback() {

                    @Override
                    public void onError(final ImageLoadError exception) {
                        // error handling
                        Logger.logException(exception);
                    }

                    @Override
                    public void onLoaded(final Bitmap bitmap, final BitmapFactory.Options options) {
                        if (bitmap == null) return;

                        firstBitmap = bitmap;
                        redraw();
                    }
                });
            }
        }

        if (this.secondPage != null) {
            this.pageCount = 2;
            if ( this.secondPage.getOverlayPath() != null ) {
                ImageLoader.getInstance().load(getContext(), "second_page_" + this.secondPage.getPageNumber(), Uri.fromFile( new File( this.secondPage.getOverlayPath() ) ), new ImageCallback() {

                    @Override
                    public void onError(final ImageLoadError exception) {
                        // error handling
                        Logger.logException(exception);
                    }

                    @Override
                    public void onLoaded( final Bitmap bitmap, final BitmapFactory.Options options) {
                        if ( bitmap == null ) return;

                        secondBitmap = bitmap;
                        redraw();
                    }
                });
            }
        }
    }

    public void setMaxZoom( float maxZoom ) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom( float minZoom ) {
        this.minZoom = minZoom;
    }

    public void setPositionOffset( float positionOffset ) {
        // Inverse of getPositionOffset: 0 maps to offsetX 0 and 1 maps to the view width minus the
        // content width. setOffsets then clamps the result, and updateVisibility restarts
        // rendering.
        float offset = -this.pageCount * applyZoom( this.optimalPageWidth ) + getWidth();

        float xOffset = offset * positionOffset;

        this.setOffsets( xOffset, this.offsetY );
        updateVisibility();
    }

    public void resetRendering() {
        // Skips rendering until updateOptimalSize has sized the page.
        if ( this.optimalPageWidth == 0 || this.optimalPageHeight == 0 ) return;

        if ( this.renderingHandler != null ) this.renderingHandler.removeMessages(1);

        // Queued renders are dropped above and a new tile set is started before the requester asks
        // for tiles.
        this.cacheManager.startNewSet();
        // tileRequester exists only from onDocumentsLoaded until release or unload.
        if ( this.tileRequester != null) this.tileRequester.requestTiles();
        this.redraw();
    }

    public void scrollBy(final float dx, final float dy) {
        this.setOffsets(this.offsetX + dx, this.offsetY + dy);
    }

    public void setOffsets(final float x, final float y) {

        // Vertical page bounds
        float correctedY = y;
        // A page shorter than the view is centred vertically. Otherwise its top may not move below
        // the view's top (y ≤ 0), and its bottom may not rise above the view's bottom.
        if ( applyZoom( this.optimalPageHeight ) < this.getHeight() ) {
            // If the page is scaled smaller than the view, it won't be scrollable. Center vertically.
            correctedY = (this.getHeight() / 2) - (applyZoom( this.optimalPageHeight ) / 2);
        } else if ( y > 0 ) {
            correctedY = 0;
        } else if ( applyZoom( this.optimalPageHeight ) + y < this.getHeight() ) {
            correctedY = this.getHeight() - applyZoom( this.optimalPageHeight );
        }

        // Horizontal page bounds
        float correctedX = x;

        // The same rule applies horizontally over all pages. A view 1000 wide showing two
        // 400-pixel pages at zoom 2 (1600 wide) turns x −700 into −600, so the right edge meets
        // the view's right edge.
        if ( this.pageCount * applyZoom( this.optimalPageWidth ) < this.getWidth() ) {
            // If all pages fit the view's width while scaled, the content won't scroll. Center horizontally.
            correctedX = ( this.getWidth() - this.pageCount * applyZoom( this.optimalPageWidth ) ) / 2;
        } else if ( x > 0 ) {
            correctedX = 0;
        } else if ( applyZoom( this.pageCount * this.optimalPageWidth ) + x < this.getWidth() ) {
            correctedX = -applyZoom( this.pageCount * this.optimalPageWidth ) + this.getWidth();
        }

        this.offsetY = correctedY;
        this.offsetX = correctedX;

        if (this.animatedListener != null) {
            // The listener receives the corrected offsets and the zoomed size of one page.
            this.animatedListener.onMoved(correctedX, correctedY, applyZoom(optimalPageWidth), applyZoom( optimalPageHeight));
        }
        this.redraw();
    }

    /**
     * Adds a rendered tile to the cache and redraws.
     */
    public void addTile(final Tile tile) {
        // Tiles marked as discarded are dropped without being cached or drawn.
        if (tile.isDiscarded()) {
            return;
        }
        this.cacheManager.add(tile);
        this.redraw();
    }

    public void reportPageError(int index, Throwable exception) {
        Logger.logError("Error for page[" + index + "]: " + Log.getStackTraceString(exception));
        // Besides logging, the error goes to the errorListener passed to load, if there is one.
        if (this.errorListener != null) {
            this.errorListener.onError(index, exception);
        }
    }

    /**
     * Called when the page documents have been loaded; starts the render thread and shows the pages.
     */
    public void onDocumentsLoaded(PdfDocument firstPageHandle, PdfDocument secondPageHandle) {
        // LOADED lasts only until showPages below sets SHOWN.
        this.state = ViewState.LOADED;
        this.firstPageHandle = firstPageHandle;
        this.secondPageHandle = secondPageHandle;
        // Page 0 of each document is opened before any render handler is given the document.
        if ( this.firstPageHandle != null ) this.pdfiumCore.openPage(this.firstPageHandle, 0);
        if ( this.secondPageHandle != null ) this.pdfiumCore.openPage(this.secondPageHandle, 0);
        // The page has to be sized before tiles are requested.
        this.updateOptimalSize();
        this.tileRequester = new TileRequester(this);
        // Started once; later loads reuse the running thread and only get a new handler.
        if (!this.renderThread.isAlive()) {
            this.renderThread.start();
        }

        // HandlerThread.getLooper waits until the thread's looper is ready. The handler holds
        // these documents, which release and unload close.
        this.renderingHandler = new PageRenderHandler(this.renderThread.getLooper(), this, pdfiumCore, firstPageHandle, secondPageHandle );
        this.showPages();

        if ( loadListener != null ) loadListener.onLoaded();
    }

    /**
     * Collects the page aspect and listeners for a reload, and apply uses them together.
     */
    public class PageLoadBuilder {

        public Page firstPage;
        public Page secondPage;

        public int pageAspectWidth;
        public int pageAspectHeight;

        public OnSingleClickListener singleClickListener;
        public OnAnimatedListener animatedListener;

        public OnLoadListener loadListener;

        public ErrorListener errorListener;

        public PageLoadBuilder( Page firstPage, Page secondPage ) {
            this.firstPage = firstPage;
            this.secondPage = secondPage;
        }

        public void apply() {
            // release sets recycled, which load requires. The aspect and listeners are set before
            // load so that the sizing done in onDocumentsLoaded uses the new aspect.
            release();

            PageView.this.setPageAspect( pageAspectWidth, pageAspectHeight );
            setOnSingleClickListener( singleClickListener );
            setOnAnimatedListener( animatedListener );

            load( firstPage, secondPage, loadListener, errorListener );
        }

        public PageLoadBuilder setAnimatedListener( OnAnimatedListener animatedListener ) {
            this.animatedListener = animatedListener;
            return this;
        }

        public PageLoadBuilder setSingleClickListener( OnSingleClickListener singleClickListener ) {
            this.singleClickListener = singleClickListener;
            return this;
        }

        public PageLoadBuilder setPageAspect( int width, int height ) {
            this.pageAspectWidth = width;
            this.pageAspectHeight = height;
            return this;
        }
    }
}
