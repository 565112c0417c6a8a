/*
 * Runs the reader screen for one cached issue: a ViewPager of pages, top and bottom bars that
 * slide in and out, a seek bar with a thumbnail preview, in-magazine search, and optional toggle,
 * share, hotspot and table-of-contents buttons. loadIssue must run before setupViews, because it
 * fetches the issue from IssueCache, registers this fragment as an observer and creates the
 * PageIndex that every navigation path reads and writes. setupViews inflates the buttons the
 * account config asks for and calls setupSliderAndPager, which builds the pager adapter for the
 * current orientation. After that, user input (pager swipes, seek bar drags, clicks, search
 * submissions) and Observer events from the issue keep pageIndex, the seek bar, the hotspot map
 * and the progress bar in step.
 */
package com.valnomex.whitelabel.reader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.reader.helpers.PageIndex;
import com.valnomex.wl.moped.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import unnamed.AnimationListenerAdapter;
import unnamed.ArticleLink;
import unnamed.ArticlesUpdatedEvent;
import unnamed.AccountManager;
import unnamed.AnalyticsTracker;
import unnamed.AnimatorEndListener;
import unnamed.BaseTocFragment;
import unnamed.BaseWebFragment;
import unnamed.Callback2;
import unnamed.ConfigSnapshot;
import unnamed.DeviceNameFormatter;
import unnamed.ErrorReporter;
import unnamed.FetchResult;
import unnamed.HotspotsUpdatedEvent;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.IssueEvent;
import unnamed.Logger;
import unnamed.ValnomexApi;
import unnamed.ReaderPagerAdapter;
import unnamed.TableOfContentsFragment;

/**
 * The fragment is its own click, seek bar, editor-action and Observer listener, so each callback
 * below shares the public fields as state; onDestroy ends the Observer registration that loadIssue
 * makes.
 */
public class ReaderFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Observer, TextView.OnEditorActionListener
{
    // HOLDERS
    public SparseArray<List<ArticleLink>> hotspotsByPage;
    /**
     * Compared against the issue id carried by every observed event, so events for other issues
     * are ignored.
     */
    public String issueId;
    public Issue issue;
    /**
     * Read only when loadIssue first creates pageIndex; changing it afterwards has no effect on an
     * existing index.
     */
    public int startPage;

    // STATES
    public boolean searchShown = false;
    /**
     * Set once the start-page web content has been considered, so it is scheduled at most once per
     * fragment instance even if setupViews runs again.
     */
    public boolean startPageShown = false;
    /**
     * Holds the last requested bar state, set when setBarsVisible returns even while an animation
     * is still running; toggleBars flips it.
     */
    public boolean toolbarShown = true;
    /**
     * The most recent in-magazine search request. It is cancelled before a new search, on
     * toggleSearch and on setBarsVisible, and the result callback drops results once it is
     * cancelled.
     */
    public Call searchCall;

    // ADAPTER / INDEX / PAGE_CHANGE_LISTENER
    public PageIndex pageIndex;
    /**
     * Replaced by a new adapter every time setupSliderAndPager runs, for example after rotation.
     */
    public ReaderPagerAdapter pageAdapter;
    /**
     * Selects single-page indexing (true) or two-page spread indexing (false) for the pager, seek
     * bar and slider preview.
     */
    public boolean portrait;

    // FRAGMENT CONTENT VIEW
    @Nullable public ViewPager pager;
    @Nullable public LinearLayout searchPanel;
    @Nullable public ProgressBar progressBar;

    // TOP BAR
    /**
     * The top bar view
     **/
    @Nullable public RelativeLayout topBar;

    /**
     * The top bar search button
     **/
    @Nullable public ImageButton searchButton;
    /**
     * The search text field "Search here" etc.
     **/
    @Nullable public EditText searchEdit;
    // Toggle button
    @Nullable public ViewStub toggleStub;
    /**
     * Each button field stays null until its ViewStub is inflated; a non-null value tells
     * setupViews and showTocButton not to inflate the same stub again.
     */
    @Nullable public View toggleButton;
    // Share button
    @Nullable public ViewStub shareStub;
    /**
     * Inflated only when the issue has a share URL.
     */
    @Nullable public View shareButton;
    // Hotspot button (the settings' extra button)
    @Nullable public ViewStub hotspotStub;
    /**
     * Inflated unless the config hides the extra button, and starts selected so hotspots begin
     * visible.
     */
    @Nullable public View hotspotButton;
    // TOC button
    @Nullable public ViewStub tocStub;
    /**
     * Inflated by showTocButton once the issue reports articles.
     */
    @Nullable public View tocButton;
    //Bottom Bar
    /**
     * The bottom bar view
     **/
    @Nullable public LinearLayout bottomBar;
    /**
     * The seekBar that controls the page change and displays the page indication
     **/
    @Nullable public SeekBar pageSeekBar;

