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
 * One row of the webserver table. write stores the new row id only while mId is 0.
 */
public class WebServer extends BaseDataClass 
{
	// Column projection array.
	public static final String Projection[] = new String [] 
	{
		"webserver._id",
		"webserver.alias", 
		"webserver.server",
		"webserver.webshare"		
	};
	
	private String mAlias;
	private String mServer;
	private String mWebShare;

	/**
	 * Used to construct WebServer from user interface.
	 */
	public WebServer() 
	{
		// All fields stay null until set, and getBatch writes them as they are.
		super();
	}
	
	/**
	 * Used to construct WebServer from a data provider.
	 * @param cursor
	 * @throws Exception 
	 */
	public WebServer(Cursor cursor) throws Exception 
	{
		super();
		if (cursor == null)
			throw new Exception("Cannot create webserver. Cursor not set.");
		if (cursor.getPosition() < 0)
			throw new Exception("Cannot create webserver. Cursor position not set.");
		// Indexes follow the Projection order: 0 _id, 1 alias, 2 server, 3 webshare.
		this.mId = cursor.getLong(0);
		this.mAlias = cursor.getString(1);
		this.mServer = cursor.getString(2);
		this.mWebShare = cursor.getString(3);
	}
	/**
	 * Used to get a single instance of WebServer.
	 * @param context
	 * @param alias
	 */
	public static WebServer getWebServer(Context context, String alias) throws Exception
	{
		//Initialize cursor.
		Cursor cursor = null;
		WebServer webServer = null;
    	try 
    	{
			cursor = context.getContentResolver().query(
				MaintenanceUris.CONTENT_WEBSERVER_URI, 
				Projection, //projection
				"alias = ?", //selection
				new String[]{alias}, //selectionArgs 
				null);//sortOrder 
			// A count of exactly one means moveToFirst lands on the row the constructor reads.
			if (cursor != null && cursor.getCount() == 1) // Values returned.
			{
				cursor.moveToFirst();
				webServer = new WebServer(cursor);
			}
			else if (cursor == null || cursor.getCount() != 0) // Should be one and only one item with this alias.
			{
				throw new Exception("There should only exist one webserver of alias: '" + alias + "'. Current count: " + (cursor == null ? 0 : cursor.getCount()));
			}
    	}
    	catch (Exception ex) 
    	{
			// Rethrown, so more than one webserver with the same alias reaches the caller as an
			// exception. The cursor is still closed in finally.
			throw ex;
    	} 
    	finally 
    	{
			if (cursor != null) cursor.close();
		}
		// Null only when no row has this alias.
		return webServer;
	}
	
	/**
	 * Used to get a single instance of WebServer.
	 * @param context
	 * @param id
	 */
	public static WebServer getWebServer(Context context, long id) throws Exception
	{
		//Initialize cursor.
		Cursor cursor = null;
		WebServer webServer = null;
    	try 
    	{
			cursor = context.getContentResolver().query(
				MaintenanceUris.CONTENT_WEBSERVER_URI, 
				Projection, //projection
				"_id = " + id, //selection
				null, //selectionArgs 
				null);//sortOrder 
			if (cursor != null && cursor.getCount() == 1) // Values returned.
			{
				cursor.moveToFirst();
				webServer = new WebServer(cursor);
			}
			else if (cursor == null || cursor.getCount() != 0) // Should be one and only one item with this id.
			{
				throw new Exception("There should only exist one webserver of id: '" + id + "'. Current count: " + (cursor == null ? 0 : cursor.getCount()));
			}
    	}
    	catch (Exception ex) 
    	{
			// Rethrown, so an unexpected row count for this id reaches the caller.
			throw ex;
    	} 
    	finally 
    	{
			if (cursor != null) cursor.close();
		}
		return webServer;
	}

	/**
	 * @return the mAlias
	 */
	public String getAlias() 
	{
		return this.mAlias;
	}

	/**
	 * @param alias the mAlias to set
	 */
	public void setAlias(String alias) 
	{
		this.mAlias = alias;
	}

	/**
	 * @return the mServer
	 */
	public String getServer() 
	{
		return this.mServer;
	}

	/**
	 * @param server the mServer to set
	 */
	public void setServer(String server) 
	{
		this.mServer = server;
	}

	/**
	 * @return the mWebShare
	 */
	public String getWebShare() 
	{
		return this.mWebShare;
	}

	/**
	 * @param webShare the mWebShare to set
	 */
	public void setWebShare(String webShare) 
	{
		this.mWebShare = webShare;
	}

	/* (non-Javadoc)
	 * @see evremex.Android.WorkOrder.data.BaseDataClass#delete(android.content.Context)
	 */
	@Override
	public boolean delete(Context context) throws Exception 
	{
		return context.getContentResolver().delete(
				MaintenanceUris.CONTENT_WEBSERVER_URI, //uri
				"_id = " + this.getId(),//selection
				null //selectionArgs
				) > 0;
	}

	/* (non-Javadoc)
	 * @see evremex.Android.WorkOrder.data.BaseDataClass#write(android.content.Context)
	 */
	@Override
	public void write(Context context) throws Exception 
	{
		//Reset batch pointer to get all new operations after reset.
		SQLiteUtils.resetBatchPointer();
		this.mOpsList = getBatch(context, null);
		// getBatch queues a single operation, so results[0] is its result. A uri there carries the
		// new row id.
		ContentProviderResult[] results = context.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", this.mOpsList);
			//If not update and has result.
			if (mId == 0 && results[0] != null && results[0].uri != null )
			{
				//Store id.
				this.mId = ContentUris.parseId(results[0].uri);
			}	
		
	}

	/* (non-Javadoc)
	 * @see evremex.Android.WorkOrder.data.BaseDataClass#getBatch(android.content.Context, android.content.ContentValues)
	 */
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context,
			ContentValues reference) throws Exception 
	{
		//Initialize ops list with a new one.
		this.mOpsList = new ArrayList<ContentProviderOperation>();
		//Save to webserver table.
		ContentValues webServer = new ContentValues();
		webServer.put("alias", this.mAlias);
		webServer.put("server", this.mServer);
		webServer.put("webshare", this.mWebShare);
		
		// This is the only operation in the batch. write depends on its result being at index 0.
		this.mOpsList.add(this.postToBatch(MaintenanceUris.CONTENT_WEBSERVER_URI, webServer, reference));
		//Return ops list.
		
		return this.mOpsList;
	}

}
