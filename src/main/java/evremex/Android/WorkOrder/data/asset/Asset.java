/*
 * Maps one row of the assets table to an object and back through the app's content provider,
 * together with the Info and Attachment rows that point to it by asset_id. Reading goes through
 * getAsset or getAssetByTrackingId. Each queries the asset row with Projection, builds the object
 * with the cursor constructor, then queries its Info rows ordered by name and its Attachment rows
 * ordered by fileName and appends them. Writing goes through write, which resets the shared batch
 * pointer in SQLiteUtils, collects operations from getBatch and applies them in one applyBatch
 * call. The asset row, its children and the delete operations for its children therefore travel
 * together. The column index constants must stay in the same order as Projection, because the
 * cursor constructor reads by position, not by name.
 */
package evremex.Android.WorkOrder.data.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Relies on mId and mOpsList from BaseDataClass. The cursor constructor, getBatch and write all
 * set mId, and getBatch rebuilds mOpsList, which write then applies.
 */
public class Asset extends BaseDataClass {

    /**
     * Server-side id, separate from the local mId. getBatch uses it to look up a local id while
     * mId is still 0, and delete passes it as text to Common.removeAssetAttachments.
     */
    private long mServerId;

    private String mCode;
    private String mName;
    private String mPropertyCode;
    private String mUnitCode;
    /**
     * Dates are read from long columns through SQLiteUtils.toDate and written back through
     * SQLiteUtils.toSQLiteCompatibleDate. The same holds for mDateAsOf and mNewDateAsOf.
     */
    private Date mDatePulled;
    private long mPPMItemId;
    /**
     * Current and new meter counts, dates and coordinates are kept in separate fields and columns,
     * and nothing in this class copies one set into the other.
     */
    private int mCurrentMeterCount;
    private Date mDateAsOf;
    private int mNewMeterCount;
    private Date mNewDateAsOf;
    private String mErrorMsg;
    private float mCurrentLatitude;
    private float mCurrentLongitude;
    private float mCurrentAltitude;
    private float mNewLatitude;
    private float mNewLongitude;
    private float mNewAltitude;
    /**
     * Original and new asset tags, each stored in its own column; getAssetTagToDisplay prefers the
     * new one.
     */
    private String mAssetTagOrig;
    private String mAssetTagNew;

    /**
     * Sixteen fixed label columns, read from cursor positions 24 to 39 and written as
     * AssetInfoLabel1 to AssetInfoLabel16. Each one pairs by number with an mAssetInfo field
     * below.
     */
    private String mAssetInfoLabel1;
    private String mAssetInfoLabel2;
    private String mAssetInfoLabel3;
    private String mAssetInfoLabel4;
    private String mAssetInfoLabel5;
    private String mAssetInfoLabel6;
    private String mAssetInfoLabel7;
    private String mAssetInfoLabel8;
    private String mAssetInfoLabel9;
    private String mAssetInfoLabel10;
    private String mAssetInfoLabel11;
    private String mAssetInfoLabel12;
    private String mAssetInfoLabel13;
    private String mAssetInfoLabel14;
    private String mAssetInfoLabel15;
    private String mAssetInfoLabel16;

    /**
     * Sixteen value columns, read from positions 40 to 55 and written as AssetInfo1 to
     * AssetInfo16. They are separate from the Info child rows held in mAssetInfoArray.
     */
    private String mAssetInfo1;
    private String mAssetInfo2;
    private String mAssetInfo3;
    private String mAssetInfo4;
    private String mAssetInfo5;
    private String mAssetInfo6;
    private String mAssetInfo7;
    private String mAssetInfo8;
    private String mAssetInfo9;
    private String mAssetInfo10;
    private String mAssetInfo11;
    private String mAssetInfo12;
    private String mAssetInfo13;
    private String mAssetInfo14;
    private String mAssetInfo15;
    private String mAssetInfo16;

    /**
     * Stored in the itemtype, invlocation and trackingid columns; mTrackingId is the value
     * getAssetByTrackingId searches on.
     */
    private String mItemTypeCode;
    private String mInvLocationCode;
    private String mTrackingId;

    /**
     * getAsset and getAssetByTrackingId fill the Info and Attachment lists, and getBatch writes
     * both. mMaintenanceHistory is only created empty and exposed through its getter and setter.
     */
    private ArrayList<Info> mAssetInfoArray;
    private ArrayList<MaintenanceHistory> mMaintenanceHistory;
    private ArrayList<Attachment> mAttachments;

    /**
     * Starts with empty child lists, so callers can add Info or Attachment entries through the
     * getters without a null check. getBatch treats an mId of 0 as an asset with no local row
     * unless a lookup by mServerId finds one.
     */
    public Asset(){
        super();

        setInfo(new ArrayList<Info>());
        setMaintenanceHistory(new ArrayList<MaintenanceHistory>());
        setAttachments(new ArrayList<Attachment>());
    }

