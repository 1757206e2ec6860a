/*
 * Defines the SQLite table of server connection entries. Each row carries an alias, a server, a
 * webshare value, a plaform value, optional credential fields and an isSSO flag. onCreate builds
 * the full layout. onUpgrade adds the credential and isSSO columns to tables from before DBV3.
 * DefaultDatabaseTable points at these rows with a cascading reference.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class DatabaseServerTable extends BaseTable
{
    public static final String TABLE_NAME = "dbserver";

    public static final String COLUMN_ALIAS = "alias";
    public static final String COLUMN_DBSERVER = "server";
    public static final String COLUMN_DBNAME = "webshare";
    public static final String COLUMN_PLATFORM = "plaform";
    public static final String COLUMN_CREDENTIALNAME = "credentialname";
    public static final String COLUMN_AUTHENTICATIONTOKEN = "authenticationtoken";
    public static final String COLUMN_SSO = "isSSO";

    /**
     * alias, server, webshare, plaform and isSSO are required. credentialname and
     * authenticationtoken may be null. isSSO is an integer column, so callers store the flag as a
     * number.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ALIAS + " text not null, "
            + COLUMN_DBSERVER + " text not null, "
            + COLUMN_DBNAME + " text not null, "
            + COLUMN_PLATFORM + " text not null, "
            + COLUMN_CREDENTIALNAME + " text, "
            + COLUMN_AUTHENTICATIONTOKEN + " text, "
            + COLUMN_SSO + " integer not null "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Nothing is added unless newVersion is greater than oldVersion and oldVersion is below DBV3.
     * The three ALTERs assume the columns don't exist yet.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            if(oldVersion < MaintenanceSQLiteHelper.DBV3)
            {
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CREDENTIALNAME + " text ");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_AUTHENTICATIONTOKEN + " text ");
                // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so
                // DEFAULT 0 is required here. Every row already present gets isSSO set to 0, while
                // the two text columns added above come back null.
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SSO + " integer not null DEFAULT 0 ");
            }
        }
    }
}
