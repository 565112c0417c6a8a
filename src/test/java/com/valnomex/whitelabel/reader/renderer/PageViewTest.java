/*
 * Renders a PDF page made with PDFBox through a PageView attached to a plain Robolectric activity,
 * then checks tile pixels, zoomed tiles, how the render thread is stopped, and how load errors are
 * reported. setUp creates the activity, sets up ImageLoader, builds the view and makes an issue
 * folder in the cache directory. page() writes the PDF and an overlay PNG; open() configures the
 * view as the fragment does, lays it out at 320x470, and only then starts rendering. Because
 * rendering runs on the view's own thread, waitFor mixes real sleeps with main-looper runs.
 */
package com.valnomex.whitelabel.reader.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.Page;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DeviceNameFormatter;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.Tile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageViewTest {

    private Activity activity;
    private PageView pageView;
    private File folder;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader.init(activity).setOptions(new ImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheLimit(DeviceNameFormatter.cacheLimitFor(470)).build());
        pageView = new PageView(activity, null);
        folder = new File(activity.getCacheDir(), "issue");
        folder.mkdirs();
    }

    /** A 200x300 pt page, blue with its top left quarter red, and a 20x30 overlay image. */
    private Page page() throws IOException {
        // PDF coordinates start at the bottom left, so the rectangle from (0,150) sized 100x150
        // covers x 0–100 and the upper half in y: the top left quarter.
        File pdf = new File(folder, "pdf_0.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage pdfPage = new PDPage(new PDRectangle(200, 300));
            document.addPage(pdfPage);
            try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                content.setNonStrokingColor(0f, 0f, 1f);
                content.addRect(0, 0, 200, 300);
                content.fill();
                content.setNonStrokingColor(1f, 0f, 0f);
                content.addRect(0, 150, 100, 150);
                content.fill();
            }
            document.save(pdf);
        }
        File overlay = new File(folder, "overlay_0.png");
        // The image is left black; only its 20x30 size matters, which the later check on
        // firstBitmap's width relies on.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", overlay);
        Page page = new Page();
        page.setPageNumber(1);
        page.setPdfPath(pdf.getPath());
        page.setOverlayPath(overlay.getPath());
        return page;
    }

    /** As ReaderPageFragment does: builder and apply before the first layout, later startRendering. */
    private void open(Page page, unnamed.ErrorListener errorListener) {
        pageView.setMaxZoom(3);
        // Rendering stays off while the builder is applied, so nothing renders before the view has
        // a size.
        pageView.setRenderEnabled(false);
        PageView.PageLoadBuilder builder = pageView.builder(page, null).setPageAspect(200, 300);
        builder.errorListener = errorListener;
        builder.apply();
        // A second open on the same test reuses the attached view, so the content view is set only
        // once.
        if (pageView.getParent() == null) activity.setContentView(pageView, new ViewGroup.LayoutParams(320, 470));
        // Running the looper performs the layout, giving the view its 320x470 size before
        // startRendering.
        ShadowLooper.idleMainLooper();
        pageView.startRendering();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s of real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Tile bounds are page fractions, so they are matched within 1e-3 to allow for values such as
     * 1/3.
     */
    private static Tile tileAt(List<Tile> tiles, float left, float top) {
        for (Tile tile : tiles) {
            if (Math.abs(tile.getBounds().left - left) < 1e-3 && Math.abs(tile.getBounds().top - top) < 1e-3) return tile;
        }
        return null;
    }

    @Test
    public void tilesCarryThePdfPixelsAndZoomRendersSharperTiles() throws Exception {
        open(page(), null);
        waitFor(() -> pageView.state == PageView.ViewState.SHOWN && pageView.firstBitmap != null && !pageView.cacheManager.current.isEmpty());
        // firstBitmap is the overlay, hence the overlay PNG's width of 20.
        assertEquals(20, pageView.firstBitmap.getWidth());

        // The page fits the 320x470 view as 313x470; at zoom 1 one tile holds the whole page.
        Bitmap whole = pageView.cacheManager.current.get(0).getBitmap();
        // Fitting 200:300 into 470 px of height gives 470 × 200 / 300 = 313.3, so the width is
        // 313. Pixel (70,110) lies in the top left quarter (x < 156, y < 235) and is red;
        // (240,350) lies outside it and is blue.
        assertEquals(313, whole.getWidth());
        assertEquals(470, whole.getHeight());
        assertEquals(Color.RED, whole.getPixel(70, 110));
        assertEquals(Color.BLUE, whole.getPixel(240, 350));

        // A double tap at the top left corner zooms in to maxZoom 3: the tiles are a third of the
        // page each, at full size, and the red/blue edge (the page's middle) falls at x 156.5 of
        // the second tile.
        long time = SystemClock.uptimeMillis();
        // DOWN/UP at 0 and 50 ms, then DOWN/UP at 150 and 200 ms, all at (0,0), form a double tap
        // on the corner.
        for (long at : new long[] {time, time + 50, time + 150, time + 200}) {
            pageView.dispatchTouchEvent(MotionEvent.obtain(time, at, at == time || at == time + 150 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // 400 ms of looper time lets the zoom animation reach its end value.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(3f, pageView.getZoom(), 0f);
        // At zoom 3 the page is 939x1410, so a third-of-page tile is 313x470. From the top left,
        // the 320x470 view covers the first tile and 7 px of the next, so exactly two tiles are
        // drawn.
        waitFor(() -> pageView.cacheManager.current.size() == 2);
        List<Tile> tiles = new ArrayList<>(pageView.cacheManager.current);
        Tile corner = tileAt(tiles, 0, 0);
        Tile next = tileAt(tiles, 1 / 3f, 0);
        assertNotNull(corner);
        assertNotNull(next);
        assertEquals(313, corner.getBitmap().getWidth());
        // The page's middle lies at x 469.5 of the zoomed page, which is 469.5 − 313 = 156.5 in
        // the second tile. So x 152 is red and x 161 is blue, and (300,150) in the corner tile is
        // red.
        assertEquals(Color.RED, corner.getBitmap().getPixel(300, 150));
        assertEquals(Color.RED, next.getBitmap().getPixel(152, 100));
        assertEquals(Color.BLUE, next.getBitmap().getPixel(161, 100));
    }

    @Test
    public void unloadDropsQueuedTilesAndALeftViewEndsItsRenderThread() throws Exception {
        open(page(), null);
        waitFor(() -> pageView.state == PageView.ViewState.SHOWN && !pageView.cacheManager.current.isEmpty());
        // the render thread is busy while a tile request waits behind it
        CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks the render thread on the latch, so the tile request below stays
        // queued instead of being taken.
        pageView.renderingHandler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pageView.renderingHandler.requestRender(0, 313, 470, new RectF(0, 0, 1, 1), false, 0, false);
        pageView.unload();
        // Read before releasing the latch, so the thread cannot consume the request first; unload
        // must already have removed the message with what 1.
        boolean queued = pageView.renderingHandler.hasMessages(1);
        busy.countDown();
        assertFalse(queued);

        ((ViewGroup) pageView.getParent()).removeView(pageView);
        pageView.renderThread.join(5000);
        assertFalse(pageView.renderThread.isAlive());
    }

    @Test
    public void missingOrBrokenPdfReachesTheErrorListener() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        Page page = page();
        // The path points at a file that was never written, so loading fails with
        // FileNotFoundException.
        page.setPdfPath(new File(folder, "pdf_9.pdf").getPath());
        open(page, (index, exception) -> errors.add(exception));
        waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0) instanceof FileNotFoundException);

        // The same path now holds bytes that are not a PDF; open runs again on the already
        // attached view, and the second error is checked only as an IOException.
        Files.write(new File(page.getPdfPath()).toPath(), "not a pdf".getBytes());
        open(page, (index, exception) -> errors.add(exception));
        waitFor(() -> errors.size() == 2);
        assertTrue(errors.get(1) instanceof IOException);
    }
}
