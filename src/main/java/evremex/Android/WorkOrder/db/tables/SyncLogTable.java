/*
 * Defines and creates the synclog table, where each row records a log type, a sync result, an
 * optional URL and stack trace, and a required timestamp.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class SyncLogTable extends BaseTable {
	public static final String TABLE_NAME = "synclog";
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";
	
	public static final String COLUMN_LOGTYPE = "LogType";
	public static final String COLUMN_SYNCRESULT = "SyncResult";
	public static final String COLUMN_URL = "URL";
	public static final String COLUMN_STACKTRACE = "StackTrace";
	/**
	 * Stored as an integer and required, so every insert must supply a numeric time.
	 */
	public static final String COLUMN_LOGDATETIME = "LogDateTime";

	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_LOGTYPE + " text not null, "
		+ COLUMN_SYNCRESULT + " text not null, "
		+ COLUMN_URL + " text, "
		+ COLUMN_STACKTRACE + " text, "
		+ COLUMN_LOGDATETIME + " integer not null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Databases older than DBV9 receive the table; create-if-not-exists keeps reruns harmless.
		if (oldVersion < MaintenanceSQLiteHelper.DBV9)
			onCreate(database);
	}
}
