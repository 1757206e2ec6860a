/*
 * Models one purchase-order receive row and its list of TransactionDetail lines, and moves them
 * between the content provider's receives table and XML. getPOReceive reads exactly one receive by
 * id through the Cursor constructor, then queries the transaction details whose receiveid matches
 * and appends them in itemtype order. write resets the shared SQLiteUtils batch pointer, builds a
 * one-operation batch with getBatch and applies it, taking the new row id from the first result
 * when the object had none. buildXML emits the header fields followed by each detail's own XML.
 */
package evremex.Android.WorkOrder.data.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.UUID;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class POReceive extends BaseDataClass {
	/**
	 * Column order here fixes the indexes the Cursor constructor reads, 0 for _id through 6 for
	 * errormsg, so reordering it means changing those reads as well.
	 */
	public static final String[] Projection = new String[]{	"receives._id", "receives.poid", "receives.invlocation", "receives.receivedate", "receives.guid",
															"receives.status", "receives.errormsg"
															};
	
 	private long mPOId;
	private String mInvLocation;
	private long mDateReceived;
	private String mGUID;
	private int mStatus;
	private String mErrorMsg;
	/**
	 * The details are filled by getPOReceive and emitted by buildXML, but getBatch never adds them
	 * to the batch.
	 */
	private ArrayList<TransactionDetail> mReceiveDetails;
	
	public POReceive() {
 		mReceiveDetails = new ArrayList<>();
	}
	
	/**
	 * The cursor must already sit on a row laid out as in Projection, for example after
	 * moveToFirst; at position -1 this throws instead of reading.
	 */
	public POReceive(Cursor data) throws Exception {
		if (data.getPosition() >= 0) {
			mId = data.getLong(0);
			mPOId = data.getLong(1);
			mInvLocation = data.getString(2);
			mDateReceived = data.getLong(3);
			mGUID = data.getString(4);
			mStatus = data.getInt(5);
			mErrorMsg = data.getString(6);
 			mReceiveDetails = new ArrayList<>();
		} else {
			throw new Exception("Cannot create receive. Cursor position not set.");
		}
	}

	/**
	 * Exactly one matching receive is required, and any other count throws with that count, using
	 * 0 when the query returns null. Both cursors are closed in the finally block whether the
	 * method returns or throws.
	 */
	public static POReceive getPOReceive(Context context,long receiveId) throws Exception {
		Cursor receiveCursor = null;
		Cursor detailCursor = null;
		try {
			// Query for the po receive.
			receiveCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_PORECEIVE_URI, Projection,
																BaseColumns._ID + " = " + receiveId, null, null);
			// Check to see if we got a po receive from the database.
			if (receiveCursor != null && receiveCursor.getCount() == 1) {
				// This move is required because the constructor rejects a cursor still at position
				// -1.
				receiveCursor.moveToFirst();
				// Create a po receive object from the cursor.
				POReceive poReceive = new POReceive(receiveCursor);
				// Query for the po receive detail.
				String strSelection = String.format("receiveid = " + poReceive.getId());
				// Sorting by itemtype ascending sets the order in which buildXML later writes the
				// details.
				detailCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, TransactionDetail.Projection, 
																	strSelection, null, "itemtype asc");
				// Check to see if we have any po receive details.
				if (detailCursor != null && detailCursor.getCount() > 0) {
					// Get the transaction detail(s).
					detailCursor.moveToFirst();
					do {
						// Create the po receive detail object.
						TransactionDetail transactionDetail = new TransactionDetail(detailCursor);
						poReceive.getReceiveDetails().add(transactionDetail);
					} 
					while (detailCursor.moveToNext());
				}
				return poReceive;
			}
			else { 
				throw new Exception("There should only exist one receive of id: " + receiveId + ". Current count: " + (receiveCursor == null ? 0 : receiveCursor.getCount()));
			}
		} catch (Exception ex) {
			throw ex;
		}
		finally {
			if (receiveCursor != null) {
				receiveCursor.close();
			}
			if (detailCursor != null) {
				detailCursor.close();
			}
		}
	}
	
	public long getPOId() { return mPOId; }
	public void setPOId(long poId) { mPOId = poId; }
	public String getInvLocation() { return mInvLocation; }
	public void setInvLocation(String invLocation) { mInvLocation = invLocation; }
	public long getDateReceived() { return mDateReceived; }
	public void setDateReceived(long dateReceived) { mDateReceived = dateReceived; }
	/**
	 * A null GUID is reported as an empty string, but buildXML reads the field directly rather
	 * than through this getter.
	 */
	public String getGUID() { return (mGUID == null ? "" : mGUID); }
	public void setRandomGUID() { mGUID = UUID.randomUUID().toString(); }
	public void setGUID(String guid) { mGUID = guid; }
	public int getStatus() { return mStatus; }
	public void setStatus(int status) { mStatus = status; }
	public String getErrorMsg() { return mErrorMsg; }
	public void setErrorMsg(String errorMsg) { mErrorMsg = errorMsg; }
 	public ArrayList<TransactionDetail> getReceiveDetails() { return mReceiveDetails; }
	public void setReceiveDetails(ArrayList<TransactionDetail> receiveDetails) { mReceiveDetails = receiveDetails; }

 	@Override
	public boolean delete(Context context) throws Exception {
		// Returns true only when the provider reports at least one deleted row, and only the
		// receive row matching this _id is targeted.
		return (context.getContentResolver().delete(MaintenanceUris.CONTENT_PORECEIVE_URI, BaseColumns._ID + " = " + this.getId(), null) > 0) ? true : false;
	}
	
	@Override
	public void write(Context context) throws Exception {
		ContentProviderResult[] results;
		// The shared batch pointer is reset before a fresh batch is built and applied on its own.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
		results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
		// Only an unsaved object with id 0 takes its id from the first result, which is the
		// receive operation getBatch adds first; a result URI ending in /42 sets mId to 42.
		if (mId == 0 && results[0] != null && results[0].uri != null) {
			mId = ContentUris.parseId(results[0].uri);
		}
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parent) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		if (mId == 0) {
			// While the id is still 0, each call replaces the GUID with a new random one, so
			// building a batch twice before the row is saved yields two different GUIDs.
			setRandomGUID();
		}
		ContentValues values = new ContentValues();
		values.put("poid", mPOId);
		values.put("invlocation", mInvLocation);
		values.put("receivedate", mDateReceived);
		values.put("guid", mGUID);
		values.put("status", mStatus);
		values.put("errormsg", mErrorMsg);
		// The parent values are handed to postToBatch unchanged, and this receive operation is the
		// only entry in the returned list.
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_PORECEIVE_URI, values, parent));
		return mOpsList;
	}

	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		xml.addSingleTagWithNoInnerString("PurchaseOrderReceive");
 		xml.addTagToXMLWithValue("GUID", mGUID);
		xml.addTagToXMLWithValue("POId", Long.toString(mPOId));
		xml.addTagToXMLWithValue("InvLocation", mInvLocation);
 		// The receive date is stored as a long and converted by SQLiteUtils into its formatted
 		// date-time text for the XML.
 		xml.addTagToXMLWithValue("ReceiveDate", SQLiteUtils.toFormattedDateTime(mDateReceived));
		xml.addTagToXMLWithValue("RecordId", Long.toString(mId));
		xml.addSingleTagWithNoInnerString("ItemTypes");
		// Details are written in list order inside ItemTypes, and an empty list still produces the
		// ItemTypes start and end tags.
		for (int i = 0; i < mReceiveDetails.size(); i++) {
			TransactionDetail detail = mReceiveDetails.get(i);
			xml.addSingleRawValue(detail.buildXML());
		}
		xml.addEndTag("ItemTypes");
		xml.addEndTag("PurchaseOrderReceive");
		return xml.toString();
	}
}
