package unnamed;

/**
 * Something that CancelableGroup can cancel.
 */
public interface Cancelable {
    void cancel();
}
