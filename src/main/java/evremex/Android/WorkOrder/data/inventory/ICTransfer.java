/*
 * Holds one inventory transfer between two locations together with its detail lines, and moves it
 * between the content provider, a batch of provider operations and XML. getICTransfer reads the
 * transfer row by id, then reloads each detail row by id in item type order. write resets the
 * shared SQLiteUtils batch pointer, builds the operations through getBatch and applies them in one
 * batch, taking a new row id from the first result. getBatch queues the transfer first and then
 * each detail, passing the pointer as the details' parent value, and when editing it adds a delete
 * step for details last.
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

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class ICTransfer extends BaseDataClass
{	
	private String mFromLocation;
	private String mToLocation;
	private long mTransferDate;
	private String mGUID;
	private int mStatus;
	private String mErrorMsg;
	/**
	 * Detail lines; empty after either constructor and filled by getICTransfer or by the caller.
	 */
	private ArrayList<TransactionDetail> mTransferDetails;
		
	/**
	 * The cursor constructor reads by position, so this order fixes its indexes, 0 for the id
	 * through 6 for the error message.
	 */
	public static final String[] Projection = new String[] 
	{
		"transfers._id",
		"transfers.fromlocation",
		"transfers.tolocation",
		"transfers.transferdate",
	    "transfers.guid",
	    "transfers.status",
	    "transfers.errormsg"
	};	
	
	public ICTransfer()
	{
		// A new transfer starts as Pending with no detail lines.
		mStatus = Global.ICTransactionStatusType.Pending.index();
		mTransferDetails = new ArrayList<TransactionDetail>();
	}	
	
	public ICTransfer(Cursor cursor) throws Exception
	{
		// A cursor before its first row has position -1, so the caller must move it onto a row
		// first.
		if(cursor.getPosition() < 0)
			throw new Exception("Cannot create transfer. Cursor position not set.");
		
		mId = cursor.getLong(0);
		mFromLocation = cursor.getString(1);
		mToLocation = cursor.getString(2);
		mTransferDate = cursor.getLong(3);
		mGUID = cursor.getString(4);
		mStatus = cursor.getInt(5);
		mErrorMsg = cursor.getString(6);
		
		// Details are not read from this cursor; getICTransfer adds them afterwards.
		mTransferDetails = new ArrayList<TransactionDetail>();
	}
	   
	public static ICTransfer getICTransfer(Context context, long transferId) throws Exception 
	{
		Cursor cursor = null;
		Cursor cursor2 = null;
		
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_ICTRANSFER_URI, Projection, "_id = " + transferId, null, null);
			
			//real serious error if this is not 1
			if(cursor != null && cursor.getCount() == 1)
			{
				// Exactly one row is required; zero rows, several rows or a null cursor fall to
				// the exception below, which reports the count (0 for null).
				cursor.moveToFirst();
				
				ICTransfer icTransfer2 = new ICTransfer(cursor);

				//now get the transfer detail records
				String where = String.format("transferid = " + icTransfer2.getId());
				// Only each detail's id in column 0 is used; each detail is then loaded in full by
				// getTransactionDetail, in ascending item type order.
				cursor2 = context.getContentResolver().query(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, TransactionDetail.Projection, where, null, "itemtype asc");
				
				if(cursor2 != null && cursor2.getCount() > 0)
				{
					cursor2.moveToFirst();
					do
					{
						TransactionDetail transactionDetail = TransactionDetail.getTransactionDetail(context, cursor2.getLong(0));
						icTransfer2.getTransferDetails().add(transactionDetail);						
					}
					while(cursor2.moveToNext());
				}

				return icTransfer2;
			}
			else
			{
				throw new Exception("There should only exist one transfer of id: " + transferId + ". Current count: " + (cursor == null ? 0 : cursor.getCount()));
		    }
		}
		catch(Exception ex)
		{			
			throw ex;
		}
		finally
		{
			// Both cursors are closed whether the load returns or throws; cursor2 stays null when
			// the transfer row was not found.
			if(cursor != null)
				cursor.close();
			
			if(cursor2 != null)
				cursor2.close();
		}
	}

	public String getFromLocation() 
	{
		return mFromLocation;
	}

	public void setFromLocation(String fromLocation) 
	{
		this.mFromLocation = fromLocation;
	}

	public String getToLocation() 
	{
		return mToLocation;
	}

	public void setToLocation(String toLocation) 
	{
		this.mToLocation = toLocation;
	}

	public long getTransferDate() 
	{
		return mTransferDate;
	}

	public void setTransferDate(long transferDate) 
	{
		this.mTransferDate = transferDate;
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

	public int getStatus() 
	{
		return mStatus;
	}

	public void setStatus(int status) 
	{
		this.mStatus = status;
	}

	public String getErrorMsg() 
	{
		return mErrorMsg;
	}

	public void setErrorMsg(String errorMsg) 
	{
		this.mErrorMsg = errorMsg;
	}

	public ArrayList<TransactionDetail> getTransferDetails() 
	{
		return mTransferDetails;
	}

	public void setTransferDetails(ArrayList<TransactionDetail> mTransferDetails) 
	{
		this.mTransferDetails = mTransferDetails;
	}

	@Override
	public boolean delete(Context context) throws Exception 
	{		
		// Targets only the transfer row with this id; true when the provider reports at least one
		// deleted row.
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_ICTRANSFER_URI, "_id = " + this.getId(), null) > 0 ? true : false;		
	}

	@Override
	public void write(Context context) throws Exception 
	{	
		ContentProviderResult[] results;
		
		// Must run before getBatch, which reads the pointer right after queueing the transfer
		// operation.
		SQLiteUtils.resetBatchPointer();
		
		mOpsList = this.getBatch(context, null);
		
		results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider",  mOpsList);
		
		//assign the new record row id back to the transfer object
		if(mId == 0 && results[0] != null && results[0].uri != null)
			this.mId = ContentUris.parseId(results[0].uri);
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parentValues) throws Exception 
	{
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		// Only a new transfer (id 0) gets a fresh GUID, so an edited one keeps its GUID on every
		// save.
		if(mId == 0)
			setRandomGUID();
		
		ContentValues values;
		
		values = new ContentValues();
		//-----------------------------
		values.put("fromlocation", mFromLocation);
		values.put("tolocation", mToLocation);
		values.put("transferdate", mTransferDate);
		values.put("guid", mGUID);
		values.put("status", mStatus);
		values.put("errormsg", mErrorMsg);
		//-----------------------------
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_ICTRANSFER_URI, values, parentValues));
		
		// Read after the transfer operation is queued and handed to every detail's getBatch as
		// transferid in the parent values.
		int transferPointer = SQLiteUtils.getBatchPointer();
		ContentValues detailValues = new ContentValues();
		detailValues.put("transferid", transferPointer);
		
		//keep list of item types
		ArrayList<String> types = new ArrayList<String>();
		
		//save each transfer detail
		for(TransactionDetail detail : mTransferDetails)
		{
			// For a new transfer this sets 0, since mId is assigned only after write applies the
			// batch.
			detail.setTransferId(mId);
			
			//keep running list of item type codes for cleanup after everything has saved
			types.add(detail.getItemTypeCode());
			
			// Each detail's operations are appended after the transfer's and after earlier
			// details'.
			mOpsList.addAll(detail.getBatch(context, detailValues));
		}
		
		//clean up remaining resources from batch (if in edit mode)
		if(mId > 0)
		{
			// Queued after every detail operation; with details present the saved item type codes
			// are passed, otherwise only the transferid column is given.
			if(types.size() > 0)
				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, "transferid", "itemtype", types.toArray(new String[]{})));
			else
				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, "transferid", null, null));
		}
		
		return mOpsList;
	}
	
	public String buildXML()
	{
		XMLBuilder xb = new XMLBuilder();
		
		//main tag
		xb.addSingleTagWithNoInnerString("InventoryControlTransfer");
 			
 		xb.addTagToXMLWithValue("GUID", mGUID);
 		xb.addTagToXMLWithValue("FromLocation", mFromLocation);
 		xb.addTagToXMLWithValue("ToLocation", mToLocation);
 		// The stored long date goes out through SQLiteUtils.toFormattedDateTime; RecordId is 0 for
 		// a transfer never written.
 		xb.addTagToXMLWithValue("TransferDate", SQLiteUtils.toFormattedDateTime(mTransferDate));
 		xb.addTagToXMLWithValue("RecordId", Long.toString(mId));
 	
 		
 		//tag for item types
 		xb.addSingleTagWithNoInnerString("ItemTypes");
 		
 		//serialize each transfer detail
 		for(int i = 0; i < mTransferDetails.size(); i ++)
 		{
 			// Each detail's XML is inserted as raw text inside ItemTypes, in list order.
 			xb.addSingleRawValue(mTransferDetails.get(i).buildXML());
 		}
 		
 		xb.addEndTag("ItemTypes");
 		//end of item types tag
 	
 		//end of main tag		
		xb.addEndTag("InventoryControlTransfer");
		
		 return xb.toString();
	}	
}
