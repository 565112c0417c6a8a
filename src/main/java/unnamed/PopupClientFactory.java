/*
 * getInstance builds a fresh factory on every call, and createClient builds a fresh client set to
 * the given popup, so no two popups share a client.
 */
package unnamed;

import android.content.Context;

import com.valnomex.whitelabel.main.fragments.webviews.popup.PopupWebViewClient;
import com.valnomex.whitelabel.main.fragments.webviews.popup.SimpleWebViewPopup;

/**
 * Hands a SimpleWebViewPopup its WebViewClient, bound to it.
 */
public class PopupClientFactory {
    private PopupClientFactory() {
    }

    public static PopupClientFactory getInstance(Context context) {
        return new PopupClientFactory();
    }

    public PopupWebViewClient createClient(SimpleWebViewPopup popup) {
        return new PopupWebViewClient().setPopup(popup);
    }
}
