package unnamed;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * The gestures of a PageView: pinch zooms between its min and max zoom, a drag pans, a double tap
 * zooms in at the tap (or back out when zoomed), a single tap goes to handleTap. Tiles are
 * re-rendered when a pinch or drag ends. While zoomed in, or with two fingers down, the parent
 * (the page pager) may not take the gesture.
 */
public class TouchHandler extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    public final PageView pageView;
    public final ZoomAnimator animator;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public boolean scaling, dragging;

    public TouchHandler(PageView pageView, ZoomAnimator animator) {
        this.pageView = pageView;
        this.animator = animator;
        this.gestureDetector = new GestureDetector(pageView.getContext(), this);
        this.scaleDetector = new ScaleGestureDetector(pageView.getContext(), this);
    }

    public boolean isScaling() {
        return scaling;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getPointerCount() > 1 || pageView.isZoomedIn()) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            pageView.updateVisibility();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        animator.stop();
        scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final float zoom = MathUtil.clamp(pageView.getZoom() * detector.getScaleFactor(), pageView.getMinZoom(), pageView.getMaxZoom());
        pageView.zoomAt(zoom, new PointF(detector.getFocusX(), detector.getFocusY()));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
        pageView.updateVisibility();
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
        if (scaling) return false;
        dragging = true;
        pageView.scrollBy(-distanceX, -distanceY);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return pageView.handleTap(event.getX(), event.getY());
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (pageView.isZoomedIn()) {
            pageView.resetZoom();
        } else {
            pageView.animateZoomAt(event.getX(), event.getY(), pageView.getMaxZoom());
        }
        return true;
    }
}
