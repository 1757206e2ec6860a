/*
 * Defines and creates the webserver table, which lists saved servers by alias, server and web
 * share, all required.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class WebServerTable extends BaseTable {
	public static final String TABLE_NAME = "webserver";
	
	public static final String COLUMN_ALIAS = "alias";
	public static final String COLUMN_SERVER = "server";
	public static final String COLUMN_WEBSHARE = "webshare";
	  
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_ALIAS + " text not null, "
		+ COLUMN_SERVER + " text not null, "
		+ COLUMN_WEBSHARE + " text not null );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	/**
	 * No version pair changes this table: it exists only where onCreate ran, and upgrades return
	 * without touching it.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
	}
}
