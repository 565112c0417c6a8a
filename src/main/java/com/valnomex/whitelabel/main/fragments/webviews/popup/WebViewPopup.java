/*
 * A dialog like SimpleWebViewPopup that fetches the page body itself before showing it in a
 * WebView, and turns a login result reported by page script into a stored user session.
 * Options.show creates the dialog, calls loadContent and displays it. loadContent requests the
 * URL's content, and if the WebView is missing it sets loadPending so onCreate requests again. The
 * pollKD script sends KD.getResult() as JSON to JavaScriptInterface.handleKD, which saves
 * credentials only for a page of the options URL's origin, then dismisses and posts the callbacks.
 * Page alerts become in-app dialogs, and backSteps lets the cancel button act as Back after link
 * navigations.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;
import com.valnomex.whitelabel.views.RoundedLinearLayout;
import com.valnomex.wl.moped.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Callback2;
import unnamed.Credentials;
import unnamed.DeviceNameFormatter;
import unnamed.LicenseManager;
import unnamed.Logger;
import unnamed.MainThreadPoster;
import unnamed.ValnomexApi;
import unnamed.RequestHeaders;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.dynamicanimation.animation.DynamicAnimation;
import unnamed.WebClientFactory;

public class WebViewPopup extends Dialog {

    public WebView webView;

    public Options options;

    public JavaScriptInterface javaScriptInterface;

    public Button cancelButton;

    public RoundedLinearLayout container;

    /**
     * Mirrors the last value passed to setCanceledOnTouchOutside, which onCreate sets to true.
     */
    public boolean  cancelOnTouchOutside;

    /**
     * Set when the content request returns before onCreate has created the WebView; onCreate
     * clears it and calls loadContent again.
     */
    public boolean loadPending = false;

    /**
     * Link navigations not yet undone with the cancel button; while this is above zero the button
     * reads Back.
     */
    public int backSteps = 0;

    public WebViewPopup(Context context, Options options) {
        super(context, R.style.LoginPopup_Dialog);
        this.options = options;
    }

    public JavaScriptInterface getJavaScriptInterface() {
        return javaScriptInterface;
    }

    /**
     * Uses cancelButton, so it must not be called before onCreate has run.
     */
    public void showBackLabel() {
        backSteps++;
        cancelButton.setText(R.string.button_back);
    }

    /**
     * All further work happens in the request callback. The WebView check is made there, before
     * anything is posted to the main thread, so a deferred load issues a second request from
     * onCreate.
     */
    public void loadContent() {
        RequestHeaders.request("WebView", options.getUrl(), new Callback2<String>() {
                    @Override
                    public void onResult(String content) {
                        if (webView != null) {
                            try {
                                MainThreadPoster.post("", new Runnable() {
                                    @Override
                                    public void run() {
                                        WebSettings webSettings = webView.getSettings();
                                        if (webSettings != null) {
                                            // With a network, the normal cache rules apply;
                                            // offline, LOAD_CACHE_ELSE_NETWORK lets previously
                                            // cached pages still show.
                                            webSettings.setCacheMode(ValnomexApi.isNetworkAvailable(getContext()) ?
                                                    WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                        }
                                        try {
                                            // pollKD keeps passing KD.getResult() to handleKD until it reports success
                                            webView.loadUrl("javascript:" +
                                                    "var pollKD=function(){" +
                                                    "var e=KD.getResult();" +
                                                    "e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
                                            // Each run drops whatever object is registered as
                                            // PopupJSInterface and registers a new
                                            // JavaScriptInterface in its place.
                                            webView.removeJavascriptInterface("PopupJSInterface");
                                            webView.addJavascriptInterface(new JavaScriptInterface(), "PopupJSInterface");
                                            // An empty or null body falls back to loading the URL
                                            // directly. Otherwise the fetched HTML is shown with
                                            // the URL as base and history URL, so relative links
                                            // resolve against it.
                                            if (TextUtils.isEmpty(content)) {
                                                webView.loadUrl(options.getUrl());
                                            } else {
                                                webView.loadDataWithBaseURL(options.getUrl(), content,
                                                        "text/html", "UTF-8", options.getUrl());
                                            }
                                        } catch (Exception e) {
                                            // Any exception while loading is logged and closes the
                                            // popup.
                                            Logger.log(e);
                                            dismiss();
                                        }
                                    }
                                }, 0);
                            } catch (Exception e) {}
                        } else {
                            // The WebView is not created yet; onCreate loads the content
                            loadPending = true;
                        }
                    }
        }, null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the override below, so cancelOnTouchOutside is recorded as true too.
        setCanceledOnTouchOutside(true);
        setContentView(View.inflate(getContext(), R.layout.login_popup, null));
        container = findViewById(R.id.container);
        // Runs at the first layout only. It starts the container at zero scale and springs both
        // axes to 1, then unregisters so later layouts don't repeat it. Damping 0.5 is below 1, so
        // the scale overshoots before it settles.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.setScaleX(0);
                container.setScaleY(0);
                SpringForce springConfigX = new SpringForce(1);
                springConfigX.setStiffness(1500);
                springConfigX.setDampingRatio(.5f);
                SpringAnimation springX = new SpringAnimation(container, DynamicAnimation.SCALE_X);
                springX.setSpring(springConfigX);
                SpringForce springConfigY = new SpringForce(1);
                springConfigY.setStiffness(1500);
                springConfigY.setDampingRatio(.5f);
                SpringAnimation springY = new SpringAnimation(container, DynamicAnimation.SCALE_Y);
                springY.setSpring(springConfigY);
                springX.start();
                springY.start();
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        cancelButton = findViewById(R.id.button_cancel);
        // A non-empty title replaces the layout's default cancel label.
        if (!TextUtils.isEmpty(options.getTitle())) {
            cancelButton.setText(options.getTitle());
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With history, a press steps back and lowers backSteps, and at zero the label
                // returns to the title or the cancel string. Example: three link loads give 3, so
                // two presses still show Back, the third restores the label, and a press with no
                // history dismisses.
                if (webView.canGoBack()) {
                    webView.goBack();
                    backSteps--;
                    if (backSteps <= 0) {
                        cancelButton.setText(options.getTitle() != null ? options.getTitle() : getContext().getString(R.string.cancel));
                    }
                } else {
                    dismiss();
                }
            }
        });
        Button continueButton = findViewById(R.id.button_continue);
        // Continue closes the dialog first, then runs each callback directly in array order; a
        // null or empty array runs nothing.
        if (options.isShowContinue()) {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (options.getCallbacks() != null && options.getCallbacks().length != 0) {
                        for (Runnable callback : options.getCallbacks()) {
                            callback.run();
                        }
                    }
                }
            });
        } else {
            continueButton.setVisibility(View.GONE);
        }
        webView = findViewById(R.id.login_popup_webview);
        // The instance handed out by getJavaScriptInterface to the WebView client.
        javaScriptInterface = new JavaScriptInterface();
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page alerts become an AlertDialog titled with the page title. The JsResult is confirmed
        // at once rather than when OK is tapped, so the script resumes immediately, and returning
        // true suppresses WebView's own alert.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new androidx.appcompat.app.AlertDialog.Builder(view.getContext())
                        .setTitle(view.getTitle())
                        .setMessage(message)
                        .setPositiveButton(getContext().getString(R.string.ok), null)
                        .create().show();
                result.confirm();
                return true;
            }
        });
        // The factory is handed this popup, and the client it returns receives this WebView's page
        // events.
        webView.setWebViewClient(WebClientFactory.getInstance(getContext()).createClient(this));
        // Finishes a load whose content arrived before the WebView existed; the flag is cleared
        // first so it is replayed only once.
        if (loadPending) {
            loadPending = false;
            loadContent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        cancelOnTouchOutside = cancel;
    }

    public class JavaScriptInterface {
        /**
         * Runs on the main thread; a success counts only from a page of the opened URL's origin.
         */
        @JavascriptInterface
        public void handleKD(final String data) {
            // WebView calls JavaScript interface methods on a background thread, so the call
            // reposts itself to the main thread and returns; the reposted call then passes this
            // check.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                MainThreadPoster.post("", new Runnable() {
                    @Override
                    public void run() {
                        handleKD(data);
                    }
                }, 0);
                return;
            }
            try {
                JSONObject kd = new JSONObject(data);
                // A JSON boolean true reads back as "true" through optString; a missing success
                // key reads as "" and takes the failure branch.
                if (kd.optString("success").equals("true")) {
                    if (webView == null || !DeviceNameFormatter.isSameOrigin(webView.getUrl(), options.getUrl())) {
                        return;
                    }
                    // getString throws when uid or token is missing; the catch below logs it,
                    // nothing is saved and the popup stays open.
                    String uid = kd.getString("uid");
                    String token = kd.getString("token");
                    LicenseManager.getInstance().saveSession(new Credentials(uid, token, Credentials.AccountType.User));
                    // Unlike the continue button, each callback is posted to the main thread on
                    // its own after dismiss, instead of running inside handleKD.
                    dismiss();
                    if (options.getCallbacks() != null && options.getCallbacks().length != 0) {
                        for (Runnable callback : options.getCallbacks()) {
                            MainThreadPoster.post("", callback, 0);
                        }
                    }
                } else {
                    // The message shows only when it is non-empty and container exists, which
                    // holds once onCreate has run.
                    String error = kd.optString("message", "");
                    if (!error.isEmpty() && container != null) {
                        Snackbar snackbar = Snackbar.make(container, error, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Builds and opens a popup. The setters return this for chaining, create only constructs the
     * dialog, and show also starts the content request and displays it.
     */
    public static class Options {

        public final Context context;

        public String title;

        public Runnable[] callbacks;

        public String url;

        public boolean showContinue = false;

        public Options(Context context) {
            this.context = context;
        }

        public String getTitle() {
            return title;
        }

        public boolean isShowContinue() {
            return showContinue;
        }

        public Runnable[] getCallbacks() {
            return callbacks;
        }

        public String getUrl() {
            return url;
        }

        @SuppressLint("Override")
        public WebViewPopup create() {
            return new WebViewPopup(context, this);
        }

        public Options setTitle(String title) {
            this.title = title;
            return this;
        }

        public Options setCallbacks(Runnable[] callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Options setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * loadContent is started before the dialog is shown. If its callback finds no WebView yet,
         * loadPending hands the load to onCreate.
         */
        public WebViewPopup show() {
            WebViewPopup popup = create();
            popup.loadContent();
            popup.show();
            return popup;
        }

        public Options setContinueVisible(boolean showContinue) {
            this.showContinue = showContinue;
            return this;
        }
    }
}
