/*
 * Defines the physicalinventory table, one row per count session with its codes, location, status
 * and up to three signer names, signature blobs and signature dates. onCreate builds the full
 * current schema. onUpgrade either creates that schema outright for databases older than DBV4 or,
 * for those at DBV4 or later but older than DBV8, appends the nine signature columns.
 * worklistdetail rows reference it through physinvid and are deleted with it when foreign keys are
 * enforced.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class PhysicalInventoryTable extends BaseTable {
	public static final String TABLE_NAME = "physicalinventory";
	/**
	 * Suffix for child column definitions; it ends in ", ", so another column definition must
	 * follow.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" +_ID+ ") on delete cascade, ";
	public static final String COLUMN_PHYSINVCODE = "physinvcode";
	public static final String COLUMN_PINOTES = "pinotes";
	public static final String COLUMN_INVLOCATION = "invlocation";
	public static final String COLUMN_DATEINVENTORIED = "dateinventoried";
	public static final String COLUMN_GUID = "guid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ERRORMSG = "errormsg";
	public static final String COLUMN_WORKLISTCODE = "worklistcode";

	/**
	 * The signer, signature and signature-date triplets are all nullable, so a row can carry zero
	 * to three signatures.
	 */
	public static final String COLUMN_SIGNER1_NAME = "signer1name";
	public static final String COLUMN_SIGNATURE1 = "signature1";
	public static final String COLUMN_SIGNATURE1_DATE = "signature1date";
	public static final String COLUMN_SIGNER2_NAME = "signer2name";
	public static final String COLUMN_SIGNATURE2 = "signature2";
	public static final String COLUMN_SIGNATURE2_DATE = "signature2date";
	public static final String COLUMN_SIGNER3_NAME = "signer3name";
	public static final String COLUMN_SIGNATURE3 = "signature3";
	public static final String COLUMN_SIGNATURE3_DATE = "signature3date";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_PHYSINVCODE + " text not null, "
		+ COLUMN_PINOTES + " text null, "
		+ COLUMN_WORKLISTCODE + " text not null, "
		+ COLUMN_INVLOCATION + " text not null, "
		+ COLUMN_DATEINVENTORIED + " integer null, "
		+ COLUMN_GUID + " text not null, "
		+ COLUMN_STATUS + " integer, "
		+ COLUMN_ERRORMSG + " text null, "
		+ COLUMN_SIGNER1_NAME + " text null, "
		+ COLUMN_SIGNATURE1 + " blob, "
		+ COLUMN_SIGNATURE1_DATE + " integer null, "
		+ COLUMN_SIGNER2_NAME + " text null, "
		+ COLUMN_SIGNATURE2 + " blob, "
		+ COLUMN_SIGNATURE2_DATE + " integer null, "
		+ COLUMN_SIGNER3_NAME + " text null, "
		+ COLUMN_SIGNATURE3 + " blob, "
		+ COLUMN_SIGNATURE3_DATE + " integer null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
		if (newVersion <= oldVersion)
			return;
		// A fresh create already contains the signature columns, which is why the ALTER branch is
		// an else: running it as well would fail on duplicate column names.
		if (oldVersion < MaintenanceSQLiteHelper.DBV4)
			onCreate(database);
		else if (oldVersion < MaintenanceSQLiteHelper.DBV8) {
			// ADD COLUMN appends at the end and leaves existing rows NULL, giving the same column
			// order as a fresh create. Each statement fails if its column already exists, so this
			// block must run only once per database.
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNER1_NAME + " text ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE1 + " blob ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE1_DATE + " integer ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNER2_NAME + " text ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE2 + " blob ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE2_DATE + " integer ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNER3_NAME + " text ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE3 + " blob ");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE3_DATE + " integer ");
		}
	}
}
