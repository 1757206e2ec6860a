/*
 * Exposes the app's maintenance SQLite database through the ContentProvider interface, with each
 * URI mapped to a table name by MaintenanceUris.getTable. A single static helper is shared by all
 * callers. onCreate opens the default database, and openUserDatabase can later swap in a per-user
 * file named from secure preferences. Insert, update and delete notify observers of the URI, and
 * query registers its cursor for those notifications. applyBatch runs all operations inside one
 * transaction.
 */
package evremex.Android.WorkOrder.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import evremex.Android.WorkOrder.db.MaintenanceSQLiteHelper;
import evremex.Android.WorkOrder.utility.SecurePreferences;

@SuppressWarnings("unused")
public class MaintenanceContentProvider
        extends
        ContentProvider {

    /**
     * This is static so openUserDatabase and openDefaultDatabase can replace it from outside the
     * provider. Each of them closes the previous helper before creating the next one.
     */
    private static MaintenanceSQLiteHelper database;

    @Override
    public boolean onCreate() {
        openDefaultDatabase(getContext());
        return false;
    }

    public static void openUserDatabase(Context context) {
        if (database != null)
            database.close();

        String userDatabaseName;
        SecurePreferences preferences = new SecurePreferences(context);
        // The cloud flag chooses where the name prefix comes from: the decrypted AccessDBName or
        // the plain DBName, each defaulting to "tech". The suffix is always the decrypted user,
        // defaulting to "default". With both defaults this gives "tech_default.db", the same file
        // openDefaultDatabase opens.
        if(preferences.getBoolean("UseEvremexCloud", false))
            userDatabaseName = String.format(Locale.US,
                    "%s_%s.db",
                    preferences.getDecryptedString("AccessDBName", "tech"),
                    preferences.getDecryptedString("EncryptedUser", "default"));
        else
            userDatabaseName = String.format(Locale.US,
                            "%s_%s.db",
                            preferences.getString("DBName", "tech"),
                            preferences.getDecryptedString("EncryptedUser", "default"));

        database = new MaintenanceSQLiteHelper(context, userDatabaseName);
    }

    public static void openDefaultDatabase(Context context) {
        if (database != null)
            database.close();
        String defaultDatabaseName = String.format(Locale.US,
                "%s_%s.db",
                "tech",
                "default");
        database = new MaintenanceSQLiteHelper(context, defaultDatabaseName);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(MaintenanceUris.getTable(uri));

        MaintenanceUris.matchUri(uri);

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id;
        id = sqlDB.insert(MaintenanceUris.getTable(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is
        // appended to the URI unchanged.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        rowsDeleted = sqlDB.delete(MaintenanceUris.getTable(uri), selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int rowsUpdated = 0;
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        rowsUpdated = sqlDB.update(MaintenanceUris.getTable(uri), values,
                selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;
        final SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results filled in so far, so back-references can
                // read ids produced by earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // This is reached only after every operation has applied. An exception from any
            // operation skips it, so endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }
}
