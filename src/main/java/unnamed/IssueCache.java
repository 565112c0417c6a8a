/*
 * Keeps known issues in an in-memory map keyed by issue id, backed by an SQLite "issue" table, and
 * hands issues to callers through order codes that combine cache lookup, server fetch and template
 * creation. init must run first: it creates the database helper, fills the map from the table and
 * starts deleting files of stale issues. Server results pass through mergeIssue, which updates the
 * map and writes the row, so later cache lookups see them. The shared lock is held around loading,
 * saving, merging, writing and clearing.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class IssueCache
{
    /**
     * Created lazily by getInstance without calling init, so issues and dbHelper stay null until
     * init runs.
     */
    public static IssueCache instance;
	/**
	 * Held while loading, saving, merging, writing and clearing, so those steps do not interleave
	 * with each other.
	 */
	public final    Object                   lock = new Object();
	/**
	 * Keyed by issue id; null until loadIssuesFromDatabase replaces it with a freshly filled map.
	 */
	public          HashMap<String, Issue>   issues;
	public          IssueDatabaseHelper      dbHelper;

	public static IssueCache getInstance()
	{
		if (instance == null)
		{
			instance = new IssueCache();
		}
		return instance;
	}


	/**
	 * Shows the progress dialog on the calling thread, then deletes on an AsyncTask executor; the
	 * outer lock only covers this setup, and the runnable takes the lock again when it runs.
	 */
	public void clearLocalData(final BaseActivity activity)
	{
		synchronized (lock)
		{
			String progressTitle = activity.getString(R.string.clear_local_data_progress_title);

			activity.showProgressDialogSimple(progressTitle, null);

			AsyncTask.execute(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (lock)
					{
						// Any exception stops the remaining steps, including the database wipe,
						// and is swallowed; finally still dismisses the dialog.
						try
						{
							// delete all issue files
							if (issues != null && !issues.isEmpty())
							{
								// c counts every entry, null ones too, so with 3 entries the
								// descriptions are formatted with (1, 3), (2, 3), (3, 3) even when
								// one entry is skipped.
								int c = 0;
								int size = issues.size();
								for (Issue issue : issues.values())
								{
									c++;
									if(issue == null) continue;

									String progressDescription = String.format(Locale.UK, activity.getString(R.string.clear_local_data_progress_description), c, size);

									activity.showProgressDialogSimple(null, progressDescription);

									// Each pass deletes the issue's own data and also wipes the
									// private "storage" directory, then recreates it empty.
									issue.delete();
									File storageDir = activity.getDir("storage", Context.MODE_PRIVATE);
									DeviceNameFormatter.deleteRecursively(storageDir);
									storageDir.mkdirs();
								}

								activity.showProgressDialogSimple(null, null);

								// clear all issues 
								issues.clear();
							}

							// clear database
							dbHelper.deleteAll();
						}
						catch (Exception e)
						{
							// Ignored; the progress dialog is dismissed in any case
						}
						finally
						{
							activity.dismissProgressDialog();
						}
					}
				}
			});
		}
	}

	/**
	 * On success the fetched issue is merged into the cache and database, and the callback gets
	 * the merged instance rather than the raw result; on failure the API error text goes to
	 * fallback, or is dropped when fallback is null.
	 */
	public final void fetchIssueFromServer(String id, final IssueCallback callback, final Callback2<String> fallback)
	{
		ValnomexApi.findIssueById(new Callback2<IssueFetchResult>()
		{
			@Override
			public void onResult(IssueFetchResult apiResult)
			{
				if(apiResult.isSuccess())
				{
					Issue issue = apiResult.getIssue();
					callback.onIssue(mergeIssue(issue));
				}
                else
                {
                    if(fallback != null) fallback.onResult(apiResult.getError());
				}
			}
		}, id, true, true);
	}

	/**
	 * Returns null both for an unknown id and when the map was never loaded.
	 */
	public Issue getIssue(String id)
	{
		return issues == null ? null : issues.get(id);
	}

	public ArrayList<Issue> getAllIssues()
	{
		// A new list each call, so callers can change it without touching the map.
		return issues == null ? null : new ArrayList<>(issues.values());
	}

	/**
	 * Retrieves an issue in an orderly fashion
	 *
	 * @param magazine Magazine to be used for templates
	 * @param order    Flag for what kind of issue to retrieve
	 *                 (incorporates cache lookup, server lookup, and failsafe)
	 * @param callback Where to send the issue, non-null
	 * @param fallback Error callback
	 */
	public void orderIssue(Magazine magazine, int order, final IssueCallback callback, final Callback2<String> fallback)
	{
		// A missing callback makes the whole order a silent no-op; the issue id is taken from the
		// magazine.
		if (callback == null) return;

		String id = magazine.getId();

		// The order runs on a new thread, so callback and fallback are not invoked on the caller's
		// thread by this step.
		new Thread(new IssueOrderTask(this, order, id, magazine, callback, fallback)).start();
	}

	/**
	 * Same as orderIssue() but with id instead of magazine.
	 * Orders that would create a template are changed to ones that don't.
	 *
	 * @param id The issue id for which the issue should be retrieved.
	 */
	public void orderIssueById(final String id, int order_in, final IssueCallback callback, final Callback2<String> fallback)
	{
		if (id == null || callback == null) return;

		// Orders that need a template are mapped to their variants without one
		final int order;
		// Codes 0, 3 and 5 end in createIssue(magazine), which needs a magazine, so they are
		// lowered to 1, 2 and 4, which keep the same lookup order but report failure to fallback
		// instead; e.g. 3 (cache, server, template) becomes 2 (cache, server, fallback).
		if (order_in == 0)
		{
			order = 1;
			Logger.warning("Can't make a template with only an id. Send a magazine as the first parameter instead. Order changed to CacheError");
		}
		else if (order_in == 3)
		{
			order = 2;
			Logger.warning("Can't make a template with only an id. Send a magazine as the first parameter instead. Order changed to CacheFetchError");
		}
		else if (order_in == 5)
		{
			order = 4;
			Logger.warning("Can't make a template with only an id. Send a magazine as the first parameter instead. Order changed to FetchCacheError");
		}
		else
		{
			order = order_in;
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Issue issue;
				// Mirrors IssueOrderTask for the template-free codes; any other value, such as 9,
				// reaches default and is logged and reported, and neither callback is called.
				switch (order)
				{
					case 2:
						issue = issues.get(id);
						if(issue != null) callback.onIssue(issue);
						else fetchIssueFromServer(id, callback, fallback);
						break;
					case 4:
						// Server first; on failure the cached copy is used if present, otherwise
						// the error text is passed on.
						fetchIssueFromServer(id, callback, new Callback2<String>() {
							@Override
							public void onResult(String errMsg)
							{
								Issue issue = issues.get(id);
								if(issue != null) callback.onIssue(issue);
								else if(fallback != null) fallback.onResult(errMsg);
							}
						});
						break;
					case 6:
						fetchIssueFromServer(id, callback, fallback);
						break;
					case 1:
						issue = issues.get(id);
						if(issue != null) callback.onIssue(issue);
						else if(fallback != null) fallback.onResult(null);
						break;
					case 7:
						fetchIssueFromServer(id, callback, new Callback2<String>() {
							@Override
							public void onResult(String errMsg)
							{
								// Only a null or empty error message triggers the cache lookup; a
								// non-empty one goes straight to fallback.
								if(TextUtils.isEmpty(errMsg))
								{
									Issue issue = issues.get(id);
									if(issue != null)
									{
										callback.onIssue(issue);
										return;
									}
								}
								if(fallback != null) fallback.onResult(errMsg);
							}
						});
						break;
					default:
						Logger.error("Faulty IssueGetOrder! (" + order + ")");
						ErrorReporter.getInstance().recordException(new Exception(String.format(Locale.UK, "Invalid getIssueOrder %d", order)));
				}
			}
		}).start();
	}

	public void init(Context activityContext)
	{
		// Setup database access
		dbHelper = new IssueDatabaseHelper(activityContext);
		// Loading needs dbHelper set just above, and purging needs the loaded map, so this order
		// must stay.
		loadIssuesFromDatabase();
		purgeOldIssues();
	}

	public final void loadIssuesFromDatabase()
	{
		synchronized (lock)
		{
			// Setup database access
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Columns are read by position below, so the table's column order must match indices 0
			// to 17.
			Cursor cursor = db.rawQuery("SELECT  * FROM issue", null);

			// Replaces the whole map, dropping any issue created or merged since then that was not
			// written to the database.
			issues = new HashMap<>();

			if (cursor.moveToFirst())
			{
				do
				{
					// Rows with a null or empty id are skipped; a later row with an already seen
					// id overwrites the earlier entry.
					if (cursor.getCount() != 0 && !cursor.isNull(0))
					{
						String id;
						if (!TextUtils.isEmpty(id = cursor.getString(0)))
						{
							Issue issue = new Issue();
							issue.setId(id);
							issue.setName(cursor.getString(1));
							issue.setEndPage(cursor.getInt(2));
							issue.setXFormCapable(cursor.getInt(3) != 0);
							issue.setPublishDate(cursor.getString(4));
							issue.setPageWidth(cursor.getInt(5));
							issue.setPageHeight(cursor.getInt(6));
							issue.setBookmark(new Bookmark(cursor.getString(7)));
							issue.setDownloadPages(cursor.getString(8));
							issue.setProgress(cursor.getInt(9));
							issue.setDownloading(cursor.getInt(10) != 0);
							// last_time_read is stored as text; a non-numeric value makes
							// parseLong throw NumberFormatException out of this method.
							issue.setLastTimeRead(Long.parseLong(cursor.getString(11)));
							issue.setShareUrl(cursor.getString(12));
                            issue.setDynamicContent(cursor.getString(13));
                            issue.setXFormHotspotsJson(cursor.getString(14));
                            issue.setXFormArticlesJson(cursor.getString(15));
                            issue.setXFormCategoriesJson(cursor.getString(16));
                            issue.setAssetVersion(cursor.getInt(17));

							issues.put(issue.getId(), issue);
						}
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();
		}
	}

	/**
	 * Registers the issue under the id the Issue constructor gives it, replacing any entry with
	 * that id; nothing is written to the database here.
	 */
	public final Issue createIssue(Magazine magazine)
	{
		Issue newIssue = new Issue(magazine);
		issues.put(newIssue.getId(), newIssue);
		return newIssue;
	}

	/**
	 * Deletes any downloaded data for all issues with a non-zero progress
	 * @param activity The activity initiating the deletion.
	 */
	public void clearDownloadedIssues(final BaseActivity activity)
	{
		// Nothing happens, not even a dialog, when there is no activity or no issue.
		if (this.issues == null || this.issues.isEmpty() || activity == null)
		{
			return;
		}

		String progressTitle = activity.getString(R.string.clear_local_data_progress_title);

		activity.showProgressDialogSimple(progressTitle, null);

		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					try
					{
						// First pass picks issues whose progress is not 0, second pass deletes
						// them, so with 5 issues of which 2 have progress the descriptions run (1,
						// 2) and (2, 2); the issues stay in the map and database.
						ArrayList<Issue> issuesToClear = new ArrayList<Issue>();
						for (Issue issue : issues.values())
						{
							if (issue.getProgress() != 0)
							{
								issuesToClear.add(issue);
							}
						}

						int c = 0;
						int size = issuesToClear.size();
						for (Issue issue : issuesToClear)
						{
							c++;
							if (issue == null)
							{
								continue;
							}

							String progressDescription = String.format(Locale.UK, activity.getString(R.string.clear_local_data_progress_description), c, size);

							activity.showProgressDialogSimple(null, progressDescription);

							issue.delete();
							File storageDir = activity.getDir("storage", Context.MODE_PRIVATE);
							DeviceNameFormatter.deleteRecursively(storageDir);
							storageDir.mkdirs();
						}

						activity.showProgressDialogSimple(null, null);
					}
					catch (Exception e)
					{
						// Ignored; the progress dialog is dismissed in any case
					}
					finally
					{
						activity.dismissProgressDialog();
					}
				}
			}
		});
	}

	public final void purgeOldIssues()
	{
		// delete old issue files
		if (this.issues != null && !this.issues.isEmpty())
		{
			// now is in seconds, so getLastTimeRead must hold seconds too for the week comparison
			// below.
			final long now = System.currentTimeMillis() / 1000l;

			// The runnable iterates this snapshot, so later changes to the map do not disturb the
			// loop.
			final HashMap<String, Issue> copy = new HashMap<>(this.issues);

			AsyncTask.execute(new Runnable()
			{
				@Override
				public void run()
				{
					for (Issue issue : copy.values())
					{
						long timeSinceLastRead = now - issue.getLastTimeRead();
						// Example: an issue last read 8 days ago gives 691200 seconds, above
						// 604800, so its data is deleted while the issue itself stays in the map.
						if (timeSinceLastRead > 604800l /* seconds in a week */)
						{
							issue.delete();
						}
					}
				}
			});
		}
	}

	/**
	 * Writes every cached issue with the same column mapping as writeIssueToDatabase, opening the
	 * database once under the lock.
	 */
	public void saveAllIssues()
	{
		synchronized (lock)
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			for (Issue issue : issues.values())
			{
				ContentValues values = new ContentValues();
				values.put("id", issue.getId());
				values.put("name", issue.getName());
				values.put("end_page", issue.getEndPage());
				values.put("xform_capable", issue.isXFormCapable());
				values.put("publish_date", issue.getPublishDate());
				values.put("page_width", issue.getPageWidth());
				values.put("page_height", issue.getPageHeight());
				values.put("bookmark", DeviceNameFormatter.toJson(issue.getBookmark()));
				values.put("download_pages", issue.getDownloadPagesJson());
				values.put("progress", issue.getProgress());
				values.put("is_downloading", issue.isDownloading());
				values.put("last_time_read", String.valueOf(issue.getLastTimeRead()));
				values.put("share_url", issue.getShareUrl());
				values.put("dynamic_content", issue.getDynamicContentJson());
				values.put("xform_hotspots", issue.getXFormHotspotsJson());
				values.put("xform_texts", issue.getXFormArticlesJson());
				values.put("xform_categories", issue.getXFormCategoriesJson());
				values.put("asset_version", issue.getAssetVersion());

				// CONFLICT_REPLACE makes an insert that hits a uniqueness constraint replace the
				// existing row instead of failing.
				long rowId = db.insertWithOnConflict("issue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				Logger.verbose("Updated/added row with id '" + rowId + "' in the IssueDatabase.");
			}

			db.close();
		}
	}

	/**
	 * Stores an issue in the database,
	 * if an issue with the same ID already exists,
	 * that issue will be updated instead of creating a new one
	 * @param issue Issue to store
	 * @return Merged issue
	 */
	public Issue mergeIssue(Issue issue)
	{
		synchronized (lock)
		{
			// When the id is cached, the old instance takes the new data through copyFrom and its
			// return value becomes the result; otherwise the new issue is stored as given.
			Issue oldIssue = issues.get(issue.getId());
			if (oldIssue != null)
			{
				issue = oldIssue.copyFrom(issue);
			}
			else
			{
				issues.put(issue.getId(), issue);
			}
		}

		// Write changes to database
		writeIssueToDatabase(issue);

		// The database write above runs after leaving the lock block; writeIssueToDatabase takes
		// the lock again itself.
		return issue;
	}

	public Issue writeIssueToDatabase(Issue issue)
	{
		// Null issues and issues without an id are returned unchanged and not stored.
		if (issue == null || TextUtils.isEmpty(issue.getId()))
		{
			return issue;
		}

		synchronized (lock)
		{
			Logger.verbose("Attempting to add/update rows with issue id '" + issue.getId() + "' in the IssueDatabase");
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("id", issue.getId());
			values.put("name", issue.getName());
			values.put("end_page", issue.getEndPage());
			// Booleans are put as true/false and read back by loadIssuesFromDatabase as integers
			// compared against 0.
			values.put("xform_capable", issue.isXFormCapable());
			values.put("publish_date", issue.getPublishDate());
			values.put("page_width", issue.getPageWidth());
			values.put("page_height", issue.getPageHeight());
			values.put("bookmark", DeviceNameFormatter.toJson(issue.getBookmark()));
			values.put("download_pages", issue.getDownloadPagesJson());
			values.put("progress", issue.getProgress());
			values.put("is_downloading", issue.isDownloading());
			// Written as a string, matching the Long.parseLong on load.
			values.put("last_time_read", String.valueOf(issue.getLastTimeRead()));
			values.put("share_url", issue.getShareUrl());
			values.put("dynamic_content", issue.getDynamicContentJson());
			values.put("xform_hotspots", issue.getXFormHotspotsJson());
			values.put("xform_texts", issue.getXFormArticlesJson());
			values.put("xform_categories", issue.getXFormCategoriesJson());
			values.put("asset_version", issue.getAssetVersion());

			long rowId = db.insertWithOnConflict("issue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			Logger.verbose("Updated/added row with id '" + rowId + "' in the IssueDatabase.");

			db.close();

			return issue;
		}
	}

	/**
	 * Stores a legacy issue in the database,
	 * if an issue with the same ID already exists,
	 * that issue will be updated instead of creating a new one
	 * @param legacyIssue legacy issue to store
	 */
	public void storeLegacyIssue(LegacyIssue legacyIssue)
	{
		if (legacyIssue == null)
		{
			return;
		}

		Logger.debug("storeLegacyIssue called for legacyIssue with ID: " + legacyIssue.id);
		// Goes through mergeIssue, so an already cached issue with the same id is updated rather
		// than replaced.
		mergeIssue(new Issue(legacyIssue));

	}
}
