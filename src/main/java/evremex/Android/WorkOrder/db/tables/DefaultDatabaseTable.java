/*
 * Defines the SQLite table whose rows each point to a dbserver row. The table is created only by
 * onCreate, since onUpgrade does nothing.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class DefaultDatabaseTable extends BaseTable
{
    public static final String TABLE_NAME = "defaultdatabase";

    public static final String COLUMN_DATABASE_ID = "database_id";

    /**
     * database_id is required and cascades from dbserver, so deleting that server entry removes
     * the row referring to it.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DATABASE_ID + " integer not null references " + DatabaseServerTable.TABLE_NAME + "(" + DatabaseServerTable.COLUMN_ID + ") on delete cascade "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * No version check appears here, so this method never creates or alters the table during an
     * upgrade.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }
}
