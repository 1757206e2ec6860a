/*
 * Defines the SQLite table that stores new item type entries and creates it when a database older
 * than DBV4 is upgraded. onCreate runs the CREATE statement for new databases. onUpgrade reuses
 * that same statement, so there is one definition of the layout.
 */
package evremex.Android.WorkOrder.db.tables;

import android.database.sqlite.SQLiteDatabase;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;

public class AddNewItemTypeTable extends BaseTable
{
    public static final String TABLE_NAME = "additemtype";

    public static final String COLUMN_UPC = "upc";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_MAKE = "make";
    public static final String COLUMN_MODEL = "model";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_BILL = "billPrice";
    public static final String COLUMN_COST = "costPrice";
    public static final String COLUMN_QUANTITY = "quantity";
    public static final String COLUMN_REQUESTDATE = "requestDate";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_ERRORMSG = "errormsg";

    /**
     * Every column except _id is nullable, so a row may hold any subset of the fields. The price
     * and quantity columns are real and requestDate is an integer. Because of 'if not exists',
     * running this statement on a database that already has the table does nothing and raises no
     * error.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_UPC + " text, "
            + COLUMN_CODE + " text, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_MAKE + " text, "
            + COLUMN_MODEL + " text, "
            + COLUMN_LOCATION + " text, "
            + COLUMN_BILL + " real, "
            + COLUMN_COST + " real, "
            + COLUMN_QUANTITY + " real, "
            + COLUMN_REQUESTDATE + " integer, "
            + COLUMN_GUID + " text, "
            + COLUMN_ERRORMSG + " text null "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The table is only created here when oldVersion is below DBV4. Nothing runs when newVersion
     * is not greater than oldVersion, so an equal or lower version leaves the schema unchanged.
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
