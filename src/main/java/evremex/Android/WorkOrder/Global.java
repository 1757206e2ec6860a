/*
 * Holds process-wide static state for the work order app: connection settings, per-user folder
 * paths, the parsed setup data, the work order cache, sync counters and pinned certificate keys.
 * initGlobalDataStructure has to run first; it stores the login values, reads the package version,
 * creates the per-database, per-user folder tree under internal or external storage, builds the
 * cache and sets alarms. Until then the path accessors return empty strings, and
 * clearGlobalDataStructure blanks the credentials, setup and cache again. Setup lookups are parsed
 * lazily with SAX from WOSetup.xml in the assigned folder. The unit and building lookup helpers
 * fetch their lists on a background task and show them in a lookup dialog, using a web service
 * when the stored service version is high enough and the device is online, and the setup file
 * otherwise.
 */
package evremex.Android.WorkOrder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.alarm.AlarmUtility;
import evremex.Android.WorkOrder.data.WorkOrderTable;
import evremex.Android.WorkOrder.data.setup.BuildingLookup;
import evremex.Android.WorkOrder.data.setup.Unit;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.handler.WorkOrderSetupHandler;
import evremex.Android.WorkOrder.service.WorkOrderSyncService;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderBuildingAddressWS;
import evremex.Android.WorkOrder.webservice.WorkOrderUnitAddressWS;

public class Global {

    /**
     * Tag used when the lookup tasks below log an exception.
     */
    private static final String LOG_TAG = "Global";

    /**
     * The PREFS_ constants are keys into stored preferences; the lookup helpers below, for
     * example, read PREFS_WS_VERSION through SecurePreferences.
     */
    public static final String PREFS_NAME = "WorkOrderConfig";
    public static final String PREFS_URL = "WSUrl";
    public static final String PREFS_SERVER = "Server";
    public static final String PREFS_SERVER_ALIAS = "ServerAlias";
    public static final String PREFS_USER = "Username";
    public static final String PREFS_PW = "Password";
    public static final String PREFS_ENCRYPT_USER = "EncryptedUser";
    public static final String PREFS_ENCRYPT_PW = "EncryptedPassword";
    public static final String PREFS_DBSERVER = "DBServer";
    public static final String PREFS_DBNAME = "DBName";
    public static final String PREFS_PLATFORM = "Platform";
    public static final String PREFS_STORAGE = "Storage";
    public static final String PREFS_RECORDS = "Records";
    public static final String PREFS_RECORD_NUM = "RecordNum";
    public static final String PREFS_AUTO_SYNC = "AutoSyncInterval";
    public static final String PREFS_MAPMODE = "MapMode";
    public static final String PREFS_DISTANCE_TYPE = "DistanceType";
    public static final String PREFS_DEVICE_ID = "DeviceID";
    public static final String PREFS_SORT_BY = "SortBy";
    public static final String PREFS_SORT_BY_ORDER = "SortByOrder";
    public static final String PREFS_WEBSHARE = "Webshare";
    public static final String PREFS_WS_VERSION = "WebserviceVersion";
    public static final String PREFS_TENANT_NAME = "TenantName";
    public static final String PREFS_SETUP_CONVERTED = "SetupConverted";
    public static final String PREFS_AUTOLOGIN = "AutoLogin";
    public static final String PREFS_LASTCOMPLETEDPURGEDATE = "LastCompletedPurgeDate";
    public static final String PREFS_CACHED_INV_LOCATION = "InvLoc";
    public static final String PREFS_ID_TOKEN = "IdToken";
    public static final String PREFS_USE_YARDICLOUD = "UseEvremexCloud";
    public static final String PREFS_AUTHENTICATION_URL = "AuthenticationURL";
    public static final String PREFS_AUTHENTICATION_TOKEN = "AuthenticationToken";
    public static final String PREFS_ACCESS_USERNAME = "AccessUserName";
    public static final String PREFS_ACCESS_DOMAIN = "AccessDomain";
    public static final String PREFS_ACCESS_DBNAME = "AccessDBName";
    public static final String PREFS_ACCESS_ALIAS = "AccessAlias";
    public static final String PREFS_ACCESS_TOKEN = "AccessToken";
    public static final String PREFS_CREDENTIAL_NAME = "CredentialName";
    public static final String PREFS_ALIAS = "Alias";
    public static final String PREFS_BASE64_UPDATES = "Base64Updates";

