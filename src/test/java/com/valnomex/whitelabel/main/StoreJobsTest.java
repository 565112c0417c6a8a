/*
 * Drives the store screens in Robolectric against a local StoreServer on its default port. setUp
 * resets the account, store-fetch and licence singletons and the session headers. Static helpers
 * find views by text, tag, id or carried magazine, and until polls the main looper for a
 * condition. store opens the main screen directly and waits for the store to render. launch goes
 * through the launcher's permission prompt first and prints each screen's texts when screens is
 * set. Each test then works one store job end to end.
 */
package com.valnomex.whitelabel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cocosw.bottomsheet.BottomSheet;
import com.valnomex.whitelabel.SplashActivity_;
import com.valnomex.whitelabel.main.fragments.webviews.CacheWebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.main.fragments.webviews.popup.WebViewPopup;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.wl.moped.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;
import unnamed.AccountManager;
import unnamed.BillingManager;
import unnamed.Credentials;
import unnamed.GalleryFragment;
import unnamed.IssueCache;
import unnamed.LicenseManager;
import unnamed.RequestHeaders;
import unnamed.StoreFetchManager;
import unnamed.StoreListFragment;

/**
 * The store jobs as a user reaches them from the launcher and the main screen, against the stub
 * server. The screen is tall, so the whole store front is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class StoreJobsTest {

    @Before
    public void setUp() throws Exception {
        StoreServer.start(StoreServer.DEFAULT_PORT);
        // the app's singletons outlive a test in this JVM: each test starts from a fresh store and account
        StoreFetchManager.instance = null;
        AccountManager.instance = null;
        AccountManager.getInstance().init(RuntimeEnvironment.getApplication());
        LicenseManager.instance = null;
        // The uid and token headers are emptied as well, so no session from an earlier test rides
        // along on requests.
        RequestHeaders.put("X_VALNOMEX_UID", null);
        RequestHeaders.put("X_VALNOMEX_TOKEN", null);
    }

    /**
     * Tries up to 200 times, each advancing the main looper's clock by 50 ms and sleeping 50 ms of
     * real time so background threads also progress; about ten seconds in all, after which the
     * final assert fails the test.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The texts of the shown views, one a line. */
    static String texts(View view) {
        // Only VISIBLE views count, and an INVISIBLE or GONE view hides its whole subtree. A
        // TextView, buttons and edit fields included, gives its text plus a newline, and other
        // views recurse into their children in order.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        // The instanceof test in the loop condition lets a plain view fall through to an empty
        // string without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    static String texts(MainActivity_ activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown view of that id that carries the magazine. */
    static View issueView(View view, int id, String magazineId) {
        // A match needs both the view id and a Magazine tag under R.id.magazine_object with that
        // id; the search is depth first and returns the first hit in child order, or null.
        Object tag = view.getTag(R.id.magazine_object);
        if (view.getId() == id && tag instanceof Magazine && ((Magazine) tag).getId().equals(magazineId)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = issueView(((ViewGroup) view).getChildAt(i), id, magazineId);
            if (found != null) return found;
        }
        return null;
    }

    static View textView(View view, String text) {
        // Compares the whole text exactly, depth first, and returns null when no TextView carries
        // it.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Set by store and used later to save state or to cycle the main screen; launch builds its own
     * and leaves this untouched.
     */
    static ActivityController<MainActivity_> controller;

    static MainActivity_ store() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ activity = controller.get();
        // The store counts as rendered once this title from the server's data is on screen.
        until(() -> texts(activity).contains("Garage Guide Spring"));
        return activity;
    }

    /** Where launch() shows the screens it passes (AppStart sets it), or null. */
    static java.io.PrintStream screens;

    static void show(String screen, String texts) {
        // Prints only when screens was set, so ordinary test runs stay silent.
        if (screens != null) screens.println("== " + screen + "\n" + texts);
    }

    /** J2: the launcher asks for storage until it is granted, updates the library, verifies the licence and opens the store. */
    static MainActivity_ launch() throws InterruptedException {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The denial is delivered by hand, which makes the splash show its prompt.
        splash.onRequestPermissionsResult(1946, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("Moped"));
        show("Permission prompt", texts(prompt.getWindow().getDecorView()));
        // Storage is granted before the button is pressed and the granted result delivered, so
        // whatever the splash checks next finds it allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        splash.onRequestPermissionsResult(1946, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        until(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the splash's own intent, so any extras it set reach it.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
        // Both the store and a session are awaited, since licence verification may complete after
        // the store shows.
        until(() -> texts(main).contains("Garage Guide Spring") && LicenseManager.getInstance().getCredentials() != null);
        show("Store", texts(main));
        return main;
    }

    @Test
    public void launcherReachesTheStore() throws Exception {
        launch();
        assertEquals(2, AccountManager.getInstance().getPreferences().getInt("valnomex_lib_version", 0));
    }

    @Test
    public void storeFrontShowsButtonsCategoriesAndCovers() throws Exception {
        MainActivity_ activity = store();
        String texts = texts(activity);
        for (String text : new String[]{"About Moped", "Write to us", "Subscribe", "Latest issues", "Moped Monthly", "Scooter Weekly", "Read", "€1.99"}) {
            assertTrue(text, texts.contains(text));
        }
        assertFalse(texts.contains("Coming soon"));
        // a category shows one row of covers: 2007, only in "Latest issues" and third there, waits behind "more"
        assertNotNull(issueView(activity.getWindow().getDecorView(), R.id.issue_cover, "2004"));
        // Null means 2007 is not laid out on the front at all, not merely hidden.
        assertEquals(null, issueView(activity.getWindow().getDecorView(), R.id.issue_cover, "2007"));
        // the list's view made again, as the pager does for a page it let go, shows the store again
        FragmentManager pages = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
        Fragment list = pages.getFragments().get(0);
        // Detach then attach destroys and rebuilds the fragment's view while keeping the fragment,
        // with commitNow applying each step at once; the cover must come back in the new view.
        pages.beginTransaction().detach(list).commitNow();
        pages.beginTransaction().attach(list).commitNow();
        until(() -> issueView(activity.getWindow().getDecorView(), R.id.issue_cover, "2004") != null);
    }

    @Test
    public void storeComesFromTheKeptCopyWhenTheServerIsDown() throws Exception {
        // The first run fetches the store and keeps a copy, and with the server stopped the second
        // store call has only that copy to show.
        store().finish();
        StoreServer.stop(StoreServer.DEFAULT_PORT);
        try {
            // A fresh fetch manager, so the store cannot come from the first instance's memory.
            StoreFetchManager.instance = null;
            store();
        } finally {
            StoreServer.start(StoreServer.DEFAULT_PORT);
        }
    }

    @Test
    public void pullToRefreshAndLoginRefetchTheStore() throws Exception {
        MainActivity_ activity = store();
        View decor = activity.getWindow().getDecorView();
        SwipeRefreshLayout swipe = decor.findViewById(R.id.swipe_refresh_layout);
        // The spinner is switched on and onRefresh called directly, as a pull gesture would do;
        // the spinner turning off marks the refetch done.
        swipe.setRefreshing(true);
        ((StoreListFragment) activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0)).onRefresh();
        until(() -> !swipe.isRefreshing());
        // 2003 is for sale until its owner logs in; the licence event refetches the store
        assertNotNull(issueView(decor, R.id.issue_purchase_button, "2003"));
        // Saving a user session is what must refetch the store, turning 2003's purchase button
        // into a read button.
        LicenseManager.getInstance().saveSession(new Credentials("1001", "t-1001", Credentials.AccountType.User));
        until(() -> issueView(activity.getWindow().getDecorView(), R.id.issue_read_button, "2003") != null);
    }

    @Test
    public void moreOpensTheCategoryAndScrollingLoadsItsNextPage() throws Exception {
        MainActivity_ activity = store();
        activity.getWindow().getDecorView().findViewWithTag("latest").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The opened category is found by its fragment tag.
        GalleryFragment gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("CategoryFragment");
        assertEquals("Latest issues", gallery.titleView.getText().toString());
        // the first page holds three; showing the third loads next_url
        until(() -> gallery.adapter.getItemCount() == 5);
        // The wait needs both the spinner off and 2007 in the grid, since the reload fills the
        // grid again.
        gallery.onRefresh();
        until(() -> !gallery.refreshLayout.isRefreshing() && issueView(gallery.getView(), R.id.issue_cover, "2007") != null);
        // after the process is gone, the grid restored from its parcelled state still knows 2001 is owned
        Bundle state = new Bundle();
        // The saved state is written to a Parcel and read back from position 0, the same
        // flattening a killed process goes through; setDataPosition(0) rewinds before reading.
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MainActivity_ recreated = Robolectric.buildActivity(MainActivity_.class).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        GalleryFragment restored = (GalleryFragment) recreated.getSupportFragmentManager().findFragmentByTag("CategoryFragment");
        // Index 1 of the restored array holds 2001, and its owned flag must survive the parcel.
        assertEquals("2001", restored.magazines[1].getId());
        assertTrue(restored.magazines[1].isOwned());
        // Back pops the category, so no fragment with that tag is left.
        recreated.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, recreated.getSupportFragmentManager().findFragmentByTag("CategoryFragment"));
    }

    @Test
    public void tappingCoversReadsOwnedAndEnlargesOthers() throws Exception {
        MainActivity_ activity = store();
        View decor = activity.getWindow().getDecorView();
        // the settings are not loaded, so covers are not bought by a tap: 2003's cover enlarges
        issueView(decor, R.id.issue_cover, "2003").performClick();
        View expanded = activity.findViewById(R.id.expanded_cover);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        activity.onBackPressed();
        until(() -> expanded.getVisibility() == View.GONE);
        // a Back on the loading dialog cancels the read, even when the issue's answer comes later: the
        // server's one thread is held on an unfinished request until the dialog is cancelled
        Socket held = new Socket("127.0.0.1", StoreServer.DEFAULT_PORT);
        held.getOutputStream().write("GET /store/index HTTP/1.1\r\n".getBytes());
        // Gives the server time to accept the socket and start reading before the cover is tapped.
        Thread.sleep(200);
        issueView(decor, R.id.issue_cover, "2001").performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The blank line ends the held request and frees the server; reading one byte waits for
        // its reply, after which the issue's answer can arrive late.
        held.getOutputStream().write("Host: a\r\n\r\n".getBytes());
        held.getInputStream().read();
        held.close();
        // Up to 40 rounds, 50 ms apart (about two seconds), for any late activity start; none may
        // appear.
        for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        // J7: the owned 2001 opens in the reader at its first page
        issueView(decor, R.id.issue_cover, "2001").performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity_.class.getName(), reader.getComponent().getClassName());
        assertEquals("2001", reader.getStringExtra("reader_issue_id_extra_key"));
    }

    @Test
    public void downloadPauseAndDeleteAnIssue() throws Exception {
        MainActivity_ activity = store();
        View decor = activity.getWindow().getDecorView();
        issueView(decor, R.id.issue_more_button, "2001").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The issue may be absent from the cache until the download begins, so the null check
        // comes first in the wait.
        until(() -> IssueCache.getInstance().getIssue("2001") != null && IssueCache.getInstance().getIssue("2001").getProgress() == 12);
        // complete: the button asks to delete it
        issueView(decor, R.id.issue_more_button, "2001").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting brings the cached progress back to 0.
        until(() -> IssueCache.getInstance().getIssue("2001").getProgress() == 0);
        // download again from the long-press menu, and pause it there
        issueView(decor, R.id.issue_cover, "2001").performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Download", menu.getMenu().getItem(0).getTitle().toString());
        // The popup item click goes through the listener read from the shadow.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> IssueCache.getInstance().getIssue("2001").isDownloading());
        issueView(decor, R.id.issue_cover, "2001").performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Pause download", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Checked at once without waiting, so the pause must take effect inside the click.
        assertFalse(IssueCache.getInstance().getIssue("2001").isDownloading());
    }

    @Test
    public void storeButtonsAndBannerOpenTheirLinks() throws Exception {
        MainActivity_ activity = store();
        View decor = activity.getWindow().getDecorView();
        textView(decor, "About Moped").performClick();
        // Runs the posted fragment transaction before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment"));
        // cmd:login opens the login popup
        textView(decor, "Log in").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebViewPopup);
        // J15: the banner opens the header's link
        decor.findViewWithTag(StoreServer.start(StoreServer.DEFAULT_PORT) + "web/about.html").performClick();
        Intent banner = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
    }

    @Test
    public void logoLoadsTheSettingsAndTheAccountMenuActs() throws Exception {
        MainActivity_ activity = store();
        // The logo click loads the settings, awaited through the orientation they set.
        activity.findViewById(R.id.button_toolbar_logo).performClick();
        // J21: the settings allow phones portrait only
        until(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // reading 2001 starts its download into the storage folder; the menu offers to clear it
        issueView(activity.getWindow().getDecorView(), R.id.issue_cover, "2001").performClick();
        // getDir returns the app's private folder with "app_" before the name; the download lands
        // in a file named by the issue id.
        File stored = new File(activity.getDir("storage", 0), "2001");
        until(stored::exists);
        activity.findViewById(R.id.button_toolbar_account).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet);
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        // Lets the sheet lay out its entries before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        String entries = texts(sheet.getWindow().getDecorView());
        for (String entry : new String[]{"My account", "Log out", "Help", "Clear local data", "Feedback"}) {
            assertTrue(entries, entries.contains(entry));
        }
        // Entries are shown by title, so no mailto link may appear as a label.
        assertFalse(entries, entries.contains("mailto:"));
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Item 3 must be the clear-data entry: confirming its dialog has to remove the stored
        // download.
        grid.performItemClick(null, 3, 3);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !stored.exists());
        // "Log out" is a cmd: link: the session ends and a guest account takes its place
        activity.findViewById(R.id.button_toolbar_account).performClick();
        // Waits for a new sheet, since the latest dialog can still be the one opened before.
        until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog() != sheet);
        Dialog logout = ShadowDialog.getLatestDialog();
        ((GridView) logout.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview)).performItemClick(null, 1, 1);
        // The wait ends once a session, the guest one, is present.
        until(() -> LicenseManager.getInstance().getCredentials() != null);
        // "My account" is not to be pre-cached: a WebViewFragment fetches it with the session's headers
        activity.findViewById(R.id.button_toolbar_account).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet && ShadowDialog.getLatestDialog() != logout);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview)).performItemClick(null, 0, 0);
        // Runs the posted transaction before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment account = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        assertFalse(account instanceof CacheWebViewFragment);
        // The page is loaded as data with a base URL once fetched, so the wait reads the shadow's
        // last such call, whose body must hold the account page's text.
        until(() -> shadowOf(account.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(account.webView).getLastLoadDataWithBaseURL().data.contains("My account"));
        // J22: closing the main screen releases billing
        assertTrue(BillingManager.getInstance().isReady());
        // finish followed by pause, stop and destroy runs the teardown in which billing must be
        // released.
        activity.finish();
        controller.pause().stop().destroy();
        assertFalse(BillingManager.getInstance().isReady());
    }

    @Test
    public void searchFindsPagesAndAnEmptySearchSaysSo() throws Exception {
        MainActivity_ activity = store();
        activity.findViewById(R.id.button_toolbar_search).performClick();
        ViewPager pager = activity.findViewById(R.id.viewpager_main);
        // Search is the pager's page at index 1.
        assertEquals(1, pager.getCurrentItem());
        // An empty query must bring up the empty view.
        activity.findViewById(R.id.search_button).performClick();
        until(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.search_text_field)).setText("engine");
        activity.findViewById(R.id.search_button).performClick();
        // The results page is the empty view's parent, so the cover and hit text are looked for
        // within it only.
        View page = (View) activity.findViewById(R.id.empty_view).getParent();
        until(() -> issueView(page, R.id.issue_cover, "2001") != null);
        assertTrue(texts(page).contains("Engine tuning"));
        issueView(page, R.id.issue_cover, "2001").performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The reader intent must carry bookmark 2 for the tapped hit.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("reader_bookmark_extra_key", 0));
        activity.findViewById(R.id.button_toolbar_library).performClick();
        // The library button returns the pager to index 0.
        assertEquals(0, pager.getCurrentItem());
    }
}
