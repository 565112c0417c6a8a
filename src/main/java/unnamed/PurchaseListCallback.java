package unnamed;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the purchases Google Play holds for this user.
 */
public interface PurchaseListCallback {
    void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases);
}
