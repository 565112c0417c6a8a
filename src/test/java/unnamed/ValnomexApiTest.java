/*
 * Calls each ValnomexApi endpoint against the stub store server and checks the parsed results.
 * These are: store and paged categories, both searches, xform data, issue lookup with ownership
 * and bookmarks, nonces and purchase verification, and the error status when the server is down.
 * setUp sets the uid header to null so that each test starts without an account. Tests that need
 * an account first create a guest and put its uid and token into RequestHeaders. The await helper
 * turns a callback call into a blocking one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.moped.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StoreServer;

/** Each ValnomexApi call the jobs use, over RequestHeaders, against the stub store server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValnomexApiTest {
    private int port;
    private String base;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RequestHeaders.init(context);
        RequestHeaders.put("X_VALNOMEX_UID", null);
        port = Uri.parse(context.getString(R.string.api_base_url)).getPort();
        // start returns the server's base URL. Tests use it to build the absolute URLs they
        // expect.
        base = StoreServer.start(port);
    }

    /**
     * The latch is counted down by the callback. The test fails if no answer arrives within 10
     * seconds, and otherwise gets the stored result.
     */
    private static <T> T await(Consumer<Callback2<T>> call) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        call.accept(r -> { result.set(r); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private static Magazine find(StoreObject store, String id) {
        for (Category c : store.getCategories()) for (Magazine m : c.getMagazines()) if (m.getId().equals(id)) return m;
        return null;
    }

    /** A new guest account, named in the headers as the licence manager does. */
    private void logInAsGuest() throws Exception {
        // The guest's uid and token are read from the "data" object of the answer.
        JSONObject guest = ValnomexApiTest.<JSONObject>await(ValnomexApi::fetchGuestAccount).getJSONObject("data");
        RequestHeaders.put("X_VALNOMEX_UID", guest.getString("uid"));
        RequestHeaders.put("X_VALNOMEX_TOKEN", guest.getString("token"));
    }

    @Test
    public void storeAndCategoryPages() throws Exception {
        StoreObject store = ValnomexApiTest.<ApiResult<StoreObject>>await(ValnomexApi::fetchStore).getData();
        // The stub data has 4 non-empty categories and 5 buttons. Issue 2001 is already owned and
        // 2002 is free.
        assertEquals(4, store.getNonEmptyCategories().size());
        assertEquals(5, store.getButtons().getButtonCount());
        assertTrue(find(store, "2001").isOwned());
        assertTrue(find(store, "2002").isFree());

        Category latest = store.getCategories().get(0);
        // The first category's next URL leads to a second page. That page starts with 2003 and has
        // no next URL.
        CategoryResult next = await(cb -> ValnomexApi.fetchCategory(latest.getNextUrl(), cb));
        assertEquals("2003", next.getCategory().getMagazines().get(0).getId());
        assertNull(next.getCategory().getNextUrl());
        // an answer that is no JSON
        assertEquals(FetchResult.INVALID_RESPONSE, ValnomexApiTest.<CategoryResult>await(cb -> ValnomexApi.fetchCategory("web/about.html", cb)).getStatus());
    }

    @Test
    public void searchAndIssueData() throws Exception {
        // Searching "tuning" gives one hit, on page 2.
        MagazineSearchResult hits = await(cb -> ValnomexApi.searchMagazine(cb, "tuning", 5));
        assertEquals(1, hits.getData().size());
        assertEquals(2, hits.getData().get(0).getPage());

        SearchInMagazineModel inside = ValnomexApiTest.<FetchResult<SearchInMagazineModel>>await(cb -> ValnomexApi.searchInMagazine(cb, "2001", "storage")).getData();
        // Pages inside a magazine come back as strings, here "3".
        assertEquals("3", inside.getPages().get(0).getPage());
        assertEquals("a2", inside.getTextModeArticles().get(0).getId());
        // An empty query is answered with INVALID_INPUT.
        assertEquals(FetchResult.INVALID_INPUT, ValnomexApiTest.<FetchResult<SearchInMagazineModel>>await(cb -> ValnomexApi.searchInMagazine(cb, "2001", "")).getStatus());

        AtomicReference<List<ArticleLink>> hotspots = new AtomicReference<>();
        AtomicReference<List<XFormArticle>> articles = new AtomicReference<>();
        AtomicReference<List<Section>> sections = new AtomicReference<>();
        // The three results arrive through separate callbacks, so the latch waits for all three.
        CountDownLatch three = new CountDownLatch(3);
        ValnomexApi.fetchXFormData(r -> { hotspots.set(r.getData()); three.countDown(); },
                r -> { articles.set(r.getData()); three.countDown(); },
                r -> { sections.set(r.getData()); three.countDown(); }, "2001");
        assertTrue(three.await(10, TimeUnit.SECONDS));
        assertEquals(7, hotspots.get().size());
        // The article's mp3 URL comes back absolute, built on the server's base URL.
        assertEquals(base + "files/audio/engine.mp3", articles.get().get(0).getMp3Url());
        assertEquals("Garage life", sections.get().get(1).getName());
    }

    @Test
    public void issuePagesAndBookmark() throws Exception {
        logInAsGuest();
        // The signed-in guest doesn't own 2002, and the lookup answers status 105.
        IssueFetchResult notOwned = await(cb -> ValnomexApi.findIssueById(cb, "2002", true, true));
        assertEquals(105, notOwned.getStatus());
        // Unlocking succeeds for the free issue 2002 and fails for 2003. Afterwards the store
        // lists 2002 as owned.
        assertTrue(ValnomexApiTest.<Boolean>await(cb -> ValnomexApi.unlockFreeIssue(cb, "2002")));
        assertFalse(ValnomexApiTest.<Boolean>await(cb -> ValnomexApi.unlockFreeIssue(cb, "2003")));
        assertTrue(find(ValnomexApiTest.<ApiResult<StoreObject>>await(ValnomexApi::fetchStore).getData(), "2002").isOwned());

        // postBookmark takes no callback, so the issue is fetched again until its bookmark shows
        // page 3 or 5 seconds have passed.
        ValnomexApi.postBookmark("2002", 3);
        long deadline = System.currentTimeMillis() + 5000;
        Issue issue;
        do {
            issue = ValnomexApiTest.<IssueFetchResult>await(cb -> ValnomexApi.findIssueById(cb, "2002", true, true)).getIssue();
        } while (issue.getBookmark().getPage() != 3 && System.currentTimeMillis() < deadline);
        assertEquals(3, issue.getBookmark().getPage());
        // After applyServiceUrls the download page paths are absolute. Index 2 maps to pdf_3.pdf,
        // so the file names count pages from 1.
        issue.applyServiceUrls();
        assertEquals(base + "files/issues/2002/pdf_3.pdf", issue.getDownloadPage(2).getPdfPath());
    }

    @Test
    public void purchasesAreRefused() throws Exception {
        logInAsGuest();
        // Asking a nonce for p2001 answers code 102, while p2003 succeeds.
        assertEquals(102, ValnomexApiTest.<NonceResponse>await(cb -> ValnomexApi.makeNonce(cb, "p2001")).getCode());
        NonceResponse order = await(cb -> ValnomexApi.makeNonce(cb, "p2003"));
        assertTrue(order.isSuccessful());
        // Verifying an empty receipt with a dummy signature answers code 108.
        String answer = await(cb -> ValnomexApi.verifyPurchase(cb, "{}", "signature", order.getNonce()));
        assertEquals(108, new JSONObject(answer).getInt("code"));
    }

    @Test
    public void serverDown() throws Exception {
        // With the server stopped the call still returns, with status ERROR. finally starts the
        // server again.
        StoreServer.stop(port);
        try {
            assertEquals(FetchResult.ERROR, ValnomexApiTest.<ApiResult<StoreObject>>await(ValnomexApi::fetchStore).getStatus());
        } finally {
            StoreServer.start(port);
        }
    }
}
