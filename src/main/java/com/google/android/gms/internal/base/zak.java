package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

public final class zak extends LruCache<Object, Drawable> {
    public zak() {
        // Every instance passes the same value, 10, to the LruCache constructor; callers cannot
        // choose it.
        super(10);
    }
}
