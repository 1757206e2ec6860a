/*
 * Models a single UPC code row linked to a work list detail by wld_id. It loads one row by id and
 * is written either alone through write or as part of the batch that WorkListDetail.getBatch
 * builds, where the parent sets wld_id and supplies the back reference values.
 */
package evremex.Android.WorkOrder.data.inventory;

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

public class WorkListDetailUPC extends BaseDataClass {
	/**
	 * This order matches indexes 0 to 2 read by the Cursor constructor.
	 */
	public static final String[] Projection = { "worklistdetailupc._id", 
										"worklistdetailupc.wld_id",
										"worklistdetailupc.upc"};
	
	private long mWorkListDetailId;
	private String mUPC;
	
	public WorkListDetailUPC(){}
	
	/**
	 * Throws unless the cursor has been moved onto a row.
	 */
	public WorkListDetailUPC(Cursor detail) throws Exception{
		if(detail.getPosition() < 0)
			throw new Exception("Cannot create itemtypedetailupc. Cursor position not set.");
		
		mId = detail.getLong(0);
		mWorkListDetailId = detail.getLong(1);
		mUPC = detail.getString(2);
	}
	
	public static WorkListDetailUPC getWorkListDetailUPC(Context context, long id) throws Exception{
		Cursor c = null;
		try{
			c = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI, 
					Projection, 
					"_id = " + id, 
					null, 
					null);
			
			// Zero or several rows for the id throw; the count in the message is 0 when no cursor
			// came back.
			if(c == null || c.getCount() != 1)
				throw new Exception("There should only exist one itemtypedetailupc of id: " + id + ". Current count: " + (c == null ? 0 : c.getCount()));
			
			c.moveToFirst();
			return new WorkListDetailUPC(c);
		} catch (Exception e){
			throw e;
		} finally {
			if(c != null)
				c.close();
		}
	}
	
	public long getWorkListDetailId() {
		return mWorkListDetailId;
	}

	public void setWorkListDetailId(long mWorkListDetailId) {
		this.mWorkListDetailId = mWorkListDetailId;
	}
	
	public String getUPC() {
		return mUPC;
	}

	public void setUPC(String mUPC) {
		this.mUPC = mUPC;
	}
	
	@Override
	public boolean delete(Context context) throws Exception {
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI, 
				"_id = " + getId(), 
				null) > 0;
	}

	@Override
	public void write(Context context) throws Exception {
		// The single operation from getBatch sits at results[0], so a new row's id is parsed from
		// its uri.
		SQLiteUtils.resetBatchPointer();
		//regenerate the batch
		mOpsList = getBatch(context, null);
		//write to database and get any created ID's
		ContentProviderResult[] results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
		//new record: capture the ID created by the insert
		if(mId == 0 && results[0] != null && results[0].uri != null)
			mId = ContentUris.parseId(results[0].uri);	
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backRef) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		ContentValues items = new ContentValues();
		items.put("wld_id", mWorkListDetailId);
		items.put("upc", mUPC);
		
		// With a known parent id the row carries that id and backRef is ignored. With 0, as for a
		// parent not yet inserted, backRef is handed to postToBatch; from WorkListDetail that is
		// the values holding wld_id set to the batch pointer.
		if(mWorkListDetailId > 0)
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI,
					items,
					null));
		else
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI,
							items,
							backRef));
		
		return mOpsList;
	}
}
