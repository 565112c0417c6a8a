package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.reader.ArticlePagerFragment;

/**
 * One article in text mode: its web content, or its description when it has none. Scrolling is
 * reported to the article pager (which hides its toolbar) with how far the article has been read;
 * a page shown again opens where reading stopped.
 */
public class ArticlePageFragment extends Fragment {

    public static ArticlePageFragment newInstance(XFormArticle article, ArticlePageState state) {
        ArticlePageFragment fragment = new ArticlePageFragment();
        Bundle args = new Bundle();
        args.putParcelable("article", article);
        args.putFloat("progress", state == null ? 0 : state.progress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The pager fragment holds its pages in its own child fragment manager.
     */
    private ArticlePagerFragment pager() {
        return (ArticlePagerFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final XFormArticle article = requireArguments().getParcelable("article");
        final float progress = requireArguments().getFloat("progress");
        final WebView webView = new WebView(requireContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.scrollTo(0, (int) (progress * scrollRange(view)));
            }
        });
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                ArticlePagerFragment pager = pager();
                if (pager == null) return;
                pager.handleScrollDelta(scrollY - oldScrollY);
                int range = scrollRange(webView);
                pager.saveReadingProgress(article, range > 0 ? Math.min(1f, (float) scrollY / range) : 0);
            }
        });
        String html = TextUtils.isEmpty(article.getWebView()) ? article.getDescription() : article.getWebView();
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return webView;
    }

    private static int scrollRange(WebView view) {
        return (int) (view.getContentHeight() * view.getResources().getDisplayMetrics().density) - view.getHeight();
    }
}
