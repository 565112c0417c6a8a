/*
 * Runs one in-app purchase for a magazine or a subscription and reports each stage to its
 * Observable observers as a PurchaseResult. launch picks an activity and calls startFlow, which
 * needs a ready BillingManager. startFlow asks the server for a nonce, then opens the billing flow
 * with this object as the listener. BillingManager then calls back onBillingResult, onCancel or
 * onPurchaseResult, and a valid purchase's JSON and signature go to ReceiptVerifier together with
 * the stored nonce. Failures end the flow through dispose, which drops the activity and clears the
 * product keys that the constructors set on ErrorReporter.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.inappbilling.util.IabPurchase;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;

import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

public class PurchaseFlow extends Observable implements BillingManager.BillingListener {
    public static final String TAG = PurchaseFlow.class.getSimpleName();
    /**
     * Shared by every instance. Each call to getAndIncrement hands a flow a distinct request code,
     * starting at 1000, and this class only logs that code.
     */
    public static AtomicInteger requestCodes = new AtomicInteger(1000);
    /**
     * These keys are written to ErrorReporter by the constructors and cleared by dispose, so any
     * report recorded in between carries the product being bought.
     */
    private static final String KEY_PRODUCT_TYPE = "ProductType";
    private static final String KEY_AND_PRODUCT_ID = "AndroidProductId";
    private static final String KEY_SERVER_PRODUCT_ID = "ValnomexProductId";
    private static final String KEY_PRODUCT_NAME = "ProductName";
    public final PurchaseType purchaseType;
    public final String productId;
    public final String serverProductId;
    public final String productName;
    public final String issueId;
    /**
     * Set on the first call to launch, even when that call then fails for lack of an activity, so
     * each instance launches at most once.
     */
    public boolean launched;
    public int requestCode;
    public Activity activity;
    /**
     * Server-issued value that startFlow stores just before the billing flow opens;
     * onPurchaseResult later passes it with the receipt to ReceiptVerifier.
     */
    public long nonce;

    public PurchaseFlow(Magazine magazine) {
        this.productId = magazine.getAndroidProductId();
        this.serverProductId = magazine.getProductId();
        this.productName = magazine.getName();
        this.issueId = magazine.getId();
        this.purchaseType = PurchaseType.MagazinePurchase;

        // Tags error reports with this product until dispose clears the same keys.
        ErrorReporter.getInstance().setKey(KEY_PRODUCT_TYPE, "Magazine");
        ErrorReporter.getInstance().setKey(KEY_AND_PRODUCT_ID, this.productId);
        ErrorReporter.getInstance().setKey(KEY_SERVER_PRODUCT_ID, this.serverProductId);
        ErrorReporter.getInstance().setKey(KEY_PRODUCT_NAME, this.productName);
    }

    public PurchaseFlow(Subscription subscription) {
        this.productId = subscription.getAndroidProductId();
        this.serverProductId = subscription.getProductId();
        // Subscriptions have no issue, so issueId is null. For example, an amount of 12 gives the
        // product name "12 issue subscription".
        this.productName = subscription.getAmount() + " issue subscription";
        this.issueId = null;
        this.purchaseType = PurchaseType.SubscriptionPurchase;

        ErrorReporter.getInstance().setKey(KEY_PRODUCT_TYPE, "Subscription");
        ErrorReporter.getInstance().setKey(KEY_AND_PRODUCT_ID, this.productId);
        ErrorReporter.getInstance().setKey(KEY_SERVER_PRODUCT_ID, this.serverProductId);
        ErrorReporter.getInstance().setKey(KEY_PRODUCT_NAME, this.productName);
    }

    public final void dispose() {
        Logger.d(TAG, "dispose");
        // Releases the activity reference. dispose does not reset launched, so a disposed flow
        // still cannot be launched again.
        this.activity = null;
        ErrorReporter.getInstance().setKey(KEY_PRODUCT_TYPE, null);
        ErrorReporter.getInstance().setKey(KEY_AND_PRODUCT_ID, null);
        ErrorReporter.getInstance().setKey(KEY_SERVER_PRODUCT_ID, null);
        ErrorReporter.getInstance().setKey(KEY_PRODUCT_NAME, null);
    }

    public boolean launch(Activity activity) {
        String tag = TAG;
        Logger.d(tag, "Launching " + tag);
        if (this.launched) {
            Logger.d(tag, tag + " has already launched");
            return false;
        }
        this.launched = true;
        // A null argument falls back to MainApplication's current activity. launched is already
        // true at this point, so returning false below leaves this instance unable to launch.
        this.activity = (activity != null) ? activity : MainApplication.getCurrentActivity();

        if (this.activity == null) {
            Logger.w(tag, "Trying to launch purchase flow with a null activity");
            return false;
        }
        startFlow();
        return true;
    }

    /**
     * Records one exception. args are read as name/value pairs, an odd trailing element is
     * dropped, and with fewer than two args only the issue text is recorded. For example, ("x",
     * "a", "1", "b") records "PurchaseFlow: x [a: 1]".
     */
    public final void reportIssue(String issue, String... args) {
        if (args == null || args.length < 2) {
            ErrorReporter.getInstance().recordException(new Exception(String.format(Locale.UK, "%s: %s", TAG, issue)));
        } else {
            StringBuilder s = new StringBuilder();
            int l = (args.length % 2 == 0) ? args.length : args.length - 1;
            if (l < 2) {
                ErrorReporter.getInstance().recordException(new Exception(String.format(Locale.UK, "%s: %s", TAG, issue)));
                return;
            }
            for (int i = 0; i < l; i += 2) {
                s.append(String.format(Locale.UK, "%s: %s", args[i] == null ? "null" : args[i],
                        args[i + 1] == null ? "null" : args[i + 1]));
                // Puts a comma between pairs but not after the last pair, which starts at index l
                // - 2.
                if (i != l - 2) {
                    s.append(", ");
                }
            }
            ErrorReporter.getInstance().recordException(new Exception(String.format(Locale.UK, "%s: %s [%s]", TAG, issue, s.toString())));
        }
    }

    public final void notifyResult(PurchaseResult purchaseResult) {
        // Observable delivers only while its changed flag is set, and notifyObservers clears that
        // flag, so each result must set it again first.
        setChanged();
        super.notifyObservers(purchaseResult);
    }

    @Override
    public void onBillingResult(BillingResult billingResult) {
        // A null result is treated as a billing failure and ends the flow.
        if (billingResult == null) {
            notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorGooglePlay));
            dispose();
            return;
        }

        PurchaseResult result;
        // Listed codes map to either a network error or an unknown error. Any other code, such as
        // 7, returns without notifying observers or disposing.
        switch (billingResult.getResponseCode()) {
            case -1:
            case -3:
            case 0:
            case 2:
            case 3:
                result = new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorNetwork);
                break;
            case -2:
            case 1:
            case 4:
            case 5:
            case 6:
            case 8:
                if (!TextUtils.isEmpty(billingResult.getDebugMessage())) {
                    Logger.w(TAG, String.format(Locale.UK, "%d : %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                }
                // Passes the debug message as a single arg, so reportIssue records only the issue
                // text and not the message.
                reportIssue("Failed to purchase product", billingResult.getDebugMessage());
                result = new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorUnknown);
                break;
            default: // Nothing.
                return;
        }
        notifyResult(result);
        dispose();
    }

    @Override
    public void onCancel() {
        Logger.d(TAG, "Purchase canceled");
        notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorCanceled));
        dispose();
    }

    @Override
    public void onPurchaseResult(BillingResult result, IabPurchase iabPurchase) {
        if (iabPurchase == null) {
            Logger.w(TAG, "Purchase is NULL, ignoring brightleafRemoteVerify()");
            reportIssue("Purchase is null, receipt won't be sent to Brightleaf");
            notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorInvalidPurchase));
            dispose();
            return;
        }

        if (TextUtils.isEmpty(iabPurchase.getOriginalJson())) {
            Logger.w(TAG, "SignedData is EMPTY, ignoring brightleafRemoteVerify()");
            reportIssue("SignedData is somehow null, receipt won't be sent to Brightleaf");
            notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorInvalidPurchase));
            dispose();
            return;
        }

        if (TextUtils.isEmpty(iabPurchase.getSignature())) {
            Logger.w(TAG, "Signature is EMPTY, ignoring brightleafRemoteVerify()");
            reportIssue("Signature is somehow null, receipt won't be sent to Brightleaf");
            notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorInvalidPurchase));
            dispose();
            return;
        }

        // Observers learn that verification has started before the asynchronous ReceiptVerifier
        // call answers.
        notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.AboutToVerifyProduct));

        // Sends the purchase JSON, the signature and the nonce stored by startFlow, so that nonce
        // must be set before the billing flow opens.
        ReceiptVerifier.verify(new Callback2<ReceiptVerifier.VerifiedReceipt>() {
            @Override
            public void onResult(ReceiptVerifier.VerifiedReceipt verifiedReceipt) {
                Logger.d(TAG, "brightleafRemoteVerify()");
                // A non-null receipt means success. Only the failure branch disposes here.
                if (verifiedReceipt != null) {
                    notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ProductBought));
                } else {
                    notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorVerification));
                    dispose();
                }
            }
        }, iabPurchase.getOriginalJson(), iabPurchase.getSignature(), nonce);
    }

    public final void startFlow() {
        BillingManager billingManager = BillingManager.getInstance();
        // Without a ready BillingManager no nonce is requested; observers get ErrorUnknown and the
        // flow ends.
        if (!billingManager.isReady()) {
            Logger.w(TAG, "Trying to start flow when InAppBillingWrapper connection isn't ready");
            notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorUnknown));
            dispose();
            return;
        }

        Logger.d(TAG, "Starting flow");
        // Both purchase types follow the same path, and each constructor sets purchaseType.
        switch (purchaseType) {
            case MagazinePurchase:
            case SubscriptionPurchase: {
                Logger.d(TAG, "Creating Brightleaf nonce");
                // The server returns a nonce for serverProductId. Only a response that is
                // non-null, successful and carries a nonce goes on to billing.
                ValnomexApi.makeNonce(new Callback2<NonceResponse>() {
                    @Override
                    public void onResult(NonceResponse nonceResponse) {
                        if (nonceResponse != null && nonceResponse.isSuccessful() && nonceResponse.getNonce() != null) {
                            // The launch runs in a Runnable handed to MainThreadPoster with zero
                            // delay, not directly inside this callback.
                            MainThreadPoster.post("", new Runnable() {
                                @Override
                                public void run() {
                                    notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ContactedGooglePlay));
                                    try {
                                        // Stored before launchPurchaseFlow so that
                                        // onPurchaseResult can pass it to ReceiptVerifier.
                                        nonce = nonceResponse.getNonce();
                                        requestCode = requestCodes.getAndIncrement();
                                        Logger.d(TAG, String.format(Locale.UK, "Launching PurchaseFlow[ProductId: %s, RequestCode: %d, Nonce: %d]",
                                                productId, requestCode, nonce));
                                        BillingManager.getInstance().launchPurchaseFlow(activity, productId, PurchaseFlow.this);
                                    } catch (Exception e) {
                                        Logger.e(TAG, e);
                                        ErrorReporter.getInstance().recordException(e);
                                        notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorUnknown));
                                        dispose();
                                    }
                                }
                            }, 0L);
                        } else {
                            int code;
                            // A missing response is logged and reported as code -1.
                            if (nonceResponse == null) {
                                code = -1;
                            } else {
                                code = nonceResponse.getCode();
                            }

                            Logger.w(TAG, "Failed creating nonce, Code: " + code);
                            // Codes 102 and 103 map to ErrorAlreadyOwned. Every other code,
                            // including -1, maps to ErrorInvalidNonce.
                            switch (code) {
                                case 102:
                                case 103: {
                                    notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorAlreadyOwned));
                                    break;
                                }
                                default: {
                                    notifyResult(new PurchaseResult(PurchaseResult.PurchaseStatus.ErrorInvalidNonce));
                                }
                            }
                            // For example, code 102 records "PurchaseFlow: Failed to create nonce
                            // [Code: 102]".
                            reportIssue("Failed to create nonce", "Code", String.valueOf(code));
                            dispose();
                        }
                    }
                }, serverProductId);
                break;
            }
        }
    }

    public enum PurchaseType {
        MagazinePurchase, SubscriptionPurchase
    }
}
