package unnamed;

/**
 * Sent to an issue's observers: its state changed, or one of its page files arrived.
 */
public class IssueEvent {
    /**
     * State: no file; Page: a page's overlay or pdf; Thumbnail: a page's thumbnail.
     */
    public enum Type { State, Page, Thumbnail }

    private final Issue mIssue;
    private final Type mType;
    private final Integer mPageIndex;

    public IssueEvent(Issue issue) {
        this(issue, -1, null);
    }

    /**
     * @param pageIndex zero-based index from the file name, -1 when it could not be read
     * @param prefix    the file name's prefix ("overlay", "pdf", "thumbnail"), or null
     */
    public IssueEvent(Issue issue, int pageIndex, String prefix) {
        mIssue = issue;
        mPageIndex = pageIndex < 0 ? null : pageIndex;
        if (prefix == null || mPageIndex == null)
            mType = Type.State;
        else
            mType = prefix.equals("thumbnail") ? Type.Thumbnail : Type.Page;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Null for a state event.
     */
    public Integer getPageIndex() {
        return mPageIndex;
    }
}
