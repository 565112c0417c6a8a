/*
 * Draws link markers over one or two rendered pages and maps page positions back to link ids.
 * setMarkers turns each ArticleLink into a Marker under type 0 or type 1, and draw shifts type 1
 * one page width to the right. setViewport supplies the page corner's position and the page's
 * drawn size and triggers a redraw. onDraw then places each marker by scaling its 0–1 page
 * coordinates by that size, while findMarkerAt works in the unscaled 0–1 units of one page.
 */
package com.valnomex.whitelabel.reader.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArticleLink;
import unnamed.BitmapHelper;
import unnamed.CacheCleaner;

public class OverlayView extends View {

    public static final String TAG = OverlayView.class.getSimpleName();

    public float pageHeight, pageWidth, offsetX, offsetY;
    public List<Marker> primaryMarkers;
    public List<Marker> secondaryMarkers;

    public OverlayView(final Context context, final AttributeSet set) {
        super(context, set);

        // In the layout editor the view skips setup, and onDraw returns early too.
        if (isInEditMode()) return;

        setWillNotDraw(false);
    }

    /**
     * Returns the id of the first marker in list order that contains the point, searching the list
     * chosen by type. Any type other than 0 or 1, a missing list or no hit gives null. x and y are
     * fractions of that page's width and height.
     */
    public String findMarkerAt(float x, float y, int type) {
        String linkId = null;
        if (type == 0 && primaryMarkers != null) {
            for (final Marker marker : primaryMarkers) {
                if (marker != null && marker.containsPoint(x, y)) {
                    linkId = marker.getLinkId();
                    break;
                }
            }
        }
        if (type == 1 && secondaryMarkers != null) {
            for (final Marker marker : secondaryMarkers) {
                if (marker != null && marker.containsPoint(x, y)) {
                    linkId = marker.getLinkId();
                    break;
                }
            }
        }
        return linkId;
    }

    public void recycleMarkers() {
        // Markers stay in their lists after this; only their icons are handed to CacheCleaner.
        if (primaryMarkers != null) for (final Marker marker : primaryMarkers) if (marker != null) marker.recycleIcon();
        if (secondaryMarkers != null) for (final Marker marker : secondaryMarkers) if (marker != null) marker.recycleIcon();
    }

    /**
     * A null or empty list clears the markers of that type; otherwise that list is replaced by a
     * new Marker per link, each decoding its own icon. Types other than 0 or 1 change nothing.
     */
    public void setMarkers(int type, final List<ArticleLink> pageLinks) {
        if (pageLinks == null || pageLinks.isEmpty()) {
            if (type == 0) {
                primaryMarkers = null;
            }
            if (type == 1) {
                secondaryMarkers = null;
            }
            return;
        }
        final Context context = getContext();
        if (type == 0) {
            primaryMarkers = new ArrayList<>();
            for (final ArticleLink link : pageLinks) {
                primaryMarkers.add(new Marker(type, link, context));
            }
        }
        if (type == 1) {
            secondaryMarkers = new ArrayList<>();
            for (final ArticleLink link : pageLinks) {
                secondaryMarkers.add(new Marker(type, link, context));
            }
        }
    }

