package com.valnomex.whitelabel.main.fragments.webviews;

import static com.valnomex.whitelabel.main.StoreJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.main.fragments.webviews.popup.SimpleWebViewPopup;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StoreServer;
import unnamed.AccountManager;
import unnamed.LicenseManager;
import unnamed.LinkOpener;
import unnamed.PurchaseManager;
import unnamed.StoreFetchManager;

/**
 * The web views as LinkOpener opens them on the stub server's login page. Under Robolectric a WebView
 * runs no JavaScript, so the page's part is played here: the login form is posted to the server and
 * its answer handed to the JavaScript interface, as the app's polling script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    private String base;
    private String page;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        base = StoreServer.start(StoreServer.DEFAULT_PORT);
        page = base + "web/login.html";
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private String login(String password) throws Exception {
        Request request = new Request.Builder().url(base + "user/login")
                .post(new FormBody.Builder().add("email", "reader@moped.example").add("password", password).build()).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /** Runs the main looper until the page is in the WebView (it may be fetched over HTTP first). */
    private ShadowWebView loaded(WebView webView) throws InterruptedException {
        ShadowWebView shadow = shadowOf(webView);
        until(() -> shadow.getLastLoadedUrl() != null || shadow.getLastLoadDataWithBaseURL() != null);
        return shadow;
    }

    @Test
    public void webViewFragmentLogsInAndCloses() throws Exception {
        LinkOpener.open(activity, page, "Cancel", false, false, true, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        ShadowWebView web = loaded(fragment.webView);
        // fetched with the API headers, then shown with the page's address as its base
        assertEquals(page, web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("KD"));

        // a mailto link on the page opens mail
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(fragment.webView, "mailto:editor@moped.example?subject=Hi"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // a page of another site, reached in the web view, can't hand over a login
        WebViewFragment.JavaScriptInterface bridge = (WebViewFragment.JavaScriptInterface) web.getJavascriptInterface("JSInterface");
        fragment.webView.loadUrl("http://elsewhere.example/login.html");
        bridge.handleKD(login("moped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LicenseManager.getInstance().getCredentials());
        fragment.webView.loadUrl(page);

        bridge.handleKD(login("moped"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1001", LicenseManager.getInstance().getCredentials().uid);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment"));
    }

    @Test
    public void cachedPageShowsTheLoginFailure() throws Exception {
        LinkOpener.open(activity, page, "Cancel", false, true, true, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        assertTrue(fragment instanceof CacheWebViewFragment);
        ShadowWebView web = loaded(fragment.webView);
        assertEquals(page, web.getLastLoadedUrl());

        ((WebViewFragment.JavaScriptInterface) web.getJavascriptInterface("JSInterface")).handleKD(login("wrong"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Wrong email or password.", message.getText().toString());
        assertNull(LicenseManager.getInstance().getCredentials());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment"));

        // the store's mail button goes to mail, not to a page
        LinkOpener.open(activity, "mailto:editor@moped.example?subject=Letter", "Cancel", false, false, false, false, false);
        assertEquals("Letter", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void simpleBrowserPopupLogsInAndCloses() throws Exception {
        LinkOpener.open(activity, page, "Cancel", true, true, false, false, false);
        SimpleWebViewPopup popup = (SimpleWebViewPopup) ShadowDialog.getLatestDialog();
        ShadowWebView web = loaded(popup.webView);
        assertEquals(page, web.getLastLoadedUrl());

        // the page's answer comes on the web view's own thread; the popup's callbacks run on the main thread
        List<Thread> ran = new ArrayList<>();
        popup.options.setCallbacks(new Runnable[]{() -> ran.add(Thread.currentThread())});
        String answer = login("moped");
        Thread bridge = new Thread(() -> ((SimpleWebViewPopup.JavaScriptInterface) web.getJavascriptInterface("PopupJSInterface")).handleKD(answer));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals("1001", LicenseManager.getInstance().getCredentials().uid);
        assertEquals(Looper.getMainLooper().getThread(), ran.get(0));
    }

    @Test
    public void subscriptionPromptLogsInAndRunsThePurchase() throws Exception {
        // J10, J12: with the settings loaded, a guest's purchase asks for a login first; the account owns 2003, so the reader opens it
        // a new process: the store screens of other test classes stop listening
        StoreFetchManager.instance = null;
        LicenseManager.instance = null;
        PurchaseManager.getInstance().deleteObservers();
        AccountManager.getInstance().refresh();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        until(() -> AccountManager.getInstance().getConfig(false) != null && StoreFetchManager.getInstance().getStore() != null);
        main.purchaseMagazine(StoreFetchManager.getInstance().getStore().getCategories().stream()
                .flatMap(category -> category.getMagazines().stream()).filter(magazine -> magazine.getId().equals("2003")).findFirst().get());
        WebViewPopup popup = (WebViewPopup) ShadowDialog.getLatestDialog();
        ShadowWebView web = loaded(popup.webView);
        assertEquals(page, web.getLastLoadDataWithBaseURL().baseUrl);

        ((WebViewPopup.JavaScriptInterface) web.getJavascriptInterface("PopupJSInterface")).handleKD(login("moped"));
        assertFalse(popup.isShowing());
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("2003", shadowOf(main).getNextStartedActivity().getStringExtra("reader_issue_id_extra_key"));
        assertEquals("1001", LicenseManager.getInstance().getCredentials().uid);
    }
}