    /**
     * Column list for every asset query; entry order defines the COLUMN_ constants, so the 24th
     * entry, assets.trackingid, sits at index 23 to match COLUMN_TRACKING_ID. Adding or moving a
     * column here needs the same change in the constants and in the cursor constructor. The
     * assets. prefix qualifies each name by table.
     */
    public static final String[] Projection = new String[] {
            "assets._id",
            "assets.serverid",
            "assets.code",
            "assets.name",
            "assets.propcode",
            "assets.unitcode",
            "assets.datepulled",
            "assets.ppmitemid",
            "assets.currentmetercount",
            "assets.dateasof",
            "assets.newmetercount",
            "assets.newdateasof",
            "assets.errormsg",
            "assets.currentlatitude",
            "assets.currentlongitude",
            "assets.currentaltitude",
            "assets.newlatitude",
            "assets.newlongitude",
            "assets.newaltitude",
            "assets.assettagorig",
            "assets.assettagnew",
            "assets.itemtype",
            "assets.invlocation",
            "assets.trackingid",
            "assets.AssetInfoLabel1",
            "assets.AssetInfoLabel2",
            "assets.AssetInfoLabel3",
            "assets.AssetInfoLabel4",
            "assets.AssetInfoLabel5",
            "assets.AssetInfoLabel6",
            "assets.AssetInfoLabel7",
            "assets.AssetInfoLabel8",
            "assets.AssetInfoLabel9",
            "assets.AssetInfoLabel10",
            "assets.AssetInfoLabel11",
            "assets.AssetInfoLabel12",
            "assets.AssetInfoLabel13",
            "assets.AssetInfoLabel14",
            "assets.AssetInfoLabel15",
            "assets.AssetInfoLabel16",
            "assets.AssetInfo1",
            "assets.AssetInfo2",
            "assets.AssetInfo3",
            "assets.AssetInfo4",
            "assets.AssetInfo5",
            "assets.AssetInfo6",
            "assets.AssetInfo7",
            "assets.AssetInfo8",
            "assets.AssetInfo9",
            "assets.AssetInfo10",
            "assets.AssetInfo11",
            "assets.AssetInfo12",
            "assets.AssetInfo13",
            "assets.AssetInfo14",
            "assets.AssetInfo15",
            "assets.AssetInfo16"
    };

    /**
     * Positions into Projection, from 0 to 55. The cursor constructor reads each one with getLong,
     * getString, getInt or getFloat, so the getter chosen must suit the stored column.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SERVER_ID = 1;
    private static final int COLUMN_CODE = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_PROP = 4;
    private static final int COLUMN_UNIT_CODE = 5;
    private static final int COLUMN_DATE_PULLED = 6;
    private static final int COLUMN_PPMITEM_ID = 7;
    private static final int COLUMN_CURRENT_METER_COUNT = 8;
    private static final int COLUMN_DATE_AS_OF = 9;
    private static final int COLUMN_NEW_METER_COUNT = 10;
    private static final int COLUMN_NEW_DATE_AS_OF = 11;
    private static final int COLUMN_ERROR_MSG = 12;
    private static final int COLUMN_CURRENT_LATITUDE = 13;
    private static final int COLUMN_CURRENT_LONGITUDE = 14;
    private static final int COLUMN_CURRENT_ALTITUDE = 15;
    private static final int COLUMN_NEW_LATITUDE = 16;
    private static final int COLUMN_NEW_LONGITUDE = 17;
    private static final int COLUMN_NEW_ALTITUDE = 18;
    private static final int COLUMN_ASSET_TAG_ORIG = 19;
    private static final int COLUMN_ASSET_TAG_NEW = 20;
    private static final int COLUMN_ITEM_TYPE = 21;
    private static final int COLUMN_INV_LOCATION = 22;
    private static final int COLUMN_TRACKING_ID = 23;

    /**
     * Labels and values sit in two runs of sixteen, so label n is at 23 + n and value n at 39 + n.
     * For n = 5 that gives 28 and 44.
     */
    private static final int COLUMN_ASSET_INFO_LBL_1 = 24;
    private static final int COLUMN_ASSET_INFO_LBL_2 = 25;
    private static final int COLUMN_ASSET_INFO_LBL_3 = 26;
    private static final int COLUMN_ASSET_INFO_LBL_4 = 27;
    private static final int COLUMN_ASSET_INFO_LBL_5 = 28;
    private static final int COLUMN_ASSET_INFO_LBL_6 = 29;
    private static final int COLUMN_ASSET_INFO_LBL_7 = 30;
    private static final int COLUMN_ASSET_INFO_LBL_8 = 31;
    private static final int COLUMN_ASSET_INFO_LBL_9 = 32;
    private static final int COLUMN_ASSET_INFO_LBL_10 = 33;
    private static final int COLUMN_ASSET_INFO_LBL_11 = 34;
    private static final int COLUMN_ASSET_INFO_LBL_12 = 35;
    private static final int COLUMN_ASSET_INFO_LBL_13 = 36;
    private static final int COLUMN_ASSET_INFO_LBL_14 = 37;
    private static final int COLUMN_ASSET_INFO_LBL_15 = 38;
    private static final int COLUMN_ASSET_INFO_LBL_16 = 39;

    private static final int COLUMN_ASSET_INFO_1 = 40;
    private static final int COLUMN_ASSET_INFO_2 = 41;
    private static final int COLUMN_ASSET_INFO_3 = 42;
    private static final int COLUMN_ASSET_INFO_4 = 43;
    private static final int COLUMN_ASSET_INFO_5 = 44;
    private static final int COLUMN_ASSET_INFO_6 = 45;
    private static final int COLUMN_ASSET_INFO_7 = 46;
    private static final int COLUMN_ASSET_INFO_8 = 47;
    private static final int COLUMN_ASSET_INFO_9 = 48;
    private static final int COLUMN_ASSET_INFO_10 = 49;
    private static final int COLUMN_ASSET_INFO_11 = 50;
    private static final int COLUMN_ASSET_INFO_12 = 51;
    private static final int COLUMN_ASSET_INFO_13 = 52;
    private static final int COLUMN_ASSET_INFO_14 = 53;
    private static final int COLUMN_ASSET_INFO_15 = 54;
    private static final int COLUMN_ASSET_INFO_16 = 55;

