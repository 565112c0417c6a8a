package unnamed;

import android.net.MailTo;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.valnomex.whitelabel.main.fragments.webviews.CacheWebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.popup.SimpleWebViewPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;
import com.valnomex.wl.moped.R;

/**
 * Opens a link inside the app: mail for a mailto link, a popup for the simple browser, otherwise a
 * full-screen web fragment over the activity's content. A page marked for pre-caching was preloaded
 * into the WebView cache, so it is loaded straight from its URL; any other page is fetched with the
 * API headers first.
 */
public class LinkOpener {
    /** The store server's page that lets a subscriber log in before buying. */
    private static final String SUBSCRIPTION_PROMPT_PATH = "web/login.html";

    public static void open(FragmentActivity activity, String url, String title, boolean useSimpleBrowser,
                            boolean preCache, boolean zoomEnabled, boolean continueVisible, boolean retainHistory) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            activity.startActivity(DeviceNameFormatter.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
            return;
        }
        if (useSimpleBrowser) {
            new SimpleWebViewPopup.Options(activity).setUrl(url).setTitle(title).setContinueVisible(continueVisible).show();
            return;
        }
        WebViewFragment fragment = preCache ? new CacheWebViewFragment() : new WebViewFragment();
        fragment.setTitle(title);
        fragment.setZoomEnabled(zoomEnabled);
        fragment.setContinueVisible(continueVisible);
        fragment.loadUrl(url, retainHistory);
        String tag = WebViewFragment.class.getSimpleName();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * The popup offering a login to subscribers; the callbacks run when it closes by a login or by
     * its continue button.
     */
    public static void showSubscriptionPrompt(FragmentActivity activity, String title, boolean continueVisible,
                                              Runnable... callbacks) {
        new WebViewPopup.Options(activity)
                .setUrl(activity.getString(R.string.api_base_url) + SUBSCRIPTION_PROMPT_PATH)
                .setTitle(title)
                .setContinueVisible(continueVisible)
                .setCallbacks(callbacks)
                .show();
    }
}
