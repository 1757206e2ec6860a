/*
 * Defines and creates the transactiondetail table of item lines (UPC, item type, description,
 * quantity), each belonging to a transfer, a receive or a check-in/out request. Each parent link
 * is a nullable cascading reference. trackinginfo rows in turn reference these lines, so deleting
 * a parent can remove its lines and their tracking rows when foreign keys are enforced.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class TransactionDetailTable extends BaseTable {
	public static final String TABLE_NAME = "transactiondetail";
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";
	  
	/**
	 * Three nullable parent links; the schema does not require exactly one of them to be set.
	 */
	public static final String COLUMN_TRANSFERID = "transferid";
	public static final String COLUMN_RECEIVEID = "receiveid";
	public static final String COLUMN_CHECKINOUTID = "checkinoutid";
	public static final String COLUMN_UPC = "upc";
	public static final String COLUMN_ITEMTYPE = "itemtype";
	public static final String COLUMN_DESCRIPTION = "description";
	/**
	 * Declared real, so fractional quantities such as 2.5 are stored as they are.
	 */
	public static final String COLUMN_QUANTITY = "quantity";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_TRANSFERID + " integer  references " + ICTransferTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_RECEIVEID + " integer  references " + POReceiveTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_CHECKINOUTID + " integer  references " + WOCheckInOutTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
		+ COLUMN_UPC + " text, "
		+ COLUMN_ITEMTYPE + " text, "
		+ COLUMN_QUANTITY + " real, "
		+ COLUMN_DESCRIPTION +" text );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
	}
}
