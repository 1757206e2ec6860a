package evremex.Android.WorkOrder.db.tables;

public abstract class BaseTable
{
    /**
     * Android cursor adapters need a primary key column named "_id".
     */
    public static final String COLUMN_ID = "_id";
}