    // these constants are for the wo alarm process
    public static final String PREFS_ALARM_ENABLED = "AlarmEnabled";
    public static final String PREFS_ALARM_MINUTES_BEFORE = "AlarmMinutesBefore";
    public static final String PREFS_ALARM_USER_PROFILE = "AlarmUserProfile";
    public static final String PREFS_ALARM_WO_KEYS = "AlarmWOKeys";
    public static final String PREFS_DISABLE_UNASSIGNED_WO_NOTIFICATION = "DisableUnassignedWONotification";

    /**
     * Values for _storage. initGlobalDataStructure only tests for SD_CARD; any other value,
     * PHONE_MEMORY included, selects the app's internal files directory.
     */
    public static final String PHONE_MEMORY = "Phone Memory";
    public static final String SD_CARD = "SD Card";

    /**
     * Name of the setup XML that initializeLookupListsSAX reads from the assigned work order
     * folder.
     */
    public static final String WORK_ORDER_SETUP_FILE = "WOSetup.xml";

    public static final String SYNCED_WO_SUFFIX = "_WOInfo_0.xml";
    public static final String UPDATED_WO_SUFFIX = "_WOInfo_1.xml";
    /**
     * Used as a regular expression, the [01] class matches either the synced (0) or the updated
     * (1) suffix above.
     */
    public static final String EITHER_WO_SUFFIX = "_WOInfo_[01].xml";

    public static final String NOT_SYNCED_ATTACHMENTS = "NotSynced";
    public static final String SYNCED_ATTACHMENTS = "Synced";

    public static final String SIGNATURE_DATA_FILE = "WOSignature.xml";

    public static final String TEMP_SETUP_FILE = "TEMP.xml";

    public static final String PROGRESS_UPDATE_ACTION = "evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION";


    /**
     * Login-scoped values set by initGlobalDataStructure and read through the accessors below;
     * they start as empty strings, so accessors return "" before login.
     */
    private static String _webServiceUrl = "";
    private static String _username = "";
    private static String _password = "";
    private static String _dbServer = "";
    private static String _dbName = "";
    private static String mCredentialName = "";
    private static String _alias = "";
    private static String _platform = "";
    private static String _storage = "";
    private static int _numRecords = 0;

    /**
     * Absolute folder paths filled in by initGlobalDataStructure; the path helpers below append a
     * work order name and subfolder to them.
     */
    private static String _unassignedFolder = "";
    private static String _assignedFolder = "";
    private static String _completedFolder = "";
    private static String _pictureFolder = "";
    private static String _voiceFolder = "";
    private static String _signatureFolder = "";
	private static String _assetAttachmentFolder = "";
    /**
     * Parsed setup data; null until WOSetup or initializeLookupListsSAX parses the file, and null
     * again after clearGlobalDataStructure.
     */
    public static WorkOrderSetup _woSetup = null;
    /**
     * Work order cache; null until initGlobalDataStructure or getWOCache builds it.
     * getWorkOrderByCode dereferences it without a check, so it needs one of those to have run.
     */
    private static WorkOrderTable woCache = null;
    /**
     * Pinned certificate keys, loaded lazily by GetCertPKHash and extended by AddCertPK; reset to
     * null on clear.
     */
    private static HashSet<String> mCertPKHash;

    public static boolean _base64Updates = false;

    public enum ListType {
        Assigned,
        Unassigned,
        Completed
    }

    public enum SortBy {
        CODE,
        CALLDATE,
        SCHEDULEDATE,
        DUEDATE,
        UNIT,
        PRIORITY,
        CATEGORY,
        STATUS
    }

    public enum SortByOrder {
        /**
         * compare() returns 1 or -1, so multiplying a comparison result by it keeps the natural
         * order for Ascend and reverses it for Descend.
         */
        Ascend(1),
        Descend(-1);

        private final int comp;

        SortByOrder(int comp) {
            this.comp = comp;
        }

        public int compare() {
            return this.comp;
        }
    }

    public enum StatusType {
        Unknown,
        Queued,
        OK,
        Failure,
        OutOfSync
    }

    public enum EditableType {
        None,
        Partial,
        Full
    }

