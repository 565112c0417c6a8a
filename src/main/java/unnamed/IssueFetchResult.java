/*
 * Exposes FetchResult's data, which here is an Issue, through an issue-specific getter.
 */
package unnamed;

/**
 * The answer of magazine/findById.
 */
public class IssueFetchResult extends FetchResult<Issue> {
    public IssueFetchResult(int status) {
        super(status);
    }

    public Issue getIssue() {
        return getData();
    }
}
