/*
 * Holds a request pairing an item type code with a UPC and description, read and written as a
 * single row through the content provider. getItemTypeAddUPC loads it by id and requires exactly
 * one match. write resets the shared SQLiteUtils batch pointer, applies the one-operation batch
 * that getBatch builds, and on a first save stores the new row id from the result. A GUID is
 * generated only while the id is 0.
 */
package evremex.Android.WorkOrder.data.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.UUID;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

public class ItemTypeAddUPC extends BaseDataClass
{
	private String mItemTypeCode;
	private String mItemTypeDesc;
	private String mUPC;
	private String mGUID;
	private String mErrorMsg;

	/**
	 * The cursor constructor reads by position, so this order sets its indexes; upc is column 2
	 * and description column 3.
	 */
	public static final String[] Projection = new String[] 
	{
		"addupc._id",
		"addupc.itemtype",
		"addupc.upc",
		"addupc.description",
	    "addupc.guid",
	    "addupc.errormsg"
	};
	
	public ItemTypeAddUPC() 
	{
		
	}
	
	public ItemTypeAddUPC(Cursor cursor) throws Exception 
	{
		// The cursor must already sit on a row; position -1 means before the first row.
		if(cursor.getPosition() < 0)
			throw new Exception("Cannot create receive. Cursor position not set.");

		mId = cursor.getLong(0);
		mItemTypeCode = cursor.getString(1);
		mUPC = cursor.getString(2);
		mItemTypeDesc = cursor.getString(3);
		mGUID = cursor.getString(4);
		mErrorMsg = cursor.getString(5);
	}	

	public static ItemTypeAddUPC getItemTypeAddUPC(Context context, long id) throws Exception 
	{
		ItemTypeAddUPC addUPC;
		Cursor cursor = null;
		
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_ITEMTYPEADDUPC_URI, Projection, "_id = " + id, null, null);
			
			//real serious error if this is not 1
			if(cursor != null && cursor.getCount() == 1)
			{
				// Anything other than exactly one row, or a null cursor, throws below with the
				// count seen.
				cursor.moveToFirst();
				addUPC = new ItemTypeAddUPC(cursor);

				return addUPC;
			}
			else
			{
				throw new Exception("There should only exist one addupc of id: " + id + ". Current count: " + (cursor == null ? 0 : cursor.getCount()));
		    }
		}
		catch(Exception ex)
		{			
			throw ex;
		}
		finally
		{
			// The cursor is closed on both the return and the throw path.
			if(cursor != null)
				cursor.close();
		}
	}
	
	public String getItemType() 
	{
		return mItemTypeCode;
	}

	public void setItemType(String itemType) 
	{
		this.mItemTypeCode = itemType;
	}
	
	public String getItemTypeDesc() 
	{
		return mItemTypeDesc;
	}

	public void setItemTypeDesc(String itemTypeDesc) 
	{
		this.mItemTypeDesc = itemTypeDesc;
	}

	public String getUPC() 
	{
		return mUPC;
	}

	public void setUPC(String upc) 
	{
		this.mUPC = upc;
	}

	public String getGUID() 
	{
		// Null is reported as an empty string.
		if(mGUID == null)
			return "";
		else
			return mGUID;
	}

	public void setRandomGUID() 
	{
		this.mGUID = UUID.randomUUID().toString();
	}
	
	public void setGUID(String guid) 
	{
		this.mGUID = guid;
	}

	public String getErrorMsg() 
	{
		return mErrorMsg;
	}

	public void setErrorMsg(String errorMsg) 
	{
		this.mErrorMsg = errorMsg;
	}

	@Override
	public boolean delete(Context context) throws Exception 
	{		
		// True when the provider reports at least one row deleted for this id.
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_ITEMTYPEADDUPC_URI, "_id = " + this.getId(), null) > 0 ? true : false;		
	}

	@Override
	public void write(Context context) throws Exception 
	{	
		ContentProviderResult[] results;
		
		// Reset before getBatch so the batch is built from a reset pointer.
		SQLiteUtils.resetBatchPointer();
		
		mOpsList = this.getBatch(context, null);
		
		results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider",  mOpsList);
		
		//assign the new record row id back to the object
		if(mId == 0 && results[0] != null && results[0].uri != null)
			this.mId = ContentUris.parseId(results[0].uri);
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parentValues) throws Exception 
	{
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		// Only an unsaved record (id 0) gets a new GUID; later saves keep it.
		if(mId == 0)
			setRandomGUID();
		
		ContentValues values;
		
		values = new ContentValues();
		//-----------------------------
		values.put("itemtype", mItemTypeCode);
		values.put("description", mItemTypeDesc);
		values.put("upc", mUPC);
		values.put("guid", mGUID);
		values.put("errormsg", mErrorMsg);
		//-----------------------------
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_ITEMTYPEADDUPC_URI, values, parentValues));
		
		// The list holds exactly one operation, so results[0] in write belongs to this row.
		return mOpsList;
	}  
}
