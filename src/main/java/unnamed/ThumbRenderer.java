/*
 * Contract for rendering a thumb: every method except release takes a ThumbTarget and reads or
 * sets one visual property such as alpha, size, scale or color, or resets its state or animation.
 */
package unnamed;

import android.content.res.ColorStateList;

public interface ThumbRenderer {
    void resetState(ThumbTarget target);

    void setAlpha(ThumbTarget target, float value);

    void setWidth(ThumbTarget target, float value);

    float getAlpha(ThumbTarget target);

    float getHeight(ThumbTarget target);

    float getRadius(ThumbTarget target);

    float getWidth(ThumbTarget target);

    void setScale(ThumbTarget target, float value);

    void release();

    void setColor(ThumbTarget target, ColorStateList color);

    float getScale(ThumbTarget target);

    ColorStateList getColor(ThumbTarget target);

    void clearAnimation(ThumbTarget target);
}
