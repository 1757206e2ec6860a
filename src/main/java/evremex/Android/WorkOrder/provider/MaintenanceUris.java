/*
 * Maps content URIs under one provider authority to integer match codes and database table names.
 * Each UriMatcherIDs constant holds a code, a URI whose path is the constant's own name, and a
 * table name that may differ from that path. Two static blocks register every constant: once into
 * a UriMatcher keyed by path, once into a Hashtable keyed by code. A caller turns a Uri into a
 * code with matchUri, then resolves the table or URI from that code with getTable or getUri. All
 * state is static and filled during class initialization, so no setup call comes before use.
 */
package evremex.Android.WorkOrder.provider;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Hashtable;

public class MaintenanceUris {

	/**
	 * Host part of every content URI built here and the authority given to addURI, so matchUri
	 * only recognizes URIs that carry exactly this authority.
	 */
	public static final String AUTHORITY = "evremex.Android.WorkOrder.provider";
	
	/** Коды сопоставления URI, их URI содержимого и соответствующие таблицы */
	public enum UriMatcherIDs {
		/**
		 * Arguments are match code, URI and table name; codes must stay distinct because the
		 * matcher and UriTableMap both key on them. The matched path comes from the constant's
		 * name, not from the table, so defaultwebserver answers to path "defaultwebserver" yet
		 * resolves to table "defaultsetup", and renaming a constant changes its URI.
		 */
		assets ( 5, CONTENT_ASSET_URI, "assets" ),
		info (10, CONTENT_INFO_URI, "info"), 
		history (15, CONTENT_HISTORY_URI, "history"),
		inspectionfailedsteps (16, CONTENT_INSPECTIONFAILEDSTEPS_URI, "InspectionFailedSteps"),
		webserver (20, CONTENT_WEBSERVER_URI, "webserver"), 
		dbserver (25, CONTENT_DBSERVER_URI, "dbserver"), 
		authenticationurl (26, CONTENT_AUTHENTICATIONURL_URI, "authenticationurl"),
		defaultwebserver (30, CONTENT_DEFAULTWEBSERVER_URI, "defaultsetup"),
		defaultdatabase (35, CONTENT_DEFAULTDATABASE_URI, "defaultdatabase"),
		defaultauthurl (36, CONTENT_DEFAULTAUTHURL_URI, "defaultauthurl"),
		ictransfer (40, CONTENT_ICTRANSFER_URI, "transfers"),
		poreceive ( 50,CONTENT_PORECEIVE_URI,"receives"),
		transactiondetail (55, CONTENT_TRANSACTIONDETAIL_URI, "transactiondetail"),
		trackinginfo(56, CONTENT_TRACKINGINFO_URI, "trackinginfo"),
		itemtypeaddupc ( 60,CONTENT_ITEMTYPEADDUPC_URI,"addupc"),
		additemtype ( 70,CONTENT_ADDITEMTYPE_URI,"additemtype"),
		wocheckinout ( 80,CONTENT_WOCHECKINOUT_URI,"checkinout"),
		physicalinventory ( 90,CONTENT_PHYSICALINVENTORY_URI,"physicalinventory"),
		worklistdetail ( 95,CONTENT_WORKLISTDETAIL_URI,"worklistdetail"),
		worklistdetailupc ( 96,CONTENT_WORKLISTDETAILUPC_URI,"worklistdetailupc"),
		callcentercall ( 100,CONTENT_CALLCENTERCALL_URI, "callcentercall"),
		attachments (110, CONTENT_ATTACHMENTS_URI, "attachment"), 
		synclog ( 120,CONTENT_SYNCLOG_URL,"synclog")
				;
		
		/**
		 * Value UriMatcher.match returns for this constant's path, and the key under which
		 * UriTableMap stores the constant.
		 */
		private int mCode;
		private Uri mUri;
		private String mTable;
		
		UriMatcherIDs(int code, Uri uri, String table) {
			mCode = code;
			// The URI is rebuilt from AUTHORITY and name() instead of taken from the uri argument,
			// so assets gets AUTHORITY followed by "/assets", equal in value to CONTENT_ASSET_URI.
			mUri = Uri.parse("content://" + AUTHORITY + "/" + name());
			mTable = table;
		}
		
		public int code() {
			return mCode;
		}
	
		public String table() {
			return mTable;
		}
		
		public Uri uri() {
			return mUri;
		}

