package evremex.Android.WorkOrder.data.asset;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseResult;
import evremex.Android.WorkOrder.webservice.MaintenanceHistoryWS;
import evremex.Android.WorkOrder.webservice.WorkOrderAssetListWS;

import static evremex.Android.WorkOrder.provider.MaintenanceUris.CONTENT_ASSET_URI;
import static evremex.Android.WorkOrder.provider.MaintenanceUris.CONTENT_HISTORY_URI;
import static evremex.Android.WorkOrder.provider.MaintenanceUris.CONTENT_INFO_URI;

public class WOAssetList {
    private static final String LOG_TAG = "WOAssetList"; //$NON-NLS-1$
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
     */
    private static final long SEVEN_DAYS_IN_MS = 604800000;
    /**
     * These describe the outcome of the most recent call. Each public entry point resets them
     * first, so read them right after the call returns.
     */
    public static int ErrorCode;
    public static String ErrorMessage;

    public static ArrayList<Asset> getAssetList(Context context, String propCode) {
        return getAssetList(context, propCode, "");
    }

    /**
     * If unit code is null or empty string assets for all units will be returned
     */
    //Must be called on async thread!
    public static ArrayList<Asset> getAssetList(Context context, String propCode, String unitCode) {
        ErrorCode = 0;
        ErrorMessage = "";
        // The methods below hit the database and the network. On the main thread they return null
        // with an error instead of doing that work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
            ErrorMessage = "This call must be executed on an Asynchronous Thread.";
            return null;
        }
        if (Common.isEmpty(propCode)) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            ErrorMessage = "Missing property!";
            return null;
        }
        // Null is normalised to an empty string, meaning every unit of the property.
        if (unitCode == null)
            unitCode = "";
        ArrayList<Asset> assets = getByQuery(context, propCode, unitCode);
        // Staleness is judged only by the first asset, which is the lowest code because the query
        // sorts by "code asc". An empty local list also triggers a server fetch. A null list means
        // the local query failed, so no fetch is tried and null is returned with the error already
        // set.
        if (assets != null)
            if (assets.size() == 0 || isInvalidated(assets.get(0)))
                //Do service call
                if (Global.isConnectedToInternet(context))
                    assets = getByWebCall(context, propCode, unitCode);
                else {
                    ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                    ErrorMessage = context.getResources().getString(R.string.no_connection);
                }
        return assets;
    }

    public enum AssetLookupColumn {Tag, Code}

    /**
     * Gets single asset based on search filter
     */
    //Must be called on async thread!
    public static Asset getAsset(Context context, String searchFilter, AssetLookupColumn column) {
        ErrorCode = 0;
        ErrorMessage = "";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
            ErrorMessage = "This call must be executed on an Asynchronous Thread.";
            return null;
        }
        if (Common.isEmpty(searchFilter)) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            ErrorMessage = "Missing " + column.toString() + "!";
            return null;
        }
        Asset asset = getByQuery(context, searchFilter, column);
        // An asset not found locally is null, which counts as invalidated, so it is fetched from
        // the server.
        if (isInvalidated(asset))
            //Do service call
            if (Global.isConnectedToInternet(context))
                asset = getByWebCall(context, searchFilter, column);
            else {
                // When offline, a stale local asset is still returned with ErrorCode set. An asset
                // that is not cached gives null.
                ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                ErrorMessage = context.getResources().getString(R.string.no_connection);
            }
        return asset;
    }

    /**
     * Retrieves the local asset ID based off the server ID.
     * Note: If no result is found, the method will return 0
     *
     * @return Returns the ID of the asset in the phones local SQLite DB
     */
    public static long getAssetIdFromServerID(Context context, long serverId) throws Exception {
        long result = 0;
        Cursor cursor = null;
        try {
            // Locale.US keeps %d as plain ASCII digits regardless of device locale.
            String select = String.format(Locale.US, "assets.serverid = %d ", serverId); //$NON-NLS-1$
            cursor = context.getContentResolver().query(CONTENT_ASSET_URI, Asset.Projection, select, null, null);
            // Returns 0 when no row matches the server id.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(0); //0 index is the _id column
            }
        } catch (Exception ex) {
            // The error is rethrown after the finally block closes the cursor.
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;

    }

    //Must be called on async thread!
    public static ArrayList<Asset> refreshAssetList(Context context, String propCode, String unitCode) throws Exception {
        ErrorCode = 0;
        ErrorMessage = "";
        ArrayList<Asset> assets = null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
            ErrorMessage = "This call must be executed on an Asynchronous Thread.";
            return assets;
        }
        // The connection is checked before the delete below, so an offline refresh keeps the
        // existing cache.
        if (!Global.isConnectedToInternet(context)) {
            // The connection is checked before any cached rows are deleted.
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
            ErrorMessage = context.getResources().getString(R.string.no_connection);
            return assets;
        }
        // The property code is required because the delete is scoped to it.
        if (Common.isEmpty(propCode)) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            ErrorMessage = "Missing property!";
            return assets;
        }
        if (unitCode == null)
            unitCode = "";

        // Every cached asset for the whole property is deleted, even when only one unit is
        // refreshed. If the web call then fails, the property has no cached assets until the next
        // successful fetch. Doubling single quotes keeps the SQL literal intact, so "a'b" becomes
        // "a''b".
        context.getContentResolver().delete(
                MaintenanceUris.CONTENT_ASSET_URI,
                String.format("propcode = '%s' ", propCode.replace("'", "''")), //$NON-NLS-1$
                null
        );
        Common.clearAssetAttachments();

        // Only the requested unit is fetched and returned. An empty unitCode fetches every unit.
        return getByWebCall(context, propCode, unitCode);
    }

    //Must be called on async thread!

    /**
     * If unit code is null or empty string assets for all units will be returned
     */
    public static ArrayList<Asset> getAssetListWithHistory(Context context, String propertyCode, String unitCode) {
        ErrorCode = 0;
        ErrorMessage = "";
        ArrayList<Asset> assets = null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
            ErrorMessage = "This call must be executed on an Asynchronous Thread.";
            return assets;
        }
        // This call resets ErrorCode and ErrorMessage. A no-connection error it sets is replaced
        // by the branch below.
        assets = WOAssetList.getAssetList(context, propertyCode, unitCode);
        try {
            if (assets != null) {
                if (Global.isConnectedToInternet(context)) {
                    WOAssetList.getHistoryByWebCall(context, assets);
                    // Any non-Ok code from the history request discards the whole asset list, even
                    // though the assets themselves were read.
                    if (WOAssetList.ErrorCode != ResponseErrorCodeEnum.Ok.index())
                        assets = null;
                } else {
                    ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                    ErrorMessage = context.getResources().getString(R.string.no_connection);
                    // Null is returned when offline even if assets were loaded, because their
                    // history cannot be refreshed.
                    return null;
                }
            }
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
            assets = null;
        }
        return assets;
    }

    /**
     * Refreshes the {@link MaintenanceHistory}es for the given {@link Asset} from the web server
     * and reads them back from the database. Returns null if no connection to the Internet is
     * available.
     *
     * @param context The activity or context requesting DB refresh (used to get a reference to the
     *                content resolver)
     * @param asset   The asset for which you are requesting a DB refresh of the {@link MaintenanceHistory}es
     * @return The up-to-date {@link MaintenanceHistory}es for the given parameter {@link Asset}
     */
    public static ArrayList<MaintenanceHistory> refreshMaintenanceHistoryForAsset(Context context, Asset asset) {
        ErrorCode = 0;
        ErrorMessage = "";
        // Null is returned on every early exit. ErrorCode tells which one.
        ArrayList<MaintenanceHistory> history = null;
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                ErrorMessage = "This call must be executed on an Asynchronous Thread.";
                return history;
            }
            // An id of zero or less means the asset has no local row to attach history to.
            if (asset == null || asset.getId() <= 0) {
                ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
                ErrorMessage = "Invalid asset";
                return history;
            }
            if (!Global.isConnectedToInternet(context)) {
                ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                ErrorMessage = context.getResources().getString(R.string.no_connection);
                return history;
            }

            MaintenanceHistoryWS wService = new MaintenanceHistoryWS(context, asset);
            ResponseResult ret = wService.SendWebServiceRequest();
            // The history is read back from the database even when the request fails. The caller
            // can then get existing rows together with a non-Ok ErrorCode.
            ErrorCode = ret.getErrCode();
            ErrorMessage = ret.getMessage();

            history = getHistoryByQuery(context, asset);
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        }
        return history;
    }

    /**
     * Gets the {@link MaintenanceHistory}es for the given {@link Asset} from the database. If
     * the database contents are missing or found to be out-of-date, a refresh will occur from the
     * Web server. If a connection to the Internet is not available in that case, null is returned.
     *
     * @param context The activity or context requesting the update (used to get a reference to the
     *                content resolver)
     * @param asset   The asset for which you are requesting a DB refresh of the {@link MaintenanceHistory}es
     * @return The {@link MaintenanceHistory}es for the given parameter {@link Asset}, or null on error
     */
    public static ArrayList<MaintenanceHistory> getMaintenanceHistoryForAsset(Context context, Asset asset) {
        ErrorCode = 0;
        ErrorMessage = "";
        ArrayList<MaintenanceHistory> history = null;
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                ErrorMessage = "This call must be executed on an Asynchronous Thread.";
                return history;
            }
            // An id of zero or less means there is no local asset row.
            if (asset == null || asset.getId() <= 0) {
                ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
                ErrorMessage = "Invalid asset";
                return history;
            }
            //try to get, if history is missing or expired, do a web call
            history = getHistoryByQuery(context, asset);
            //Do service call
            if (history == null || history.size() == 0 || isInvalidated(history.get(0))) {
                if (Global.isConnectedToInternet(context)) {
                    MaintenanceHistoryWS wService = new MaintenanceHistoryWS(context, asset);
                    ResponseResult ret = wService.SendWebServiceRequest();
                    ErrorCode = ret.getErrCode();
                    ErrorMessage = ret.getMessage();
                    history = getHistoryByQuery(context, asset);
                } else {
                    ErrorCode = ResponseErrorCodeEnum.ApplicationError.index(); //Hard coded error
                    ErrorMessage = context.getResources().getString(R.string.no_connection);
                    // Unlike getAssetList, stale rows are discarded when offline and null is
                    // returned.
                    return null;
                }
            }

        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        }
        return history;
    }


    /**
     * Retrieves the asset maintenance history info for the given asset.
     *
     * @return An {@link java.util.ArrayList} of {@link MaintenanceHistory} objects that are
     * related to the given {@link Asset} from the database.
     */
    private static ArrayList<MaintenanceHistory> getHistoryByQuery(Context context, Asset asset) {
        ArrayList<MaintenanceHistory> histories = null;
        Cursor histCursor = null;
        Cursor infoCursor = null;
        try {
            // Locale.US keeps the id as ASCII digits in the selection.
            String select = String.format(Locale.US, "history.asset_id = %d ", asset.getId()); //$NON-NLS-1$
            Hashtable<Long, MaintenanceHistory> tmpHistories = new Hashtable<Long, MaintenanceHistory>();
            ContentResolver contentResolver = context.getContentResolver();
            // The ordering puts the oldest start date first. The staleness check relies on that
            // first row.
            histCursor = contentResolver.query(CONTENT_HISTORY_URI, MaintenanceHistory.Projection, select, null, "datestart asc, type asc, serverid asc "); //$NON-NLS-1$
            if (histCursor.getCount() > 0) {
                histories = new ArrayList<MaintenanceHistory>(histCursor.getCount());
                histCursor.moveToFirst();
                // A do-while is used because moveToFirst has already positioned the cursor on the
                // first row.
                do {
                    int pos = histCursor.getPosition();
                    histories.add(new MaintenanceHistory(histCursor));
                    // Rows are added in cursor order starting from the first, so the cursor
                    // position equals the list index. The table maps each local id to its object
                    // so Info rows can be attached below.
                    tmpHistories.put(histories.get(pos).getId(), histories.get(pos));
                }
                while (histCursor.moveToNext());
                select = SQLiteUtils.getIDListClause("info.history_id", true, tmpHistories.keys(), false); //$NON-NLS-1$
                infoCursor = contentResolver.query(CONTENT_INFO_URI, Info.Projection, select, null, "name asc"); //$NON-NLS-1$
                if (infoCursor.getCount() > 0) {
                    infoCursor.moveToFirst();
                    do {
                        Info info = new Info(infoCursor);
                        // Each Info row is attached to its parent history through history_id.
                        MaintenanceHistory maintenanceHistory = tmpHistories.get(info.getHistoryId());
                        maintenanceHistory.getInfo().add(info);
                    }
                    while (infoCursor.moveToNext());
                }
            } else histories = new ArrayList<MaintenanceHistory>(0);
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
            // On failure, null is returned with ErrorCode set. getMaintenanceHistoryForAsset
            // treats null as needing a refresh.
            histories = null;
        } finally {
            if (histCursor != null && !histCursor.isClosed())
                histCursor.close();
            if (infoCursor != null && !infoCursor.isClosed())
                infoCursor.close();
        }
        return histories;
    }

    /**
     * If unit code is null or empty string assets for all units will be returned
     */
    private static ArrayList<Asset> getByQuery(Context context, String propCode, String unitCode) {
        Cursor assetCursor = null;
        Cursor infoCursor = null;
        try {
            // Single quotes are doubled so the value stays inside the SQL string literal.
            String select = String.format(Locale.US, "assets.propcode = '%s' ", propCode.replace("'", "''")); //$NON-NLS-1$
            // An empty unitCode adds no unit filter, so every asset of the property is returned.
            if (!Common.isEmpty(unitCode))
                select += String.format(Locale.US, "and assets.unitcode = '%s' ", unitCode.replace("'", "''")); //$NON-NLS-1$
            Hashtable<Long, Asset> tmpAssets = new Hashtable<Long, Asset>();
            ContentResolver contentResolver = context.getContentResolver();
            // The "code asc" ordering decides which asset getAssetList uses for the staleness
            // check.
            assetCursor = contentResolver.query(CONTENT_ASSET_URI, Asset.Projection, select, null, "code asc"); //$NON-NLS-1$
            if (assetCursor.getCount() > 0) {
                ArrayList<Asset> assets = new ArrayList<Asset>(assetCursor.getCount());
                assetCursor.moveToFirst();
                do {
                    int pos = assetCursor.getPosition();
                    assets.add(new Asset(assetCursor));
                    tmpAssets.put(assets.get(pos).getId(), assets.get(pos));
                }
                while (assetCursor.moveToNext());
                // The clause covers the local ids of all assets just read, so one query loads
                // their Info rows.
                select = SQLiteUtils.getIDListClause("info.asset_id", true, tmpAssets.keys(), false); //$NON-NLS-1$
                infoCursor = contentResolver.query(CONTENT_INFO_URI, Info.Projection, select, null, "name asc"); //$NON-NLS-1$
                if (infoCursor.getCount() > 0) {
                    infoCursor.moveToFirst();
                    do {
                        Info info = new Info(infoCursor);
                        // Each Info row is attached to its parent asset through asset_id.
                        Asset asset = tmpAssets.get(info.getAssetId());
                        asset.getInfo().add(info);
                    }
                    while (infoCursor.moveToNext());
                }
                return assets;
            } else
                return new ArrayList<Asset>(0);

        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        } finally {
            if (assetCursor != null && !assetCursor.isClosed())
                assetCursor.close();
            if (infoCursor != null && !infoCursor.isClosed())
                infoCursor.close();
        }
        // Null signals a query failure. An empty list means no rows, and getAssetList treats the
        // two differently.
        return null;
    }

    /**
     * Returns an {@link Asset} that matches the parametric criteria
     * @param context context that is requesting the resource
     * @param searchFilter value for the search
     * @param column database column on which to search the given parameter value
     * @return An {@link Asset} from the database if one exists, otherwise null
     */
    private static Asset getByQuery(Context context, String searchFilter, AssetLookupColumn column) {
        Cursor assetCursor = null;
        Cursor infoCursor = null;
        try {
            // A new tag takes precedence. The original tag matches only while no new tag has been
            // assigned. Both comparisons ignore case.
            if (column == AssetLookupColumn.Tag)
                assetCursor = context.getContentResolver().query(CONTENT_ASSET_URI, Asset.Projection,
                        "assettagnew = ? COLLATE NOCASE OR (" +
                                "assettagorig = ? COLLATE NOCASE AND " +
                                "assettagnew IS NULL)",
                        new String[] {searchFilter, searchFilter},
                        "code asc");
            else if (column == AssetLookupColumn.Code)
                assetCursor = context.getContentResolver().query(CONTENT_ASSET_URI, Asset.Projection,
                        "code = ? COLLATE NOCASE OR (" +
                                "code = ? COLLATE NOCASE AND " +
                                "code IS NULL)",
                        new String[] {searchFilter, searchFilter},
                        "code asc");
            // Exactly one match is required. No match returns null. More than one match throws,
            // and the catch below logs it and returns null with ErrorCode set.
            if (assetCursor != null && assetCursor.getCount() == 1) {
                assetCursor.moveToFirst();
                Asset asset = new Asset(assetCursor);
                String select = String.format("asset_id = " + asset.getId()); //$NON-NLS-1$
                infoCursor = context.getContentResolver().query(CONTENT_INFO_URI, Info.Projection, select, null, "name asc"); //$NON-NLS-1$
                if (infoCursor.getCount() > 0) {
                    infoCursor.moveToFirst();
                    do {
                        Info info = new Info(infoCursor);
                        asset.getInfo().add(info);
                    }
                    while (infoCursor.moveToNext());
                }
                // The returned asset carries all its Info rows, sorted by name.
                return asset;
            } else if (assetCursor != null && assetCursor.getCount() > 1)
                throw new Exception("There should only exist one asset of " + column.toString() + ": " + searchFilter);
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        } finally {
            if (assetCursor != null && !assetCursor.isClosed())
                assetCursor.close();
            if (infoCursor != null && !infoCursor.isClosed())
                infoCursor.close();
        }
        return null;
    }

    private static Asset getByWebCall(Context context, String searchFilter, AssetLookupColumn column) {
        // Stays null when the service reports an error or the request throws.
        Asset asset = null;
        try {
            WorkOrderAssetListWS wService = new WorkOrderAssetListWS(context, searchFilter, column);
            wService.SendWebServiceRequest();
            if (wService.getErrorCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                ErrorCode = wService.getErrorCode();
                ErrorMessage = wService.getErrorMessage();
            } else
                asset = getByQuery(context, searchFilter, column);
            //Already added to database via WebServiceClass
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        }
        return asset;
    }

    private static ArrayList<Asset> getByWebCall(Context context, String propCode, String unitCode) {
        // Stays null when the service reports an error or the request throws.
        ArrayList<Asset> assets = null;
        try {
            WorkOrderAssetListWS wService = new WorkOrderAssetListWS(context, propCode, unitCode);
            wService.SendWebServiceRequest();
            if (wService.getErrorCode() != ResponseErrorCodeEnum.Ok.index()) {
                ErrorCode = wService.getErrorCode();
                ErrorMessage = wService.getErrorMessage();
            } else
                assets = getByQuery(context, propCode, unitCode);
            //Already added to database via WebServiceClass
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        }
        return assets;
    }

    private static MaintenanceHistoryWS getHistoryByWebCall(Context context, ArrayList<Asset> assets) throws Exception {
        // One request covers all the given assets.
        MaintenanceHistoryWS wService = new MaintenanceHistoryWS(context, assets.toArray(new Asset[]{}));
        ResponseResult ret = wService.SendWebServiceRequest();
        // The caller decides success from ErrorCode, not from the returned object.
        ErrorCode = ret.getErrCode();
        ErrorMessage = ret.getMessage();
        return wService;
    }

    /**
     * The asset, history and info tables are cleared in one batch, then cached attachments are
     * removed.
     */
    public static ArrayList<Asset> deleteAll(Context context) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            operations.add(ContentProviderOperation.newDelete(
                    MaintenanceUris.CONTENT_ASSET_URI).build());
            operations.add(ContentProviderOperation.newDelete(
                    MaintenanceUris.CONTENT_HISTORY_URI).build());
            operations.add(ContentProviderOperation.newDelete(
                    MaintenanceUris.CONTENT_INFO_URI).build());
            context.getContentResolver()
                    .applyBatch("evremex.Android.WorkOrder.provider", operations);
            // Attachments are cleared only after the batch succeeds. A failed batch skips this
            // step.
            Common.clearAssetAttachments();
        } catch (Exception ex) {
            ErrorCode = ResponseErrorCodeEnum.ApplicationError.index();
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            ErrorMessage = ex.getMessage();
        }
        // An empty list is returned even when the batch fails. Failure is reported only through
        // ErrorCode.
        return new ArrayList<Asset>();
    }

    /**
     * A missing asset or pull date counts as stale. The age must exceed seven days, so an asset
     * exactly seven days old is still fresh. A pull date ahead of the device clock gives a
     * negative age and is treated as fresh.
     */
    private static boolean isInvalidated(Asset _asset) {
        // Invalidate if missing or older than 7 days
        return _asset == null ||
                _asset.getDatePulled() == null ||
                (Calendar.getInstance().getTimeInMillis() - _asset.getDatePulled().getTime()) > SEVEN_DAYS_IN_MS;
    }

    /**
     * Same rule as for assets. A history exactly seven days old is still fresh.
     */
    private static boolean isInvalidated(MaintenanceHistory _history) {
        // Invalidate if missing or older than 7 days
        return _history == null ||
                _history.getDatePulled() == null ||
                (Calendar.getInstance().getTimeInMillis() - _history.getDatePulled().getTime()) > SEVEN_DAYS_IN_MS;
    }
}
