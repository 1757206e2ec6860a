package evremex.Android.WorkOrder.data.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.XMLBuilder;

/** 
 * The TransactionDetail class contains detail and tracking information for a Transaction
 */
public class TransactionDetail extends BaseDataClass {

	/**
	 * Column order matters: the Cursor constructor reads these by index 0 to 7.
	 */
	public static final String[] Projection = {
		"transactiondetail._id",
		"transactiondetail.transferid",
		"transactiondetail.receiveid",
		"transactiondetail.checkinoutid",
		"transactiondetail.upc",
		"transactiondetail.itemtype",
		"transactiondetail.description",
		"transactiondetail.quantity"
	};
	
	private long mTransferId, mReceiveId, mCheckInOutId;
	private String mUPC, mItemTypeCode, mItemTypeDesc;
	private double mQuantity;
	private ArrayList<TrackingInfo> mTrackingInfos; 

	public TransactionDetail() {
		mTrackingInfos = new ArrayList<TrackingInfo>();
	}

	/**
	 * Constructor
	 * 
	 * @param c
	 * @throws Exception
	 */
	public TransactionDetail(Cursor c) throws Exception {
		if(c.getPosition() < 0) {
			throw new Exception("Cannot create transferdetail. Cursor position not set.");
		}

		this.mId = c.getLong(0);
		this.mTransferId = c.getLong(1);
		this.mReceiveId = c.getLong(2);
		this.mCheckInOutId = c.getLong(3);
		this.mUPC = c.getString(4);
		this.mItemTypeCode = c.getString(5);
		this.mItemTypeDesc = c.getString(6);
		// Quantity is read as a double, so it keeps full double precision.
		this.mQuantity = c.getDouble(7);

		mTrackingInfos = new ArrayList<TrackingInfo>();
	}
	
