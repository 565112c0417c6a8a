/*
 * Shows one or two pages of a reader spread in a PageView, side 0 for firstPage and side 1 for
 * secondPage, with a hotspot overlay and web content laid over them. configureViews wires the
 * views once they exist; renderPage hands the pages to PageView and startRenderingTask starts
 * rendering after a delay through handler. Taps arrive in onSingleClick, which opens a hotspot
 * link, turns the page or toggles the bars through the parent ReaderFragment. onMoved keeps the
 * overlay and content layouts aligned with the page viewport, and onDestroyView cancels pending
 * rendering and releases the views.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.ReaderFragment;
import com.valnomex.whitelabel.reader.WebReaderFragment;
import com.valnomex.whitelabel.reader.renderer.OverlayView;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.whitelabel.views.PercentageLayout;
import com.valnomex.wl.moped.R;

import java.util.List;

public class ReaderPageFragment extends Fragment implements OnSingleClickListener, OnAnimatedListener
{
    /**
     * Set to null by onDestroyView and recreated by configureViews; pauseContent and
     * scheduleRendering use it without a check, so they need a live view.
     */
    public Handler handler;
    public Runnable startRenderingTask;

    /**
     * Passed to PageView as the page aspect in renderPage.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Side 0 page; its hotspots become topLinks and overlay marker set 0, while secondPage maps to
     * side 1, bottomLinks and marker set 1.
     */
    public Page firstPage;
    public Page secondPage;

    /**
     * Target overlay state: configureViews applies it at once, while setOverlayVisible sets it
     * before its fade ends.
     */
    public boolean overlayVisible;
    /**
     * Passed as startAfterDelay when configureViews calls renderPage.
     */
    public boolean scheduleRender;

    /**
     * Percent-positioned web content that buildDynamicContent places over the top page.
     */
    public DynamicContent[] topContents;
    public DynamicContent[] bottomContents;

    /**
     * Kept even before overlayView exists, so configureViews can apply them as markers later.
     */
    public List<ArticleLink> topLinks;
    public List<ArticleLink> bottomLinks;

    public PageView pageView;
    public OverlayView overlayView;
    /**
     * Inflated from the stubs in configureViews and moved by onMoved to follow the two pages.
     */
    public PercentageLayout topLayout;
    public PercentageLayout bottomLayout;

    /**
     * A ViewStub can be inflated only once, so configureViews is meant to run once per view.
     */
    public ViewStub topStub;
    public ViewStub bottomStub;

    public ReaderPageFragment()
    {
        this.handler = new Handler();
        // Starts page rendering. It is posted 1000 ms after renderPage or scheduleRendering, and
        // does nothing once the view is torn down.
        this.startRenderingTask = new Runnable()
        {
            @Override
            public void run()
            {

                if (pageView == null) return;
                pageView.startRendering();
            }
        };
    }

    /**
     * x is compared with 0.2 and 0.8, the outer fifths of the touched side, and sideTouched 0 or 1
     * selects firstPage or secondPage. A hotspot under the tap wins, an edge tap turns the page,
     * and any other tap toggles the bars. Returns false only when the overlay is absent or
     * disabled, or the parent is not a ReaderFragment.
     */
    @Override
    public boolean onSingleClick(float x, float y, int sideTouched)
    {
        // With the overlay hidden or disabled the tap is not handled at all, so no page turn or
        // bar toggle happens either.
        if (overlayView == null || !overlayView.isEnabled())
            return false;

        // The marker id is searched in both link lists; a match opens only under a ReaderActivity,
        // otherwise the tap falls through to page navigation.
        String markerId = overlayView.findMarkerAt(x, y, sideTouched);
        if (markerId != null)
        {

            if (this.topLinks != null) for (ArticleLink link : this.topLinks)
            {
                if (markerId.equals(link.getId()))
                {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ReaderActivity)
                    {
                        ((ReaderActivity) activity).openLink(link);
                        return true;
                    }
                }
            }

            if (this.bottomLinks != null) for (ArticleLink link : this.bottomLinks)
            {
                if (markerId.equals(link.getId()))
                {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ReaderActivity)
                    {
                        ((ReaderActivity) activity).openLink(link);
                        return true;
                    }
                }
            }
        }

        Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof ReaderFragment))
            return false;

        // In a two-page spread only the outer edges turn pages: x 0.1 on side 0 goes back and x
        // 0.9 on side 1 goes forward, while x 0.9 on side 0 toggles the bars.
        if (firstPage != null && secondPage != null)
        {
            if (sideTouched == 0 && x <= 0.2f)
            {
                ((ReaderFragment) parentFragment).previousPage();
                return true;
            }
            if (sideTouched == 1 && x >= 0.8f)
            {
                ((ReaderFragment) parentFragment).nextPage();
                return true;
            }
        }
        else if (sideTouched == 0 && firstPage != null)
        {
            if (x <= 0.2f)
            {
                ((ReaderFragment) parentFragment).previousPage();
                return true;
            }
            else if (x >= 0.8f)
            {
                ((ReaderFragment) parentFragment).nextPage();
                return true;
            }
        }
        else if (sideTouched == 1 && secondPage != null)
        {
            if (x <= 0.2f)
            {
                ((ReaderFragment) parentFragment).previousPage();
                return true;
            }
            else if (x >= 0.8f)
            {
                ((ReaderFragment) parentFragment).nextPage();
                return true;
            }
        }

        ((ReaderFragment) parentFragment).toggleBars();
        // Every tap not consumed above toggles the reader bars before returning.
        return true;
    }

    /**
     * overlayView is used without a null check, so this must not run after onDestroyView.
     */
    @Override
    public void onMoved(float left, float top, float width, float height)
    {
        this.overlayView.setViewport(left, top, width, height);

        if (this.topLayout != null)
        {
            // Float position and size are truncated to whole pixels.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
            lp.setMargins((int) left, (int) top, 0, 0);
            this.topLayout.setLayoutParams(lp);
        }

        if (this.bottomLayout != null)
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
            // The bottom layout has the same size and sits one page width to the right: left 10
            // and width 300 give a left margin of 310.
            lp.setMargins((int) (left + width), (int) top, 0, 0);
            this.bottomLayout.setLayoutParams(lp);
        }
    }

    @Override
    public void onDestroyView()
    {
        // The pending start is removed before the handler is dropped, so the delayed task cannot
        // fire for this torn-down view.
        if (this.handler != null)
        {
            this.handler.removeCallbacks(this.startRenderingTask);
            this.handler = null;
        }
        if (this.pageView != null)
        {
            this.pageView.release();
            this.pageView = null;
        }
        if (this.topLayout != null)
        {
            this.topLayout.removeAllViews();
            this.topLayout = null;
        }
        if (this.bottomLayout != null)
        {
            this.bottomLayout.removeAllViews();
            this.bottomLayout = null;
        }
        // The link lists are dropped with the view, so loadOverlayLinks must run again to restore
        // markers on a new one.
        if (this.topLinks != null)
        {
            this.topLinks = null;
        }
        if (this.bottomLinks != null)
        {
            this.bottomLinks = null;
        }
        if (this.overlayView != null)
        {
            this.overlayView.recycleMarkers();
            this.overlayView = null;
        }

        super.onDestroyView();
    }

    /**
     * Expects pageView, overlayView, topStub and bottomStub to be set. Rendering starts disabled,
     * and startRenderingTask starts it later.
     */
    public void configureViews()
    {
        // onDestroyView drops the handler; a new view gets a new one.
        if (this.handler == null)
        {
            this.handler = new Handler();
        }
        // Max zoom is read from the account configuration each time the views are configured.
        this.pageView.setMaxZoom(AccountManager.getInstance().getConfig(true).getMaxZoom());
        this.pageView.setRenderEnabled(false);
        this.overlayView.setVisibility(this.overlayVisible ? View.VISIBLE : View.GONE);
        this.overlayView.setEnabled(this.overlayVisible);
        // Links loaded before the views existed are applied here as marker sets 0 and 1.
        if (this.topLinks != null)
        {
            this.overlayView.setMarkers(0, this.topLinks);
        }
        if (this.bottomLinks != null)
        {
            this.overlayView.setMarkers(1, this.bottomLinks);
        }

        this.renderPage(this.scheduleRender);
        this.topLayout = (PercentageLayout) this.topStub.inflate();
        // In portrait, bottomLayout stays null and onMoved skips it.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.bottomLayout = (PercentageLayout) this.bottomStub.inflate();
        }
        // Must follow the topStub inflation, because buildDynamicContent returns early while
        // topLayout is null.
        this.buildDynamicContent();
    }

    /**
     * Builds one web view per content item, with JavaScript on, scroll bars off and every followed
     * link sent outside the view.
     */
    public final WebView createWebView()
    {
        WebView webView = new WebView(getContext());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true for ACTION_MOVE consumes drags, so the web view never receives
                // them; down, up and other events pass through.
                int action = event.getAction();
                return action == MotionEvent.ACTION_MOVE;
            }
        });
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Defers to WebViewClient's default handling, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // mailto links become an email intent built from the address, subject, body and
                // cc, and need an attached activity.
                if (ReaderPageFragment.this.getActivity() != null && url.startsWith("mailto:"))
                {
                    MailTo mt = MailTo.parse(url);
                    Intent i = DeviceNameFormatter.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(),
                            mt.getCc());
                    ReaderPageFragment.this.getActivity().startActivity(i);
                    return true;
                }

                if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    url = "http://" + url;
                }

                // Each remaining URL opens in an outside viewer through ACTION_VIEW, and returning
                // true keeps the web view itself from navigating.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ReaderPageFragment.this.startActivity(intent);
                return true;
            }
        });
        return webView;
    }

    public void reloadLinks()
    {
        this.loadOverlayLinks();
    }

    /**
     * The handler is dereferenced without a check, so call this only between configureViews and
     * onDestroyView; the pending start is cancelled before the page is unloaded.
     */
    public void pauseContent()
    {
        this.handler.removeCallbacks(this.startRenderingTask);

        if (this.pageView == null) return;

        this.pageView.cancelLoad();
        this.pageView.unload();
    }

    /**
     * Each call cancels the pending start and waits 1000 ms again, so calls at 0 ms and 600 ms
     * start rendering at 1600 ms.
     */
    public void scheduleRendering()
    {
        this.handler.removeCallbacks(this.startRenderingTask);
        this.handler.postDelayed(startRenderingTask, 1000);
    }

    /**
     * Only topContents is laid out, into topLayout, which is emptied first so a rebuild does not
     * stack duplicates; with no content or no topLayout yet, nothing changes.
     */
    public void buildDynamicContent()
    {
        if (this.topContents == null || this.topContents.length == 0)
        {
            return;
        }
        if (this.topLayout == null) return;

        this.topLayout.removeAllViews();
        for (final DynamicContent content : this.topContents)
        {
            if (content == null) continue;
            // START_PAGE items are skipped, and FULL_PAGE items fill the whole page.
            if (content.getType().equals(DynamicContent.START_PAGE)) continue;
            float x;
            float y;
            float width;
            float height;

            if (content.getType().equals(DynamicContent.FULL_PAGE))
            {
                x = 0;
                y = 0;
                width = 1;
                height = 1;
            }
            else
            {
                // Other items give position and size in percent: x 30 with width 20 spans 0.3 to
                // 0.5 of the page.
                x = content.getX() / 100.0f;
                y = content.getY() / 100.0f;
                width = content.getWidth() / 100.0f;
                height = content.getHeight() / 100.0f;
            }
            // Items almost fully off the page are dropped: x -10 with width 12 ends at 0.02, below
            // 0.05, so no web view is made.
            if (x > 0.95f) continue;
            if (y > 0.95f) continue;
            if (x + width < 0.05f) continue;
            if (y + height < 0.05f) continue;
            WebView webView = createWebView();
            // The params take left, top, right and bottom fractions, hence x + width and y +
            // height.
            PercentageLayout.LayoutParams lp = new PercentageLayout.LayoutParams(x, y, x + width, y + height);
            this.topLayout.addView(webView, lp);
            webView.loadUrl(content.getUrl());

            // 使用透明的遮罩拦截浏览器的事件
            if (!content.getAllowClickThrough())
            {
                // The mask reuses the web view's params and is added after it, covering the same
                // area.
                View view = new View(getContext());
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The callback is pinged whenever it matches a web URL, even if the link
                        // check below then ends the click.
                        String clickCallback = content.getClickCallback();
                        if (clickCallback != null && !TextUtils.isEmpty(clickCallback) && Patterns.WEB_URL.matcher(clickCallback).matches())
                        {
                            ValnomexApi.pingUrl(clickCallback);
                        }

                        String link = content.getLink();
                        // Without a link matching a web URL the click ends here, untracked.
                        if (TextUtils.isEmpty(link) || !Patterns.WEB_URL.matcher(link).matches())
                        {
                            return;
                        }

                        AnalyticsTracker.getInstance().trackClick(content);
                        FragmentManager fm = getParentFragment().getFragmentManager();
                        if (fm == null)
                            return;

                        try
                        {
                            // Pops the previous reader web fragment entry and any entries above it
                            // before the new one is added.
                            fm.popBackStack(BaseWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // The new fragment is added to root_container with slide animations
                            // and a back stack name, so the next click can pop it.
                            BaseWebFragment fragment = WebReaderFragment.newBuilder().withUrl(link).build();
                            FragmentManager parentFragmentManager = getParentFragment().getFragmentManager();
                            parentFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                    .add(R.id.root_container, fragment, BaseWebFragment.class.getSimpleName())
                                    .addToBackStack(BaseWebFragment.class.getSimpleName())
                                    .commit();
                        }
                        catch (Exception ex)
                        {
                            // Any exception from the transaction is swallowed, and the click does
                            // nothing more.
                            return;
                        }
                    }
                });
                this.topLayout.addView(view, lp);
            }
        }
    }

    /**
     * Hands the pages, size, listener and callback to pageView. When startAfterDelay is true, it
     * also reschedules startRenderingTask for 1000 ms later.
     */
    public void renderPage(boolean startAfterDelay)
    {
        // A missing pageView skips configuration, and a missing handler, as after onDestroyView,
        // skips scheduling.
        if (this.pageView != null)
        {
            this.pageView.builder(this.firstPage, this.secondPage).setSingleClickListener(this).setPageAspect(this.viewWidth, this.viewHeight).setAnimatedListener(this).apply();
        }
        if (startAfterDelay)
        {
            if (this.handler != null)
            {
                this.handler.removeCallbacks(this.startRenderingTask);
                this.handler.postDelayed(this.startRenderingTask, 1000);
            }
        }
    }

    /**
     * Fades the overlay over 200 ms. overlayVisible changes at once, but visibility and the
     * enabled state change only when the animation ends, so onSingleClick ignores the overlay until a
     * fade-in finishes.
     */
    public void setOverlayVisible(boolean visible)
    {
        // No animation runs when the overlay is absent or already in the requested state, so
        // repeated calls do not restart a fade.
        if (this.overlayView == null || overlayVisible == visible)
        {
            return;
        }

        overlayVisible = visible;

        Animation fadeAnimation;
        if (visible)
        {
            // Fade-in decelerates and fade-out accelerates.
            fadeAnimation = new AlphaAnimation(0.f, 1.f);
            fadeAnimation.setInterpolator(new DecelerateInterpolator());
        }
        else
        {
            fadeAnimation = new AlphaAnimation(1.f, 0.f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
        }

        fadeAnimation.setAnimationListener(new AnimationListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // overlayVisible is read when the fade ends, so if the state flips again mid-fade
                // the latest value decides.
                overlayView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
                overlayView.setEnabled(overlayVisible);
            }
        });

        fadeAnimation.setDuration(200);

        overlayView.startAnimation(fadeAnimation);
    }

    public void loadOverlayLinks()
    {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null)
        {
            ReaderFragment fragment = (ReaderFragment) parentFragment;

            // Hotspots are fetched by each page's number and stored even before overlayView
            // exists; configureViews then applies them.
            if (this.firstPage != null)
            {
                List<ArticleLink> links = fragment.getHotspotsForPage(this.firstPage.getPageNumber());
                this.topLinks = links;
                if (this.overlayView != null)
                {
                    this.overlayView.setMarkers(0, links);
                }
            }

            if (this.secondPage != null)
            {
                List<ArticleLink> links = fragment.getHotspotsForPage(this.secondPage.getPageNumber());
                this.bottomLinks = links;
                if (this.overlayView != null)
                {
                    this.overlayView.setMarkers(1, links);
                }
            }
        }
    }

}
