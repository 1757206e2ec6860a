/*
 * Defines the SQLite schema of the transfers table and creates it, through onCreate for a fresh
 * database and onUpgrade for an existing one. Both run the same "create table if not exists"
 * statement, so calling either on a database that already has the table leaves it unchanged.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class ICTransferTable extends BaseTable {
	public static final String TABLE_NAME = "transfers";
	/**
	 * Column-definition suffix for child tables. It ends in ", ", so the caller must follow it
	 * with another column definition. Rows that point at a deleted transfer are then deleted too,
	 * when SQLite foreign-key enforcement is on.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";
	/**
	 * FROM clause with a LEFT OUTER JOIN to transactiondetail on its transferid. A transfer yields
	 * one row per detail line, or one row with null detail columns when it has none.
	 */
	public static final String LIST_TABLES = TABLE_NAME + " LEFT OUTER JOIN " +
			TransactionDetailTable.TABLE_NAME + " ON (" + TransactionDetailTable.TABLE_NAME + "." + TransactionDetailTable.COLUMN_TRANSFERID +
			"=" + TABLE_NAME + "." + _ID + ")";
	  
	public static final String COLUMN_FROMLOCATION = "fromlocation";
	public static final String COLUMN_TOLOCATION = "tolocation";
	public static final String COLUMN_TRANSFERDATE = "transferdate";
	public static final String COLUMN_GUID = "guid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ERRORMSG = "errormsg";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_FROMLOCATION + " text, "
		+ COLUMN_TOLOCATION + " text, "
		+ COLUMN_TRANSFERDATE + " integer, "
		+ COLUMN_GUID +" text, "
		+ COLUMN_STATUS + " integer, "
		+ COLUMN_ERRORMSG + " text null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// A same or lower version, as in a downgrade, makes no change.
		if (newVersion <= oldVersion)
			return;
		// Databases older than DBV4 gain the table; later ones already have it and need nothing.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
	}
}