    public enum EntityType {
    	Asset,
    	Unit
    }
    
    public enum RequiredCategorySubCategory {
        /**
         * index() gives 0, 1 or 2, counting how many of category and subcategory are required.
         */
        None(0),
        CategoryOnly(1),
        Both(2);

        private final int cat;

        RequiredCategorySubCategory(int cat) {
            this.cat = cat;
        }

        public int index() {
            return this.cat;
        }
    }
    
    public enum ItemTypeTrackingType {
    	/**
    	 * index() values run 0 to 3 in declaration order.
    	 */
    	NotInventoried(0),
    	Lot(1),
    	Tracked(2),
    	All(3);
    	
    	private final int itt;

        ItemTypeTrackingType(int itt) {
            this.itt = itt;
        }

        public int index() {
            return this.itt;
        }
    }


    public enum TransactionDetailType {
    	Transfer(0),
    	Receive(1),
    	CheckOut(2);
    	
    	private final int tt;

        TransactionDetailType(int itt) {
            this.tt = itt;
        }

        public int index() {
            return this.tt;
        }
    }
    
    public enum ICTransactionStatusType {
    	Pending (0),
    	Queued (1);
    	
    	private final int tt;

        ICTransactionStatusType(int itt) {
            this.tt = itt;
        }

        public int index() {
            return this.tt;
        }
    }

    public enum AttachmentRecordType {
        WorkOrder,
        Asset
    }

    public enum AttachmentType {
        Voice,
        Image,
        PDF
    }
    
    /**
     * Set from PackageInfo in initGlobalDataStructure and reset to 0 and "" by
     * clearGlobalDataStructure.
     */
    public static int VERSION_CODE;
    public static String VERSION_NAME = "";

    // for busy indicator
    public static boolean isSyncing = false;
    /**
     * While isSyncing is true, the get...WOKeys methods return empty arrays instead of reading the
     * cache.
     */
    public static boolean startedApp = false;

    /**
     * Per-sync tallies. clearSyncCounts zeroes all seven; allSyncCountsZero looks only at the four
     * that lack the Unassigned prefix.
     */
    public static int woAddedCount = 0;
    public static int woUpdatedCount = 0;
    public static int woRemovedCount = 0;
    public static int woSyncedCount = 0;
    public static int woUnassignedAddedCount = 0;
    public static int woUnassignedUpdatedCount = 0;
    public static int woUnassignedRemovedCount = 0;
    public static boolean BetaTestDistanceMatrix = false;
    /**
     * Interval in milliseconds; zero or negative means unset, and getAutoSyncInterval then falls
     * back to 30 minutes.
     */
    private static long _autoSyncInterval;

    // there are 3 formats that the server sends dates into an editable dialog that would be:
    // 1. just the date
    // 2. just the time
    // 3. both the date and time
    private static SimpleDateFormat _serverDateFormat = null;
    private static SimpleDateFormat _serverDateTimeFormat = null;
    private static SimpleDateFormat _serverTimeFormat = null;
    /**
     * Built once on first use and then shared, unlike the date formats, which are rebuilt on every
     * call.
     */
    private static DecimalFormat _serverDecimalFormat = null;
    /**
     * Holds whatever service instance was last passed to setWOWebService; null until then.
     */
    private static WorkOrderSyncService _woService = null;
    public static boolean RootCertPKWarned = false;
    // The leaf key of the last server certificate that matched no pin
    public static String RejectedCertPK = null;

    // this value is for the alarm process
    // please be sure to keep this updated when instantiating
    public static String WorkOrderCodeInUse = "";

    /**
     * Builds a preference key scoped to the current user and database, e.g. suffix "AlarmEnabled",
     * user "user1", database "db1" gives "AlarmEnabled_user1_db1". Before initGlobalDataStructure
     * both parts are empty, which gives "AlarmEnabled__".
     */
    public static String uniquePrefKey(String suffix) {
    	return suffix + "_" + Username() + "_" + DBName();
    }

