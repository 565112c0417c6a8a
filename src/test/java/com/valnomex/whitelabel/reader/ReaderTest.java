/*
 * Drives ReaderActivity_ through its intent the way the app opens it. setUp points the stub server
 * at the app's base URL port, sets account 1001's headers, makes binds of the audio service reach
 * a running instance, and waits for the account settings. Each test then orders issue 2001 through
 * IssueCache, optionally downloads it, and opens the activity with the issue id and bookmark page
 * as extras. Work posted to the main looper only runs when the test advances it with idle or
 * waitFor. The controller and activity fields are replaced on every open, and page() always reads
 * the pager's current item.
 */
package com.valnomex.whitelabel.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.moped.R;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StoreServer;
import unnamed.AccountManager;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.ReaderPageFragment;
import unnamed.RequestHeaders;

/** R1, R2, R4, R5, R6, R17, R18 through ReaderActivity_ as MainActivity starts it, on issue 2001 of the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private Application app;
    /**
     * Kept so a test can drive lifecycle steps after opening, such as a configuration change or
     * pause, stop and destroy.
     */
    private ActivityController<ReaderActivity_> controller;
    private ReaderActivity_ activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port is read from the api_base_url resource, so the stub listens where the app's own
        // requests are sent.
        StoreServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort());
        RequestHeaders.put("X_VALNOMEX_UID", "1001");
        RequestHeaders.put("X_VALNOMEX_TOKEN", "t-1001");
        // The reader binds the audio service on start: binding reaches the running service.
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class),
                Robolectric.buildService(BackgroundAudioService.class, bind).create().get().onBind(bind));
        // Waits until getConfig(false) yields settings, so every test starts with the
        // configuration loaded.
        AccountManager.getInstance().refresh();
        waitFor(() -> AccountManager.getInstance().getConfig(false) != null);
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time, so background threads can progress, then runs 20
        // ms of looper time, so their posted results are delivered. That is at most 300 rounds,
        // about 6 s, before the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Issue order(boolean download) throws InterruptedException {
        ArrayBlockingQueue<Issue> answer = new ArrayBlockingQueue<>(1);
        // The callback adds to a queue that holds one item; waitFor polls until it is filled, and
        // then poll takes the issue off the main thread's path.
        IssueCache.getInstance().orderIssueById("2001", 7, answer::add, null);
        waitFor(() -> !answer.isEmpty());
        Issue issue = answer.poll();
        if (download) {
            issue.startDownload();
            // A download counts as usable only once it has stopped and the hotspots are loaded.
            waitFor(() -> !issue.isDownloading() && issue.getXFormHotspots() != null);
        }
        return issue;
    }

    private void open(String id, int page) {
        // The bookmark extra is a 1-based page number while pager items are 0-based: opening at
        // page 2 shows item 1. setup runs create, start and resume, and the 1500 ms idle lets the
        // asynchronous page loading settle.
        controller = Robolectric.buildActivity(ReaderActivity_.class, ReaderActivity_.builder(app)
                .stringExtra("reader_issue_id_extra_key", id).intExtra("reader_bookmark_extra_key", page).intent).setup();
        activity = controller.get();
        idle(1500);
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.view_pager);
    }

    private ReaderPageFragment page() {
        // The fragment of the current item is fetched through the adapter, so later calls see
        // whichever page the pager is on at that moment.
        return (ReaderPageFragment) pager().getAdapter().instantiateItem(pager(), pager().getCurrentItem());
    }

    /** A finger tap on the shown page at a fraction of its width and height. */
    private void tap(float x, float y) {
        PageView view = page().pageView;
        // Converts page fractions into view pixels through the view's offset, one page's optimal
        // size and the zoom. For example, x 0.9 at zoom 1 with offset 0 lands at 0.9 of the page
        // width; x above 1 reaches into a second page of a spread.
        float px = view.offsetX + x * view.optimalPageWidth * view.getZoom();
        float py = view.offsetY + y * view.optimalPageHeight * view.getZoom();
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same point 50 ms apart forms a single tap; the 1500 ms idle lets its
        // handling and any page turn finish.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        idle(1500);
    }

    @Test
    public void r1_pageShowsOverlayThenPdfTilesAndEdgeTapsTurn() throws Exception {
        order(true);
        open("2001", 2);
        // Four pages of the issue give four items in portrait, and bookmark 2 maps to item 1.
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals(1, pager().getCurrentItem());
        ReaderPageFragment page = page();
        // The overlay bitmap arrives first; the PDF tiles follow once the view reaches SHOWN.
        waitFor(() -> page.pageView.firstBitmap != null);
        waitFor(() -> page.pageView.state == PageView.ViewState.SHOWN && !page.pageView.getCacheManager().current.isEmpty());
        // page 2 of the stub issue is green
        assertEquals(0xFF2E7D32, page.pageView.getCacheManager().current.get(0).getBitmap().getPixel(5, 5));
        // A tap near the right edge turns forward one item (1 to 2); two taps near the left edge
        // go back 2 to 1 to 0.
        tap(0.9f, 0.5f);
        assertEquals(2, pager().getCurrentItem());
        tap(0.1f, 0.5f);
        tap(0.1f, 0.5f);
        assertEquals(0, pager().getCurrentItem());
        // a page whose view is made again, as its pager does for a page it let go, still renders when shown
        ReaderPageFragment again = page();
        FragmentManager pages = again.getParentFragmentManager();
        // Detaching and attaching again rebuilds the fragment's view, and scheduleRendering is
        // then called as the pager would call it when showing the page.
        pages.beginTransaction().detach(again).commitNow();
        pages.beginTransaction().attach(again).commitNow();
        again.scheduleRendering();
        waitFor(() -> again.pageView.state == PageView.ViewState.SHOWN && !again.pageView.getCacheManager().current.isEmpty());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void r2_landscapeSpreadsWithTheCoverAloneThenPortraitPages() throws Exception {
        order(true);
        open("2001", 3);
        // In landscape the four pages form three spreads: the cover alone, pages 2 and 3, then
        // page 4. Bookmark 3 therefore opens spread 1.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(1, pager().getCurrentItem());
        assertEquals(2, page().firstPage.getPageNumber());
        assertEquals(3, page().secondPage.getPageNumber());
        pager().setCurrentItem(0);
        idle(100);
        // The cover spread has no first page and puts page 1 on the second side.
        assertNull(page().firstPage);
        assertEquals(1, page().secondPage.getPageNumber());
        // the outer edges turn a spread at a time
        tap(1.9f, 0.5f);
        tap(1.9f, 0.5f);
        assertEquals(2, pager().getCurrentItem());
        tap(0.1f, 0.5f);
        tap(0.1f, 0.5f);
        assertEquals(0, pager().getCurrentItem());
        // Switching to portrait restores four single-page items, and spread 0 maps back to page 1
        // alone.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(app.getResources().getConfiguration());
        idle(100);
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals(1, page().firstPage.getPageNumber());
        assertNull(page().secondPage);
    }

    @Test
    public void r4_pagesRefreshAsFilesArriveAndProgressShows() throws Exception {
        Issue issue = order(false);
        open("2001", 1);
        ReaderPageFragment page = page();
        // Without a download the page has no PDF path yet.
        assertNull(page.firstPage.getPdfPath());
        View progress = activity.findViewById(R.id.progress_bar);
        issue.startDownload();
        // Single tasks are run until the download reports progress, so the bar is seen while the
        // download is still running rather than after it ends. That is at most 1000 rounds of 5
        // ms.
        for (int i = 0; i < 1000 && issue.getProgress() == 0; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> !issue.isDownloading());
        idle(100);
        assertEquals(View.GONE, progress.getVisibility());
        // The already shown page gets its PDF path once the files arrive, without reopening the
        // reader.
        assertNotNull(page.firstPage.getPdfPath());
        waitFor(() -> page.pageView.state == PageView.ViewState.SHOWN && page.pageView.firstBitmap != null);
    }

    @Test
    public void r5_tapMidPageAndToggleButtonHideAndShowTheBars() throws Exception {
        order(true);
        open("2001", 1);
        ReaderFragment reader = activity.pagesFragment;
        assertTrue(reader.toolbarShown);
        // A tap in the middle of the page hides the bars and disables the top bar; the toggle
        // button brings both back.
        tap(0.5f, 0.5f);
        assertFalse(reader.toolbarShown);
        assertFalse(reader.topBar.isEnabled());
        activity.findViewById(R.id.toggle_button).performClick();
        idle(500);
        assertTrue(reader.toolbarShown);
        assertTrue(reader.topBar.isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void r6_sliderShowsThePreviewAndTurnsToThePage() throws Exception {
        order(true);
        open("2001", 1);
        ReaderFragment reader = activity.pagesFragment;
        SeekBar slider = activity.findViewById(R.id.slider);
        // Four pages give a slider range of 0 to 3; progress 2 is page 3, hence the label "3".
        assertEquals(3, slider.getMax());
        // The listener methods are called directly, in the order the SeekBar would call them
        // during a drag.
        reader.onStartTrackingTouch(slider);
        slider.setProgress(2);
        reader.onProgressChanged(slider, 2, true);
        idle(300);
        assertEquals(View.VISIBLE, reader.sliderView.getVisibility());
        assertEquals("3", reader.sliderText.getText().toString());
        // the preview draws page 3's thumbnail (blue)
        Bitmap preview = Bitmap.createBitmap(reader.sliderImage.getWidth(), reader.sliderImage.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is redrawn on each round because the thumbnail may load after the preview first
        // shows.
        waitFor(() -> {
            reader.sliderImage.draw(new Canvas(preview));
            return preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2) == 0xFF1565C0;
        });
        // Releasing the slider turns the pager to item 2 and hides the preview.
        reader.onStopTrackingTouch(slider);
        idle(300);
        assertEquals(2, pager().getCurrentItem());
        assertEquals(View.INVISIBLE, reader.sliderView.getVisibility());
    }

    @Test
    public void r17_closingKeepsTheLastPageAndReopensThere() throws Exception {
        Issue issue = order(true);
        open("2001", 1);
        pager().setCurrentItem(2);
        idle(100);
        // Finishing and running the lifecycle to destroy makes the reader store item 2 as page 3
        // in the bookmark.
        activity.finish();
        controller.pause().stop().destroy();
        assertEquals(3, issue.getBookmark().getPage());
        // Reloading from the database shows that the bookmark was persisted and not only held in
        // memory.
        IssueCache.getInstance().loadIssuesFromDatabase();
        int stored = IssueCache.getInstance().getIssue("2001").getBookmark().getPage();
        assertEquals(3, stored);
        open("2001", stored);
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void r18_backClosesTheOverlaysInOrderThenTheReader() throws Exception {
        order(true);
        open("2001", 1);
        // Search opens first, then the table of contents on top of it; each back press closes the
        // most recent overlay, and only the third finishes the reader.
        activity.findViewById(R.id.search_button).performClick();
        idle(300);
        activity.findViewById(R.id.toc_button).performClick();
        idle(300);
        FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("BaseTocFragment"));
        activity.onBackPressed();
        idle(300);
        assertNull(fm.findFragmentByTag("BaseTocFragment"));
        assertTrue(activity.pagesFragment.searchShown);
        activity.onBackPressed();
        idle(300);
        assertFalse(activity.pagesFragment.searchShown);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIssueNotInTheCacheTakesTheReaderBack() {
        // Issue 9999 was never ordered, so it is not in the cache and the reader finishes itself.
        open("9999", 1);
        assertTrue(activity.isFinishing());
    }
}
