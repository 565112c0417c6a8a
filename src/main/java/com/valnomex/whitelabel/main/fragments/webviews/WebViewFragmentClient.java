package com.valnomex.whitelabel.main.fragments.webviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.snackbar.Snackbar;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.wl.moped.R;

import unnamed.DeviceNameFormatter;

/**
 * WebViewClient subclass that specifies what to do when a page is loaded. This allows a WebViewFragment to
 * add a KD check to the WebView contents while visiting a URL.
 *
 * @see WebViewFragment
 */
public class WebViewFragmentClient extends WebViewClient
{
  public Activity activity;
  public WebViewFragment fragment;

  /**
   * Set the Fragment reference specifying which WebViewFragment to apply the WebViewFragmentClient to.
   *
   * @param fragment The WebViewFragment reference to bind the client to
   * @return The same WebViewFragmentClient upon which this method has been called
   */
  public WebViewFragmentClient setFragment(WebViewFragment fragment)
  {
    this.fragment = fragment;

    return this;
  }

  /**
   * Inject JavaScript into the page upon finish.
   */
  @Override
  @SuppressLint("AddJavascriptInterface")
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    if(view == null)
      return;

    if(activity != null && fragment != null) {
      // Add polling function and JS interface
      view.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
      view.addJavascriptInterface(fragment.getJsInterface(), "JSInterface");
      view.loadUrl("javascript:pollKD()");
    }
  }

  /**
   * Handle an error from the WebView by exiting said WebView.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    // On a not found, host lookup or file not found error, stop loading, hide the WebView
    // and show a no connection message.
    if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == 404)
    {
      if (view == null)
        return;

      view.loadUrl("about:blank");

      if(fragment != null)
        fragment.hideViewOnMainThread(false);

      if(activity instanceof BaseActivity)
      {
        Snackbar snackbar = ((BaseActivity) activity).createSnackbar(R.string.no_internet_connection, Snackbar.LENGTH_LONG);
        if (snackbar != null) {
          snackbar.show();
        }
      }
      return;
    }
    super.onReceivedError(view, errorCode, description, failingUrl);
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
  {
    // Certificate errors always cancel the load
    super.onReceivedSslError(view, handler, error);
  }

  /**
   * Open mailto links in an email app; count other navigations in the fragment.
   *
   * @param url the URL loaded into the WebView
   * @return True when the URL was handled here
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    if(activity != null && url.startsWith("mailto:"))
    {
      MailTo mt = MailTo.parse(url);
      Intent i = DeviceNameFormatter.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
      activity.startActivity(i);
      return true;
    }

    // Let the fragment count the navigation for its back button
    if(fragment != null)
    {
      fragment.onPageNavigated();
    }

    return super.shouldOverrideUrlLoading(view, url);
  }
}
