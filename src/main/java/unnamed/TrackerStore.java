/*
 * Records tracked items by id with path, duration and metadata, and reports readiness.
 */
package unnamed;

public interface TrackerStore
{
    TrackRecord lookup(String id);

    public void track(String id, String path, long duration, TrackMetadata metaData);

    public boolean contains(String id);

    boolean isReady();
}
