package com.valnomex.whitelabel.managers.inappbilling.util;

import com.android.billingclient.api.Purchase;

/**
 * A Google Play purchase as the receipt check needs it: the signed JSON and its signature.
 */
public class IabPurchase {
    public final Purchase purchase;

    public IabPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getSignature() {
        return purchase.getSignature();
    }
}
