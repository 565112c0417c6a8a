/*
 * Completes a purchase query with no purchases: each run hands the callback an OK billing result
 * together with a new empty ArrayList.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Reports an empty purchase list to the callback.
 */
public final class EmptyPurchaseListTask implements Runnable {
	public final PurchaseListCallback callback;

	public EmptyPurchaseListTask(final PurchaseListCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.onPurchasesResult(com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(com.android.billingclient.api.BillingClient.BillingResponseCode.OK).build(), new ArrayList<>());
	}
}
