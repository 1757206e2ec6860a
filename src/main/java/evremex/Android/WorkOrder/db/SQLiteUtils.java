/*
 * Shared helpers for the content provider layer: single-row id lookups, id allocation for rows
 * created on the device, conversion between date strings and stored millisecond values, and SQL
 * fragment building. Each lookup formats its values into a where string and queries through the
 * ContentResolver. It returns 0 when no row matches, throws when more than one does, and closes
 * the cursor in every case. The date helpers share one convention: -1 stands for a null value and
 * 0 for an empty string, and the formatting methods map both back the same way.
 */
package evremex.Android.WorkOrder.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

public class SQLiteUtils {

	/**
	 * Starts at -1 so that the first incrementBatchPointer after a reset gives 0; the field is
	 * static, so every caller in the process shares one value.
	 */
	private static int mBatchPointer = -1;

	/**
	 * Returns the _id of the single row whose field equals value, or 0 when none does. The value
	 * is written as a quoted literal, so field code and 42 give code = '42'. When field is null or
	 * value is 0, no filter is applied: the query covers the whole table and throws as soon as it
	 * holds more than one row.
	 */
	public static long getClientIdByCode(final Context context, final Uri uri, final String field, final long value) throws Exception{
		Cursor cursor = null;
		try{
			final String[] projection = new String[]{"_id"};
			String where = null;
			if(field != null && value != 0)
				where = String.format(Locale.US, "%s = '%s'", field, value);
			cursor = context.getContentResolver().query(uri, projection, where, null, null);
			if (cursor.getCount() < 1) {  // if it doesn't exist in db
				return 0;
			}
			else if (cursor.getCount() > 1) {
				throw new Exception("Cannot have more than 1 row for each unique code"); 
			}
			else {
				cursor.moveToFirst();
				return cursor.getLong(0);
			}
		}
		catch (Exception ex) {
			// Only rethrows; the finally block still closes the cursor.
			throw ex;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}	
	}

	// Gets an ID below the current minimum (new items have negative IDs)
	public static long getMinimumNewID(final Context context, final Uri uri, final String IDColumn) throws Exception{
		Cursor cursor = null;
		try{
			// The min aggregate yields a single row, so the more-than-one branch below is not
			// reached for this query.
			final String[] projection = new String[]{String.format(Locale.US, "min(%s)", IDColumn)};
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor.getCount() < 1) {  // if it doesn't exist in db
				return 0;
			}
			else if (cursor.getCount() > 1) {
				throw new Exception("Cannot have more than 1 row for each unique code"); 
			}
			else {
				cursor.moveToFirst();
				long min = cursor.getLong(0);
				// Keeps new ids negative and below every id already present: a minimum of 5 gives
				// -1, a minimum of 0 gives -1, and a minimum of -3 gives -4.
				if(min > 0)
					return -1;
				return --min;
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}	
	}

	// Looks up an info row by name under an asset or a work order (history) record
	public static long getInfoIdByAsset(Context context, String name, long assetId) throws Exception {
		return getInfoId(context, name, "asset_id", assetId);
	}

	/**
	 * Same lookup, keyed by history_id instead of asset_id.
	 */
	public static long getInfoIdByHistory(Context context, String name, long workorderId) throws Exception {
		return getInfoId(context, name, "history_id", workorderId);
	}


