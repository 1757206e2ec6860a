/*
 * Immutable record of a table's name, display caption and whether read-write access is granted,
 * all fixed at construction.
 */
package evremex.Android.WorkOrder.data.setup;

public class CustomTable {

    private String mTableName;
    private String mTableCaption;
    private boolean mReadWriteAccess;

    public CustomTable(String tableName, String tableCaption, boolean readWriteAccess) {
        mTableName = tableName;
        mTableCaption = tableCaption;
        mReadWriteAccess = readWriteAccess;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getTableCaption() {
        return mTableCaption;
    }

    public boolean getReadWriteAccess() {
        return mReadWriteAccess;
    }
}
