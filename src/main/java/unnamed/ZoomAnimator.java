/*
 * Drives a PageView's zoom from one value to another over a fixed time, calling zoomAt with the
 * same focus point on every frame and updateVisibility once the run ends. Only one run is live at
 * a time, because startZoom stops the previous one first.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Animates the zoom of a PageView around a fixed point. When the animation ends, tiles are
 * rendered for the new zoom; a stopped animation leaves that to whoever stopped it.
 */
public class ZoomAnimator {

    /**
     * In milliseconds, as ValueAnimator.setDuration takes it.
     */
    public static final long DURATION = 300;

    public final PageView pageView;
    public ValueAnimator animator;

    public ZoomAnimator(PageView pageView) {
        this.pageView = pageView;
    }

    public void startZoom(float x, float y, float fromZoom, float toZoom) {
        stop();
        final PointF focus = new PointF(x, y);
        animator = ValueAnimator.ofFloat(fromZoom, toZoom);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pageView.zoomAt((Float) animation.getAnimatedValue(), focus);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pageView.updateVisibility();
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator == null) return;
        // Listeners go first because cancel on a ValueAnimator also calls onAnimationEnd, which
        // would re-render tiles for a zoom that never finished.
        animator.removeAllListeners();
        animator.cancel();
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }
}
