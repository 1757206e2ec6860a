/*
 * Defines and creates the info table of named, typed values, each row optionally tied to an asset
 * and a history record. Deleting either parent removes its rows when foreign keys are enforced.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class InfoTable extends BaseTable {
    public static final String TABLE_NAME = "info";

	// field names
    public static final String COLUMN_ASSET_ID = "asset_id";
    /**
     * Nullable like asset_id, so a row may belong to an asset, a history record, both or neither.
     */
    public static final String COLUMN_HISTORY_ID = "history_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VALUE = "value";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_ASSET_ID + " integer  references " + AssetTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_HISTORY_ID + " integer  references " + HistoryTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_NAME + " text not null, "
		+ COLUMN_TYPE + " integer not null, "
		+ COLUMN_VALUE + " text );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Runs the create statement directly, with the same effect as onCreate. Databases older
		// than DBV2 get the table; newer ones keep theirs.
		if (oldVersion < MaintenanceSQLiteHelper.DBV2)
			database.execSQL(DATABASE_CREATE);
	}
}
