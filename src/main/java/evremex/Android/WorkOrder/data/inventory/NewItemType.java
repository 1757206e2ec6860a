/*
 * Holds a request to create a new item type with its pricing, stock location and quantity, kept as
 * one provider row. getNewItemType loads it by id, and the cursor constructor fills every field by
 * column position from Projection. write resets the shared SQLiteUtils batch pointer, applies the
 * single operation getBatch builds, and on a first save takes the new id from the result URI. A
 * random GUID is assigned only while the id is 0, so it stays fixed after the first save.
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

public class NewItemType extends BaseDataClass
{
	private String mUPC;
	private String mCode;
	private String mDesc;
	private String mMake;
	private String mModel;
	private float mBillPrice;
	private float mCostPrice;
	private String mLocation;
	private float mQuantity;
	private long mRequestDate;
	private String mGUID;
	private String mErrorMsg;
	
	/**
	 * Indexes 0 to 12 here match the reads in the cursor constructor; adding or moving a column
	 * means changing both.
	 */
	public static final String[] Projection = new String[] 
	{
		"additemtype._id",
		"additemtype.upc",
		"additemtype.code",
	    "additemtype.description",
	    "additemtype.make",
	    "additemtype.model",
	    "additemtype.billPrice",
	    "additemtype.costPrice",
	    "additemtype.location",
	    "additemtype.quantity",
	    "additemtype.requestDate",
	    "additemtype.guid",
	    "additemtype.errormsg"
	};
	
	public NewItemType() 
	{
		
	}
	
	public NewItemType(Cursor cursor) throws Exception
	{
		// The cursor must already sit on a row; position -1 means before the first row.
		if(cursor.getPosition() < 0)
			throw new Exception("Cannot create receive. Cursor position not set.");

		mId = cursor.getLong(0);
		
		mUPC = cursor.getString(1);
		mCode = cursor.getString(2);
		mDesc = cursor.getString(3);
		mMake = cursor.getString(4);
		mModel = cursor.getString(5);
		// Prices and quantity are held as float, so a value such as 0.1 is kept only
		// approximately.
		mBillPrice = cursor.getFloat(6);
		mCostPrice = cursor.getFloat(7);
		mLocation = cursor.getString(8);
		mQuantity = cursor.getFloat(9);
		// The request date is kept as the stored long, with no conversion here.
		mRequestDate = cursor.getLong(10);
		mGUID = cursor.getString(11);
		mErrorMsg = cursor.getString(12);
	}
	
	public static NewItemType getNewItemType(Context context, long id) throws Exception 
	{
		NewItemType newItemType;
		Cursor cursor = null;
		
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_ADDITEMTYPE_URI, Projection, "_id = " + id, null, null);
			
			//real serious error if this is not 1
			if(cursor != null && cursor.getCount() == 1)
			{
				// Anything other than exactly one row, or a null cursor, throws below with the
				// count seen.
				cursor.moveToFirst();
				newItemType = new NewItemType(cursor);

				return newItemType;
			}
			else
			{
				throw new Exception("There should only exist one newItemType of id: " + id + ". Current count: " + (cursor == null ? 0 : cursor.getCount()));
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
	
	
	public String getUPC() 
	{
		return mUPC;
	}

	public void setUPC(String upc) 
	{
		this.mUPC = upc;
	}

	public String getCode() 
	{
		return mCode;
	}

	public void setCode(String code) 
	{
		this.mCode = code;
	}

	public String getDescription() 
	{
		return mDesc;
	}

	public void setDescription(String description) 
	{
		this.mDesc = description;
	}

	public String getMake() 
	{
		return mMake;
	}

	public void setMake(String make) 
	{
		this.mMake = make;
	}

	public String getModel() 
	{
		return mModel;
	}

	public void setModel(String model) 
	{
		this.mModel = model;
	}

	public float getBillPrice() 
	{
		return mBillPrice;
	}

	public void setBillPrice(float billPrice) 
	{
		this.mBillPrice = billPrice;
	}

	public float getCostPrice() 
	{
		return mCostPrice;
	}

	public void setCostPrice(float costPrice) 
	{
		this.mCostPrice = costPrice;
	}

	public String getLocation() 
	{
		return mLocation;
	}

	public void setLocation(String location) 
	{
		this.mLocation = location;
	}

	public float getQuantity() 
	{
		return mQuantity;
	}

	public void setQuantity(float quantity) 
	{
		this.mQuantity = quantity;
	}

	public long getRequestDate() 
	{
		return mRequestDate;
	}

	public void setRequestDate(long requestDate) 
	{
		this.mRequestDate = requestDate;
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
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_ADDITEMTYPE_URI, "_id = " + this.getId(), null) > 0 ? true : false;		
	}

	@Override
	public void write(Context context) throws Exception 
	{	
		ContentProviderResult[] results;
		
		// Reset before getBatch so the batch is built from a reset pointer.
		SQLiteUtils.resetBatchPointer();
		
		mOpsList = this.getBatch(context, null);
		
		// With one operation in the batch, results[0] is the result for this row's operation.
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
		values.put("upc", mUPC);
		values.put("code", mCode);
		values.put("description", mDesc);
		values.put("make", mMake);
		values.put("model", mModel);
		// Prices and quantity go in as floats and requestDate as a long, matching the cursor
		// constructor's reads.
		values.put("billPrice", mBillPrice);
		values.put("costPrice", mCostPrice);
		values.put("location", mLocation);
		values.put("quantity", mQuantity);
		values.put("requestDate", mRequestDate);		
		values.put("guid", mGUID);
		values.put("errormsg", mErrorMsg);
		//-----------------------------
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_ADDITEMTYPE_URI, values, parentValues));
		
		// The list holds exactly one operation.
		return mOpsList;
	}   
}
