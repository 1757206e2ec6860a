/*
 * MaintenanceHistory reads one asset history record, with its info rows and inspection failed
 * steps, through the content resolver, and writes them back as a single content provider batch.
 * getMaintenanceHistory queries the history row by id and builds the object from the cursor using
 * the column order of Projection. It then fills the two child lists from separate queries keyed by
 * history_id. write asks getBatch for the operations, applies them in one applyBatch call, and
 * takes a new id from the first result. Child rows point back to the history row through a
 * history_id value built from the batch pointer.
 */
package evremex.Android.WorkOrder.data.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

/**
 * Class that represents an Asset/History data item.
 */
public class MaintenanceHistory extends BaseDataClass implements Parcelable{
	

	//Columns
	public static final String[] Projection = new String[] {
			"history._id",
			"history.asset_id",
			"history.serverid",
			"history.code",
			"history.datestart",
			"history.datepulled",
			"history.desc",
			"history.type",
			"history.typename"
	};
		
	//Properties
	private String mCode;
	private Date mDateStart;
	private Date mDatePulled;
	private String mDesc;
	private int mType;
	private String mTypeName;
	/**
	 * Info items of this history row; getMaintenanceHistory fills it in ascending name order, and
	 * getBatch uses their names to decide which stored info rows to delete.
	 */
	private ArrayList<Info> mHistoryInfoArray;
	private ArrayList<InspectionFailedStep> mInspectionFailedSteps;
	private long mAssetId;
	/**
	 * Not read from the cursor or written by getBatch; only the parcel carries it.
	 */
	private long mUnitId;
	private long mServerId;

    /**
	 * Constructs a MaintenanceHistory object from this application data store by 
	 * querying by the passed in data id.
	 * @param context Application Context.
	 * @param id Id of the Asset history object
	 * @return The history item with its info and inspection failed steps.
	 * @throws Exception If the history item cannot be found or read.
	 */
	public static MaintenanceHistory getMaintenanceHistory(Context context, long id) throws Exception {
		// All three cursors are declared outside the try so the finally block can close whichever
		// were opened, even if a later query throws.
		Cursor mCursor = null, mInfoCursor = null, mInspectionFailedStepsCursor = null;
		try {
			mCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_HISTORY_URI, Projection, 
					"_id = " + id, null, null);
			
			// Both zero rows and more than one row throw; a null cursor is reported as count 0 in
			// the message.
			if (mCursor == null || mCursor.getCount() != 1) {
                throw new Exception("There should only exist one history item of type id. Current count: " + (mCursor == null ? 0 : mCursor.getCount()));
			} else {
				// The cursor constructor rejects a position below zero, so the cursor must be
				// moved to the first row before it is used.
				mCursor.moveToFirst();
				MaintenanceHistory mHistory = new MaintenanceHistory(mCursor);
				//Get the info attached to the history item.
                String mSelectionString = String.format("history_id"
                        + " = " + mHistory.getId());

    			// Ordered by name ascending, so getInfo returns items in that order.
    			mInfoCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INFO_URI, Info.Projection, mSelectionString, null, "name asc");
    			//Add all the short attributes.
				if (mInfoCursor.getCount() > 0) {
                    // Each row becomes one Info object appended to the history's list.
                    if (mInfoCursor.moveToFirst()) {
                        do {
                            //Build an info item.
                            Info mInfo = new Info(mInfoCursor);
                            mHistory.getInfo().add(mInfo);
                        } while (mInfoCursor.moveToNext());
                    }
                }
				
                //Get the InspectionFailedSteps attached to the inspection.
				mSelectionString = String.format("history_id"
						+ " = " + mHistory.getId());
				// Failed steps are read in ascending row id order.
				mInspectionFailedStepsCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, InspectionFailedStep.Projection, mSelectionString, null, "_id asc");

				//Add all the inspection failed steps.
				if (mInspectionFailedStepsCursor.getCount() > 0) {
					if (mInspectionFailedStepsCursor.moveToFirst()) {
						do {
							//Build an InspectionFailedStep item.
							InspectionFailedStep mInspectionFailedStep = new InspectionFailedStep(mInspectionFailedStepsCursor);
							mHistory.getInspectionFailedSteps().add(mInspectionFailedStep);
						} while (mInspectionFailedStepsCursor.moveToNext());
					}
				}

