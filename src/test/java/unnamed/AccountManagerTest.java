/*
 * Checks the account settings and the licence check against the stub store server, recording the
 * events that observers receive in a list. await repeatedly sleeps and runs the main looper, where
 * the answers are delivered, until a condition holds or about 10 s have passed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** Settings (J21's policy values) and the licence check, against the stub store server. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    /** Runs the main looper, where the answers arrive, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // idle runs every pending main-looper task without advancing the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StoreServer.start(Uri.parse(app.getString(R.string.api_base_url)).getPort());
    }

    @Test
    public void j21_phonesHeldToPortraitTabletsFree() throws Exception {
        AccountManager.getInstance().addObserver((o, event) -> events.add(event));
        AccountManager.getInstance().refresh();
        await(() -> !events.isEmpty());
        assertEquals(1, ((LoadingEvent) events.get(0)).getType());
        OrientationPolicy policy = AccountManager.getInstance().getConfig(false).getOrientationPolicy();
        Context phone = RuntimeEnvironment.getApplication();
        assertTrue(policy.allowsPortrait(phone));
        assertFalse(policy.allowsLandscape(phone));
        // The qualifier changes the same context's configuration, so the policy, read again at
        // call time, now allows landscape.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertTrue(policy.allowsLandscape(phone));
    }

    @Test
    public void serverRefusesTheLicence() throws Exception {
        LicenseManager licenses = LicenseManager.getInstance();
        licenses.addObserver((o, event) -> events.add(((LicenseEvent) event).getType()));
        // a logged-in user: saving the session asks the server, which grants no licence
        licenses.saveSession(new Credentials("1001", "t-1001", Credentials.AccountType.User));
        // Waits for licence event type 1, which follows saving the session.
        await(() -> events.contains(1));
        licenses.checkLicense();
        // There is no positive condition to wait for, so about 1 s of looper runs gives any
        // licence answer time to arrive before its absence is asserted.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(licenses.isLicensed());
        assertFalse(events.contains(2));
    }
}
