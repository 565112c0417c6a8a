package unnamed;

/**
 * Called by the IssueCache if fetching an issue
 * from the server failed.
 * This callback will always provide a template issue
 */
public class OrderFetchCallback implements Callback2<String>
{
	/**
	 * Holds the originating task for its callback, cache and magazine.
	 */
	private final IssueOrderTask task;

	public OrderFetchCallback(IssueOrderTask task) {
		this.task = task;
	}

	/**
	 * errMsg is ignored. A template is always delivered and added to the cache.
	 */
	@Override
	public void onResult(String errMsg)
	{
		// Create a template instead
		task.callback.onIssue(task.cache.createIssue(task.magazine));
	}
}
