/*
 * Runs the main screen after login. On creation it can save the login values, open the user
 * database and rebuild the shared Global data. It binds the background sync service and shows how
 * many assigned, unassigned and completed work orders Global holds. Buttons and menu items open
 * list, inventory, asset, map, scan and info screens; most are gated by the stored web service
 * version, setup permissions or connectivity. A hard sync chains SetupThenSyncTask (setup request)
 * into SyncAllTask (uploads, queued inventory posts, purge, cache rebuild) plus a one-shot
 * location fix sent by SyncLocationTask. These steps share activity fields (_woCodes, _noOpCodes,
 * mCompletedWOs, woSetupUpdated, isHardSync) and Global.isSyncing, which other handlers read to
 * decide what to show or allow.
 */
package evremex.Android.WorkOrder.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.alarm.AlarmUtility;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;
import evremex.Android.WorkOrder.data.inventory.NewItemType;
import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.inventory.TrackingInfo;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;
import evremex.Android.WorkOrder.handler.SignatureHandler;
import evremex.Android.WorkOrder.provider.MaintenanceContentProvider;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.service.WorkOrderSyncService;
import evremex.Android.WorkOrder.utility.AssetUtility;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.InventoryUtility;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseResult;
import evremex.Android.WorkOrder.webservice.FirebaseUserTokenWS;
import evremex.Android.WorkOrder.webservice.GPSLocationWS;
import evremex.Android.WorkOrder.webservice.InventoryControlTransferWS;
import evremex.Android.WorkOrder.webservice.ItemTypeAddNewWS;
import evremex.Android.WorkOrder.webservice.ItemTypeAddUPCWS;
import evremex.Android.WorkOrder.webservice.PhysicalInventoryUpdateWorkListWS;
import evremex.Android.WorkOrder.webservice.PurchaseOrderReceiveWS;
import evremex.Android.WorkOrder.webservice.UpdateMeterCountWS;
import evremex.Android.WorkOrder.webservice.WorkOrderAttachmentsWS;
import evremex.Android.WorkOrder.webservice.WorkOrderCheckOutWS;
import evremex.Android.WorkOrder.webservice.WorkOrderSetupWS;
import evremex.Android.WorkOrder.webservice.WorkOrderSignatureWS;
import evremex.Android.WorkOrder.webservice.WorkOrderSyncAllWS;
import evremex.Android.WorkOrder.webservice.WorkOrderUpdateAssetWS;

public class DashboardActivity extends Activity
{
	/**
	 * Tag used by every Log call in this activity, including those inside the inner tasks.
	 */
	private static final String LOG_TAG = "DashboardActivity";
	/**
	 * Request code for the in-app BarcodeCaptureActivity. onActivityResult reads its result
	 * through the Barcode parcelable and Play Services status codes. It has the same value as
	 * LOCATION_PERMISSIONS_REQUEST, but the two arrive through different callbacks (activity
	 * results versus permission results), so they never meet.
	 */
	private static final int SCAN_CODE = 1;
	/**
	 * Request code for the external ZXing scanner app. Its result is read from the "SCAN_RESULT"
	 * string extra and checked against RESULT_OK.
	 */
	private static final int SCAN_CODE_APP = 2;
	
	/**
	 * Holds the boolean returned by Global.initGlobalDataStructure in onCreate.
	 * SetupThenSyncTask.onPostExecute clears it. While it is true, onPrepareOptionsMenu skips
	 * reading the work order setup and leaves every menu item in place.
	 */
	private boolean mIsFirstLogin;
	/**
	 * Most recent alert dialog built here, by the exit prompt or a sync error path. Each new
	 * dialog overwrites the field; nothing else reads it.
	 */
	private AlertDialog _ad = null;
	/**
	 * Set in SetupThenSyncTask.doInBackground from the setup web service. SyncAllTask reads it in
	 * its finally block to decide whether the lookup lists must be rebuilt with
	 * Global.initializeLookupListsSAX.
	 */
	private boolean woSetupUpdated;
	/**
	 * True from SetupThenSyncTask.onPreExecute until one of the post-execute paths clears it.
	 * While true, onResume hides the title bar progress bar even though Global.isSyncing is also
	 * true, because the modal progress dialog already shows progress.
	 */
	private boolean isHardSync;
	/**
	 * Snapshot of the completed work order codes taken in SetupThenSyncTask.onPreExecute.
	 * SyncAllTask's purge step walks this list, so work orders completed after the snapshot are
	 * not considered until the next hard sync.
	 */
	private ArrayList<String> mCompletedWOs;
	/**
	 * Work order codes whose attachments and signatures SyncAllTask uploads. It starts with
	 * assigned, then unassigned, then completed codes, and gets any new codes the first sync-all
	 * request reports.
	 */
	private ArrayList<String> _woCodes;
	/**
	 * Assigned or unassigned codes whose WorkOrder result equals "failure", ignoring case. The set
	 * is handed to both WorkOrderSyncAllWS requests in SyncAllTask.
	 */
	private HashSet<String> _noOpCodes;
	