    /**
     * Returns true when any of the seven folders had to be created, meaning this database and user
     * had no folder tree on this device yet. It throws when external storage is chosen but
     * missing, when a folder cannot be made, or when the package lookup fails.
     */
    public static boolean initGlobalDataStructure(Context context, 
    											String url, 
    											String username, 
    											String password,
    											String server, 
    											String dbname, 
    											String platform, 
    											String storage, 
    											int records,
    											String alias,
                                                String credentialname
    											) throws Exception {
        
    	// quick initializations to speed up access anywhere
    	_webServiceUrl = url;
        // The fields have to be set first because the folder paths below are built from DBName()
        // and Username().
        _username = username;
        _password = password;
        _dbServer = server;
        _dbName = dbname;
        _platform = platform;
        _storage = storage;
        _numRecords = records;
        _alias = alias;
        mCredentialName = credentialname;
        boolean newSetup = false;

        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Version name and code come from the installed package's own PackageInfo.
        PackageInfo info = manager.getPackageInfo(packageName, 0);
        VERSION_NAME = info.versionName;
        VERSION_CODE = info.versionCode;

        File workFolder = null;
        if (_storage.equals(SD_CARD)) {
	        // getExternalFilesDir returns null when external storage is not available, and that
	        // case is turned into an IOException.
	        workFolder = context.getExternalFilesDir(null);
	        if (workFolder == null) {
	        	throw new IOException("SD storage is missing");
	        }
        }
        else {
        	workFolder = context.getApplicationContext().getFilesDir();
        }

    	// Each folder follows the layout <files dir>/<DBName>/<Username>/<folder>, e.g. <files
    	// dir>/db1/user1/MyWorkOrders; the six blocks after this one repeat the same pattern.
    	File myWorkOrdersDir = new File(workFolder.getAbsolutePath() + File.separator + DBName() + File.separator + Username() + File.separator + "MyWorkOrders");

        //This code will check to make sure the folders are created with in the directory
        //If the directory dont exist it will be created
        if (!myWorkOrdersDir.exists()) {
	        // mkdirs also creates missing parents; because exists() was false, a false return here
	        // means the folder could not be made.
	        if (!myWorkOrdersDir.mkdirs()) {
	        	throw new IOException("Failed to make directory 'MyWorkOrders'");
	        }
	        // Any folder that had to be created marks this as a new setup.
	        newSetup = true;
        }
        _assignedFolder = myWorkOrdersDir.getAbsolutePath();

        File myUnassignedWorkOrdersDirectory = new File(workFolder.getAbsolutePath() + File.separator + 
                DBName() + File.separator + Username() + File.separator + "UnassignedWorkOrders");
        
        if (!myUnassignedWorkOrdersDirectory.exists()) {
        	if (!myUnassignedWorkOrdersDirectory.mkdirs()) {
        		throw new IOException("Failed to make directory 'UnassignedWorkOrders'");
        	}
        	newSetup = true;
        }
        _unassignedFolder = myUnassignedWorkOrdersDirectory.getAbsolutePath();

        File myCompletedWorkDir = new File(workFolder.getAbsolutePath() + File.separator + 
                DBName() + File.separator + Username() + File.separator + "MyCompletedWork");
        
        if (!myCompletedWorkDir.exists()) {
        	if (!myCompletedWorkDir.mkdirs()) {
        		throw new IOException("Failed to make directory 'MyCompletedWork'");
        	}
        	newSetup = true;
        }
        _completedFolder = myCompletedWorkDir.getAbsolutePath();

        File myPicturesDir = new File(workFolder.getAbsolutePath() + File.separator + 
                DBName() + File.separator + Username() + File.separator + "MyPictures");
        
        if (!myPicturesDir.exists()) {
        	if (!myPicturesDir.mkdirs()) {
        		throw new IOException("Failed to make directory 'MyPictures'");
        	}
        	newSetup = true;
        }
        _pictureFolder = myPicturesDir.getAbsolutePath();
        
        File myVoiceDir = new File(workFolder.getAbsolutePath() + File.separator + 
                DBName() + File.separator + Username() + File.separator + "MyVoice");
        
        if (!myVoiceDir.exists()) {
        	if (!myVoiceDir.mkdirs()) {
        		throw new IOException("Failed to make directory 'MyVoice'");
        	}
        	newSetup = true;
        }
        _voiceFolder = myVoiceDir.getAbsolutePath();
        
        File mySignatureDir = new File(workFolder.getAbsolutePath() + File.separator + 
                DBName() + File.separator + Username() + File.separator + "MySignature");
        
        if (!mySignatureDir.exists()) {
        	if (!mySignatureDir.mkdirs()) {
        		throw new IOException("Failed to make directory 'MySignature'");
        	}
        	newSetup = true;
        }
        _signatureFolder = mySignatureDir.getAbsolutePath();
        
        File myAttachmentDir = new File(workFolder.getAbsolutePath() + File.separator + 
                DBName() + File.separator + Username() + File.separator + "MyAttachment");

        if (!myAttachmentDir.exists()) {
            if (!myAttachmentDir.mkdirs()) {
                throw new IOException("Failed to make directory 'MyAttachment'");
            }
            newSetup = true;
        }
        _assetAttachmentFolder = myAttachmentDir.getAbsolutePath();

        // initialize the cache local file structure
        woCache = new WorkOrderTable();
        woCache.initWOCache(context);

        // once we know we are in good shape, set alarms for all of our preexisting assigned work orders
        AlarmUtility.setAlarmForAllAssigned(context);

        return newSetup;
    }
    
