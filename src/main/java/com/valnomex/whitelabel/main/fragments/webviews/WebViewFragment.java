package com.valnomex.whitelabel.main.fragments.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnimationListenerAdapter;
import unnamed.Callback2;
import unnamed.RequestHeaders;
import unnamed.ValnomexApi;
import unnamed.DeviceNameFormatter;
import unnamed.LicenseManager;
import unnamed.Logger;
import unnamed.MainThreadPoster;
import unnamed.Credentials;
import unnamed.WebClientFactory;

/**
 * A Fragment that displays a full-screen WebView. A page may hand a KD result to the app through the
 * JavaScript interface; on success the WebView is dismissed, otherwise a button triggers manual dismissal.
 *
 * @see WebViewFragmentClient
 */
public class WebViewFragment extends Fragment implements View.OnClickListener
{
  public boolean retainHistory;

  public ArrayList<Runnable> successCallbacks;
  public ArrayList<Runnable> finishCallbacks;
  public String url;
  public boolean zoomEnabled = true;
  public String title;
  public JavaScriptInterface jsInterface;
  public WebView webView;
  public ProgressBar progressBar;
  public Button backButton, continueButton;
  public boolean continueVisible = false;
  public boolean pendingLoad = false;
  public int backCount = 0;

  public WebViewFragment()
  {
    super();
    setRetainInstance(true);
  }

  /**
   * Hide the WebView with an animation, then run the finish callbacks and, on success, the success callbacks.
   */
  public final void hideWithAnimation(final boolean success)
  {
    try {
      // Get a reference to the Fragment view
      final View view = getView();
      if(view == null)
      {
        getFragmentManager().popBackStack();
        return;
      }

      Animation exitAnimation;

      // Apply either a exit fade or a slide down animation, depending on device type
      if(!DeviceNameFormatter.isTablet(getContext()))
        exitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_bottom);
      else
        exitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

      exitAnimation.setAnimationListener(new AnimationListenerAdapter()
      {
        @Override
        public void onAnimationEnd(Animation animation)
        {
          try {
            view.setVisibility(View.INVISIBLE);

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null){
              fragmentManager.popBackStack();
            }

            // Run all finish callbacks
            if (finishCallbacks != null) {
              for (Runnable r : finishCallbacks) {
                if (r != null) r.run();
              }
            }

            // Run all success callbacks on success
            if (success && successCallbacks != null) {
              for (Runnable r : successCallbacks) {
                if (r != null) r.run();
              }
            }
          } catch (Exception e) {
          }
        }
      });

