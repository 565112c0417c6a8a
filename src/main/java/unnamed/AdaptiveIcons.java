/*
 * Wraps a content URI as an adaptive-bitmap icon using the platform Icon factory.
 */
package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class AdaptiveIcons {
    public static Icon toAdaptiveIcon(Uri icon) {
        return Icon.createWithAdaptiveBitmapContentUri(icon);
    }
}
