/*
 * Defines and creates the worklistdetailupc table, which links any number of UPC codes to one
 * worklistdetail row.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class WorkListDetailUPCTable extends BaseTable {
	public static final String TABLE_NAME = "worklistdetailupc";
	/**
	 * Cascading reference, so a detail row's UPCs are deleted with it when foreign keys are
	 * enforced.
	 */
	public static final String COLUMN_WLD_ID = "wld_id";
	public static final String COLUMN_UPC = "upc";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_WLD_ID + " integer  references " + WorkListDetailTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_UPC + " text not null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Databases older than DBV4 get the table; newer ones are unchanged.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
	}
}