	/**
	 * The row must match both the parent id column and the name. The column name is inserted as
	 * is, and only the two fixed names above reach this private method.
	 */
	private  static long getInfoId(Context context, String name, String parentTableID, long parentID) throws Exception {
		Cursor cursor = null;
		try{
			final String[] projection = new String[]{"_id"};
			// Escape quotes so the name cannot break out of the SQL literal
			final String safeName = name == null ? null : name.replace("'", "''");
			// With history_id, 12 and O'Ring this builds history_id = 12 and name = 'O''Ring'; a
			// null name becomes the literal text 'null'.
			final String where = String.format(Locale.US, "%s = %d and %s = '%s'", parentTableID, parentID, "name", safeName);
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INFO_URI, projection, where, null, null);
			if (cursor.getCount() < 1) {  // if it doesn't exist in db
				return 0;
			}
			else if (cursor.getCount() > 1) {
				throw new Exception("Cannot have more than 1 row for each unique code"); 
			}
			else {
				cursor.moveToFirst();
				return cursor.getLong(0);
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}	
	}

	
	/**
	 * Finds the local row for a server history record: asset_id, serverid and type must all match,
	 * so the same server id under another asset or type is a different row.
	 */
	public static long getHistoryId(Context context, int historyType, long historyId, long assetId) throws Exception {
		Cursor cursor = null;
		try{
			final String[] projection = new String[]{"_id"};
			final String where = String.format(Locale.US, "%s = %d and %s = %d and %s = %d ", "asset_id", assetId, "serverid", historyId, "type", historyType);
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_HISTORY_URI, projection, where, null, null);
			if (cursor.getCount() < 1) {  // if it doesn't exist in db
				return 0;
			}
			else if (cursor.getCount() > 1) {
				throw new Exception("Cannot have more than 1 row for each unique code"); 
			}
			else {
				cursor.moveToFirst();
				return cursor.getLong(0);
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Finds a failed inspection step under one history row by its step text, with the same
	 * outcomes as the other lookups: 0, one id, or an exception.
	 */
	public static long getInspectionFailedStepId(Context context, long historyId, String step) throws Exception {
		Cursor cursor = null;
		try{
			final String[] projection = new String[]{"_id"};
			// Escape quotes so the step cannot break out of the SQL literal
			final String safeStep = step == null ? null : step.replace("'", "''");
			final String where = String.format(Locale.US, "%s = %d and %s = '%s' ", "history_id", historyId, "step", safeStep);
			cursor = context.getContentResolver().query(MaintenanceUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, projection, where, null, null);
			if (cursor.getCount() < 1) {  // if it doesn't exist in db
				return 0;
			}
			else if (cursor.getCount() > 1) {
				throw new Exception("Cannot have more than 1 row for each unique step and history id");
			}
			else {
				cursor.moveToFirst();
				return cursor.getLong(0);
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Stores a Date as epoch milliseconds, with -1 standing for null.
	 */
	public static long toSQLiteCompatibleDate(Date date) {
		if(date == null)
			return -1;
		return date.getTime();
	}

    /**
     * Parses with Global.ServerTimeFormat. Null gives -1 and an empty string gives 0, which
     * toFormattedTime later turns back into an empty string. Text the format cannot read raises
     * ParseException.
     */
    public static long toSQLiteCompatibleTimeFromString(String timeString) throws ParseException {
    	if(timeString == null)
    		return -1;
    	if(timeString.equals(""))
    		return 0;
        
    	Date d = Global.ServerTimeFormat().parse(timeString); 
    	if(d ==  null)
        	return -1;
        return d.getTime();
    }
	
    /**
     * Same rules as above, using a format supplied by the caller.
     */
    public static long toSQLiteCompatibleTimeFromString(String timeString, DateFormat format) throws ParseException {
    	if(timeString == null)
    		return -1;
    	if(timeString.equals(""))
    		return 0;
    	
    	Date d = format.parse(timeString);
    	if(d ==  null)
        	return -1;
        return d.getTime();
    }
    
    /**
     * Date counterpart using Global.ServerDateFormat, with the same -1 and 0 markers.
     */
    public static long toSQLiteCompatibleDateFromString(String dateString) throws ParseException {
    	if(dateString == null)
    		return -1;
    	if(dateString.equals(""))
    		return 0;
        
    	Date d = Global.ServerDateFormat().parse(dateString);
    	if(d ==  null)
        	return -1;
        return d.getTime();
    }

    public static long toSQLiteCompatibleDateFromString(String dateString, DateFormat format) throws ParseException {
    	if(dateString == null)
    		return -1;
    	if(dateString.equals(""))
    		return 0;
    	
    	Date d = format.parse(dateString);
    	if(d ==  null)
        	return -1;
        return d.getTime();
    }
    
    /**
     * Any negative value reads as absent, so -1 returns null.
     */
    public static Date toDate(long SQLiteDate) {
    	if(SQLiteDate < 0)
    		return null;
    	return new Date(SQLiteDate);
    }
    
    public static String toFormattedDate(long SQLiteDate) {
    	return toFormattedDate(SQLiteDate, Global.ServerDateFormat());
    }
    
    /**
     * Reverses the string converters: 0 gives "" and a negative value gives null. For example, the
     * -1 stored for a null string comes back as null.
     */
    public static String toFormattedDate(long SQLiteDate, DateFormat format) {
    	if(SQLiteDate == 0)
    		return "";
    	Date d = toDate(SQLiteDate);
    	if(d == null)
    		return null;
    	return format.format(d);
    }
    
    public static String toFormattedTime(long SQLiteDate, DateFormat format) {
    	if(SQLiteDate == 0)
    		return "";
    	Date d = toDate(SQLiteDate);
    	if(d == null)
    		return null;
    	return format.format(d);
    }
    
    
    /**
     * Same mapping, formatted with Global.ServerDateTimeFormat.
     */
    public static String toFormattedDateTime(long SQLiteDate) {
    	if(SQLiteDate == 0)
    		return "";
    	Date d = toDate(SQLiteDate);
    	if(d == null)
    		return null;
    	return Global.ServerDateTimeFormat().format(d);
    }

    /**
     * Only a case-insensitive "yes" is true; null, "no" or any other text is false.
     */
    public static boolean checkYesNoString(String yesNo) {
    	if(yesNo == null)
    		return false;
    	if(yesNo.equalsIgnoreCase("yes"))
    		return true;
    	return false;
    	
    }
    
    /**
     * Callers reset before a batch and increment once per item; getBatchPointer returns -1 until
     * the first increment.
     */
    public static void resetBatchPointer() {
    	mBatchPointer = -1;
    }
    
    public static void incrementBatchPointer() {
    	mBatchPointer++;
    }
    
    public static int getBatchPointer() {
    	return mBatchPointer;
    }
    
    /**
     * Builds an in or not in clause to append to a where string. For _id, true, [3, 7] and addAnd
     * true, the result is " and _id in (3,7)". A null or empty list gives "", so a caller can
     * append the result without checking.
     */
    public static String getIDListClause(String column, boolean in, ArrayList<Long> ids, boolean addAnd) {
    	String retVal = "";
    	if(ids == null || ids.size() == 0)
    		return retVal;
    	StringBuffer sb = new StringBuffer();
    	if(addAnd)
    		sb.append(" and ");
    	sb.append(column);
    	if(in)
    		sb.append(" in (");
    	else
    		sb.append(" not in (");
    	sb.append(ids.get(0));
    	for(int i = 1; i < ids.size(); i++) {
    		sb.append(",");
    		sb.append(ids.get(i));
    	}
    	sb.append(")");
    	retVal = sb.toString();
    	return retVal;
    	
    }

    /**
     * Same clause built from an Enumeration, which this consumes: no elements are left afterwards,
     * so it cannot be reused for a second clause.
     */
    public static String getIDListClause(String column, boolean in, Enumeration<Long> ids, boolean addAnd) {
    	String retVal = "";
    	if(ids == null || !ids.hasMoreElements())
    		return retVal;
    	StringBuffer sb = new StringBuffer();
    	if(addAnd)
    		sb.append(" and ");
    	
    	sb.append(column);
    	if(in)
    		sb.append(" in (");
    	else
    		sb.append(" not in (");
    	
    	// The first element is written before the loop so that commas appear only between values.
    	sb.append(ids.nextElement());
    	while(ids.hasMoreElements()) {
    		sb.append(",");
        	sb.append(ids.nextElement());
    	}
    	sb.append(")");
    	retVal = sb.toString();
    	return retVal;
    	
    }
       
}
