package unnamed;

/**
 * Called by the IssueCache if fetching an issue
 * from the server failed.
 * This callback will perform a cache lookup
 */
public class CacheLookupCallback implements Callback2<String>
{
	private final IssueOrderTask task;

	public CacheLookupCallback(IssueOrderTask task) {
		this.task = task;
	}

	@Override
	public void onResult(String errMsg)
	{
		// Consulted only after the server fetch failed.
		Issue issue = task.cache.issues.get(task.issueId);

		if(issue != null) task.callback.onIssue(issue);
		else if(task.fallback != null) task.fallback.onResult(errMsg);
	}
}
