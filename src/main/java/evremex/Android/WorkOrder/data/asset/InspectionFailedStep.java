/*
 * Stores one failed inspection step with its rating and observation, tied to an inspection and,
 * when known, a history record. It reads from a cursor and deletes or writes through the content
 * provider in the same way as the other data classes. getBatch first resolves an existing row by
 * history id and step text, then builds the values. It always passes the caller's constraint to
 * postToBatch.
 */
package evremex.Android.WorkOrder.data.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;

import java.util.ArrayList;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

public class InspectionFailedStep extends BaseDataClass {
	/**
	 * Column order matches the cursor constructor's indexes: 0 id, 1 inspection id, 2 history id,
	 * 3 step, 4 rating, 5 observation.
	 */
	public static final String[] Projection = new String[] {"InspectionFailedSteps._id", 
		"InspectionFailedSteps.inspection_id", "InspectionFailedSteps.history_id", 
		"InspectionFailedSteps.step", "InspectionFailedSteps.rating", "InspectionFailedSteps.observation"};

	private long mInspectionId;
	private long mHistoryId;
	private String mStep;
	private String mRating;
	private String mObservation;

	public InspectionFailedStep() {
		super();		
	}

	/**
	 * The cursor must already be on a row. A position below zero throws before any column is read.
	 */
	public InspectionFailedStep(Cursor cursor) throws Exception {
		if (cursor.getPosition() < 0) {
			throw new Exception("");
		}
		mId = cursor.getLong(0);
		mInspectionId = cursor.getLong(1);
		mHistoryId = cursor.getLong(2);
		mStep = cursor.getString(3);
		mRating = cursor.getString(4);
		mObservation = cursor.getString(5);
	}

	public long getInspectionId() {
		return mInspectionId;
	}

	public void setInspectionId(long mInspectionId) {
		this.mInspectionId = mInspectionId;
	}
	
	public void setHistoryId(long mHistoryId) {
		this.mHistoryId = mHistoryId;
	}
	
	public long getHistoryId() {
		return mHistoryId;
	}

	public String getStep() {
		return mStep;
	}

	public void setStep(String mStep) {
		this.mStep = mStep;
	}

	public String getRating() {
		return mRating;
	}

	public void setRating(String mRating) {
		this.mRating = mRating;
	}

	public String getObservation() {
		return mObservation;
	}

	public void setObservation(String mObservation) {
		this.mObservation = mObservation;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		ContentResolver resolver = context
				.getContentResolver();
		return resolver.delete(MaintenanceUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, BaseColumns._ID + " = " + getId(), null) > 0;
	}

	@Override
	public void write(Context context) throws Exception {
		try {
			SQLiteUtils.resetBatchPointer();
			mOpsList = getBatch(context, null);
			ContentProviderResult[] results = context.getContentResolver()
					.applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
			// The id from the first result is kept only when the object had none (mId 0).
			if (mId == 0 && results[0] != null && results[0].uri != null) {
				mId = ContentUris.parseId(results[0].uri);
			}
		} catch (OperationApplicationException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues constraint) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();

		// The lookup needs a positive history id and matches by step text. Without a history, mId
		// stays at whatever it held, 0 for a new object.
		if(mId == 0 && mHistoryId > 0) {
			mId = SQLiteUtils.getInspectionFailedStepId(context, mHistoryId, mStep);
		}
		
		ContentValues values = new ContentValues();
		// history_id is left out when it is not positive, while inspection_id is always written,
		// even as 0.
		if (mHistoryId > 0) {
			values.put("history_id", mHistoryId);
		}

		values.put("inspection_id", mInspectionId);
		values.put("step", mStep);
		values.put("rating", mRating);
		values.put("observation", mObservation);

		// Unlike Attachment and Info, the constraint goes to postToBatch no matter which ids are
		// set, and it may be null when called from write.
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, values, constraint));
		
		return mOpsList;
	}
}