    /**
     * Parses WOSetup.xml from the assigned folder with a SAX reader and WorkOrderSetupHandler.
     * _woSetup is only replaced after a successful parse, so a failure leaves the previous value
     * in place.
     */
    public static void initializeLookupListsSAX(Context context) throws Exception {
        WorkOrderSetupHandler handler = new WorkOrderSetupHandler();
        // The stream is opened before the try block, so a missing file throws here before any
        // parsing; once it is open, the finally block closes it whether or not parsing succeeds.
        FileInputStream setupData = new FileInputStream(new File(AssignedFolderPath() + File.separator + WORK_ORDER_SETUP_FILE));
        try {
            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(setupData));
        } finally {
            setupData.close();
        }
        _woSetup = handler.getWorkOrderSetup();
    }

    /**
     * Blanks the login values, version info, folder paths, setup, cache, code in use and
     * certificate key set, ready for the next initGlobalDataStructure.
     */
    public static void clearGlobalDataStructure() {
        _username = "";
        _password = "";
        VERSION_NAME = "";
        VERSION_CODE = 0;
        _webServiceUrl = "";
        _username = "";
        _password = "";
        _dbServer = "";
        _dbName = "";
        _platform = "";
        _alias = "";
        mCredentialName = "";
        _storage = "";
        _numRecords = 0;
    	_assignedFolder = "";
    	_unassignedFolder = "";
    	_completedFolder = "";
    	_pictureFolder = "";
    	_voiceFolder = "";
    	_signatureFolder = "";

        _woSetup = null;
        woCache = null;
        WorkOrderCodeInUse = "";
         mCertPKHash = null;
    }

    /**
     * True once a cache object exists, whether it came from initGlobalDataStructure or from
     * getWOCache.
     */
    public static boolean cacheInitialized() {
    	if (woCache == null)
    		return false;
    	
    	return true;
    }
    
    public static long getAutoSyncInterval() {
    	if (_autoSyncInterval <= 0) {
    		// 30 * 60 * 1000 = 1,800,000 ms, so the default interval is 30 minutes.
    		return 30 * (60 * 1000);
    	}
    	return _autoSyncInterval;
    }
    
    public static void setAutoSyncInterval(long interval) {
    	_autoSyncInterval = interval;
    }

    public static boolean getBase64Updates() {
        return _base64Updates;
    }

    public static void setBase64Updates(boolean val) {
        _base64Updates = val;
    }

    public static String WebServiceUrl() {
    	return _webServiceUrl;
    }
    
    public static String Username() {
    	return _username;
    }
    
    public static String Password() {
    	return _password;
    }
    
    public static String DBServer() {
    	return _dbServer;
    }
    
    public static String DBName() {
    	return _dbName;
    }
    
    public static String Platform() {
    	return _platform;
    }

    public static String Alias() { return _alias; }

    public static String CredentialName() { return mCredentialName; }

    /**
     * Picks the database identity in order: the database name, then the credential name, then the
     * alias. Each is skipped when Common.isEmpty reports it empty, e.g. DBName "" and
     * CredentialName "cred1" give "cred1".
     */
    public static String DBToUse() {
        if (!Common.isEmpty(_dbName)) {
            return _dbName;
        } else if (!Common.isEmpty(mCredentialName)) {
            return mCredentialName;
        } else {
            return _alias;
        }
    }

    public static String Storage() {
    	return _storage;
    }
    
    public static int NumRecords() {
    	return _numRecords;
    }
    
    public static String AssignedFolderPath() {
    	return _assignedFolder;
    }
    
    public static String UnassignedFolderPath() {
    	return _unassignedFolder;
    }
    
    public static String CompletedFolderPath() {
    	return _completedFolder;
    }
    
    /**
     * E.g. work order "WO1" with subfolder "Synced" gives <pictures folder>/WO1/Synced. The voice
     * and signature variants below build their paths the same way.
     */
    public static String PictureFolderPath(String workorder, String subfolder) {
        return _pictureFolder + File.separator + workorder + File.separator + subfolder;
    }
    
    public static String PictureFolderPath(String workorder) {
        return _pictureFolder + File.separator + workorder;
    }
    
    public static String PictureFolderPath() {
    	return _pictureFolder;
    }
    
    public static String VoiceFolderPath(String workorder, String subfolder) {
        return _voiceFolder + File.separator + workorder + File.separator + subfolder;
    }
    
    public static String VoiceFolderPath(String workorder) {
        return _voiceFolder + File.separator + workorder;
    }
 
    public static String VoiceFolderPath() {
    	return _voiceFolder;
    }
    
    public static String SignatureFolderPath(String workorder) {
        return _signatureFolder + File.separator + workorder;
    }
    
    public static String SignatureFolderPath(String workorder, String subfolder) {
    	return _signatureFolder + File.separator + workorder + File.separator + subfolder;
    }

    public static String AttachmentFolderPath(String assetInfo) {
        return _assetAttachmentFolder + File.separator + assetInfo;
    }

    public static String AttachmentFolderPath() {
        return _assetAttachmentFolder;
    }

    /**
     * Parses the setup file on first use. SAX and IO failures are rethrown as plain Exceptions
     * with fixed messages that do not keep the cause; other exceptions pass through unchanged.
     */
    public static WorkOrderSetup WOSetup(Context context) throws Exception {
    	if (_woSetup == null) {
    		try {
    			initializeLookupListsSAX(context);
    		}
    		catch (SAXException se) {
    			throw new Exception("Failed to parse Setup File.");
    		}
    		catch (IOException ie) {
    			throw new Exception("Failed to read Setup File.");
    		}
        }
    	return _woSetup;
    }
    
    /**
     * Reinitialises the existing cache; unlike getWOCache it does not create one, so the cache has
     * to exist already.
     */
    public static void initWOCache(Context context) throws Exception {
    	woCache.initWOCache(context);
    }

    /**
     * Lazily creates and initialises the cache when none exists, then returns the same instance on
     * later calls.
     */
    public static WorkOrderTable getWOCache(Context context) throws Exception {
    	if (woCache == null) {
    		woCache = new WorkOrderTable();
    		woCache.initWOCache(context);
    	}
    	return woCache;
    }
    
    public static WorkOrder getWorkOrderByCode(String code) {
    	return woCache.getWorkOrderByCode(code);
    }
    
    /**
     * Returns an empty array while a sync is running or before any cache exists; otherwise returns
     * what the cache gives. The two methods below follow the same rule.
     */
    public static String[] getAssignedWOKeys() {
    	String[] keys = {};
    	
    	if (isSyncing)
    		return keys;
    	
    	if (woCache != null)
    		keys = woCache.getAssignedWOKeys();
    	
    	return keys;
    }
    
    public static String[] getUnassignedWOKeys() {
    	String[] keys = {};
    	
    	if (isSyncing)
    		return keys;
    	
    	if (woCache != null)
    		keys =  woCache.getUnassignedWOKeys();
    	
    	return keys;
    }
    
    public static String[] getCompletedWOKeys() {
    	String[] keys = {};
    	
    	if (isSyncing)
    		return keys;
    	
    	if (woCache != null)
    		keys = woCache.getCompletedWOKeys();
    	
    	return keys;
    }
    
    /**
     * True only when there is an active network and it reports isAvailable; with no active network
     * the result is false.
     */
    public static boolean isConnectedToInternet(Context ctx) {
    	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork == null ? false : activeNetwork.isAvailable();
    }
    
    public static void clearSyncCounts() {
    	woSyncedCount = 0;
    	woUpdatedCount = 0;
    	woRemovedCount = 0;
    	woAddedCount = 0;
    	woUnassignedAddedCount = 0;
    	woUnassignedRemovedCount = 0;
    	woUnassignedUpdatedCount = 0;
    }
    
    /**
     * Only the four counters without the Unassigned prefix are checked, so a sync that changed
     * only unassigned work orders still counts as all zero.
     */
    public static boolean allSyncCountsZero() {
    	return (woSyncedCount == 0 && woUpdatedCount == 0 &&
    			woRemovedCount == 0 && woAddedCount == 0);
    }

    /**
     * Each call builds a new US-locale formatter and stores it in the field, so no caller receives
     * an instance that was handed out earlier; the two methods below do the same.
     */
    public static SimpleDateFormat ServerDateFormat() {
    	_serverDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    	return _serverDateFormat;
    }
    
    public static SimpleDateFormat ServerDateTimeFormat() {
    	_serverDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
    	return _serverDateTimeFormat;
    }

    /**
     * "hh:mm aa" is a 12-hour clock with an AM/PM marker, e.g. 14:05 formats as "02:05 PM".
     */
    public static SimpleDateFormat ServerTimeFormat() {
    	_serverTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
    	return _serverTimeFormat;
    }
    
    /**
     * US grouping and decimal symbols with at most four fraction digits, e.g. 1234.56789 formats
     * as "1,234.5679".
     */
    public static DecimalFormat ServerDecimalFormat() {
    	if (_serverDecimalFormat == null) {
    		_serverDecimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    		_serverDecimalFormat.setMaximumFractionDigits(4);
    	}
    	return _serverDecimalFormat;
    }
    
    public static WorkOrderSyncService getWOWebService() {
    	return _woService;
    }
    
    public static void setWOWebService(WorkOrderSyncService service) {
    	_woService = service;
    }

	/**
	 * Shows a unit lookup dialog for the given property. Units come from the unit web service when
	 * the service major version is 3 or more and the device is online, and otherwise from the
	 * parsed setup file. delegate receives the user's selection.
	 */
	public static void popUnitLookupList(FragmentActivity activity, String property, LookupDialogFragment.OnSelectItemListener delegate) {
		// The Handler binds to the calling thread's Looper, which lets postMessage show toasts
		// from doInBackground on that thread; this method therefore has to be called from a thread
		// with a Looper, such as the UI thread.
		final Handler handler = new Handler();
		final FragmentActivity me = activity;
		final SecurePreferences prefs = new SecurePreferences(activity);
		// An unset version is read as an empty string and handed to WebserviceVersion as is.
		final String webServiceVersionString = prefs.getString(Global.PREFS_WS_VERSION, "");
		final WebserviceVersion webVersion = new WebserviceVersion(webServiceVersionString);		

		AsyncTask<Void, String, ArrayList<Unit>> task = new AsyncTask<Void, String, ArrayList<Unit>>() {
            private final ProgressDialog mProgress = new ProgressDialog(me);

			@Override
			protected void onPreExecute() {
				mProgress.setMessage(me.getResources().getString(R.string.getting_units));
				// Not cancelable, so the user waits until the background work has finished.
				mProgress.setCancelable(false);
				mProgress.show();
			}

			@Override
			protected ArrayList<Unit> doInBackground(Void... params) {
				ArrayList<Unit> units = null;
				try {
					// The web path needs both conditions; e.g. a stored version with major 2
					// always uses the setup file, even when online.
					if (webVersion.getMajor() >= 3 && Global.isConnectedToInternet(me)) {
						WorkOrderUnitAddressWS ws = new WorkOrderUnitAddressWS(me, property);
						BaseWebServiceClass.ResponseResult result = ws.SendWebServiceRequest();
						// On a non-Ok result, the server message is shown and units stays null, so
						// onPostExecute shows no dialog.
						if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
							units = ws.getUnits();
						} else {
							postMessage(result.getMessage());
						}
					} else {
						WorkOrderSetup setup = Global.WOSetup(me);
						units = setup.getUnitList(property);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, me.getResources().getString(R.string.error), e);
					postMessage(e.getMessage());
					return units;
				} finally {
					if (mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
				return units;
			}

			@Override
			protected void onPostExecute(ArrayList<Unit> units) {
				// Only null suppresses the dialog; an empty list still opens it.
				if (units != null) {
					FragmentTransaction ft = me.getSupportFragmentManager().beginTransaction();
					LookupDialogFragment dialog = LookupDialogFragment.newInstance(R.string.unit_hdr);
					dialog.setAdapter(new LookupAdapter<Unit>(me, units, LookupAdapter.ValueType.Two, false));
					dialog.setOnSelectItemListener(delegate);
					// The dialog is shown under the fragment's class name as its tag.
					dialog.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
				}
			}

			// Wraps the toast in a Runnable for the Handler, because doInBackground does not run
			// on the UI thread.
			private void postMessage(final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(me, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};

		task.execute();
	}

	/**
	 * Same flow as popUnitLookupList, but for buildings, with a higher required service version.
	 */
	public static void popBuildingLookupList(FragmentActivity activity, String property, LookupDialogFragment.OnSelectItemListener delegate) {
		final Handler handler = new Handler();
		final FragmentActivity me = activity;
		final SecurePreferences prefs = new SecurePreferences(activity);
		final String webServiceVersionString = prefs.getString(Global.PREFS_WS_VERSION, "");
		final WebserviceVersion webVersion = new WebserviceVersion(webServiceVersionString);		

		AsyncTask<Void, String, ArrayList<BuildingLookup>> task = new AsyncTask<Void, String, ArrayList<BuildingLookup>>() {
            private final ProgressDialog mProgress = new ProgressDialog(me);

			@Override
			protected void onPreExecute() {
				mProgress.setMessage(me.getResources().getString(R.string.retrieve_buildings));
				mProgress.setCancelable(false);
				mProgress.show();
			}

			@Override
			protected ArrayList<BuildingLookup> doInBackground(Void... params) {
				ArrayList<BuildingLookup> buildingList = null;
				try {
					// Needs version 4.3 or later: e.g. 4.2 uses the setup file, while 4.3 and 5.0
					// call the web service when online.
					if ((webVersion.getMajor() > 4 || (webVersion.getMajor() == 4 && webVersion.getMinor() >= 3)) && Global.isConnectedToInternet(me)) {
						WorkOrderBuildingAddressWS ws = new WorkOrderBuildingAddressWS(me, property);
						BaseWebServiceClass.ResponseResult result = ws.SendWebServiceRequest();
						if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
							buildingList = ws.getBuildings();
						} else {
							postMessage(result.getMessage());
						}
					} else {
						WorkOrderSetup setup = Global.WOSetup(me);
						buildingList = setup.getBuildingList(property);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, me.getResources().getString(R.string.error), e);
					postMessage(e.getMessage());
					return buildingList;
				} finally {
					if (mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
				return buildingList;
			}

			@Override
			protected void onPostExecute(ArrayList<BuildingLookup> buildingList) {
				if (buildingList != null) {
					FragmentTransaction ft = me.getSupportFragmentManager().beginTransaction();
					LookupDialogFragment dialog = LookupDialogFragment.newInstance(R.string.building_hdr);
					dialog.setAdapter(new LookupAdapter<BuildingLookup>(me, buildingList, LookupAdapter.ValueType.Two, false));
					dialog.setOnSelectItemListener(delegate);
					dialog.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
				}
			}

			private void postMessage(final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(me, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};

		task.execute();
	}

    /**
     * Rebuilds the set from the CertPKs string array resource when it is null or empty; after that
     * it returns the same set, including keys added by AddCertPK. Duplicate entries in the
     * resource collapse to one.
     */
    public static HashSet<String> GetCertPKHash(Context context) {
        if (mCertPKHash == null || mCertPKHash.isEmpty()) {
            mCertPKHash = new HashSet<String>();
            for(String pk : context.getResources().getStringArray(R.array.CertPKs)) {
                mCertPKHash.add(pk);
            }
        }
        return mCertPKHash;
    }

    /**
     * Adds the key only when the set already exists; before GetCertPKHash has run, or after
     * clearGlobalDataStructure, the key is dropped.
     */
    public static void AddCertPK(String nPK) {
        if(mCertPKHash != null && !mCertPKHash.contains(nPK)) {
            mCertPKHash.add(nPK);
        }
    }

}
