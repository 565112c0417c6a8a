/*
 * Overrides the WebView fragment's load so the URL is loaded directly instead of first fetching
 * its HTML. The URL and history flag are stored, then a main-thread task sets the cache mode,
 * installs the JavaScript bridge and loads the stored URL. With no WebView yet, it marks the load
 * as pending.
 */
package com.valnomex.whitelabel.main.fragments.webviews;

import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.MainThreadPoster;
import unnamed.ValnomexApi;
import unnamed.Logger;

public class CacheWebViewFragment extends WebViewFragment
{
  public CacheWebViewFragment()
  {
    super();
  }

  @Override
  public void loadUrl(final String url, final boolean retainHistory)
  {
    {
      // Only null is rejected, so an empty string still gets stored and loaded.
      if (url == null)
        return;

      // Stored before posting because both the posted task and a pending replay read these fields.
      this.url = url;
      this.retainHistory = retainHistory;

      // Main thread related web code
      MainThreadPoster.post("", new Runnable() {
        @Override
        public void run() {

          if(webView != null)
          {
            final WebSettings webSettings = webView.getSettings();

            if(webSettings != null)
            {
              // Offline, cached content is preferred over a failed network load.
              if (ValnomexApi.isNetworkAvailable(getContext()))
              {
                // Default cache mode
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
              }

              else
              {
                // Prefer cached content
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
              }
            }

            // Install the JavaScript interface and load the URL
            try
            {
              // Only defines pollKD, which re-polls KD.getResult every 500 ms until a successful
              // result; nothing here calls it.
              webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
              // Removing the name first means the new JavaScriptInterface replaces any bridge
              // already installed under it.
              webView.removeJavascriptInterface("JSInterface");
              webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
              // Reads the field rather than the parameter, so a later loadUrl before this task
              // runs changes which URL loads.
              webView.loadUrl(CacheWebViewFragment.this.url);
            } catch (Exception e)
            {
              Logger.log(e);
              hideViewOnMainThread(false);
            }
          } else {
            // The parent's onCreateView replays loadUrl with the stored url once the WebView
            // exists.
            pendingLoad = true;
          }
        }
      }, 0);
    }
  }
}
