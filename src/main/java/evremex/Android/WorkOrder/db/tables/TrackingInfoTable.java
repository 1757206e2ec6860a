/*
 * Defines the trackinginfo table of tracking ids and serial numbers for each transaction-detail
 * row; these are removed with their detail row when foreign keys are enforced. Upgrades either
 * create the table or convert the older trackingids table into it.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class TrackingInfoTable extends BaseTable {
	public static final String TABLE_NAME = "trackinginfo";
	public static final String OLD_TABLE_NAME = "trackingids";
	public static final String COLUMN_TRANSACTIONID = "transactionid";
	public static final String COLUMN_TRACKINGID = "trackingid";
	public static final String COLUMN_SERIALNUM = "serialnum";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_TRANSACTIONID + " integer  references " + TransactionDetailTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_TRACKINGID + " text, "
		+ COLUMN_SERIALNUM + " text);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Databases older than DBV4 get the current table directly, serialnum included.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
		else if (oldVersion < MaintenanceSQLiteHelper.DBV6) {
			// The column is added before the rename because both statements address the old name,
			// which no longer exists once renamed.
			database.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD COLUMN " + COLUMN_SERIALNUM + " text ");
			database.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " RENAME TO " + TABLE_NAME);
		}
	}
}