    /**
     * The offsets are where the page's top-left corner sits in view pixels; the width and height
     * are the page's drawn size.
     */
    public void setViewport(float offsetX, float offsetY, float pageWidth, float pageHeight) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        invalidate();
    }

    /**
     * This function draws all objects on a canvas on top of the pdf page
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) return;

        // With nothing to draw it returns before touching the canvas.
        if ((primaryMarkers == null || primaryMarkers.isEmpty()) && (secondaryMarkers == null || secondaryMarkers.isEmpty())) {
            return;
        }
        // Markers draw relative to the page corner, and the translate is undone afterwards so the
        // canvas is left as it was received.
        canvas.translate(offsetX, offsetY);
        if (primaryMarkers != null) for (final Marker marker : primaryMarkers) marker.draw(canvas, pageWidth, pageHeight);
        if (secondaryMarkers != null) for (final Marker marker : secondaryMarkers) marker.draw(canvas, pageWidth, pageHeight);
        canvas.translate(-offsetX, -offsetY);
    }


    /**
     * One link hotspot, stored as page fractions so it can be redrawn at any size; type 0 or 1
     * says which of the two side-by-side pages it belongs to.
     */
    public static class Marker {

        public final String linkId;
        public MarkerKind kind;
        public Bitmap icon;
        public RectF bounds;
        public final int type;

        public float drawSize, drawX, drawY;

        public final float normX, normY;
        public final float normWidth, normHeight;

        /**
         * Shared by all markers and created by the first Marker constructed.
         */
        public static Paint markerPaint;
        public static Paint areaPaint;

        public enum MarkerKind { None, Bitmap, Paint };

        public Marker(int type, final ArticleLink link, final Context context) {
            this.type = type;
            // Link geometry arrives as percentages of the page, and dividing by 100 gives 0–1
            // fractions, e.g. left 25 becomes 0.25.
            normX = link.getLeft() / 100.0F;
            normY = link.getTop() / 100.0F;
            normWidth = link.getWidth() / 100.0F;
            normHeight = link.getHeight() / 100.0F;
            linkId = link.getId();

            if (markerPaint == null) {
                markerPaint = new Paint();
                markerPaint.setColor(Color.WHITE);
            }
            if (areaPaint == null) {
                areaPaint = new Paint();
                areaPaint.setColor(3447003); // Color.argb(63, 52, 152, 219)
                // setColor also sets the alpha, so the alpha has to be set after it to take
                // effect.
                areaPaint.setAlpha(63);
            }

            // Link types 1, 6 and 3 get a pin icon at the link's top-left point, and type 2 gets a
            // shaded rectangle. Any other type leaves kind null, so draw paints nothing for it,
            // but containsPoint still tests its rectangle.
            switch ( link.getType() ) {
                case 1:
                    {
                        final Resources res = context.getResources();
                        icon = BitmapHelper.decodeResource(res, R.drawable.reader_hotpin_article);
                        bounds = new RectF();
                        kind = MarkerKind.Bitmap;
                    }
                    break;
                case 6:
                    {
                        final Resources res = context.getResources();
                        icon = BitmapHelper.decodeResource(res, R.drawable.reader_hotpin_external);
                        bounds = new RectF();
                        kind = MarkerKind.Bitmap;
                    }
                    break;
                case 3:
                    {
                        final Resources res = context.getResources();
                        icon = BitmapHelper.decodeResource(res, R.drawable.reader_hotpin_video);
                        bounds = new RectF();
                        kind = MarkerKind.Bitmap;
                    }
                    break;
                case 2:
                    kind = MarkerKind.Paint;
                    break;
                default:
                    break;
            }
        }

        public void draw( final Canvas canvas, final float pageWidth, final float pageHeight ) {
            // Type 1 markers shift right by one page width: normX 0.25 on a 400-pixel page draws
            // at x 100 for type 0 and at x 500 for type 1.
            drawX = normX * pageWidth + ( type * pageWidth );
            drawY = normY * pageHeight;

            if (kind == MarkerKind.Bitmap && icon != null) {
                // The icon is a square 7.5% of the page height, centred on the link's top-left
                // point.
                drawSize = pageHeight * 0.075f;
                bounds.set(drawX - drawSize / 2, drawY - drawSize / 2, drawX + drawSize / 2, drawY + drawSize / 2);
                canvas.drawBitmap(icon, null, bounds, markerPaint);
            } else if (kind == MarkerKind.Paint) {
                canvas.drawRect(drawX, drawY, drawX + normWidth * pageWidth, drawY + normHeight * pageHeight, areaPaint);
            }
        }

        public String getLinkId() {
            return linkId;
        }

        /**
         * For icon markers the hit area is a circle of radius 0.075 around the anchor point,
         * measured in unscaled page fractions, so on screen it stretches with the page's aspect;
         * other markers use the link's rectangle.
         */
        public boolean containsPoint(float x, float y) {
            if (kind == MarkerKind.Bitmap) {
                float r = .075f;
                return Math.sqrt((normX - x) * (normX - x) + (normY - y) * (normY - y)) < r;
            } else {
                RectF rect = new RectF(normX, normY, normX + normWidth, normY + normHeight);
                return rect.contains(x, y);
            }
        }

        public void recycleIcon() {
            if (icon != null) CacheCleaner.recycle(icon);
        }
    }

}
