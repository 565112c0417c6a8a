/*
 * Each child is placed from the fractions in its LayoutParams. onMeasure gives it an exact size
 * equal to its fraction span times this layout's size, and onLayout puts its edges at those
 * fractions of the width and height.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays each child out over a part of itself given as fractions of its own size: left, top, right
 * and bottom from 0 to 1.
 */
public class PercentageLayout extends ViewGroup {

    public PercentageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // For example, on a 1000 px wide layout with left 0.25 and right 0.75 the child is
            // measured at exactly 500 px, and the cast drops any fractional pixel.
            child.measure(MeasureSpec.makeMeasureSpec((int) ((lp.right - lp.left) * width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) ((lp.bottom - lp.top) * height), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Each edge is truncated on its own, so on a 1003 px width the child spans 250 to 752,
            // which is 502 px, while it was measured at 501 px.
            child.layout((int) (lp.left * width), (int) (lp.top * height), (int) (lp.right * width), (int) (lp.bottom * height));
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without fractions fills the whole layout, from 0 to 1 on both axes.
        return new LayoutParams(0, 0, 1, 1);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final float left, top, right, bottom;

        public LayoutParams(float left, float top, float right, float bottom) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
