package com.valnomex.whitelabel.managers.store.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import unnamed.BaseModel;

/**
 * Class that holds the data for an external button
 */
public class ExternalButton extends BaseModel implements Parcelable {

    @Expose
    @SerializedName("url")
    private String mUrl;

    /**
     * Gson accepts "mButtonText", "button_text" or "buttonText" as the JSON key for this field.
     */
    @Expose
    @SerializedName(value = "mButtonText", alternate = { "button_text", "buttonText" })
    private String mButtonText;

    @Expose
    @SerializedName("do_not_pre_cache")
    private Boolean mDoNotPreCache;

    @Expose
    @SerializedName("use_simple_browser")
    private Boolean mUseSimpleBrowser;

    @Expose
    @SerializedName("zoom_controls_enabled")
    private Boolean mZoomControlsEnabled;

    /**
     * Constructor used to instantiate an external button that is part of a parcelable array/list
     *
     * @param in The parcel to load the values from
     */
    public ExternalButton(Parcel in) {
        mUrl = in.readString();
        mButtonText = in.readString();
        // Booleans travel as ints, with 1 meaning true. writeToParcel goes through the getters, so
        // a missing flag arrives as its default and is never null after a round trip.
        mDoNotPreCache = in.readInt() == 1;
        mUseSimpleBrowser = in.readInt() == 1;
        mZoomControlsEnabled = in.readInt() == 1;
    }

    /**
     * Constructor used to instantiate an external button from an untyped JSON map
     *
     * @param map The map to load the values from
     */
    public ExternalButton(LinkedTreeMap map) {
        // These casts assume the untyped map holds a String and Booleans, and any other value type
        // throws ClassCastException. Absent keys leave the field null, so the getters' defaults
        // apply.
        mUrl = (String) map.get("url");
        mDoNotPreCache = (Boolean) map.get("do_not_pre_cache");
        mUseSimpleBrowser = (Boolean) map.get("use_simple_browser");
        mZoomControlsEnabled = (Boolean) map.get("zoom_controls_enabled");

        // "buttonText" takes precedence, and "button_text" is used only when it is missing or
        // empty. The "mButtonText" key is not read on this path.
        mButtonText = (String) map.get("buttonText");
        if (TextUtils.isEmpty(mButtonText)) {
            mButtonText = (String) map.get("button_text");
        }
    }

    /**
     * Getter method for the button text
     *
     * @return The button text
     */
    public String getButtonText() {
        return mButtonText;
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
     * Getter method for the flag specifying whether this external button should be pre-cached.
     * Default is false (should be pre-cached)
     *
     * @return True if the button should not be pre-cached, false if it should
     */
    public boolean getDoNotPreCache() {
        // The default is written into the field. After this call, equals and hashCode see false
        // where they previously saw null.
        if (mDoNotPreCache == null) {
            mDoNotPreCache = false;
        }
        return mDoNotPreCache;
    }

    /**
     * Getter method for the flag specifying whether this external button should open in a simple browser window.
     * Default is false (should not open in a simple browser window)
     *
     * @return True if the button should open in a simple browser window, false if not
     */
    public boolean getUseSimpleBrowser() {
        if (mUseSimpleBrowser == null) {
            mUseSimpleBrowser = false;
        }
        return mUseSimpleBrowser;
    }

    /**
     * Getter method for the flag specifying whether this external button should show zoom controls on a simple browser window.
     * Default is true (if it is displayed in a WebView window, the zoom controls should be visible)
     *
     * @return True if the zoom controls should be visible, false if not
     */
    public boolean getZoomControlsEnabled() {
        // Unlike the other two flags, a missing value defaults to true.
        if (mZoomControlsEnabled == null) {
            mZoomControlsEnabled = true;
        }
        return mZoomControlsEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExternalButton button = (ExternalButton) o;

        // URLs are compared after toLowerCase, so they match regardless of case. Button text and
        // the three flags must match exactly, and null only equals null.
        return !(mUrl != null ? (button.mUrl == null || !mUrl.toLowerCase().equals(button.mUrl.toLowerCase())) : button.mUrl != null) &&
                !(mButtonText != null ? !mButtonText.equals(button.mButtonText) : button.mButtonText != null) &&
                !(mDoNotPreCache != null ? mDoNotPreCache != button.mDoNotPreCache : button.mDoNotPreCache != null) &&
                !(mUseSimpleBrowser != null ? mUseSimpleBrowser != button.mUseSimpleBrowser : button.mUseSimpleBrowser != null) &&
                !(mZoomControlsEnabled != null ? mZoomControlsEnabled != button.mZoomControlsEnabled : button.mZoomControlsEnabled != null);
    }

    @Override
    public int hashCode() {
        int result = 31 + (mUrl != null ? mUrl.toLowerCase().hashCode() : 0);
        result = 31 * result + (mButtonText != null ? mButtonText.hashCode() : 0);
        result = 31 * result + (mDoNotPreCache != null ? mDoNotPreCache.hashCode() : 0);
        result = 31 * result + (mUseSimpleBrowser != null ? mUseSimpleBrowser.hashCode() : 0);
        result = 31 * result + (mZoomControlsEnabled != null ? mZoomControlsEnabled.hashCode() : 0);
        return result;
    }

    /**
     * Static field used to regenerate the External Button object.
     */
    public static final Creator<ExternalButton> CREATOR = new Creator<ExternalButton>() {

        /**
         * Create a new instance of the External Button object, instantiating it from the given Parcel
         * whose data had been previously written by writeToParcel(Parcel, int).
         *
         * @param parcel The parcel to restore the object from
         */
        @Override
        public ExternalButton createFromParcel(Parcel parcel) {
            return new ExternalButton(parcel);
        }

        /**
         * Create a new array of the External Button object.
         *
         * @param size Size of the array
         *
         * @return An array of External Button with size elements
         */
        @Override
        public ExternalButton[] newArray(int size) {
            return new ExternalButton[size];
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
        // The order must match the Parcel constructor: URL, text, then do-not-pre-cache, simple
        // browser and zoom controls.
        out.writeString(mUrl);
        out.writeString(mButtonText);
        out.writeInt(getDoNotPreCache() ? 1 : 0);
        out.writeInt(getUseSimpleBrowser() ? 1 : 0);
        out.writeInt(getZoomControlsEnabled() ? 1 : 0);
    }
}
