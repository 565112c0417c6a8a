/*
 * Ties a SimpleWebViewPopup to its WebView's page events. After each page finishes, it defines the
 * pollKD script, exposes the popup's JavaScriptInterface as PopupJSInterface and starts the poll.
 * Host lookup, missing-file and 404 errors blank the page and dismiss the popup, and each link the
 * page follows raises the popup's back counter.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PopupWebViewClient extends WebViewClient {

    public SimpleWebViewPopup popup;

    /**
     * Returns this, so the client can be built and handed its popup in one expression.
     */
    public PopupWebViewClient setPopup(SimpleWebViewPopup popup) {
        this.popup = popup;
        return this;
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view == null) return;
        if (popup != null) {
            // The script is defined first, then the bridge is registered, and only then is pollKD
            // started. The poll repeats every 500 ms while KD.getResult() is empty or its success
            // is falsy.
            view.loadUrl("javascript:" +
                    "var pollKD=function(){" +
                    "var e=KD.getResult();" +
                    "e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
            view.addJavascriptInterface(popup.getJavaScriptInterface(), "PopupJSInterface");
            view.loadUrl("javascript:pollKD()");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        switch (errorCode) {
            case ERROR_HOST_LOOKUP:
            case ERROR_FILE_NOT_FOUND:
            // The raw status 404 is matched next to the WebViewClient error constants; every other
            // code gets the default handling.
            case 404:
                if (view == null) return;
                view.loadUrl("about:blank");
                if (popup != null) {
                    popup.dismiss();
                }
                break;
            default:
                super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default handling cancels the load on certificate errors
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // popup must be set before the page follows any link, since it is used here without a null
        // check; the counter it raises turns the cancel button into Back.
        popup.showBackLabel();
        return super.shouldOverrideUrlLoading(view, url);
    }
}
