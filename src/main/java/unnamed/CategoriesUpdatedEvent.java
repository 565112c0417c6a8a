package unnamed;

import java.util.List;

/**
 * Sent to an issue's observers when its article categories have been fetched.
 */
public class CategoriesUpdatedEvent {
    public final String issueId;
    public final List<Section> categories;

    public CategoriesUpdatedEvent(String issueId, List<Section> categories) {
        this.issueId = issueId;
        this.categories = categories;
    }
}