    // Landscape slider preview
    /**
     * The slider preview of pages in landscape mode
     **/
    public ViewStub landscapeSliderStub;

    //Portrait slider preview
    /**
     * The slider preview of pages in portrait mode
     **/
    public ViewStub portraitSliderStub;

    /**
     * The layout that encapsulates the slider preview
     **/
    @Nullable public View sliderView;
    /**
     * The image of the slider in portrait mode
     **/
    @Nullable public SimpleDraweeView sliderImage;
    /**
     * The left image preview of the slider in landscape mode
     **/
    @Nullable public SimpleDraweeView sliderImageLeft;
    /**
     * The right image preview of the slider in landscape mode
     **/
    @Nullable public SimpleDraweeView sliderImageRight;

    /**
     * The slider text
     **/
    @Nullable public TextView sliderText;

    /**
     * Stores the requested page as the display page, then moves the pager to the matching
     * single-page or spread position, so the same page number lands on a different pager item per
     * orientation. The page is tracked in analytics even when pageIndex is null.
     */
    public void goToPage(int page)
    {
        if (pageIndex != null)
        {
            pageIndex.setDisplayPage(page);

            if (pager != null)
            {
                pager.setCurrentItem(portrait ? pageIndex.getIndex() : pageIndex.getSpreadIndex());
            }
        }
        AnalyticsTracker.getInstance().trackPage(page);
    }

    public void nextPage()
    {
        // Steps by one page in portrait and by two in landscape, where each pager item is a
        // spread; for example display page 5 in landscape leads to goToPage(7). pageIndex must be
        // non-null here.
        goToPage(pageIndex.getDisplayPage() + (portrait ? 1 : 2));
    }

    public void previousPage()
    {
        // Mirror of nextPage: display page 7 in landscape leads to goToPage(5).
        goToPage(pageIndex.getDisplayPage() - (portrait ? 1 : 2));
    }

