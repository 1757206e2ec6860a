/*
 * Stores and selects the app's connection setup: web servers, database servers and authentication
 * URLs kept through the content provider, plus which one of each is the default. autoConfigure
 * reads the query parameters of a setup link, commits general preferences, then adds or updates
 * records and makes a new record the default when its table was empty before the call. The default
 * for each kind is read from and written to the first row of its own table through a private
 * cursor helper. The setDefault methods update or insert that row, then copy the chosen record's
 * fields into SecurePreferences as the active settings. Every helper that opens a cursor closes it
 * in finally, logs failures under LOG_TAG and rethrows them.
 */
package evremex.Android.WorkOrder.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.data.configuration.WebServer;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

public class SetupUtility
{
	public static final String	LOG_TAG					= "SetupUtility";

	/**
	 * Column order matters in all three projections: index 0 is the row _id that the setDefault
	 * methods use as the update key, and index 1 is the referenced record id that the getDefault
	 * methods pass to the record lookup.
	 */
	public static final String[]	DBProjection			= { "defaultdatabase._id",
			"defaultdatabase.database_id"};
	public static final String[]	WebProjection			= { "defaultsetup._id",
			"defaultsetup.webserver_id"};
	public static final String[]	AuthenticationURLProjection = { "defaultauthurl._id",
			"defaultauthurl.authurlid"};