    /**
     * Loads the asset whose local id equals id, then its Info rows sorted by name and its
     * Attachment rows sorted by fileName. Any count other than exactly one asset row, including a
     * null cursor, throws, so this method does not return null for a missing id. The maintenance
     * history list stays empty.
     */
    public static Asset getAsset(Context context, long id) throws Exception {
        Asset asset = null;
        Cursor cursorAssets = null;
        Cursor cursorInfo = null;
        Cursor cursorAttachments = null;

        try {
            // The id is a long, so it is joined into the selection text rather than bound as a
            // selection argument.
            cursorAssets = context.getContentResolver().query(
                    MaintenanceUris.CONTENT_ASSET_URI,
                    Projection,
                    "_id = " + id,
                    null, null);

            // Example: id 42 with no matching row gives count 0, and the exception text ends with
            // Current count: 0.
            if (cursorAssets != null && cursorAssets.getCount() == 1) {

                // The cursor constructor throws while the cursor is still before the first row, so
                // this move must come first.
                cursorAssets.moveToFirst();

                // Built before the child queries because they filter on the local id this object
                // now returns from getId.
                asset = new Asset(cursorAssets);
                String selection = String.format("asset_id = " + asset.getId());

                cursorInfo = context.getContentResolver().query(
                        MaintenanceUris.CONTENT_INFO_URI,
                        Info.Projection,
                        selection,
                        null, "name asc");

                // The do-while reads a row before testing moveToNext, so it needs at least one
                // row, hence the count check. Each pass builds one Info and appends it to the list
                // that getInfo returns.
                if (cursorInfo.getCount() > 0) {
                    cursorInfo.moveToFirst();

                    do {
                        Info info = new Info(cursorInfo);
                        asset.getInfo().add(info);
                    } while (cursorInfo.moveToNext());
                }

                // Attachments are sorted by fileName, the same value getBatch later collects for
                // its attachment delete operation.
                cursorAttachments = context.getContentResolver().query(
                        MaintenanceUris.CONTENT_ATTACHMENTS_URI,
                        Attachment.Projection,
                        "asset_id = " + asset.getId(),
                        null, "fileName asc");

                if (cursorAttachments != null && cursorAttachments.getCount() > 0) {
                    // Both the count and moveToFirst must succeed before any Attachment is built
                    // from the cursor.
                    if (cursorAttachments.moveToFirst()) {
                        do {
                            Attachment attachment = new Attachment(cursorAttachments);
                            asset.getAttachments().add(attachment);
                        } while (cursorAttachments.moveToNext());
                    }
                }

            } else {
                throw new Exception("There should only exist one asset of id: " + id + ". Current count: " + (cursorAssets == null ? 0 : cursorAssets.getCount()));
            }
        } finally {
            // Runs on success and when the exception above is thrown, closing each cursor that was
            // opened. A cursor that was never opened is still null and is skipped.
            if (cursorAssets != null && !cursorAssets.isClosed()) {
                cursorAssets.close();
            }
            if (cursorInfo != null && !cursorInfo.isClosed()){
                cursorInfo.close();
            }
            if (cursorAttachments != null && !cursorAttachments.isClosed()) {
                cursorAttachments.close();
            }
        }

        return asset;
    }

