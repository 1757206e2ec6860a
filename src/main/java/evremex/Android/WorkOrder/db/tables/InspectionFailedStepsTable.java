/*
 * Defines and creates the table of failed inspection steps, each holding a step, its rating and an
 * optional observation.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class InspectionFailedStepsTable extends BaseTable {
	public static final String TABLE_NAME = "InspectionFailedSteps";
	
	/**
	 * Required, but declared without a references clause, so no deletion cascades from an
	 * inspection. Only history_id cascades, from its history record.
	 */
	public static final String COLUMN_INSPECTION_ID = "inspection_id";
    public static final String COLUMN_HISTORY_ID = "history_id";
    public static final String COLUMN_STEP = "step";
    public static final String COLUMN_RATING = "rating";
    public static final String COLUMN_OBSERVATION = "observation";

	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
		+ "(" + _ID + " integer primary key autoincrement, "
		+ COLUMN_INSPECTION_ID + " integer not null, "
        + COLUMN_HISTORY_ID + " integer  references " + HistoryTable.TABLE_NAME + "(" +_ID+ ") on delete cascade, "
        + COLUMN_STEP + " text not null, "
        + COLUMN_RATING + " text not null, "
        + COLUMN_OBSERVATION + " text null );";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
  
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion <= oldVersion)
			return;
		// Only databases older than DBV8 receive the table; create-if-not-exists keeps a repeat
		// run harmless.
		if (oldVersion < MaintenanceSQLiteHelper.DBV8)
			onCreate(database);
	}
}
