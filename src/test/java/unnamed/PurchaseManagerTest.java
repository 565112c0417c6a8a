/*
 * Drives PurchaseManager as an activity would, against the stub store server with no Play Store
 * available. setUp creates a guest account and waits for its credentials. It then connects billing
 * and attaches PurchaseManager to a Robolectric activity, and registers an observer that records
 * every event PurchaseManager notifies. Each test starts one purchase and waits until the recorded
 * events reach the expected state. tearDown removes the observer and releases billing, so a test's
 * singletons don't keep them for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** Purchases as MainActivity starts them: attach, connect billing, buy. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    /**
     * Events are kept in the order they are notified; last() reads the newest.
     */
    private final List<Object> events = new ArrayList<>();
    private final Observer observer = (o, event) -> events.add(event);
    private int port;

    @Before
    public void setUp() throws Exception {
        port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        StoreServer.start(port);
        LicenseManager.getInstance().createGuestAccount();
        // This waits up to about 10 seconds for the guest account's credentials before billing and
        // purchases are set up.
        await(() -> LicenseManager.getInstance().getCredentials() != null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance().connect(activity);
        PurchaseManager.getInstance().attach(activity);
        PurchaseManager.getInstance().addObserver(observer);
    }

    @After
    public void tearDown() {
        PurchaseManager.getInstance().deleteObserver(observer);
        BillingManager.getInstance().release();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This idles the looper before each sleep, so queued work runs even on the first check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Magazine magazine(String id) throws InterruptedException {
        AtomicReference<ApiResult<StoreObject>> store = new AtomicReference<>();
        // Each call fetches the store again, so isOwned shows the server's state at that moment.
        // j10 relies on this to see ownership after an unlock.
        ValnomexApi.fetchStore(store::set);
        await(() -> store.get() != null);
        for (Category c : store.get().getData().getCategories()) for (Magazine m : c.getMagazines()) if (m.getId().equals(id)) return m;
        // Null means the id is in none of the store's categories.
        return null;
    }

    private Object last() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private PurchaseResult.PurchaseStatus lastStatus() {
        // This is null when the newest event isn't a PurchaseResult, for example an UnlockEvent.
        return last() instanceof PurchaseResult ? ((PurchaseResult) last()).getStatus() : null;
    }

    @Test
    public void j10_freeIssueUnlocksAndIsOwnedAfterwards() throws Exception {
        assertFalse(magazine("2005").isOwned());
        PurchaseManager.getInstance().purchaseMagazine(magazine("2005"));
        // A free issue produces an UnlockEvent of type FreeIssueUnlocked for that magazine, and
        // the server then reports it as owned.
        await(() -> last() instanceof UnlockEvent);
        assertEquals(UnlockEvent.Type.FreeIssueUnlocked, ((UnlockEvent) last()).getType());
        assertEquals("2005", ((UnlockEvent) last()).getMagazine().getId());
        assertTrue(magazine("2005").isOwned());
    }

    @Test
    public void j10_paidIssueAsksANonceAndEndsUnpaidWithoutPlayStore() throws Exception {
        PurchaseManager.getInstance().purchaseMagazine(magazine("2003"));
        // At least two events must arrive. The first is ContactedGooglePlay and the last is
        // ErrorNetwork. No UnlockEvent may appear among them, and the issue stays unowned.
        await(() -> events.size() >= 2);
        assertEquals(PurchaseResult.PurchaseStatus.ContactedGooglePlay, ((PurchaseResult) events.get(0)).getStatus());
        assertEquals(PurchaseResult.PurchaseStatus.ErrorNetwork, lastStatus());
        for (Object event : events) assertFalse(event instanceof UnlockEvent);
        assertFalse(magazine("2003").isOwned());
    }

    @Test
    public void j10_ownedIssueAnswersAlreadyOwned() throws Exception {
        PurchaseManager.getInstance().purchaseMagazine(magazine("2001"));
        // For an issue the account already owns, the first event is an UnlockEvent of type
        // IssueAlreadyUnlocked. The run then ends with status ErrorAlreadyOwned.
        await(() -> lastStatus() == PurchaseResult.PurchaseStatus.ErrorAlreadyOwned);
        assertEquals(UnlockEvent.Type.IssueAlreadyUnlocked, ((UnlockEvent) events.get(0)).getType());
    }

    @Test
    public void j11_subscriptionEndsUnpaid() throws Exception {
        AtomicReference<ApiResult<StoreObject>> store = new AtomicReference<>();
        ValnomexApi.fetchStore(store::set);
        await(() -> store.get() != null);
        // This buys the first subscription listed under the store's buttons.
        PurchaseManager.getInstance().purchaseSubscription(store.get().getData().getButtons().getSubscriptions().get(0));
        await(() -> events.size() >= 2);
        assertEquals(PurchaseResult.PurchaseStatus.ErrorNetwork, lastStatus());
    }

    @Test
    public void j12_pendingCheckWithoutPlayStoreUnlocksNothing() throws Exception {
        PurchaseManager.getInstance().checkPending(null);
        // One idle of the main looper lets any posted work run; afterwards no event may have been
        // notified.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
