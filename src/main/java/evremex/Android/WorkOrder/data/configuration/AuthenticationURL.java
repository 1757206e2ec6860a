package evremex.Android.WorkOrder.data.configuration;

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

/**
 * One row of the authentication url table. write treats an mId of 0 as a new row and then stores
 * the id returned by the insert.
 */
public class AuthenticationURL extends BaseDataClass 
{
	// Column projection array.
	public static final String Projection[] = new String [] {
		"authenticationurl._id",
		"authenticationurl.url"
	};
	
	private String mURL;	

	/**
	 * Used to construct AuthenticationURL from a data provider.
	 * @param cursor
	 * @throws Exception 
	 */
	public AuthenticationURL(Cursor cursor) throws Exception 
	{
		super();
		if (cursor == null)
			throw new Exception("Cannot create authentication url. Cursor not set.");
		if (cursor.getPosition() < 0)
			throw new Exception("Cannot create authentication url. Cursor position not set.");
		// Indexes follow the Projection order: 0 is _id and 1 is url. Reordering Projection
		// without changing these reads would load the wrong columns.
		this.mId = cursor.getLong(0);
		this.mURL = cursor.getString(1);
	}
	/**
	 * Used to construct AuthenticationURL from user interface.
	 */
	public AuthenticationURL() 
	{
		super();
		// Starts as an empty string rather than null, so getBatch writes an empty url until setURL
		// is called.
		this.mURL = "";
	}
	
	/**
	 * Used to get a single instance of AuthenticationURL.
	 * @param context
	 * @param id
	 */
	public static AuthenticationURL getAuthenticationURL(Context context, long id) throws Exception
	{
		//Initialize cursor.
		Cursor cursor = null;
		AuthenticationURL authURL = null;
    	try
    	{
			cursor = context.getContentResolver().query(
				MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, 
				Projection, //projection
				"_id = " + id, //selection
				null, //selectionArgs 
				null);//sortOrder
			// Exactly one match builds the object. No match leaves authURL null and does not
			// throw.
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) // Values returned.
			{
				authURL = new AuthenticationURL(cursor);
			}
			else if (cursor == null || cursor.getCount() != 0) // Should be one and only one item with this id.
			{
				throw new Exception("There should only exist one authentication url of id: '" + id + "'. Current count: " + cursor.getCount());
			}
    	}
    	catch (Exception ex)
    	{
    		// Lookup failures are ignored; the result stays as found so far.
    	}
    	finally
    	{
    		if (cursor != null) 
    			cursor.close();
    	}
		// Null covers both a missing row and any exception swallowed by the catch above, including
		// a duplicate match.
		return authURL;
	}
	
	/**
	 * Used to get a single instance of AuthenticationURL.
	 * @param context
	 * @param url
	 */
	public static AuthenticationURL getAuthenticationURL(Context context, String url) throws Exception
	{
		//Initialize cursor.
		Cursor cursor = null;
		AuthenticationURL authURL = null;
    	try 
    	{
			cursor = context.getContentResolver().query(
				MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, 
				Projection, //projection
				"url = ? ", //selection
				new String[]{url}, //selectionArgs 
				null);//sortOrder 
			
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) // Values returned.
			{
				authURL = new AuthenticationURL(cursor);
			}
			else if (cursor == null || cursor.getCount() != 0)  // Should be one and only one item with this url.
			{
				throw new Exception("There should only exist one authentication url of url: '" + url + "'. Current count: " + cursor.getCount());
			}
    	}
    	catch (Exception ex) 
    	{
			// Lookup failures are ignored; the result stays as found so far.
    	} 
    	finally 
    	{
			if (cursor != null) cursor.close();
		}
		return authURL;
	}
	
	/**
	 * @return the mURL
	 */
	public String getURL() 
	{
		return mURL;
	}

	/**
	 * @param url the mURL to set
	 */
	public void setURL(String url) 
	{
		this.mURL = url;
	}

	@Override
	public boolean delete(Context context) throws Exception 
	{
		return context.getContentResolver().delete(
				MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, //uri
				"_id = " + this.getId(),//selection
				null //selectionArgs
				) > 0;
	}

	@Override
	public void write(Context context) throws Exception 
	{
		//Reset batch pointer to get all new operations after reset.
		SQLiteUtils.resetBatchPointer();
		this.mOpsList = getBatch(context, null);
		// getBatch queues exactly one operation, so results[0] is that operation's result. A uri
		// there carries the new row id.
		ContentProviderResult[] results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", this.mOpsList);
			//If not update and has result.
			if (mId == 0 && results[0] != null && results[0].uri != null )
			{
				//Store id.
				this.mId = ContentUris.parseId(results[0].uri);
			}	
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context,
			ContentValues reference) throws Exception 
	{
		//Initialize ops list with a new one.
		this.mOpsList = new ArrayList<ContentProviderOperation>();
		//Save to authentication url table.
		ContentValues authURL = new ContentValues();
		authURL.put("url", this.mURL);
		// This is the only operation in the batch. write reads the id from index 0, so any
		// operation added ahead of it would change which result holds the id.
		this.mOpsList.add(postToBatch(MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, authURL, reference));
		//Return ops list.
		return this.mOpsList;
	}
	
	

	
}
