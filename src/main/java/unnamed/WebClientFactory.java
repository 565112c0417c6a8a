package unnamed;

import android.app.Activity;
import android.content.Context;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragmentClient;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopupClient;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;

/**
 * Hands a WebViewFragment or a WebViewPopup its WebViewClient, bound to it.
 */
public class WebClientFactory {
    private final Context context;

    private WebClientFactory(Context context) {
        this.context = context;
    }

    public static WebClientFactory getInstance(Context context) {
        return new WebClientFactory(context);
    }

    /**
     * The fragment's context is its activity, which the client needs to open mailto links and to
     * show its snackbar.
     */
    public WebViewFragmentClient setFragment(WebViewFragment fragment) {
        WebViewFragmentClient client = new WebViewFragmentClient();
        if (context instanceof Activity) {
            client.activity = (Activity) context;
        }
        return client.setFragment(fragment);
    }

    public WebViewPopupClient createClient(WebViewPopup popup) {
        return new WebViewPopupClient().setPopup(popup);
    }
}
