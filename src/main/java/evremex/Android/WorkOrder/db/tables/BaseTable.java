/*
 * Supplies the _id key column that BaseColumns and cursor adapters expect.
 */
package evremex.Android.WorkOrder.db.tables;

public abstract class BaseTable implements android.provider.BaseColumns
{
    public static final String COLUMN_ID = "_id";
}
