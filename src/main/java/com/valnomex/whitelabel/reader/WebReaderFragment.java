/*
 * Wraps BaseWebFragment. Builder arguments supply the url and share-button flag before the
 * superclass onCreate runs. The web view, external button and progress bar are bound from
 * rootView, and a click on the external button goes through onExternalButtonClick. That method
 * calls the base handler directly on the main looper's thread and otherwise hands it to
 * MainThreadPoster.
 */
package com.valnomex.whitelabel.reader;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valnomex.wl.moped.R;

import unnamed.BaseWebFragment;
import unnamed.FragmentBuilder;
import unnamed.Injectable;
import unnamed.LifecycleHelper;
import unnamed.MainThreadPoster;
import unnamed.ViewFinder;

public final class WebReaderFragment extends BaseWebFragment implements ViewFinder, Injectable {
    /**
     * Made current only during onCreate, then notified in onViewCreated.
     */
    public final LifecycleHelper lifecycleHelper = new LifecycleHelper();

    /**
     * Factory method to create a new WebReaderFragment.
     */
    public static WebReaderFragmentBuilder newBuilder() { return new WebReaderFragmentBuilder(); }

    public View rootView;

    @Override
    public <T extends View> T findViewById(int id) {
        // Yields null before onCreateView and after onDestroyView.
        return this.rootView == null ? null : (T) this.rootView.findViewById(id);
    }

    @Override
    public void bindViews(ViewFinder finder) {
        // Each cast must match the widget type in fragment_reader_webview, or a ClassCastException
        // is thrown here.
        webView = (WebView) finder.findViewById(R.id.webView);
        externalButton = (ImageView) finder.findViewById(R.id.external_button);
        progressBar = (ProgressBar) finder.findViewById(R.id.progress_bar);
        // The listener is attached only if the button exists, and it goes through the overridden
        // onExternalButtonClick, not the base one.
        if (externalButton != null) {
            externalButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    WebReaderFragment.this.onExternalButtonClick(v);
                }
            });
        }
        setupViews();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so url and shareButtonDisabled are already set
        // when the superclass runs; the earlier helper is put back afterwards.
        LifecycleHelper prevLifecycleHelper = LifecycleHelper.replaceCurrent(lifecycleHelper);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(prevLifecycleHelper);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the layout only when the superclass returns null.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_reader_webview, container, false);
        }
        return this.rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // The view references are dropped so the destroyed web view and widgets are not kept
        // alive.
        webView = null;
        externalButton = null;
        progressBar = null;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewsChanged(this);
    }

    @Override public void onExternalButtonClick(final View v) {
        // Clicks arriving on the main looper's thread take the direct path; calls from other
        // threads are wrapped and handed to MainThreadPoster.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.onExternalButtonClick(v);
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                WebReaderFragment.super.onExternalButtonClick(v);
            }
        }, 0L);
    }

    public final void initialize(Bundle savedInstanceState) {
        LifecycleHelper.register(this);
        readArguments();
    }

    public final void readArguments() {
        Bundle args = getArguments();
        if (args != null) {

            // Guarded by containsKey, so url keeps its default when withUrl was not called.
            if (args.containsKey("mUrl")) {
                url = args.getString("mUrl");
            }
            // If absent, shareButtonDisabled keeps its default rather than being forced to
            // getBoolean's false.
            if (args.containsKey("mDisableShareButton")) {
                shareButtonDisabled = args.getBoolean("mDisableShareButton");
            }
        }
    }

    public static class WebReaderFragmentBuilder extends FragmentBuilder<WebReaderFragmentBuilder, BaseWebFragment> {
        /**
         * Create the {@link BaseWebFragment} using the values set to this builder.
         *
         * @return a new {@link BaseWebFragment} with arguments set to the builder's values.
         */
        public BaseWebFragment build() {
            // Instantiates the subclass so its overrides apply, even though the return type is
            // BaseWebFragment.
            WebReaderFragment fragment = new WebReaderFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         Whether the share button is disabled
         @param shareButtonDisabled true to disable the share button
         */
        public WebReaderFragmentBuilder withShareButtonDisabled(boolean shareButtonDisabled) {
            // The key is shared with readArguments, and a repeated call keeps the last value.
            arguments.putBoolean("mDisableShareButton", shareButtonDisabled);
            return this;
        }

        /**
         url
         @param url the url to display
         */
        public WebReaderFragmentBuilder withUrl(String url) {
            // Stored under the key that readArguments reads into url.
            arguments.putString("mUrl", url);
            return this;
        }

    }
}
