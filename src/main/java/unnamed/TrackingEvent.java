package unnamed;

/**
 * An event passed to a TrackingListener.
 */
public class TrackingEvent {
}
