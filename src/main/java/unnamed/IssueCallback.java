package unnamed;

/**
 * Receives the issue that IssueCache ordered.
 */
public interface IssueCallback {
    void onIssue(Issue issue);
}
