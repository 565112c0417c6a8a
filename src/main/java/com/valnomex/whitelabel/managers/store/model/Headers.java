package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.BaseModel;
import unnamed.DeviceNameFormatter;

/**
 * Class that holds the headers for the store view
 */
public class Headers extends BaseModel implements Parcelable {

    @Expose
    @SerializedName("phone")
    private String mPhone;

    @Expose
    @SerializedName("landscape")
    private String mLandscape;

    @Expose
    @SerializedName("portrait")
    private String mPortrait;

    @Expose
    @SerializedName("link")
    private String mLink;

    @Expose
    @SerializedName("phone_portrait")
    private String mPhonePortrait;

    @Expose
    @SerializedName("phone_landscape")
    private String mPhoneLandscape;

    @Expose
    @SerializedName("tablet_portrait")
    private String mTabletPortrait;

    @Expose
    @SerializedName("tablet_landscape")
    private String mTabletLandscape;

    /**
     * Constructor used to instantiate a header that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public Headers(Parcel in) {
        // Fields are read in the order writeToParcel writes them: phone, landscape, portrait,
        // link, then the four device-specific URLs.
        mPhone = in.readString();
        mLandscape = in.readString();
        mPortrait = in.readString();
        mLink = in.readString();
        mPhonePortrait = in.readString();
        mPhoneLandscape = in.readString();
        mTabletPortrait = in.readString();
        mTabletLandscape = in.readString();
    }

    /**
     * Get the correct landscape header for the device. If devices/header is for tablets, return the tablet landscape header,
     * else return the phone landscape header
     *
     * @param context The context of the app
     *
     * @return The correct landscape header URL for the device
     */
    public String getLandscapeHeader(Context context) {
        // Tablets use the tablet landscape URL, which falls back to the generic landscape URL.
        // Phones use the phone landscape URL, which falls back to the single phone URL.
        if (DeviceNameFormatter.isTablet(context)) {
            return getTabletLandscape();
        }
        return getPhoneLandscape();
    }

    /**
     * Getter method for the link
     *
     * @return The link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Getter method for the phone landscape header
     *
     * @return The phone landscape header
     */
    public String getPhoneLandscape() {
        // A null or empty phone-specific URL falls back to mPhone, which serves both orientations.
        // The fallback is stored in the field, so later calls and writeToParcel see it. If mPhone
        // is also unset, null or empty is returned.
        if (TextUtils.isEmpty(mPhoneLandscape)) {
            mPhoneLandscape = mPhone;
        }
        return mPhoneLandscape;
    }

    /**
     * Getter method for the phone portrait header
     *
     * @return The phone portrait header
     */
    public String getPhonePortrait() {
        if (TextUtils.isEmpty(mPhonePortrait)) {
            mPhonePortrait = mPhone;
        }
        return mPhonePortrait;
    }

    /**
     * Get the correct portrait header for the device. If devices/header is for tablets, return the tablet portrait header,
     * else return the phone portrait header
     *
     * @param context The context of the app
     *
     * @return The correct portrait header URL for the device
     */
    public String getPortraitHeader(Context context) {
        if (DeviceNameFormatter.isTablet(context)) {
            return getTabletPortrait();
        }
        return getPhonePortrait();
    }

    /**
     * Getter method for the tablet landscape header
     *
     * @return The tablet landscape header
     */
    public String getTabletLandscape() {
        // Tablet URLs fall back to the generic field of the same orientation (mLandscape here,
        // mPortrait for portrait), never to mPhone. The result is stored, as with the phone
        // getters.
        if (TextUtils.isEmpty(mTabletLandscape)) {
            mTabletLandscape = mLandscape;
        }
        return mTabletLandscape;
    }

    /**
     * Getter method for the tablet portrait header
     *
     * @return The tablet portrait header
     */
    public String getTabletPortrait() {
        if (TextUtils.isEmpty(mTabletPortrait)) {
            mTabletPortrait = mPortrait;
        }
        return mTabletPortrait;
    }

    /**
     * Static field used to regenerate the Header object.
     */
    public static final Creator<Headers> CREATOR = new Creator<Headers>() {

        /**
         * Create a new instance of the Headers object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public Headers createFromParcel(Parcel parcel) {
            return new Headers(parcel);
        }

        /**
         * Create a new array of the Headers object.
         *
         * @param size Size of the array
         *
         * @return An array of Headers with size elements
         */
        @Override
        public Headers[] newArray(int size) {
            return new Headers[size];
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
        // This writes the raw fields, so any fallback already filled in by a getter is included.
        out.writeString(mPhone);
        out.writeString(mLandscape);
        out.writeString(mPortrait);
        out.writeString(mLink);
        out.writeString(mPhonePortrait);
        out.writeString(mPhoneLandscape);
        out.writeString(mTabletPortrait);
        out.writeString(mTabletLandscape);
    }
}
