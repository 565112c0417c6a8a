package unnamed;

import java.util.List;

/**
 * An issue as the old valnomex.db kept it, turned into an Issue by IssueCache.storeLegacyIssue.
 */
public class LegacyIssue {
    public String id;
    public String name;
    public int endPage;
    /**
     * The page being read, one-based.
     */
    public int bookmark;
    public int pageWidth;
    public int pageHeight;
    public List<DynamicContentData> dynamicContent;
}
