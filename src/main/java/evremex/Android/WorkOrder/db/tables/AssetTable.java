/*
 * Defines the SQLite schema for asset records and migrates older asset tables up to it. A new
 * database gets the full layout from onCreate in one statement. An existing one goes through
 * onUpgrade instead, which makes sure the earliest layout exists and then appends groups of
 * columns with ALTER TABLE, one block per version threshold. Both paths must end with the same set
 * of columns, so a column added to DATABASE_CREATE also needs a matching ALTER in a new version
 * block. AttachmentTable and HistoryTable point at asset rows through FOREIGN_KEY.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class AssetTable extends BaseTable
{
    public static final String TABLE_NAME = "assets";
    /**
     * This fragment turns a column definition into a reference to an asset row's _id, so dependent
     * rows are deleted along with the asset. SQLite only cascades while foreign key enforcement is
     * on for the connection. The fragment ends in a comma and a space, so it must sit between
     * column definitions and never after the last one, or the CREATE statement gets a trailing
     * comma.
     */
    public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade, ";

    /**
     * The columns from serverid through newdateasof, plus errormsg, make up the layout in
     * DATABASE_CREATE_DBV1_FIX. On an upgraded database, every other column is reached only
     * through the ALTER statements in onUpgrade.
     */
    public static final String COLUMN_SERVERID = "serverid";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_PROPCODE = "propcode";
    public static final String COLUMN_UNITCODE = "unitcode";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATEPULLED = "datepulled";
    public static final String COLUMN_PPMITEMID = "ppmitemid";
    public static final String COLUMN_CURRENTMETERCOUNT = "currentmetercount";
    public static final String COLUMN_DATEASOF = "dateasof";
    public static final String COLUMN_NEWMETERCOUNT = "newmetercount";
    public static final String COLUMN_NEWDATEASOF = "newdateasof";
    /**
     * These six real-valued position columns, current and new, are appended together in the DBV2
     * block of onUpgrade.
     */
    public static final String COLUMN_CURRENTLATITUDE = "currentlatitude";
    public static final String COLUMN_CURRENTLONGITUDE = "currentlongitude";
    public static final String COLUMN_CURRENTALTITUDE = "currentaltitude";
    public static final String COLUMN_NEWLATITUDE = "newlatitude";
    public static final String COLUMN_NEWLONGITUDE = "newlongitude";
    public static final String COLUMN_NEWALTITUDE = "newaltitude";
    /**
     * These five text columns come from the DBV4 block of onUpgrade.
     */
    public static final String COLUMN_ASSETTAGORIG = "assettagorig";
    public static final String COLUMN_ASSETTAGNEW = "assettagnew";
    public static final String COLUMN_ITEMTYPE = "itemtype";
    public static final String COLUMN_INVLOCATION = "invlocation";
    public static final String COLUMN_TRACKINGID = "trackingid";
    public static final String COLUMN_ERRORMSG = "errormsg";

    /**
     * These sixteen label columns and the sixteen AssetInfo columns below all come from the DBV8
     * block. Adding another column therefore means extending DATABASE_CREATE and also adding an
     * ALTER under a new version check.
     */
    public static final String COLUMN_AssetInfoLabel1 = "AssetInfoLabel1";
    public static final String COLUMN_AssetInfoLabel2 = "AssetInfoLabel2";
    public static final String COLUMN_AssetInfoLabel3 = "AssetInfoLabel3";
    public static final String COLUMN_AssetInfoLabel4 = "AssetInfoLabel4";
    public static final String COLUMN_AssetInfoLabel5 = "AssetInfoLabel5";
    public static final String COLUMN_AssetInfoLabel6 = "AssetInfoLabel6";
    public static final String COLUMN_AssetInfoLabel7 = "AssetInfoLabel7";
    public static final String COLUMN_AssetInfoLabel8 = "AssetInfoLabel8";
    public static final String COLUMN_AssetInfoLabel9 = "AssetInfoLabel9";
    public static final String COLUMN_AssetInfoLabel10 = "AssetInfoLabel10";
    public static final String COLUMN_AssetInfoLabel11 = "AssetInfoLabel11";
    public static final String COLUMN_AssetInfoLabel12 = "AssetInfoLabel12";
    public static final String COLUMN_AssetInfoLabel13 = "AssetInfoLabel13";
    public static final String COLUMN_AssetInfoLabel14 = "AssetInfoLabel14";
    public static final String COLUMN_AssetInfoLabel15 = "AssetInfoLabel15";
    public static final String COLUMN_AssetInfoLabel16 = "AssetInfoLabel16";

    public static final String COLUMN_AssetInfo1 = "AssetInfo1";
    public static final String COLUMN_AssetInfo2 = "AssetInfo2";
    public static final String COLUMN_AssetInfo3 = "AssetInfo3";
    public static final String COLUMN_AssetInfo4 = "AssetInfo4";
    public static final String COLUMN_AssetInfo5 = "AssetInfo5";
    public static final String COLUMN_AssetInfo6 = "AssetInfo6";
    public static final String COLUMN_AssetInfo7 = "AssetInfo7";
    public static final String COLUMN_AssetInfo8 = "AssetInfo8";
    public static final String COLUMN_AssetInfo9 = "AssetInfo9";
    public static final String COLUMN_AssetInfo10 = "AssetInfo10";
    public static final String COLUMN_AssetInfo11 = "AssetInfo11";
    public static final String COLUMN_AssetInfo12 = "AssetInfo12";
    public static final String COLUMN_AssetInfo13 = "AssetInfo13";
    public static final String COLUMN_AssetInfo14 = "AssetInfo14";
    public static final String COLUMN_AssetInfo15 = "AssetInfo15";
    public static final String COLUMN_AssetInfo16 = "AssetInfo16";

    /**
     * This is the earliest asset layout, and only onUpgrade uses it. Thanks to 'if not exists', it
     * builds the table when a pre-DBV2 database lacks one and does nothing when the table is
     * already there. It must not gain any later column: SQLite's ALTER TABLE ADD COLUMN throws
     * when the column already exists, and that would abort the upgrade.
     */
    private static final String DATABASE_CREATE_DBV1_FIX = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_SERVERID + " integer not null, "
            + COLUMN_CODE + " text not null, "
            + COLUMN_PROPCODE + " text not null, "
            + COLUMN_UNITCODE + " text null, "
            + COLUMN_NAME + " text null, "
            + COLUMN_DATEPULLED + " integer not null, "
            + COLUMN_PPMITEMID + " integer null, "
            + COLUMN_CURRENTMETERCOUNT + " integer null, "
            + COLUMN_DATEASOF + " integer null, "
            + COLUMN_NEWMETERCOUNT + " integer null, "
            + COLUMN_NEWDATEASOF + " integer null, "
            + COLUMN_ERRORMSG + " text null"
            + ");";

    /**
     * This is the complete current layout, used for new databases. Its column order differs from a
     * table built by the upgrade path, where the appended columns follow errormsg instead of
     * preceding it. Counting _id as 1, errormsg is at position 24 here but at position 13 after an
     * upgrade from the DBV1 layout. Code reading an asset cursor must therefore look columns up by
     * name, never by fixed index.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_SERVERID + " integer not null, "
            + COLUMN_CODE + " text not null, "
            + COLUMN_PROPCODE + " text not null, "
            + COLUMN_UNITCODE + " text null, "
            + COLUMN_NAME + " text null, "
            + COLUMN_DATEPULLED + " integer not null, "
            + COLUMN_PPMITEMID + " integer null, "
            + COLUMN_CURRENTMETERCOUNT + " integer null, "
            + COLUMN_DATEASOF + " integer null, "
            + COLUMN_NEWMETERCOUNT + " integer null, "
            + COLUMN_NEWDATEASOF + " integer null, "
            + COLUMN_CURRENTLATITUDE + " real null,"
            + COLUMN_CURRENTLONGITUDE + " real null,"
            + COLUMN_CURRENTALTITUDE + " real null,"
            + COLUMN_NEWLATITUDE + " real null,"
            + COLUMN_NEWLONGITUDE + " real null,"
            + COLUMN_NEWALTITUDE + " real null,"
            + COLUMN_ASSETTAGORIG + " text null,"
            + COLUMN_ASSETTAGNEW + " text null,"
            + COLUMN_ITEMTYPE + " text null,"
            + COLUMN_INVLOCATION + " text null,"
            + COLUMN_TRACKINGID + " text null,"
            + COLUMN_ERRORMSG + " text null,"
            + COLUMN_AssetInfoLabel1 + " text null,"
            + COLUMN_AssetInfoLabel2 + " text null,"
            + COLUMN_AssetInfoLabel3 + " text null,"
            + COLUMN_AssetInfoLabel4 + " text null,"
            + COLUMN_AssetInfoLabel5 + " text null,"
            + COLUMN_AssetInfoLabel6 + " text null,"
            + COLUMN_AssetInfoLabel7 + " text null,"
            + COLUMN_AssetInfoLabel8 + " text null,"
            + COLUMN_AssetInfoLabel9 + " text null,"
            + COLUMN_AssetInfoLabel10 + " text null,"
            + COLUMN_AssetInfoLabel11 + " text null,"
            + COLUMN_AssetInfoLabel12 + " text null,"
            + COLUMN_AssetInfoLabel13 + " text null,"
            + COLUMN_AssetInfoLabel14 + " text null,"
            + COLUMN_AssetInfoLabel15 + " text null,"
            + COLUMN_AssetInfoLabel16 + " text null,"
            + COLUMN_AssetInfo1 + " text null,"
            + COLUMN_AssetInfo2 + " text null,"
            + COLUMN_AssetInfo3 + " text null,"
            + COLUMN_AssetInfo4 + " text null,"
            + COLUMN_AssetInfo5 + " text null,"
            + COLUMN_AssetInfo6 + " text null,"
            + COLUMN_AssetInfo7 + " text null,"
            + COLUMN_AssetInfo8 + " text null,"
            + COLUMN_AssetInfo9 + " text null,"
            + COLUMN_AssetInfo10 + " text null,"
            + COLUMN_AssetInfo11 + " text null,"
            + COLUMN_AssetInfo12 + " text null,"
            + COLUMN_AssetInfo13 + " text null,"
            + COLUMN_AssetInfo14 + " text null,"
            + COLUMN_AssetInfo15 + " text null,"
            + COLUMN_AssetInfo16 + " text null"
            + ");";

    /**
     * This builds the whole table in one statement. It must not be followed by the pre-DBV2
     * upgrade blocks on the same database, because their ALTERs would hit columns this statement
     * already created and execSQL would throw.
     */
    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Brings an existing asset table up to the current layout. Each version block is tested
     * against oldVersion on its own. A database below every threshold runs all three blocks in
     * order, while one at or past a threshold skips that block. Each block's ALTERs assume none of
     * its columns exist yet. Nothing runs when newVersion is not greater than oldVersion, so a
     * downgrade leaves the table as it is.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if(newVersion > oldVersion)
        {
            // Databases below DBV2 get the six position columns here. The DBV1 layout is created
            // first so that each ALTER has a table to act on; on a missing table, execSQL would
            // throw.
            if(oldVersion < MaintenanceSQLiteHelper.DBV2)
            {
                // ensure the original table layout exists before the columns are added
                database.execSQL(DATABASE_CREATE_DBV1_FIX);
                // The added columns have no NOT NULL constraint and no default, so existing rows
                // read back null. This matches the 'real null' definitions in DATABASE_CREATE.
                database.execSQL("ALTER TABLE assets ADD COLUMN currentlatitude real ");
                database.execSQL("ALTER TABLE assets ADD COLUMN currentlongitude real ");
                database.execSQL("ALTER TABLE assets ADD COLUMN currentaltitude real ");
                database.execSQL("ALTER TABLE assets ADD COLUMN newlatitude real ");
                database.execSQL("ALTER TABLE assets ADD COLUMN newlongitude real ");
                database.execSQL("ALTER TABLE assets ADD COLUMN newaltitude real ");
            }

            // This block runs for any database older than DBV4, including one that has just passed
            // through the DBV2 block. In that case these text columns land after the six position
            // columns.
            if(oldVersion < MaintenanceSQLiteHelper.DBV4)
            {
                database.execSQL("ALTER TABLE assets ADD COLUMN assettagorig text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN assettagnew text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN itemtype text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN invlocation text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN trackingid text ");
            }

            // Adds 32 text columns, all sixteen labels first and then the sixteen values. Each
            // column needs its own statement because SQLite's ADD COLUMN takes one column at a
            // time.
            if(oldVersion < MaintenanceSQLiteHelper.DBV8)
            {
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel1 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel2 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel3 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel4 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel5 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel6 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel7 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel8 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel9 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel10 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel11 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel12 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel13 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel14 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel15 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfoLabel16 text ");

                // As with the labels, existing rows get null for each of these values.
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo1 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo2 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo3 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo4 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo5 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo6 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo7 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo8 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo9 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo10 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo11 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo12 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo13 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo14 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo15 text ");
                database.execSQL("ALTER TABLE assets ADD COLUMN AssetInfo16 text ");
            }
        }
    }
}
