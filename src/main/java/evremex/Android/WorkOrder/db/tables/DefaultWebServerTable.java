/*
 * Defines the SQLite table whose rows each point to a row of the webserver table. Only onCreate
 * builds it; onUpgrade is empty.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class DefaultWebServerTable extends BaseTable
{
    public static final String TABLE_NAME = "defaultsetup";

    public static final String COLUMN_WEB_ID = "webserver_id";

    /**
     * The referenced table is written as the literal webserver, not taken from a table class
     * constant. The required column cascades on delete.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_WEB_ID + " integer not null references webserver(" + COLUMN_ID + ") on delete cascade "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Empty, so an upgrade never changes this table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }
}
