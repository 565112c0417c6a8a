package unnamed;

/**
 * A FetchResult as the store and settings calls read it.
 */
public class ApiResult<T> extends FetchResult<T> {
    public ApiResult(int status) {
        super(status);
    }

    public boolean isSuccessful() {
        return isSuccess();
    }
}
