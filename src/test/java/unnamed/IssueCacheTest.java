package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StoreServer;

/** The issue jobs (J7, J8, J9, R17, R19) through IssueCache.getInstance(), against the stub store server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueCacheTest {
    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        // As MainApplication.onCreate: image loader, request headers (signed-in account 1001), issue cache.
        app = RuntimeEnvironment.getApplication();
        ImageLoaderInit.init(app);
        RequestHeaders.init(app);
        RequestHeaders.put("X_VALNOMEX_UID", "1001");
        RequestHeaders.put("X_VALNOMEX_TOKEN", "t-1001");
        port = Uri.parse(app.getString(R.string.api_base_url)).getPort();
        StoreServer.start(port);
        IssueCache.getInstance().init(app);
    }

    /** Orders an issue as MainActivity.readIssue does; answers the Issue, or the fallback's error text. */
    private static Object order(String id, int order) throws InterruptedException {
        final ArrayBlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        Magazine magazine = DeviceNameFormatter.fromJson("{\"id\":\"" + id + "\",\"pages\":4}", Magazine.class);
        IssueCache.getInstance().orderIssue(magazine, order, answer::add, error -> answer.add(String.valueOf(error)));
        return answer.poll(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper (where download progress arrives) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Issue downloaded(String id) throws InterruptedException {
        final Issue issue = (Issue) order(id, 7);
        issue.startDownload();
        await(() -> !issue.isDownloading());
        return issue;
    }

    @Test
    public void j7_orderFetchesTheIssueAndCachesIt() throws Exception {
        Issue issue = (Issue) order("2001", 7);
        assertEquals("Moped Monthly 01/2024", issue.getName());
        assertEquals(4, issue.getEndPage());
        assertSame(issue, IssueCache.getInstance().getIssue("2001"));
    }

    @Test
    public void j7_serverDownFallsBackToCacheAndServerErrorReachesCallback() throws Exception {
        Issue cached = (Issue) order("2001", 7);
        assertEquals("Unknown issue: 9999", order("9999", 7));
        StoreServer.stop(port);
        try {
            assertSame(cached, order("2001", 7));
            assertEquals("null", order("2002", 7));
        } finally {
            StoreServer.start(port);
        }
    }

    @Test
    public void j8_downloadPausesResumesAndWritesFiles() throws Exception {
        final Issue issue = (Issue) order("2001", 7);
        issue.startDownload();
        assertTrue(issue.isDownloading());
        issue.stopDownload();
        File dir = issue.getDownloader().getDirectory();
        int paused = dir.list().length;
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(issue.isDownloading());
        assertTrue(paused < 12);
        assertEquals(paused, dir.list().length);

        issue.startDownload();
        await(() -> !issue.isDownloading());
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals("[overlay_0.png, overlay_1.png, overlay_2.png, overlay_3.png, pdf_0.pdf, pdf_1.pdf, pdf_2.pdf, pdf_3.pdf, "
                + "thumbnail_0.png, thumbnail_1.png, thumbnail_2.png, thumbnail_3.png]", Arrays.toString(files));
        assertEquals(12, issue.getProgress());
        assertNotNull(issue.getPage(3).getPdfPath());
        IssueCache.getInstance().loadIssuesFromDatabase();
        assertEquals(12, IssueCache.getInstance().getIssue("2001").getProgress());
    }

    @Test
    public void j9_deleteRemovesTheFiles() throws Exception {
        File dir = downloaded("2001").getDownloader().getDirectory();
        Issue issue = (Issue) order("2001", 2);
        issue.delete();
        assertFalse(dir.exists());
        assertEquals(0, issue.getProgress());
    }

    @Test
    public void r17_lastPageIsSavedAndReturned() throws Exception {
        order("2001", 7);
        BookmarkStore.saveLastPage("2001", 3);
        IssueCache.getInstance().init(app);
        assertEquals(3, IssueCache.getInstance().getIssue("2001").getBookmark().getPage());
        await(() -> {
            try {
                return ((Issue) order("2001", 6)).getBookmark().getPage() == 3;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void r19_xformDataIsFetchedAndStored() throws Exception {
        Issue issue = (Issue) order("2001", 7);
        issue.fetchXFormData();
        await(() -> {
            IssueCache.getInstance().loadIssuesFromDatabase();
            Issue stored = IssueCache.getInstance().getIssue("2001");
            return stored.getXFormHotspots().size() == 7 && stored.getXFormArticles().size() == 3
                    && stored.getXFormCategories().size() == 2;
        });
        assertEquals("Tuning the 50cc engine", IssueCache.getInstance().getIssue("2001").getXFormArticle("a1").getTitle());
    }

    @Test
    public void databaseRoundTrip() throws Exception {
        Issue issue = (Issue) order("2001", 7);
        IssueCache.getInstance().init(app);
        Issue stored = IssueCache.getInstance().getIssue("2001");
        assertEquals(issue.getName(), stored.getName());
        assertEquals(issue.getPublishDate(), stored.getPublishDate());
        assertEquals(300, stored.getPageWidth());
        assertEquals(issue.getShareUrl(), stored.getShareUrl());
        assertTrue(stored.getShareUrl().contains("web/share.html?issue=2001"));
        assertEquals(3, stored.getDynamicContent().size());
    }
}
