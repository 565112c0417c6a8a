/*
 * Holds a zero-based page position and an upper bound, and keeps index within 0..max after every
 * constructor and setter except the Parcel one. It converts the index to one-based display numbers
 * and to spreads, where page 0 stands alone and later pages pair up (1-2, 3-4).
 */
package com.valnomex.whitelabel.reader.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Page index. Indexes are zero-based.
 */
public class PageIndex implements Parcelable {

    public int index;
    public int max;

    public PageIndex() {
        // With no bound given, max is Integer.MAX_VALUE, so clamp only lifts negative indexes to
        // 0.
        this(0, Integer.MAX_VALUE);
    }

    public PageIndex(final int index, final int max) {
        this.index = index;
        this.max = max;
        clamp();
    }

    public PageIndex(final Parcel pc) {
        this.index = pc.readInt();
        this.max = pc.readInt();
    }

    public final void clamp() {
        this.index = Math.min(Math.max(0, index), this.max);
    }

    public int getDisplayPage() {
        return this.index + 1;
    }

    /**
     * ceil(index / 2): index 0 gives 0, indexes 1 and 2 give 1, and index 3 gives 2.
     */
    public int getSpreadIndex() {
        return (int) Math.ceil( (float) index / 2f );
    }

    /**
     * The number of spreads up to index max: max 3 gives 3 (0, 1-2, 3).
     */
    public int getSpreadCount() {
        return (int) Math.ceil( this.max / 2f ) + 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getIndex() {
        return this.index;
    }

    public int getMax() {
        return this.max;
    }

    public void setSpreadIndex( final int spreadIndex ) {
        // Lands on the left page of the pair: spread 2 gives index 3, and spread 0 gives -1, which
        // clamp raises to 0.
        this.index = spreadIndex * 2 - 1;
        this.clamp();
    }

    public void setMax(final int max) {
        this.max = max;
        this.clamp();
    }

    public void setDisplayPage(final int pageNumber) {
        this.setIndex(pageNumber - 1);
    }

    public void setIndex(int index) {
        this.index = index;
        this.clamp();
    }

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        // Written in the same order the Parcel constructor reads them.
        pc.writeInt(this.index);
        pc.writeInt(this.max);
    }

    public static final Parcelable.Creator<PageIndex> CREATOR = new Parcelable.Creator<PageIndex>() {
        @Override
        public PageIndex createFromParcel(Parcel source) {
            return new PageIndex(source);
        }

        @Override
        public PageIndex[] newArray(int size) {
            return new PageIndex[size];
        }
    };
}
