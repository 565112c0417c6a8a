package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that is used to hold the buttons for the store screen
 */
public class Buttons implements Parcelable {

    @Expose
    @SerializedName("external")
    private List<ExternalButton> mExternalButtons = new ArrayList<>();

    @Expose
    @SerializedName("android_subscriptions")
    private List<Subscription> mSubscriptions = new ArrayList<>();

    /**
     * Counts the buttons to show. All subscriptions together count as a single button.
     *
     * @return The number of buttons
     */
    public int getButtonCount() {
        // All subscriptions together count as one button. For example, 2 external buttons and 3
        // subscriptions give 3, and 2 external buttons with no subscriptions give 2.
        return mExternalButtons.size() + (mSubscriptions.isEmpty() ? 0 : 1);
    }

    /**
     * Getter method for the external buttons
     *
     * @return The external buttons
     */
    public List<ExternalButton> getExternalButtons() {
        // This returns the list held by this object rather than a copy, so changes made by callers
        // show up here.
        return mExternalButtons;
    }

    /**
     * Getter method for the subscriptions
     *
     * @return The subscriptions
     */
    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    public static final Creator<Buttons> CREATOR = new Creator<Buttons>() {

        @Override
        public Buttons createFromParcel(Parcel parcel) {
            return new Buttons(parcel);
        }

        @Override
        public Buttons[] newArray(int size) {
            return new Buttons[size];
        }
    };

    /**
     * Subscriptions are read before external buttons, the reverse of the field order. This matches
     * writeToParcel, and both methods must keep the same sequence.
     */
    public Buttons(Parcel in) {
        mSubscriptions = in.createTypedArrayList(Subscription.CREATOR);
        mExternalButtons = in.createTypedArrayList(ExternalButton.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeTypedList(mSubscriptions);
        out.writeTypedList(mExternalButtons);
    }
}
