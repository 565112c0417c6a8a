package unnamed;

import android.content.Context;

/**
 * The screen orientations the settings allow, one value for phones and one for tablets:
 * "portrait", "landscape", or anything else (such as "any") for both.
 */
public class OrientationPolicy {
    public String phone;
    public String tablet;

    public final String valueFor(Context context) {
        return DeviceNameFormatter.isTablet(context) ? tablet : phone;
    }

    public boolean allowsPortrait(Context context) {
        return !"landscape".equals(valueFor(context));
    }

    public boolean allowsLandscape(Context context) {
        return !"portrait".equals(valueFor(context));
    }

    /** True when neither device class is held to one orientation. */
    public boolean isUnrestricted() {
        return !"portrait".equals(phone) && !"landscape".equals(phone)
                && !"portrait".equals(tablet) && !"landscape".equals(tablet);
    }
}
