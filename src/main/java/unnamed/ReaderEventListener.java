package unnamed;

/**
 * Callbacks from a reader: zoom, page start and end, close, errors and other events.
 */
public interface ReaderEventListener {
    void onZoomChanged(int zoom);

    void onPageStart(int page);

    void onPageEnd(int page);

    void onClose();

    void onError(int code);

    void onEvent(ReaderEvent event);

    void onReset();
}
