/*
 * Loads Asset records together with their Info children from the maintenance content provider.
 * Each method first queries the asset URI and wraps the row in an Asset. It then queries the info
 * URI for rows whose asset_id equals that asset's local id, sorted by name, and appends each row
 * to the asset's info list as an Info. The two single-asset lookups throw unless exactly one asset
 * row matches. getUpdatedAssets returns every asset carrying local changes, possibly none. Every
 * cursor that was opened is closed in a finally block.
 */
package evremex.Android.WorkOrder.utility;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.Info;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

public class AssetUtility {
    public static final String LOG_TAG = AssetUtility.class.getName();

    /**
     * The numeric server id is concatenated straight into the selection.
     */
    public static Asset getAssetByServerId(Context context, long serverId) throws Exception {
        Cursor infoCursor = null;
        Cursor assetCursor = null;

        try {
            assetCursor = context.getContentResolver().query(
                    MaintenanceUris.CONTENT_ASSET_URI,
                    Asset.Projection,
                    "serverid = " + serverId,
                    null, null);

            // Zero matches and duplicate matches both throw. A null cursor is reported as count 0.
            if (assetCursor == null || assetCursor.getCount() != 1) {
                throw new Exception("There should only exist one asset of id: " + serverId + ". Current count: " + (assetCursor == null ? 0 : assetCursor.getCount()));
            }

            // Positions the cursor on its only row before the Asset constructor reads columns.
            assetCursor.moveToFirst();

            Asset detailedAsset = new Asset(assetCursor);
            // Info rows are linked by the asset's local id, not by its server id.
            String where = String.format("asset_id = " + detailedAsset.getId());

            infoCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INFO_URI, Info.Projection, where, null, "name asc");
            // The do-while reads a row before testing, so it runs only after the count shows at
            // least one row.
            if(infoCursor.getCount() > 0){
                infoCursor.moveToFirst();
                do {
                    Info info = new Info(infoCursor);
                    detailedAsset.getInfo().add(info);
                }while(infoCursor.moveToNext());
            }

            return detailedAsset;
        } finally {
            if (assetCursor != null && !assetCursor.isClosed()) {
                assetCursor.close();
            }

            if(infoCursor != null && !infoCursor.isClosed()){
                infoCursor.close();
            }
        }
    }

    /**
     * A new tag takes precedence, and the original tag matches only while no new tag is set. For
     * example, an asset with original tag "A1" and new tag "B2" is found by "B2" but not by "A1".
     */
    public static Asset getAssetByTag(Context context, String tag) throws Exception {
        Cursor assetCursor = null;
        Cursor infoCursor = null;

        try {
            assetCursor = context.getContentResolver().query(
                    MaintenanceUris.CONTENT_ASSET_URI,
                    Asset.Projection,
                    "assettagnew = ? OR (assettagorig = ? AND assettagnew IS NULL)",
                    new String[]{ tag, tag }, null);

            if (assetCursor == null || assetCursor.getCount() != 1) {
                throw new Exception("There should only exist one asset of tag: " + tag + ". Current count: " + (assetCursor == null ? 0 : assetCursor.getCount()));
            }

            assetCursor.moveToFirst();

            Asset detailedAsset = new Asset(assetCursor);
            String where = String.format("asset_id = " + detailedAsset.getId());

            infoCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INFO_URI, Info.Projection, where, null, "name asc");
            if(infoCursor.getCount() > 0){
                infoCursor.moveToFirst();
                do {
                    Info info = new Info(infoCursor);
                    detailedAsset.getInfo().add(info);
                }while(infoCursor.moveToNext());
            }

            return detailedAsset;
        } finally {
            if (assetCursor != null && !assetCursor.isClosed()) {
                assetCursor.close();
            }

            if(infoCursor != null && !infoCursor.isClosed()){
                infoCursor.close();
            }
        }
    }

    public static ArrayList<Asset> getUpdatedAssets(Context context) throws Exception {
        Cursor assetCursor = null;
        Cursor infoCursor = null;

        try {
            ArrayList<Asset> assets = new ArrayList<Asset>();

            // Selects assets with newdateasof at 0 or more, a new coordinate pair where both
            // values are non-zero, or a new tag set.
            assetCursor = context.getContentResolver().query(
                    MaintenanceUris.CONTENT_ASSET_URI,
                    Asset.Projection,
                    "newdateasof >= 0 or (newlatitude <> 0 and newlongitude <> 0) or (assettagnew IS NOT NULL)",
                    null, null);
            // If there are no matching rows, moveToFirst is false and an empty list is returned
            // rather than an exception.
            if (assetCursor != null && assetCursor.moveToFirst()) {
                do {
                    Asset detailedAsset = new Asset(assetCursor);
                    String where = String.format("asset_id = " + detailedAsset.getId());

                    // Closes the previous asset's info cursor before opening the next one, so only
                    // one is open at a time; the last one is closed in finally.
                    if (infoCursor != null) { infoCursor.close(); }
                    infoCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INFO_URI, Info.Projection, where, null, "name asc");
                    if(infoCursor != null && infoCursor.moveToFirst()){
                        do {
                            Info info = new Info(infoCursor);
                            detailedAsset.getInfo().add(info);
                        }while(infoCursor.moveToNext());
                    }

                    assets.add(detailedAsset);
                }while(assetCursor.moveToNext());
            }

            return assets;
        } catch(Exception e) {
            // String.valueOf keeps a null message from failing the log call. The exception is then
            // rethrown to the caller.
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            throw e;
        } finally {
            if (assetCursor != null){
                assetCursor.close();
            }
            if (infoCursor != null){
                infoCursor.close();
            }
        }
    }
}
