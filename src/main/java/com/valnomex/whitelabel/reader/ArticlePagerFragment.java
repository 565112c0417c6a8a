/*
 * Shows one issue's articles in a swipeable pager and drives an audio player bar for the selected
 * article's MP3. setIssueAndArticle must run before onCreate, which loads the issue from
 * IssueCache, keeps only articles that some hotspot links to, and picks the start page. initViews
 * then needs the view fields set; it wires the listeners and attaches the adapter after a delay.
 * Playback commands go out through EventBus, and state comes back through the PlaybackListener
 * callbacks and a 500 ms position poller, all feeding onPlaybackPosition and onPlaybackDuration.
 * Scroll deltas from pages slide the toolbar out of view and back.
 */
package com.valnomex.whitelabel.reader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.views.ArticleViewPager;
import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AccountManager;
import unnamed.AnimatorEndListener;
import unnamed.ArticleLink;
import unnamed.ArticlePageState;
import unnamed.ArticlePagerAdapter;
import unnamed.DeviceNameFormatter;
import unnamed.ErrorReporter;
import unnamed.EventBus;
import unnamed.Issue;
import unnamed.IssueCache;

/**
 * Implements the pager, click, seek bar and playback listener interfaces, so all of those events
 * arrive in this one object.
 */
public class ArticlePagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        EventBus.PlaybackListener {

    /**
     * Articles that have a matching hotspot, in issue order; null unless onCreate found an issue,
     * articles, hotspots and an articleId.
     */
    private List<XFormArticle> articles;
    @Nullable
    private Issue issue;
    /**
     * Set by setIssueAndArticle and read in onCreate to look the issue up.
     */
    private String issueId;
    /**
     * Starts as the requested article, then follows whichever page is selected.
     */
    String articleId;

    /**
     * Running scroll distance kept between 0 and 400; handleScrollDelta compares it with 200 to
     * hide the chrome.
     */
    private int scrollOffset = 0;
    /**
     * Flips only when a toolbar animation ends, not when it starts.
     */
    private boolean toolbarVisible = true;
    /**
     * True while a toolbar animation runs; scroll deltas arriving then are dropped.
     */
    private boolean animating = false;
    /**
     * True while the user drags the seek bar; the position poller skips its query meanwhile so the
     * thumb is not pulled back.
     */
    private boolean seeking = false;

    @Nullable
    XFormArticle currentArticle;

    /**
     * Built in onCreate only when articles is built; otherwise it stays null.
     */
    private ArticlePagerAdapter pagerAdapter;
    /**
     * Index into articles of the page to open; stays 0 if articleId matched no linked article.
     */
    int currentPage;

    /**
     * Shared by every instance; runs the position poller and the delayed refresh after audio
     * preparation.
     */
    private static Handler handler = new Handler();

    // Views
    Toolbar toolbar;
    TextView titleView;
    ArticleViewPager articlePager;
    ImageButton shareButton;
    ImageButton ttsButton;
    LinearLayout controlsLayout;
    TextView currentTimeView;
    SeekBar seekBar;
    TextView durationView;
    ImageButton backButton;
    ImageButton pauseButton;
    ImageButton playButton;
    ImageButton skipButton;
    ImageButton stopButton;

    /**
     * Whether the player bar is shown; it changes only at the end of setControlsShown's animation.
     */
    boolean controlsVisible;

    /**
     * Falls back to the application's current activity when the fragment has no activity, and may
     * still return null.
     */
    @Nullable
    private Activity getActivityOrApp() {
        Activity activity = getActivity();
        return (activity != null) ? activity : MainApplication.getCurrentActivity();
    }

    public String getIssueId() {
        return issueId;
    }

