/*
 * Represents one sync log row, holding its type, result, URL, stack trace and timestamp. The row
 * is read from a cursor or written through the content provider. The cursor constructor reads
 * columns by position, so queries must use Projection in its declared order. write builds a batch
 * with getBatch, applies it, and keeps the new row id when the object had none.
 */
package evremex.Android.WorkOrder.data.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

public class SyncLog extends BaseDataClass
{
	private String mLogType;
	private String mSyncResult;
	private String mURL;
	private String mStackTrace;
	private Date mLogDate;
	
	/**
	 * Column order fixes the indexes the cursor constructor reads, from 0 for the id to 5 for the
	 * log time.
	 */
	public static final String[] Projection = { "synclog._id", "synclog.LogType", "synclog.SyncResult", "synclog.URL", "synclog.StackTrace", "synclog.LogDateTime" };
	
	public SyncLog(){}
	
	public SyncLog(Cursor cursor) throws Exception
	{
		// A position below zero means the cursor has not been moved onto a row, so there is
		// nothing to read.
		if (cursor.getPosition() < 0)
			throw new Exception("");
		
		mId = cursor.getLong(0);
		mLogType = cursor.getString(1);
		mSyncResult = cursor.getString(2);
		mURL = cursor.getString(3);
		mStackTrace = cursor.getString(4);
		// The timestamp column is read as a long and converted back to a Date.
		mLogDate = SQLiteUtils.toDate(cursor.getLong(5));
	}

	public String getLogType() 
	{
		return mLogType;
	}

	public void setLogType(String logType) 
	{
		this.mLogType = logType;
	}

	public String getSyncResult() 
	{
		return mSyncResult;
	}

	public void setSyncResult(String syncResult) 
	{
		this.mSyncResult = syncResult;
	}

	public String getURL() 
	{
		return mURL;
	}

	public void setURL(String url) 
	{
		this.mURL = url;
	}

	public String getStackTrace() 
	{
		return mStackTrace;
	}

	public void setStackTrace(String stackTrace) 
	{
		this.mStackTrace = stackTrace;
	}

	public Date getLogDate() 
	{
		return mLogDate;
	}

	public void setLogDate(Date logDate) 
	{
		this.mLogDate = logDate;
	}

	@Override
	public boolean delete(Context context) throws Exception 
	{
		// Deletes by row id and returns true only when at least one row was removed.
		int delCount = context.getContentResolver().delete(MaintenanceUris.CONTENT_SYNCLOG_URL, "_id = " + this.getId(), null);
		return delCount > 0;
	}

	@Override
	public void write(Context context) throws Exception 
	{
		SQLiteUtils.resetBatchPointer(); 
		mOpsList = getBatch(context, null);
		ContentProviderResult[] result = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
		
		//only grab ID if it was an insert
		if (mId == 0 && result[0] != null)
		{
			// A zero id is treated as not yet stored, and the new id is parsed from the URI of the
			// first result.
			if (result[0].uri != null)
			{
				mId = ContentUris.parseId(result[0].uri);
			}			
		}	
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues tableValues) throws Exception 
	{
		// A new list replaces any earlier one, so repeated calls do not accumulate operations.
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues cv = new ContentValues(); 
		
		cv.put("LogType", mLogType);
		cv.put("SyncResult", mSyncResult);
		cv.put("URL", mURL);
		cv.put("StackTrace", mStackTrace);
		cv.put("LogDateTime", SQLiteUtils.toSQLiteCompatibleDate(mLogDate));
		
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_SYNCLOG_URL, cv, tableValues));
		
		return mOpsList; 
	}
	
}
