/*
 * Maps one attachment row, which ties a file name and type to an asset, and reads, deletes or
 * writes it through the app's content provider. getAttachment queries by id and builds the object
 * from the cursor in Projection's column order. write resets the SQLiteUtils batch pointer, builds
 * operations with getBatch and applies them as one batch. It then takes the row id from the first
 * result, but only when the object had none.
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

public class Attachment extends BaseDataClass {

	/**
	 * Column order must match the indexes read by the cursor constructor: 0 id, 1 asset id, 2 file
	 * name, 3 type.
	 */
	public static final String[] Projection = new String[] { "attachment._id", "attachment.asset_id",
			"attachment.fileName", "attachment.type" };

	private long mAssetId;
	private String mFileName;
	private String mType;

	public Attachment() {
		super();
		mFileName = null;
	}

	/**
	 * The cursor must already sit on a row. A position below zero, as before moveToFirst, throws
	 * instead of reading.
	 */
	public Attachment(Cursor cursor) throws Exception {
		if (cursor.getPosition() < 0) {
			throw new Exception("");
		}
		mId = cursor.getLong(0);
		mAssetId = cursor.getLong(1);
		mFileName = cursor.getString(2);
		mType = cursor.getString(3);
	}

	public static Attachment getAttachment(Context context, long attachmentId) throws Exception {
		Cursor cursor = null;
		Attachment attachment = null;
		try {
			ContentResolver resolver = context
					.getContentResolver();
			cursor = resolver.query(MaintenanceUris.CONTENT_ATTACHMENTS_URI, Attachment.Projection,
					BaseColumns._ID + " = " + attachmentId, null, null);
			// Returns null unless exactly one row matches, so an unknown id gives null rather than
			// an exception.
			if (cursor != null && cursor.getCount() == 1) {
				if (cursor.moveToFirst()) {
					attachment = new Attachment(cursor);
				}
			}
			return attachment;
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on every path, including when the cursor constructor throws, so the cursor is
			// always released.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	public long getAssetId() {
		return mAssetId;
	}

	public void setAssetId(long assetId) {
		mAssetId = assetId;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		ContentResolver resolver = context
				.getContentResolver();
		return resolver.delete(MaintenanceUris.CONTENT_ATTACHMENTS_URI, BaseColumns._ID + " = " + getId(), null) > 0;
	}

	@Override
	public void write(Context context) throws Exception {
		try {
			SQLiteUtils.resetBatchPointer();
			mOpsList = getBatch(context, null);
			ContentProviderResult[] results = context
					.getContentResolver()
					.applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
			// Only an unsaved object (id 0) adopts the id parsed from the first result's uri. An
			// id already set is kept.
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
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues constraintValues) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
		values.put("fileName", mFileName);
		values.put("type", mType);
		// With a positive asset id, asset_id is written and postToBatch gets no constraint.
		// Otherwise asset_id is left out and the caller's constraint values are passed on instead.
		if(mAssetId > 0) {
			values.put("asset_id", mAssetId);
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_ATTACHMENTS_URI, values, null));
		} else {
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_ATTACHMENTS_URI, values, constraintValues));	
		}
		return mOpsList;
	}
}
