package unnamed;

/**
 * Keeps the page a reader left an issue at: with the cached issue, in the database, and on the
 * server for the account.
 */
public final class BookmarkStore {
    private BookmarkStore() {
    }

    public static void saveLastPage(String issueId, int page) {
        final Issue issue = IssueCache.getInstance().getIssue(issueId);
        if (issue != null) {
            issue.setBookmark(new Bookmark(page));
            IssueCache.getInstance().writeIssueToDatabase(issue);
        }
        ValnomexApi.postBookmark(issueId, page);
    }
}
