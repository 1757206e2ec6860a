/*
 * Defines the SQLite table that stores authentication URL strings, one per row. It is created for
 * new databases and for upgrades from below DBV7.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class AuthenticationURLTable extends BaseTable
{
    public static final String TABLE_NAME = "authenticationurl";

    public static final String COLUMN_URL = "url";

    /**
     * The url column is required, so inserting a row with a null URL fails. Other tables can refer
     * to these rows through the autoincrement _id.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_URL + " text not null "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Created only when oldVersion is below DBV7, and only if newVersion is higher.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            if(oldVersion < MaintenanceSQLiteHelper.DBV7)
            {
                onCreate(database);
            }
        }
    }
}
