/*
 * Models one physical-inventory count, made up of location, inventory code, worklist code, notes,
 * up to three signer names with signature images and dates, and its WorkListDetail lines. Two
 * lookups load the record, one by row id and one by the location, inventory-code and worklist-code
 * triple. Each requires exactly one match and then fetches every detail through its own
 * WorkListDetail.getWorkListDetail call. getBatch builds one batch holding the inventory row, each
 * detail's operations linked by the value read from SQLiteUtils.getBatchPointer, and, for a saved
 * inventory, a trailing delete on the worklist details. write resets that pointer and applies the
 * batch, and buildXML serializes the record with Base64-encoded signatures.
 */
package evremex.Android.WorkOrder.data.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Base64;

import java.util.ArrayList;
import java.util.UUID;

import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class PhysicalInventory extends BaseDataClass {
	/**
	 * The constructor reads these columns by position from 0 to 17, with the signature blobs at
	 * 10, 13 and 16, so the order here must match it.
	 */
	public static final String[] Projection = new String[]{ "physicalinventory._id", "physicalinventory.invlocation", "physicalinventory.physinvcode", "physicalinventory.worklistcode", 
															"physicalinventory.dateinventoried", "physicalinventory.pinotes", "physicalinventory.guid",
															"physicalinventory.status", "physicalinventory.errormsg",
 															"physicalinventory.signer1name", "physicalinventory.signature1", "physicalinventory.signature1date",
															"physicalinventory.signer2name", "physicalinventory.signature2", "physicalinventory.signature2date",
															"physicalinventory.signer3name", "physicalinventory.signature3", "physicalinventory.signature3date"
															};
 	private String mInvLocation;
	private String mPICode;
	private String mWLCode;
	private String mPINotes;
	private long mDateInventoried;
	/**
	 * Only the two lookup methods fill this list, and getBatch both writes its entries and uses
	 * their item type codes to choose which stored details the delete covers.
	 */
	private ArrayList<WorkListDetail> mDetailList;
	private String mGUID;
	private int mStatus;
	private String mErrorMessage;
	private String mSigner1_Name;
	/**
	 * Raw signature image bytes, stored as a blob and Base64-encoded only when building XML; null
	 * means there is no signature.
	 */
	private byte[] mSignature1;
	private long mSignature1_Date;
	private String mSigner2_Name;
	private byte[] mSignature2;
	private long mSignature2_Date;
	private String mSigner3_Name;
	private byte[] mSignature3;
	private long mSignature3_Date;
	
	public PhysicalInventory() {
 		mDetailList = new ArrayList<WorkListDetail>();
	}
	
	/**
	 * The cursor must already be on a row shaped like Projection; at position -1 this throws. The
	 * detail list starts empty whether or not details exist.
	 */
	public PhysicalInventory(Cursor data) throws Exception {
		if (data.getPosition() >= 0) {
			mId = data.getLong(0);
 			mInvLocation = data.getString(1);
			mPICode = data.getString(2);
			mWLCode = data.getString(3);
			mDateInventoried = data.getLong(4);
			mPINotes = data.getString(5);
			mGUID = data.getString(6);
			mStatus = data.getInt(7);
			mErrorMessage = data.getString(8);
			mSigner1_Name = data.getString(9);
			mSignature1 = data.getBlob(10);
			mSignature1_Date = data.getLong(11);
			mSigner2_Name = data.getString(12);
			mSignature2 = data.getBlob(13);
			mSignature2_Date = data.getLong(14);
			mSigner3_Name = data.getString(15);
			mSignature3 = data.getBlob(16);
			mSignature3_Date = data.getLong(17);
 			mDetailList = new ArrayList<WorkListDetail>();
		} else {
			throw new Exception("Cannot create physical inventory. Cursor position not set.");
		}
	}
	
	/**
	 * Queries the inventory by _id, requires a count of exactly 1, and otherwise throws with the
	 * count, using 0 when the query returns null.
	 */
	public static PhysicalInventory getPhysicalInventory(Context context, long pInvId) throws Exception {
		Cursor pInventoryCursor = null;
		Cursor detailCursor = null;
		try {
			// Query for the physical inventory.
			pInventoryCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, Projection,
																	BaseColumns._ID + " = " + pInvId, null, null);
			// Check if we got a physical inventory object back.
			if (pInventoryCursor != null && pInventoryCursor.getCount() == 1) {
				pInventoryCursor.moveToFirst();
				// Create a physical inventory object from the cursor.
				PhysicalInventory pInventory = new PhysicalInventory(pInventoryCursor);
				// Query for the physical inventory detail.
				String strSelection = String.format("physinvid = " + pInventory.getId());
				// Only detail ids are read here, and each full detail is then loaded separately by
				// getWorkListDetail.
				detailCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, new String[]{ "worklistdetail._id" },
																	strSelection, null, null);
				// Check to see if we have any physical inventory details.
				if (detailCursor != null && detailCursor.getCount() > 0) {
					// Get the physical inventory detail(s).
					detailCursor.moveToFirst();
					do {
						// Every id found for this physinvid adds one detail, so the list order
						// follows the order of this unsorted query.
						long detailId = detailCursor.getLong(0);
						// Create the physical inventory detail object.
						WorkListDetail wlDetail = WorkListDetail.getWorkListDetail(context, detailId);
						pInventory.getWorkListDetails().add(wlDetail);
					} 
					while (detailCursor.moveToNext());
				}
				// Return the physical inventory object.
				return pInventory;
			}
			else { 
				// Both cursors are closed in the finally block below whether the method returns or
				// throws.
				throw new Exception("There should only exist one physicalinventory of id: " + pInvId + ". Current count: " + (pInventoryCursor == null ? 0 : pInventoryCursor.getCount()));
			}
		} catch (Exception ex) {
			throw ex;
		}
		finally {
			if (pInventoryCursor != null) {
				pInventoryCursor.close();
			}
			if (detailCursor != null) {
				detailCursor.close();
			}
		}
	}

	/**
	 * Same loading path as the id lookup, but the record is matched on all three codes, which are
	 * passed as bound ? arguments; zero or several matches both throw.
	 */
	public static PhysicalInventory getPhysicalInventory(Context context, String invLocation, String pICode, String wLCode) throws Exception {
		Cursor pInventoryCursor = null;
		Cursor detailCursor = null;
		try {
			// Query for the physical inventory.
			String strSelection = String.format(" %s = ? AND %s = ? AND %s = ? ", "invlocation", 
																					"physinvcode", 
																					"worklistcode");
			pInventoryCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, Projection,
																	strSelection, new String[] {invLocation, pICode, wLCode}, null);
			// A count of exactly one is required here, so duplicate rows for the same location,
			// inventory code and worklist code make this lookup fail.
			if (pInventoryCursor != null && pInventoryCursor.getCount() == 1) {
				pInventoryCursor.moveToFirst();
				// Create the physical inventory object.
				PhysicalInventory pInventory = new PhysicalInventory(pInventoryCursor);
				// Query for the physical inventory detail.
				strSelection = String.format("physinvid = " + pInventory.getId());
				detailCursor = context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, new String[]{ "worklistdetail._id" }, 
																					strSelection, null, null);
				// Check to see if we have any physical inventory details.
				if (detailCursor != null && detailCursor.getCount() > 0) {
					// Get the physical inventory detail(s).
					detailCursor.moveToFirst();
					do {
						long detailId = detailCursor.getLong(0);
						// Create the physical inventory detail object.
						WorkListDetail wlDetail = WorkListDetail.getWorkListDetail(context, detailId);
						pInventory.getWorkListDetails().add(wlDetail);
					} 
					while (detailCursor.moveToNext());
				}
				// Return the physical inventory object.
 				return pInventory;
			}
			else { 
 				// The message includes all three codes and the count found, using 0 when the query
 				// returns null.
 				throw new Exception(String.format("There should only exist one physicalinventory for %s:%s:%s. Current count: %d", invLocation, pICode, wLCode, (pInventoryCursor == null ? 0 : pInventoryCursor.getCount())));
			}
		} catch (Exception ex) {
			throw ex;
		}
		finally {
			if (pInventoryCursor != null) {
				pInventoryCursor.close();
			}
			if (detailCursor != null) {
				detailCursor.close();
			}
		}
	}
	
	public String getInvLocation() { return mInvLocation; }
	public void setInvLocation(String invLocation) { mInvLocation = invLocation; }
	public String getPhysInvCode() { return mPICode; }
	public void setPhysInvCode(String code) { mPICode = code; }
	public String getWorkListCode() { return mWLCode; }
	public void setWorkListCode(String code) { mWLCode = code; }
	public String getPhysInvNotes() { return mPINotes; }
	public void setPhysInvNotes(String notes) { mPINotes = notes; }
	public long getDateInventoried() { return mDateInventoried; }
	public void setDateInventoried(long dateInventoried) { mDateInventoried = dateInventoried; }
	public ArrayList<WorkListDetail> getWorkListDetails() { return mDetailList; }
	public void setWorkListDetails(ArrayList<WorkListDetail> wlDetails) { mDetailList = wlDetails; }
	/**
	 * A null GUID is returned as an empty string, but getBatch and buildXML read the field
	 * directly.
	 */
	public String getGUID() { return (mGUID == null ? "" : mGUID); }
	public void setRandomGUID() { mGUID = UUID.randomUUID().toString(); }
	public void setGUID(String guid) { mGUID = guid; }
	public int getStatus() { return mStatus; }
	public void setStatus(int status) { mStatus = status; }
	public String getErrorMsg() { return mErrorMessage; }
	public void setErrorMsg(String errorMsg) { mErrorMessage = errorMsg; }
	public String getSigner1_Name() { return mSigner1_Name; }
	public void setSigner1_Name(String signer1_Name) { mSigner1_Name = signer1_Name; }
	public String getSigner2_Name() { return mSigner2_Name; }
	public void setSigner2_Name(String signer2_Name) { mSigner2_Name = signer2_Name; }
	public String getSigner3_Name() { return mSigner3_Name; }
	public void setSigner3_Name(String signer3_Name) { mSigner3_Name = signer3_Name; }
	public byte[] getSignature1() { return mSignature1; }
	public void setSignature1(byte[] signature1) { mSignature1 = signature1; }
	public byte[] getSignature2() { return mSignature2; }
	public void setSignature2(byte[] signature2) { mSignature2 = signature2; }
	public byte[] getSignature3() { return mSignature3; }
	public void setSignature3(byte[] signature3) { mSignature3 = signature3; }
	public long getSignature1_Date() { return mSignature1_Date; }
	public void setSignature1_Date(long signature1_Date) { mSignature1_Date = signature1_Date; }
	public long getSignature2_Date() { return mSignature2_Date; }
	public void setSignature2_Date(long signature2_Date) { mSignature2_Date = signature2_Date; }
	public long getSignature3_Date() { return mSignature3_Date; }
	public void setSignature3_Date(long signature3_Date) { mSignature3_Date = signature3_Date; }

 	@Override
	public boolean delete(Context context) throws Exception {
		// Deletes only the inventory row matching this _id, and returns true only when at least
		// one row was removed.
		return (context.getContentResolver().delete(MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, BaseColumns._ID + " = " + this.getId(), null) > 0) ? true : false;
	}
	
	@Override
	public void write(Context context) throws Exception {
		ContentProviderResult[] results;
		// The shared batch pointer is reset before getBatch, which reads it after queuing the
		// inventory row to link the details.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
 		results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
 		// An unsaved inventory with id 0 takes its id from the first result, the inventory
 		// operation queued first by getBatch; a URI ending in /7 sets mId to 7.
 		if (mId == 0 && results[0] != null && results[0].uri != null) {
			mId = ContentUris.parseId(results[0].uri);
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parent) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		// While the id is 0, each call assigns a new random GUID, so two batches built before a
		// save carry different GUIDs.
		if (mId == 0) {
			setRandomGUID();
		}
		ContentValues values = new ContentValues();
 		values.put("invlocation", mInvLocation);
		values.put("physinvcode", mPICode);
		values.put("worklistcode", mWLCode);
		values.put("pinotes", mPINotes);
		values.put("dateinventoried", mDateInventoried);
		values.put("guid", mGUID);
		values.put("status", mStatus);
		values.put("errormsg", mErrorMessage);
		values.put("signer1name", mSigner1_Name);
		values.put("signature1", mSignature1);
		values.put("signature1date", mSignature1_Date);
		values.put("signer2name", mSigner2_Name);
		values.put("signature2", mSignature2);
		values.put("signature2date", mSignature2_Date);
		values.put("signer3name", mSigner3_Name);
		values.put("signature3", mSignature3);
		values.put("signature3date", mSignature3_Date);
		mOpsList.add(postToBatch(MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, values, parent));
		// The pointer is read right after the inventory operation is queued and before any detail
		// operation is added.
		int pointer = SQLiteUtils.getBatchPointer();
		// Details reference the inventory row through the batch pointer.
		ContentValues detailParent = new ContentValues();
		// Every detail receives this same ContentValues, so all of them carry the same physinvid
		// pointer value.
		detailParent.put("physinvid", pointer);
		ArrayList<String> itemTypes = new ArrayList<String>();
		for (WorkListDetail detail : mDetailList) {
			// For a new inventory mId is still 0 here, so the only reference to the new row that
			// the details receive is the pointer value in detailParent.
			detail.setPhysicalInventoryId(mId);
			// These codes feed the delete below: for a saved inventory, stored details whose code
			// is in this list are left out of it.
			itemTypes.add(detail.getItemTypeCode());
			mOpsList.addAll(detail.getBatch(context, detailParent));
		}
		// DELETE FOR THOSE DETAILS NOT CONTAINED IN THE LIST.
		if (mId > 0) {
			if (itemTypes.size() > 0) {
 				// With details of item types A and B, the delete on physinvid is given the codes A
 				// and B, so those two are spared and other details of this inventory are removed.
 				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, "physinvid", "code", itemTypes.toArray(new String[] {})));
			}
 			else {
 				// An empty list builds the delete with no code filter, so no detail of this
 				// inventory is spared.
 				mOpsList.add(deleteInBatch(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, "physinvid", null, null));
			}
		}
		return mOpsList;
	}

	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		xml.addSingleTagWithNoInnerString("PhysicalInventory");
		// Notes and the inventoried date are stored in the table but are not written to this XML.
		xml.addTagToXMLWithValue("GUID", mGUID);
		xml.addTagToXMLWithValue("InvLocation", mInvLocation);
		xml.addTagToXMLWithValue("Code", mPICode);
		xml.addTagToXMLWithValue("WorkList", mWLCode);
		xml.addTagToXMLWithValue("RecordId", Long.toString(mId));
		// ITEM TYPES
		xml.addSingleTagWithNoInnerString("ItemTypes");
		for (int i = 0; i < mDetailList.size(); i++) {
			WorkListDetail detail = mDetailList.get(i);
			xml.addSingleRawValue(detail.buildXML());
		}
		xml.addEndTag("ItemTypes");
		// SIGNATURES
		xml.addTagToXMLWithValue("Signer1Name", mSigner1_Name);
 		// Each signature date is formatted by SQLiteUtils even when it is 0, as it is for a
 		// signature never taken.
 		xml.addTagToXMLWithValue("Signature1Date", SQLiteUtils.toFormattedDateTime(mSignature1_Date));
 		// Base64.DEFAULT wraps its output into lines and ends it with a newline; a null signature
 		// yields an empty Signature1 element, so the tag is always present.
 		if (mSignature1 != null) {
			xml.addTagToXMLWithValue("Signature1", Base64.encodeToString(mSignature1, Base64.DEFAULT));
		}
		else {
			xml.addTagToXMLWithValue("Signature1", "");
		}
		xml.addTagToXMLWithValue("Signer2Name", mSigner2_Name);
 		xml.addTagToXMLWithValue("Signature2Date", SQLiteUtils.toFormattedDateTime(mSignature2_Date));
 		// Same null rule as the first signature: the Signature2 element is written even when no
 		// image exists.
 		if (mSignature2 != null) {
			xml.addTagToXMLWithValue("Signature2", Base64.encodeToString(mSignature2, Base64.DEFAULT));
		}
		else {
			xml.addTagToXMLWithValue("Signature2", "");
		}
		xml.addTagToXMLWithValue("Signer3Name", mSigner3_Name);
 		xml.addTagToXMLWithValue("Signature3Date", SQLiteUtils.toFormattedDateTime(mSignature3_Date));
 		// Same null rule again, and PhysicalInventory is closed right after this third signature.
 		if (mSignature3 != null) {
			xml.addTagToXMLWithValue("Signature3", Base64.encodeToString(mSignature3, Base64.DEFAULT));
		}
		else {
			xml.addTagToXMLWithValue("Signature3", "");	
		}
		xml.addEndTag("PhysicalInventory");
		return xml.toString();
	}
}
