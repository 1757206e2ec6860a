/*
 * Defines and creates the addupc table of requests that pair a UPC with an item type and
 * description, along with a request date, a guid and an optional error message.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class ItemTypeAddUPCTable extends BaseTable {
	public static final String TABLE_NAME = "addupc";
	
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_ITEMTYPE = "itemtype";
	/**
	 * The column name keeps its mixed case; SQLite matches column names without regard to case.
	 */
	public static final String COLUMN_REQUESTDATE = "requestDate";
	public static final String COLUMN_GUID = "guid";
	public static final String COLUMN_ERRORMSG = "errormsg";
	public static final String COLUMN_UPC = "upc";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_UPC + " text, "
		+ COLUMN_ITEMTYPE + " text, "
		+ COLUMN_DESCRIPTION + " text, "
		+ COLUMN_REQUESTDATE + " integer, "
		+ COLUMN_GUID + " text, "
		+ COLUMN_ERRORMSG + " text null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Databases older than DBV4 gain the table; newer ones are left as they are.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
	}
}
