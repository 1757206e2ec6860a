package evremex.Android.WorkOrder.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import evremex.Android.WorkOrder.db.SQLiteUtils;

/**
 * Base for records written through a ContentResolver. An mId of 0 means the row has not been
 * inserted yet, so post and postToBatch insert instead of update.
 */
public abstract class BaseDataClass {
	
	protected long mId;
	//Comma separated column names that make up a unique record
	protected String mUniqueColumn = null;
	protected ArrayList<ContentProviderOperation> mOpsList;
	
	public long getId() {
		return mId;
	}

	public void setId(long _id) {
		this.mId = _id;
	}

	/**
	 * Inserts the values when this object has no id yet, otherwise updates the row with this id.
	 */
	
	public final boolean post(Context c, Uri uri, ContentValues values){
		
		if (mId == 0) {
			Uri row = c.getContentResolver().insert(uri, values);
			if (row == null) {
				return false;
			}
			// The new id is parsed from the last path segment of the returned Uri, so the provider
			// must return a Uri ending in the numeric row id.
			mId = Long.parseLong(row.getLastPathSegment());
			if (mId > 0){
				return true;
			} else {
				return false;
			}
		} else {
			String selection = "_id = " + mId;
			int i = c.getContentResolver().update(uri, values, selection, null);
			// Success means exactly one row changed. If no row has this id, the update touches 0
			// rows and this returns false.
			if (i == 1){
				return true;
			} else {
				return false;
			}
		}
		
		
	}
	
	public final ContentProviderOperation postToBatch(Uri uri, ContentValues values, ContentValues backValues){
		ContentProviderOperation op = null;
		
		// The batch pointer moves forward once for every operation built, whether it is an insert
		// or an update.
		SQLiteUtils.incrementBatchPointer();
		if (mId == 0) {
			if (backValues == null){
				op =  ContentProviderOperation.newInsert(uri)
						.withValues(values)
						.withYieldAllowed(false)
						.build();
			} else {
				// backValues map columns to the results of earlier operations in the same batch,
				// so a child row can take a parent id that does not exist yet.
				op =  ContentProviderOperation.newInsert(uri)
						.withValues(values)
						.withValueBackReferences(backValues)
						.withYieldAllowed(false)
						.build();	
			}
		} else {
			String selection = "_id = " + mId;
			op = ContentProviderOperation.newUpdate(uri)
					.withValues(values)
					.withYieldAllowed(false)
					.withSelection(selection, null)
					.build();
		}
		
		
		return op;
	}
	
	public abstract boolean delete(Context c) throws Exception;
	public abstract void write(Context c) throws Exception;
	public abstract ArrayList<ContentProviderOperation> getBatch(Context c, ContentValues cv) throws Exception;
	
	/**
	 * Returns a content operation that will delete the rows whose given column matches this object's id.
	 * 
	 * @param baseUri The base Uri to use for the deletion.
	 * @param columnName The column name compared with this object's id.
	 * @param excludeName If not null, the column name whose values are excluded from the deletion.
	 * @param excludeValues If not null, the column values which the deletions will exclude.
	 * @return The delete operation.
	 */
	
	public final ContentProviderOperation deleteInBatch(Uri baseUri, String columnName, String excludeName, String[] excludeValues){
		ContentProviderOperation s;
		String selection;

		SQLiteUtils.incrementBatchPointer();
		
		// With no usable exclusion list, every row whose column equals mId is deleted.
		// excludeValues is cleared because this selection has no placeholders to bind.
		if (excludeName == null || excludeValues == null || excludeValues.length == 0){
			
			selection = String.format(Locale.US, " %s = %d", columnName, mId);
			excludeValues = null;
		} else {
			
			// For example, id 5 and three exclude values give " parentId = 5 and code not in
			// (?,?,?) ", with the three values bound in order.
			selection = String.format(Locale.US, " %s = %d and %s not in (%s) ", columnName, mId, excludeName, makePlaceholders(excludeValues.length));
			
		}
		s = ContentProviderOperation.newDelete(baseUri)
				.withSelection(selection, excludeValues)
				.build();

		return  s;
		
	}

	/**
	 * Generate a list of ? marks separated by commas for a given number of
	 * arguments
	 * 
	 * @param len
	 *            number of arguments
	 * @return comma separated question marks for pass into an SQL query
	 */
	private String makePlaceholders(int len) {
		if (len < 1) {
			// It will lead to an invalid query anyway ..
			throw new RuntimeException("No placeholders");
		} else {
			// The capacity fits the exact length. For len 3, "?,?,?" is 5 characters.
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}
	
	
	
}
