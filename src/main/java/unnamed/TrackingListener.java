package unnamed;

/**
 * Callbacks for the stages of a tracked operation.
 */
public interface TrackingListener {
    void onStart(TrackingEvent event);

    void onSuccess(TrackingEvent event);

    void onFailure(TrackingEvent event);

    void onReset();

    void onCancel(TrackingEvent event);

    void onProgress(TrackingEvent event);

    void onUpdate(TrackingEvent event);

    void onComplete(TrackingEvent event);
}
