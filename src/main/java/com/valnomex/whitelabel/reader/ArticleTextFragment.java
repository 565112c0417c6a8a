/*
 * Connects ArticlePagerFragment to the fragment_article_pager layout, to its builder arguments and
 * to its saved state. onCreate first reads the issue and article ids from the arguments. It then
 * overwrites the page, the article id, the player bar visibility and the current article from any
 * saved Bundle, all before the base onCreate runs. onSaveInstanceState writes those same four
 * values under the keys that restoreState reads, so the key names and value types must stay
 * matched. bindViews looks up the pager, the toolbar, the title, the share and tts buttons and the
 * player controls, then calls initViews. onDestroyView clears every one of those references.
 */
package com.valnomex.whitelabel.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.valnomex.whitelabel.views.ArticleViewPager;
import com.valnomex.wl.moped.R;

import unnamed.FragmentBuilder;
import unnamed.Injectable;
import unnamed.LifecycleHelper;
import unnamed.ViewFinder;

public final class ArticleTextFragment
    extends ArticlePagerFragment
        implements ViewFinder, Injectable
{

    /**
     * Current only during onCreate. It is told once the view exists that this fragment is the
     * ViewFinder.
     */
    public final LifecycleHelper viewInjector = new LifecycleHelper();
    public View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the base class returns no view. It is not attached
        // here; the fragment manager attaches it.
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.fragment_article_pager, container, false);
        }
        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInjector.notifyViewsChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.view = null;
        // Every field assigned in bindViews is cleared here. A widget added there must be nulled
        // here as well.
        articlePager = null;
        toolbar = null;
        titleView = null;
        shareButton = null;
        ttsButton = null;
        backButton = null;
        playButton = null;
        pauseButton = null;
        stopButton = null;
        skipButton = null;
        controlsLayout = null;
        seekBar = null;
        currentTimeView = null;
        durationView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys differ from the field names. restoreState must use exactly these strings with
        // the matching getters.
        outState.putInt("mStartPosition", currentPage);
        outState.putString("mCurrentArticleId", articleId);
        outState.putBoolean("mShowingPlayerBar", controlsVisible);
        outState.putParcelable("mCurrentArticle", currentArticle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LifecycleHelper viewInjectorBackup = LifecycleHelper.replaceCurrent(viewInjector);
        // Saved state is applied after the arguments. The restored articleId field therefore
        // replaces whatever setIssueAndArticle set.
        initArgs(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(viewInjectorBackup);
    }

    public final void initArgs(Bundle savedInstanceState) {
        LifecycleHelper.register(this);
        readArguments();
        restoreState(savedInstanceState);
    }

    public final void restoreState(Bundle savedInstanceState) {
        // On a first creation there is no Bundle, and the fields keep the values they got from the
        // arguments.
        if (savedInstanceState == null) {
            return;
        }
        // A missing key still resets its field, because getInt gives 0, getBoolean gives false,
        // and getString and getParcelable give null.
        currentPage = savedInstanceState.getInt("mStartPosition");
        articleId = savedInstanceState.getString("mCurrentArticleId");
        controlsVisible = savedInstanceState.getBoolean("mShowingPlayerBar");
        currentArticle = savedInstanceState.getParcelable("mCurrentArticle");
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (this.view == null) {
            return null;
        }
        // The cast is unchecked. A type mismatch only fails at the explicit casts in bindViews.
        return ((T) this.view.findViewById(id));
    }

    @Override
    public void bindViews(ViewFinder finder) {
        // Each lookup returns null if the id is absent or the view is gone. A cast of null passes,
        // so such a field stays null.
        this.articlePager = ((ArticleViewPager) finder.findViewById(R.id.article_pages));
        this.toolbar = ((Toolbar) finder.findViewById(R.id.toolbar));
        this.titleView = ((TextView) finder.findViewById(R.id.title));
        this.shareButton = ((ImageButton) finder.findViewById(R.id.share_button));
        this.ttsButton = ((ImageButton) finder.findViewById(R.id.tts_button));
        this.backButton = ((ImageButton) finder.findViewById(R.id.player_back_button));
        this.playButton = ((ImageButton) finder.findViewById(R.id.player_play_button));
        this.pauseButton = ((ImageButton) finder.findViewById(R.id.player_pause_button));
        this.stopButton = ((ImageButton) finder.findViewById(R.id.player_stop_button));
        this.skipButton = ((ImageButton) finder.findViewById(R.id.player_skip_button));
        this.controlsLayout = ((LinearLayout) finder.findViewById(R.id.player_bar));
        this.seekBar = ((SeekBar) finder.findViewById(R.id.seekbar));
        this.currentTimeView = ((TextView) finder.findViewById(R.id.textview_current_time));
        this.durationView = ((TextView) finder.findViewById(R.id.textview_max_time));
        this.initViews();
    }

    public final void readArguments() {
        Bundle args_ = getArguments();
        // Missing keys give null ids. With no arguments at all, setIssueAndArticle is not called.
        if (args_ != null) {
            String issueId = null;
            if (args_.containsKey("issueId")) {
                issueId = args_.getString("issueId");
            }
            String articleId = null;
            if (args_.containsKey("articleId")) {
                articleId = args_.getString("articleId");
            }
            setIssueAndArticle(issueId, articleId);
        }
    }

    public static ArticleTextBuilder builder() {
        return new ArticleTextBuilder();
    }

    public static class ArticleTextBuilder
        extends FragmentBuilder<ArticleTextBuilder, ArticlePagerFragment>
    {

        /**
         * Returns the concrete fragment typed as ArticlePagerFragment. Its arguments are the ones
         * readArguments later reads.
         */
        public ArticlePagerFragment build() {
            ArticleTextFragment fragment_ = new ArticleTextFragment();
            fragment_.setArguments(arguments);
            return fragment_;
        }

        /**
         * Both keys are always written, null values included, so readArguments finds them through
         * containsKey.
         */
        public ArticleTextBuilder withIds(String issueId, String articleId) {
            arguments.putString("issueId", issueId);
            arguments.putString("articleId", articleId);
            return this;
        }

    }

}
