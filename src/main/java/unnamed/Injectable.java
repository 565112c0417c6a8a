package unnamed;

/**
 * Binds its view fields from a ViewFinder each time the views change.
 */
public interface Injectable {
    void bindViews(ViewFinder finder);
}
