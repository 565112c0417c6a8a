/*
 * Opens valnomex.db at schema version 6, whose only created table is magazine: onCreate builds it
 * on a fresh install and onUpgrade migrates older stored versions.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ValnomexDatabaseHelper extends SQLiteOpenHelper {
	public ValnomexDatabaseHelper(Context context) {
		super(context, "valnomex.db", null, 6);
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE magazine (_id INTEGER PRIMARY KEY,remote_id TEXT,title TEXT,last_page INTEGER,toc_page INTEGER,reading_page INTEGER,pages_left_to_dl TEXT,page_width INTEGER,page_height INTEGER,dynamic_content TEXT);");
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("OldValnomexDatabaseHelper", "Upgrading old valnomex database from version " + oldVersion + " to " + newVersion + ".");

		switch (oldVersion) {
			// From version 5 the three newer columns are added and existing rows keep their data,
			// with those columns null.
			case 5:
				db.execSQL("ALTER TABLE magazine ADD COLUMN page_width INTEGER");
				db.execSQL("ALTER TABLE magazine ADD COLUMN page_height INTEGER");
				db.execSQL("ALTER TABLE magazine ADD COLUMN dynamic_content TEXT");

				break;
			// Any other old version loses its data: magazine and settings are dropped, and only
			// magazine is recreated, empty.
			default:
				Logger.warn("PapDbHelper", "Version is older 2011! That or something went really "
						+ "wrong. Need to drop and recreate table.");

				db.execSQL("DROP TABLE IF EXISTS magazine");
				db.execSQL("DROP TABLE IF EXISTS settings");
				onCreate(db);

				break;
		}
    }
}
