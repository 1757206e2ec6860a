/*
 * Represents one counted item line of a physical inventory work list, together with its barcode
 * rows. Either static loader finds exactly one detail row, by id or by aisle bin plus item code,
 * then fills the UPC list from rows whose wld_id matches. getBatch posts the detail row, then one
 * operation per UPC, then, for a stored detail, a delete on its UPC rows, so write can read the
 * detail's new id from the first result. write and getBatch share the batch pointer kept by
 * SQLiteUtils, which write resets first.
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
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkListDetail extends BaseDataClass {
	/**
	 * The Cursor constructor reads indexes 0 to 12 in this order, so a column cannot be moved in
	 * one place only.
	 */
	public static final String[] Projection = { "worklistdetail._id", 
										"worklistdetail.serverid", 
										"worklistdetail.physinvid",
										"worklistdetail.code",
										"worklistdetail.description",
										"worklistdetail.aislebin",
										"worklistdetail.category",
										"worklistdetail.make",
										"worklistdetail.model",
										"worklistdetail.quantity",
										"worklistdetail.trackingtype",
										"worklistdetail.detailnotes",
										"worklistdetail.systemquantity"
										};
	
	private long mServerId;
	private long mPhysicalInventoryId;
	private String mItemTypeCode;
	private String mItemTypeDesc;
	private String mAisleBin;
	private String mCategory;
	private String mMake;
	private String mModel;
	/**
	 * Starts at -1 for details built with the no-argument constructor; a cursor load overwrites it
	 * with the stored quantity.
	 */
	private float mQuantity = -1;
	private int mTrackingType;
	private String mDetailNotes;
	private float mSystemQuantity;
	
	private ArrayList<WorkListDetailUPC> mUPCs;

	public WorkListDetail(){
		mUPCs = new ArrayList<WorkListDetailUPC>();
	}
	
	/**
	 * Requires a cursor already positioned on a row from a Projection query. The UPC list is left
	 * empty here and is filled by the loaders.
	 */
	public WorkListDetail(Cursor detail) throws Exception{
		if(detail.getPosition() < 0)
			throw new Exception("Cannot create work list detail. Cursor position not set.");
		
		mId = detail.getLong(0);
		mServerId = detail.getLong(1);
		mPhysicalInventoryId = detail.getLong(2);
		mItemTypeCode = detail.getString(3);
		mItemTypeDesc = detail.getString(4);
		mAisleBin = detail.getString(5);
		mCategory = detail.getString(6);
		mMake = detail.getString(7);
		mModel = detail.getString(8);
		mQuantity = detail.getFloat(9);
		mTrackingType = detail.getInt(10);
		mDetailNotes = detail.getString(11);
		mSystemQuantity = detail.getFloat(12);
		mUPCs = new ArrayList<WorkListDetailUPC>();
	}
	
	public static WorkListDetail getWorkListDetail(Context context, long id) throws Exception {
		Cursor c = null;
		Cursor ud = null;
		try{
			c = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, 
					Projection, 
					"_id = " + id, 
					null, 
					null);
			
			// Anything other than exactly one row throws, and 0 is reported when no cursor came
			// back.
			if(c == null || c.getCount() != 1)
				throw new Exception("There should only exist one worklistdetail of id: " + id + ". Current count: " + (c == null ? 0 : c.getCount()));
			
			c.moveToFirst();
			WorkListDetail wld = new WorkListDetail(c);
			
			String selection  = String.format("wld_id = " + wld.getId());
			ud = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI,
					WorkListDetailUPC.Projection,
					selection,
					null,
					null);
			 if(ud != null && ud.getCount() > 0){
				 ud.moveToFirst();
				 do{
					 WorkListDetailUPC upc = new WorkListDetailUPC(ud);
					 wld.getUPCs().add(upc);
				 } while (ud.moveToNext());
			 }
			
			return wld;
		} catch (Exception e){
			throw e;
		} finally {
			if(c != null)
				c.close();
			if(ud !=null)
				ud.close();
		}
	}
	
	/**
	 * This variant is keyed by location and item code. The values are bound through selection
	 * arguments, so they need no quoting.
	 */
	public static WorkListDetail getWorkListDetail(Context context, String itemType, String aisleBin) throws Exception{
		Cursor c = null;
		Cursor ud = null;
		try{
			//query for basic worklistdetail information. We require both the aislebin and itemtype to match
			c = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, 
					Projection, 
					"aislebin = ? AND " +
					"code = ? ", 
					new String[] { aisleBin, itemType }, 
					null);
			
			// Both aislebin and code must match; a pair that matches no row or several rows throws
			// instead of picking one.
			if(c == null || c.getCount() != 1)
				throw new Exception("There should only exist one worklistdetail of itemtype and aislebin: " + itemType + "," + aisleBin + ". Current count: " + (c == null ? 0 : c.getCount()));
			
			c.moveToFirst();
			WorkListDetail wld = new WorkListDetail(c); //retrieve parent
			
			//now get child data
			String selection  = String.format("wld_id = " + wld.getId());
			ud = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI,
					WorkListDetailUPC.Projection,
					selection,
					null,
					null);
			 // A detail without stored UPCs returns with an empty list.
			 if(ud != null && ud.getCount() > 0){
				 ud.moveToFirst();
				 do{
					 WorkListDetailUPC upc = new WorkListDetailUPC(ud);
					 wld.getUPCs().add(upc);
				 } while (ud.moveToNext());
			 }
			return wld;
		} catch (Exception e){
			throw e;
		} finally {
			// Both cursors are closed in every outcome; ud is still null when the parent lookup
			// threw.
			if(c != null)
				c.close();
			if(ud !=null)
				ud.close();
		}
	}
	
	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long mServerId) {
		this.mServerId = mServerId;
	}

	public long getPhysicalInventoryId() {
		return mPhysicalInventoryId;
	}

	public void setPhysicalInventoryId(long mPhysicalInventoryId) {
		this.mPhysicalInventoryId = mPhysicalInventoryId;
	}

	public String getItemTypeCode() {
		return mItemTypeCode;
	}

	public void setItemTypeCode(String mItemTypeCode) {
		this.mItemTypeCode = mItemTypeCode;
	}

	public String getItemTypeDescription() {
		return mItemTypeDesc;
	}

	public void setItemTypeDescription(String mItemTypeDesc) {
		this.mItemTypeDesc = mItemTypeDesc;
	}
	
	public String getAisleBin() {
		return mAisleBin;
	}

	public void setAisleBin(String mAisleBin) {
		this.mAisleBin = mAisleBin;
	}
	
	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getMake() {
		return mMake;
	}

	public void setMake(String mMake) {
		this.mMake = mMake;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String mModel) {
		this.mModel = mModel;
	}

	public float getQuantity() {
		return mQuantity;
	}

	public void setQuantity(float mQuantity) {
		this.mQuantity = mQuantity;
	}

	public float getSystemQuantity() {
		return mSystemQuantity;
	}

	public void setSystemQuantity(float mSystemQuantity) {
		this.mSystemQuantity = mSystemQuantity;
	}
	
	public int getTrackingType() {
		return mTrackingType;
	}

	public void setTrackingType(int mTrackingType) {
		this.mTrackingType = mTrackingType;
	}

	public String getDetailNotes() {
		return mDetailNotes;
	}

	public void setDetailNotes(String mDetailNotes) {
		this.mDetailNotes = mDetailNotes;
	}

	public ArrayList<WorkListDetailUPC> getUPCs() {
		return mUPCs;
	}

	public void setUPCs(ArrayList<WorkListDetailUPC> mUPCs) {
		this.mUPCs = mUPCs;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		return context.getContentResolver().delete(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, 
				"_id = " + getId(), 
				null) > 0;
	}

	@Override
	public void write(Context context) throws Exception {
		// Resetting first means the pointer read inside getBatch starts from the same point on
		// each write. results[0] belongs to the detail row because getBatch always adds it first.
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
		items.put("serverid", mServerId);
		items.put("physinvid", mPhysicalInventoryId);
		items.put("code", mItemTypeCode);
		items.put("description", mItemTypeDesc);
		items.put("category", mCategory);
		items.put("aislebin", mAisleBin);
		items.put("make", mMake);
		items.put("model", mModel);
		items.put("quantity", mQuantity);
		items.put("trackingtype", mTrackingType);
		items.put("detailnotes", mDetailNotes);
		items.put("systemquantity", mSystemQuantity);
		
		// A detail already tied to a physical inventory id is posted with no back reference;
		// otherwise the caller's backRef is handed to postToBatch.
		if(mPhysicalInventoryId > 0)
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI,
					items,
					null));
		else
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI,
							items,
							backRef));
		
		// This is read after the detail operation is added, and is passed to each UPC as its
		// wld_id value for use as a back reference.
		int parentLocation = SQLiteUtils.getBatchPointer();
		
		//UPCs reference the parent through the batch pointer
		ContentValues upcs = new ContentValues();
		upcs.put("wld_id", parentLocation);
		
		ArrayList<String> upcList = new ArrayList<String>();
		// Worked case: a new detail (mId 0) with two UPCs sets each UPC's wld_id to 0, so each UPC
		// takes its back-reference branch using upcs. A stored detail with id 12 sets each to 12,
		// so they post without a back reference.
		for(WorkListDetailUPC upc : mUPCs){
			upc.setWorkListDetailId(mId); //assign local id
			upcList.add(upc.getUPC());
			mOpsList.addAll(upc.getBatch(context, upcs)); //collect batches by UPC
		}
		
		//existing detail: prune its stored UPC rows
		if(mId > 0){
			// An empty list takes the second branch, which passes no upc column or values at all
			// rather than an empty array.
			if(upcList.size() > 0)
				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI,
						"wld_id",
						"upc",
						upcList.toArray(new String[0])));
			else
				//no upcs at all
				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_WORKLISTDETAILUPC_URI,
						"wld_id",
						null,
						null));
		}
		
		return mOpsList;
	}
	
	/*
	 * Constructs the XML for the server.
	 * Only pass in the server Id, the quantity and the detail notes.
	 */
	public String buildXML() {
		// Sends only the server id, quantity and notes inside one ItemType element. Float.toString
		// turns a quantity of 3 into 3.0, and an unset quantity into -1.0.
		XMLBuilder xml = new XMLBuilder();
		
		xml.addSingleTagWithNoInnerString("ItemType");
		xml.addTagToXMLWithValue("ServerId", Long.toString(mServerId));
		xml.addTagToXMLWithValue("Quantity", Float.toString(mQuantity));
		xml.addTagToXMLWithValue("DetailNotes", mDetailNotes);
		xml.addEndTag("ItemType");
		
		return xml.toString();
	}
}
