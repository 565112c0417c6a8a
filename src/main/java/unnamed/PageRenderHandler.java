/*
 * Renders PDF page regions into bitmap tiles on the thread of the looper it is given.
 * requestRender wraps the parameters in a RenderRequest and queues it; handleMessage then runs
 * renderPage, which opens the source page on first use, maps the request's bounds to a pixel
 * region, has pdfium draw into a new bitmap and wraps it in a Tile posted back to pageView.
 * matrix, pageBounds and renderBounds are scratch state overwritten by each request, and messages
 * are handled one at a time on the looper thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valnomex.whitelabel.reader.renderer.PageView;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.util.HashSet;
import java.util.Set;

public class PageRenderHandler extends Handler
{
    /**
     * Page types whose source page has been opened; entries are added on first use and never
     * removed here, so openPage runs at most once per type for this handler.
     */
    public final Set<Integer> handledTypes = new HashSet<>();
    public PdfiumCore pdfium;
    public PageView pageView;
    /**
     * Overwritten by every computeMatrix call; the values hold only until the next request is
     * rendered.
     */
    public RectF pageBounds = new RectF();
    public Rect renderBounds = new Rect();
    public Matrix matrix = new Matrix();

    /**
     * Sources for page types 0 and 1; either may be null, and then requests of that type still
     * produce a tile but pdfium draws nothing into its bitmap.
     */
    public PdfDocument primaryPage;
    public PdfDocument secondaryPage;

    public PageRenderHandler(Looper looper, PageView pageView, PdfiumCore pdfium, PdfDocument primaryPage, PdfDocument secondaryPage)
    {
        super(looper);
        this.pageView = pageView;
        this.pdfium = pdfium;
        this.primaryPage = primaryPage;
        this.secondaryPage = secondaryPage;
    }

    /**
     * Runs on the caller's thread and only queues work under message code 1; rendering happens
     * later in handleMessage. The bounds object is stored by reference, not copied.
     */
    public void requestRender(int type, float width, float height, RectF bounds, boolean inverted, int rotation, boolean annotation)
    {
        PageRenderHandler.RenderRequest request = new PageRenderHandler.RenderRequest(width, height, bounds, type, inverted, rotation, annotation);
        Message message = this.obtainMessage(1, request);
        this.sendMessage(message);
    }

    /**
     * Finds where the whole page must be drawn so that the bounds region fills the bitmap: the
     * page is shifted by the bounds origin, then scaled by the inverse bounds size. For a 100 by
     * 100 bitmap and bounds left 0.5, top 0, width 0.5, height 0.5, the rect becomes -50,0,50,100
     * after the shift and -100,0,100,200 after the scale, so a 200 by 200 page is drawn starting
     * 100 pixels left of the bitmap, leaving its top right quarter.
     */
    public final void computeMatrix(int bitmapWidth, int bitmapHeight, RectF bounds)
    {
        matrix.reset();
        matrix.postTranslate(-bounds.left * bitmapWidth, -bounds.top * bitmapHeight);
        matrix.postScale(1 / bounds.width(), 1 / bounds.height());
        pageBounds.set(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(pageBounds);
        pageBounds.round(renderBounds);
    }

    public final Tile renderPage(PageRenderHandler.RenderRequest request)
    {
        // Only the first request of each page type calls pdfium.openPage on its source.
        if (!handledTypes.contains(request.pageType))
        {
            handledTypes.add(request.pageType);
            if (request.pageType == 0)
            {
                if (primaryPage != null)
                {
                    pdfium.openPage(primaryPage, 0);
                }
            }
            if (request.pageType == 1)
            {
                if (secondaryPage != null)
                {
                    pdfium.openPage(secondaryPage, 0);
                }
            }

        }

        // The requested size is rounded to whole pixels, e.g. 255.6 by 99.4 becomes 256 by 99; a
        // size that rounds to zero or below yields no tile.
        int bitmapWidth = Math.round(request.width);
        int bitmapHeight = Math.round(request.height);

        Bitmap bitmap;
        if (bitmapHeight > 0 && bitmapWidth > 0)
        {
            try
            {
                // RGB_565 stores two bytes per pixel and has no alpha channel.
                bitmap = CacheCleaner.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
                this.computeMatrix(bitmapWidth, bitmapHeight, request.bounds);

                if (request.pageType == 0)
                {
                    if (primaryPage != null)
                    {
                        // Draws page 0 at renderBounds' size, offset by its left and top, so only
                        // the part of the page that falls inside the bitmap is kept.
                        this.pdfium.renderPageBitmap(primaryPage, bitmap, 0, renderBounds.left, renderBounds.top, renderBounds.width(), renderBounds.height());
                    }
                }

                if (request.pageType == 1)
                {
                    if (this.secondaryPage != null)
                    {
                        this.pdfium.renderPageBitmap(secondaryPage, bitmap, 0, renderBounds.left, renderBounds.top, renderBounds.width(), renderBounds.height());
                    }
                }
            }
            catch (OutOfMemoryError error)
            {
                // On allocation failure the error is reported, the cache cleared and a collection
                // requested; this request is then dropped, since a null result makes handleMessage
                // post nothing.
                ErrorReporter.getInstance().recordException(error);
                CacheCleaner.clearCache();
                System.gc();

                return null;
            }

            // A page type other than 0 or 1 also reaches here and returns a tile whose bitmap
            // pdfium never drew into.
            return bitmap == null ? null : new Tile(request.pageType, bitmap, request.width, request.height, request.bounds, request.inverted, request.rotation);
        }
        else
        {
            return null;
        }
    }

    @Override
    public void handleMessage(Message message)
    {
        // Every message, whatever its code, is cast to a RenderRequest; only the finished tile
        // leaves this thread, through pageView.post, where addTile runs.
        final Tile rendered = this.renderPage((PageRenderHandler.RenderRequest) message.obj);
        if (rendered != null)
        {
            this.pageView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pageView.addTile(rendered);
                }
            });
        }
    }

    /**
     * Inner, non-static class, so each request keeps a reference to the handler that built it.
     */
    public class RenderRequest
    {
        public int pageType;
        public float width;
        public float height;
        public boolean inverted;
        public int rotation;
        public boolean annotations;
        /**
         * Region of the page in page-fraction units; computeMatrix multiplies it by the bitmap
         * size to get pixels.
         */
        public RectF bounds;

        public RenderRequest(float width, float height, RectF bounds, int type, boolean inverted, int rotation, boolean annotation)
        {
            this.pageType = type;
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            this.inverted = inverted;
            this.rotation = rotation;
            this.annotations = annotation;
        }
    }
}