    /**
     * Follows the same loading path as getAsset, but is keyed by tracking id. When zero or several
     * rows match, it returns null instead of throwing. The asset and info queries and the closing
     * of cursors mirror getAsset step for step.
     */
    public static Asset getAssetByTrackingId(Context context, String trackingId) throws Exception {
        Asset asset = null;
        Cursor cursor = null;
        Cursor cursorInfo = null;
        Cursor cursorAttachments = null;
        try {

            // The ? placeholder takes trackingId from the selection arguments, so its text is
            // bound as a value and not pasted into the SQL.
            String selection = "trackingid = ? ";

            cursor = context.getContentResolver().query(
                    MaintenanceUris.CONTENT_ASSET_URI,
                    Projection,
                    selection,
                    new String[] { trackingId }, null);

            // Example: two rows sharing a tracking id give count 2, so nothing is loaded and null
            // is returned once the cursors close.
            if (cursor != null && cursor.getCount() == 1) {

                cursor.moveToFirst();
                asset = new Asset(cursor);
                String selectionInfo = String.format("asset_id = " + asset.getId());

                cursorInfo = context.getContentResolver().query(
                        MaintenanceUris.CONTENT_INFO_URI,
                        Info.Projection,
                        selectionInfo,
                        null, "name asc");

                if (cursorInfo.getCount() > 0) {
                    cursorInfo.moveToFirst();

                    do {
                        Info info = new Info(cursorInfo);
                        asset.getInfo().add(info);
                    } while (cursorInfo.moveToNext());
                }

                cursorAttachments = context.getContentResolver().query(
                        MaintenanceUris.CONTENT_ATTACHMENTS_URI,
                        Attachment.Projection,
                        "asset_id = " + asset.getId(),
                        null, "fileName asc");

                if (cursorAttachments != null && cursorAttachments.getCount() > 0) {
                    if (cursorAttachments.moveToFirst()) {
                        do {
                            Attachment attachment = new Attachment(cursorAttachments);
                            asset.getAttachments().add(attachment);
                        } while (cursorAttachments.moveToNext());
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (cursorInfo != null && !cursorInfo.isClosed()) {
                cursorInfo.close();
            }

            if (cursorAttachments != null && !cursorAttachments.isClosed()) {
                cursorAttachments.close();
            }
        }

        return asset;
    }


    /**
     * Builds an asset from the row the cursor currently points at, reading by fixed position, so
     * the cursor must come from a query that uses Projection. Position -1, where a fresh cursor
     * sits before moveToFirst, throws. The cursor is neither moved nor closed here.
     */
    public Asset(Cursor cursor) throws Exception {

        int cursorPosition = cursor.getPosition();

        if (cursorPosition < 0) {
            throw new Exception("Cannot create asset. Cursor position not set.");
        }

        // mId is declared in BaseDataClass. A positive _id read here makes getBatch treat this
        // asset as stored and queue the delete operations for its children.
        mId = cursor.getLong(COLUMN_ID);
        mServerId = cursor.getLong(COLUMN_SERVER_ID);
        mCode = cursor.getString(COLUMN_CODE);
        mName = cursor.getString(COLUMN_NAME);
        mPropertyCode = cursor.getString(COLUMN_PROP);
        mUnitCode = cursor.getString(COLUMN_UNIT_CODE);
        // Each date column is read as a long and turned into a Date by SQLiteUtils.toDate.
        mDatePulled = SQLiteUtils.toDate(cursor.getLong(COLUMN_DATE_PULLED));
        mPPMItemId = cursor.getLong(COLUMN_PPMITEM_ID);
        mCurrentMeterCount = cursor.getInt(COLUMN_CURRENT_METER_COUNT);
        mDateAsOf = SQLiteUtils.toDate(cursor.getLong(COLUMN_DATE_AS_OF));
        mNewMeterCount = cursor.getInt(COLUMN_NEW_METER_COUNT);
        mNewDateAsOf = SQLiteUtils.toDate(cursor.getLong(COLUMN_NEW_DATE_AS_OF));
        mErrorMsg = cursor.getString(COLUMN_ERROR_MSG);
        mCurrentLatitude = cursor.getFloat(COLUMN_CURRENT_LATITUDE);
        mCurrentLongitude = cursor.getFloat(COLUMN_CURRENT_LONGITUDE);
        mCurrentAltitude = cursor.getFloat(COLUMN_CURRENT_ALTITUDE);
        mNewLatitude = cursor.getFloat(COLUMN_NEW_LATITUDE);
        mNewLongitude = cursor.getFloat(COLUMN_NEW_LONGITUDE);
        mNewAltitude = cursor.getFloat(COLUMN_NEW_ALTITUDE);
        mAssetTagOrig = cursor.getString(COLUMN_ASSET_TAG_ORIG);
        mAssetTagNew = cursor.getString(COLUMN_ASSET_TAG_NEW);
        mItemTypeCode = cursor.getString(COLUMN_ITEM_TYPE);
        mInvLocationCode = cursor.getString(COLUMN_INV_LOCATION);
        mTrackingId = cursor.getString(COLUMN_TRACKING_ID);

        mAssetInfoLabel1 = cursor.getString(COLUMN_ASSET_INFO_LBL_1);
        mAssetInfoLabel2 = cursor.getString(COLUMN_ASSET_INFO_LBL_2);
        mAssetInfoLabel3 = cursor.getString(COLUMN_ASSET_INFO_LBL_3);
        mAssetInfoLabel4 = cursor.getString(COLUMN_ASSET_INFO_LBL_4);
        mAssetInfoLabel5 = cursor.getString(COLUMN_ASSET_INFO_LBL_5);
        mAssetInfoLabel6 = cursor.getString(COLUMN_ASSET_INFO_LBL_6);
        mAssetInfoLabel7 = cursor.getString(COLUMN_ASSET_INFO_LBL_7);
        mAssetInfoLabel8 = cursor.getString(COLUMN_ASSET_INFO_LBL_8);
        mAssetInfoLabel9 = cursor.getString(COLUMN_ASSET_INFO_LBL_9);
        mAssetInfoLabel10 = cursor.getString(COLUMN_ASSET_INFO_LBL_10);
        mAssetInfoLabel11 = cursor.getString(COLUMN_ASSET_INFO_LBL_11);
        mAssetInfoLabel12 = cursor.getString(COLUMN_ASSET_INFO_LBL_12);
        mAssetInfoLabel13 = cursor.getString(COLUMN_ASSET_INFO_LBL_13);
        mAssetInfoLabel14 = cursor.getString(COLUMN_ASSET_INFO_LBL_14);
        mAssetInfoLabel15 = cursor.getString(COLUMN_ASSET_INFO_LBL_15);
        mAssetInfoLabel16 = cursor.getString(COLUMN_ASSET_INFO_LBL_16);

        mAssetInfo1 = cursor.getString(COLUMN_ASSET_INFO_1);
        mAssetInfo2 = cursor.getString(COLUMN_ASSET_INFO_2);
        mAssetInfo3 = cursor.getString(COLUMN_ASSET_INFO_3);
        mAssetInfo4 = cursor.getString(COLUMN_ASSET_INFO_4);
        mAssetInfo5 = cursor.getString(COLUMN_ASSET_INFO_5);
        mAssetInfo6 = cursor.getString(COLUMN_ASSET_INFO_6);
        mAssetInfo7 = cursor.getString(COLUMN_ASSET_INFO_7);
        mAssetInfo8 = cursor.getString(COLUMN_ASSET_INFO_8);
        mAssetInfo9 = cursor.getString(COLUMN_ASSET_INFO_9);
        mAssetInfo10 = cursor.getString(COLUMN_ASSET_INFO_10);
        mAssetInfo11 = cursor.getString(COLUMN_ASSET_INFO_11);
        mAssetInfo12 = cursor.getString(COLUMN_ASSET_INFO_12);
        mAssetInfo13 = cursor.getString(COLUMN_ASSET_INFO_13);
        mAssetInfo14 = cursor.getString(COLUMN_ASSET_INFO_14);
        mAssetInfo15 = cursor.getString(COLUMN_ASSET_INFO_15);
        mAssetInfo16 = cursor.getString(COLUMN_ASSET_INFO_16);

        // Lists start empty as in the default constructor; getAsset and getAssetByTrackingId fill
        // them after construction.
        setInfo(new ArrayList<Info>());
        setMaintenanceHistory(new ArrayList<MaintenanceHistory>());
        setAttachments(new ArrayList<Attachment>());
    }

    ///
    /// getters/setters
    ///

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        mServerId = serverId;
    }


    public String getPropertyCode() {
        return mPropertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        mPropertyCode = propertyCode;
    }

    public String getUnitCode() {
        return mUnitCode;
    }

    public void setUnitCode(String unitCode) {
        mUnitCode = unitCode;
    }


    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Date getDatePulled() {
        return mDatePulled;
    }

    public void setDatePulled(Date datePulled) {
        mDatePulled = datePulled;
    }

    public long getPPMItemId() {
        return mPPMItemId;
    }

    public void setPPMItemId(long PPMItemId) {
        mPPMItemId = PPMItemId;
    }

    public int getCurrentMeterCount() {
        return mCurrentMeterCount;
    }

    public void setCurrentMeterCount(int currentMeterCount) {
        mCurrentMeterCount = currentMeterCount;
    }

    public Date getDateAsOf() {
        return mDateAsOf;
    }

    public void setDateAsOf(Date dateAsOf) {
        mDateAsOf = dateAsOf;
    }

    public int getNewMeterCount() {
        return mNewMeterCount;
    }

    public void setNewMeterCount(int newMeterCount) {
        mNewMeterCount = newMeterCount;
    }

    public Date getNewDateAsOf() {
        return mNewDateAsOf;
    }

    public void setNewDateAsOf(Date newDateAsOf) {
        mNewDateAsOf = newDateAsOf;
    }

    public String getErrorMessage() {
        return mErrorMsg;
    }

    public void setErrorMessage(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    public float getCurrentLatitude() {
        return mCurrentLatitude;
    }

    public void setCurrentLatitude(float latitude) {
        mCurrentLatitude = latitude;
    }

    public float getCurrentLongitude() {
        return mCurrentLongitude;
    }

    public void setCurrentLongitude(float longitude) {
        mCurrentLongitude = longitude;
    }

    public float getCurrentAltitude() {
        return mCurrentAltitude;
    }

    public void setCurrentAltitude(float altitude) {
        mCurrentAltitude = altitude;
    }


    public float getNewLatitude() {
        return mNewLatitude;
    }

    public void setNewLatitude(float latitude) {
        mNewLatitude = latitude;
    }

    public float getNewLongitude() {
        return mNewLongitude;
    }

    public void setNewLongitude(float longitude) {
        mNewLongitude = longitude;
    }

    public float getNewAltitude() {
        return mNewAltitude;
    }

    public void setNewAltitude(float altitude) {
        mNewAltitude = altitude;
    }


    public String getAssetTagOrig() {
        return mAssetTagOrig;
    }

    public void setAssetTagOrig(String assetTagOrig) {
        mAssetTagOrig = assetTagOrig;
    }

    public String getAssetTagNew() {return mAssetTagNew;}

    public void setAssetTagNew(String assetTagNew) {
        mAssetTagNew = assetTagNew;
    }

    public String getAssetInfoLabel1() {
        return mAssetInfoLabel1;
    }

    public String getAssetInfoLabel2() {
        return mAssetInfoLabel2;
    }

    public String getAssetInfoLabel3() {
        return mAssetInfoLabel3;
    }

    public String getAssetInfoLabel4() {
        return mAssetInfoLabel4;
    }

    public String getAssetInfoLabel5() {
        return mAssetInfoLabel5;
    }

    public String getAssetInfoLabel6() {
        return mAssetInfoLabel6;
    }

    public String getAssetInfoLabel7() {
        return mAssetInfoLabel7;
    }

    public String getAssetInfoLabel8() {
        return mAssetInfoLabel8;
    }

    public String getAssetInfoLabel9() {
        return mAssetInfoLabel9;
    }

    public String getAssetInfoLabel10() {
        return mAssetInfoLabel10;
    }

    public String getAssetInfoLabel11() {
        return mAssetInfoLabel11;
    }

    public String getAssetInfoLabel12() {
        return mAssetInfoLabel12;
    }

    public String getAssetInfoLabel13() {
        return mAssetInfoLabel13;
    }

    public String getAssetInfoLabel14() {
        return mAssetInfoLabel14;
    }

    public String getAssetInfoLabel15() {
        return mAssetInfoLabel15;
    }

    public String getAssetInfoLabel16() {
        return mAssetInfoLabel16;
    }

    public String getAssetInfo1() {
        return mAssetInfo1;
    }

    public String getAssetInfo2() {
        return mAssetInfo2;
    }

    public String getAssetInfo3() {
        return mAssetInfo3;
    }

    public String getAssetInfo4() {
        return mAssetInfo4;
    }

    public String getAssetInfo5() {
        return mAssetInfo5;
    }

    public String getAssetInfo6() {
        return mAssetInfo6;
    }

    public String getAssetInfo7() {
        return mAssetInfo7;
    }

    public String getAssetInfo8() {
        return mAssetInfo8;
    }

    public String getAssetInfo9() {
        return mAssetInfo9;
    }

    public String getAssetInfo10() {
        return mAssetInfo10;
    }

    public String getAssetInfo11() {
        return mAssetInfo11;
    }

    public String getAssetInfo12() {
        return mAssetInfo12;
    }

    public String getAssetInfo13() {
        return mAssetInfo13;
    }

    public String getAssetInfo14() {
        return mAssetInfo14;
    }

    public String getAssetInfo15() {
        return mAssetInfo15;
    }

    public String getAssetInfo16() {
        return mAssetInfo16;
    }

    public void setAssetInfoLabel1(String assetInfoLabel1) {
        mAssetInfoLabel1 = assetInfoLabel1;
    }

    public void setAssetInfoLabel2(String assetInfoLabel2) {
        mAssetInfoLabel2 = assetInfoLabel2;
    }

    public void setAssetInfoLabel3(String assetInfoLabel3) {
        mAssetInfoLabel3 = assetInfoLabel3;
    }

    public void setAssetInfoLabel4(String assetInfoLabel4) {
        mAssetInfoLabel4 = assetInfoLabel4;
    }

    public void setAssetInfoLabel5(String assetInfoLabel5) {
        mAssetInfoLabel5 = assetInfoLabel5;
    }

    public void setAssetInfoLabel6(String assetInfoLabel6) {
        mAssetInfoLabel6 = assetInfoLabel6;
    }

    public void setAssetInfoLabel7(String assetInfoLabel7) {
        mAssetInfoLabel7 = assetInfoLabel7;
    }

    public void setAssetInfoLabel8(String assetInfoLabel8) {
        mAssetInfoLabel8 = assetInfoLabel8;
    }

    public void setAssetInfoLabel9(String assetInfoLabel9) {
        mAssetInfoLabel9 = assetInfoLabel9;
    }

    public void setAssetInfoLabel10(String assetInfoLabel10) {
        mAssetInfoLabel10 = assetInfoLabel10;
    }

    public void setAssetInfoLabel11(String assetInfoLabel11) {
        mAssetInfoLabel11 = assetInfoLabel11;
    }

    public void setAssetInfoLabel12(String assetInfoLabel12) {
        mAssetInfoLabel12 = assetInfoLabel12;
    }

    public void setAssetInfoLabel13(String assetInfoLabel13) {
        mAssetInfoLabel13 = assetInfoLabel13;
    }

    public void setAssetInfoLabel14(String assetInfoLabel14) {
        mAssetInfoLabel14 = assetInfoLabel14;
    }

    public void setAssetInfoLabel15(String assetInfoLabel15) {
        mAssetInfoLabel15 = assetInfoLabel15;
    }

    public void setAssetInfoLabel16(String assetInfoLabel16) {
        mAssetInfoLabel16 = assetInfoLabel16;
    }

    public void setAssetInfo1(String assetInfo1) {
        mAssetInfo1 = assetInfo1;
    }

    public void setAssetInfo2(String assetInfo2) {
        mAssetInfo2 = assetInfo2;
    }

    public void setAssetInfo3(String assetInfo3) {
        mAssetInfo3 = assetInfo3;
    }

    public void setAssetInfo4(String assetInfo4) {
        mAssetInfo4 = assetInfo4;
    }

    public void setAssetInfo5(String assetInfo5) {
        mAssetInfo5 = assetInfo5;
    }

    public void setAssetInfo6(String assetInfo6) {
        mAssetInfo6 = assetInfo6;
    }

    public void setAssetInfo7(String assetInfo7) {
        mAssetInfo7 = assetInfo7;
    }

    public void setAssetInfo8(String assetInfo8) {
        mAssetInfo8 = assetInfo8;
    }

    public void setAssetInfo9(String assetInfo9) {
        mAssetInfo9 = assetInfo9;
    }

    public void setAssetInfo10(String assetInfo10) {
        mAssetInfo10 = assetInfo10;
    }

    public void setAssetInfo11(String assetInfo11) {
        mAssetInfo11 = assetInfo11;
    }

    public void setAssetInfo12(String assetInfo12) {
        mAssetInfo12 = assetInfo12;
    }

    public void setAssetInfo13(String assetInfo13) {
        mAssetInfo13 = assetInfo13;
    }

    public void setAssetInfo14(String assetInfo14) {
        mAssetInfo14 = assetInfo14;
    }

    public void setAssetInfo15(String assetInfo15) {
        mAssetInfo15 = assetInfo15;
    }

    public void setAssetInfo16(String assetInfo16) {
        mAssetInfo16 = assetInfo16;
    }

    /**
     * Tries the new tag first, then the original tag, and otherwise returns an empty string, so
     * callers never get null. Example: a null new tag with original A-17 returns A-17; with both
     * set, the new one wins.
     */
    public String getAssetTagToDisplay() {

        if (mAssetTagNew != null) {
            return mAssetTagNew;
        }
        else if (mAssetTagOrig != null) {
            return mAssetTagOrig;
        }
        else {
            return "";
        }
    }

    public String getItemType() {
        return mItemTypeCode;
    }

    public void setItemType(String itemTypeCode) {
        mItemTypeCode = itemTypeCode;
    }

    public String getInventoryLocation() {
        return mInvLocationCode;
    }

    public void setInventoryLocation(String invLocationCode) {
        mInvLocationCode = invLocationCode;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(String trackingId) {
        mTrackingId = trackingId;
    }


    /**
     * Returns the list field itself, not a copy, so entries added by getAsset or by callers change
     * what getBatch later writes.
     */
    public ArrayList<Info> getInfo() {
        return mAssetInfoArray;
    }
    /**
     * Replacing the list changes which Info rows getBatch writes and which names it passes to its
     * Info delete operation. getBatch iterates this list, so a null list makes it throw.
     */
    public void setInfo(ArrayList<Info> infoArray) {
        mAssetInfoArray = infoArray;
    }

    /**
     * No query in this class fills this list and getBatch does not write it.
     */
    public ArrayList<MaintenanceHistory> getMaintenanceHistory() {
        return mMaintenanceHistory;
    }
    public void setMaintenanceHistory(ArrayList<MaintenanceHistory> history) {
        mMaintenanceHistory = history;
    }

    public ArrayList<Attachment> getAttachments() {
        return mAttachments;
    }
    public void setAttachments(ArrayList<Attachment> attachments) {
        mAttachments = attachments;
    }

    /**
     * Deletes the asset row by local id, then removes attachments by server id in text form.
     * Returns true when the provider reports at least one deleted row. The attachment removal runs
     * even when no row matched, and any exception it throws is caught, so it cannot change the
     * result or reach the caller.
     */
    @Override
    public boolean delete(Context context) throws Exception {

        int count = context.getContentResolver()
                .delete(MaintenanceUris.CONTENT_ASSET_URI, "_id = " + getId(), null);

        try {
            // failures while removing the asset's attachments are ignored
            Common.removeAssetAttachments(Long.toString(mServerId));
        } catch (Exception ex) {

        }

        return count > 0;
    }

    /**
     * Saves the asset and its children through one applyBatch call built by getBatch.
     */
    @Override
    public void write(Context context) throws Exception {

        // The reset must come before getBatch, which reads the pointer with
        // SQLiteUtils.getBatchPointer after queuing the asset operation and hands that value to
        // every child as asset_id.
        SQLiteUtils.resetBatchPointer();

        mOpsList = getBatch(context, null);

        // The authority string must name the provider that serves the MaintenanceUris content
        // URIs. Any exception applyBatch raises propagates to the caller.
        ContentProviderResult[] result = context.getContentResolver()
                       .applyBatch("evremex.Android.WorkOrder.provider", mOpsList);

        // result[0] belongs to the asset operation because getBatch always queues it first.
        // ContentUris.parseId takes the last path segment of its URI as the new local id, but only
        // when mId is still 0 after the lookup in getBatch. Example: a returned URI ending in /15
        // sets mId to 15.
        if (mId == 0 && result[0] != null && result[0].uri != null) {
            mId = ContentUris.parseId(result[0].uri);
        }
    }

    /**
     * Builds the ordered operation list: the asset row first, then each Info and the Info delete
     * operation, then each Attachment and the attachment delete operation. mOpsList is replaced on
     * each call, so calling this twice does not duplicate operations. The values argument goes
     * only to postToBatch for the asset row; write passes null.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues values) throws Exception {

        mOpsList = new ArrayList<>();

        // An asset with a server id but no local id is looked up by its serverid column, and the
        // result becomes mId. When that lookup gives a positive id, the child delete operations
        // below are queued as for a stored asset.
        if (mId==0 && mServerId !=0)
        {
            mId = SQLiteUtils.getClientIdByCode(context, MaintenanceUris.CONTENT_ASSET_URI,
                    "serverid", mServerId);

        }

        // Every column is put, null values and zeros included, so the operation carries each field
        // as it stands now.
        ContentValues cv = new ContentValues();

        cv.put("serverid", mServerId);
        cv.put("code", mCode);
        cv.put("name", mName);

        cv.put("propcode", mPropertyCode);
        cv.put("unitcode", mUnitCode);

        cv.put("datepulled",
                SQLiteUtils.toSQLiteCompatibleDate(mDatePulled));
        cv.put("ppmitemid", mPPMItemId);
        cv.put("currentmetercount", mCurrentMeterCount);
        cv.put("dateasof",
                SQLiteUtils.toSQLiteCompatibleDate(mDateAsOf));
        cv.put("newmetercount", mNewMeterCount);
        cv.put("newdateasof",
                SQLiteUtils.toSQLiteCompatibleDate(mNewDateAsOf));
        cv.put("errormsg", mErrorMsg);

        cv.put("currentlatitude", mCurrentLatitude);
        cv.put("currentlongitude", mCurrentLongitude);
        cv.put("currentaltitude", mCurrentAltitude);
        cv.put("newlatitude", mNewLatitude);
        cv.put("newlongitude", mNewLongitude);
        cv.put("newaltitude", mNewAltitude);

        cv.put("assettagorig", mAssetTagOrig);
        cv.put("assettagnew", mAssetTagNew);

        cv.put("itemtype", mItemTypeCode);
        cv.put("invlocation", mInvLocationCode);
        cv.put("trackingid", mTrackingId);

        cv.put("AssetInfoLabel1", mAssetInfoLabel1);
        cv.put("AssetInfoLabel2", mAssetInfoLabel2);
        cv.put("AssetInfoLabel3", mAssetInfoLabel3);
        cv.put("AssetInfoLabel4", mAssetInfoLabel4);
        cv.put("AssetInfoLabel5", mAssetInfoLabel5);
        cv.put("AssetInfoLabel6", mAssetInfoLabel6);
        cv.put("AssetInfoLabel7", mAssetInfoLabel7);
        cv.put("AssetInfoLabel8", mAssetInfoLabel8);
        cv.put("AssetInfoLabel9", mAssetInfoLabel9);
        cv.put("AssetInfoLabel10", mAssetInfoLabel10);
        cv.put("AssetInfoLabel11", mAssetInfoLabel11);
        cv.put("AssetInfoLabel12", mAssetInfoLabel12);
        cv.put("AssetInfoLabel13", mAssetInfoLabel13);
        cv.put("AssetInfoLabel14", mAssetInfoLabel14);
        cv.put("AssetInfoLabel15", mAssetInfoLabel15);
        cv.put("AssetInfoLabel16", mAssetInfoLabel16);

        cv.put("AssetInfo1", mAssetInfo1);
        cv.put("AssetInfo2", mAssetInfo2);
        cv.put("AssetInfo3", mAssetInfo3);
        cv.put("AssetInfo4", mAssetInfo4);
        cv.put("AssetInfo5", mAssetInfo5);
        cv.put("AssetInfo6", mAssetInfo6);
        cv.put("AssetInfo7", mAssetInfo7);
        cv.put("AssetInfo8", mAssetInfo8);
        cv.put("AssetInfo9", mAssetInfo9);
        cv.put("AssetInfo10", mAssetInfo10);
        cv.put("AssetInfo11", mAssetInfo11);
        cv.put("AssetInfo12", mAssetInfo12);
        cv.put("AssetInfo13", mAssetInfo13);
        cv.put("AssetInfo14", mAssetInfo14);
        cv.put("AssetInfo15", mAssetInfo15);
        cv.put("AssetInfo16", mAssetInfo16);

        // The asset operation goes in first; write relies on this order when it reads result[0].
        mOpsList.add(postToBatch(MaintenanceUris.CONTENT_ASSET_URI, cv, values));

        Info info;
        // Read right after the asset operation is queued and put in valuesAssociate as asset_id.
        // Every Info and Attachment receives it with its getBatch call, alongside setAssetId(mId),
        // which is 0 for an asset with no local id.
        int iAssetRef = SQLiteUtils.getBatchPointer();
        ContentValues valuesAssociate = new ContentValues();
        valuesAssociate.put("asset_id", iAssetRef);
        ArrayList<String> infoNames = new ArrayList();

        // Operations for Info rows are queued in list order, and each name is collected for the
        // delete operation that follows them.
        for (Iterator<Info> iterator = mAssetInfoArray.iterator();
             iterator.hasNext(); ) {
            info = iterator.next();
            info.setAssetId(mId);
            infoNames.add(info.getName());
            mOpsList.addAll( info.getBatch(context, valuesAssociate) );
        }

        // Only an asset with a positive mId gets an Info delete operation, queued after all Info
        // operations. When names were collected they go along as the name filter; with an empty
        // list, only asset_id is given and the name filter is null.
        if (mId > 0) {
            if (infoNames.size() > 0) {
                mOpsList.add(deleteInBatch(
                        MaintenanceUris.CONTENT_INFO_URI,
                        "asset_id",
                        "name",
                        infoNames.toArray(new String[0])));
            } else {
                mOpsList.add(deleteInBatch(
                        MaintenanceUris.CONTENT_INFO_URI,
                        "asset_id", null, null));
            }
        }

        Attachment attachment;
        // Attachments repeat the Info pattern with a new ContentValues carrying the same asset_id
        // reference, and fileName takes the place of name.
        valuesAssociate = new ContentValues();
        valuesAssociate.put("asset_id", iAssetRef);
        ArrayList<String> atts = new ArrayList<>();

        for (Iterator<Attachment> iterator = mAttachments.iterator();
             iterator.hasNext(); ) {
            attachment = iterator.next();
            attachment.setAssetId(mId);
            atts.add(attachment.getFileName());
            mOpsList.addAll(attachment.getBatch(context, valuesAssociate));
        }

        // Same rule as for Info: an asset with mId 0 gets no attachment delete operation.
        // Otherwise the delete is queued with a fileName filter when attachments exist, and with
        // asset_id alone when the list is empty.
        if (mId > 0) {
            if (atts.size() > 0) {
                mOpsList.add(deleteInBatch(
                        MaintenanceUris.CONTENT_ATTACHMENTS_URI,
                        "asset_id",
                        "fileName", atts.toArray(new String[0])));
            } else {
                mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_ATTACHMENTS_URI, "asset_id",null,null));
            }
        }

        // The same list stays in mOpsList, and write assigns it back before passing it to
        // applyBatch.
        return mOpsList;
    }

}