	/**
	 * Gets a TransactionDetail object from the database
	 * 
	 * @param context
	 * @param _id
	 * @return - returns the TransactionDetail of _id in the database.
	 * @throws Exception
	 */
	public static TransactionDetail getTransactionDetail(Context context, long _id) throws Exception {

		TransactionDetail td = null;
		Cursor detailCursor = null;
		Cursor trackingCursor = null;

		try {
			String detailSelection = "_id = " + _id;
			detailCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, Projection, detailSelection, null, null);

			// Zero or several matching rows fall through to the exception below.
			if(detailCursor != null && detailCursor.getCount() == 1) {
				detailCursor.moveToFirst();
				td = new TransactionDetail(detailCursor);
				
				String trackingSelection = String.format("transactionid = " + td.getId());
				trackingCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_TRACKINGINFO_URI, TrackingInfo.Projection, trackingSelection, null, null);
						
				if(trackingCursor != null && trackingCursor.getCount() > 0) {
					// moveToFirst comes before the do-while so the first row is read, not skipped.
					trackingCursor.moveToFirst();
					
					//add each tracking row to the detail.
					do {
						TrackingInfo trackingInfo = new TrackingInfo(trackingCursor);
						td.getTrackingIds().add(trackingInfo);
					} while(trackingCursor.moveToNext());
				}
			}
			else
				throw new Exception("There should only exist one transactiondetail of id: " + _id + ". Current count: " + (detailCursor == null ? 0 : detailCursor.getCount()));
		} finally {
			// Both cursors are closed even when reading or building throws.
			if(detailCursor != null) {
				detailCursor.close();
			}
			
			if(trackingCursor != null) {
				trackingCursor.close();
			}
		}

		return td;
	}

	/**
	 * @return the TransferId
	 */
	public long getTransferId() {
		return mTransferId;
	}

	/**
	 * @param id - the TransferId to set
	 */
	public void setTransferId(long id) {
		this.mTransferId = id;
	}

	/**
	 * @return the ReceiveId
	 */
	public long getReceiveId() {
		return mReceiveId;
	}

	/** 
	 * @param id - the ReceiveId to set
	 */
	public void setReceiveId(long id) 
	{
		this.mReceiveId = id;
	}

	/**
	 * @return the CheckInOutId
	 */
	public long getCheckInOutId() {
		return mCheckInOutId;
	}

	/** 
	 * @param id - the CheckInOutId to set
	 */
	public void setCheckInoutId(long id) 
	{
		this.mCheckInOutId = id;
	}

	/**
	 * @return the UPC
	 */
	public String getUPC() {
		return mUPC;
	}

	/**
	 * @param UPC - the UPC to set
	 */
	public void setUPC(String UPC) {
		this.mUPC = UPC;
	}

	/**
	 * @return the item type code
	 */
	public String getItemTypeCode() {
		return mItemTypeCode;
	}

	/**
	 * @param code - the item type code to set
	 */
	public void setItemTypeCode(String code) {
		this.mItemTypeCode = code;
	}

	/**
	 * @return the item type description
	 */
	public String getItemTypeDesc() {
		return mItemTypeDesc;
	}

	/**
	 * @param desc - the item type description to set
	 */
	public void setItemTypeDesc(String desc) {
		this.mItemTypeDesc = desc;
	}

	/**
	 * @return mQuantity - the quantity of the TransactionDetails
	 */
	public double getQuantity() {
		return mQuantity;
	}

	/**
	 * @param quantity - the quantity of items
	 */
	public void setQuantity(double quantity) {
		this.mQuantity = quantity;
	}

	/**
	 * @return - the current TrackingIdList
	 */
	public ArrayList<TrackingInfo> getTrackingIds() {
		return mTrackingInfos;
	}

	/**
	 * @param trackingIdList - the current list of Tracking Ids to set.
	 */
	public void setTrackingIds(ArrayList<TrackingInfo> trackingIdList) {
		this.mTrackingInfos = trackingIdList;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		int rowsAffected = context.getContentResolver().delete(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, "_id = " + this.getId(), null);
		return rowsAffected > 0;
	} 

	@Override
	public void write(Context context) throws Exception	{

		ContentProviderResult result[];
		
		// The pointer is reset so the indices counted during getBatch start fresh for this batch.
		SQLiteUtils.resetBatchPointer();
		mOpsList = this.getBatch(context, null);

		result = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);

		//if this is a new row, take its id from the insert result
		if(this.mId == 0 && result[0] != null && result[0].uri != null)
		{
			this.mId = ContentUris.parseId(result[0].uri);
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues batchRef) throws Exception {
		
		//Reset our ops to ensure that we don't duplicate.
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues cv = new ContentValues();
		int transactionId;

		cv.put("upc", mUPC);
		cv.put("itemtype", mItemTypeCode);
		cv.put("description", mItemTypeDesc);
		cv.put("quantity", mQuantity);	

		//Link to whichever parent transaction is set; otherwise use the batch reference.
		if(mTransferId > 0)
		{
			cv.put("transferid", mTransferId);
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, cv, null));
		}
		else if(mReceiveId > 0)
		{
			cv.put("receiveid", mReceiveId);
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, cv, null));
		}
		else if(mCheckInOutId > 0)
		{
			cv.put("checkinoutid", mCheckInOutId);
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, cv, null));
		}
		else
		{
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, cv, batchRef));
		}

		// This is the pointer value right after the detail operation was added. It is passed as
		// the back-reference index for transactionid, so new tracking rows take the id of a detail
		// inserted in the same batch.
		transactionId = SQLiteUtils.getBatchPointer();
		cv = new ContentValues();
		cv.put("transactionid", transactionId);

		ArrayList<String> idList = new ArrayList<String>();

		for(TrackingInfo ti: mTrackingInfos)
		{
			// For a new detail, mId is 0, so each TrackingInfo falls back to the back reference
			// above.
			ti.setTransactionId(mId);
			idList.add(ti.getTrackingId());
			mOpsList.addAll(ti.getBatch(context, cv));
		}

		//If the TrackingIds list is 0, but the id member variable is greater then 0, this is an existing ItemType and the user deleted all tracking ids.
		if(mId > 0)
		{
			if(idList.size() > 0)
				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_TRACKINGINFO_URI, "transactionid", "trackingid", idList.toArray(new String[]{})));
			else
				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_TRACKINGINFO_URI, "transactionid", null, null));
		}

		return mOpsList;
	}

	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();

		xml.addSingleTagWithNoInnerString("ItemType");
		xml.addTagToXMLWithValue("UPC", mUPC);
		xml.addTagToXMLWithValue("Code", mItemTypeCode);
		xml.addTagToXMLWithValue("Description", mItemTypeDesc);
		// Quantity goes to the server through Global.ServerDecimalFormat rather than default
		// number formatting.
		xml.addTagToXMLWithValue("Quantity", Global.ServerDecimalFormat().format(mQuantity));

		xml.addSingleTagWithNoInnerString("TrackingInfos");
		for(int i = 0; i < this.mTrackingInfos.size(); i++)
		{
			xml.addSingleRawValue(mTrackingInfos.get(i).buildXML());
		}
		xml.addEndTag("TrackingInfos");

		xml.addEndTag("ItemType");

		return xml.toString();
	}
}
