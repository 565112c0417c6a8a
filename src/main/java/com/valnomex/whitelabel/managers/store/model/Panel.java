package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.BaseModel;

/**
 * Class that holds the data for a panel on the store view
 */
public class Panel extends BaseModel implements Parcelable {

    @Expose
    @SerializedName("width")
    private Float mWidth;

    @Expose
    @SerializedName("height")
    private Float mHeight;

    @Expose
    @SerializedName("url")
    private String mUrl;

    /**
     * Constructor used to instantiate a panel that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public Panel(Parcel in) {
        // The URL is read first, then width and height, matching writeToParcel.
        mUrl = in.readString();
        // After a parcel round trip, width and height are never null, because unknown values are
        // written as 0.0f.
        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    /**
     * Getter method for the height
     *
     * @return The height (0.0f if it is unknown)
     */
    public float getHeight() {
        if (mHeight == null) {
            mHeight = 0.0f;
        }
        return mHeight;
    }

    /**
     * Getter method for the aspect ratio
     *
     * @return The aspect ratio (0.0f if it is unknown)
     */
    public float getAspectRatio() {
        // A zero or missing width or height yields 0.0f instead of dividing by zero. These getter
        // calls also store 0.0f in null fields, so the unboxing below never meets null. The result
        // is height divided by width: a width of 400 and a height of 300 give 0.75.
        if (getHeight() == 0.0f || getWidth() == 0.0f) {
            return 0.0f;
        }
        return mHeight / mWidth;
    }

    /**
     * Getter method for the URL
     *
     * @return The URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Getter method for the width
     *
     * @return The width (0.0f if it is unknown)
     */
    public float getWidth() {
        if (mWidth == null) {
            mWidth = 0.0f;
        }
        return mWidth;
    }

    /**
     * Static field used to regenerate the Panel object.
     */
    public static final Parcelable.Creator<Panel> CREATOR = new Parcelable.Creator<Panel>() {

        /**
         * Create a new instance of the Panel object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public Panel createFromParcel(Parcel parcel) {
            return new Panel(parcel);
        }

        /**
         * Create a new array of the Panel object.
         *
         * @param size Size of the array
         *
         * @return An array of Panel with size elements
         */
        @Override
        public Panel[] newArray(int size) {
            return new Panel[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this object's marshaled representation.
     *
     * @return A bitmask indicating the set of special object types marshaled by this Parcelable
     *         object instance
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param out The Parcel in which the object should be written
     * @param i   Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(mUrl);
        out.writeFloat(getWidth());
        out.writeFloat(getHeight());
    }
}
