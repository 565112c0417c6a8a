package unnamed;

/**
 * A single-result callback.
 */
public interface Callback2<T> {
    void onResult(T result);
}