    public void initViews() {
        DeviceNameFormatter.setVisible(controlsLayout, false);
        // The page listener is not attached yet, so the first page is set up by calling
        // onPageSelected directly.
        refreshPlaybackState();
        // The page listener is not attached yet, so the initial page's title, share button and TTS
        // button are set here, once onCreate has built articles; currentPage must be within them.
        onPageSelected(currentPage);

        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Applies the stored player-bar state at once, without animation.
        if (controlsVisible) {
            ttsButton.setSelected(true);
            controlsLayout.setVisibility(View.VISIBLE);
            DeviceNameFormatter.setVisible(controlsLayout, true);
        } else {
            ttsButton.setSelected(false);
            controlsLayout.setVisibility(View.GONE);
            DeviceNameFormatter.setVisible(controlsLayout, false);
        }

        // The bar's height is only known after layout. If the bar is hidden and not yet offset, it
        // is moved down by its full height in zero time, so a later show slides it up from below.
        // The listener removes itself, so this runs once.
        controlsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Hide immediately initially
                if (!ttsButton.isSelected() && ((int) controlsLayout.getTranslationY()) == 0) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(controlsLayout, "translationY", controlsLayout.getHeight());
                    animator.setDuration(0);
                    animator.start();
                }

                controlsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshPlaybackState();
            }
        });

        ttsButton.setOnClickListener(this);

        // Keeps one page on each side of the current one alive.
        articlePager.setOffscreenPageLimit(1);
        articlePager.addOnPageChangeListener(this);
        articlePager.setPagingEnabled(AccountManager.getInstance().getConfig(true).isArticlePagingEnabled());

        // Set the adapter and current item after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                articlePager.setAdapter(pagerAdapter);
                articlePager.setCurrentItem(currentPage);
            }
        }, 350);

        // Once layout gives the toolbar a height, the pager is pushed below it, matching
        // toolbarVisible's initial true; hideChrome and showChrome later move it between 0 and
        // this offset.
        articlePager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                articlePager.setTranslationY(toolbar.getHeight());
                articlePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Example: offset 380 plus 50 gives 430, which hides the chrome and is clamped to 400. Minus
     * 150 gives 250, still at or above 200, so the chrome stays hidden. Minus 300 gives -50, which
     * is clamped to 0 and shows the chrome. After a long scroll down, the reader must scroll back
     * up more than 400 px before the toolbar returns.
     */
    public void handleScrollDelta(int delta) {
        if (!animating) {
            scrollOffset += delta;

            if (scrollOffset < 0) {
                scrollOffset = 0;
                showChrome();
            } else if (scrollOffset >= 200) {
                hideChrome();
            }

            if (scrollOffset >= 400) {
                scrollOffset = 400;
            }
        }
    }

    /**
     * Slides the toolbar up by its own height and the pager up to 0 together over 150 ms. The
     * guard reads toolbarVisible, which is only cleared when the animation ends.
     */
    public void hideChrome() {
        if (!toolbarVisible) {
            return;
        }

        toolbar.animate()
                .translationY(-toolbar.getHeight())
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        toolbarVisible = false;
                    }
                })
                .start();

        articlePager.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .start();
    }

    /**
     * Mirror of hideChrome: the toolbar returns to 0 and the pager moves back down by the toolbar
     * height.
     */
    public void showChrome() {
        if (toolbarVisible) {
            return;
        }

        toolbar.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(150)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        toolbarVisible = true;
                    }
                })
                .start();

        articlePager.animate()
                .translationY(toolbar.getHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(150)
                .start();
    }

    /**
     * Animates the player bar between translationY 0 (shown) and its own height (hidden).
     */
    protected void setControlsShown(final boolean show) {
        if (controlsVisible == show) {
            return;
        }

        BaseInterpolator interpolator = show ? new DecelerateInterpolator() : new AccelerateInterpolator();

        ObjectAnimator animator = ObjectAnimator.ofFloat(controlsLayout, "translationY", show ? 0 : controlsLayout.getHeight());
        animator.setDuration(150);
        animator.setInterpolator(interpolator);
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible when the animation starts, so a slide-out can be seen before
                // onAnimationEnd sets GONE.
                controlsLayout.setVisibility(View.VISIBLE);
                // The TTS button's selected state changes at the start; initViews' layout listener
                // reads it to decide the initial offset.
                ttsButton.setSelected(show);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                controlsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                controlsVisible = show;
            }
        });
        animator.start();
    }


    /**
     * Reads the current playback state from the activity's media controller; with no activity or
     * controller, the null state is ignored further down.
     */
    protected void refreshPlaybackState() {
        Activity activity = getActivityOrApp();
        MediaControllerCompat controller = activity == null ? null : MediaControllerCompat.getMediaController(activity);
        updatePlaybackState(controller != null ? controller.getPlaybackState() : null);
    }

    /**
     * Copies the controller's current position into the seek bar and time label; it does nothing
     * when there is no controller or no state.
     */
    protected void syncPosition() {
        Activity activity = getActivityOrApp();
        MediaControllerCompat controller = activity == null ? null : MediaControllerCompat.getMediaController(activity);
        if (controller != null && controller.getPlaybackState() != null) {
            onPlaybackPosition(controller.getPlaybackState().getPosition());
        }
    }

    /**
     * Only STATE_PLAYING shows the pause button; every other state shows play. The null check on
     * playButton covers calls made before the views are set.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        if (playButton != null) {
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        }
        onPlaybackPosition(state.getPosition());
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        // The duration is in milliseconds. The player bar is only made visible once a positive
        // duration is known.
        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        onPlaybackDuration(duration);
        if (duration > 0 && controlsLayout != null) {
            DeviceNameFormatter.setVisible(controlsLayout, true);
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        updatePlaybackState(state);
        // A null or stopped state shows position 0 rather than the reported one.
        onPlaybackPosition(state != null && state.getState() != PlaybackStateCompat.STATE_STOPPED ? state.getPosition() : 0);
    }

    @Override
    public void onPlaybackReset() {
        // Rereads the controller state, then forces the display back to zero.
        refreshPlaybackState();
        onPlaybackPosition(0);
    }

    /**
     * Example: 3725000 ms is 3725 s, which is 1 h 2 min 5 s and shows as "01:02:05"; 125000 ms is
     * 125 s and shows as "02:05". A whole-second count above the seek bar's max is shown as 0.
     * Zero or negative input takes the else branch and shows "00:00".
     */
    private void onPlaybackPosition(long posInMs) {
        if (posInMs > 0) {
            int currentSeconds = (int) (posInMs / 1000);
            currentSeconds = seekBar != null && currentSeconds > seekBar.getMax() ? 0 : currentSeconds;

            int hours = currentSeconds / 3600;
            int minutes = currentSeconds % 3600 / 60;
            int seconds = currentSeconds % 60;

            // The seek bar is updated even when the time label is missing or disabled; the text is
            // only set when it would change.
            if (seekBar != null  && seekBar.getProgress() != currentSeconds) {
                seekBar.setProgress(currentSeconds);
            }
            String timeString;
            if (currentTimeView == null || !currentTimeView.isEnabled()) {
                return;
            } else if (hours != 0) {
                timeString = String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds);
                if (currentTimeView.getText().equals(timeString)) {
                    return;
                }
            } else {
                timeString = String.format(Locale.UK, "%02d:%02d", minutes, seconds);
                if (currentTimeView.getText().equals(timeString)) {
                    return;
                }
            }
            currentTimeView.setText(timeString);
        } else {
            if (seekBar != null && seekBar.getProgress() != 0) {
                seekBar.setProgress(0);
            }
            String timeString;
            if (currentTimeView == null) {
                return;
            } else {
                timeString = String.format(Locale.UK, "%02d:%02d", 0, 0);
                if (currentTimeView.getText().equals(timeString)) {
                    return;
                }
            }
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The seek bar max is set in whole seconds, truncated: 95500 ms gives 95, shown as "01:35". A
     * value of zero or less shows "00:00" and leaves the max as it was.
     */
    private void onPlaybackDuration(long durationInMs) {
        if (durationInMs > 0) {
            long durationInSeconds = durationInMs / 1000;
            if (seekBar != null && seekBar.getMax() != durationInSeconds) {
                seekBar.setMax((int)durationInSeconds);
            }
            String timeString;
            if (durationView == null) {
                return;
            } else {
                int hours = (int) (durationInSeconds / 3600);
                int minutes = (int) (durationInSeconds % 3600 / 60);
                int seconds = (int) (durationInSeconds % 60);

                if (hours != 0) {
                    timeString = String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds);
                    if (durationView.getText().equals(timeString)) {
                        return;
                    }
                } else {
                    timeString = String.format(Locale.UK, "%02d:%02d", minutes, seconds);
                    if (durationView.getText().equals(timeString)) {
                        return;
                    }
                }
            }
            durationView.setText(timeString);
        } else {
            String timeString;
            if (durationView == null) {
                return;
            } else {
                timeString = String.format(Locale.UK, "%02d:%02d", 0, 0);
                if (durationView.getText().equals(timeString)) {
                    return;
                }
            }
            durationView.setText(timeString);
        }
    }

    /**
     * Prepares the new article's audio first, then rereads the state and the position from the
     * controller.
     */
    @Override
    public void onPlaybackChanged() {
        prepareArticleAudio();
        refreshPlaybackState();
        syncPosition();
    }


    /**
     * Does nothing when there is no current article or it has no MP3 URL. The issue and title are
     * passed along with the URL, and the state is reread 300 ms later.
     */
    private void prepareArticleAudio() {
        if (currentArticle == null || TextUtils.isEmpty(currentArticle.getMp3Url())) {
            return;
        }
        EventBus.getInstance().prepareFromUri(
                getActivityOrApp(),
                currentArticle.getMp3Url(),
                issue,
                currentArticle == null ? null : currentArticle.getTitle()
        );
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPlaybackState();
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        // The back and skip buttons move playback by 5000 ms in each direction; the TTS button
        // toggles the player bar.
        switch (v.getId()) {
            case R.id.player_back_button:
                skipBy(-1 * 5000);
                break;
            case R.id.player_play_button:
                startPlayback();
                break;
            case R.id.player_pause_button:
                pausePlayback();
                break;
            case R.id.player_skip_button:
                skipBy(5000);
                break;
            case R.id.player_stop_button:
                stopPlayback();
                break;
            case R.id.tts_button:
                setControlsShown(!controlsVisible);
                break;
        }
    }

    private void skipBy(int deltaInMs) {
        // Once the skip command reports back, syncPosition pulls the new position from the
        // controller.
        EventBus.getInstance().skip(getActivityOrApp(), deltaInMs, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                syncPosition();
            }
        });
    }

    private void seekTo(int positionInMs) {
        // Seeks to an absolute position in milliseconds, then resyncs the display the same way
        // skipBy does.
        EventBus.getInstance().seek(getActivityOrApp(), positionInMs, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                syncPosition();
            }
        });
    }


    private void startPlayback() {
        EventBus.getInstance().play(getActivityOrApp());
    }

    private void pausePlayback() {
        EventBus.getInstance().pause(getActivityOrApp());
    }

    private void stopPlayback() {
        EventBus.getInstance().stop(getActivityOrApp());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // issueId must already be set by setIssueAndArticle, or the lookup has nothing to find.
        issue = IssueCache.getInstance().getIssue(issueId);
        if (issue != null) {
            List<XFormArticle> articles = issue.getXFormArticles();

            if (articles != null && !articles.isEmpty()) {
                // Without hotspots or an articleId, articles and pagerAdapter stay null.
                if (issue.getXFormHotspots() != null && articleId != null) {
                    // To minimise any logic elsewhere, we only provide the ArticleViewPager
                    // with the slice of articles that are represented on pages. Obtained by
                    // taking the Articles and comparing to the ArticleLinks.
                    this.articles = new ArrayList<>(issue.getXFormArticles().size());

                    // Each article is added at most once because of the break, however many
                    // hotspots point to it, and order follows the issue's list. Example: articles
                    // A, B, C with hotspots for C and A give [A, C]; with articleId C, currentPage
                    // is 1.
                    for (int i = 0; i < articles.size(); i++) {
                        final XFormArticle article = articles.get(i);

                        //noinspection ConstantConditions
                        for (final ArticleLink hotspot : issue.getXFormHotspots()) {
                            // Match
                            if (article.getId().equals(hotspot.getArticleId())) {
                                this.articles.add(article);

                                if (article.getId().equals(articleId)) {
                                    currentPage = this.articles.size() - 1;
                                    currentArticle = article;
                                }

                                break;
                            }
                        }
                    }

                    pagerAdapter = new ArticlePagerAdapter(getContext(), this, this.getChildFragmentManager(), this.articles);
                }
            }
        }

        // Tags error reports with the article being read; onPageSelected and onDestroy keep this
        // key current.
        ErrorReporter.getInstance().setKey("CurrentArticleId", articleId);
        EventBus.getInstance().register(this);

        // Starts the poller, which reschedules itself every 500 ms until onDestroy removes it.
        handler.postDelayed(positionPoller, 500);
    }

    private final Runnable positionPoller = new Runnable() {
        @Override
        public void run() {
            if (!seeking) {
                final Activity activity = getActivityOrApp();
                MediaControllerCompat controller = activity == null ? null : MediaControllerCompat.getMediaController(activity);
                if (controller != null) {
                    // Asks the media session for its position with a custom command and reads the
                    // "position" int from the reply as milliseconds.
                    controller.sendCommand("poll_position", null, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            if (resultData != null) {
                                onPlaybackPosition(resultData.getInt("position", 0));
                            }
                        }
                    });
                }
            }
            // Reposted on every run, even while seeking or without a controller, so polling
            // continues for the fragment's lifetime.
            handler.postDelayed(positionPoller, 500);
        }
    };

    @Override
    public void onDestroy() {
        // Clears the error tag, stops playback, stops listening for playback events and ends the
        // poller before the fragment is destroyed.
        ErrorReporter.getInstance().setKey("CurrentArticleId", null);
        EventBus.getInstance().stop(getActivityOrApp());
        EventBus.getInstance().unregister(this);
        handler.removeCallbacks(positionPoller);

        super.onDestroy();
    }

    /**
     * Must be called before onCreate, which reads both values.
     */
    public void setIssueAndArticle(String issueId, String articleId) {
        this.issueId = issueId;
        this.articleId = articleId;
    }

    public void saveReadingProgress(XFormArticle article, float yProgress) {
        // Passes the scroll fraction for the article to the adapter under the article's id.
        pagerAdapter.saveProgress(article.getId(), yProgress);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Called by the pager on each page change and once directly from initViews.
     */
    @Override
    public void onPageSelected(int position) {
        // Prepare is sent before the null check, so it happens even when there are no articles.
        EventBus.getInstance().prepare(getActivityOrApp());

        // With no article list there is no page to describe.
        if (articles == null) return;
        final XFormArticle article = articles.get(position);

        // Update the page title
        titleView.setText(article.getTitle());

        // Reset stuff if we're on a new page
        if (!article.getId().equals(articleId)) {
            DeviceNameFormatter.setVisible(controlsLayout, false);
            onPlaybackPosition(0);
        }

        articleId = article.getId();
        currentArticle = article;

        ErrorReporter.getInstance().setKey("CurrentArticleId", articleId);

        // Show or hide the share option as appropriate
        if (issue != null && !TextUtils.isEmpty(issue.getShareUrl())) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setTag(R.id.share_url, issue.getShareUrl());
            shareButton.setTag(R.id.share_article_id, article.getId());
            shareButton.setTag(R.id.share_page, article.getPage());
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // Show or hide TTS option as appropriate
        if (TextUtils.isEmpty(article.getMp3Url())) {
            ttsButton.setVisibility(View.GONE);
            if (controlsVisible) {
                setControlsShown(false);
            }
        } else {
            ttsButton.setVisibility(View.VISIBLE);
        }

        EventBus.getInstance().refresh();

        // A page whose adapter state is 0 brings the toolbar back.
        ArticlePageState state = pagerAdapter.getPageState(position);
        if (state != null && state.getState() == 0) {
            showChrome();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the time label, so the reader sees the target time before letting
        // go; the seek itself waits for onStopTrackingTouch.
        if (fromUser) {
            onPlaybackPosition(progress * 1000);
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        // The seek bar counts whole seconds, so the progress is converted to milliseconds for the
        // seek.
        seekTo(seekBar.getProgress() * 1000);
    }

}
