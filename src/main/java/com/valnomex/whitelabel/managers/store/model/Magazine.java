package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.BaseModel;
import unnamed.DeviceNameFormatter;

/**
 * Class that holds the data for a magazine
 */
public class Magazine extends BaseModel implements Parcelable {

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("android_product_id")
    private String mAndroidProductId;

    @Expose
    @SerializedName("pages")
    private Integer mPages;

    @Expose
    @SerializedName("product_id")
    private String mProductId;

    @Expose
    @SerializedName("xform_capable")
    private Boolean mXformCapable;

    @Expose
    @SerializedName("is_owned")
    private Boolean mIsOwned;

    @Expose
    @SerializedName("price_info")
    private String mPriceInfo;

    @Expose
    @SerializedName("low_res_preview_url")
    private String mLowResThumbCoverUrl;

    @Expose
    @SerializedName("preview_url")
    private String mThumbCoverUrl;

    @Expose
    @SerializedName("cover_url")
    private String mHighResCoverUrl;

    /**
     * Constructor used to instantiate a magazine that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public Magazine(Parcel in) {
        // These eight strings and the owned flag travel through the parcel, read in the order
        // writeToParcel writes them. Pages and x-form capability are not part of it, so on a
        // rebuilt magazine their getters report the defaults.
        mId = in.readString();
        mName = in.readString();
        mLowResThumbCoverUrl = in.readString();
        mThumbCoverUrl = in.readString();
        mHighResCoverUrl = in.readString();
        mProductId = in.readString();
        mAndroidProductId = in.readString();
        mPriceInfo = in.readString();
        mIsOwned = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Getter method for the Android product ID
     *
     * @return The product ID for Android
     */
    public String getAndroidProductId() {
        return mAndroidProductId;
    }

    /**
     * Getter method for the high-resolution cover URL
     *
     * @return The high-resolution cover URL
     */
    public String getHighResCoverUrl() {
        return mHighResCoverUrl;
    }

    /**
     * Getter method for the ID
     *
     * @return The ID
     */
    public String getId() {
        return mId;
    }

    /**
     * Getter method for the name
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * Getter method for the number of pages
     *
     * @return The number of pages
     */
    public int getPages() {
        // A missing page count is treated as one page, and that value is stored in the field.
        if (mPages == null) {
            mPages = 1;
        }
        return mPages;
    }

    /**
     * Getter method for the product ID
     *
     * @return The product ID
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * Getter method for the price info
     *
     * @return The price info
     */
    public String getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * Getter method for the cover URL. If the device should use low-resolution images, the low-resolution
     * cover URL is returned, else the regular cover URL is returned
     *
     * @param context The context of the app
     *
     * @return The correct cover URL for the device
     */
    public String getCoverUrl(Context context) {
        // The choice between the two URLs is made on every call. The high-resolution cover is only
        // returned by getHighResCoverUrl.
        return DeviceNameFormatter.useLowResImages(context) ? mLowResThumbCoverUrl : mThumbCoverUrl;
    }

    /**
     * Check if the magazine is free or not.
     *
     * @return True if the magazine is free, false if not
     */
    public boolean isFree() {
        // A magazine counts as free only when the Android product ID is exactly "0". A null or any
        // other ID counts as not free.
        return "0".equals(mAndroidProductId);
    }

    /**
     * Check if the magazine is owned or not.
     *
     * @return True if the magazine is owned, false if not
     */
    public boolean isOwned() {
        // Unlike the other defaults, a missing owned status is not stored, so the field stays null
        // until setOwned is called.
        if (mIsOwned == null) {
            return false;
        }

        return mIsOwned;
    }

    /**
     * Check if the magazine is x-form capable or not.
     *
     * @return True if the magazine is x-form capable, false if not
     */
    public boolean isXformCapable() {
        // A missing x-form flag defaults to true, and that value is stored in the field.
        if (mXformCapable == null) {
            mXformCapable = true;
        }
        return mXformCapable;
    }

    /**
     * Setter method for the owned status of the magazine
     *
     * @param isOwned True if the magazine is owned, false if not
     */
    public void setOwned(boolean isOwned) {
        mIsOwned = isOwned;
    }

    /**
     * Static field used to regenerate the Magazine object.
     */
    public static final Creator<Magazine> CREATOR = new Creator<Magazine>() {

        /**
         * Create a new instance of the Magazine object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public Magazine createFromParcel(Parcel parcel) {
            return new Magazine(parcel);
        }

        /**
         * Create a new array of the Magazine object.
         *
         * @param size Size of the array
         *
         * @return An array of Magazine with size elements
         */
        @Override
        public Magazine[] newArray(int size) {
            return new Magazine[size];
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
        // The order must match the Parcel constructor.
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mLowResThumbCoverUrl);
        out.writeString(mThumbCoverUrl);
        out.writeString(mHighResCoverUrl);
        out.writeString(mProductId);
        out.writeString(mAndroidProductId);
        out.writeString(mPriceInfo);
        out.writeValue(mIsOwned);
    }
}
