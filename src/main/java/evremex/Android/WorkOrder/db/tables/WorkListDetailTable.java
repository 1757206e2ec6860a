/*
 * Defines the worklistdetail table of items to count within a physical inventory. Each row keeps
 * the server id, code, description, location and item details, the counted and system quantities,
 * the tracking type and notes. onUpgrade creates the table for old databases and otherwise adds
 * columns step by step. worklistdetailupc rows reference these rows.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class WorkListDetailTable extends BaseTable {
	public static final String TABLE_NAME = "worklistdetail";
	/**
	 * Column-definition suffix ending in ", ", so the next column definition must follow it.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";
	  
	public static final String COLUMN_SERVERID = "serverid";
	/**
	 * Cascading link to physicalinventory; deleting a count session removes its detail rows when
	 * foreign keys are enforced.
	 */
	public static final String COLUMN_PHYSINVID = "physinvid";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_AISLEBIN = "aislebin";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_MAKE = "make";
	public static final String COLUMN_MODEL = "model";
	public static final String COLUMN_QUANTITY = "quantity";
	public static final String COLUMN_TRACKINGTYPE = "trackingtype";
	public static final String COLUMN_DETAIL_NOTES = "detailnotes";
	public static final String COLUMN_SYSTEM_QUANTITY = "systemquantity";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_SERVERID + " integer not null, "
		+ COLUMN_PHYSINVID + " integer  references " + PhysicalInventoryTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_CODE + " text not null, "
		+ COLUMN_DESCRIPTION + " text not null, "
		+ COLUMN_AISLEBIN + " text null, "
		+ COLUMN_CATEGORY + " text null, "
		+ COLUMN_MAKE + " text null, "
		+ COLUMN_MODEL + " text null, "
		+ COLUMN_QUANTITY + " real, "
		+ COLUMN_TRACKINGTYPE + " integer, "
		+ COLUMN_DETAIL_NOTES + " text null, "
		+ COLUMN_SYSTEM_QUANTITY + " real );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
		if (newVersion <= oldVersion)
			return;
		// The return stops the ALTERs below from running against the freshly created table, which
		// already has those columns and would make them fail.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4) {
			onCreate(database);
			return;
		}
		// SQLite allows adding a NOT NULL column only with a non-null default, so every existing
		// row gets tracking type 1.
		if (oldVersion < MaintenanceSQLiteHelper.DBV7)
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TRACKINGTYPE + " integer not null DEFAULT 1 ");
		// The two checks are independent, so a database older than both thresholds receives all
		// three columns in one upgrade.
		if (oldVersion < MaintenanceSQLiteHelper.DBV8) {
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DETAIL_NOTES + " text ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SYSTEM_QUANTITY + " real ");
		}		
	} 
	
}
