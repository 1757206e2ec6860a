/*
 * Represents one call-center log row kept through the app's content provider, with its log id,
 * work-order id, login time and a binary data blob. Rows are read in the fixed Projection order,
 * written back as a one-operation batch, and serialized to an XML fragment. The data blob may be
 * absent after construction and is fetched on demand by getCallData.
 */
package evremex.Android.WorkOrder.data.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class CallCenterCall extends BaseDataClass {
	/**
	 * Column order here must match the indexes read by the Cursor constructor, from 0 for the id
	 * through 4 for the data blob.
	 */
	public static final String[] Projection = {
			"callcentercall._id",
			"callcentercall.calllogid",
			"callcentercall.woid",
			"callcentercall.logindate",
			"callcentercall.data"
	};
	
	private long mCallLogId;
	private long mWOId;
	private long mLoginDate;
	private byte[] mData;
	
	public CallCenterCall() {
		super();
		
		mCallLogId = 0;
		mWOId = 0;
		mLoginDate = 0;
		mData = null;
	}
	
	/**
	 * Reads the row the cursor already points at. The caller must have moved the cursor to a row,
	 * because a position below zero throws before any column is read.
	 */
	public CallCenterCall(Cursor c) throws Exception {
		super();
		
		if (c.getPosition() < 0) {
			throw new Exception("Cannot create receive. Cursor position not set.");
		}
		
		mId = c.getLong(0);
		mCallLogId = c.getLong(1);
		mWOId = c.getLong(2);
		mLoginDate = c.getLong(3);
		mData = c.getBlob(4);
	}
	
	/**
	 * Looks up by calllogid and requires exactly one match. Zero or several rows, or a null
	 * cursor, throw an Exception that reports the count. The cursor is closed in the finally block
	 * whether the lookup returns or throws.
	 */
	public static CallCenterCall getCallCenterCall(Context context, long callLogId) throws Exception {
		Cursor c = null;
		
		try {
			c = context.getContentResolver().query(MaintenanceUris.CONTENT_CALLCENTERCALL_URI, Projection, "calllogid = " + callLogId, null, null);
			
			if (c == null || c.getCount() != 1 || !c.moveToFirst()) {
				throw new Exception("There should only exist one callcentercall of calllogid: " + callLogId + ". Current count: " + (c == null ? 0 : c.getCount()));
			}
			
			CallCenterCall callCenterCall = new CallCenterCall(c);
			return callCenterCall;
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	public long getCallLogId() {
		return mCallLogId;
	}

	public void setCallLogId(long mCallLogId) {
		this.mCallLogId = mCallLogId;
	}

	public long getWOId() {
		return mWOId;
	}

	public void setWOId(long mWOId) {
		this.mWOId = mWOId;
	}
	
	public long getLoginDate() {
		return mLoginDate;
	}

	public void setLoginDate(long mLoginDate) {
		this.mLoginDate = mLoginDate;
	}

	/**
	 * When no blob is held yet, queries only the data column, caches the first row's blob and
	 * returns it; later calls return the cached value. With no matching row it returns null.
	 */
	public byte[] getCallData(Context context) throws Exception {
		Cursor c = null;
		
		try {
			if (mData == null) {
				c = context.getContentResolver().query(MaintenanceUris.CONTENT_CALLCENTERCALL_URI,
						new String[] {"data"},
						"calllogid = " + this.getCallLogId(), 
						null, null);
				
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					mData = c.getBlob(0);
				}
			}
						
		} catch (Exception e) {
			throw e;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return mData;
	}

	public void setCallData(byte[] mData) {
		this.mData = mData;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		return (context.getContentResolver().delete(MaintenanceUris.CONTENT_CALLCENTERCALL_URI, "_id = " + getId(), null) > 0);
	}
	
	@Override
	public void write(Context context) throws Exception {
		// Applies the batch from getBatch in one call. When the object has no id yet, the id is
		// parsed from the URI of the first result, which belongs to the only operation getBatch
		// adds.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
		ContentProviderResult[] results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
		if (mId == 0 && results[0] != null && results[0].uri != null) {
			mId = ContentUris.parseId(results[0].uri);
		}
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parentValues) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
		
		values.put("calllogid", mCallLogId);
		values.put("woid", mWOId);
		values.put("logindate", mLoginDate);
		values.put("data", mData);
		
		mOpsList.add(this.postToBatch(MaintenanceUris.CONTENT_CALLCENTERCALL_URI, values, parentValues));
		
		return mOpsList;
	}
	
	/**
	 * Only the call log id and the formatted login time go into the XML; the work-order id and the
	 * data blob are left out.
	 */
	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		
		xml.addSingleTagWithNoInnerString("CallCenterLogDetail");
		xml.addTagToXMLWithValue("CallCenterLogId", Long.toString(mCallLogId));
		xml.addTagToXMLWithValue("LoginTime", SQLiteUtils.toFormattedDateTime(mLoginDate));
		xml.addEndTag("CallCenterLogDetail");
		
		return xml.toString();
	}
}