	/**
	 * Applies a setup link end to end. Any exception on the way is caught at the bottom and shown
	 * as an invalid-link alert, so steps that finished before the failure, such as committed
	 * preferences or records already written, stay in place.
	 */
	public static void autoConfigure(Context context, Uri uri)
    {
        try {
            //Get parameters
            String server = uri.getQueryParameter("Server");
            String webShare = uri.getQueryParameter("Webshare");
            String dbServer = uri.getQueryParameter("DBServer");
            String dbName = uri.getQueryParameter("DBName");
            String platform = uri.getQueryParameter("Platform");
            // An absent or empty Platform falls back to the db_sql string resource. ServerAlias,
            // CredentialName, AuthenticationToken and AuthenticationURL are turned into empty
            // strings rather than left null, so the later equals checks on them can't throw.
            if (platform == null || platform.length() == 0)
            {
                platform = context.getResources().getString(R.string.db_sql);
            }
            String recordNum = uri.getQueryParameter("RecordNum");
            String alias = uri.getQueryParameter("ServerAlias");
            if (alias == null)
            {
                alias = "";
            }
            String credentialName = uri.getQueryParameter("CredentialName");
            if (credentialName == null)
            {
                credentialName = "";
            }
            String authenticationToken = uri.getQueryParameter("AuthenticationToken");
            if (authenticationToken == null)
            {
                authenticationToken = "";
            }
			String authenticationURLString = uri.getQueryParameter("AuthenticationURL");
			if (authenticationURLString == null)
			{
				authenticationURLString = "";
			}

            // RecordNum is parsed right after the editor is created; a missing or non-numeric
            // value throws NumberFormatException before anything is committed, which ends in the
            // invalid-link alert.
            SecurePreferences prefs = new SecurePreferences(context);
            SecurePreferences.Editor editor = prefs.edit();

			/*
			 * Set number of records to return
			 */
            int records = Integer.parseInt(recordNum);
            editor.putInt("Records", records);
            editor.putString("Storage", "Phone Memory");
            editor.putBoolean("SetupConverted", true);
            // Committed before any record is written, so these preferences persist even if a later
            // step throws.
            editor.commit();

			/*
			 * Get current count of web servers and databases.
			 * If there are none, then the record that is being added will be set to the default server or database.
			 */
            boolean mNoDefaultWebServers = getWebServersCount(context) == 0;
            // All three counts are taken before any insert. Counted after the inserts they could
            // never be zero once this call added a record, and the new record would never become
            // the default.
            boolean mNoDefaultDatabases = getDatabasesCount(context) == 0;
			boolean mNoDefaultAuthURLs = getAuthenticationURLsCount(context) == 0;

			/*
			 * Add the web server only if server and web share are unique and no web server uses the alias.
			 */
            WebServer webServer = null;
            // curID 0 means the _id <> 0 clause excludes only a row whose id is 0, so any stored
            // row with the same server and webshare blocks the insert. In that case, or when a web
            // server already has the alias, webServer stays null and no default is set below.
            if (   isWebServerUnique(context, 0, server, webShare)
                && WebServer.getWebServer(context, alias) == null)
            {
                webServer = new WebServer();
                // An empty alias gets the first free generated name, e.g. ws0 when no web servers
                // are stored, or ws2 when ws0 and ws1 are taken.
                webServer.setAlias(alias.equals("") ? getNextWebServerAlias(context) : alias);
                webServer.setServer(server);
                webServer.setWebShare(webShare);
                webServer.write(context);
            }

			/*
			 * Add the database only if server, name, and platform are unique and no database uses the alias.
			 * A database already stored under the alias gets its credentials updated.
			 */
            DatabaseServer databaseServer = DatabaseServer.getDatabaseServer(context, alias);
            // The alias lookup runs first. A record found under the alias takes the else branch,
            // where only its SSO flag and credentials are refreshed and its server, name and
            // platform stay as stored. If no record has the alias and the uniqueness check fails,
            // nothing is written and databaseServer stays null.
            if (   isDatabaseUnique(context, 0, dbServer, dbName, platform)
                && databaseServer == null)
            {
                databaseServer = new DatabaseServer();
                // Same probe as for web servers with the db prefix, e.g. db0 when no databases are
                // stored.
                databaseServer.setAlias(alias.equals("") ? getNextDatabaseAlias(context) : alias);
                databaseServer.setServer(dbServer);
                databaseServer.setName(dbName);
                databaseServer.setPlatform(platform);
                //If the credentials token is empty set SSO to false
                if(authenticationToken == null || authenticationToken.equals(""))
                {
                    databaseServer.setIsSSO(false);
                }
                else
                {
                    databaseServer.setIsSSO(true);
                }
                databaseServer.setCredentialName(credentialName);
                databaseServer.setAuthenticationToken(authenticationToken);
                databaseServer.write(context);
            }
            else if (databaseServer != null) {
                //If the credentials token is empty set SSO to false
                if(authenticationToken == null || authenticationToken.equals(""))
                {
                    databaseServer.setIsSSO(false);
                }
                else
                {
                    databaseServer.setIsSSO(true);
                }
                databaseServer.setCredentialName(credentialName);
                databaseServer.setAuthenticationToken(authenticationToken);
                databaseServer.write(context);
            }

			/*
			 * Check if authentication URL is unique - if it is then add it.
			 */
			AuthenticationURL authenticationURL = AuthenticationURL.getAuthenticationURL(context, authenticationURLString);
			// The lookup by URL runs even for an empty string. A record is added only for a
			// non-empty URL that no stored row already has. Otherwise authenticationURL keeps
			// whatever the lookup returned, which can be an existing record.
			if(! Common.isEmpty(authenticationURLString))
			{
				if(isAuthenticationURLUnique(context, 0, authenticationURLString) && authenticationURL == null)
				{
					authenticationURL = new AuthenticationURL();
					authenticationURL.setURL(authenticationURLString);
					authenticationURL.write(context);
				}
			}

			/*
			 * Set default web server if this is this first record for this entity
			 */
			if (mNoDefaultWebServers && webServer != null)
			{
				// webServer is non-null here only if it was created in this call, and this branch
				// runs only if the web server table had no rows at the start.
				SetupUtility.setDefaultWebServer(context, webServer.getId());
			}

			/*
			 * Set default database if this is this first record for this entity
			 */
			if (mNoDefaultDatabases && databaseServer != null)
			{
				// Unlike the web server, databaseServer may be a record found by alias and updated
				// above. It becomes the default only if the database table was empty at the start.
				SetupUtility.setDefaultDBServer(context, databaseServer.getId());
			}

			/*
			 * Set default authentication URL if this is this first record for this entity
			 */
			if (mNoDefaultAuthURLs && authenticationURL != null)
			{
				SetupUtility.setDefaultAuthenticationURL(context, authenticationURL.getId());
			}
		}
		catch (Exception e)
		{
			// uri is dereferenced at the start of the try, so a null uri also lands here; the
			// alert then gets an empty message.
			String msg = uri != null ? uri.toString() : "";
			Common.getSimpleAlertDialog(context, context.getString(R.string.invalid_link), msg).show();
		}
	}

