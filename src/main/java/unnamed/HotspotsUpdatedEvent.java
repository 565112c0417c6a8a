package unnamed;

import java.util.List;

/**
 * Sent to an issue's observers when its hotspots have been fetched.
 */
public class HotspotsUpdatedEvent {
    private final String mIssueId;
    private final List<ArticleLink> mHotspots;

    public HotspotsUpdatedEvent(String issueId, List<ArticleLink> hotspots) {
        mIssueId = issueId;
        mHotspots = hotspots;
    }

    public String getIssueId() {
        return mIssueId;
    }

    public List<ArticleLink> getHotspots() {
        return mHotspots;
    }
}
