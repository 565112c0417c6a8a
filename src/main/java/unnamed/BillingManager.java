/*
 * Keeps one Play Billing client for the app and turns its callbacks into calls on a single pending
 * BillingListener. connect builds and connects the client, launchPurchaseFlow looks the product up
 * and opens the purchase screen, and the purchase's outcome later arrives in onPurchasesUpdated,
 * which hands it to the stored listener once. queryPurchases reports the purchases held, or an
 * empty list when not connected. release ends the connection and drops the listener, after which
 * connect must run again before a launch.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.valnomex.whitelabel.managers.inappbilling.util.IabPurchase;

import java.util.Collections;
import java.util.List;

/**
 * The connection to Google Play Billing. One purchase runs at a time; its listener hears how the
 * launch and the purchase ended.
 */
public final class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingManager";
    private static final BillingManager INSTANCE = new BillingManager();

    private BillingClient billingClient;
    /**
     * The listener of the purchase in progress; a new launch replaces it, and onPurchasesUpdated
     * and release clear it.
     */
    private BillingListener listener;

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets up the client once; later calls reconnect a client that lost its connection.
     */
    public void connect(Context context) {
        if (billingClient == null) {
            // The application context is kept, not the one passed in.
            billingClient = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        if (!billingClient.isReady()) {
            // The outcome of the connection is only logged, in onBillingSetupFinished.
            billingClient.startConnection(this);
        }
    }

    public void release() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        listener = null;
    }

    /**
     * True once connect has set up the client and until release.
     */
    public boolean isReady() {
        return billingClient != null;
    }

    /**
     * Looks the product up in Google Play and opens its purchase screen. Every failure on the way
     * reaches the listener's onBillingResult.
     */
    public void launchPurchaseFlow(final Activity activity, String productId, final BillingListener billingListener) {
        // Stored before the query so that the purchase outcome in onPurchasesUpdated can reach it.
        listener = billingListener;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // Requires connect to have built the client; after release billingClient is null.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetails) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetails == null || skuDetails.isEmpty()) {
                // A failed query or an unknown product ends here with the query's result.
                billingListener.onBillingResult(billingResult);
                return;
            }
            SkuDetails details = skuDetails.get(0);
            BillingResult launch = billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(details).build());
            // OK means only that the screen opened; the purchase itself comes back through
            // onPurchasesUpdated.
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                billingListener.onBillingResult(launch);
            }
        });
    }

    /**
     * Hands the purchases Google Play holds to the callback; an empty list while not connected.
     */
    public void queryPurchases(final PurchaseListCallback callback) {
        if (billingClient == null || !billingClient.isReady()) {
            // Posted to the main thread instead of called directly, so the callback runs later in
            // both branches.
            MainThreadPoster.post(TAG, new EmptyPurchaseListTask(callback), 0);
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, callback::onPurchasesResult);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Taking and clearing the listener first delivers each outcome once; updates with no
        // pending launch are dropped.
        BillingListener current = listener;
        listener = null;
        if (current == null) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            current.onCancel();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            // Only the first purchase in the list is passed on.
            current.onPurchaseResult(billingResult, new IabPurchase(purchases.get(0)));
        } else {
            // Any other code, or OK without purchases, is reported as a plain billing result.
            current.onBillingResult(billingResult);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Logger.d(TAG, "Billing setup finished: " + billingResult.getResponseCode());
    }

    @Override
    public void onBillingServiceDisconnected() {
        Logger.d(TAG, "Billing service disconnected");
    }

    /**
     * What a purchase launch reports back.
     */
    public interface BillingListener {
        void onBillingResult(BillingResult billingResult);

        void onCancel();

        void onPurchaseResult(BillingResult result, IabPurchase iabPurchase);
    }
}