	/**
	 * @param context
	 * @return Returns a cursor containing the default database information.  The ID and database_id are included in the result.
	 */
	private static Cursor getDefaultDatabaseCursor(Context context)
	{
		// Unfiltered, unsorted query of the default-database table. Callers use only the first row
		// and are responsible for closing the cursor.
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = MaintenanceUris.CONTENT_DEFAULTDATABASE_URI;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = contentResolver.query(uri, DBProjection, selection, selectionArgs, sortOrder);
		return cursor;
	}

	/**
	 * @param context
	 * @return Returns a cursor containing the default web server information.  The ID and webserver_id are included in the result.
	 */
	private static Cursor getDefaultWebServerCursor(Context context)
	{
		// Same pattern for the default web server table; the caller owns and closes the returned
		// cursor.
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = MaintenanceUris.CONTENT_DEFAULTWEBSERVER_URI;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = contentResolver.query(uri, WebProjection, selection, selectionArgs, sortOrder);
		return cursor;
	}

	/**
	 * @param context
	 * @return Returns a cursor containing the default authentication url information.  The ID and authurlid are included in the result.
	 */
	private static Cursor getDefaultAuthenticationURLCursor(Context context)
	{
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = MaintenanceUris.CONTENT_DEFAULTAUTHURL_URI;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = contentResolver.query(uri, AuthenticationURLProjection, selection, selectionArgs, sortOrder);
		return cursor;
	}

