/*
 * Opens the app's SQLite database file, by default named tech.db, and hands all schema work to the
 * table classes. When the file has no schema yet, onCreate has each table class create its own
 * table. When the stored version is older than DATABASE_VERSION, onUpgrade passes both version
 * numbers to every table class, and each one applies its own changes. Every writable connection
 * then gets foreign key enforcement switched on in onOpen.
 */
package evremex.Android.WorkOrder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import evremex.Android.WorkOrder.db.tables.AddNewItemTypeTable;
import evremex.Android.WorkOrder.db.tables.AssetTable;
import evremex.Android.WorkOrder.db.tables.AttachmentTable;
import evremex.Android.WorkOrder.db.tables.AuthenticationURLTable;
import evremex.Android.WorkOrder.db.tables.CallCenterCallTable;
import evremex.Android.WorkOrder.db.tables.DatabaseServerTable;
import evremex.Android.WorkOrder.db.tables.DefaultAuthenticationURLTable;
import evremex.Android.WorkOrder.db.tables.DefaultDatabaseTable;
import evremex.Android.WorkOrder.db.tables.DefaultWebServerTable;
import evremex.Android.WorkOrder.db.tables.HistoryTable;
import evremex.Android.WorkOrder.db.tables.ICTransferTable;
import evremex.Android.WorkOrder.db.tables.InfoTable;
import evremex.Android.WorkOrder.db.tables.InspectionFailedStepsTable;
import evremex.Android.WorkOrder.db.tables.ItemTypeAddUPCTable;
import evremex.Android.WorkOrder.db.tables.POReceiveTable;
import evremex.Android.WorkOrder.db.tables.PhysicalInventoryTable;
import evremex.Android.WorkOrder.db.tables.SyncLogTable;
import evremex.Android.WorkOrder.db.tables.TrackingInfoTable;
import evremex.Android.WorkOrder.db.tables.TransactionDetailTable;
import evremex.Android.WorkOrder.db.tables.WOCheckInOutTable;
import evremex.Android.WorkOrder.db.tables.WebServerTable;
import evremex.Android.WorkOrder.db.tables.WorkListDetailTable;
import evremex.Android.WorkOrder.db.tables.WorkListDetailUPCTable;

public class MaintenanceSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Schema version given to SQLiteOpenHelper; raising it makes the next open of an existing file
	 * run onUpgrade with the stored number and this one.
	 */
	private static final int DATABASE_VERSION =  8;

	/**
	 * Named version numbers, for code that compares against oldVersion and newVersion.
	 */
	public static final int DBV1 = 1;
	public static final int DBV2 = 2;
	public static final int DBV3 = 3;
	public static final int DBV4 = 4;
	public static final int DBV5 = 5;
	public static final int DBV6 = 6;
	public static final int DBV7 = 7;
	public static final int DBV8 = 8;
	public static final int DBV9 = 9;

	/**
	 * File name used by the one-argument constructor; it is public and not final, so whatever
	 * value it holds when that constructor runs is the file that gets opened.
	 */
	public static String Database_Name = "tech.db";

	
    public MaintenanceSQLiteHelper(Context context) {
        super(context, Database_Name, null, DATABASE_VERSION);
    }

    
	/**
	 * Opens a database under another file name, with the same schema version and the same set of
	 * tables.
	 */
	public MaintenanceSQLiteHelper(Context context, String DBName) {
        super(context, DBName, null, DATABASE_VERSION);
	}
	
	
	/**
	 * Runs only when the file has no schema yet. Each table class creates its own table, so a new
	 * table needs a call added here as well as in onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		AssetTable.onCreate(db);
		HistoryTable.onCreate(db);
		InfoTable.onCreate(db);
		WebServerTable.onCreate(db);
		DatabaseServerTable.onCreate(db);
		DefaultWebServerTable.onCreate(db);
		DefaultDatabaseTable.onCreate(db);
		ICTransferTable.onCreate(db);
		POReceiveTable.onCreate(db);
		ItemTypeAddUPCTable.onCreate(db);
		AddNewItemTypeTable.onCreate(db);
		WOCheckInOutTable.onCreate(db);
		TransactionDetailTable.onCreate(db);
		TrackingInfoTable.onCreate(db);
		PhysicalInventoryTable.onCreate(db);
		WorkListDetailTable.onCreate(db);
		WorkListDetailUPCTable.onCreate(db);
		CallCenterCallTable.onCreate(db);
		AttachmentTable.onCreate(db);
		AuthenticationURLTable.onCreate(db);
		DefaultAuthenticationURLTable.onCreate(db);
		InspectionFailedStepsTable.onCreate(db);
		SyncLogTable.onCreate(db);

	}

	/**
	 * Runs when the stored version is below DATABASE_VERSION. Every table gets the full range in
	 * one call: stored 6 and current 8 passes (6, 8). Each table class must therefore apply every
	 * step between the two versions itself, not just a single step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		AssetTable.onUpgrade(db,  oldVersion, newVersion);
		HistoryTable.onUpgrade(db,  oldVersion, newVersion);
		InfoTable.onUpgrade(db,  oldVersion, newVersion);
		WebServerTable.onUpgrade(db,  oldVersion, newVersion);
		DatabaseServerTable.onUpgrade(db,  oldVersion, newVersion);
		DefaultWebServerTable.onUpgrade(db,  oldVersion, newVersion);
		DefaultDatabaseTable.onUpgrade(db,  oldVersion, newVersion);
		ICTransferTable.onUpgrade(db,  oldVersion, newVersion);
		POReceiveTable.onUpgrade(db,  oldVersion, newVersion);
		ItemTypeAddUPCTable.onUpgrade(db,  oldVersion, newVersion);
		AddNewItemTypeTable.onUpgrade(db,  oldVersion, newVersion);
		WOCheckInOutTable.onUpgrade(db,  oldVersion, newVersion);
		TransactionDetailTable.onUpgrade(db,  oldVersion, newVersion);
		TrackingInfoTable.onUpgrade(db,  oldVersion, newVersion);
		PhysicalInventoryTable.onUpgrade(db,  oldVersion, newVersion);
		WorkListDetailTable.onUpgrade(db,  oldVersion, newVersion);
		WorkListDetailUPCTable.onUpgrade(db, oldVersion, newVersion);
		CallCenterCallTable.onUpgrade(db, oldVersion, newVersion);
		AttachmentTable.onUpgrade(db, oldVersion, newVersion);
		AuthenticationURLTable.onUpgrade(db, oldVersion, newVersion);
		DefaultAuthenticationURLTable.onUpgrade(db, oldVersion, newVersion);
		InspectionFailedStepsTable.onUpgrade(db, oldVersion, newVersion);
		SyncLogTable.onUpgrade(db, oldVersion, newVersion);

	}
	
	/**
	 * SQLite leaves foreign key enforcement off by default and the setting lasts only for one
	 * connection, so it has to be set each time a connection opens; read-only connections are
	 * skipped.
	 */
	@Override 
	public void onOpen(SQLiteDatabase db) {

		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	

	
}