      // Start the animation on the Fragment view
      view.startAnimation(exitAnimation);

    } catch (Exception e) {
    }
  }

  /**
   * Load the given URL into the WebView.
   *
   * @param newUrl The URL to open.
   */
  @SuppressLint("AddJavascriptInterface")
  public void loadUrl(final String newUrl, final boolean retainHistory) {
    if(TextUtils.isEmpty(newUrl))
      return;

    this.url = newUrl;
    this.retainHistory = retainHistory;

    RequestHeaders.request("WebView", url, new Callback2<String>()
    {
      @Override
      public void onResult(final String html)
      {
        if(webView != null)
        {
          try {
            // Main thread related web code
            MainThreadPoster.post("", new Runnable() {
              @Override
              public void run() {

                final WebSettings webSettings = webView.getSettings();

                if(webSettings != null)
                {
                  if (ValnomexApi.isNetworkAvailable(getContext())) {
                    // Default cache mode
                    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                  } else {
                    // Prefer cached content
                    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                  }
                }

                // Load the fetched content, or the URL itself when nothing was returned
                try {
                  webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
                  webView.removeJavascriptInterface("JSInterface");
                  webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
                  if (TextUtils.isEmpty(html))
                    webView.loadUrl(url);
                  else
                    webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
                } catch (Exception e) {
                  Logger.log(e);
                  hideViewOnMainThread(false);
                }
              }
            }, 0);
          } catch (Exception e) {
          }
        } else {
          pendingLoad = true;
        }
      }
    }, null);
  }

  public void setTitle(String title)
  {
    this.title = title;
    if (backButton != null)
      backButton.setText(title);
  }

  /**
   * Set callbacks to be run on successful WebViewFragment completion.
   *
   * @param successCallbacks success callbacks
   */
  public void setSuccessCallbacks(Runnable[] successCallbacks)
  {
    if (successCallbacks != null)
      this.successCallbacks = new ArrayList<>(Arrays.asList(successCallbacks));
  }

  /**
   * Set whether or not zoom is enabled for the WebView contents. Must be set
   * before the view of this fragment is created.
   *
   * @param zoomEnabled zoom enabled
   */
  public void setZoomEnabled(boolean zoomEnabled)
  {
    this.zoomEnabled = zoomEnabled;
  }

  /**
   * Callback run when the back button or continue button are clicked. Performs needed tasks depending on which
   * view triggered the onClick call.
   *
   * @param v The view triggering the onClick call
   */
  @Override
  public void onClick(View v)
  {
    if(v.getId() == R.id.button_back_webview)
      if (webView.canGoBack()) {
        webView.goBack();
        --backCount;
        if (backCount <= 0)
          backButton.setText(title == null ? getString(R.string.button_back) : title);
      } else
        hideViewOnMainThread(false);
    else if(v.getId() == R.id.button_continue)
      hideViewOnMainThread(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_webview, container, false);
    view.setVisibility(View.INVISIBLE); // Initially INVISIBLE because we add an animation when showing
    view.findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    backButton = (Button) view.findViewById(R.id.button_back_webview);
    backButton.setOnClickListener(this);

    if(title != null)
      backButton.setText(title);

    if(continueVisible)
    {
      continueButton = (Button) view.findViewById(R.id.button_continue);
      continueButton.setOnClickListener(this);
      continueButton.setVisibility(View.VISIBLE);
    }
    else
    {
      continueButton = (Button) view.findViewById(R.id.button_continue);
      continueButton.setVisibility(View.GONE);
      continueButton = null;
    }

    jsInterface = new JavaScriptInterface();
    final Context context = getContext();
    webView = (WebView) view.findViewById(R.id.webView);
    webView.getSettings().setSavePassword(false);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setJavaScriptEnabled(true);

    if (context != null)
    {
      webView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
    }

    // Toggle zoom settings based on variable
    if (zoomEnabled)
    {
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
    }

    // Create a WebChromeClient that updates the progress bar with the loading progress.
    // This will also control displaying any alerts from the WebView.

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      /**
       * Show JavaScript alerts from the WebView in a native dialog.
       */
      public boolean onJsAlert(WebView view, String url, String message, JsResult result)
      {
        new AlertDialog.Builder(view.getContext())
          .setTitle(view.getTitle())
          .setMessage(message)
          .setPositiveButton(getString(R.string.ok), null)
          .create().show();
        result.confirm();
        return true;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        // Update the progress bar, hiding it once loading is complete
        if(progressBar != null)
        {
          progressBar.setProgress(newProgress);
          progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
      }
    });

    // Attach the WebView client bound to this fragment
    webView.setWebViewClient(WebClientFactory.getInstance(getContext()).setFragment(this));

    if (pendingLoad) {
      pendingLoad = false;
      loadUrl(url, retainHistory);
    }

    // Return full view
    return view;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Clear all stored cookies
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      CookieManager.getInstance().removeAllCookies(null);
    else
      CookieManager.getInstance().removeAllCookie();
  }

  @Override
  public void onDestroyView()
  {
    if(getRetainInstance() && webView.getParent() instanceof ViewGroup)
    {
      ViewGroup webViewParent = (ViewGroup) webView.getParent();
      webViewParent.removeView(webView);
    }
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    if(savedInstanceState == null)
      showViewOnMainThread();
    else
      view.setVisibility(View.VISIBLE);
  }

  public final void showViewOnMainThread()
  {
    // Gets the reference to the main thread
    Looper mainLooper = Looper.getMainLooper();

    // If the current thread is the main thread, show WebView
    if(Thread.currentThread() == mainLooper.getThread())
      showWithAnimation();

      // Otherwise post the call
    else
      MainThreadPoster.post("", new Runnable()
      {
        @Override
        public void run()
        {
          showWithAnimation();
        }
      }, 0);
  }

  public void setContinueVisible(boolean visible)
  {
    this.continueVisible = visible;
  }

  /**
   * Hide the WebView from view on the main thread.
   *
   * @see WebViewFragment#hideWithAnimation(boolean)
   */
  public void hideViewOnMainThread(final boolean success)
  {
    final Looper mainLooper = Looper.getMainLooper();

    if(Thread.currentThread() == mainLooper.getThread())
      hideWithAnimation(success);
    else MainThreadPoster.post("", new Runnable()
    {
      @Override
      public void run()
      {
        hideWithAnimation(success);
      }
    }, 0);
  }

  public JavaScriptInterface getJsInterface()
  {
    return jsInterface;
  }

  public void onPageNavigated()
  {
    backCount++;
    backButton.setText(getString(R.string.button_back));
  }

  /**
   * Show the WebView with an animation that starts after a short delay.
   */
  public final void showWithAnimation()
  {
    try {
      // Get a reference to the view, and return if it doesn't exist
      final View view = getView();
      if(view == null)
      {
        return;
      }

      view.setVisibility(View.VISIBLE);

      Animation enterAnimation;

      // Apply either a enter fade or a slide up animation, depending on device type
      if(!DeviceNameFormatter.isTablet(getContext()))
      {
        enterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom);
        enterAnimation.setStartOffset(600);
      }
      else
      {
        enterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        enterAnimation.setStartOffset(250);
      }

      enterAnimation.setAnimationListener(new AnimationListenerAdapter()
      {
        @Override public void onAnimationStart(Animation animation) {
          view.setVisibility(View.VISIBLE);
        }
      });

      // Start the animation
      view.startAnimation(enterAnimation);

    } catch (Exception e) {
    }
  }

  /**
   * Interface exposed to the page's JavaScript to receive a KD result.
   */
  public class JavaScriptInterface
  {
    /**
     * Handle a KD result from the WebView. On success the credentials are stored and the WebView is hidden,
     * otherwise the returned message, if any, is shown. It runs on the main thread, and a success counts only
     * from a page of the opened URL's origin.
     *
     * @param json JSON string containing the KD result
     */
    @JavascriptInterface
    public void handleKD(final String json) {
      if (Looper.myLooper() != Looper.getMainLooper()) {
        MainThreadPoster.post("", new Runnable() {
          @Override
          public void run() {
            handleKD(json);
          }
        }, 0);
        return;
      }
      try {
        JSONObject jsonObject = new JSONObject(json);
        boolean success = jsonObject.optString("success").equals("true");

        if (success) {
          if (webView == null || !DeviceNameFormatter.isSameOrigin(webView.getUrl(), url))
            return;

          // Extract the user id and token
          String userId = jsonObject.getString("uid");
          String token = jsonObject.getString("token");

          LicenseManager.getInstance().saveSession(new Credentials(userId, token, Credentials.AccountType.User));

          hideViewOnMainThread(true);
        } else {
          String message = jsonObject.optString("message", "");
          if (!message.isEmpty()) {
            View view = WebViewFragment.this.getView();
            if (view != null) {
              Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
            }
          }
        }
      } catch (JSONException e) {
        Logger.log(e);
      }
    }
  }
}
