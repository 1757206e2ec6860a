/*
 * Defines and creates the checkinout table of requests, each with an inventory location, request
 * date, work-order id, guid, status and error message. transactiondetail lines reference it
 * through their checkinoutid column.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class WOCheckInOutTable extends BaseTable {
	public static final String TABLE_NAME = "checkinout";
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";

	public static final String COLUMN_INVLOCATION = "invlocation";
	public static final String COLUMN_REQUESTDATE = "requestDate";
	public static final String COLUMN_GUID = "guid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ERRORMSG = "errormsg";
	/**
	 * The constant is named for a work order, but the stored column is named "poid", and that is
	 * the name queries must use.
	 */
	public static final String COLUMN_WOID = "poid";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_INVLOCATION + " text, "
		+ COLUMN_REQUESTDATE + " integer, "
		+ COLUMN_WOID +" integer, "
		+ COLUMN_GUID + " text, "
		+ COLUMN_STATUS + " integer, "
		+ COLUMN_ERRORMSG + " text null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Before DBV4 the table is created; later databases keep it as it is.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
	}
}
