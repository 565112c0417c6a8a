package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to hold the top-level object in the JSON structure for the store magazines
 */
public class StoreObject implements Parcelable {

    @Expose
    @SerializedName("panels")
    private List<Panel> mPanels = new ArrayList<>();

    @Expose
    @SerializedName("headers")
    private Headers mHeaders;

    @Expose
    @SerializedName("buttons")
    private Buttons mButtons;

    @Expose
    @SerializedName("categories")
    private List<Category> mCategories = new ArrayList<>();

    @Expose
    @SerializedName("non_empty_categories")
    private List<Category> mNonEmptyCategories;

    /**
     * Constructor used to instantiate a top-level object that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public StoreObject(Parcel in) {
        // Fields are read in the order writeToParcel writes them: panels, headers, buttons,
        // categories. The cached non-empty list is not parceled and is rebuilt on first use.
        mPanels = in.createTypedArrayList(Panel.CREATOR);
        // writeParcelable records the class name, so reading needs a class loader that can find
        // Headers and Buttons.
        mHeaders = in.readParcelable(Headers.class.getClassLoader());
        mButtons = in.readParcelable(Buttons.class.getClassLoader());
        mCategories = in.createTypedArrayList(Category.CREATOR);
    }

    /**
     * Getter method for the buttons
     *
     * @return The buttons
     */
    public Buttons getButtons() {
        return mButtons;
    }

    /**
     * Getter method for the list of categories
     *
     * @return The list of categories
     */
    public List<Category> getCategories() {
        return mCategories;
    }

    /**
     * Getter method for the headers
     *
     * @return The headers
     */
    public Headers getHeaders() {
        return mHeaders;
    }

    /**
     * Getter method for the categories that hold at least one magazine. The list is built once and cached.
     *
     * @return The list of non-empty categories
     */
    public List<Category> getNonEmptyCategories() {
        // The list is built on the first call only. Later changes to the categories or their
        // magazines are not reflected. The categories list must be non-null.
        if (mNonEmptyCategories != null) {
            return mNonEmptyCategories;
        }

        mNonEmptyCategories = new ArrayList<>();
        for (Category category : getCategories()) {
            // Null categories, and categories whose magazine list is null or empty, are left out.
            if (category != null && category.getMagazines() != null && !category.getMagazines().isEmpty()) {
                mNonEmptyCategories.add(category);
            }
        }

        return mNonEmptyCategories;
    }

    /**
     * Getter method for the list of panels
     *
     * @return The list of panels
     */
    public List<Panel> getPanels() {
        return mPanels;
    }

    /**
     * Checks if the store object holds any buttons
     *
     * @return True if the object holds at least one button, false if it does not
     */
    public boolean hasButtons() {
        // A null buttons object counts as having no buttons. Any number of subscriptions counts as
        // a single button.
        return mButtons != null && mButtons.getButtonCount() != 0;
    }

    /**
     * Static field used to regenerate the StoreObject object.
     */
    public static final Creator<StoreObject> CREATOR = new Creator<StoreObject>() {

        /**
         * Create a new instance of the StoreObject object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public StoreObject createFromParcel(Parcel parcel) {
            return new StoreObject(parcel);
        }

        /**
         * Create a new array of the StoreObject object.
         *
         * @param size Size of the array
         *
         * @return An array of StoreObject with size elements
         */
        @Override
        public StoreObject[] newArray(int size) {
            return new StoreObject[size];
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
        out.writeTypedList(mPanels);
        out.writeParcelable(mHeaders, i);
        out.writeParcelable(mButtons, i);
        out.writeTypedList(mCategories);
    }
}
