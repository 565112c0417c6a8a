/*
 * Holds the app settings the server returns, read through getters. Each value is kept from the
 * answer, or from its default when the answer lacks it. Nothing here writes a setting after
 * construction.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app settings the server answers on settings/index. Absent values keep the defaults set
 * here, so a snapshot made before any answer can be read too.
 */
public class ConfigSnapshot extends BaseModel {
    /**
     * Starts as a fresh policy, so a snapshot with no answer still returns one instead of null.
     */
    @SerializedName("orientation_policy")
    private OrientationPolicy mOrientationPolicy = new OrientationPolicy();
    /**
     * Like every boolean setting here, this one is false when the answer leaves it out.
     */
    @SerializedName("billing_enabled")
    private boolean mBillingEnabled;
    @SerializedName("cover_purchase_enabled")
    private boolean mCoverPurchaseEnabled;
    /**
     * This value and the text and address settings below stay null when absent, so callers must
     * handle null.
     */
    @SerializedName("current_subscription")
    private String mCurrentSubscription;
    @SerializedName("delete_title")
    private String mDeleteTitle;
    @SerializedName("delete_text")
    private String mDeleteText;
    @SerializedName("delete_message")
    private String mDeleteMessage;
    @SerializedName("support_url")
    private String mSupportUrl;
    @SerializedName("feedback_url")
    private String mFeedbackUrl;
    @SerializedName("slider_preview_enabled")
    private boolean mSliderPreviewEnabled;
    @SerializedName("toggle_button_enabled")
    private boolean mToggleButtonEnabled;
    @SerializedName("extra_button_hidden")
    private boolean mExtraButtonHidden;
    @SerializedName("bars_shown_on_open")
    private boolean mBarsShownOnOpen;
    @SerializedName("article_paging_enabled")
    private boolean mArticlePagingEnabled;
    /** 3, PageView's own maximum, unless the settings give one. */
    @SerializedName("max_zoom")
    private float mMaxZoom = 3.0f;
    /**
     * Starts as an empty list, so a missing user_buttons entry reads as no buttons rather than
     * null.
     */
    @SerializedName("user_buttons")
    private List<UserButtonData> mUserButtons = new ArrayList<>();
    /**
     * Has no default, so getExtras returns null when the answer carried no extras.
     */
    @SerializedName("extras")
    private Map<String, Object> mExtras;

    public OrientationPolicy getOrientationPolicy() {
        return mOrientationPolicy;
    }

    public boolean isBillingEnabled() {
        return mBillingEnabled;
    }

    public boolean isCoverPurchaseEnabled() {
        return mCoverPurchaseEnabled;
    }

    public String getCurrentSubscription() {
        return mCurrentSubscription;
    }

    public String getDeleteTitle() {
        return mDeleteTitle;
    }

    public String getDeleteText() {
        return mDeleteText;
    }

    public String getDeleteMessage() {
        return mDeleteMessage;
    }

    public String getSupportUrl() {
        return mSupportUrl;
    }

    public String getFeedbackUrl() {
        return mFeedbackUrl;
    }

    public boolean isSliderPreviewEnabled() {
        return mSliderPreviewEnabled;
    }

    public boolean isToggleButtonEnabled() {
        return mToggleButtonEnabled;
    }

    public boolean isExtraButtonHidden() {
        return mExtraButtonHidden;
    }

    public boolean isBarsShownOnOpen() {
        return mBarsShownOnOpen;
    }

    public boolean isArticlePagingEnabled() {
        return mArticlePagingEnabled;
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * Returns the list held here, not a copy, so a caller's changes to it change this snapshot.
     */
    public List<UserButtonData> getUserButtons() {
        return mUserButtons;
    }

    public Map<String, Object> getExtras() {
        return mExtras;
    }
}
