/*
 * A single shared instance watches the PurchaseFlow it starts and rebroadcasts to its own
 * observers. The activity must be attached before a paid purchase, because start hands the current
 * activity to launch; onActivityStop clears it. Only one flow is tracked: starting another
 * replaces flow and flowMagazine, and update ignores any other observable. For each result of the
 * tracked flow, observers first get an UnlockEvent when one applies, then the result itself.
 */
package unnamed;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Starts purchases for the attached activity. Free magazines are unlocked by the store server;
 * paid magazines and subscriptions go through a PurchaseFlow. Observers receive an UnlockEvent
 * for whatever became readable, and every PurchaseResult of the running flow.
 */
public final class PurchaseManager extends Observable implements Observer {
    private static final PurchaseManager INSTANCE = new PurchaseManager();

    private Activity activity;
    private PurchaseFlow flow;
    private Magazine flowMagazine;

    public static PurchaseManager getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void onActivityStop() {
        this.activity = null;
    }

    public void purchaseMagazine(final Magazine magazine) {
        // Free issues skip Google Play; only a TRUE answer from the server emits an unlock, while
        // false or null emit nothing.
        if (magazine.isFree()) {
            ValnomexApi.unlockFreeIssue(new Callback2<Boolean>() {
                @Override
                public void onResult(Boolean unlocked) {
                    if (Boolean.TRUE.equals(unlocked)) {
                        emit(new UnlockEvent(UnlockEvent.Type.FreeIssueUnlocked, magazine));
                    }
                }
            }, magazine.getId());
            return;
        }
        start(new PurchaseFlow(magazine), magazine);
    }

    public void purchaseSubscription(Subscription subscription) {
        // A subscription has no magazine, so its unlock event carries null.
        start(new PurchaseFlow(subscription), null);
    }

    private void start(PurchaseFlow purchaseFlow, Magazine magazine) {
        flow = purchaseFlow;
        flowMagazine = magazine;
        // Registers before launch, so the results the flow reports from launch on reach update.
        purchaseFlow.addObserver(this);
        purchaseFlow.launch(activity);
    }

    /**
     * Sends the receipts of the purchases Google Play holds to the server; each one it accepts
     * unlocks its products.
     */
    public void checkPending(Activity activity) {
        BillingManager.getInstance().queryPurchases(new PurchaseListCallback() {
            @Override
            public void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    // Skips purchases still pending payment and those already acknowledged,
                    // leaving the bought ones that are not yet confirmed.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
                        continue;
                    }
                    // A pending purchase has no order nonce of this session; its purchase time is
                    // sent in the nonce's place.
                    ReceiptVerifier.verify(new Callback2<ReceiptVerifier.VerifiedReceipt>() {
                        @Override
                        public void onResult(ReceiptVerifier.VerifiedReceipt receipt) {
                            // Emits only for a non-null receipt, and with no magazine attached,
                            // since the receipt may unlock any products.
                            if (receipt != null) {
                                emit(new UnlockEvent(UnlockEvent.Type.PendingProductsUnlocked, null));
                            }
                        }
                    }, purchase.getOriginalJson(), purchase.getSignature(), purchase.getPurchaseTime());
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable != flow || !(data instanceof PurchaseResult)) {
            return;
        }
        // Decided from the flow's type, not from flowMagazine, to choose between the issue and
        // subscription events.
        boolean magazinePurchase = flow.purchaseType == PurchaseFlow.PurchaseType.MagazinePurchase;
        switch (((PurchaseResult) data).getStatus()) {
            case ProductBought:
                emit(new UnlockEvent(magazinePurchase ? UnlockEvent.Type.PayedIssueUnlocked
                        : UnlockEvent.Type.PayedSubscriptionUnlocked, flowMagazine));
                break;
            case ErrorAlreadyOwned:
                emit(new UnlockEvent(UnlockEvent.Type.IssueAlreadyUnlocked, flowMagazine));
                break;
            default:
                break;
        }
        // The PurchaseResult itself follows every status, errors included, so observers see
        // failures too.
        emit(data);
    }

    private void emit(Object event) {
        // Observable notifies only after setChanged, so each emit calls it first.
        setChanged();
        notifyObservers(event);
    }
}