		/**
		 * Switch over the same codes that UriTableMap holds, giving the same constant as a map
		 * lookup would; any code without a case, including UriMatcher.NO_MATCH (-1), leaves result
		 * null. Example: 16 yields inspectionfailedsteps although its case sits near the end. A
		 * new constant needs its own case here as well.
		 */
		public static UriMatcherIDs getEnumFromCode(int code) {
			UriMatcherIDs result = null;
			switch ( code ) {
			case 5:
				result = assets;
				break;
			case 10:
				result = info;
				break;
			case 15:
				result = history;
				break;
			case 20:
				result = webserver;
				break;
			case 25:
				result = dbserver;
				break;		
			case 26:
				result = authenticationurl;
				break;	
			case 30:
				result = defaultwebserver;
				break;
			case 35:
				result = defaultdatabase;
				break;
		    case 36:
				result = defaultauthurl;
				break;
					
			case 40:
				result = ictransfer;
				break;
			case 50 :
				result = poreceive;
				break;
			case 55:
				result = transactiondetail;
				break;
			case 56:
				result = trackinginfo;
				break;
			case 60:
				result = itemtypeaddupc;
				break;
			case 70:
				result = additemtype;
				break;
			case 80:
				result = wocheckinout;
				break;					
			case 90:
				result = physicalinventory;
				break;
			case 95:
				result = worklistdetail;
				break;
			case 96:
				result = worklistdetailupc;
				break;
			case 100:
				result = callcentercall;
				break;
			case 110:
				result = attachments;
				break;
			case 16:
				result = inspectionfailedsteps;
				break;
			case 120:
				result = synclog;
				break;
			}
			return result;
		}

	}

