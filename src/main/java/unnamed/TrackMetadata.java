package unnamed;

/**
 * Metadata stored with a tracked entry.
 */
public class TrackMetadata {
}
