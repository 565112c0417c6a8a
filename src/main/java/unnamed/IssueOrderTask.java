/*
 * Runs one issue order on a thread, choosing by orderType which of cache lookup, server fetch and
 * template creation to try, and in what order. Server failures go to small callback objects that
 * hold this task and read its cache, issueId, magazine, callback and fallback fields.
 */
package unnamed;

import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.Locale;

/**
 * Sub-task executed by the IssueCache
 */
public class IssueOrderTask implements Runnable
{
	public final IssueCache     cache;
	public final int            orderType;
	public final String         issueId;
	public final Magazine       magazine;
	public final IssueCallback  callback;
	public final Callback2<String> fallback;

	public IssueOrderTask(IssueCache cache, int orderType, String issueId, Magazine magazine, IssueCallback callback, Callback2<String> fallback)
	{
		this.cache = cache;
		this.orderType = orderType;
		this.issueId = issueId;
		this.magazine = magazine;
		this.callback = callback;
		this.fallback = fallback;
	}

	@Override
	public void run()
	{
		Issue issue;

		// 1 cache only, 0 cache then template, 2 and 3 cache then server, 4 and 5 server then
		// cache, 6 server only, 7 server then cache on an empty error; 0, 3 and 5 end with a
		// template, the rest with fallback.
		switch (orderType)
		{
			case 1:
				issue = cache.issues.get(issueId);
				if (issue != null) callback.onIssue(issue);
				else if (fallback != null) fallback.onResult(null);
				break;

			case 0:
				issue = cache.issues.get(issueId);
				if(issue == null) issue = cache.createIssue(magazine);
				callback.onIssue(issue);
				break;

			case 3:
				issue = cache.issues.get(issueId);
				if(issue != null) callback.onIssue(issue);
				else cache.fetchIssueFromServer(issueId, callback, new OrderFetchCallback(this));
				break;

			case 5:
				cache.fetchIssueFromServer(issueId, callback, new TemplateCallback(this));
				break;

			case 2:
				issue = cache.issues.get(issueId);
				if(issue != null) callback.onIssue(issue);
				else cache.fetchIssueFromServer(issueId, callback, fallback);
				break;

			case 4:
				cache.fetchIssueFromServer(issueId, callback, new CacheLookupCallback(this));
				break;

			case 6:
				cache.fetchIssueFromServer(issueId, callback, fallback);
				break;

			case 7:
				cache.fetchIssueFromServer(issueId, callback, new FallbackCallback(this));
				break;

			default:
				Logger.error("Faulty IssueGetOrder! (" + orderType + ")");
				ErrorReporter.getInstance().recordException(new Exception(String.format(Locale.UK, "Invalid getIssueOrder %d", orderType)));

				break;
		}
	}
}
