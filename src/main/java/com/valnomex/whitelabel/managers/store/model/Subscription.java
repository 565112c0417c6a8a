package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.BaseModel;

/**
 * Class that holds the data for a subscription
 */
public class Subscription extends BaseModel implements Parcelable {

    @Expose
    @SerializedName("publisher_id")
    private String mPublisherId;

    @Expose
    @SerializedName("amount")
    private Integer mAmount;

    @Expose
    @SerializedName("price")
    private String mPrice;

    @Expose
    @SerializedName("android_product_id")
    private String mAndroidProductId;

    @Expose
    @SerializedName("android_price")
    private String mAndroidPrice;

    @Expose
    @SerializedName("product_id")
    private String mProductId;

    /**
     * Constructor used to instantiate a subscription that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public Subscription(Parcel in) {
        // Fields are read in writeToParcel's order: publisher ID, amount, price, Android product
        // ID, Android price, product ID.
        mPublisherId = in.readString();
        // readInt always yields a value, so a rebuilt subscription never has a null amount.
        mAmount = in.readInt();
        mPrice = in.readString();
        mAndroidProductId = in.readString();
        mAndroidPrice = in.readString();
        mProductId = in.readString();
    }

    /**
     * Getter method for the amount
     *
     * @return The amount
     */
    public int getAmount() {
        // A missing amount defaults to 1, and that value is stored in the field.
        if (mAmount == null) {
            mAmount = 1;
        }
        return mAmount;
    }

    /**
     * Getter method for the Android price
     *
     * @return The Android price
     */
    public String getAndroidPrice() {
        return mAndroidPrice;
    }

    /**
     * Getter method for the Android product ID
     *
     * @return The Android product ID
     */
    public String getAndroidProductId() {
        return mAndroidProductId;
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
     * Static field used to regenerate the Subscription object.
     */
    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {

        /**
         * Create a new instance of the Subscription object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public Subscription createFromParcel(Parcel parcel) {
            return new Subscription(parcel);
        }

        /**
         * Create a new array of the Subscription object.
         *
         * @param size Size of the array
         *
         * @return An array of Subscription with size elements
         */
        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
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
        out.writeString(mPublisherId);
        // A missing amount is written as 1, matching getAmount's default, without being stored.
        // All six values must stay in the same order as in the Parcel constructor.
        out.writeInt(mAmount == null ? 1 : mAmount);
        out.writeString(mPrice);
        out.writeString(mAndroidProductId);
        out.writeString(mAndroidPrice);
        out.writeString(mProductId);
    }
}
