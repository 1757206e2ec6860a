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
 * One row of the dbserver table. The Projection order fixes the column indexes read by the cursor
 * constructor, and write stores the new row id only while mId is 0.
 */
public class DatabaseServer extends BaseDataClass 
{
	//Column projection array.
	public static final String Projection[] = new String [] 
	{
		"dbserver._id",
		"dbserver.alias", 
		"dbserver.server", 
		"dbserver.webshare", 
		"dbserver.plaform", 
		"dbserver.credentialname",
		"dbserver.authenticationtoken",
		"dbserver.isSSO"
	};
	
	private String mAlias;
	private String mServer;
	private String mName;
	private String mPlatform;
	private String mCredentialName;
	private String mAuthenticationToken;
	private boolean mIsSSO;

	/**
	 * Used to construct DatabaseServer from user interface.
	 */
	public DatabaseServer() 
	{
		super();
		// Credential name and token default to empty strings and SSO to false. Alias, server, name
		// and platform stay null until set, and getBatch writes them as they are.
		this.mCredentialName = "";
		this.mAuthenticationToken = "";
		this.mIsSSO = false;
	}
	
	/**
	 * Used to construct DatabaseServer from a data provider.
	 * @param cursor
	 * @throws Exception 
	 */
	public DatabaseServer(Cursor cursor) throws Exception 
	{
		super();
		if (cursor == null)
			throw new Exception("Cannot create databaseserver. Cursor not set.");
		if (cursor.getPosition() < 0)
			throw new Exception("Cannot create databaseserver. Cursor position not set.");
		// Indexes follow the Projection order, 0 through 7. Adding or reordering columns there
		// requires matching changes here.
		this.mId = cursor.getLong(0);
		this.mAlias = cursor.getString(1);
		this.mServer = cursor.getString(2);
		// mName is read from the webshare column and written back to webshare in getBatch.
		this.mName = cursor.getString(3);
		this.mPlatform = cursor.getString(4);
		this.mCredentialName = cursor.getString(5);
		this.mAuthenticationToken = cursor.getString(6);
		// isSSO is read as an integer, and any nonzero value counts as true.
		this.mIsSSO = cursor.getInt(7) != 0; 
	}
	
	/**
	 * Used to get a single instance of DatabaseServer.
	 * @param context
	 * @param alias
	 */
	public static DatabaseServer getDatabaseServer(Context context, String alias) throws Exception
	{
		//Initialize cursor.
		Cursor cursor = null;
		DatabaseServer dbServer = null;
    	try 
    	{
			cursor = context.getContentResolver().query(
				MaintenanceUris.CONTENT_DBSERVER_URI, 
				Projection, //projection
				"alias = ?", //selection
				new String[]{alias}, //selectionArgs 
				null);//sortOrder 
			// A count of exactly one means moveToFirst lands on the row the constructor reads.
			if (cursor != null && cursor.getCount() == 1) // Values returned.
			{
				cursor.moveToFirst();
				dbServer = new DatabaseServer(cursor);
			}
			else if (cursor == null || cursor.getCount() != 0) // Should be one and only one item with this alias.
			{
				throw new Exception("There should only exist one database of alias: '" + alias + "'. Current count: " + (cursor == null ? 0 : cursor.getCount()));
			}
    	}
    	catch (Exception ex) 
    	{
			// Rethrown, so a duplicate alias reaches the caller as an exception. The finally block
			// still closes the cursor.
			throw ex;
    	} 
    	finally 
    	{
			if (cursor != null) cursor.close();
		}
		// Null only when no row has this alias.
		return dbServer;
	}
	
