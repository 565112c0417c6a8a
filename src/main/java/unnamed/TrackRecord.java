package unnamed;

/**
 * An entry that a TrackerStore looks up by id.
 */
public class TrackRecord {
}
