package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.MemoryCache;

public final class zak extends MemoryCache<Object, Drawable> {
    public zak() {
        // Every instance passes the same value, 10, to the MemoryCache constructor; callers cannot
        // choose it.
        super(10);
    }
}
