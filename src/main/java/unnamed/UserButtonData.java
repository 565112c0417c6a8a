/*
 * Holds one account-menu button: a title, a link and four flags, filled by Gson through the
 * serialized names or, for untyped maps, by the map constructor; the getters hand back the stored
 * values.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

/**
 * A button of the account menu, from the settings' "user_buttons" or their "extras".
 */
public class UserButtonData extends BaseModel {
    @SerializedName("title")
    private String mTitle;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("do_not_pre_cache")
    private boolean mDoNotPreCache;
    @SerializedName("use_simple_browser")
    private boolean mUseSimpleBrowser;
    @SerializedName("zoom_controls_enabled")
    private boolean mZoomControlsEnabled;
    @SerializedName("disabled")
    private boolean mDisabled;

    /**
     * From an untyped JSON map, as Gson parses the entries of "extras"; absent flags are false.
     */
    public UserButtonData(LinkedTreeMap map) {
        // The casts throw ClassCastException if title or url holds anything but a string, while a
        // missing key leaves the field null.
        mTitle = (String) map.get("title");
        mUrl = (String) map.get("url");
        // Boolean.TRUE.equals turns an absent key, a null or any non-Boolean value (the string
        // "true" included) into false, so no flag lookup can throw.
        mDoNotPreCache = Boolean.TRUE.equals(map.get("do_not_pre_cache"));
        mUseSimpleBrowser = Boolean.TRUE.equals(map.get("use_simple_browser"));
        mZoomControlsEnabled = Boolean.TRUE.equals(map.get("zoom_controls_enabled"));
        mDisabled = Boolean.TRUE.equals(map.get("disabled"));
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean getDoNotPreCache() {
        return mDoNotPreCache;
    }

    public boolean getUseSimpleBrowser() {
        return mUseSimpleBrowser;
    }

    public boolean getZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }
}
