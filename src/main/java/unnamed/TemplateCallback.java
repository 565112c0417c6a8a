package unnamed;

/**
 * Called by the IssueCache if fetching an issue
 * from the server failed.
 * This callback will check against the cache
 * and provide a template as a failsafe
 */
public class TemplateCallback implements Callback2<String>
{
	private final IssueOrderTask task;

	public TemplateCallback(IssueOrderTask task) {
		this.task = task;
	}

	/**
	 * errMsg is ignored. The callback always receives an issue, cached or newly created.
	 */
	@Override
	public void onResult(String errMsg)
	{
		Issue issue = task.cache.issues.get(task.issueId);
		if(issue == null) {
			// Adds the template to the cache, so later cache lookups find it.
			issue = task.cache.createIssue(task.magazine);
		}

		task.callback.onIssue(issue);
	}
}