	/**
	 * Used to get a single instance of DatabaseServer.
	 * @param context
	 * @param id
	 */
	public static DatabaseServer getDatabaseServer(Context context, long id) throws Exception
	{
		//Initialize cursor.
		Cursor cursor = null;
		DatabaseServer dbServer = null;
    	try 
    	{
			cursor = context.getContentResolver().query(
				MaintenanceUris.CONTENT_DBSERVER_URI, 
				Projection, //projection
				"_id = " + id, //selection
				null, //selectionArgs 
				null);//sortOrder 
			if (cursor != null && cursor.getCount() == 1) // Values returned.
			{
				cursor.moveToFirst();
				dbServer = new DatabaseServer(cursor);
			}
			else if (cursor == null || cursor.getCount() != 0) // Should be one and only one item with this id.
			{
				throw new Exception("There should only exist one database of id: '" + id + "'. Current count: " + (cursor == null ? 0 : cursor.getCount()));
			}
    	}
    	catch (Exception ex) 
    	{
			// Rethrown, so a count other than 0 or 1 reaches the caller. The cursor is closed in
			// finally either way.
			throw ex;
    	} 
    	finally 
    	{
			if (cursor != null) cursor.close();
		}
		return dbServer;
	}
	
	/**
	 * Listing all database servers is not implemented; always returns null.
	 * @param context
	 */
	public static ArrayList<DatabaseServer> getDatabaseServers(Context context)
	{
		return null;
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
	 * @return the mName
	 */
	public String getName() 
	{
		return this.mName;
	}

	/**
	 * @param name the mName to set
	 */
	public void setName(String name) 
	{
		this.mName = name;
	}

	/**
	 * @return the mPlatform
	 */
	public String getPlatform() 
	{
		return this.mPlatform;
	}

	/**
	 * @param platform the mPlatform to set
	 */
	public void setPlatform(String platform) 
	{
		this.mPlatform = platform;
	}

	/**
	 * @return the mCredentialName
	 */
	public String getCredentialName() 
	{
		return this.mCredentialName;
	}

	/**
	 * @param credentialName the mCredentialName to set
	 */
	public void setCredentialName(String credentialName) 
	{
		this.mCredentialName = credentialName;
	}

	/**
	 * @return the mAuthenticationToken
	 */
	public String getAuthenticationToken() 
	{
		return this.mAuthenticationToken;
	}

	/**
	 * @param authenticationToken the mAuthenticationToken to set
	 */
	public void setAuthenticationToken(String authenticationToken) 
	{
		this.mAuthenticationToken = authenticationToken;
	}

	/**
	 * @return the mIsSSO
	 */
	public boolean getIsSSO() 
	{
		return this.mIsSSO;
	}

	/**
	 * @param isSSO the mIsSSO to set
	 */
	public void setIsSSO(boolean isSSO) 
	{
		this.mIsSSO = isSSO;
	}

	/* (non-Javadoc)
	 * @see evremex.Android.WorkOrder.data.BaseDataClass#delete(android.content.Context)
	 */
	@Override
	public boolean delete(Context context) throws Exception 
	{
		return context.getContentResolver().delete(
				MaintenanceUris.CONTENT_DBSERVER_URI, //uri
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
		// Only one operation is queued, so results[0] belongs to the dbserver insert or update.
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
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues reference) throws Exception 
	{
		//Initialize ops list with a new one.
		this.mOpsList = new ArrayList<ContentProviderOperation>();
		//Save to dbserver table.
		ContentValues dbServer = new ContentValues();
		dbServer.put("alias", this.mAlias);
		dbServer.put("server", this.mServer);
		dbServer.put("webshare", this.mName);
		// The key is spelled plaform, matching the Projection entry. Renaming it on only one side
		// would break either reads or writes of the platform.
		dbServer.put("plaform", this.mPlatform);
		dbServer.put("credentialname", this.mCredentialName);
		dbServer.put("authenticationtoken", this.mAuthenticationToken);
		// The Boolean is stored as 1 or 0, which the cursor constructor turns back into a boolean
		// with getInt.
		dbServer.put("isSSO", this.mIsSSO);
		
		this.mOpsList.add(this.postToBatch(MaintenanceUris.CONTENT_DBSERVER_URI, dbServer, reference));
		//Return ops list.
		
		return this.mOpsList;
	}

}
