/*
 * Stands in for com.shockwave.pdfium.PdfiumCore of the pdfium-android library, whose native
 * library can't load on the JVM. Only the members the app calls; Apache PDFBox opens and renders
 * the pages, so the bitmaps hold the real page pixels.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    private static final String TAG = PdfiumCore.class.getName();

    /* PDFBox documents are not thread safe; like pdfium, every call holds this lock */
    private static final Object lock = new Object();

    public PdfiumCore(Context ctx) {
    }

    /** Opens the document the descriptor reads; it stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        PdfDocument document = new PdfDocument();
        document.parcelFileDescriptor = fd;
        synchronized (lock) {
            document.document = Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
            document.renderer = new PDFRenderer(document.document);
        }
        return document;
    }

    /** Checks that the page exists; pdfium loads it here. */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (lock) {
            doc.document.getPage(pageIndex);
            return pageIndex;
        }
    }

    /**
     * Draws the whole page scaled to drawSizeX x drawSizeY with its top left corner at
     * (startX, startY) of the bitmap; what falls outside the bitmap is cut off.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        synchronized (lock) {
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setBackground(Color.WHITE);
                graphics.clearRect(0, 0, width, height);
                graphics.translate(startX, startY);
                float scaleX = drawSizeX / doc.document.getPage(pageIndex).getCropBox().getWidth();
                float scaleY = drawSizeY / doc.document.getPage(pageIndex).getCropBox().getHeight();
                doc.renderer.renderPageToGraphics(pageIndex, graphics, scaleX, scaleY);
                graphics.dispose();

                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } catch (Exception e) {
                Log.e(TAG, "Exception throw from native", e);
            }
        }
    }

    /** Closes the document and the descriptor it was read from. */
    public void closeDocument(PdfDocument doc) {
        synchronized (lock) {
            try {
                doc.document.close();
                doc.parcelFileDescriptor.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception throw from native", e);
            }
        }
    }
}
