/*
 * Defines and creates the receives table, one row per receipt with its inventory location, receive
 * date, poid, guid, status and error message. transactiondetail rows point back to it through
 * their receiveid column.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class POReceiveTable extends BaseTable {
	public static final String TABLE_NAME = "receives";
	/**
	 * Appendable column-definition suffix. Its trailing ", " means another column definition must
	 * follow it in the create statement.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";

	public static final String COLUMN_INVLOCATION = "invlocation";
	public static final String COLUMN_DATERECEIVED = "receivedate";
	public static final String COLUMN_GUID = "guid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ERRORMSG = "errormsg";
	public static final String COLUMN_POID = "poid";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_INVLOCATION + " text, "
		+ COLUMN_DATERECEIVED + " integer, "
		+ COLUMN_POID +" integer, "
		+ COLUMN_GUID + " text, "
		+ COLUMN_STATUS + " integer, "
		+ COLUMN_ERRORMSG + " text null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Before DBV4 the table is created; at or after DBV4 the upgrade leaves it untouched.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
	}
}
