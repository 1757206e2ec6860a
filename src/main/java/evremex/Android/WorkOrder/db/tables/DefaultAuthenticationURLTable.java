/*
 * Defines the SQLite table whose rows each point to an authenticationurl row. It is created for
 * new databases and for upgrades from below DBV7, the same threshold AuthenticationURLTable uses.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class DefaultAuthenticationURLTable extends BaseTable
{
    public static final String TABLE_NAME = "defaultauthurl";

    public static final String COLUMN_AUTH_URL_ID = "authurlid";

    /**
     * The reference column is required and cascades, so deleting the referenced URL row also
     * removes the row here. Inserts need the authenticationurl table to exist.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_AUTH_URL_ID + " integer not null references " + AuthenticationURLTable.TABLE_NAME + "(" + BaseTable.COLUMN_ID + ") on delete cascade "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Created only when upgrading from below DBV7 to a higher version.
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
