package evremex.Android.WorkOrder.data.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.XMLBuilder;

/**
 * A tracking id and serial number for one transaction detail row, which can be written alone or as
 * part of a batch.
 */
public class TrackingInfo extends BaseLookupItem implements Parcelable{

	/**
	 * Column order matters: the Cursor constructor reads these by index 0 to 3.
	 */
	public static final String[] Projection = {
		"trackinginfo._id",
		"trackinginfo.transactionid",
		"trackinginfo.trackingid",
		"trackinginfo.serialnum"
	};
	
	private long mId, mTransactionId;
	private String mTrackingId, mSerialNumber;
	
	/** Used for batch updates */
	private ArrayList<ContentProviderOperation> mOpsList;
	
	/**
	 * Constructor
	 */
	public TrackingInfo() {
		super(null);
	}
	
	/**
	 * Constructor
	 */
	public TrackingInfo(String trackingId) {
		super(trackingId);
		this.mTrackingId = trackingId;
	}
	
	/**
	 * Constructor
	 * 
	 * @param trackingId
	 * @param serialNum
	 */
	public TrackingInfo(String trackingId, String serialNum) {
		super(trackingId, serialNum);
		this.mTrackingId = trackingId;
		this.mSerialNumber = serialNum;
	}
	
	/**
	 * Constructor
	 * 
	 * @param c
	 * @throws Exception
	 */
	public TrackingInfo(Cursor c) throws Exception {
		super(null);
		// A fresh cursor sits at -1 until moved, and the getters below would fail on it.
		if(c.getPosition() < 0) {
			throw new Exception("Cannot create trackingid. Cursor position not set.");
		}
		
		this.mId = c.getLong(0);
		this.mTransactionId = c.getLong(1);
		this.mTrackingId = c.getString(2);
		this.mSerialNumber = c.getString(3);
	}
	
	/**
	 * @return the Id
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @param id the Id to set
	 */
	public void setId(long id) {
		this.mId = id;
	}


	/**
	 * @return the TransactionId
	 */
	public long getTransactionId() {
		return mTransactionId;
	}

	/**
	 * @param id the TransactionId to set
	 */
	public void setTransactionId(long id) {
		this.mTransactionId = id;
	}

	/**
	 * @return the TrackingId
	 */
	public String getTrackingId() {
		return mTrackingId;
	}

	/**
	 * @param trackingId the TrackingId to set
	 */
	public void setTrackingId(String trackingId) {
		this.mTrackingId = trackingId;
	}