	/**
	 * Called instead of recreating the activity for the configuration changes the manifest lets
	 * this activity handle. The existing instance and its fields survive, so only the views are
	 * rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	
		try 
		{ 
			// Both orientation branches do the same work. Undefined or square orientations match
			// neither and keep the current views, but the title bar is still hidden below.
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				// setContentView inflates fresh views, so the count TextViews hold layout defaults
				// until refreshListCounts writes the current Global counts into them again.
				setContentView(R.layout.dashboard);
				refreshListCounts();
			} 
			else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				setContentView(R.layout.dashboard);
				refreshListCounts();
			}
			
			// The custom title bar widget is hidden on Honeycomb and later. This has to be
			// repeated after every setContentView because the newly inflated widget starts
			// visible.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
			}   
	    } 
		catch(Exception ex)
		{
			// Any layout or count failure is logged and then shown as a simple alert instead of
			// being thrown out of the lifecycle callback.
			Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.toString()).show();;
	    }
	}
	
    /**
     * Sets up the session for the screen. When the launch extras carry init "yes", the login
     * values are persisted and the user database and Global are initialised. In every case it
     * registers the push token, binds the sync service and fills the counts. A first login with
     * connectivity also starts a hard sync straight away.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
        	// Reset on each creation, so any earlier setting of this global flag does not carry
        	// into the new dashboard.
        	Global.BetaTestDistanceMatrix = false;
        	
        	// Inflated before any findViewById call below; the title bar lookup and
        	// refreshListCounts depend on these views.
        	setContentView(R.layout.dashboard);
        	
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
        	{
        		findViewById(R.id.woTitleBar).setVisibility(View.GONE);
        	}
        	
        	// Both flags start false; SetupThenSyncTask may set isHardSync later, and
        	// initGlobalDataStructure may set mIsFirstLogin.
        	mIsFirstLogin = false;
        	isHardSync = false;
        	
        	// Extras decide whether this launch carries a fresh set of login values. Without
        	// extras, the existing Global data and database are used as they stand.
        	Bundle b = getIntent().getExtras();
            if (b != null && b.getString("init").equals("yes"))
            {
            	// Username and password go through putEncryptedString; the version string,
            	// auto-sync interval and Base64 flag are stored as plain values. All of them are
            	// read back elsewhere by these same keys.
            	SecurePreferences securePrefs = new SecurePreferences(this);
            	SecurePreferences.Editor securePrefsEditor = securePrefs.edit();
            	
            	securePrefsEditor.putEncryptedString("EncryptedUser", b.getString("Username"));
            	securePrefsEditor.putEncryptedString("EncryptedPassword", b.getString("Password"));
            	securePrefsEditor.putString("WebserviceVersion", b.getString("WebserviceVersion"));
            	securePrefsEditor.putLong("AutoSyncInterval", b.getLong("AutoSyncInterval"));
            	securePrefsEditor.putBoolean("Base64Updates", b.getBoolean("Base64Updates"));
                
            	// The preferences are committed synchronously before the database and Global
            	// set-up below, which may read them.
            	securePrefsEditor.commit();
            	
            	// open user database
            	MaintenanceContentProvider.openUserDatabase(this);
            	
            	// Global is emptied before it is filled, so no work orders or settings from an
            	// earlier session mix with the new user's data. The boolean result is kept as
            	// mIsFirstLogin.
            	Global.clearGlobalDataStructure();
            	mIsFirstLogin = Global.initGlobalDataStructure(getApplicationContext(), b.getString("WSUrl"), b.getString("Username"), b.getString("Password"), 
            			b.getString("DBServer"), b.getString("DBName"), b.getString("Platform"), b.getString("Storage"), b.getInt("Records"), b.getString("Alias"), 
            			b.getString("CredentialName"));
            	
            	// on first login with an internet connection, fetch the setup and sync
            	if (mIsFirstLogin == true && Global.isConnectedToInternet(this))
            	{
                	// Starts the same setup-then-sync chain as the Sync Now menu item, including
                	// its modal progress dialog and the location fix that follows.
                	new SetupThenSyncTask().execute();
            	}
            }
            
            // Runs on every creation, not only in the init branch; the method itself returns early
            // when offline or when the server version is below 5.4.
            RegisterFirebaseToken();
            
            // Binding with BIND_AUTO_CREATE creates the service if needed. _serviceConnection then
            // publishes it through Global.setWOWebService; onDestroy unbinds and stops it.
            Intent intent = new Intent(this, WorkOrderSyncService.class);
    		bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
    		
    		// Fills the three counts from Global whether or not a sync was started; a running sync
    		// refreshes them again when it ends.
    		refreshListCounts();
            
            // A "Connected" extra of "No" leads to an offline notice. The counts above were still
            // drawn from local data.
            if (b != null && b.getString("Connected").equals("No"))
            {
            	// The doubled semicolon is an empty statement and has no effect.
            	Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.no_connection), this.getResources().getString(R.string.offline)).show();;
       		}
        } 
        catch(Exception ex)
        {
            // Any failure in set-up, such as a preference, database or binding error, is logged
            // and reported in an alert; the activity stays open with whatever views were already
            // set.
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            
            Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.toString()).show();;
        }
    }
    
    /**
     * Makes the bound sync service reachable through Global. The Sync Now menu item and onDestroy
     * call it there and check for null first, since the service may not be connected yet or may
     * have gone away.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() 
	{
    	@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) 
		{
			// The binder is cast to WorkOrderSyncService.SyncBinder, so this works only for a
			// binder returned by that service in the same process.
			WorkOrderSyncService syncService = ((WorkOrderSyncService.SyncBinder) iBinder).getService();
			
			Global.setWOWebService(syncService);
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing the global reference stops later callers from reaching a service that is no
			// longer connected.
			Global.setWOWebService(null);
		}
	};
	
	/**
	 * The local receiver registered here is removed in onStop, so messages on
	 * "current_activity_intent_filter" reach it only while the activity is started.
	 */
	@Override
	protected void onStart() 
	{
	    super.onStart();
	    
	    // Register mBroadcastReceiver to receive messages.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}
	
	// the first resume is skipped because onCreate already refreshed the counts
	private boolean _isDoResume = false;
	
    /**
     * Each time the screen returns to the foreground, this registers the progress receiver, syncs
     * the title bar spinner with Global.isSyncing and, unless the login check signs the user out,
     * refreshes the counts.
     */
    @Override
    protected void onResume() 
    {
        try
        {
        	super.onResume();
        	
        	// The sync loops skip the code held in Global.WorkOrderCodeInUse. Clearing it here
        	// means no work order counts as open while the dashboard is shown, so a sync started
        	// now covers all of them.
        	Global.WorkOrderCodeInUse = "";

        	// This receiver uses the global registerReceiver, unlike the local broadcast receiver
        	// in onStart. It is removed again in onPause.
        	IntentFilter filter = new IntentFilter();
        	filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
        	
        	registerReceiver(_receiver, filter);
        	// Records the registration so onPause unregisters only once; unregistering a receiver
        	// that is not registered throws IllegalArgumentException.
        	mIsRegistered = true;
        	
        	// The spinner shows only for a background sync. During a hard sync the modal progress
        	// dialog is shown instead.
        	if (Global.isSyncing && !isHardSync)
            {
        		((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
            }
        	else
        	{
        		((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
        	}
        	
        	// if true user was logged out, otherwise do normal refresh
        	if (!Common.checkLoginAuthenticationOnResume(this))
        	{
        		// Skips the refresh on the first resume after creation, when onCreate has just
        		// drawn the counts. Later resumes redraw them in case another screen changed
        		// Global.
        		if (_isDoResume)
        		{
        			refreshListCounts();
        		}
        		else
        		{
        			_isDoResume = true;
        		}
        	}
        }
        catch (Exception e)
        {
        	// Errors here are reported in an alert rather than crashing the resume.
        	Log.e(LOG_TAG, this.getResources().getString(R.string.error), e);
        	
        	Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), e.toString()).show();;
        }
    }
    
    /**
     * True between a successful registerReceiver in onResume and the matching unregister in
     * onPause.
     */
    private boolean mIsRegistered;
    
    /**
     * Removes the progress receiver while the screen is not in the foreground, so progress
     * broadcasts are not handled while it is paused.
     */
    @Override
    protected void onPause()
    {
        try
        {
        	if (mIsRegistered)
        	{
        		unregisterReceiver(_receiver);
        		mIsRegistered = false;
        	}
        }
        catch (Exception ex)
        {
        	Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
        	
    		Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.getMessage()).show();;
        }
        
        // super.onPause runs after the receiver cleanup and outside the try block, so the
        // framework call happens even when unregistering fails.
        super.onPause();
    }
    
    // Handling the received Intent for receiving progress updates 
	private BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		// Handles PROGRESS_UPDATE_ACTION broadcasts. An "IsSyncing" value equal to "Yes" shows the
		// spinner; any other value hides it and redraws the counts, since a finished sync may have
		// changed Global.
		@Override
		public void onReceive(Context context, Intent intent) 
		{ 
			Bundle b = intent.getExtras();
		
			// The extras bundle must be present and the action must match before either key is
			// read.
			if (b != null && intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION"))
			{
				b.getString("IsSyncing");
				Object status = b.get("IsSyncing");
				
				if (status.equals("Yes"))
				{
					((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
				}
				else
				{
					((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
					refreshListCounts();
				}
				
				// getBoolean returns false when "IsInvalidLogin" is absent, so only a broadcast
				// that sets it opens the login dialog. This is checked apart from the syncing
				// state.
				if (b.getBoolean("IsInvalidLogin") == true)
				{
					Common.getInvalidLoginAlertDialog(DashboardActivity.this).show();;
				}
			}
		}
	};
	
	/**
	 * Pairs with onStart. Local broadcasts stop reaching mBroadcastReceiver once the activity is
	 * no longer visible.
	 */
	@Override
    protected void onStop()
    {
        // Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }
	
	/**
	 * Ends the session's background work: timed sync is stopped on the bound service first, while
	 * Global still holds a reference, and then the service is unbound and stopped.
	 */
	@Override
    protected void onDestroy() 
    {
        try
        {
        	// stopping timed sync here
        	if (Global.getWOWebService() != null)
        	{
        		// Only possible while the service is connected. If it is already gone there is no
        		// timed sync to stop through this reference.
        		Global.getWOWebService().stopTimedSync();
        	}
        	
	    	// Unbinding comes before stopService, and both run inside the try, so a failure in
	    	// either is logged and shown rather than blocking super.onDestroy.
	    	unbindService(_serviceConnection);
	    	stopService(new Intent(this, WorkOrderSyncService.class));
        }
        catch (Exception ex)
        {
        	Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
        	
            Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.getMessage()).show();;
        }
        
        super.onDestroy();
    }
    
    /**
     * Click handler with the View parameter that the android:onClick layout attribute requires. It
     * opens the list for the Assigned type.
     */
    public void gotoMyWorkOrders(View v)
	{
		WorkOrderList(Global.ListType.Assigned.toString());
	}
	
	/**
	 * Opens the unassigned list only when the work order setup allows viewing unassigned work
	 * orders; otherwise it shows a restriction notice. Reading the setup can throw, which ends in
	 * the error alert.
	 */
	public void gotoUnassignedWorkOrders(View v)
	{
		try
		{
			if (Global.WOSetup(DashboardActivity.this).CanViewUnassignedWOs() == true) 
			{
				WorkOrderList(Global.ListType.Unassigned.toString());
			}
			else
			{
				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.restricted), this.getResources().getString(R.string.view_unassigned)).show();;
			}
		} 
		catch (Exception ex) 
		{
			Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
			
            Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.getMessage()).show();;
        }
	}
	
	/**
	 * Completed work orders need no setup permission, unlike the unassigned list.
	 */
	public void gotoCompletedWorkOrders(View v)
	{
		WorkOrderList(Global.ListType.Completed.toString());
	}
	
	/**
	 * Opens MainTabActivity with no extras, and only when the setup allows creating work orders.
	 * It slides in from the right, like the list screens.
	 */
	public void gotoAddWorkOrders(View v)
	{
		try
		{
			if (Global.WOSetup(DashboardActivity.this).CanCreateNewWOs() == true)  
			{
				Intent intent = new Intent(DashboardActivity.this, MainTabActivity.class);
		        startActivity(intent);

		        // animate slide in from right
		        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else
			{
				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.restricted), this.getResources().getString(R.string.new_wos)).show();
			}
		} 
		catch (Exception ex) 
		{
			Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
			
            Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.getMessage()).show();;
        }
	}
	
	/**
	 * Leaving the dashboard is refused while any sync runs, since Global is cleared on exit.
	 * Otherwise a yes/no prompt decides whether to log out and finish.
	 */
	@Override
	public void onBackPressed()
	{
		if (Global.isSyncing)
		{
			Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.sync_progress), "").show();;
		}
		else 
		{
			// The dialog is kept in _ad and built fresh on each back press.
			_ad = new AlertDialog.Builder(DashboardActivity.this).create();
	        _ad.setTitle(this.getResources().getString(android.R.string.dialog_alert_title));
	
	        _ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, final int which)
	            {
	            	// Clears Global before finishing, so the next login starts from empty shared
	            	// data.
	            	Global.clearGlobalDataStructure();
	            	
	            	// clear stored credentials unless auto login is on
	            	SecurePreferences securePrefs = new SecurePreferences(DashboardActivity.this);
	            	// With AutoLogin on, the stored credentials and alarms are kept for the next
	            	// launch. Otherwise both encrypted fields are blanked and every saved alarm is
	            	// cancelled.
	            	if (securePrefs.getBoolean("AutoLogin", false) == false)
	                {
	            		SecurePreferences.Editor securePrefsEditor = securePrefs.edit();
	            		
		            	securePrefsEditor.putEncryptedString("EncryptedUser", "");
		            	securePrefsEditor.putEncryptedString("EncryptedPassword", "");
		            	
		            	securePrefsEditor.commit();
		            	
		            	AlarmUtility.cancelAllSavedAlarms(DashboardActivity.this);
	                }
	            	
	            	// Resetting this flag marks the app as not started for code that checks it on
	            	// the next launch.
	            	Global.startedApp = false;
	            	
	            	// switch back to the default database
	            	MaintenanceContentProvider.openDefaultDatabase(DashboardActivity.this);
	            	
	            	// finish runs after the default database is reopened, so the next screen does
	            	// not see the user database.
	            	finish();

	                // animate slide out from left
	        		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	            }
	        });
	     
	        // The No button has an empty handler; pressing it only dismisses the prompt.
	        _ad.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, final int which)
	            {
	            }
	        });
	     
	        _ad.setMessage(this.getResources().getString(R.string.exit));
	        _ad.show();
		}
	}
		
	/**
	 * Starts a full setup-then-sync when a connection is present; offline, it shows a
	 * no-connection alert and starts nothing.
	 */
	private void doHardSync()
	{
		// check for internet connection
		if (Global.isConnectedToInternet(DashboardActivity.this))
		{
			new SetupThenSyncTask().execute();
		}
		else
		{
			Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.no_connection), "").show();
		}
	}
	
	/**
	 * Returns true even when inflation fails, so the menu is still allowed to open after the error
	 * alert.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// loads the options menu from xml
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.dash_menu, menu);
		} 
		catch (Exception ex)
		{
			// Error inflating menu
    		Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.getMessage()).show();;
		}
		
		return true;
	}
	
	/**
	 * Runs before each display of the options menu and again after invalidateOptionsMenu. When the
	 * setup reports IsGenesisUser, the asset_page and ic_page items are removed. Removing an id
	 * that is not in the menu does nothing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		try
		{
			// On a first login the setup may not be loaded yet, so pruning waits until
			// SetupThenSyncTask clears mIsFirstLogin.
			if (!mIsFirstLogin)
			{
				// Genesis users don't get the asset and inventory menus
				if (Global.WOSetup(DashboardActivity.this).IsGenesisUser() == true)
				{
					menu.removeItem(R.id.asset_page);
					menu.removeItem(R.id.ic_page);
				}
			}
		}
		catch (Exception ex)
		{
			Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.toString()).show();
		}
		
	    return true;
	}

	/**
	 * Every menu action goes through here. Most check the stored web service version before the
	 * setup permission. For example, a version parsed as major 3, minor 1 fails the 3.2 test (3 >
	 * 3 is false and 1 >= 2 is false), while major 4, minor 0 passes on the first clause.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		//handle item selection
		try
		{
			// New 3.2 Inventory Web services cannot be used until the
			// web service version has been set to 3.2.
	    	SecurePreferences securePrefs = new SecurePreferences(this);
	        // An empty string is passed when no version was stored; how WebserviceVersion parses
	        // it decides whether any gated item opens.
	        String sWSVersion = securePrefs.getString("WebserviceVersion", "");
	    	WebserviceVersion evremexVersion = new WebserviceVersion(sWSVersion);
	
	        switch (item.getItemId()) 
	        {
	        	// Physical Inventory
	        	case R.id.physicalInventory:
	    			// Physical inventory needs web service 3.2 or later and both setup flags,
	    			// InventoryPhysicalInventory and IsICFAUser. Each failure shows its own
	    			// message.
	    			if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
	    				if (Global.WOSetup(DashboardActivity.this).InventoryPhysicalInventory() && Global.WOSetup(DashboardActivity.this).IsICFAUser())
		        			{
	    					Intent intent = new Intent(DashboardActivity.this, PhysicalInventoryListActivity.class);
		                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target
		                    // forward and closes activities above it, rather than stacking a
		                    // second copy.
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);
		
		                    // animate slide in from left
		            		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		            	}
	        			else
	        			{
	        				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.physinv_no_permission)).show();
	        			}
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_physinvs)).show();
	    			}
	    			break;
	    			
				// Transfer
				case R.id.transfer:
					// Transfers need 3.2 or later plus InventoryDistributionSave and IsICFAUser.
					if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
						if (Global.WOSetup(DashboardActivity.this).InventoryDistributionSave() && Global.WOSetup(DashboardActivity.this).IsICFAUser())
						{
		                    Intent intent = new Intent(DashboardActivity.this, ICTransferListActivity.class);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);
		
		                    // animate slide in from left
		            		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
						}
						else
						{
							Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.transfer_no_permission)).show();
						}
					}
					else
					{
						Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_transfers)).show();
					}
					break;
					
				// Check in/out
				case R.id.checkout:
	    			// Check in/out needs 3.2 or later and only the IsICFAUser flag; no separate
	    			// transaction permission is checked.
	    			if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
	    				if (Global.WOSetup(DashboardActivity.this).IsICFAUser())
	        			{
	    					Intent intent = new Intent(DashboardActivity.this, WOCheckInOutListActivity.class);
	    		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		            startActivity(intent);
	    		
	    		            // animate slide in from left
	    		    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    				}
	        			else
	        			{
	        				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.checkout_no_permission)).show();
	        			}
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_checkouts)).show();
	    			}
	    			break;
				
				// Add an Inventory Item
	    		case R.id.newitemtype:
	    			// Adding an item type needs 3.2 or later plus ItemTypeSave and IsICFAUser, the
	    			// same two flags the Add UPC case checks.
	    			if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
	    				if (Global.WOSetup(DashboardActivity.this).ItemTypeSave() && Global.WOSetup(DashboardActivity.this).IsICFAUser())
	        			{
	    					Intent intent = new Intent(DashboardActivity.this, ITAddNewListActivity.class);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);
		
		                    // animate slide in from left
		            		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	        			}
	        			else
	        			{
	        				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.newitem_no_permission)).show();
	        			}
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_newitemtype)).show();
	    			}
	    			break;
	    		
				// Add a UPC to an Inventory Item
	    		case R.id.addupc:
	    			// Add UPC shares the new item type checks but opens ITAddUPCListActivity and
	    			// uses its own messages.
	    			if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
	    				if (Global.WOSetup(DashboardActivity.this).ItemTypeSave() && Global.WOSetup(DashboardActivity.this).IsICFAUser())
	        			{
	    					Intent intent = new Intent(DashboardActivity.this, ITAddUPCListActivity.class);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);
		
		                    // animate slide in from left
		            		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	        			}
	        			else
	        			{
	        				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.addupc_no_permission)).show();
	        			}
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_addupc)).show();
	    			}
	    			break;
	    			
				// Purchase Order Receives
	    		case R.id.receive:
	    			// Purchase order receives need 3.2 or later plus PurchaseOrderReceive and
	    			// IsICFAUser.
	    			if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
	    				if (Global.WOSetup(DashboardActivity.this).PurchaseOrderReceive() && Global.WOSetup(DashboardActivity.this).IsICFAUser())
	        			{
	        				Intent intent = new Intent(DashboardActivity.this, POReceiveListActivity.class);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);
		                    
		                    // animate slide in from left
		            		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	        			}
	        			else
	        			{
	        				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.receive_no_permission)).show();
	        			}
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_receives)).show();
	    			}
	    			break;
	    		
	    		// System info has no version or permission check.
	    		case R.id.sys_info:
	    			Intent intent = new Intent(DashboardActivity.this, SystemInfoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    
                    // animate slide in from left
            		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                    
	    		// The bound service's timed sync is restarted first, so its timer counts from this
	    		// manual sync. The hard sync runs even when the service is not connected.
	    		case R.id.sync_now:
	    			// restart the timed sync, then run a hard sync now
	    			if (Global.getWOWebService() != null)
	    			{
	    				Global.getWOWebService().initTimedSync();
	    			}
	    			doHardSync();
	    			
	    			break;
	    			
	    		// Drops the saved credentials and all Access* values, turns AutoLogin off, cancels
	    		// alarms and switches to the default database before showing LoginActivity. Unlike
	    		// the exit prompt, it neither clears Global nor finishes this activity.
	    		case R.id.reset_login:
	    			SecurePreferences.Editor securePrefsEditor = securePrefs.edit();
	            	
	            	securePrefsEditor.removeEncrypted("EncryptedUser");
	            	securePrefsEditor.removeEncrypted("EncryptedPassword");
	            	securePrefsEditor.putBoolean("AutoLogin", false);
	            	
	            	securePrefsEditor.removeEncrypted("AccessAlias");
	            	securePrefsEditor.removeEncrypted("AccessDomain");
	            	securePrefsEditor.removeEncrypted("AccessToken");
	            	securePrefsEditor.removeEncrypted("AccessDBName");
	            	securePrefsEditor.removeEncrypted("AccessUserName");
	            	
	            	// All removals and the AutoLogin change are committed together before the
	            	// database switch below.
	            	securePrefsEditor.commit();
	            	
	            	AlarmUtility.cancelAllSavedAlarms(DashboardActivity.this);
	    			
	    			MaintenanceContentProvider.openDefaultDatabase(DashboardActivity.this);
	    			
	    			Intent i = new Intent(this, LoginActivity.class);
	    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(i);
	    			
	    			// animate slide in from left
	    			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    			
	    			break;
	    			
	    		// The asset list has a lower bar than the inventory items: version 2.1 or later.
	    		// The "type" extra carries the EntityType name so EntityLookupActivity knows to
	    		// list assets.
	    		case R.id.asset_list:
	    			if (evremexVersion.getMajor() > 2 || (evremexVersion.getMajor() == 2 && evremexVersion.getMinor() >= 1))
	    			{
	    				Intent intentAsset = new Intent(DashboardActivity.this, EntityLookupActivity.class);
		    			intentAsset.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			intentAsset.putExtra("type", Global.EntityType.Asset.name());
		    			startActivity(intentAsset);
		    			
		    			// animate slide in from left
		    			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_assets)).show();
	    			}
	    			
	    			break;
	    			
	    		// The asset map handles permission, Play Services and the version check itself;
	    		// see goToAssetMap.
	    		case R.id.asset_map:
	    			goToAssetMap();
	    			
	    			break;
	    			
	    		// Unit history needs major version 3 or later and a live connection, and reuses
	    		// EntityLookupActivity with the Unit entity type.
	    		case R.id.unit_history:
	    			if (evremexVersion.getMajor() >= 3)
	    			{
	    				if (Global.isConnectedToInternet(DashboardActivity.this))
                        {
	    					Intent unitHistoryIntent = new Intent(DashboardActivity.this, EntityLookupActivity.class);
			    			unitHistoryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    			unitHistoryIntent.putExtra("type", Global.EntityType.Unit.name());
			    			startActivity(unitHistoryIntent);
			    			
			    			// animate slide in from left
			    			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
	    				else
	    				{
	    					Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.no_connection)).show();
	    				}
	    			}
	    			else
	    			{
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_unit_history)).show();
	    			}
	    			
	    			break;
	    			
	    		// Scanning needs 3.2 or later and a connection. With Play Services present the
	    		// in-app reader is used. Otherwise the scanner app is targeted by package; if it
	    		// is missing, startActivityForResult throws ActivityNotFoundException, and the
	    		// catch below offers to open its store page.
	    		case R.id.scan_asset:
	    			if (evremexVersion.getMajor() > 3 || (evremexVersion.getMajor() == 3 && evremexVersion.getMinor() >= 2))
	    			{
	    				if (Global.isConnectedToInternet(DashboardActivity.this))
	    				{
	    					if (Common.isPlayServicesAvailable(this))
	    					{
	    						// use Google barcode reader
	    						Intent launchIntent = new Intent(this, BarcodeCaptureActivity.class);
	        	                // Asks BarcodeCaptureActivity to turn on auto focus; its result
	        	                // comes back under SCAN_CODE.
	        	                launchIntent.putExtra("AutoFocus", true);
	        	                startActivityForResult(launchIntent, SCAN_CODE);
	    					}
	    					else
	    					{
	    						// use ZXing barcode reader if available
	        					Intent intentz = new Intent("com.google.zxing.client.android.SCAN");
	        	                // Setting the package limits the SCAN intent to that one app, so
	        	                // no other app that handles the action is picked.
	        	                intentz.setPackage("com.google.zxing.client.android");
	        	                startActivityForResult(intentz, SCAN_CODE_APP);
	    					}
	    				}
	    				else
	    				{
	    					Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.no_connection)).show();
	    				}
	    			}
	    			else
	    			{
	    				// asset scanning requires web service 3.2 or later
	    				Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_scan_assets)).show();
	    			}
	    			
	    			break;
	        }
    	}
    	catch (ActivityNotFoundException e) 
    	{
    		// The Barcode Scanner app is not installed; offer to download it from the market.
    		AlertDialog dl = new AlertDialog.Builder(DashboardActivity.this).create();
    		// This store prompt is reached only through ActivityNotFoundException, which in this
    		// method comes from starting the external scanner.
    		dl.setTitle(this.getResources().getString(R.string.barcode_scanner));
    		dl.setMessage(this.getResources().getString(R.string.download_scanner));
    		dl.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	// Opens the scanner's store listing through an ACTION_VIEW intent on a market
	            	// URI.
	            	String barcodescan = "market://details?id=com.google.zxing.client.android";
    	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(barcodescan));
    	        	startActivity(intent);
	            }
	        });
    		// Declining only closes the prompt; no scan is retried.
    		dl.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            }
	        });
    		dl.show();
        }
    	catch (Exception ex) 
    	{
    		// Any other failure, such as reading preferences or setup, is logged and shown, and
    		// the menu item still counts as handled.
    		Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
    		
            Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.getMessage()).show();;
        }

		// Returns true for every item, so the selection is consumed here even when the id matches
		// no case.
		return true;
	}
	
	/**
	 * Only the location request is handled. If the first permission was granted, the asset map
	 * flow is tried again; a denial or a cancelled request (empty results) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
        {
            case LOCATION_PERMISSIONS_REQUEST:
            {
            	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    goToAssetMap();
                }
            }
        }
	}
	
	/**
	 * Opens the asset map once three checks pass in turn: location permission, then Play Services,
	 * then major web service version 3 or later. With no permission it asks for fine location on
	 * Android 6 and later, and the result returns through onRequestPermissionsResult.
	 */
	private void goToAssetMap()
	{
		if (Common.hasLocationPermission(this))
		{
			// When Play Services is not usable, nothing further happens here and no map opens.
			if (Common.checkPlayServices(this))
			{
				SecurePreferences securePrefs = new SecurePreferences(this);
				String sWSVersion = securePrefs.getString("WebserviceVersion", "");
				WebserviceVersion evremexVersion = new WebserviceVersion(sWSVersion);
				
				if (evremexVersion.getMajor() >= 3)
				{
					Intent intentAsset = new Intent(DashboardActivity.this, AssetMapActivity.class);
					intentAsset.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentAsset);
					
					// animate slide in from left
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				else
				{
					Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(android.R.string.dialog_alert_title), this.getResources().getString(R.string.update_ws_version_assets)).show();
				}
			}
		}
		else
		{
			// Below Android 6 runtime permissions cannot be requested, so a missing permission
			// ends the flow silently.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
			{
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
			}
		}
	}
	
	/**
	 * Shared by the three list buttons. The type string goes into the "ListType" extra that
	 * WorkOrderListActivity reads to choose its list.
	 */
	public void WorkOrderList(String type)
	{
		try
		{
			Intent intent = new Intent(this, WorkOrderListActivity.class);
			intent.putExtra("ListType", type);
			startActivity(intent);
	
			// animate slide in from right
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		catch(Exception ex)
		{
			Common.getSimpleAlertDialog(DashboardActivity.this, this.getResources().getString(R.string.error), ex.toString()).show();
		}
	}
 
	/**
	 * First stage of a hard sync. It runs the setup web service, then on success (or on failure
	 * with a local WOSetup.xml) hands off to SyncAllTask and the location fix. It snapshots the
	 * code lists that SyncAllTask uses and keeps Global.isSyncing true across both tasks.
	 */
	private class SetupThenSyncTask extends AsyncTask<Void, String, ResponseResult>
	{
		/**
		 * Set only when the setup request fails: true if WOSetup.xml exists in the assigned
		 * folder, so syncing can go on with that stored setup.
		 */
		private boolean _bypassSetup;
		/**
		 * Modal progress dialog tied to the activity. It is shown in onPreExecute and dismissed at
		 * the end of doInBackground.
		 */
		private final ProgressDialog _pd = new ProgressDialog(DashboardActivity.this);
		
		/**
		 * Runs on the UI thread before the background work. Failures are looked up only among
		 * assigned and unassigned codes, before completed codes are appended. Example: assigned
		 * [A,B], unassigned [C], completed [D], with B marked failure, gives _woCodes [A,B,C,D],
		 * _noOpCodes {B} and mCompletedWOs [D].
		 */
		@Override
		protected void onPreExecute()
		{
			String[] assignedCodes = Global.getAssignedWOKeys();
			String[] unassignedCodes = Global.getUnassignedWOKeys();
			String[] completedCodes = Global.getCompletedWOKeys();
			_woCodes = new ArrayList<String>();
			
			for (int i = 0; i < assignedCodes.length; i++)
			{
				_woCodes.add(assignedCodes[i]);
			}
			
			for (int i = 0; i < unassignedCodes.length; i++)
			{
				_woCodes.add(unassignedCodes[i]);
			}
			
			_noOpCodes = new HashSet<String>();
			for (int i = 0; i < _woCodes.size(); i++)
			{
				WorkOrder wo = Global.getWorkOrderByCode(_woCodes.get(i));
				// Codes without a WorkOrder in Global are skipped when building the failure set.
				if (wo != null && wo.getResult().equalsIgnoreCase("failure"))
				{
					_noOpCodes.add(_woCodes.get(i));
				}
			}
			
			mCompletedWOs = new ArrayList<String>();
		    for (int i = 0; i < completedCodes.length; i++)
		    {
		    	_woCodes.add(completedCodes[i]);
		    	mCompletedWOs.add(completedCodes[i]);
		    }
			// Cleared here and again in doInBackground, so a flag left from an earlier sync cannot
			// trigger a lookup list rebuild.
			woSetupUpdated = false;
			
			// From here Global.isSyncing stays true until SyncAllTask.onPostExecute, or until one
			// of the error paths below resets it. Meanwhile back press is refused and onResume
			// leaves the spinner hidden because isHardSync is set.
			Global.isSyncing = true;
			isHardSync = true;
			
			_pd.setMessage(DashboardActivity.this.getResources().getString(R.string.sync_progress));
			_pd.setCancelable(false);
	        _pd.show();
		}
		
		/**
		 * Runs on the UI thread for each publishProgress call and replaces the dialog text with
		 * the latest stage.
		 */
		@Override
		protected void onProgressUpdate(String... values)
		{
			_pd.setMessage(values[0]);
		}
		
		/**
		 * Requests the setup from the server. Any failure other than an exception is returned as
		 * the result's error code; an exception becomes an ApplicationError result with the
		 * exception message, so onPostExecute handles both the same way.
		 */
		@Override
		protected ResponseResult doInBackground(Void... params)
		{
			ResponseResult rr;
			woSetupUpdated = false;
			
			try
			{
				publishProgress(DashboardActivity.this.getResources().getString(R.string.request_setup));
				
				WorkOrderSetupWS woSetupWS = new WorkOrderSetupWS(DashboardActivity.this);
				rr = woSetupWS.SendWebServiceRequest();
				
				// if there is an Error, getSetup wasn't available, so check to see if there is a setup file on storage and use that
				if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
				{
					// The fallback looks for WOSetup.xml in the assigned folder. A missing folder
					// leaves _bypassSetup false, and the file check then also finds nothing.
					File setupFolder = new File(Global.AssignedFolderPath());
					
					if (setupFolder.exists() == false)
					{
						_bypassSetup = false;
					}
					
					File setupFile = new File(setupFolder.getAbsolutePath() + File.separator + "WOSetup.xml");
					
					if (setupFile.exists() == false)
					{
						_bypassSetup = false;
					}
					else
					{
						_bypassSetup = true;
					}
				}
				
				// keep track if the setup file was updated
				woSetupUpdated = woSetupWS.getIsSetupUpdated();
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, DashboardActivity.this.getResources().getString(R.string.error), ex);
				
				// _bypassSetup is not evaluated in this path. A fresh task keeps the default
				// false, so an exception leads to the error dialog, not the bypass.
				rr = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
			}
			
			// The dialog is dismissed before returning, so SyncAllTask can show its own progress
			// dialog.
			if (_pd.isShowing())
			{
				_pd.dismiss();
			}
			
			return rr;
		}
		
		/**
		 * Decides how the chain goes on. Login and certificate errors stop the chain and reset
		 * both sync flags. Other errors go on only with a stored setup file. Success starts
		 * SyncAllTask and, for major version 2 or later, a location request.
		 */
		@Override
		protected void onPostExecute(ResponseResult rr)
		{
			// Cleared whatever the outcome, so onPrepareOptionsMenu can read the setup from now
			// on.
			mIsFirstLogin = false;
			
			if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			{
				// reset isSyncing property
				Global.isSyncing = false;
				isHardSync = false;
				Common.getInvalidLoginAlertDialog(DashboardActivity.this).show();;
			}
			else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			{
				Global.isSyncing = false;
				isHardSync = false;
				// Accepting the certificate runs this setup-then-sync task again from the start.
				Common.getInvalidCertificateAlertDialog(DashboardActivity.this, setupThenSyncCallback).show();
			}
			else if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
			{
				// a setup file on user storage exists
				if (_bypassSetup)
				{
					// The setup error is shown briefly as a toast while syncing goes on with the
					// stored setup file.
					Toast.makeText(DashboardActivity.this, rr.getMessage().trim(), Toast.LENGTH_SHORT).show();
					
					// no setup. continue...
					new SyncAllTask().execute();
					
					// do sync location task
					SecurePreferences securePrefs = new SecurePreferences(DashboardActivity.this);
					WebserviceVersion evremexVersion = new WebserviceVersion(securePrefs.getString("WebserviceVersion", ""));
					
					// The location fix is sent only for major version 2 or later, and only if
					// location permission is already granted, which startLocationListener checks.
					if (evremexVersion.getMajor() >= 2)
			    	{
						startLocationListener();
			    	}
				}
				else
				{
					// reset isSyncing property
					Global.isSyncing = false;
					// The chain stops here, so both sync flags are reset before the error dialog.
					// Pressing OK redraws the counts.
					isHardSync = false;
	        	
					_ad = new AlertDialog.Builder(DashboardActivity.this).create();
	        		_ad.setTitle(R.string.error);            
	        		_ad.setButton(DialogInterface.BUTTON_NEUTRAL, DashboardActivity.this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
	        		{
	        			@Override
	        			public void onClick(DialogInterface dialog, int which)
	        			{
	        				// refresh WO list counts
	        				refreshListCounts();
	        			}
	        		});
	            
	        		_ad.setMessage(rr.getMessage().trim());
	        		_ad.show();
				}
			}
			else
			{
				// continue...
				new SyncAllTask().execute();
				
				// do sync location task
				SecurePreferences securePrefs = new SecurePreferences(DashboardActivity.this);
				WebserviceVersion evremexVersion = new WebserviceVersion(securePrefs.getString("WebserviceVersion", ""));
				
				if (evremexVersion.getMajor() >= 2)
		    	{
					startLocationListener();
		    	}
			}
		}
	}
    
    /**
     * Retry hook for the certificate dialog. Acceptance restarts the full setup-then-sync chain.
     */
    private Common.OnInvalidCertificateAcceptance setupThenSyncCallback = new Common.OnInvalidCertificateAcceptance()
    {
    	@Override
        public void accepted()
        {
    		new SetupThenSyncTask().execute();
        }
    };
    
	/**
	 * Second stage of a hard sync. It pushes offline changes and queued transactions, purges old
	 * completed work orders, rebuilds the work order cache, and returns one message string.
	 * onPostExecute treats that string as the outcome.
	 */
	private class SyncAllTask extends AsyncTask<Void, String, String>
	{
		/**
		 * Separate modal dialog from SetupThenSyncTask's; shown in onPreExecute and dismissed at
		 * the end of doInBackground.
		 */
		private final ProgressDialog _pd = new ProgressDialog(DashboardActivity.this);

		@Override
		protected void onPreExecute()
		{
			_pd.setMessage(DashboardActivity.this.getResources().getString(R.string.sync_progress));
			_pd.setCancelable(false);
	        _pd.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			_pd.setMessage(values[0]);
		}
		
		/**
		 * Errors take two routes. InvalidWorkOrderInformation messages collect in message, one per
		 * line, and later steps go on. Login, certificate and other fatal codes throw exceptions
		 * whose text replaces the whole message. onPostExecute matches the exact texts "Invalid
		 * Login" and "Invalid Certificate", so the thrown texts must stay identical.
		 */
		@Override
		protected String doInBackground(Void... params)
		{
			// Syncs all changes made offline. NOTE: This may not include 
			// WOs that are currently being worked on.
			StringBuffer message = new StringBuffer();
			// Set when any picture, recording or signature upload succeeds. It triggers a second
			// sync-all so the server's work order data reflects the new attachments.
			boolean bIsWOResult = false;

			try
			{
				publishProgress(DashboardActivity.this.getResources().getString(R.string.syncing_wos));
				
				// First pass that syncs work order data. Codes in _noOpCodes are handed to the web
				// service with the request.
				WorkOrderSyncAllWS woSyncAllWS = new WorkOrderSyncAllWS(DashboardActivity.this, _noOpCodes);
	            ResponseResult rr = woSyncAllWS.SendWebServiceRequest();
	            
	            // invalid work order information is reported at the end
	            if (rr.getErrCode() == ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
	            {
	            	message.append(rr.getMessage() + "\n");
	            }
	            else
	            {
	                // if no error, check for new work orders retrieved
	            	if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
	                {
	            		throw new Exception("Invalid Login");
	                }
	            	else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
	                {
	            		throw new Exception("Invalid Certificate");
	                }
	            	else if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
	            	{
	            		// Codes the server reports as new are appended to _woCodes, so the
	            		// attachment and signature loops below also cover them.
	            		ArrayList<String> wosWithNewAssets = woSyncAllWS.getNewWorkOrderCodes();
	            		for (int k = 0; k < wosWithNewAssets.size(); k++)
	            			_woCodes.add(wosWithNewAssets.get(k));
	            	}
	            	else
	            	{
	            		throw new Exception(rr.getMessage());
	            	}
	            }
	            
				// attachments, assets and inventory are only sent when no work order was reported invalid
				if (message.length() <= 0)
				{
		    		// Runs only when no work order was reported invalid so far; otherwise all
		    		// uploads and queued transactions wait for a later sync. The finally block
		    		// still runs the purge and the cache rebuild.
		    		for (int i = 0; i < _woCodes.size(); i ++)
		    		{
		    			String currWOCode = _woCodes.get(i);
		    			// The work order open in another screen is skipped so its files are not
		    			// sent while being edited. onResume clears this code while the dashboard
		    			// is visible.
		    			if (currWOCode.equals(Global.WorkOrderCodeInUse))
		    			{
		    				continue;
		    			}
		    			
		    			// Only files in the work order's "NotSynced" picture folder are sent; each
		    			// file goes in its own request.
		    			File picturesDirectory = new File(Global.PictureFolderPath(currWOCode, "NotSynced"));
		    	        
		    			if (picturesDirectory.exists())
		    			{
		    				File[] pictures = picturesDirectory.listFiles();
		    			
			    			// The stage text is published once for each work order that has
			    			// pictures, not once per file.
			    			if (pictures.length > 0)
			    			{
			    				publishProgress(DashboardActivity.this.getResources().getString(R.string.syncing_images));
			    			}
			    			
			    			for (int j = 0; j < pictures.length; j++)
			    			{
		    					// An invalid work order response adds a line and the loop goes on
		    					// with the next file. A login error or any other non-OK code
		    					// throws and ends the sync.
		    					WorkOrderAttachmentsWS woAttachmentWS = new WorkOrderAttachmentsWS(DashboardActivity.this, pictures[j], currWOCode);                         
		    					rr = woAttachmentWS.SendWebServiceRequest();
		    					if (rr.getErrCode() == ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
		    					{
		    						message.append(rr.getMessage() + "\n");
		    					}
		    					else
		    					{
		    						if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
		    						{
		    							throw new Exception("Invalid Login");
		    						}
		    						else if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
		    						{
		    							throw new Exception(rr.getMessage());
		    						}
		    						
		    						bIsWOResult = true;
		    					}
			    			}
		    			}
		    		}
		    		
		    		// Voice recordings follow the same per-file pattern as pictures, from the
		    		// "NotSynced" voice folder.
		    		for (int vi = 0; vi < _woCodes.size(); vi ++)
		    		{
		    			String currWOCode = _woCodes.get(vi);
		    			if (currWOCode.equals(Global.WorkOrderCodeInUse))
		    			{
		    				continue;
		    			}
		    			
		    			File voiceDirectory = new File(Global.VoiceFolderPath(currWOCode, "NotSynced"));
		    			
		    			if (voiceDirectory.exists())
		    			{
		    				File[] recordings = voiceDirectory.listFiles();
		    				
		    				if (recordings.length > 0)
		    				{
		    					publishProgress(DashboardActivity.this.getResources().getString(R.string.syncing_audio));
		    				}
		    				
		    				for (int j = 0; j < recordings.length; j++)
		    				{
		    					WorkOrderAttachmentsWS woAttachmentWS = new WorkOrderAttachmentsWS(DashboardActivity.this, recordings[j], currWOCode);
		    					rr = woAttachmentWS.SendWebServiceRequest();
		    					if (rr.getErrCode() == ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
		    					{
		    						message.append(rr.getMessage() + "\n");
		    					}
		    					else
		    					{
		    						if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
		    						{
		    							throw new Exception("Invalid Login");
		    						}
		    						else if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
		    						{
		    							throw new Exception(rr.getMessage());
		    						}
		    						
		    						bIsWOResult = true;
		    					}
		    				}
		    			}
		    		}
		    		
		    		// Each .png in a work order's "NotSynced" signature folder is sent with signer
		    		// data read from the one WOSignature.xml in that folder. Zero or several such
		    		// files throw and stop the whole sync. Several PNGs in one folder all reuse
		    		// the same signer data.
		    		for (int wi = 0; wi < _woCodes.size(); wi ++)
		    		{
		    			String currWOCode = _woCodes.get(wi);
		    			if (currWOCode.equals(Global.WorkOrderCodeInUse))
		    			{
		    				continue;
		    			}
					    
		    			File signaturesDirectory = new File(Global.SignatureFolderPath(currWOCode, "NotSynced"));
		    			
				        if (signaturesDirectory.exists())
				        {
				        	File[] signatureFiles = signaturesDirectory.listFiles();
				        	
				        	for (int xi = 0; xi < signatureFiles.length; xi++)
				        	{
				        		// Files without ".png" in their name, including the XML data file,
				        		// are not uploaded themselves.
				        		if (signatureFiles[xi].getName().contains(".png"))
								{
									File[] woInfos = signaturesDirectory.listFiles(new WorkOrderFileFilter("WOSignature.xml"));
									
									if (woInfos.length > 1)
									{
										throw new Exception("Too many signature files found for Work Order #" + currWOCode);
									}
									else if (woInfos.length <= 0)
									{
										throw new Exception("No signature data file found for Work Order #" + currWOCode);
									}
									
									File woInfo = woInfos[0];
									
									// read the signer data for this signature
									FileInputStream fis = new FileInputStream(woInfo);
									XMLReader xmlr;
									// A new SAX reader is built for each signature file. The
									// entity resolver hands back empty input for every external
									// entity, so parsing never loads content from outside the
									// file.
									xmlr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
									xmlr.setEntityResolver(new EntityResolver()
									{
										@Override
										public InputSource resolveEntity(String publicId, String systemId)
										{
											// never load external entities
											return new InputSource(new StringReader(""));
										}
									});
									// The handler collects the signer name, date signed and work
									// order id that the signature request needs.
									SignatureHandler sh = new SignatureHandler();
									xmlr.setContentHandler(sh);
									// The stream is closed in finally, so a parse error does not
									// leave the file open before the exception ends the sync.
									try
									{
										xmlr.parse(new InputSource(fis));
									}
									finally
									{
										fis.close();
									}
									WorkOrderSignature sig = sh.getSignature();
									
									// send signature web method
									WorkOrderSignatureWS woSignatureWS = new WorkOrderSignatureWS(DashboardActivity.this, signatureFiles[xi], sig.getSignerName(), sig.getDateSigned(), sig.getWOId());
									// Signature responses are checked like the work order sync,
									// including a separate certificate error branch.
									rr = woSignatureWS.SendWebServiceRequest();
									if (rr.getErrCode() == ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
									{
										message.append(rr.getMessage() + "\n");
									}
									else
									{
										if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
										{
											throw new Exception("Invalid Login");
										}
										else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
										{
				                    		throw new Exception("Invalid Certificate");
				                        }
										else if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
										{
											throw new Exception(rr.getMessage());
										}
										
										bIsWOResult = true;
									}
								}
				        	}
				        }
		    		}
		    		
		    		// Sync work orders again after attachments or signatures were sent
		    		if (bIsWOResult)
		    		{
		    			// publish progress...
		    			publishProgress(DashboardActivity.this.getResources().getString(R.string.syncing_wos));
		    			
		    			// The second pass runs only after a successful attachment or signature
		    			// upload. It reuses _noOpCodes and the same error handling as the first
		    			// pass.
		    			WorkOrderSyncAllWS currWo = new WorkOrderSyncAllWS(DashboardActivity.this, _noOpCodes);
		    			
		    			ResponseResult tempRR = currWo.SendWebServiceRequest();
		                
		                // invalid work order information is reported at the end
		    			if (tempRR.getErrCode() == ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
		                {
		    				message.append(tempRR.getMessage() + "\n");
		                }
		    			else
		    			{
		    				if (tempRR.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
			            	else if (tempRR.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
			            	else if (tempRR.getErrCode() != ResponseErrorCodeEnum.Ok.index())
			            	{
			            		throw new Exception(tempRR.getMessage());
			            	}
		    			}
		    		}
				
					// SYNC ASSET UPDATES
					ArrayList<Asset> assets = AssetUtility.getUpdatedAssets(DashboardActivity.this);
					// Each asset with local edits can carry up to three pending changes: meter
					// count, GPS location and tag. Each change is sent on its own; success moves
					// the new value to the current value and clears the pending one.
					if (assets != null && assets.size() > 0)
					{
						StringBuilder currentError = new StringBuilder();
						
						for (int i = 0; i < assets.size(); i++)
						{
							// Error text is gathered per asset and reset for each one, so one
							// asset's messages never reach another.
							currentError.setLength(0);
							Asset currAsset = assets.get(i);
							
							// UPDATE METER COUNT
							if (currAsset.getNewDateAsOf() != null)
							{
								// A pending meter reading is marked by a non-null new as-of date.
								// On OK the new count and date become current, and the pending
								// date and count are reset to null and 0.
								UpdateMeterCountWS updateMeterCount = new UpdateMeterCountWS(DashboardActivity.this, currAsset);
								rr = updateMeterCount.SendWebServiceRequest();
								
								// UpdateError only records the message and keeps the pending
								// values for a later sync. Login, certificate and application
								// errors throw. Any other code is ignored and also keeps the
								// pending values.
								if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
								{
									// set new meter count/dateAsOf to current after successful server update...
									// ...and clear new data
									currAsset.setCurrentMeterCount(currAsset.getNewMeterCount());
									currAsset.setDateAsOf(currAsset.getNewDateAsOf());
									currAsset.setNewDateAsOf(null);
									currAsset.setNewMeterCount(0);
								}
								else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
								{
									// save the error if there is one
									currentError.append(updateMeterCount.getErrorMessage()).append("\n");
								}
				            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
				                {
				            		throw new Exception("Invalid Login");
				                }
								else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
				                {
				            		throw new Exception("Invalid Certificate");
				                }
								else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
				            	{
									throw new Exception(rr.getMessage());
				            	}
							}
							
							// UPDATE GPS LOCATION
							if (currAsset.getNewLatitude() != 0.0f && currAsset.getNewLongitude() != 0.0f)
							{
								// A location counts as pending only when both new coordinates are
								// non-zero. For example, latitude 0.0 with longitude 12.5 is not
								// sent. After OK all three new values are reset to 0.0 so the
								// asset is not resent.
								GPSLocationWS updateLocation = new GPSLocationWS(DashboardActivity.this, currAsset.getNewLatitude(), currAsset.getNewLongitude(), currAsset.getNewAltitude());
								updateLocation.setAssetServerId(currAsset.getServerId());
								rr = updateLocation.SendWebServiceRequest();
								
								if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
								{
									// set new location to current after successful server update...
									// ...and clear new data
									currAsset.setCurrentLatitude(currAsset.getNewLatitude());
									currAsset.setCurrentLongitude(currAsset.getNewLongitude());
									currAsset.setCurrentAltitude(currAsset.getNewAltitude());
									currAsset.setNewLatitude(0.0f);
									currAsset.setNewLongitude(0.0f);
									currAsset.setNewAltitude(0.0f);
								}
								else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
								{
									// save the error if there is one
									currentError.append(updateLocation.getErrorMessage());
								}
				            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
				                {
				            		throw new Exception("Invalid Login");
				                }
								else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
				                {
				            		throw new Exception("Invalid Certificate");
				                }
								else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
				            	{
									throw new Exception(rr.getMessage());
				            	}
							}
							
							// UPDATE ASSET TAG
							if (currAsset.getAssetTagNew() != null)
							{
								// Update current Asset on the server
								WorkOrderUpdateAssetWS updateAsset = new WorkOrderUpdateAssetWS(DashboardActivity.this, currAsset);
								// A non-null new tag is pending. On OK it becomes the original tag
								// and the new tag is cleared to null.
								rr = updateAsset.SendWebServiceRequest();
								
								if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
								{
									// set newAssetTag to OrigAssetTag after successful server update...
									// ...and clear new data
									currAsset.setAssetTagOrig(currAsset.getAssetTagNew());
									currAsset.setAssetTagNew(null);
								}
								else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
								{
									// save the error if there is one
									currentError.append(updateAsset.getErrorMessage());
								}
				            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
				                {
				            		throw new Exception("Invalid Login");
				                }
								else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
				                {
				            		throw new Exception("Invalid Certificate");
				                }
								else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
				            	{
									throw new Exception(rr.getMessage());
				            	}
							}
							
							// Messages from the three updates are joined and trimmed. For example,
							// a meter error "X" (with its newline) and a GPS error "Y" give
							// "X\nY". An empty result leaves the stored error message as it was.
							String error = currentError.toString().trim();
							if (!Common.isEmpty(error))
							{
								currAsset.setErrorMessage(error);
							}
							
							// Each asset is written back after its updates, whether or not any
							// request was sent, so the cleared or still pending values are saved.
							currAsset.write(DashboardActivity.this);
						}
					}
					
					// SYNC POReceives
					ArrayList<POReceive> sendReceives = InventoryUtility.getPOReceivesToPost(DashboardActivity.this);
					// Queued purchase order receives are posted one at a time. OK deletes the
					// local record. UpdateError stores the message, sets the status to Pending and
					// saves it for a retry. Fatal codes throw, and any other code leaves the
					// record as it is.
					if (sendReceives != null && sendReceives.size() > 0)
					{
						for (int i = 0; i < sendReceives.size(); i++)
						{
							POReceive por = sendReceives.get(i);
							
							// Send webservice
							PurchaseOrderReceiveWS receiveWS = new PurchaseOrderReceiveWS(DashboardActivity.this, por);
							rr = receiveWS.SendWebServiceRequest();
							if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
							{
								por.delete(DashboardActivity.this);
							}
							else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
							{
								// save the error if there is one
				            	por.setErrorMsg(receiveWS.getErrorMessage());
				            	por.setStatus(Global.ICTransactionStatusType.Pending.index());
				            	por.write(DashboardActivity.this);
				            }
			            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
			            	{
								throw new Exception(rr.getMessage());
			            	}
						}
					}
					
					
					// SYNC ICTransfers
					ArrayList<ICTransfer> sendTransfers = InventoryUtility.getICTransfersToPost(DashboardActivity.this);
					// Transfers follow the same pattern. On OK, before the local record is
					// deleted, every asset found by a tracking id in the transfer details is moved
					// to the transfer's destination location.
					if (sendTransfers != null && sendTransfers.size() > 0)
					{
						for (int j = 0; j < sendTransfers.size(); j++)
						{
							ICTransfer ict = sendTransfers.get(j);
							
							// Send webservice
							InventoryControlTransferWS transferWS = new InventoryControlTransferWS(DashboardActivity.this, ict);
							rr = transferWS.SendWebServiceRequest();
							if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
							{
								// update asset locations
								for (TransactionDetail td : ict.getTransferDetails())
								{
									for (TrackingInfo t : td.getTrackingIds())
									{
										// Tracking ids with no matching local asset are skipped;
										// other ids in the transfer are still moved.
										Asset asset = Asset.getAssetByTrackingId(DashboardActivity.this, t.getTrackingId());
										
										if (asset != null)
										{
											asset.setInventoryLocation(ict.getToLocation());
											
											asset.write(DashboardActivity.this);
										}
									}
								}
								
								ict.delete(DashboardActivity.this);
							}
							else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
							{
								// save the error if there is one
				            	ict.setErrorMsg(transferWS.getErrorMessage());
				            	ict.setStatus(Global.ICTransactionStatusType.Pending.index());
				            	ict.write(DashboardActivity.this);
				            }
			            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
			            	{
								throw new Exception(rr.getMessage());
			            	}
						}
					}
					
					
					// SYNC WO CHECK-IN/OUTs
					ArrayList<WOCheckInOut> sendCheckInOuts = InventoryUtility.getWOCheckOutsToPost(DashboardActivity.this);
					// Work order check-ins and check-outs follow the same delete, Pending or throw
					// pattern as receives.
					if (sendCheckInOuts != null && sendCheckInOuts.size() > 0)
					{
						for (int i = 0; i < sendCheckInOuts.size(); i++)
						{
							WOCheckInOut wocio = sendCheckInOuts.get(i);
							
							// Send webservice
							WorkOrderCheckOutWS checkOutWS = new WorkOrderCheckOutWS(DashboardActivity.this, wocio);
							rr = checkOutWS.SendWebServiceRequest();
							if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
							{
								wocio.delete(DashboardActivity.this);
							}
							else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
							{
								// save the error if there is one
				            	wocio.setErrorMsg(checkOutWS.getErrorMessage());
				            	wocio.setStatus(Global.ICTransactionStatusType.Pending.index());
				            	wocio.write(DashboardActivity.this);
				            }
			            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
			            	{
								throw new Exception(rr.getMessage());
			            	}
						}
					}
					
					// SYNC PHYSICAL INVENTORIES
					ArrayList<PhysicalInventory> sendPhysicalInventories = InventoryUtility.getPhysicalInventoriesToPost(DashboardActivity.this);
					// Physical inventory work lists follow the same delete, Pending or throw
					// pattern.
					if (sendPhysicalInventories != null && sendPhysicalInventories.size() > 0)
					{
						for (int i = 0; i < sendPhysicalInventories.size(); i++)
						{
							PhysicalInventory pi = sendPhysicalInventories.get(i);
							
							// Send webservice
							PhysicalInventoryUpdateWorkListWS piListWS = new PhysicalInventoryUpdateWorkListWS(DashboardActivity.this, pi);
							rr = piListWS.SendWebServiceRequest();
							if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
							{
								pi.delete(DashboardActivity.this);
							}
							else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
							{
								// save the error if there is one
				            	pi.setErrorMsg(piListWS.getErrorMessage());
				            	pi.setStatus(Global.ICTransactionStatusType.Pending.index());
				            	pi.write(DashboardActivity.this);
				            }
			            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
			            	{
								throw new Exception(rr.getMessage());
			            	}
						}
					}
					
					// SYNC ITEMTYPE ADD UPC REQUESTS
					ArrayList<ItemTypeAddUPC> sendItemTypeAddUPCs = InventoryUtility.getItemTypeAddUPCsToPost(DashboardActivity.this);
					// UPC additions delete on OK. On UpdateError only the error message is stored
					// and saved; the status is not set to Pending as it is for the transaction
					// types above.
					if (sendItemTypeAddUPCs != null && sendItemTypeAddUPCs.size() > 0)
					{
						for (int i = 0; i < sendItemTypeAddUPCs.size(); i++)
						{
							ItemTypeAddUPC itUPC = sendItemTypeAddUPCs.get(i);
							
							// Send webservice
							ItemTypeAddUPCWS addUPCWS = new ItemTypeAddUPCWS(DashboardActivity.this, itUPC);
							rr = addUPCWS.SendWebServiceRequest();
							if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
							{
								itUPC.delete(DashboardActivity.this);
							}
							else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
							{
								// save the error if there is one
				            	itUPC.setErrorMsg(addUPCWS.getErrorMessage());
				            	itUPC.write(DashboardActivity.this);
				            }
			            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
			            	{
								throw new Exception(rr.getMessage());
			            	}
						}
					}
					
					// SYNC NEW INVENTORY ITEMS
					ArrayList<NewItemType> sendNewItemTypes = InventoryUtility.getNewItemTypesToPost(DashboardActivity.this);
					// New item types are handled like UPC additions: delete on OK, or store the
					// error message without a status change.
					if (sendNewItemTypes != null && sendNewItemTypes.size() > 0)
					{
						for (int i = 0; i < sendNewItemTypes.size(); i++)
						{
							NewItemType newInvItem = sendNewItemTypes.get(i);
							
							// Send webservice
							ItemTypeAddNewWS sendNewItemTypeWS = new ItemTypeAddNewWS(DashboardActivity.this, newInvItem);
							rr = sendNewItemTypeWS.SendWebServiceRequest();
							if (rr.getErrCode() == ResponseErrorCodeEnum.Ok.index())
							{
								newInvItem.delete(DashboardActivity.this);
							}
							else if (rr.getErrCode() == ResponseErrorCodeEnum.UpdateError.index())
							{
								// save the error if there is one
				            	newInvItem.setErrorMsg(sendNewItemTypeWS.getErrorMessage());
				            	newInvItem.write(DashboardActivity.this);
				            }
			            	else if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			                {
			            		throw new Exception("Invalid Login");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			                {
			            		throw new Exception("Invalid Certificate");
			                }
							else if (rr.getErrCode() == ResponseErrorCodeEnum.ApplicationError.index())
			            	{
								throw new Exception(rr.getMessage());
			            	}
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Any thrown error replaces the whole message, including collected invalid work
				// order lines, with the exception text. onPostExecute matches this text for login
				// and certificate errors.
				message = new StringBuffer();
				message.append(ex.getMessage());
			}
			finally
			{
				// names of completed work order files that could not be deleted
                StringBuilder fileDeleteFailedMessage = new StringBuilder();
                
                // Runs after success or failure. It purges old completed work orders, rebuilds the
                // cache and lookup lists, and turns an empty message into the success text. An
                // exception here replaces the message with its own text.
                try
                {
					// Purge older completed work orders from local storage
					int daysToKeep = 0;
					// With no setup, daysToKeep stays 0 and no purge runs.
					WorkOrderSetup woSetup = Global.WOSetup(DashboardActivity.this);
					if (woSetup != null)
					{
						daysToKeep = woSetup.KeepCompletedDays();
					}
					
					if (daysToKeep > 0)
		        	{
						SecurePreferences securePrefs = new SecurePreferences(DashboardActivity.this);
						
						// can only be done once a day...
						// check to see if last purge happened today
						long lastPurgeMillis = securePrefs.getLong("LastCompletedPurgeDate", 0);
						// Midnight of today in the device's time zone, used as the once-a-day key.
						Calendar today = Calendar.getInstance();
						today.set(Calendar.HOUR_OF_DAY, 0);
						today.clear(Calendar.MINUTE);
						today.clear(Calendar.SECOND);
						today.clear(Calendar.MILLISECOND);
						
						// The purge runs at most once per calendar day. The stored value is the
						// midnight of the last purge day, so a match means today's purge has
						// already run.
						if (lastPurgeMillis != today.getTimeInMillis())
						{
							SecurePreferences.Editor securePrefsEditor = securePrefs.edit();
							
							// Completed dates are parsed as MM/dd/yyyy in US form. A date that
							// does not parse throws, the catch below replaces the message, and the
							// purge date is not saved, so the purge runs again on the next sync.
							SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
							
							// cutoff is midnight, daysToKeep days ago
							Calendar cutoff = Calendar.getInstance();
							cutoff.set(Calendar.HOUR_OF_DAY, 0);
							cutoff.clear(Calendar.MINUTE);
							cutoff.clear(Calendar.SECOND);
							cutoff.clear(Calendar.MILLISECOND);
							
							// The cutoff is midnight daysToKeep days back. With 7 days on the 20th
							// it is midnight of the 13th: a work order completed on the 12th is
							// purged, one completed on the 13th is kept, because the test is
							// strictly less-than.
							cutoff.add(Calendar.DATE, -daysToKeep);
							
							// Walks the completed codes taken in SetupThenSyncTask.onPreExecute;
							// codes no longer in Global are skipped.
							for (String key : mCompletedWOs)
							{
								WorkOrder wo = Global.getWorkOrderByCode(key);
								
								if (wo != null)
								{
									Date d = sdf.parse(wo.getCompletedDate());
									
									if (d.getTime() < cutoff.getTimeInMillis())
									{
										String completedPath = Global.CompletedFolderPath();
	                            		File completedFolder = new File(completedPath);
	                            		// The completed work order's data file is named from its
	                            		// code plus "_WOInfo_0.xml" in the completed folder.
	                            		File xmlFile = new File(completedFolder.getAbsolutePath() + File.separator + wo.getWOCode() + "_WOInfo_0.xml");
										// A file that fails to delete is listed by name. Its
										// attachments and call logs are still removed after that.
										boolean deleted = xmlFile.delete();
										
										if (!deleted)
	                					{
	                                        if (fileDeleteFailedMessage.length() > 0)
	                                        {
	                                            fileDeleteFailedMessage.append(", " + xmlFile.getName());
	                                        }
	                                        else
	                                        {
	                                            fileDeleteFailedMessage.append("Failed to delete file(s) " + xmlFile.getName());
	                                        }
	                					}
										
										// Remove associated attachments
							    		Common.removeAttachments(key);
							    		
							    		// Remove associated call logs
						    			Common.removeCalls(DashboardActivity.this, key);
									}
								}
							}
							
							// purge done, so remember today as the last purge date
							securePrefsEditor.putLong("LastCompletedPurgeDate", today.getTimeInMillis());
							// The purge date is saved only after every completed work order has
							// been checked without an exception.
							securePrefsEditor.commit();
						}
		        	}
					
					// init cache for listview
					publishProgress(DashboardActivity.this.getResources().getString(R.string.init_files));
					
					// Initialize the Work Order cache with the most up to date data from the server
					Global.initWOCache(DashboardActivity.this);
					
					// Reinitialize the lookup lists if new WO setup data was received
					if (woSetupUpdated)
					{
						// Lookup lists are rebuilt only when the setup request reported new setup
						// data.
						Global.initializeLookupListsSAX(DashboardActivity.this);
					}
					
					// The success text is used only when no invalid work order lines or errors
					// were gathered, so onPostExecute can test for success by exact match.
					if (message.toString().trim().equals(""))
					{
						message.append(DashboardActivity.this.getResources().getString(R.string.sync_success));
					}
                }
                catch (Exception ex)
                {
                	// A purge or cache failure replaces the message with the exception text, even
                	// if it was the success text.
                	message = new StringBuffer();
                	message.append(ex.getMessage());
                }
                finally
                {
                	// failed deletions replace the sync message
                	if (fileDeleteFailedMessage.length() > 0)
                	{
                		// Files that failed to delete replace whatever message was there,
                		// including success, so the user sees the list of failed files in the
                		// general error dialog.
                		message = new StringBuffer();
                		message.append(fileDeleteFailedMessage.toString());
                	}
                }
			}
			
			// Dismissed on the background thread before returning.
			if (_pd.isShowing())
			{
				_pd.dismiss();
			}
			
			return message.toString();
		}
		
		/**
		 * Ends the hard sync: both sync flags are cleared first, so back press and the title bar
		 * work again whatever the outcome.
		 */
		@Override
		protected void onPostExecute(String message)
		{
			Global.isSyncing = false;
			isHardSync = false;
			
			try
			{
				// Success means the message equals the success text exactly; any appended line
				// sends the result to the error handling below.
				if (message.equals(DashboardActivity.this.getResources().getString(R.string.sync_success)))
	        	{
					// Runs onPrepareOptionsMenu again, so the menu pruning reflects the setup now
					// that mIsFirstLogin is false.
					DashboardActivity.this.invalidateOptionsMenu();
					
					// Reinitialize the WO cache variables
					Global.initWOCache(DashboardActivity.this);
										
					// Counts are redrawn after the cache rebuild so they match the synced data.
					refreshListCounts();
					
					// indicate via sound and vibrate if new Work Orders have been retrieved from the web service
					if (Global.allSyncCountsZero())
					{
						// no changes noted...
						message = message + "\n" + DashboardActivity.this.getResources().getString(R.string.no_changes);
					}
					else
					{
						// New work orders trigger an alert that follows the ringer mode: normal
						// plays the default notification sound and vibrates, vibrate mode only
						// vibrates, silent does neither.
						if (Global.woAddedCount > 0)
						{
							AudioManager am = (AudioManager) DashboardActivity.this.getSystemService(Context.AUDIO_SERVICE);
							
							if (am != null)
							{
						        int ringerModeCode = am.getRingerMode();
						 
						        if (ringerModeCode == AudioManager.RINGER_MODE_NORMAL)
						        {
						        	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			        				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			        				
			        				if (r != null)
			        				{
			        					r.play();
			        				}
			
									// vibrate
									Vibrator v = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
									
									if (v != null)
									{
										// Pattern {0, 500, 250, 500}: no delay, vibrate 500 ms,
										// pause 250 ms, vibrate 500 ms; -1 means the pattern plays
										// once.
										v.vibrate(new long[]{0, 500, 250, 500}, -1);
									}
								}
						        
						        if (ringerModeCode == AudioManager.RINGER_MODE_VIBRATE)
						        {
						        	// vibrate
									Vibrator v = (Vibrator) DashboardActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
									
									if (v != null)
									{
										v.vibrate(new long[]{0, 500, 250, 500}, -1);
									}
						        }
					        }
							
							// The wos_added string takes the count as a format argument; the
							// updated, synced and removed lines below follow the same pattern.
							message = message + "\n" + DashboardActivity.this.getResources().getString(R.string.wos_added, Global.woAddedCount);
						}
						
						if (Global.woUpdatedCount > 0)
						{
							message = message + "\n" + DashboardActivity.this.getResources().getString(R.string.wos_updated, Global.woUpdatedCount);
						}
						
						if (Global.woSyncedCount > 0)
						{
							message = message + "\n" + DashboardActivity.this.getResources().getString(R.string.wos_synced, Global.woSyncedCount);
						}
						
						if (Global.woRemovedCount > 0)
						{
							message = message + "\n" + DashboardActivity.this.getResources().getString(R.string.wos_removed, Global.woRemovedCount);
						}
					}
					
					// clear counts...
					Global.clearSyncCounts();
	            	
					// The long toast lists the success text and one line for each non-zero
					// counter. The counters were cleared just before, so the next sync starts at
					// zero.
					Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_LONG).show();
	        	}
	        	else
	    		{
					// These exact texts come from the exceptions thrown in doInBackground. Any
					// other text falls through to the general dialog.
					if (message.equals("Invalid Login"))
					{
						Common.getInvalidLoginAlertDialog(DashboardActivity.this).show();;
					}
					else if (message.equalsIgnoreCase("Invalid Certificate"))
					{
						// Accepting the certificate reruns only SyncAllTask, without the setup
						// stage.
						Common.getInvalidCertificateAlertDialog(DashboardActivity.this, syncAllCallback).show();
					}
					else
					{
					   	// Shows collected invalid work order lines, a fatal error or file delete
					   	// failures. OK rebuilds the cache and counts, since part of the sync may
					   	// have changed local data.
					   	_ad = new AlertDialog.Builder(DashboardActivity.this).create();
					    _ad.setTitle(DashboardActivity.this.getResources().getString(android.R.string.dialog_alert_title));
					    _ad.setButton(DialogInterface.BUTTON_NEUTRAL, DashboardActivity.this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
					    {
					    	@Override
					    	public void onClick(DialogInterface dialog, int which) 
					        {
					    		try
					    		{
					    			// re-init cache for listview
					    			Global.initWOCache(DashboardActivity.this);
					    			
					    			refreshListCounts();
		            		 	}
			            		catch(Exception ex)
			            		{
			            			Log.e(LOG_TAG, DashboardActivity.this.getResources().getString(R.string.error), ex);
			            			
			            			Common.getSimpleAlertDialog(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.error), ex.getMessage()).show();;
			     	            }
					        }
					     });
					    _ad.setMessage(message.trim());
					    _ad.show();
					}
	    		}
				
				// clear counts...
				Global.clearSyncCounts();
			}
			catch(Exception ex)
	        {
	            Log.e(LOG_TAG, DashboardActivity.this.getResources().getString(R.string.error), ex);
	            
	            Common.getSimpleAlertDialog(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.error), ex.getMessage()).show();;
	        }
		}
	}
    
    /**
     * Retry hook for a certificate error during sync-all. It starts a new SyncAllTask with the
     * code lists of the last setup stage still in place.
     */
    private Common.OnInvalidCertificateAcceptance syncAllCallback = new Common.OnInvalidCertificateAcceptance()
    {
    	@Override
        public void accepted()
        {
    		new SyncAllTask().execute();
        }
    };
		
	/**
	 * Sends the last fix stored in mLocation to the GPS web service. It is started from
	 * onLocationChanged once a fix arrives, and again through syncLocationCallback after a
	 * certificate is accepted.
	 */
	private class SyncLocationTask extends AsyncTask<Void, String, ResponseResult>
	{
		@Override
		protected ResponseResult doInBackground(Void... params)
		{
			ResponseResult rr = null;
			
			try
			{
				// only send when a location is known
				if (mLocation != null)
				{
					// Uses the Location object directly, unlike the asset updates, which pass
					// separate coordinates.
					GPSLocationWS gpsWS = new GPSLocationWS(DashboardActivity.this, mLocation);
					rr = gpsWS.SendWebServiceRequest();
				}
			}
			catch (Exception ex)
			{
				// Exceptions become an ApplicationError result, so onPostExecute shows the message
				// in a toast.
				rr = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
			}
			
			return rr;
		}
		
		/**
		 * Login and certificate errors open their dialogs, and other failures show a long toast. A
		 * successful send shows nothing.
		 */
		@Override
		protected void onPostExecute(ResponseResult rr)
		{
			if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			{
				Common.getInvalidLoginAlertDialog(DashboardActivity.this).show();;
			}
			else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			{
				Common.getInvalidCertificateAlertDialog(DashboardActivity.this, syncLocationCallback).show();
			}
			else if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
			{
				Toast.makeText(DashboardActivity.this, rr.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Retry hook that sends the stored location again after the certificate is accepted.
	 */
	private Common.OnInvalidCertificateAcceptance syncLocationCallback = new Common.OnInvalidCertificateAcceptance()
    {
    	@Override
        public void accepted()
        {
    		new SyncLocationTask().execute();
        }
    };

    /**
     * Writes the number of assigned, unassigned and completed keys in Global into the three count
     * views. It must run after a layout holding those ids has been inflated.
     */
    private void refreshListCounts()
    {
		((TextView)findViewById(R.id.mywo_count)).setText(String.format("%d", Global.getAssignedWOKeys().length));
		((TextView)findViewById(R.id.unassignedwo_count)).setText(String.format("%d", Global.getUnassignedWOKeys().length));
		((TextView)findViewById(R.id.completedwo_count)).setText(String.format("%d", Global.getCompletedWOKeys().length));
    }
    
    /**
     * Location state for one request at a time. startLocationListener replaces the manager,
     * listener and runnable, and clears mLocation, on each call.
     */
    private LocationManager mLocationManager;
	private LocationListener mGPSLocationListener;
	/**
	 * Created with the activity on the main thread, so the timeout runnable also runs there.
	 */
	private Handler mLocationTimeout = new Handler();
	private Runnable mLocationRunnable;
	private Location mLocation;
	
	/**
	 * Permission request code checked in onRequestPermissionsResult; it is used for fine location
	 * only.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	
	/**
	 * Asks once for a fine-accuracy location and gives up after 60 seconds. Without location
	 * permission it returns at once and requests nothing; only the asset map path asks for
	 * permission.
	 */
	private void startLocationListener()
	{
		if (!Common.hasLocationPermission(this))
		{
			return;
		}
		
		// Cleared so the timeout judges this request only, not a fix left from an earlier sync.
		mLocation = null;
		
		// Runs 60 seconds after the request. If no fix has arrived, the listener is removed so a
		// late fix is not sent.
		mLocationRunnable = new Runnable()
    	{
    		@Override
    		public void run()
    		{
				// timed out without a location, stop listening
    			if (mLocation == null && mGPSLocationListener != null)
    			{
    				mLocationManager.removeUpdates(mGPSLocationListener);
    			}
    		}
    	};
    	
    	// Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        
        // Define a listener that responds to location updates
        mGPSLocationListener = new LocationListener()
        {
            // A fix cancels the timeout and starts SyncLocationTask, which reads mLocation, so the
            // assignment must come first.
            @Override
            public void onLocationChanged(Location location)
            {
            	// a location was found, cancel the timeout and send it
            	mLocation = location;
                mLocationTimeout.removeCallbacks(mLocationRunnable);
              
                new SyncLocationTask().execute();
            }

			// When the provider reports OUT_OF_SERVICE, only the timeout is cancelled; the
			// listener stays registered.
			@Override
			public void onStatusChanged(String provider, int status, Bundle bundle)
			{
				if (status == LocationProvider.OUT_OF_SERVICE)
				{
					mLocationTimeout.removeCallbacks(mLocationRunnable);
				}
			}
			
			@Override
			public void onProviderEnabled(String provider)
			{
			}
			
			// Disabling the provider also cancels the timeout without removing the listener.
			@Override
			public void onProviderDisabled(String provider)
			{
				mLocationTimeout.removeCallbacks(mLocationRunnable);
			}
        };
        
        // get the most accurate location provider available
        // Register the listener with the Location Manager to receive location updates
        Criteria criteria = new Criteria();
        // Fine accuracy prefers a GPS-grade provider. getBestProvider is limited to enabled
        // providers by the true argument.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = mLocationManager.getBestProvider(criteria, true);
        
        // request a single update and give up after a minute
        if (mLocationManager.isProviderEnabled((LocationManager.GPS_PROVIDER)) || mLocationManager.isProviderEnabled((LocationManager.NETWORK_PROVIDER)))
        {	
        	// The request is made only when GPS or network location is enabled. A null Looper
        	// delivers the single update on the calling thread's looper, which here is the main
        	// thread.
        	mLocationManager.requestSingleUpdate(provider, mGPSLocationListener, null);
        	// 1000 * 60 milliseconds is the 60-second timeout.
        	mLocationTimeout.postDelayed(mLocationRunnable, 1000 * 60);
        }
	}
    
	// receives Firebase messages while this activity is started
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
    
    /**
     * Sends the device's push token to the server when online and the web service is 5.4 or later.
     * For example, a version parsed as 5.3 is skipped, and 6.0 passes on the major-version clause.
     */
    private void RegisterFirebaseToken()
    {
    	if (!Global.isConnectedToInternet(getApplicationContext()))
    	{
    		return;
    	}
    	
    	SecurePreferences securePrefs = new SecurePreferences(this);
    	String sWSVersion = securePrefs.getString("WebserviceVersion", "");
    	WebserviceVersion evremexVersion = new WebserviceVersion(sWSVersion);
    	if (evremexVersion.getMajor() > 5 || (evremexVersion.getMajor() == 5 && evremexVersion.getMinor() >= 4))
    	{
	    	// The instance id is fetched asynchronously; the completion listener starts the upload
	    	// task on success.
	    	FirebaseInstanceId.getInstance().getInstanceId()
		        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
		            @Override
		            public void onComplete(@NonNull Task<InstanceIdResult> task) {
		                // A failed token fetch is only logged; nothing is shown and there is no
		                // retry until the next creation.
		                if (!task.isSuccessful()) 
		                {
		                    Log.w(LOG_TAG, "getInstanceId failed", task.getException());
		                    
		                    return;
		                }
		    
		                // Get new Instance ID token
		                String token = task.getResult().getToken();
		
		                Log.d(LOG_TAG, "Token received");
		                
		                // An empty token is not sent.
		                if (Common.isEmpty(token))
		                {
		                    return;
		                }
		                
		                // send the token to the server
		                new SyncFirebaseTokenTask(token).execute();
		            }
		        });
    	}
    }
    
    /**
     * Posts one push token to the server and reports login, certificate or other errors. The token
     * is kept so a certificate retry sends the same value.
     */
    private class SyncFirebaseTokenTask extends AsyncTask<Void, String, ResponseResult>
	{
    	private String mToken;
    	
    	public SyncFirebaseTokenTask(String token)
    	{
    		this.mToken = token;
    	}
    	
		@Override
		protected ResponseResult doInBackground(Void... params)
		{
			ResponseResult rr;

			try
			{
				// Exceptions become an ApplicationError result so onPostExecute handles them like
				// server errors.
				FirebaseUserTokenWS tokenWS = new FirebaseUserTokenWS(DashboardActivity.this, mToken);
				rr = tokenWS.SendWebServiceRequest();
			}
			catch (Exception ex)
			{
				rr = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
			}
			
			return rr;
		}
		
		/**
		 * Success shows nothing; errors open a dialog or show a short toast.
		 */
		@Override
		protected void onPostExecute(ResponseResult rr)
		{
			if (rr.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
			{
				Common.getInvalidLoginAlertDialog(DashboardActivity.this).show();;
			}
			else if (rr.getErrCode() == ResponseErrorCodeEnum.CertificateError.index())
			{
				Common.getInvalidCertificateAlertDialog(DashboardActivity.this, new Common.OnInvalidCertificateAcceptance()
				{
					@Override
					public void accepted()
					{
						// Retries with the same token through a new task instance, since an
						// AsyncTask can run only once.
						new SyncFirebaseTokenTask(mToken).execute();
					}
				}).show();
			}
			else if (rr.getErrCode() != ResponseErrorCodeEnum.Ok.index())
			{
				Toast.makeText(DashboardActivity.this, rr.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    // Handles results from the Google barcode reader and from the ZXing barcode scanner app.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	// Handles results from both scanners. The in-app reader reports a Play Services status
    	// code; the external app uses RESULT_OK and a "SCAN_RESULT" extra. A scanned value starts
    	// an asset lookup by tag.
    	if (requestCode == SCAN_CODE)
		{
			// The in-app reader's result is compared with CommonStatusCodes.SUCCESS rather than
			// RESULT_OK.
			if (resultCode == CommonStatusCodes.SUCCESS)
			{
				if (intent != null)
				{
		            Barcode barcode = intent.getParcelableExtra("Barcode");
		            // The barcode's raw value is used unchanged as the asset tag.
		            new getAssetByTagTask(barcode.rawValue).execute();
		        }
			}
			else
			{
				if (intent != null)
	            {
					// With a result intent, the error alert shows the Play Services description of
					// the status code; without one, it shows an empty message.
					Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
	            }
				else
				{
					Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.scanner_error), "").show();
				}
			}
		}
    	else if (requestCode == SCAN_CODE_APP)
		{
			// The external scanner returns RESULT_OK on a successful scan; its text is read from
			// "SCAN_RESULT".
			if (resultCode == RESULT_OK)
			{
				String scancode = intent.getStringExtra("SCAN_RESULT");
				new getAssetByTagTask(scancode).execute();
			}
			else
			{
				// A cancelled scan with no result intent shows nothing.
				if (intent != null)
	            {
					Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.scanner_error), "").show();
	            }
			}
		}
    }
    
    /**
     * Looks up one asset by tag on the server and opens AssetActivity for it. The tag is kept so a
     * certificate retry repeats the same lookup.
     */
    private class getAssetByTagTask extends AsyncTask<Void, String, String>
    {
    	private Asset mAsset;
		private String mTag;
		/**
		 * Copied from WOAssetList.ErrorCode right after the lookup and read in onPostExecute.
		 */
		private int mReturnCode;
		/**
		 * Non-cancelable progress dialog, shown before the lookup and dismissed at the end of the
		 * background work.
		 */
		private final ProgressDialog _pd = new ProgressDialog(DashboardActivity.this);
		
		public getAssetByTagTask(String tag)
		{
    		super();
			this.mTag = tag;
    	}

		/**
		 * Shown on the UI thread before doInBackground starts.
		 */
		@Override
		protected void onPreExecute()
		{
			_pd.setMessage(DashboardActivity.this.getResources().getString(R.string.getting_asset));
			_pd.setCancelable(false);
	        _pd.show();
		}
		
		/**
		 * Returns the lookup's error message, or the exception text on failure; the asset itself
		 * is kept in mAsset.
		 */
		@Override
		protected String doInBackground(Void... params)
		{	
			String message = "";
			
			try
			{
				// try to pull asset information from server
				mAsset = WOAssetList.getAsset(DashboardActivity.this, mTag, WOAssetList.AssetLookupColumn.Tag);
				// The code and message come from static fields on WOAssetList that the lookup
				// leaves behind, so they are copied right after the call.
				mReturnCode = WOAssetList.ErrorCode;
				message = WOAssetList.ErrorMessage;
			}
			catch (Exception ex)
			{
				// An exception is turned into ApplicationError with the exception text, so
				// onPostExecute shows it in the error alert.
				mReturnCode = ResponseErrorCodeEnum.ApplicationError.index();
				message = ex.toString();
			}
			
			// The dialog is dismissed before returning, whether the lookup succeeded or failed.
			if (_pd.isShowing())
			{
				_pd.dismiss();
			}
			
			return message;
		}
		
		/**
		 * Login and certificate errors open their dialogs, other non-OK codes show the message,
		 * and OK opens the asset or reports the tag as not found.
		 */
		@Override
		protected void onPostExecute(String message)
		{
			if (mReturnCode == ResponseErrorCodeEnum.LoginError.index())
			{
				Common.getInvalidLoginAlertDialog(DashboardActivity.this).show();;
			}
			else if (mReturnCode == ResponseErrorCodeEnum.CertificateError.index())
			{
				Common.getInvalidCertificateAlertDialog(DashboardActivity.this, new Common.OnInvalidCertificateAcceptance()
				{

					@Override
					public void accepted()
					{
						// Retries the lookup with the same tag through a new task instance after
						// the certificate is accepted.
						new getAssetByTagTask(mTag).execute();
					}
					
				}).show();
			}
			else if (mReturnCode != ResponseErrorCodeEnum.Ok.index())
			{
				Common.getSimpleAlertDialog(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.error), message).show();
			}
			else
			{
				// An OK code with no asset means the tag matched nothing; the message names the
				// scanned tag.
				if (mAsset == null)
				{
					Common.getSimpleAlertDialog(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.error), DashboardActivity.this.getResources().getString(R.string.no_asset, mTag)).show();
				}
				else
				{
					Intent assetIntent = new Intent(DashboardActivity.this, AssetActivity.class);
					assetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// AssetActivity gets the asset's id and code as extras; the transition slides
					// in from the left like the other menu screens.
					assetIntent.putExtra("assetId", mAsset.getId());
					assetIntent.putExtra("assetCode", mAsset.getCode());
					
					DashboardActivity.this.startActivity(assetIntent);
		
					// animate slide in from left
					DashboardActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			}
		}
    }
}
