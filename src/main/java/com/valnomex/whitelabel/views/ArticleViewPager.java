/*
 * Turns off swiping when paging is disabled: both touch hooks then report every event as
 * unhandled, so the pager neither takes touches from its children nor scrolls.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The article pager: swiping between articles can be switched off.
 */
public class ArticleViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ArticleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the base ViewPager never sees the event while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
