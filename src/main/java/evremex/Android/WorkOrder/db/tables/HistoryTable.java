/*
 * Defines the SQLite table of history records attached to assets, and creates it when a database
 * older than DBV2 is upgraded. Rows refer to assets through AssetTable.FOREIGN_KEY. The class also
 * exposes its own reference fragment, so other tables can point at history rows.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class HistoryTable extends BaseTable
{
    public static final String TABLE_NAME = "history";
    /**
     * Built the same way as AssetTable.FOREIGN_KEY. It also ends in a comma, so it has to be
     * followed by another column definition.
     */
    public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade, ";

    public static final String COLUMN_ASSET_ID = "asset_id";
    public static final String COLUMN_SERVERID = "serverid";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DATESTART = "datestart";
    public static final String COLUMN_DATEPULLED = "datepulled";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TYPENAME = "typename";

    /**
     * asset_id is nullable and cascades from assets, so history rows go with their asset when
     * foreign keys are enforced. Every other column except desc is NOT NULL, so an insert that
     * omits any of them fails.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ASSET_ID + " integer " + AssetTable.FOREIGN_KEY
            + COLUMN_SERVERID + " integer not null, "
            + COLUMN_CODE + " text not null, "
            + COLUMN_DATESTART + " integer not null, "
            + COLUMN_DATEPULLED + " integer not null, "
            + COLUMN_DESC + " text, "
            + COLUMN_TYPE + " integer not null, "
            + COLUMN_TYPENAME + " text not null "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Created only when upgrading from below DBV2. Because of 'if not exists', the call is
     * harmless if the table is already present.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            if(oldVersion < MaintenanceSQLiteHelper.DBV2)
            {
                onCreate(database);
            }
        }
    }
}
