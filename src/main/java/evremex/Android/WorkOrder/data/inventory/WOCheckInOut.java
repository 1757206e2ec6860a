/*
 * Holds one check-in/out request row and its transaction detail rows. It loads them through the
 * content resolver, saves the request row with a single batch, and renders both as nested XML.
 * getWOCheckInOut reads the parent row by id, then fills the detail list from rows whose
 * checkinoutid matches, ordered by item type. write resets the shared batch pointer, builds the
 * batch from getBatch and applies it, taking a new id from the first result. The detail list is
 * used only in memory and by buildXML, because getBatch posts no detail rows.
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
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WOCheckInOut extends BaseDataClass {
	/**
	 * Column order here sets the indexes the Cursor constructor reads, from _id at 0 to errormsg
	 * at 6, so reordering one requires reordering the other.
	 */
	public static final String[] Projection = { "checkinout._id", 
										"checkinout.poid", 
										"checkinout.invlocation",
										"checkinout.requestDate",
										"checkinout.guid",
										"checkinout.status",
										"checkinout.errormsg"};
	
	private long mWOId;
	private String mInvLocation;
	private long mDateRequested;
	private String mGUID;
	private int mStatus;
	private String mErrorMsg;
	
	private ArrayList<TransactionDetail> mCheckInOutDetails;
	
	public WOCheckInOut(){
		mCheckInOutDetails = new ArrayList<TransactionDetail>();
	}
	
	/**
	 * Reads the current row of a cursor queried with Projection, and throws if the cursor was
	 * never moved onto a row, for example before moveToFirst. The detail list starts empty and is
	 * not loaded here.
	 */
	public WOCheckInOut(Cursor detail) throws Exception{
		if(detail.getPosition() < 0)
			throw new Exception("Cannot create checkinout. Cursor position not set.");
		
		mId = detail.getLong(0);
		mWOId = detail.getLong(1);
		mInvLocation = detail.getString(2);
		mDateRequested = detail.getLong(3);
		mGUID = detail.getString(4);
		mStatus = detail.getInt(5);
		mErrorMsg = detail.getString(6);
		mCheckInOutDetails = new ArrayList<TransactionDetail>();
	}
	
	public static WOCheckInOut getWOCheckInOut(Context context, long id) throws Exception{
		Cursor c = null;
		Cursor td = null;
		try{
			c = context.getContentResolver().query(MaintenanceUris.CONTENT_WOCHECKINOUT_URI, 
					Projection, 
					"_id = " + id, 
					null, 
					null);
			
			// Zero matches and several matches both throw; the message reports the count, or 0
			// when the resolver returned no cursor.
			if(c == null || c.getCount() != 1)
				throw new Exception("There should only exist one checkinout of id: " + id + ". Current count: " + (c == null ? 0 : c.getCount()));
			
			c.moveToFirst();
			WOCheckInOut woCIO = new WOCheckInOut(c); //retrieve parent
			
			//get child data
			String selection  = String.format("checkinoutid = " + woCIO.getId());
			td = context.getContentResolver().query(MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI,
					TransactionDetail.Projection,
					selection,
					null,
					"itemtype asc"); //only sort results by itemtype
			 // An empty child result leaves the detail list empty instead of failing.
			 if(td != null && td.getCount() > 0){
				 td.moveToFirst();
				 do{
					 TransactionDetail trd = new TransactionDetail(td);
					 woCIO.getCheckInOutDetails().add(trd);
				 } while (td.moveToNext());
			 }
			
			return woCIO;
		} catch (Exception e){
			throw e;
		} finally {
			// Both cursors are closed whether the load returns or throws; td is still null if the
			// parent lookup failed first.
			if(c != null)
				c.close();
			if(td !=null)
				td.close();
		}
	}
	
	public long getWOId() {
		return mWOId;
	}

	public void setWOId(long mWOId) {
		this.mWOId = mWOId;
	}

	public String getInvLocation() {
		return mInvLocation;
	}

	public void setInvLocation(String mInvLocation) {
		this.mInvLocation = mInvLocation;
	}

	public long getDateRequested() {
		return mDateRequested;
	}

	public void setDateRequested(long mDateRequested) {
		this.mDateRequested = mDateRequested;
	}

	public String getGUID() {
		//if we end up with a null value, make it so we use an empty instead
		if(mGUID == null)
			return "";
		return mGUID;
	}
	
	public void setRandomGUID(){
		this.mGUID = UUID.randomUUID().toString();
	}
	
	public void setGUID(String mGUID) {
		this.mGUID = mGUID;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public void setErrorMsg(String mErrorMsg) {
		this.mErrorMsg = mErrorMsg;
	}
	
	public ArrayList<TransactionDetail> getCheckInOutDetails(){
		return mCheckInOutDetails;
	}
	
	public void setCheckInOutDetails(ArrayList<TransactionDetail> checkinoutdetails){
		this.mCheckInOutDetails = checkinoutdetails;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_WOCHECKINOUT_URI, 
				"_id = " + getId(), 
				null) > 0;
	}

	@Override
	public void write(Context context) throws Exception {
		// The pointer is reset before getBatch runs, so the batch is built from a fresh position.
		// The posting of this row is the only operation, so results[0] holds its outcome and a new
		// id is parsed from its uri.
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
		
		// Only rows without an id get a guid here; existing rows keep the one they were loaded or
		// set with.
		if(mId == 0)
			setRandomGUID(); //new records get a random guid
		
		ContentValues items = new ContentValues();
		items.put("poid", mWOId);
		items.put("invlocation", mInvLocation);
		items.put("requestDate", mDateRequested);
		items.put("guid", mGUID);
		items.put("status", mStatus);
		items.put("errormsg", mErrorMsg);
		
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_WOCHECKINOUT_URI, 
				items, 
				backRef));
		
		return mOpsList;
	}
	
	/*
	 * Constructs the XML for use with in a collection of check in/outs for sending to the server: the basic
	 * check in out information, the record id and the XML of each detail.
	 */
	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		xml.addSingleTagWithNoInnerString("WorkOrderCheckInOut");
		xml.addTagToXMLWithValue("GUID", mGUID);
		xml.addTagToXMLWithValue("WOId", Long.toString(mWOId));
		xml.addTagToXMLWithValue("InvLocation", mInvLocation);
		// The request time is stored as a long and formatted only at this point. RecordId is the
		// local id, which is 0 for a row never written.
		xml.addTagToXMLWithValue("RequestDate", SQLiteUtils.toFormattedDateTime(mDateRequested));
		xml.addTagToXMLWithValue("RecordId", Long.toString(mId));
		xml.addSingleTagWithNoInnerString("ItemTypes");

		// Each detail's XML is inserted unescaped between the ItemTypes tags in list order, which
		// after getWOCheckInOut is ascending item type.
		for(int i = 0; i < mCheckInOutDetails.size(); i++){
			xml.addSingleRawValue(mCheckInOutDetails.get(i).buildXML());
		}
		
		xml.addEndTag("ItemTypes");
		xml.addEndTag("WorkOrderCheckInOut");
					
		return xml.toString();
	}
}