	/**
	 * @return the SerialNumber
	 */
	public String getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * @param serialNumber the SerialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.mSerialNumber = serialNumber;
	}

	@Override
	public String getValue() {
		return getTrackingId();
	}
	
	/**
	 * Deletes the current TrackingId object
	 * 
	 * @param context
	 * @throws Exception
	 */
	public boolean delete(Context context) throws Exception {
		int rowsAffected = context.getContentResolver().delete(MaintenanceUris.CONTENT_TRACKINGINFO_URI, "_id = " + this.getId(), null);
		return rowsAffected > 0;
	}
	
	/**
	 * Write the object.
	 * 
	 * @param context
	 * @throws Exception
	 */
	public void write(Context context) throws Exception
	{
		ContentProviderResult result[];
		
		// postToBatch advances the shared batch pointer, so it is reset before this standalone
		// batch is built.
		SQLiteUtils.resetBatchPointer();
		mOpsList = this.getBatch(context, null);
		
		result = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
		
		//if this is a new row, take its id from the insert result
		if(this.mId == 0 && result[0] != null && result[0].uri != null)
		{
			this.mId = ContentUris.parseId(result[0].uri);
		}
	}
	
	/**
	 * Returns a list of {@link ContentProviderOperation ContentProviderOperations} to be
	 * used when writing in a batch
	 * @param context
	 * @param batchRef - back references used when no transactionId is set
	 * @return the operations for this object
	 */
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues batchRef) throws Exception
	{
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues cv = new ContentValues();		
		
		cv.put("transactionid", this.mTransactionId);
		cv.put("trackingid", this.mTrackingId);
		cv.put("serialnum", this.mSerialNumber);
		
		//If this has a transactionId set, use it. Otherwise, try the batch reference.
		if(this.mTransactionId > 0)
		{
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_TRACKINGINFO_URI, cv, null));
		}
		else
		{
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_TRACKINGINFO_URI, cv, batchRef));
		}
		
		return mOpsList;
	}

	/**
	 * Inserts when mId is 0, taking the new id from the returned uri's last segment. Otherwise it
	 * updates by id. Returns true only for a positive new id or exactly one updated row.
	 */
	public final boolean post(Context context, Uri uri, ContentValues cv)
	{
		boolean result = false;
		
		if(this.mId == 0)
		{
			this.mId = Long.parseLong(context.getContentResolver().insert(uri, cv).getLastPathSegment());
			if(this.mId > 0)
				result = true;
		}
		else
		{
			int rowsUpdated = context.getContentResolver().update(uri, cv, "_id = " + this.mId, null);
			if(rowsUpdated == 1)
				result = true;
		}
		
		return result;
	}
	
	public final ContentProviderOperation postToBatch(Uri baseUri, ContentValues cv, ContentValues batchRef){
		
		ContentProviderOperation cpo;
		// Every operation built advances the batch pointer, which callers read as an index for
		// back references.
		SQLiteUtils.incrementBatchPointer();
		
		// mId 0 marks a row not yet stored, so it becomes an insert. Any other id becomes an
		// update of that row.
		if(mId == 0)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(baseUri)
						.withValues(cv)
						.withYieldAllowed(false);
			if(batchRef != null)
				builder.withValueBackReferences(batchRef);
			cpo = builder.build();
		}
		else
		{
			cpo = ContentProviderOperation.newUpdate(baseUri)
						.withValues(cv)
						.withYieldAllowed(false)
						.withSelection("_id = " + this.mId, null)
						.build();
		}

		return cpo;
	}

	/**
	 * Builds a delete of the rows keyed to this id, keeping those whose
	 * notInColumnName value is in currentList
	 * @param entityUri
	 * @param keyColumnName
	 * @param notInColumnName
	 * @param currentList
	 * @return the delete operation
	 */
	public final ContentProviderOperation deleteInBatch(Uri entityUri, String keyColumnName, String notInColumnName, String[] currentList){
		
		String where;
		String[] whereArgs = null;
		ContentProviderOperation cpo;
		SQLiteUtils.incrementBatchPointer();
		
		//If the current list size is 0, we are assuming that we are deleting EVERYTHING from the database table.
		if(notInColumnName == null || currentList == null || currentList.length == 0)
		{
			where = String.format(Locale.US, " %s = %d", keyColumnName, this.mId);
		}
		else
		{
			where = String.format(Locale.US, " %s = %d and %s not in (%s) ", keyColumnName, this.mId, notInColumnName, makePlaceholders(currentList.length));
			whereArgs = currentList;
		}
		
		cpo = ContentProviderOperation.newDelete(entityUri).withSelection(where, whereArgs).build();
		return cpo;
	}
	
	/**
	 * Builds a string of place holder question mark characters for paramterization.
	 * @param len - the number of place holders to build.
	 * @return A string appropriate for use in a select...where ### in()...
	 */
	private String makePlaceholders(int len) {
	    // An empty IN () list is not valid SQL, so zero throws. deleteInBatch only calls this with
	    // a non-empty list.
	    if (len < 1) {
	        // It will lead to an invalid query anyway ..
	        throw new RuntimeException("No placeholders");
	    } else {
	        // Exact length is len*2-1. For example, len 3 gives "?,?,?", which is 5 characters.
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}

	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		
		xml.addSingleTagWithNoInnerString("TrackingInfo");	
			xml.addTagToXMLWithValue("TrackingId", mTrackingId);
			xml.addTagToXMLWithValue("SerialNumber", mSerialNumber);
		xml.addEndTag("TrackingInfo");
		
		return xml.toString();
	}

	/*
	 * Start parceable implementation.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeLong(mTransactionId);
		dest.writeString(mTrackingId);
		dest.writeString(mSerialNumber);
	}

	private TrackingInfo(Parcel in) {
		super(null);
		mId = in.readLong();
		mTransactionId = in.readLong();
		mTrackingId = in.readString();
		mSerialNumber = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<TrackingInfo> CREATOR = new Parcelable.Creator<TrackingInfo>() {
		public TrackingInfo createFromParcel(Parcel in) {
			return new TrackingInfo(in);
		}
	
		public TrackingInfo[] newArray(int size) {
			return new TrackingInfo[size];
		}
	};
}
