/*
 * Preloads external links into throwaway WebViews when account or store data arrives. It observes
 * AccountManager and StoreFetchManager, and update picks URLs out of their events. It skips mailto
 * links and buttons flagged not to pre-cache and hands every other URL to loadExternalUrl. That
 * method posts WebView creation to the main thread and tears the view down at its first resource
 * load.
 */
package unnamed;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ExternalLinkLoader implements Observer {
    public Context context;
    public ArrayList<String> loadedUrls;

    public ExternalLinkLoader(BaseActivity baseActivity) {
        // Keeps the application context rather than the activity itself.
        this.context = baseActivity.getApplicationContext();


        this.loadedUrls = new ArrayList<>();
        // From here on, update runs for every notification that either manager sends.
        AccountManager.getInstance().addObserver(this);
        StoreFetchManager.getInstance().addObserver(this);

    }

    /**
     * Uses the given context, not the field. A URL already in loadedUrls is skipped. Every failure
     * is swallowed, so preloading stays best-effort.
     */
    public final void loadExternalUrl(Context context, final String url) {
        try {
            if (!this.loadedUrls.contains(url)) {
                // A WebView has to be created and driven on the main thread, so the work is posted
                // there with zero delay.
                MainThreadPoster.post("", new Runnable() {

                    @Override
                    public void run() {
                        // A one-element array lets the anonymous client below clear the shared
                        // reference after destroying the view.
                        final WebView[] webViewHolder = {new WebView(context)};

                        webViewHolder[0].setWebViewClient(new WebViewClient() {
                            @Override
                            public void onLoadResource(WebView webView, String resourceUrl) {
                                try {
                                    super.onLoadResource(webView, resourceUrl);
                                    // The view is destroyed at its first resource callback, so
                                    // loading stops as soon as the page begins fetching resources;
                                    // a later callback finds the holder null and its exception is
                                    // swallowed.
                                    webViewHolder[0].destroy();
                                    webViewHolder[0] = null;
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView webView, String redirectUrl) {
                                try {
                                    webView.loadUrl(redirectUrl);
                                } catch (Exception e) {
                                }
                                return true;
                            }
                        });
                        webViewHolder[0].loadUrl(url);
                    }
                }, 0L);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (obj instanceof LoadingEvent) {
            LoadingEvent accountManagerEvent = (LoadingEvent) obj;
            // Only events of type 1 are acted on; all other types are ignored.
            if (accountManagerEvent.getType() == 1) {
                for (UserButtonData userButtonData : accountManagerEvent.getConfig().getUserButtons()) {
                    String url = userButtonData.getUrl();
                    // Links with the mailto scheme and buttons flagged doNotPreCache are skipped;
                    // every other URL is preloaded.
                    if (!url.startsWith("mailto:") && !userButtonData.getDoNotPreCache()) {
                        loadExternalUrl(this.context, url);
                    }
                }
            }
        } else if (obj instanceof StoreUpdateEvent) {
            StoreUpdateEvent storeItemsRetrievedEvent = (StoreUpdateEvent) obj;
            if (storeItemsRetrievedEvent.getType() == 1) {
                StoreObject store = storeItemsRetrievedEvent.getStore();
                // A missing store, a store without buttons or a null external-button list each end
                // the handling with nothing loaded.
                if (store != null && store.hasButtons()) {
                    List<ExternalButton> buttons = store.getButtons().getExternalButtons();
                    if (buttons != null) {
                        for (ExternalButton externalButtonStoreElement : buttons) {
                            String url = externalButtonStoreElement.getUrl();
                            if (!url.startsWith("mailto:") && !externalButtonStoreElement.getDoNotPreCache()) {
                                loadExternalUrl(this.context, url);
                            }
                        }
                    }
                }
            }
        }
    }
}
