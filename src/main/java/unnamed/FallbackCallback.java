package unnamed;

import android.text.TextUtils;

/**
 * Called by the IssueCache if fetching an issue
 * from the server failed.
 * Performs a lookup against the cache only if the error message is empty,
 * otherwise passes the error on
 */
public class FallbackCallback implements Callback2<String>
{
	private final IssueOrderTask task;

	public FallbackCallback(IssueOrderTask task) {
		this.task = task;
	}

	@Override
	public void onResult(String errMsg)
	{
		// A non-empty error goes straight to the fallback without a cache lookup.
		if(TextUtils.isEmpty(errMsg))
		{
			Issue issue = task.cache.issues.get(task.issueId);
			if(issue != null)
			{
				task.callback.onIssue(issue);
				return;
			}
		}

		// Also reached after an empty error with a cache miss, so the fallback can receive null or
		// "".
		if(task.fallback != null) task.fallback.onResult(errMsg);
	}
}
