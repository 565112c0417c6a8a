package unnamed;

import org.json.JSONObject;

/**
 * The answer of purchase/androidCreateOrder: the order's nonce, or a code (102 and 103: already
 * owned), read from the JSON answer itself.
 */
public class NonceResponse extends ApiResult<Void> {
    private Long mNonce;

    public NonceResponse(int status) {
        super(status);
    }

    public NonceResponse(JSONObject json) {
        super(json.optInt("code"));
        JSONObject data = json.optJSONObject("data");
        if (data != null && data.has("nonce")) {
            mNonce = data.optLong("nonce");
        }
    }

    public Long getNonce() {
        return mNonce;
    }

    public int getCode() {
        return getStatus();
    }
}
