/*
 * Wires a popup WebView to its WebViewPopup. After each page load it injects a polling script and
 * registers the popup's JavaScript interface. On three kinds of load error it blanks the view and
 * dismisses the popup. On every navigation it asks the popup to show its back label. The popup
 * comes from setPopup; most callbacks skip popup work while it is null, but
 * shouldOverrideUrlLoading expects it set.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.DeviceNameFormatter;

public class WebViewPopupClient extends WebViewClient {

	public WebViewPopup	popup;

	/**
	 * Returns this so the client can be built and wired in one expression, e.g. new
	 * WebViewPopupClient().setPopup(popup).
	 */
	public WebViewPopupClient setPopup(WebViewPopup popup) {
		this.popup = popup;
		return this;
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if (view == null) {
			return;
		}

		// The script is defined first, then the interface it calls is registered, then pollKD()
		// starts it. A truthy KD.getResult() goes to handleKD as a JSON string, and polling
		// repeats every 500 ms until a result with success set arrives. A falsy result just
		// retries after 500 ms.
		if (popup != null) {
			// Poll the page's KD result and hand it to the popup's JavaScript interface
			view.loadUrl("javascript:" +
					"var pollKD=function(){" +
					"var e=KD.getResult();" +
					"e?(PopupJSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500))" +
					":setTimeout(pollKD,500)" +
					"};");
			view.addJavascriptInterface(popup.getJavaScriptInterface(), "PopupJSInterface");
			view.loadUrl("javascript:pollKD()");
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		// Only these three codes blank the page and close the popup; every other code goes to the
		// default handling.
		if (errorCode == 404
				|| errorCode == WebViewClient.ERROR_HOST_LOOKUP
				|| errorCode == WebViewClient.ERROR_FILE_NOT_FOUND
		) {
			// A null view returns before dismissing, so the popup stays open in that case.
			if (view == null) {
				return;
			}
			view.loadUrl("about:blank");

			if (popup != null) {
				popup.dismiss();
			}
		} else {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// When shouldSkipSslCheck() is false the load is cancelled here; otherwise the
		// WebViewClient default decides.
		if (!DeviceNameFormatter.shouldSkipSslCheck()) {
			handler.cancel(); // Reject pages with certificate errors
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		popup.showBackLabel();
		return super.shouldOverrideUrlLoading(view, url);
	}
}