	/**
	 *
	 * @param context
	 * @return Returns the default database record based on setup default database table
	 */
	public static DatabaseServer getDefaultDBServer(Context context) throws Exception
	{
		DatabaseServer server = null;
		Cursor cursor = null;

		try
		{
			cursor = getDefaultDatabaseCursor(context);

			// Column 1 is database_id from DBProjection. No row means no default has been set, and
			// null is returned.
			if (cursor != null && cursor.moveToFirst())
			{
				server = DatabaseServer.getDatabaseServer(context, cursor.getLong(1));
			}
		}
		catch (Exception e)
		{
			// String.valueOf turns a null message into the text null so the log call always gets a
			// string. Rethrowing lets the caller see the original failure.
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return server;
	}

	/**
	 * Sets the default database
	 * @param context
	 * @param databaseId
	 */
	public static void setDefaultDBServer(Context context, long databaseId) throws Exception
	{
		Cursor cursor = null;

		try
		{
			cursor = getDefaultDatabaseCursor(context);

			ContentValues values = new ContentValues();
			values.put("database_id", databaseId);

			// An existing default row is updated by its _id, taken from column 0; otherwise a row
			// is inserted. Repeated calls therefore rewrite the first row instead of adding rows.
			if (cursor != null && cursor.moveToFirst())
			{
				context.getContentResolver().update( MaintenanceUris.CONTENT_DEFAULTDATABASE_URI,
						values,
						"_id = " + cursor.getLong(0),
						null);
			}
			else
			{
				context.getContentResolver().insert(MaintenanceUris.CONTENT_DEFAULTDATABASE_URI, values);
			}

			// The record is re-read by id, so the preference values come from storage rather than
			// from the caller. The default row is already written at this point, so a failure from
			// here on leaves the row changed but the preferences unchanged.
			DatabaseServer defaultDB = DatabaseServer.getDatabaseServer(context, databaseId);

			/*
			 * Set the overall setting to the value
			 */
			SecurePreferences prefs = new SecurePreferences(context);
            SecurePreferences.Editor editor = prefs.edit();
            editor.putString("Alias", defaultDB.getAlias());
			editor.putString("DBServer", defaultDB.getServer());
			editor.putString("DBName", defaultDB.getName());
			editor.putString("Platform", defaultDB.getPlatform());
			editor.putString("CredentialName", defaultDB.getCredentialName());
            editor.commit();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * @param context
	 * @return Returns the default web server record based on setup default web server table
	 */
	public static WebServer getDefaultWebServer(Context context) throws Exception
	{
		WebServer server = null;
		Cursor cursor = null;

		try
		{
			cursor = getDefaultWebServerCursor(context);

			// Column 1 is webserver_id from WebProjection; an empty table gives null.
			if (cursor != null && cursor.moveToFirst())
			{
				server = WebServer.getWebServer(context, cursor.getLong(1));
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return server;
	}

	/**
	 * Sets the default web server
	 * @param context
	 * @param webServerId
	 */
	public static void setDefaultWebServer(Context context, long webServerId) throws Exception
	{
		Cursor cursor = null;

		try
		{
			cursor = getDefaultWebServerCursor(context);

			ContentValues values = new ContentValues();
			values.put("webserver_id", webServerId);

			// Update-or-insert on the single default row, the same way as setDefaultDBServer.
			if (cursor != null && cursor.moveToFirst())
			{
				context.getContentResolver().update( MaintenanceUris.CONTENT_DEFAULTWEBSERVER_URI,
						values,
						"_id = " + cursor.getLong(0),
						null);
			}
			else
			{
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("webserver_id", webServerId);
				context.getContentResolver().insert(MaintenanceUris.CONTENT_DEFAULTWEBSERVER_URI, contentvalues);
			}

			WebServer webServer = WebServer.getWebServer(context, webServerId);
			String wsURL;

			// Servers given with an explicit http:// or https:// prefix keep it; all others are reached over https
			if(webServer.getServer().startsWith("http://") || webServer.getServer().startsWith("https://"))
			{
				wsURL = String.format(Locale.US, "%s/%s/pages/WOMobileWebService.aspx", webServer.getServer(), webServer.getWebShare());
			}
			else
			{
				wsURL = String.format(Locale.US, "https://%s/%s/pages/WOMobileWebService.aspx", webServer.getServer(), webServer.getWebShare());
			}

			/*
			 * Set the overall setting to the value
			 */
			SecurePreferences prefs = new SecurePreferences(context);
            SecurePreferences.Editor editor = prefs.edit();
            // Server, webshare and the derived service URL are committed together, so readers of
            // the preferences see one consistent web server.
            editor.putString("Server", webServer.getServer());
            editor.putString("Webshare", webServer.getWebShare());
            editor.putString("WSUrl", wsURL);
            editor.commit();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * @param context
	 * @return Returns the default authentication url record based on setup default authenticationURL table
	 */
	public static AuthenticationURL getDefaultAuthenticationURL(Context context) throws Exception
	{
		AuthenticationURL authenticationURL = null;
		Cursor cursor = null;

		try
		{
			cursor = getDefaultAuthenticationURLCursor(context);

			// Column 1 is authurlid from AuthenticationURLProjection; no default row gives null.
			if (cursor != null && cursor.moveToFirst())
			{
				authenticationURL = AuthenticationURL.getAuthenticationURL(context, cursor.getLong(1));
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return authenticationURL;
	}

	/**
	 * Sets the default authentication url
	 * @param context
	 * @param authURL
	 */
	public static void setDefaultAuthenticationURL(Context context, long authURL) throws Exception
	{
		Cursor cursor = null;

		try
		{
			cursor = getDefaultAuthenticationURLCursor(context);

			ContentValues values = new ContentValues();
			values.put("authurlid", authURL);

			// Update-or-insert on the single default row, keyed by the _id in column 0.
			if (cursor != null && cursor.moveToFirst())
			{
				context.getContentResolver().update( MaintenanceUris.CONTENT_DEFAULTAUTHURL_URI,
						values,
						"_id = " + cursor.getLong(0),
						null);
			}
			else
			{
				context.getContentResolver().insert(MaintenanceUris.CONTENT_DEFAULTAUTHURL_URI, values);
			}

			// Only the URL text of the chosen record is copied into the preferences.
			AuthenticationURL authenticationURL = AuthenticationURL.getAuthenticationURL(context, authURL);

			/*
			 * Set the overall setting to the value
			 */
			SecurePreferences prefs = new SecurePreferences(context);
            SecurePreferences.Editor editor = prefs.edit();
            editor.putString("AuthenticationURL", authenticationURL.getURL());
            editor.commit();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public static int getWebServersCount(Context context) throws Exception
	{
		// Counts by fetching every row with the full projection. A null cursor counts as zero, and
		// any query failure is logged and rethrown.
		int rc = 0;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_WEBSERVER_URI, WebServer.Projection, null, null, null);
			if (cursor != null)
				rc = cursor.getCount();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return rc;
	}

	public static int getDatabasesCount(Context context) throws Exception
	{
		// Same counting approach over the database table.
		int rc = 0;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_DBSERVER_URI, DatabaseServer.Projection, null, null, null);
			if (cursor != null)
				rc = cursor.getCount();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return rc;
	}

	public static int getAuthenticationURLsCount(Context context) throws Exception
	{
		// Same counting approach over the authentication URL table.
		int rc = 0;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, AuthenticationURL.Projection, null, null, null);
			if (cursor != null)
				rc = cursor.getCount();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return rc;
	}

	public static WebServer getFirstWebServer(Context context) throws Exception
	{
		// Returns the first row in provider order, since no sort order is given, or null when the
		// table is empty.
		WebServer ws = null;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_WEBSERVER_URI, WebServer.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				ws = new WebServer(cursor);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return ws;
	}

	public static DatabaseServer getFirstDatabase(Context context) throws Exception
	{
		// Same first-row rule for databases; null when none are stored.
		DatabaseServer db = null;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_DBSERVER_URI, DatabaseServer.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				db = new DatabaseServer(cursor);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return db;
	}

	public static AuthenticationURL getFirstAuthenticationURL(Context context) throws Exception
	{
		// Same first-row rule for authentication URLs; null when none are stored.
		AuthenticationURL authURL = null;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, AuthenticationURL.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
            	authURL = new AuthenticationURL(cursor);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return authURL;
	}

	public static ArrayList<String> getDatabaseAliases(Context context) throws Exception
	{
		// Collects column 1 of every row, which getNextDatabaseAlias compares against generated
		// names. An empty table gives an empty list, never null.
		ArrayList<String> aliases = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_DBSERVER_URI, DatabaseServer.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				do
				{
					aliases.add(cursor.getString(1));
				} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return aliases;
	}

	public static ArrayList<String> getWebServerAliases(Context context) throws Exception
	{
		// Column 1 of every web server row, used by getNextWebServerAlias as the set of taken
		// names.
		ArrayList<String> aliases = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_WEBSERVER_URI, WebServer.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				do
				{
					aliases.add(cursor.getString(1));
				} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return aliases;
	}

	public static ArrayList<String> getAuthenticationURLs(Context context) throws Exception
	{
		// Column 1 of each authentication URL row, one entry per stored row in provider order.
		ArrayList<String> urls = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI, AuthenticationURL.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				do
				{
					urls.add(cursor.getString(1));
				} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return urls;
	}

	public static ArrayList<String> getAdvancedSecurityDBAliases(Context context) throws Exception
	{
		ArrayList<String> aliases = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			// Keeps only databases whose credentialname is present and non-empty. The empty string
			// is bound as a parameter rather than written into the clause.
			cursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_DBSERVER_URI,
					DatabaseServer.Projection,
					"credentialname IS NOT NULL AND credentialname != ?",
					new String[] { "" }, null);

			if (cursor != null && cursor.moveToFirst())
				do
				{
					aliases.add(cursor.getString(1));
				} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return aliases;
	}

	public static String getNextDatabaseAlias(Context context) throws Exception
	{
		String rc = "";
		try
		{
			// Linear probe: tries db0, db1 and so on and returns the first name not in the list.
			// With db0 and db2 stored it returns db1, so gaps are reused.
			ArrayList<String> aliases = getDatabaseAliases(context);

			int dbcnt = 0;
			rc = "db" + dbcnt;
			while (aliases.contains(rc))
			{
				dbcnt++;
				rc = "db" + dbcnt;
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		return rc;
	}

	public static String getNextWebServerAlias(Context context) throws Exception
	{
		String rc = "";
		try
		{
			ArrayList<String> aliases = getWebServerAliases(context);

			// Same probe with the ws prefix, e.g. ws0 and ws1 stored gives ws2.
			int wscnt = 0;
			rc = "ws" + wscnt;
			while (aliases.contains(rc))
			{
				wscnt++;
				rc = "ws" + wscnt;
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		return rc;
	}

	public static ArrayList<WebServer> getWebServers(Context context) throws Exception
	{
		ArrayList<WebServer> webservers = new ArrayList<WebServer>();
		Cursor cursor = null;
		try
		{
			// Builds one WebServer per row, with the cursor positioned on that row. An empty table
			// gives an empty list.
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_WEBSERVER_URI, WebServer.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				do
				{
					webservers.add(new WebServer(cursor));
				} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return webservers;
	}

	public static boolean isWebServerUnique(Context context, long curID, String server, String webShare) throws Exception
	{
		Cursor cursor = null;
		try
		{
			// The row with curID is excluded, so an existing entry doesn't clash with its own
			// values; autoConfigure passes 0 for a new entry. Server and webShare are bound to the
			// two placeholders in that order.
			cursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_WEBSERVER_URI,
					WebServer.Projection,
					"_id <> "
							+ curID

							+ " AND server = ?"
							+ " AND webshare = ?",
					new String[] { server, webShare }, null);
			// Any other matching row makes the pair non-unique, and a null cursor counts as
			// unique. The finally block still closes the cursor after the return value is
			// computed.
			if (cursor != null && cursor.getCount() > 0)
				return false;
			else
				return true;
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public static ArrayList<DatabaseServer> getDatabases(Context context) throws Exception
	{
		ArrayList<DatabaseServer> databases = new ArrayList<DatabaseServer>();
		Cursor cursor = null;
		try
		{
			// One DatabaseServer per row; an empty table gives an empty list.
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_DBSERVER_URI, DatabaseServer.Projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				do
				{
					databases.add(new DatabaseServer(cursor));
				} while (cursor.moveToNext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return databases;
	}

	public static boolean isDatabaseUnique(Context context, long curID, String server, String name, String platform) throws Exception {
		Cursor cursor = null;
		try {
			// Same pattern as isWebServerUnique. Server, name and platform are bound in that order
			// to the three placeholders, and the row with curID is excluded.
			cursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_DBSERVER_URI,
					DatabaseServer.Projection,
					"_id <> "
							+ curID

							+ " AND server = ?"
							+ " AND webshare = ?"
							+ " AND plaform = ?",
					new String[] { server, name, platform }, null);

			return !(cursor != null && cursor.getCount() > 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public static boolean isAuthenticationURLUnique(Context context, long curID, String authURL) throws Exception
	{
		Cursor cursor = null;
		try
		{
			// Exact match on the url column, excluding the row with curID. A null cursor counts as
			// unique.
			cursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI,
					AuthenticationURL.Projection,
					"_id <> " + curID + " AND url = ?",
					new String[] { authURL }, null);

			return !(cursor != null && cursor.getCount() > 0);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
}