	  // UriMatcher, используемый этим поставщиком
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
    		// Relies on sURIMatcher being declared and created above this block, since static
    		// initializers run in textual order. Each pattern is a single literal segment with no
    		// wildcard, so a URI whose path is exactly "worklistdetail" gets 95, while one with an
    		// extra segment such as "worklistdetail/7" gets NO_MATCH.
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.assets.name(), UriMatcherIDs.assets.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.info.name(), UriMatcherIDs.info.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.history.name(), UriMatcherIDs.history.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.webserver.name(), UriMatcherIDs.webserver.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.dbserver.name(), UriMatcherIDs.dbserver.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.defaultwebserver.name(), UriMatcherIDs.defaultwebserver.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.defaultdatabase.name(), UriMatcherIDs.defaultdatabase.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.ictransfer.name(), UriMatcherIDs.ictransfer.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.transactiondetail.name(), UriMatcherIDs.transactiondetail.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.trackinginfo.name(), UriMatcherIDs.trackinginfo.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.poreceive.name(), UriMatcherIDs.poreceive.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.itemtypeaddupc.name(), UriMatcherIDs.itemtypeaddupc.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.additemtype.name(), UriMatcherIDs.additemtype.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.wocheckinout.name(), UriMatcherIDs.wocheckinout.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.physicalinventory.name(), UriMatcherIDs.physicalinventory.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.worklistdetail.name(), UriMatcherIDs.worklistdetail.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.worklistdetailupc.name(), UriMatcherIDs.worklistdetailupc.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.callcentercall.name(), UriMatcherIDs.callcentercall.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.attachments.name(), UriMatcherIDs.attachments.code());    		
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.authenticationurl.name(), UriMatcherIDs.authenticationurl.code());    
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.defaultauthurl.name(), UriMatcherIDs.defaultauthurl.code());
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.inspectionfailedsteps.name(), UriMatcherIDs.inspectionfailedsteps.code());
    		
    		// Registration order does not matter here because every path is distinct; what matters
    		// is that each constant appears once, or its URI never matches.
    		sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.synclog.name(), UriMatcherIDs.synclog.code());
    }
    
    // URI содержимого для каждого пути
  	public final static Uri CONTENT_ASSET_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.assets.name());
  	/**
  	 * Each constant equals the corresponding enum constant's uri() in value, since both join the
  	 * same AUTHORITY and name(), so either form can be passed to matchUri.
  	 */
  	public final static Uri CONTENT_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.info.name());
  	public final static Uri CONTENT_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.history.name());
  	public final static Uri CONTENT_WEBSERVER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.webserver.name());
    public final static Uri CONTENT_DBSERVER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.dbserver.name());
    public final static Uri CONTENT_DEFAULTWEBSERVER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.defaultwebserver.name());
    public final static Uri CONTENT_DEFAULTDATABASE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.defaultdatabase.name());
    public final static Uri CONTENT_ICTRANSFER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.ictransfer.name());
    public final static Uri CONTENT_PORECEIVE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.poreceive.name());
    public final static Uri CONTENT_TRANSACTIONDETAIL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.transactiondetail.name());
    public final static Uri CONTENT_TRACKINGINFO_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.trackinginfo.name());
    public final static Uri CONTENT_ITEMTYPEADDUPC_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.itemtypeaddupc.name());
    public final static Uri CONTENT_ADDITEMTYPE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.additemtype.name());
    public final static Uri CONTENT_WOCHECKINOUT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.wocheckinout.name());
    public final static Uri CONTENT_PHYSICALINVENTORY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.physicalinventory.name());
    public final static Uri CONTENT_WORKLISTDETAIL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.worklistdetail.name());
    public final static Uri CONTENT_WORKLISTDETAILUPC_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.worklistdetailupc.name());
    public final static Uri CONTENT_CALLCENTERCALL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.callcentercall.name());
    public final static Uri CONTENT_ATTACHMENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.attachments.name());
    public final static Uri CONTENT_AUTHENTICATIONURL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.authenticationurl.name());
    public final static Uri CONTENT_DEFAULTAUTHURL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.defaultauthurl.name());
    public final static Uri CONTENT_INSPECTIONFAILEDSTEPS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.inspectionfailedsteps.name());
    public final static Uri CONTENT_SYNCLOG_URL = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.synclog.name());
    
    /**
     * Code-to-constant index used by getTable and getUri; it is filled once in the static block
     * below and not changed afterwards. Hashtable.get on a code with no entry returns null.
     */
    private static Hashtable<Integer, UriMatcherIDs> UriTableMap;
    
	/**
	 * Returns the code registered for the URI's path, or UriMatcher.NO_MATCH (-1) when the
	 * authority differs, the path is unknown or it has extra segments. The result can feed
	 * getTable(int), getUri or getEnumFromCode.
	 */
	public static int matchUri(Uri iUri) {
		return sURIMatcher.match(iUri);
	}
	
	static {
		// Must list the same constants as the matcher block above; a code the matcher can return
		// but this map lacks makes getTable(Uri) fail. Autoboxing turns each int code into the
		// Integer key.
		UriTableMap = new Hashtable<Integer, UriMatcherIDs>();
		UriTableMap.put(UriMatcherIDs.assets.code(), UriMatcherIDs.assets);
		UriTableMap.put(UriMatcherIDs.info.code(), UriMatcherIDs.info);
		UriTableMap.put(UriMatcherIDs.history.code(), UriMatcherIDs.history);
		UriTableMap.put(UriMatcherIDs.webserver.code(), UriMatcherIDs.webserver);
		UriTableMap.put(UriMatcherIDs.dbserver.code(), UriMatcherIDs.dbserver);
		UriTableMap.put(UriMatcherIDs.defaultwebserver.code(), UriMatcherIDs.defaultwebserver);
		UriTableMap.put(UriMatcherIDs.defaultdatabase.code(), UriMatcherIDs.defaultdatabase);
		UriTableMap.put(UriMatcherIDs.ictransfer.code(), UriMatcherIDs.ictransfer);
		UriTableMap.put(UriMatcherIDs.transactiondetail.code(), UriMatcherIDs.transactiondetail);
		UriTableMap.put(UriMatcherIDs.trackinginfo.code(), UriMatcherIDs.trackinginfo);
		UriTableMap.put(UriMatcherIDs.poreceive.code(), UriMatcherIDs.poreceive);
		UriTableMap.put(UriMatcherIDs.itemtypeaddupc.code(), UriMatcherIDs.itemtypeaddupc);
		UriTableMap.put(UriMatcherIDs.additemtype.code(), UriMatcherIDs.additemtype);
		UriTableMap.put(UriMatcherIDs.wocheckinout.code(), UriMatcherIDs.wocheckinout);
		UriTableMap.put(UriMatcherIDs.physicalinventory.code(), UriMatcherIDs.physicalinventory);
		UriTableMap.put(UriMatcherIDs.worklistdetail.code(), UriMatcherIDs.worklistdetail);
		UriTableMap.put(UriMatcherIDs.worklistdetailupc.code(), UriMatcherIDs.worklistdetailupc);
		UriTableMap.put(UriMatcherIDs.callcentercall.code(), UriMatcherIDs.callcentercall);
		UriTableMap.put(UriMatcherIDs.attachments.code(), UriMatcherIDs.attachments);
		UriTableMap.put(UriMatcherIDs.authenticationurl.code(), UriMatcherIDs.authenticationurl);
		UriTableMap.put(UriMatcherIDs.defaultauthurl.code(), UriMatcherIDs.defaultauthurl);
		UriTableMap.put(UriMatcherIDs.inspectionfailedsteps.code(), UriMatcherIDs.inspectionfailedsteps);
		UriTableMap.put(UriMatcherIDs.synclog.code(), UriMatcherIDs.synclog);
	}
	
	/**
	 * Resolves code to constant to table name. Example: 30 maps to defaultwebserver and returns
	 * "defaultsetup". A code with no entry, such as -1, makes get return null, and the chained
	 * table() call throws NullPointerException.
	 */
	public static String getTable(int code) {
		return UriTableMap.get(code).table();
	}
	
	/**
	 * Chains the matcher and the map in one call. Example: a URI with path "inspectionfailedsteps"
	 * matches 16 and returns "InspectionFailedSteps". An unmatched URI yields -1, which has no map
	 * entry, so the call throws NullPointerException instead of returning null.
	 */
	public static String getTable(Uri iUri) {
		return UriTableMap.get(sURIMatcher.match(iUri)).table();
	}
	
	/**
	 * Opposite direction to matchUri: code to URI, so 120 gives the URI whose path is "synclog".
	 * Like getTable(int), a code with no entry throws NullPointerException.
	 */
	public static Uri getUri(int code) {
		return UriTableMap.get(code).uri();
	}
	
}
