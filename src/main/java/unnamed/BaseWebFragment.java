package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * A web page shown over the reader, with a progress bar while it loads and a button that opens it
 * outside the app.
 */
public class BaseWebFragment extends Fragment {
    public WebView webView;
    public ImageView externalButton;
    public ProgressBar progressBar;
    public String url;
    public boolean shareButtonDisabled;

    public void setupViews() {
        if (shareButtonDisabled) {
            externalButton.setVisibility(View.GONE);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Opens the page shown, or the one asked for while nothing has loaded, in another app.
     */
    public void onExternalButtonClick(View v) {
        String shown = webView == null ? null : webView.getUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shown != null ? shown : url)));
    }
}
