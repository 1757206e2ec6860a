/*
 * Defines the SQLite table that stores call records keyed by call log id and woid, together with a
 * login time and a binary payload. It is created for new databases and for upgrades from below
 * DBV4.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class CallCenterCallTable extends BaseTable
{
    public static final String TABLE_NAME = "callcentercall";

    public static final String COLUMN_CALL_LOG_ID = "calllogid";
    public static final String COLUMN_WO_ID = "woid";
    public static final String COLUMN_LOGIN_DATE = "logindate";
    public static final String COLUMN_DATA = "data";

    /**
     * calllogid and woid are required integers but carry no foreign key, so nothing checks that
     * the rows they name exist, and nothing cascades. logindate is an integer and data is a blob,
     * and both are nullable.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CALL_LOG_ID + " integer not null, "
            + COLUMN_WO_ID + " integer not null, "
            + COLUMN_LOGIN_DATE + " integer, "
            + COLUMN_DATA + " blob "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * This creates the table for databases below DBV4. Because of 'if not exists', rerunning it on
     * a database that already has the table changes nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            if(oldVersion < MaintenanceSQLiteHelper.DBV4)
            {
                onCreate(database);
            }
        }
    }
}
