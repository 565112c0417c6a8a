/*
 * The layout and its children are clipped to a rounded rectangle the size of the view, with a
 * corner radius of 12 dp.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose content is clipped to a rectangle with rounded corners.
 */
public class RoundedLinearLayout extends LinearLayout {
    private static final float RADIUS_DP = 12;

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is converted to pixels once, here, so density 2.0 gives 12 * 2 = 24 px.
        final float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
