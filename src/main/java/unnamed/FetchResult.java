package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * The store's answer: code 100 with its data, or another code with an error message. The codes
 * below zero are made on this side: the request failed (ERROR), its answer did not parse
 * (INVALID_RESPONSE) or it was never sent (INVALID_INPUT); they carry no message.
 */
public class FetchResult<T> {
    public static final int SUCCESS = 100;
    public static final int ERROR = -1;
    public static final int INVALID_RESPONSE = -2;
    public static final int INVALID_INPUT = -3;

    @SerializedName("code")
    private int mStatus;

    @SerializedName("error")
    private String mError;

    @SerializedName("data")
    private T mData;

    public FetchResult(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isSuccess() {
        return mStatus == SUCCESS;
    }

    public T getData() {
        return mData;
    }

    public String getError() {
        return mError;
    }
}