    /**
     * Fades the preview from its current alpha to zero over 250 ms. Fill-after keeps it
     * transparent, and INVISIBLE is set only at the end so the fade stays visible. The visibility
     * check stops repeated calls from restarting the fade.
     */
    public void hideSliderPreview()
    {
        if (sliderView != null && sliderView.getVisibility() == View.VISIBLE)
        {
            final AlphaAnimation alphaAnimation = new AlphaAnimation(sliderView.getAlpha(), 0);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            alphaAnimation.setDuration(250);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new AnimationListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    sliderView.setVisibility(View.INVISIBLE);
                }
            });

            sliderView.startAnimation(alphaAnimation);
        }
    }

    /**
     * Rebuilds the slider preview and the pager for the current orientation; setupViews and
     * onConfigurationChanged both call it. The previous slider view is removed first so a rotated
     * screen doesn't keep the old layout.
     */
    public void setupSliderAndPager()
    {
        if (sliderView != null)
        {
            ((ViewGroup) sliderView.getParent()).removeView(sliderView);
        }

        if (portrait)
        {
            // A ViewStub removes itself from its parent when inflated, so a null parent means it
            // was already inflated.
            if (portraitSliderStub.getParent() != null)
            {
                sliderView = portraitSliderStub.inflate();
            }

            if (getView() != null)
            {
                ((ViewGroup) getView()).addView(portraitSliderStub);
            }

            sliderImage = (SimpleDraweeView) sliderView.findViewById(R.id.slider_preview_image);
        }
        else
        {
            if (landscapeSliderStub.getParent() != null)
            {
                sliderView = landscapeSliderStub.inflate();
            }

            if (getView() != null)
            {
                ((ViewGroup) getView()).addView(landscapeSliderStub);
            }

            sliderImageLeft = (SimpleDraweeView) sliderView.findViewById(R.id.slider_preview_image_left);
            sliderImageRight = (SimpleDraweeView) sliderView.findViewById(R.id.slider_preview_image_right);
        }

        sliderText = (TextView) sliderView.findViewById(R.id.slider_textView);

        // The adapter receives the orientation, so portrait builds one page per item and landscape
        // builds spreads.
        pageAdapter = new ReaderPagerAdapter(this, issue, portrait);
        pageAdapter.setOnPageSelectedListener(new Callback2<Integer>()
        {
            @Override
            public void onResult(Integer index)
            {
                // Records the selected pager position as a crash-report key.
                ErrorReporter.getInstance().setKey("PageNumber", index);

                // The pager position is stored as a page index in portrait and as a spread index
                // in landscape; pageIndex then derives the display page that is reported to the
                // issue and to analytics.
                if (pageIndex != null)
                {
                    if (portrait)
                    {
                        pageIndex.setIndex(index);
                    }
                    else
                    {
                        pageIndex.setSpreadIndex(index);
                    }

                    issue.reportDownloadProgress(pageIndex.getDisplayPage());
                }

                if (pageSeekBar != null)
                {
                    // Keeps the seek bar on the same position as the pager, because both use the
                    // same index space.
                    pageSeekBar.setProgress(index);
                }

                AnalyticsTracker.getInstance().trackPage(pageIndex.getDisplayPage());
            }
        });
        pager.setAdapter(pageAdapter);
        // The adapter is also registered as the pager's page-change listener, and the callback
        // above is set on that adapter.
        pager.addOnPageChangeListener(pageAdapter);
        // Portrait ranges over page indexes, landscape over spreads; an issue with end page 20
        // gets PageIndex max 19 from loadIssue, so the portrait seek bar runs 0 to 19.
        pageSeekBar.setMax(portrait ? pageIndex.getMax() : pageIndex.getSpreadCount() - 1);
        pageSeekBar.setProgress(portrait ? pageIndex.getIndex() : pageIndex.getSpreadIndex());

        // Brings the new adapter back to the page that was showing, or page 1 when there is no
        // index.
        goToPage(pageIndex == null ? 1 : pageIndex.getDisplayPage());
    }

    /**
     * Returns whether it closed an open search panel, so a caller can treat the action as handled.
     */
    public boolean hideSearchIfShown()
    {
        // Hides the search field if it is shown.
        if (searchShown)
        {
            setSearchVisible(false, true, null);
            return true;
        }

        return false;
    }

    public void goBack()
    {
        // Assumes the host activity is a ReaderActivity; back handling there decides what closes.
        final ReaderActivity activity = (ReaderActivity) getActivity();
        if (activity != null)
        {
            activity.onBackPressed();
        }
    }

    public void toggleSearch()
    {
        // Cancel any pending search request
        if (searchCall != null)
        {
            if (!searchCall.isCanceled())
            {
                searchCall.cancel();
            }
        }

        setSearchVisible(!searchShown, true, null);
    }

    /**
     * Scans every page's hotspot list in order and uses the first link whose article id matches:
     * it moves to that link's page and opens the article in text mode. With no map or no match,
     * nothing happens.
     */
    public void navigateToArticle(String articleId)
    {
        for (int i = 0; hotspotsByPage != null && i < hotspotsByPage.size(); i++)
        {
            List<ArticleLink> links = hotspotsByPage.valueAt(i);

            for (ArticleLink link : links)
            {
                if (link.getArticleId().equals(articleId))
                {
                    goToPage(link.getPage());
                    ((ReaderActivity) getActivity()).openArticleTextMode(link, articleId);
                    return;
                }
            }
        }
    }

    /**
     * Shows or hides the bars, animated or at once. When hiding while search is open, the search
     * panel is closed first and this method is called again from that panel's completion callback,
     * so the bars move only after the panel. When showing, an open search panel is shown again.
     */
    public void setBarsVisible(final boolean visible, final boolean animate)
    {
        // Cancel any search requests
        if (searchCall != null)
        {
            if (!searchCall.isCanceled())
            {
                searchCall.cancel();
            }
        }

        // Hide slider preview
        if (!visible)
        {
            hideSliderPreview();

            // Hide the search field first
            if (searchShown)
            {
                setSearchVisible(false, animate, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBarsVisible(false, animate);
                    }
                });

                return;
            }
        }
        else
        {
            if (searchShown)
            {
                setSearchVisible(true, animate, null);
            }
        }

        // In case we do not want to animate the change, use plain visibility change
        if (animate == false)
        {
            // Toggle button
            if (toggleButton != null)
            {
                // Pivot at the centre so the button turns in place: 0 degrees when the bars are
                // shown, 180 when hidden.
                toggleButton.setPivotX(toggleButton.getWidth() / 2);
                toggleButton.setPivotY(toggleButton.getHeight() / 2);
                toggleButton.setRotation(visible ? 0 : 180);
            }

            // Top bar
            if (topBar != null)
            {
                // The top bar moves up by its own height and the bottom bar moves down by its
                // height, so each slides fully off its edge; for example a 150 px top bar gets
                // translationY -150.
                final float topViewHeight = -topBar.getHeight();
                topBar.setTranslationY(visible ? 0 : topViewHeight);
                DeviceNameFormatter.setInteractive(topBar, visible);
            }

            // Bottom bar
            if (bottomBar != null)
            {
                final float bottomViewHeight = bottomBar.getHeight();
                bottomBar.setTranslationY(visible ? 0 : bottomViewHeight);
                DeviceNameFormatter.setInteractive(bottomBar, visible);
            }
        }
        else
        {
            // Showing accelerates and turns the toggle from 180 to 0 degrees; hiding decelerates
            // and turns it from 0 to 180.
            BaseInterpolator interpolator;
            float startRotation;
            float endRotation;

            if (visible)
            {
                interpolator = new AccelerateInterpolator();
                startRotation = 180;
                endRotation = 0;
            }
            else
            {
                interpolator = new DecelerateInterpolator();
                startRotation = 0;
                endRotation = 180;
            }

            // Buttons
            if (toggleButton != null)
            {
                // Disabled for the 250 ms turn and enabled again at its end, so taps can't start
                // overlapping animations.
                toggleButton.setEnabled(false);

                final RotateAnimation xRotate = new RotateAnimation(startRotation, endRotation, toggleButton.getWidth() / 2, toggleButton.getHeight() / 2);

                xRotate.setDuration(250);
                xRotate.setFillAfter(true);
                xRotate.setInterpolator(interpolator);

                xRotate.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        toggleButton.setEnabled(true);
                    }
                });

                toggleButton.startAnimation(xRotate);
            }

            // Top bar
            if (topBar != null)
            {
                // A view animation from minus the height to 0 when showing, or the reverse; it
                // moves only where the bar is drawn, and fill-after keeps the final offset drawn.
                final TranslateAnimation transAnimation = new TranslateAnimation(0, 0, visible ? -topBar.getHeight() : 0, visible ? 0 : -topBar.getHeight());
                transAnimation.setDuration(250);
                transAnimation.setFillAfter(true);
                transAnimation.setInterpolator(interpolator);

                transAnimation.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        // Applied as the slide starts rather than when it ends.
                        DeviceNameFormatter.setInteractive(topBar, visible);
                    }
                });

                topBar.startAnimation(transAnimation);
            }

            // Bottom bar
            if (bottomBar != null)
            {
                // Same as the top bar but with a positive offset, so the bottom bar slides down
                // off the screen.
                final TranslateAnimation transAnimation = new TranslateAnimation(0, 0, visible ? bottomBar.getHeight() : 0, visible ? 0 : bottomBar.getHeight());
                transAnimation.setDuration(250);
                transAnimation.setFillAfter(true);
                transAnimation.setInterpolator(interpolator);

                transAnimation.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        DeviceNameFormatter.setInteractive(bottomBar, visible);
                    }
                });

                bottomBar.startAnimation(transAnimation);
            }
        }

        // Set right away, before any animation ends, so a quick second toggle reverses the
        // requested state.
        toolbarShown = visible;
    }

    /**
     * Fades the preview in from zero over 250 ms and makes it VISIBLE as the fade starts. User
     * seek-bar changes call this on every change, and the visibility check keeps each call after
     * the first from restarting the fade.
     */
    public void showSliderPreview()
    {
        if (sliderView != null)
        {
            if (sliderView.getVisibility() != View.VISIBLE)
            {
                final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                alphaAnimation.setDuration(250);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        sliderView.setVisibility(View.VISIBLE);
                    }
                });

                sliderView.startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Reuses the results fragment if one is already on the stack and updates it in place;
     * otherwise it adds a new one with a back stack entry so back closes it. The tag is taken from
     * TableOfContentsFragment, and the new fragment is built with InMagazineSearchFragment's
     * builder.
     */
    public void showSearchResults(SearchInMagazineModel searchResult)
    {
        final String searchTag = TableOfContentsFragment.class.getSimpleName();

        TableOfContentsFragment fragment = (TableOfContentsFragment) getFragmentManager().findFragmentByTag(searchTag);

        if (fragment == null)
        {
            fragment = InMagazineSearchFragment.newBuilder().setIssueId(issueId).setSearchData(searchResult).build();

            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
                    .add(R.id.root_container, fragment, searchTag)
                    .addToBackStack(searchTag)
                    .commit();
        }
        else
        {
            fragment.showSearchResult(issueId, searchResult);
        }
    }

    public void toggleBars()
    {
        setBarsVisible(!toolbarShown, true);
    }

    /**
     * Slides the search panel below the top bar or back under it. The offset is the top bar height
     * minus 1 dp, so the panel overlaps the bar by one dp; with a 168 px bar and 1 dp equal to 3
     * px it sits at 165. The text is cleared on every call. topBar must already be bound.
     */
    public void setSearchVisible(final boolean visible, boolean animate, final Runnable completionCallback)
    {
        final float searchPanelOffset = topBar.getHeight() - DeviceNameFormatter.dpToPx(getContext(), 1.0F);

        if (searchEdit != null)
        {
            searchEdit.setText("");
        }

        // Without animation the panel jumps into place and the callback runs at once, before
        // searchShown is updated.
        if (!animate)
        {
            if (searchPanel != null)
            {
                searchPanel.setTranslationY(visible ? searchPanelOffset : 0);
                DeviceNameFormatter.setInteractive(searchPanel, visible);
                searchPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            if (completionCallback != null)
            {
                completionCallback.run();
            }
        }
        else
        {
            BaseInterpolator interpolator = visible ? new AccelerateInterpolator() : new DecelerateInterpolator();

            // A property animator over 150 ms, which unlike the bars' view animations moves the
            // panel's real position. The panel is made visible as it starts so it can be seen
            // sliding away, and gets its final visibility at the end.
            final ObjectAnimator searchViewMovement = ObjectAnimator.ofFloat(searchPanel, "translationY", visible ? searchPanelOffset : 0);
            searchViewMovement.setDuration(150);
            searchViewMovement.setInterpolator(interpolator);
            searchViewMovement.addListener(new AnimatorEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    searchPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

                    if (completionCallback != null)
                    {
                        completionCallback.run();
                    }

                    // The keyboard opens only after the panel has finished sliding into place.
                    if (visible)
                    {
                        DeviceNameFormatter.showKeyboard(getContext(), searchEdit);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation)
                {
                    DeviceNameFormatter.setInteractive(searchPanel, visible);
                    searchPanel.setVisibility(View.VISIBLE);
                }
            });

            searchViewMovement.start();
        }

        // Set as soon as the call returns, while an animation may still be running.
        searchShown = visible;
    }

    public void updateProgress()
    {
        // Does nothing before the progress view is bound.
        if (progressBar == null)
        {
            return;
        }

        // The bar is shown only while the issue downloads and is removed with GONE otherwise,
        // including when there is no issue.
        if (issue != null && issue.isDownloading())
        {
            // While the issue is being downloaded we'll show the progress view.
            progressBar.setMax(issue.getEndPage() * 3);
            progressBar.setProgress(issue.getProgress());

            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a non-empty article list. The articles go to analytics on every call, including each
     * ArticlesUpdatedEvent, but the TOC button is inflated and wired only once.
     */
    public void showTocButton()
    {
        if (issue != null && issue.getXFormArticles() != null && !issue.getXFormArticles().isEmpty())
        {
            AnalyticsTracker.getInstance().trackArticles(issue.getXFormArticles());

            if (tocButton == null && tocStub != null)
            {
                tocButton = tocStub.inflate();
                tocButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Groups the links by page into a new map; a null or empty list is ignored and keeps the
     * previous map. For example links on pages 3, 3 and 5 give {3: [a, b], 5: [c]}.
     */
    public void setHotspots(final List<ArticleLink> hotspotLinks)
    {
        if (hotspotLinks == null || hotspotLinks.isEmpty())
        {
            return;
        }

        // Reset the pages hotspots
        hotspotsByPage = new SparseArray<>();

        // Map the hotspots per page
        for (ArticleLink link : hotspotLinks)
        {
            List<ArticleLink> existing = hotspotsByPage.get(link.getPage());

            if (existing == null)
            {
                existing = new ArrayList<>();
            }

            existing.add(link);
            // Putting the list back is needed only for a new list; for an existing one it stores
            // the same list again.
            hotspotsByPage.put(link.getPage(), existing);
        }

        for (int i = 0; i < hotspotsByPage.size(); i++)
        {
            int page = hotspotsByPage.keyAt(i);
            List<ArticleLink> hotspots = hotspotsByPage.get(page);

            // Sort the hotspots of the page
            if (hotspots != null)
            {
                // Each page's links are sorted with ArticleLink's own comparator, so
                // getHotspotsForPage and navigateToArticle see them in that order.
                Collections.sort(hotspots, new ArticleLink.LinkComparator());
            }

            // Recomputed for every key, so the increment inside the condition below never carries
            // over to the next page.
            int currentPage = pageIndex == null ? 1 : pageIndex.getDisplayPage();

            // The page is the displayed one or next to it, let's refresh the hotspots
            if ((page == currentPage || page == currentPage - 1 || page == ++currentPage) && pageAdapter != null)
            {
                pageAdapter.refreshHotspots(--page);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Any click on these buttons hides the soft keyboard first.
        DeviceNameFormatter.hideKeyboard(getContext(), view);

        switch (view.getId())
        {
            case R.id.toggle_button:
                toggleBars();
                break;
            case R.id.toc_button:
                // Show TOC
                String tocClass = BaseTocFragment.class.getSimpleName();
                // Removes any TOC already on the stack, including it, so only one stays.
                getFragmentManager().popBackStackImmediate(tocClass, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                final BaseTocFragment toc = TocFragment.newBuilder().withIssueId(issueId).build();

                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
                        .add(R.id.root_container, toc, BaseTocFragment.class.getSimpleName())
                        .addToBackStack(BaseTocFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.share_button:
                final FragmentActivity activity = getActivity();
                if (activity instanceof ReaderActivity)
                {
                    ((ReaderActivity) activity).onShareButton(view);
                }
                break;
            case R.id.hotspot_button:
                if (pageAdapter != null)
                {
                    // The selected state holds whether hotspots are shown; setupViews starts it as
                    // selected.
                    view.setSelected(!view.isSelected());
                    pageAdapter.setHotspotsVisible(view.isSelected());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles rotation in place: the orientation flag is updated before the slider and pager are
     * rebuilt, because setupSliderAndPager reads it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setupSliderAndPager();
        if (toggleButton != null)
        {
            // The slider view just added to the root could cover the toggle button, so it is
            // raised again.
            toggleButton.bringToFront();
        }

        if (topBar != null)
        {
            topBar.invalidate();
        }
    }

    @Override
    public void onDestroy()
    {
        if (issue != null)
        {
            // Without this the issue would keep calling update on a destroyed fragment.
            issue.deleteObserver(this);
        }

        super.onDestroy();
    }

    /**
     * Handles only the keyboard's search action. An empty keyword returns false, which leaves the
     * action to the default handling; otherwise the keyboard closes, any earlier request is
     * cancelled and a new remote search starts, and true marks the action as consumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            // Check the search string
            final String keyword = searchEdit.getText().toString();
            if (TextUtils.isEmpty(keyword))
            {
                return false;
            }

            DeviceNameFormatter.hideKeyboard(getContext(), searchEdit);

            // Do the remote search
            if (searchCall != null)
            {
                if (!searchCall.isCanceled())
                {
                    searchCall.cancel();
                }
            }

            // Search analytics use the issue name as the category and the lowercased keyword as
            // the label.
            AnalyticsTracker.getInstance().sendEvent(
                    new HitBuilders.EventBuilder(issue.getName(), "Search In Magazine")
                            .setLabel(keyword.toLowerCase())
                            .build()
            );

            searchCall = ValnomexApi.searchInMagazine(new Callback2<FetchResult<SearchInMagazineModel>>()
            {
                @Override
                public void onResult(FetchResult<SearchInMagazineModel> fetchResult)
                {
                    if (fetchResult != null && fetchResult.getStatus() == FetchResult.SUCCESS)
                    {
                        // Results are shown only for a successful fetch and only while the stored
                        // call hasn't been cancelled, so closing search or the bars drops a late
                        // response.
                        if (searchCall == null || !searchCall.isCanceled())
                        {
                            showSearchResults(fetchResult.getData());
                        }
                    }
                }
            }, issueId, keyword);

            return true;
        }

        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only drags by the user update the preview; progress set from code, such as the pager
        // callback, is ignored.
        if (seekBar != null && fromUser)
        {
            try
            {
                // The config is read on every change, so switching off the preview takes effect
                // during a drag.
                final ConfigSnapshot config = AccountManager.getInstance().getConfig(true);
                if (!config.isSliderPreviewEnabled())
                {
                    return;
                }

                showSliderPreview();

                if (portrait)
                {
                    if (sliderText != null)
                    {
                        // In portrait the progress is a 0-based page index shown as a 1-based
                        // number: progress 4 reads "5" and shows the thumbnail of page index 4.
                        sliderText.setText(String.valueOf(seekBar.getProgress() + 1));
                    }

                    if (issue != null)
                    {
                        Page page = issue.getPage(seekBar.getProgress());
                        if (page != null && !TextUtils.isEmpty(page.getThumbnailPath()))
                        {
                            sliderImage.setImageURI(Uri.fromFile(new File(page.getThumbnailPath())));
                        }
                    }
                }
                else
                {
                    if (sliderText != null)
                    {
                        // In landscape each spread covers two 1-based pages: progress 3 reads "6 -
                        // 7". On the first spread firstPage is 0 and shows as a blank, giving " -
                        // 1"; with end page 20, progress 9 gives secondPage 19, which is not below
                        // 19, so the right side is blank.
                        int firstPage = seekBar.getProgress() * 2;
                        int secondPage = firstPage + 1;

                        String firstPageString = firstPage > 0 ? String.valueOf((firstPage)) : " ";
                        String secondPageString = secondPage < issue.getEndPage() - 1 ? String.valueOf(secondPage) : " ";
                        sliderText.setText(String.format("%s - %s", firstPageString, secondPageString));
                    }

                    if (issue != null)
                    {
                        // The images use 0-based positions, one less than the label: progress 3
                        // loads positions 5 and 6, which are pages 6 and 7. Progress 0 gives left
                        // position -1 and right position 0.
                        int leftPosition = seekBar.getProgress() * 2 - 1;
                        int rightPosition = leftPosition + 1;

                        Page pageLeft = issue.getPage(leftPosition);
                        if (pageLeft != null && !TextUtils.isEmpty(pageLeft.getThumbnailPath()))
                        {
                            sliderImageLeft.setImageURI(Uri.fromFile(new File(pageLeft.getThumbnailPath())));
                        }

                        Page pageRight = issue.getPage(rightPosition);
                        if (pageRight != null && !TextUtils.isEmpty(pageRight.getThumbnailPath()))
                        {
                            sliderImageRight.setImageURI(Uri.fromFile(new File(pageRight.getThumbnailPath())));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while building the preview is logged and reported instead of being
                // thrown from the seek bar callback.
                Logger.exception(e);
                ErrorReporter.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    /**
     * Commits the position once the drag ends: it goes into pageIndex as a page index or spread
     * index, the pager moves to the derived display page, and the preview fades out.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (portrait)
        {
            pageIndex.setIndex(seekBar.getProgress());
        }
        else
        {
            pageIndex.setSpreadIndex(seekBar.getProgress());
        }

        goToPage(pageIndex.getDisplayPage());
        hideSliderPreview();
    }

    /**
     * Receives issue notifications and acts only on three event types that name this fragment's
     * issue.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if (data instanceof IssueEvent)
        {
            IssueEvent event = (IssueEvent) data;
            Issue updatedIssue = event.getIssue();

            if (issueId.equals(updatedIssue.getId()))
            {
                // The stored issue is replaced by the event's instance, and the page count is
                // updated because downloading can raise the end page.
                issue = updatedIssue;
                pageIndex.setMax(updatedIssue.getEndPage() - 1);

                // Thumbnail events don't refresh the pager page; other events with a page index
                // do.
                if (event.getType() != IssueEvent.Type.Thumbnail)
                {
                    final Integer index = event.getPageIndex();
                    if (index != null)
                    {
                        pageAdapter.refreshPage(index);
                    }
                }

                updateProgress();
            }
        }
        else if (data instanceof HotspotsUpdatedEvent)
        {
            HotspotsUpdatedEvent event = (HotspotsUpdatedEvent) data;
            if (event.getIssueId().equals(issueId) && event.getHotspots() != null)
            {
                // A hotspot update for this issue replaces the per-page hotspot map.
                setHotspots(event.getHotspots());
            }
        }
        else if (data instanceof ArticlesUpdatedEvent)
        {
            final ArticlesUpdatedEvent event = (ArticlesUpdatedEvent) data;
            if (!event.getIssueId().equals(issueId))
            {
                return;
            }

            // New articles can make the TOC button appear.
            showTocButton();
        }
    }

    /**
     * Must run before setupViews. If the issue isn't cached, the failure is reported and the
     * reader is closed. The page index is created only when absent, so startPage applies only the
     * first time; end page 20 gives max index 19.
     */
    public void loadIssue()
    {
        issue = IssueCache.getInstance().getIssue(issueId);

        if (issue == null)
        {
            ErrorReporter.getInstance().recordException(new Exception("Showing ReaderFragment but failed to get cached issue"));
            goBack();
            return;
        }

        issue.addObserver(this);
        if (pageIndex == null)
        {
            pageIndex = new PageIndex(startPage, issue.getEndPage() - 1);
        }
    }

    public void setupViews()
    {
        // Without the issue loadIssue is already taking the reader back: nothing to set up
        if (issue == null) return;
        final View.OnClickListener showKeyboardListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (searchEdit != null)
                {
                    DeviceNameFormatter.showKeyboard(getContext(), searchEdit);
                }
            }
        };
        // searchEdit and searchPanel must be bound here; tapping either one opens the keyboard.
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setOnClickListener(showKeyboardListener);
        searchPanel.setOnClickListener(showKeyboardListener);

        // Each optional button below depends on this config; with no config none of them is
        // inflated, but the TOC, hotspots and pager are still set up.
        final ConfigSnapshot config = AccountManager.getInstance().getConfig(true);
        if (config != null)
        {
            // Show toggle button
            if (config.isToggleButtonEnabled() && toggleButton == null)
            {
                if (toggleStub != null)
                {
                    toggleButton = toggleStub.inflate();
                    toggleButton.setOnClickListener(this);

                    // Right padding the width of one button keeps top bar content clear of the
                    // toggle button.
                    topBar.setPadding(0, 0, (int) getResources().getDimension(R.dimen.reader_button_size), 0);
                }
            }

            // Extra button
            if (!config.isExtraButtonHidden() && hotspotButton == null)
            {
                if (hotspotStub != null)
                {
                    hotspotButton = hotspotStub.inflate();
                    hotspotButton.setOnClickListener(this);
                    hotspotButton.setSelected(true);
                }
            }

            // Show share button.
            String shareUrl = issue.getShareUrl();
            if (!TextUtils.isEmpty(shareUrl) && shareButton == null)
            {
                if (shareStub != null)
                {
                    shareButton = shareStub.inflate();
                    shareButton.setOnClickListener(this);
                    // The share button carries the issue share URL and empty article and page
                    // tags, so it shares the whole issue.
                    shareButton.setTag(R.id.share_url, shareUrl);
                    shareButton.setTag(R.id.share_article_id, null);
                    shareButton.setTag(R.id.share_page, null);

                    // Without the extra button, align the share button to the parent's end
                    if (hotspotButton == null)
                    {
                        final ViewGroup.LayoutParams layoutParams = shareButton.getLayoutParams();
                        if (layoutParams instanceof RelativeLayout.LayoutParams)
                        {
                            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_END);
                        }
                        else
                        {
                            Logger.error("Oi! The fragment_reader.xml has changed and the shareButton is no longer located in a RelativeLayout!");
                        }
                    }
                }
            }
        }

        // Show TOC button.
        showTocButton();

        // Draw hotspots
        setHotspots(issue.getXFormHotspots());

        if (pageSeekBar != null)
        {
            // Tints the seek bar track gray.
            pageSeekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            pageSeekBar.setOnSeekBarChangeListener(this);
        }

        // Orientation is read from the current resources because onConfigurationChanged runs only
        // on later changes.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setupSliderAndPager();

        // When configured, keep the bars in their current state without animation
        if (config != null && config.isBarsShownOnOpen())
        {
            // When the bars are shown they stay shown without animation; when they are hidden, the
            // call hides them again with animation. With the initial toolbarShown of true this is
            // setBarsVisible(true, false).
            setBarsVisible(toolbarShown, !toolbarShown);
        }
        else
        {
            // Handle the toolbar animation state.
            final View contentView = getView();
            if (contentView != null)
            {
                // Waits for the first layout so the bars have real heights to translate by; the
                // listener removes itself so this happens once.
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 500 ms after layout the bars are toggled with animation; since
                                // toolbarShown starts as true, the reader opens with the bars
                                // sliding away.
                                setBarsVisible(!toolbarShown, true);
                            }
                        }, 500);
                    }
                });
            }

            // Show the start page dynamic content once.
            if (issue != null && !startPageShown)
            {
                // Set before the content is checked, so the start page is considered once even
                // when nothing matches.
                startPageShown = true;

                final List<DynamicContent> dynamicContents = issue.getDynamicContent();
                if (dynamicContents != null && !dynamicContents.isEmpty())
                {
                    for (final DynamicContent dynamicContent : dynamicContents)
                    {
                        final String link = dynamicContent.getUrl();
                        // Only the first START_PAGE entry with a non-empty, web-pattern URL is
                        // scheduled; the break stops the loop after it.
                        if (dynamicContent.getType().equals(DynamicContent.START_PAGE) && !TextUtils.isEmpty(link)
                                && Patterns.WEB_URL.matcher(link).matches())
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The fragment's state can change during the 500 ms delay, so
                                    // a failed transaction is logged and reported instead of being
                                    // thrown.
                                    try
                                    {
                                        // Any web page already on the stack is removed first so
                                        // only one stays.
                                        getFragmentManager().popBackStack(BaseWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        final BaseWebFragment webFragment = WebReaderFragment.newBuilder().withUrl(link).withShareButtonDisabled(true).build();

                                        getFragmentManager().beginTransaction()
                                                .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                                .add(R.id.root_container, webFragment, BaseWebFragment.class.getSimpleName())
                                                .addToBackStack(BaseWebFragment.class.getSimpleName())
                                                .commit();
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.debug(e);
                                        ErrorReporter.getInstance().recordException(e);
                                    }
                                }
                            }, 500);
                            break;
                        }
                    }
                }
            }
        }

        if (toggleButton != null)
        {
            // Raised last so slider or bar views added during setup don't cover the toggle button.
            toggleButton.bringToFront();
        }
        if (topBar != null)
        {
            topBar.invalidate();
        }
    }

    /**
     * Returns the single-page index even in landscape, and 0 when there is no index yet.
     */
    public int getCurrentPosition()
    {
        return pageIndex == null ? 0 : pageIndex.getIndex();
    }

    /**
     * Returns null both before any hotspots are set and for a page with no links; keys are the
     * page values of the links.
     */
    public List<ArticleLink> getHotspotsForPage(int page)
    {
        if (hotspotsByPage == null)
        {
            return null;
        }

        return hotspotsByPage.get(page);
    }


}
