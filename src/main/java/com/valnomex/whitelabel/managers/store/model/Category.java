package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseModel;

/**
 * Class that contains the JSON data for a category
 */
public class Category extends BaseModel implements Parcelable {

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("first_url")
    private String mFirstUrl;

    @Expose
    @SerializedName("next_url")
    private String mNextUrl;

    @Expose
    @SerializedName("magazines")
    private List<Magazine> mMagazines = new ArrayList<>();

    /**
     * Constructor used to instantiate a category that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public Category(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them: ID, name, first URL, next
        // URL, then magazines. Changing the order on only one side shifts every later value into
        // the wrong field.
        mId = in.readString();
        mName = in.readString();
        mFirstUrl = in.readString();
        mNextUrl = in.readString();
        // Each magazine is rebuilt through Magazine.CREATOR, so only what Magazine writes to the
        // parcel survives the round trip.
        mMagazines = in.createTypedArrayList(Magazine.CREATOR);
    }

    /**
     * Getter method for the first URL
     *
     * @return The first URL
     */
    public String getFirstUrl() {
        return mFirstUrl;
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
     * Getter method for the magazines
     *
     * @return The magazines
     */
    public List<Magazine> getMagazines() {
        // This returns the list held by this category rather than a copy.
        // StoreObject.getNonEmptyCategories checks it for null and for emptiness.
        return mMagazines;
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
     * Getter method for the next URL
     *
     * @return The next URL
     */
    public String getNextUrl() {
        return mNextUrl;
    }

    /**
     * Static field used to regenerate the Category object.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {

        /**
         * Create a new instance of the Category object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public Category createFromParcel(Parcel parcel) {
            return new Category(parcel);
        }

        /**
         * Create a new array of the Category object.
         *
         * @param size Size of the array
         *
         * @return An array of Category with size elements
         */
        @Override
        public Category[] newArray(int size) {
            return new Category[size];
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
        // This order must stay in step with the Parcel constructor.
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mFirstUrl);
        out.writeString(mNextUrl);
        out.writeTypedList(mMagazines);
    }
}