                return mHistory;
			}
		} catch (Exception ex) {
			// The exception is rethrown unchanged; the finally block still closes the cursors.
			throw ex;
		} finally {
			// Closes each cursor that was opened and is still open.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			if (mInfoCursor != null && !mInfoCursor.isClosed()) {
				mInfoCursor.close();
			}
			if (mInspectionFailedStepsCursor != null && !mInspectionFailedStepsCursor.isClosed()) {
				mInspectionFailedStepsCursor.close();
			}
		}
	}
	
	//Properties
	public long getAssetId() {
			return mAssetId;
	}
	
	public void setAssetId(long assetId) {
		mAssetId = assetId; 
	}	
	
	public long getUnitId() {
		return mUnitId;
	}
	
	public void setUnitId(long unitId) {
		mUnitId = unitId;
	}
	
	public long getServerId() {
		return mServerId;
	}
	
	public void setServerId(long serverId) {
		mServerId = serverId; 
	}
	
	public String getCode() {
		return mCode;
	}
	public void setCode(String code) {
		mCode = code;
	}
	public Date getDateStart() {
		return mDateStart;
	}
	public void setDateStart(Date dateStart) {
		mDateStart = dateStart;
	}
	public Date getDatePulled() {
		return mDatePulled;
	}
	public void setDatePulled(Date datePulled) {
		mDatePulled = datePulled;
	}
	public String getDesc() {
		return mDesc;
	}
	public void setDesc(String desc) {
		mDesc = desc;
	}
	public int getType() {
		return mType;
	}
	public void setType(int type) {
		mType = type;
	}
	public String getTypeName() {
		return mTypeName;
	}
	
	public String getLocalizedTypeName(Context context){
        // Type 1 gives the inspection label; any other value, including 0, gives the work order
        // label.
        if (mType == 1) {
            return context.getString(R.string.inspection);
        } else {
            return context.getString(R.string.work_order);
        }
    }

	public void setTypeName(String typeName) {
		mTypeName = typeName;
	}
	public ArrayList<Info> getInfo() {
		return mHistoryInfoArray;
	}

	public ArrayList<InspectionFailedStep> getInspectionFailedSteps() {
		return mInspectionFailedSteps;
	}

	public void setInfo(ArrayList<Info> info) {
		mHistoryInfoArray = info;
	}

	public void setInspectionFailedSteps(ArrayList<InspectionFailedStep> inspectionFailedSteps) {
		mInspectionFailedSteps = inspectionFailedSteps;
	}
	
	/**
	 * Default constructor.
	 */
	public MaintenanceHistory() {
		super();
		mHistoryInfoArray = new ArrayList<Info>();
		mInspectionFailedSteps = new ArrayList<InspectionFailedStep>();
	}
	
	public MaintenanceHistory(Cursor cursor) throws Exception {
		//Populate the details of the history item from the cursor.
		super();
		mHistoryInfoArray = new ArrayList<Info>();
		mInspectionFailedSteps = new ArrayList<InspectionFailedStep>();
        // A position of -1 means the cursor is before its first row, so no values can be read.
        if (cursor.getPosition() < 0) {
            throw new Exception("Cannot create history record. Cursor position not set.");
        } else {
            // Indices follow the order of Projection (0 is _id through 8 is typename); reordering
            // Projection requires changing these reads.
            mId = cursor.getLong(0);
            mAssetId = cursor.getLong(1);
            setServerId(cursor.getLong(2));
            mCode = cursor.getString(3);
            // Dates are stored as longs and converted back here, matching the conversion getBatch
            // uses when saving.
            mDateStart = SQLiteUtils.toDate(cursor.getLong(4));
            mDatePulled = SQLiteUtils.toDate(cursor.getLong(5));
            mDesc = cursor.getString(6);
            mType = cursor.getInt(7);
            mTypeName = cursor.getString(8);
        }
	}

	/**
	 * Deletes the item.
	 */
	@Override
	public boolean delete(Context context) throws Exception {
		//Remove the item.
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_HISTORY_URI, "_id = " + getId(), null) > 0;

	}
	
	@Override
	public void write(Context context) throws Exception {
		// Reset before getBatch so the pointer value getBatch reads as the history back-reference
		// is counted within this new batch.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
		// The history operation is added first in getBatch, so result[0] is its outcome.
		ContentProviderResult[] result = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);

        // getBatch may already have found an existing id; only a record that still has id 0 takes
        // the new row's id. For example, an insert result uri ending in /42 sets mId to 42.
        if ((mId == 0) && (result[0] != null) && (result[0].uri != null)) {
            mId = ContentUris.parseId(result[0].uri);
        }
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backReferenceValues) throws Exception {
        ContentValues values;
        mOpsList = new ArrayList<ContentProviderOperation>();

        // A record with no local id but a known asset is matched to a stored row by its type,
        // server id and asset id.
        if (mId == 0 && mAssetId != 0) {
            mId = SQLiteUtils.getHistoryId(context, mType, mServerId, mAssetId);
        }

        //History item.
        values = new ContentValues();
        //Add the values
        values.put("code", mCode);
        values.put("asset_id", mAssetId);
        values.put("serverid", mServerId);
        // Dates are saved as SQLite-compatible longs, the same form the cursor constructor reads
        // back with toDate.
        values.put("datestart", SQLiteUtils.toSQLiteCompatibleDate(mDateStart));
        values.put("datepulled", SQLiteUtils.toSQLiteCompatibleDate(mDatePulled));
        values.put("desc", mDesc);
        values.put("type", mType);
        values.put("typename", mTypeName);
        mOpsList.add(postToBatch(MaintenanceUris.CONTENT_HISTORY_URI, values, backReferenceValues));
        //Batch pointer used as back reference to the history item.
        int bp = SQLiteUtils.getBatchPointer();
        //Build the back reference bundle.
        values = new ContentValues();
        //Reference value to the history item.
        values.put("history_id", bp);
        values.put("history_id", bp);

        //Add the info values
        ArrayList<String> infoNames = new ArrayList<String>();
        // Each info item takes the current mId, which is still 0 for a history row not yet stored.
        for (Info info : mHistoryInfoArray) {
            info.setHistoryId(mId);
            //Hold on to the name for deletion later in the process.
            infoNames.add(info.getName());
            //Add the info and give a bundle of data for back referencing.
            mOpsList.addAll(info.getBatch(context, values));
        }

        //Add the FailedStep values
        for (InspectionFailedStep inspectionFailedStep : mInspectionFailedSteps){
            // Failed steps take the history id and use the server id as their inspection id.
            inspectionFailedStep.setHistoryId(mId);
            inspectionFailedStep.setInspectionId(mServerId);
            mOpsList.addAll(inspectionFailedStep.getBatch(context, values));
        }

        // Attempt to delete info items we no longer need.
        if (mId > 0) {
            // For example, stored info named A, B and C with current names A and C leaves B to be
            // deleted.
            if (infoNames.size() > 0) {
                //Delete the info items whose names are not in the list.
                mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_INFO_URI, "history_id", "name", infoNames.toArray(new String[0])));
            } else {
                // With no info items, the delete is built without a name column or name list.
                mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_INFO_URI, "history_id", null, null));
            }
        }
		return mOpsList;
	}
	
	/**
	 * Creator for the MaintenanceHistory object.
	 */
	public static final Parcelable.Creator<MaintenanceHistory> CREATOR = new Parcelable.Creator<MaintenanceHistory>(){

		@Override
		public MaintenanceHistory createFromParcel(Parcel source) {
			// Delegates to the private Parcel constructor, which reads fields in the order
			// writeToParcel wrote them.
			return new MaintenanceHistory(source);
		}

		@Override
		public MaintenanceHistory[] newArray(int size) {
			return new MaintenanceHistory[size];
		}
		
	};
	
	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The write order here must match the read order in the Parcel constructor exactly; for
		// example, mUnitId is the third long in both.
		dest.writeLong(mId);
		dest.writeLong(mAssetId);
		dest.writeLong(mUnitId);
		dest.writeLong(mServerId);
		dest.writeString(mCode);
		// Dates go into the parcel as longs and are turned back into Date objects by toDate when
		// read.
		dest.writeLong(SQLiteUtils.toSQLiteCompatibleDate(mDateStart));
		dest.writeLong(SQLiteUtils.toSQLiteCompatibleDate(mDatePulled));
		dest.writeString(mDesc);
		dest.writeInt(mType);
		dest.writeString(mTypeName);
		// Written as a typed list so the reader can rebuild each entry with Info.CREATOR.
		dest.writeTypedList(mHistoryInfoArray);
	}
	
	/**
	 * Recreates the object from a packable data parcel.
	 * 
	 * @param parcel
	 */
	private MaintenanceHistory(Parcel parcel) {
        // Fields are read back in exactly the order writeToParcel wrote them.
        mId = parcel.readLong();
        mAssetId = parcel.readLong();
        mUnitId = parcel.readLong();
        mServerId = parcel.readLong();
        mCode = parcel.readString();
        mDateStart = SQLiteUtils.toDate(parcel.readLong());
        mDatePulled = SQLiteUtils.toDate(parcel.readLong());
        mDesc = parcel.readString();
        mType = parcel.readInt();
        mTypeName = parcel.readString();
        mHistoryInfoArray = new ArrayList<Info>();
        parcel.readTypedList(mHistoryInfoArray, Info.CREATOR);
        // Failed steps are not part of the parcel, so this list starts empty.
        mInspectionFailedSteps = new ArrayList<InspectionFailedStep>();
	}

}
