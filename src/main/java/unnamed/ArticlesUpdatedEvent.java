package unnamed;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

import java.util.List;

/**
 * Sent to an issue's observers when its text-mode articles have been fetched.
 */
public class ArticlesUpdatedEvent {
    private final String mIssueId;
    public final List<XFormArticle> articles;

    public ArticlesUpdatedEvent(String issueId, List<XFormArticle> articles) {
        mIssueId = issueId;
        this.articles = articles;
    }

    public String getIssueId() {
        return mIssueId;
    }
}
