/*
 * Drives the reader's article screens on issue 2001. Tapping a hotspot opens either the article
 * pager or a gallery. Swiping updates the title and the share tags, and a back press removes the
 * fragments again. The pager's audio controls move the media session through its play, pause and
 * stop states. One further test builds BackgroundAudioService on its own, to check that it
 * recovers from a data source that fails once and that destroying it ends the player. Every test
 * opens the issue through open, then works on the main looper, idling it for fixed spans so that
 * posted work and polls finish before the asserts run.
 */
package com.valnomex.whitelabel.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.wl.moped.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.SystemMediaSessions;
import unnamed.ArticleGalleryBaseFragment;
import unnamed.ArticleLink;
import unnamed.ArticlePageFragment;
import unnamed.Issue;
import unnamed.IssueCache;

/** R11-R13 through ReaderActivity_ as MainActivity starts it, on issues of the stub server; audio through the bound service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemMediaSessions.Controller.class)
public class ArticlesTest {
    private Application app;
    /**
     * Set only by open, so tap, click and state need open to have run first.
     */
    private ReaderActivity_ activity;

    @Before
    public void setUp() throws Exception {
        app = ReaderRig.start();
    }

    private Issue open(String id) throws Exception {
        // The true argument is the flag ReaderOverlaysTest passes as download.
        activity = ReaderRig.open(app, id, true);
        return IssueCache.getInstance().getIssue(id);
    }

    /** Taps a hotspot (the page fragment hands it to openLink); answers the fragment it opened. */
    private <T extends Fragment> T tap(Issue issue, String hotspotId, Class<T> tag) {
        // Every hotspot with a matching id is opened. If none matches, nothing opens: the lookup
        // returns null, and tag.cast passes that null through.
        for (ArticleLink link : issue.getXFormHotspots()) {
            if (link.getId().equals(hotspotId)) activity.openLink(link);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fragment is looked up by the simple name of the class passed in, so it must have
        // been added under exactly that tag.
        return tag.cast(activity.getSupportFragmentManager().findFragmentByTag(tag.getSimpleName()));
    }

    private void click(View button) {
        button.performClick();
        // 600 ms is longer than the 500 ms position poll, so at least one poll runs after each
        // click and the views reflect the new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private PlaybackStateCompat state() {
        // getMediaController returns null until a controller is set on the activity, so this is
        // only called after playback has been started.
        return MediaControllerCompat.getMediaController(activity).getPlaybackState();
    }

    @Test
    public void r11_articleFromHotspotThenSwipe() throws Exception {
        ArticlePagerFragment pager = tap(open("2001"), "h1", ArticlePagerFragment.class);
        assertEquals("Tuning the 50cc engine", pager.titleView.getText().toString());
        // a1 and a3 have hotspots, a2 has none and is left out
        assertEquals(2, pager.articlePager.getAdapter().getCount());
        // The first ArticlePageFragment's view is the WebView itself. Its HTML goes in through
        // loadDataWithBaseURL, so the content is checked there and not through a loaded URL.
        WebView page = (WebView) pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ArticlePageFragment).findFirst().get().getView();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<b>engine tuning</b>"));
        // Index 1 is a3, because a2 is left out. Its share tags carry the article id a3 and page
        // 4.
        pager.articlePager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Rally 2023 in pictures", pager.titleView.getText().toString());
        assertEquals("a3", pager.shareButton.getTag(R.id.share_article_id));
        assertEquals(4, pager.shareButton.getTag(R.id.share_page));
        // closed, the article screen takes its pages with it
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ArticlePagerFragment"));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ArticlePageFragment));
    }

    @Test
    public void r12_galleryOfAnArticleWithImagesOnly() throws Exception {
        // h7 opens a gallery of two images. After moving to index 1, the second child view carries
        // the caption "The finish line".
        ArticleGalleryBaseFragment gallery = tap(open("2001"), "h7", ArticleGalleryBaseFragment.class);
        assertEquals(2, gallery.galleryPager.getAdapter().getCount());
        gallery.galleryPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The finish line", gallery.galleryPager.getChildAt(1).getContentDescription());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ArticleGalleryBaseFragment"));
    }

    @Test
    public void r13_listenToTheArticle() throws Exception {
        ArticlePagerFragment pager = tap(open("2001"), "h1", ArticlePagerFragment.class);
        // The track's length is shown as mm:ss before anything plays.
        assertEquals("00:02", pager.durationView.getText().toString());
        click(pager.ttsButton);
        assertEquals(View.VISIBLE, pager.controlsLayout.getVisibility());
        // The play button shows the pause button in its place, and pausing brings play back. A
        // paused track keeps one notification.
        click(pager.playButton);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(View.VISIBLE, pager.pauseButton.getVisibility());
        click(pager.pauseButton);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        assertEquals(View.VISIBLE, pager.playButton.getVisibility());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // Each move is read back by the 500 ms position poll.
        pager.seekBar.setProgress(1);
        // setProgress alone does not seek, so onStopTrackingTouch is called by hand, as a finished
        // drag would call it. The poll then shows 00:01.
        pager.onStopTrackingTouch(pager.seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("00:01", pager.currentTimeView.getText().toString());
        // Skip from 00:01 reads 00:02, the track's full length. Back from 00:02 reads 00:00.
        click(pager.skipButton);
        assertEquals("00:02", pager.currentTimeView.getText().toString());
        click(pager.backButton);
        assertEquals("00:00", pager.currentTimeView.getText().toString());
        click(pager.stopButton);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
        // Stopping removes the notification counted while paused.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void audioThatFailsToLoadOnceLoadsOnANewPlayerWhichTheServiceReleases() throws Exception {
        Uri audio = Uri.parse(app.getString(R.string.api_base_url) + "files/audio/engine.mp3");
        DataSource source = DataSource.toDataSource(app, audio);
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class).create();
        // the first player refuses the track; a new player takes it
        ShadowMediaPlayer.addException(source, new IllegalStateException());
        // The exception is registered for the data source itself. The create listener then
        // replaces it with none for every MediaPlayer created from that point on, so a player made
        // after the first failure can prepare the same track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ShadowMediaPlayer.addException(source, (RuntimeException) null));
        Bundle track = new Bundle();
        track.putString("title", "Tuning the 50cc engine");
        service.get().mediaSessionCallback.onPrepareFromUri(audio, track);
        shadowOf(Looper.getMainLooper()).idle();
        // A duration of 2000 ms shows that the replacement player loaded the track.
        assertEquals(2000, service.get().duration);
        MediaPlayer player = service.get().mediaPlayer;
        service.destroy();
        // Destroying the service must release its current player; release is what moves a
        // ShadowMediaPlayer to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void articleWithoutAudioHasNoPlayerButton() throws Exception {
        ArticlePagerFragment pager = tap(open("2001"), "h1", ArticlePagerFragment.class);
        click(pager.ttsButton);
        // a3 has no audio, so moving to it hides both the button and the controls, even though the
        // controls were open on a1.
        pager.articlePager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Rally 2023 in pictures", pager.titleView.getText().toString());
        assertEquals(View.GONE, pager.ttsButton.getVisibility());
        assertEquals(View.GONE, pager.controlsLayout.getVisibility());
    }

    @Test
    public void articleWithoutHotspotsDoesNotOpen() throws Exception {
        open("2001");
        // a2 has no hotspot, so nothing opens. The later call with a1 shows that the failed
        // attempt left nothing that blocks a real article.
        activity.goToArticle("a2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ArticlePagerFragment"));
        activity.goToArticle("a1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a1", ((ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ArticlePagerFragment")).articleId);
    }
}
