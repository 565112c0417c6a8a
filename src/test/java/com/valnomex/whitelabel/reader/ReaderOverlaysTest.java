/*
 * Exercises the reader's overlays on issue 2001: the contents list, search against the stub
 * server, hotspot markers and taps, sharing, in-page widgets, opening a page outside the app, and
 * issue data that arrives after the reader is already open. Each test calls open, which stores the
 * activity and its pages fragment in the fields the helpers share. page jumps to a page number and
 * returns the child fragment showing it. Overlays are looked up by their class's simple name as
 * the fragment tag after one second of main-looper time; a null from shown means the overlay is
 * closed.
 */
package com.valnomex.whitelabel.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.valnomex.whitelabel.reader.renderer.OverlayView;
import com.valnomex.wl.moped.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;
import unnamed.ArticleGalleryBaseFragment;
import unnamed.BaseTocFragment;
import unnamed.BaseWebFragment;
import unnamed.Issue;
import unnamed.IssueCache;
import unnamed.ReaderPageFragment;
import unnamed.TableOfContentsFragment;

/** The reader's overlays (R7-R10, R14-R16, R19) on issue 2001 of the stub server, the reader opened as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderOverlaysTest {
    private Application app;
    private int port;
    private ReaderActivity_ activity;
    private ReaderFragment reader;

    @Before
    public void setUp() throws Exception {
        app = ReaderRig.start();
        // The port is kept so that the search test can stop the stub server and start it again on
        // the same port.
        port = Uri.parse(app.getString(R.string.api_base_url)).getPort();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Issue 2001 (downloaded, or only ordered) in the reader at its first page. */
    private Issue open(boolean download) throws Exception {
        // Passing false, as r19 does, leaves the issue ordered but not downloaded.
        activity = ReaderRig.open(app, "2001", download);
        reader = activity.pagesFragment;
        idle();
        return IssueCache.getInstance().getIssue("2001");
    }

    private <T extends Fragment> T shown(Class<T> tag) {
        idle();
        return tag.cast(activity.getSupportFragmentManager().findFragmentByTag(tag.getSimpleName()));
    }

    private ReaderPageFragment page(int number) {
        reader.goToPage(number);
        idle();
        // Every child is cast to ReaderPageFragment, so a child of another type would throw
        // ClassCastException. If no page matches the number, the result is null.
        for (Fragment f : reader.getChildFragmentManager().getFragments()) {
            if (((ReaderPageFragment) f).firstPage.getPageNumber() == number) return (ReaderPageFragment) f;
        }
        return null;
    }

    private String webUrl() {
        // The greedy pattern strips everything up to the last slash, so ".../web/about.html"
        // becomes "about.html".
        return shown(BaseWebFragment.class).url.replaceAll(".*/", "");
    }

    private TableOfContentsFragment search(String keyword) throws InterruptedException {
        reader.toggleSearch();
        idle();
        reader.searchEdit.setText(keyword);
        reader.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search answer comes from the server, so this waits up to 250 rounds of 20 ms sleep,
        // each round also idling the looper through shown. If no results fragment ever appears,
        // the result is null.
        for (int i = 0; i < 250 && shown(TableOfContentsFragment.class) == null; i++) Thread.sleep(20);
        return shown(TableOfContentsFragment.class);
    }

    @Test
    public void r7_contentsGroupedByCategoryJumpToArticlePage() throws Exception {
        open(true);
        reader.getView().findViewById(R.id.toc_button).performClick();
        BaseTocFragment toc = shown(BaseTocFragment.class);
        // Three rows, of which rows 1 and 2 share a header id. Clicking row 1 closes the contents
        // and moves the reader to position 2.
        assertEquals(3, toc.listView.getAdapter().getCount());
        assertEquals(toc.listView.getAdapter().getHeaderId(1), toc.listView.getAdapter().getHeaderId(2));
        toc.listView.getWrappedList().performItemClick(null, 1, 1);
        assertNull(shown(BaseTocFragment.class));
        assertEquals(2, reader.getCurrentPosition());
    }

    @Test
    public void r8_searchHitsOpenPageAndArticle() throws Exception {
        open(true);
        // "engine" has two hits. The second hit jumps to position 1, and a fresh search's first
        // hit opens article a1.
        TableOfContentsFragment results = search("engine");
        assertEquals(2, results.recyclerView.getAdapter().getItemCount());
        results.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shown(TableOfContentsFragment.class));
        assertEquals(1, reader.getCurrentPosition());
        search("engine").recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("a1", shown(ArticlePagerFragment.class).articleId);
    }

    @Test
    public void r8_emptySearchAnswerShowsNoHits() throws Exception {
        open(true);
        assertEquals(0, search("carburettor").recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void r8_searchTheServerCannotAnswerShowsNothing() throws Exception {
        open(true);
        // Stopping the server makes the search fail, and no results overlay appears. The finally
        // block restarts the server even if the assertion fails.
        StoreServer.stop(port);
        try {
            assertNull(search("engine"));
        } finally {
            StoreServer.start(port);
        }
    }

    @Test
    public void r9_hotspotButtonHidesAndShowsMarkers() throws Exception {
        open(true);
        ReaderPageFragment first = page(1);
        assertEquals(2, first.overlayView.primaryMarkers.size());
        // an icon is drawn centred on its anchor, where taps find it
        OverlayView.Marker pin = first.overlayView.primaryMarkers.stream().filter(m -> m.kind == OverlayView.Marker.MarkerKind.Bitmap).findFirst().get();
        // Drawing on a 400 by 800 canvas sets the draw point and the bounds. The icon is 60 wide
        // and centred on that point.
        pin.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)), 400, 800);
        assertEquals(pin.drawX, pin.bounds.centerX(), 0.01f);
        assertEquals(pin.drawY, pin.bounds.centerY(), 0.01f);
        assertEquals(60, pin.bounds.width(), 0.01f);
        reader.getView().findViewById(R.id.hotspot_button).performClick();
        idle();
        assertEquals(View.GONE, first.overlayView.getVisibility());
        // With the markers hidden, a tap at (0.1, 0.2), which opens a1 when they are visible, is
        // not handled.
        assertFalse(first.onSingleClick(0.1f, 0.2f, 0));
        reader.getView().findViewById(R.id.hotspot_button).performClick();
        idle();
        assertEquals(View.VISIBLE, first.overlayView.getVisibility());
    }

    @Test
    public void r10_tapOneHotspotOfEachType() throws Exception {
        open(true);
        // Taps use fractions of the page size. Each one hits a different kind of hotspot: article,
        // web page, mail, a jump back to position 0, and gallery.
        page(1).onSingleClick(0.1f, 0.2f, 0);
        assertEquals("a1", shown(ArticlePagerFragment.class).articleId);
        // The back press closes the article pager before the next tap.
        activity.onBackPressed();
        page(1).onSingleClick(0.6f, 0.8f, 0);
        assertEquals("about.html", webUrl());
        page(2).onSingleClick(0.2f, 0.3f, 0);
        assertEquals("video.html", webUrl());
        page(2).onSingleClick(0.7f, 0.15f, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("editor@moped.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        page(3).onSingleClick(0.7f, 0.4f, 0);
        assertEquals("events.html", webUrl());
        page(3).onSingleClick(0.1f, 0.9f, 0);
        idle();
        assertEquals(0, reader.getCurrentPosition());
        page(4).onSingleClick(0.4f, 0.6f, 0);
        assertTrue(shown(ArticleGalleryBaseFragment.class) != null);
    }

    @Test
    public void r14_shareThePageAndTheArticleLink() throws Exception {
        open(true);
        page(2);
        reader.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String base = StoreServer.start(port) + "web/share.html?issue=2001#issue/";
        // The page share text is the share URL for issue 2001 with the page number appended, "2/".
        // The article share adds "article/a1" after it.
        assertEquals(base + "2/", send.getStringExtra(Intent.EXTRA_TEXT));
        page(1).onSingleClick(0.1f, 0.2f, 0);
        shown(ArticlePagerFragment.class).shareButton.performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "2/article/a1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void r15_startPageAndInPageWidgets() throws Exception {
        open(true);
        BaseWebFragment start = shown(BaseWebFragment.class);
        assertEquals("welcome.html", webUrl());
        // The start page, welcome.html, hides its external button.
        assertEquals(View.GONE, start.externalButton.getVisibility());
        ReaderPageFragment second = page(2);
        // Page 2 has two widgets: a WebView loading dealers.html, and a view whose click opens
        // dealers.html as an overlay with one back stack entry. Page 4 has one widget.
        assertEquals(2, second.topLayout.getChildCount());
        assertTrue(shadowOf((WebView) second.topLayout.getChildAt(0)).getLastLoadedUrl().endsWith("dealers.html"));
        second.topLayout.getChildAt(1).performClick();
        assertEquals("dealers.html", webUrl());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, page(4).topLayout.getChildCount());
    }

    @Test
    public void r16_webPageOpensOutside() throws Exception {
        open(true);
        page(1).onSingleClick(0.6f, 0.8f, 0);
        // The external button sends ACTION_VIEW with the page's address, and a back press then
        // removes the web overlay.
        shown(BaseWebFragment.class).externalButton.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("web/about.html"));
        activity.onBackPressed();
        assertNull(shown(BaseWebFragment.class));
    }

    @Test
    public void r19_issueDataArrivesInTheOpenReader() throws Exception {
        Issue issue = open(false);
        // Before its data is downloaded, the issue shows no contents button. Once the download
        // starts, the wait ends when the button and page 1's links exist, and the page then has
        // the same two markers as the downloaded issue.
        assertNull(reader.getView().findViewById(R.id.toc_button));
        issue.startDownload();
        ReaderRig.await(() -> reader.getView().findViewById(R.id.toc_button) != null && page(1).topLinks != null);
        assertEquals(2, page(1).overlayView.primaryMarkers.size());
    }
}
