/*
 * Defines the SQLite table that lists attachment file names for assets, and creates it when a
 * database older than DBV5 is upgraded. Each row hangs off an asset through AssetTable's cascading
 * reference.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class AttachmentTable extends BaseTable
{
    public static final String TABLE_NAME = "attachment";

    public static final String COLUMN_ASSET_ID = "asset_id";
    public static final String COLUMN_FILENAME = "fileName";
    public static final String COLUMN_DOWNLOADED = "downloaded";
    public static final String COLUMN_TYPE = "type";

    /**
     * asset_id is nullable and cascades from assets, so the attachment rows go when their asset
     * row is deleted, as long as foreign keys are enforced. fileName and type are required, so an
     * insert without them fails. downloaded is an integer column with no default.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ASSET_ID + " integer " + AssetTable.FOREIGN_KEY
            + COLUMN_FILENAME + " text not null, "
            + COLUMN_DOWNLOADED + " integer, "
            + COLUMN_TYPE + " text not null "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * This creates the table for databases below DBV5. Because of 'if not exists', the call is
     * harmless when the table is already there.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            if(oldVersion < MaintenanceSQLiteHelper.DBV5)
            {
                onCreate(database);
            }
        }
    }
}
