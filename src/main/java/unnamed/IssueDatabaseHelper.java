package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The issue table. IssueCache reads rows with SELECT * by column index, so the columns keep the
 * order in which IssueCache writes them.
 */
public class IssueDatabaseHelper extends SQLiteOpenHelper {
    public IssueDatabaseHelper(Context context) {
        super(context, "issues.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE issue (id TEXT PRIMARY KEY, name TEXT, end_page INTEGER, xform_capable INTEGER, "
                + "publish_date TEXT, page_width INTEGER, page_height INTEGER, bookmark TEXT, download_pages TEXT, "
                + "progress INTEGER, is_downloading INTEGER, last_time_read TEXT, share_url TEXT, dynamic_content TEXT, "
                + "xform_hotspots TEXT, xform_texts TEXT, xform_categories TEXT, asset_version INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    public void deleteAll() {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete("issue", null, null);
        db.close();
    }
}
