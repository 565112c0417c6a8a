package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a Google Play receipt to the store server (purchase/androidCheckoutOrder) and answers
 * the verified receipt, or null when the server refused it or could not be reached.
 */
public final class ReceiptVerifier {
    private ReceiptVerifier() {
    }

    public static void verify(final Callback2<VerifiedReceipt> onComplete, String signedData, String signature, Long nonce) {
        ValnomexApi.verifyPurchase(new Callback2<String>() {
            @Override
            public void onResult(String jsonStr) {
                VerifiedReceipt receipt = null;
                try {
                    if (jsonStr != null && new JSONObject(jsonStr).optInt("code") == 100) {
                        receipt = new VerifiedReceipt(jsonStr);
                    }
                } catch (JSONException e) {
                    Logger.warn(e);
                }
                onComplete.onResult(receipt);
            }
        }, signedData, signature, nonce);
    }

    /**
     * The server's answer to an accepted receipt.
     */
    public static final class VerifiedReceipt {
        public final String json;

        public VerifiedReceipt(String json) {
            this.json = json;
        }
    }
}
