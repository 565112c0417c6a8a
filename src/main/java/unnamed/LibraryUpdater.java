/*
 * Runs the library move on a named background task and posts the result back through
 * MainThreadPoster. moveLegacyIssues reads each row of the old magazine table into a LegacyIssue
 * and stores it through IssueCache. It deletes the old file only after the loop ends without an
 * exception. The context must be set before update is called.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Brings the library of an older app version up to version 2: the magazines of the old
 * valnomex.db move into the issue cache, and the old database is deleted.
 */
public class LibraryUpdater {
    public enum UpdateResult {
        Success, Failure
    }

    /**
     * Set by LibraryUpdaterFactory.bindTo; moveLegacyIssues needs it to find, open and delete the
     * old database.
     */
    public Context context;

    /**
     * Runs off the main thread; the callback gets the result on the main thread.
     */
    public void update(final int libraryVersion, SharedPreferences preferences, final Callback2<UpdateResult> callback) {
        TaskExecutor.execute(new TaskExecutor.NamedTask("LibraryUpdate", 0L, "") {
            @Override
            public void execute() {
                // Only a version below 2 moves anything: version 1 runs moveLegacyIssues, while 2
                // or above reports Success at once.
                final UpdateResult result = libraryVersion < 2 ? moveLegacyIssues() : UpdateResult.Success;
                MainThreadPoster.post("LibraryUpdate", new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                }, 0);
            }
        });
    }

    public final UpdateResult moveLegacyIssues() {
        // With no old database file there is nothing to move, and the helper below is never
        // opened.
        if (!context.getDatabasePath("valnomex.db").exists()) {
            return UpdateResult.Success;
        }
        try {
            SQLiteDatabase db = new ValnomexDatabaseHelper(context).getReadableDatabase();
            Cursor cursor = db.query("magazine", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                IssueCache.getInstance().storeLegacyIssue(readLegacyIssue(cursor));
            }
            cursor.close();
            db.close();
            // Reached only after every row is stored; an exception before this skips the delete.
            // The old database stays for a later run, and the result is Failure.
            context.deleteDatabase("valnomex.db");
            return UpdateResult.Success;
        } catch (Exception e) {
            Logger.error("LibraryUpdater", e);
            return UpdateResult.Failure;
        }
    }

    public static LegacyIssue readLegacyIssue(Cursor cursor) {
        LegacyIssue issue = new LegacyIssue();
        // getColumnIndexOrThrow throws when a column is missing, and moveLegacyIssues turns that
        // into Failure.
        issue.id = cursor.getString(cursor.getColumnIndexOrThrow("remote_id"));
        issue.name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        issue.endPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
        issue.bookmark = cursor.getInt(cursor.getColumnIndexOrThrow("reading_page"));
        issue.pageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("page_width"));
        issue.pageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("page_height"));
        issue.dynamicContent = DeviceNameFormatter.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("dynamic_content")),
                new TypeToken<List<DynamicContentData>>() {}.getType());
        return issue;
    }
}
