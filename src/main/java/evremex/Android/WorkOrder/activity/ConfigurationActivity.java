/*
 * Settings screen that shows the current default web server, database and authentication URL, the
 * sync record count, alert and unassigned-notification status, data storage and app version, and
 * opens an editing sub-activity for each row. onCreate binds the views, fills them through
 * setConfigurationUI from SetupUtility and SecurePreferences, and gives each row a click handler
 * with its own request code. onActivityResult uses that code to reread and redraw only the
 * matching label. A QR-code menu item, offered only on devices with a camera, scans a URI with an
 * in-app capture screen or an external scanner app. The URI goes to SetupUtility.autoConfigure,
 * and then every label is refreshed. A local broadcast receiver is registered in onStart and
 * unregistered in onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.data.configuration.WebServer;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ConfigurationActivity extends Activity {

	/**
	 * An Interface to implement for Configuration Detail Button onClick
	 */
	public interface OnConfigDetailButtonClick {
		public void onButtonClicked(long id);
	}
		
	public static final String LOG_TAG = "ConfigurationActivity";
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. Each must be
	 * distinct so a returning sub-activity is routed to its own refresh; for example, a return
	 * with code 3 rereads only "Storage" and updates only the data storage label.
	 */
	private static final int WEB_LISTACTIVITY_CODE = 0; //Must fit into a uint 16
	private static final int DB_LISTACTIVITY_CODE = 1; //Must fit into a uint 16
	private static final int SYNC_RECORD_COUNT_ACTIVITY_CODE = 2; //Must fit into a uint 16
	private static final int DATA_STORAGE_ACTIVITY_CODE = 3; //Must fit into a uint 16
	private static final int SCHEDULED_WO_ALERT_ACTIVITY_CODE = 4; //Must fit into a uint 16
	private static final int SCAN_QR_CODE = 5; //Must fit into a uint 16
	private static final int AUTHENTICATION_URL_ACTIVITY_CODE = 6; //Must fit into a uint 16
	private static final int SCAN_QR_CODE_APP = 7; //Must fit into a uint 16
	private static final int DISABLE_UNASSIGNED_WO_NOTIFICATION_ACTIVITY_CODE = 8; //Must fit into a uint 16
	
	/**
	 * Labels written both by setConfigurationUI at startup and by onActivityResult after a
	 * sub-activity returns.
	 */
	private TextView mDefaultWebAddress;
	private TextView mDefaultDatabase;
	private TextView mDefaultAuthenticationURL;
	private TextView mSyncRecordCount;
	private TextView mAlertStatus;
	private TextView mUnassignedWONotificationStatus;
	private TextView mDataStorage;
	private TextView mVersion;
		
	/**
	 * Clickable rows, each wired in onCreate to launch one editing sub-activity.
	 */
	private LinearLayout mWebAddressRow;
	private LinearLayout mDatabaseRow;
	private LinearLayout mAuthenticationURLsRow;
	private LinearLayout mSyncCountRow;
	private LinearLayout mScheduledWOAlertRow;
	private LinearLayout mDisableUnassignedWONotificationRow;
	private LinearLayout mDataStorageRow;
        /**
         * Built with this activity as its argument; it receives broadcasts only between onStart
         * and onStop, while it is registered.
         */
        private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(ConfigurationActivity.this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure);
		
		// Any failure during setup, such as from setConfigurationUI or the package lookup for the
		// version name, is shown in an error dialog instead of crashing. The row listeners after
		// the failing step are then never attached.
		try {
	        
			//Set the title bar title
	        if(Build.VERSION.SDK_INT >= 11) {
	        	// From API 11 the custom title bar widget is hidden and the platform title is
	        	// used; older versions put the title on the widget itself.
	        	findViewById(R.id.woTitleBar).setVisibility(View.GONE);
	        	this.setTitle(R.string.config_title);
	        } else {
	        	((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(this.getResources().getString(R.string.config_title));
	        }
	        
	        mWebAddressRow = (LinearLayout) findViewById(R.id.llWebAddressRow);
	        mDatabaseRow = (LinearLayout) findViewById(R.id.llDatabaseRow);
	        mAuthenticationURLsRow = (LinearLayout) findViewById(R.id.llAuthenticationURLs);
	        mSyncCountRow = (LinearLayout) findViewById(R.id.llViewRecordsRow);
	        mScheduledWOAlertRow = (LinearLayout) findViewById(R.id.llScheduledWOAlertRow);
	        mDataStorageRow = (LinearLayout) findViewById(R.id.llDataStorageRow);
	        mDisableUnassignedWONotificationRow = (LinearLayout) findViewById(R.id.llDisableUnassignedWONotificationRow);
	        
	        mDefaultWebAddress = (TextView) findViewById(R.id.tvDefaultWebAddress);
	        mDefaultDatabase = (TextView) findViewById(R.id.tvDefaultDatabase);
	        mDefaultAuthenticationURL = (TextView) findViewById(R.id.tvAuthenticationURL);
	        mSyncRecordCount = (TextView) findViewById(R.id.tvSyncRecordCount);
	        mAlertStatus = (TextView) findViewById(R.id.tvAlertStatus);
                mUnassignedWONotificationStatus = (TextView) findViewById(R.id.tvUnassignedWONotificationStatus);
	        mDataStorage = (TextView) findViewById(R.id.tvDataStorage);
	        mVersion = (TextView) findViewById(R.id.tvVersion);
	        
                // set configuration UI
	        setConfigurationUI();
	        
	        //Finally set the version label
	        mVersion.setText((this.getPackageManager().getPackageInfo(this.getPackageName(), 0)).versionName);
	        
	        // Each row opens its editor for a result so onActivityResult can refresh that row's
	        // label. The slide-in-from-bottom transition is undone by the slide-out-bottom used
	        // when leaving screens.
	        mWebAddressRow.setOnClickListener(new OnClickListener(){
	        	public void onClick(View view) {
	        		
	    			Intent intent = new Intent(ConfigurationActivity.this, WebAddressListActivity.class);
	    			startActivityForResult(intent, WEB_LISTACTIVITY_CODE);
	    			overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_slide);
	    			
	        	}
			});
	        
	        mDatabaseRow.setOnClickListener(new OnClickListener(){
	        	public void onClick(View view) {
	        		
	    			Intent intent = new Intent(ConfigurationActivity.this, DatabaseListActivity.class);
	    			startActivityForResult(intent, DB_LISTACTIVITY_CODE);
	    			overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_slide);

	        	}
			});
	        
			mAuthenticationURLsRow.setOnClickListener(new OnClickListener(){
		
				public void onClick(View v) {
					Intent intent = new Intent(ConfigurationActivity.this, AuthenticationURLListActivity.class);
					startActivityForResult(intent, AUTHENTICATION_URL_ACTIVITY_CODE);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
				}
			});
	        
	        mSyncCountRow.setOnClickListener(new OnClickListener(){
	        	public void onClick(View view) {
	        		
	    			Intent intent = new Intent(ConfigurationActivity.this, SyncRecordCountActivity.class);
	    			startActivityForResult(intent, SYNC_RECORD_COUNT_ACTIVITY_CODE);
	    			overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_slide);
	    			            
	        	}

			});
	        
	        mScheduledWOAlertRow.setOnClickListener(new OnClickListener(){
	        	public void onClick(View view) {
	
	    			Intent intent = new Intent(ConfigurationActivity.this, ConfigureAlertActivity.class);
	    			startActivityForResult(intent, SCHEDULED_WO_ALERT_ACTIVITY_CODE);
	    			overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_slide);
	    			
	            }
	        });
	        
                mDisableUnassignedWONotificationRow.setOnClickListener(new OnClickListener(){
	        	public void onClick(View view) {
	
	    			Intent intent = new Intent(ConfigurationActivity.this, ConfigureDisableUnassignedWONotificationActivity.class);
	    			startActivityForResult(intent, DISABLE_UNASSIGNED_WO_NOTIFICATION_ACTIVITY_CODE);
	    			overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_slide);
	    			
	            }
	        });
                
	        mDataStorageRow.setOnClickListener(new OnClickListener(){
	        	public void onClick(View view) {
	        		
	    			Intent intent = new Intent(ConfigurationActivity.this, DataStorageActivity.class);
	    			startActivityForResult(intent, DATA_STORAGE_ACTIVITY_CODE);
	    			overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_slide);
	            
	        	}
			});	     
			
        } catch (Exception e) {

    		// Shows the exception's message in a simple error dialog; the activity stays open with
    		// whatever setup completed.
    		AlertDialog alertDialog = Common.getSimpleAlertDialog(
        			ConfigurationActivity.this,
        			getResources().getString(R.string.error),
        			e.getMessage());
        	alertDialog.show();
			
		}

	}
        
        /**
         * Listens for the "current_activity_intent_filter" action only while the screen is
         * started; this must stay balanced with the unregister in onStop.
         */
        @Override
	protected void onStart() {
		
		super.onStart();
		
		// LocaBroadcastReceiver
		LocalBroadcastManager.getInstance(this).
        		registerReceiver(mBroadcastReceiver,
                		new IntentFilter("current_activity_intent_filter"));
		
	}
	
	/**
	 * Unregisters before super.onStop so no broadcast reaches the receiver after the screen stops;
	 * a missing registration in onStart would make this unbalanced.
	 */
	@Override
	protected void onStop() {
		
		// LocaBroadcastReceiver
		LocalBroadcastManager.getInstance(this).
        		unregisterReceiver(mBroadcastReceiver);
		
              super.onStop();
	
        }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
		
	}
	
	/**
	 * Returning false on devices without a camera keeps the options menu, and so the QR-code item,
	 * from being shown, since scanning needs the camera.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		// QR Code scanner support for devices with camera
		PackageManager pm = this.getPackageManager();
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			
			return true;
			
		}
		
		return false;
		
	}
	
	/**
	 * Always returns true, so every item is treated as handled, including ones that fall to the
	 * default case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		
		case R.id.qrcode:
			// With Google Play services the in-app BarcodeCaptureActivity scans QR codes only,
			// with autofocus, under SCAN_QR_CODE. Otherwise an external scanner app is asked under
			// SCAN_QR_CODE_APP. The two request codes differ because the results come back
			// differently: a Barcode parcelable versus a "SCAN_RESULT" string.
			try {
				
				//Check if Google Play services is available
				if(Common.isPlayServicesAvailable(this)) {
					
					//Google play services available
					Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		            intent.putExtra("AutoFocus", true);
		            intent.putExtra("BarcodeFormats", Barcode.QR_CODE);
		            startActivityForResult(intent, SCAN_QR_CODE);
			        
				} else {
					
					//Google play services not available
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");

					// Pinning the package means that, if that scanner is not installed,
					// startActivityForResult throws ActivityNotFoundException, which is handled
					// below.
					intent.setPackage("com.google.zxing.client.android");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					
					startActivityForResult(intent, SCAN_QR_CODE_APP);

				}
				
			} catch (ActivityNotFoundException e) {
				
			    // Offers to install the scanner. Yes opens its store listing through a market:
			    // URI, and No only dismisses the dialog.
			    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			    alertDialog.setTitle(this.getResources().getString(R.string.barcode_scanner));
			    alertDialog.setMessage(this.getResources().getString(R.string.download_scanner));
			    alertDialog.setButton (DialogInterface.BUTTON_POSITIVE, this.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		
			            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
			                ConfigurationActivity.this.startActivity(intent);
			                
			            }
			        });
			    
			    alertDialog.setButton (DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		
			            return;
			                
			            }
			        });
			    
			    alertDialog.show();
			    
			} catch (Exception e) {
				
				// Any other failure while starting a scan is both logged and shown to the user.
				Log.e(LOG_TAG, this.getResources().getString(R.string.error), e);
				
				AlertDialog alertDialog = Common.getSimpleAlertDialog(
	        			this,
	        			this.getResources().getString(R.string.error),
	        			e.getMessage());
	        	alertDialog.show();
				
			}
			break;
		
		default:
			//There are no other menu items defined at this time
			
		}
		
		return true;
		
	}
	
	/**
	 * The settings cases ignore resultCode and reread stored values on every return, so a
	 * cancelled sub-activity simply redraws the unchanged setting. Only the two QR cases inspect
	 * resultCode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try {
			
			// Opened fresh on each result so values saved by the returning sub-activity are read.
			SecurePreferences prefs = new SecurePreferences(this);
			
			switch(requestCode) {
			case WEB_LISTACTIVITY_CODE:
				//Default Web Address row selected
				
				WebServer webServer = SetupUtility.getDefaultWebServer(this);
				if(webServer != null) {
					mDefaultWebAddress.setText(this.getResources().getString(R.string.default_webaddress) + ": " + webServer.getAlias());
				} else {
					mDefaultWebAddress.setText(this.getResources().getString(R.string.no_default_webaddress));
				}
				break;
			
			case DB_LISTACTIVITY_CODE:
				//Default Database row selected
				
				DatabaseServer dbServer = SetupUtility.getDefaultDBServer(this);
				if(dbServer != null) {
					mDefaultDatabase.setText(this.getResources().getString(R.string.default_database) + ": " + dbServer.getAlias());
				} else {
					mDefaultDatabase.setText(this.getResources().getString(R.string.no_default_database));
				}
				break;
			
			case AUTHENTICATION_URL_ACTIVITY_CODE:
				//Default Web Authentication row selected ... 
				
				AuthenticationURL authenticationURL = SetupUtility.getDefaultAuthenticationURL(this);
				if(authenticationURL != null) {
					mDefaultAuthenticationURL.setText(authenticationURL.getURL()); 
				} else {
					// Clears the label when there is no longer a default authentication URL, so a
					// removed default disappears from the screen.
					mDefaultAuthenticationURL.setText("");
				}

				break;
				
			case SYNC_RECORD_COUNT_ACTIVITY_CODE:
				//Sync Record Count row selected ...
				
				int numRecords = prefs.getInt("Records", 0);
				// Only a positive count is shown; zero or a missing key leaves the label as it
				// was, which setConfigurationUI already set, at least to 25.
				if(numRecords > 0) {
					mSyncRecordCount.setText(String.valueOf(numRecords));
				}
				break;
				
			case DATA_STORAGE_ACTIVITY_CODE:
				//Data Storage row selected ...
				
				String dataStorage = prefs.getString("Storage", "");
				// An empty or missing storage value leaves the current label untouched.
				if(!dataStorage.equals("")) {
					mDataStorage.setText(dataStorage);
				}
				break;

			case SCHEDULED_WO_ALERT_ACTIVITY_CODE:
				//Scheduled Work Order Alert row selected ...
				
				if(prefs.getBoolean("AlarmEnabled", false)) {
					// Inserts the stored lead time into the alert_on string, falling back to 15
					// when the key is absent; a stored 30 would show alert_on formatted with 30.
					mAlertStatus.setText(getResources().getString(R.string.alert_on,prefs.getInt("AlarmMinutesBefore", 15)));
				} else {
					mAlertStatus.setText(getResources().getString(R.string.alert_off));
				}
				break;
                                
                        case DISABLE_UNASSIGNED_WO_NOTIFICATION_ACTIVITY_CODE:
				
				if(prefs.getBoolean("DisableUnassignedWONotification", false)) {
					mUnassignedWONotificationStatus.setText(getResources().getString(R.string.notification_on));
				} else {
					mUnassignedWONotificationStatus.setText(getResources().getString(R.string.alert_off));
				}
				break;

			case SCAN_QR_CODE:
				
				// SUCCESS with null data means no barcode was returned, so nothing is configured.
				// Otherwise the barcode's raw text is parsed as a URI and applied, and every label
				// is redrawn rather than a single one.
				if(resultCode == CommonStatusCodes.SUCCESS) {
						
					if(data != null) {
						
						Barcode barcode = data.getParcelableExtra("Barcode");
						Uri auth_url = Uri.parse(barcode.rawValue);
						
						//Check if the parameters can be extracted
						SetupUtility.autoConfigure(this, auth_url);
						
						//Update the views
						setConfigurationUI();
				
					}
					
				} else {
					
					// On failure, the dialog shows the status code's name when result data came
					// back, and an empty message otherwise.
					if(data != null) {
						
						AlertDialog alertDialog = Common.getSimpleAlertDialog(
				    			this,
				    			this.getResources().getString(R.string.scanner_error),
				    			CommonStatusCodes.getStatusCodeString(resultCode)
				    			);
				    	alertDialog.show();
						
					} else {
						
						AlertDialog alertDialog = Common.getSimpleAlertDialog(
				    			this,
				    			this.getResources().getString(R.string.scanner_error),
				    			""
				    			);
				    	alertDialog.show();
					}
					
				} 
				
				break;
				
			case SCAN_QR_CODE_APP:
				
				// Only RESULT_OK is acted on; other results, such as the user backing out of the
				// scanner, are ignored without a message. The scanned text is read from the
				// "SCAN_RESULT" extra.
				if(resultCode == RESULT_OK) {
					
					//Successful read, process the scanned result
					SetupUtility.autoConfigure(this, Uri.parse(data.getStringExtra("SCAN_RESULT")));
					
					//Update the views
					setConfigurationUI();

				}
				break;
				
			default:
				//There are no other sub-activities defined at this time
			}
			
		} catch (Exception e) {
			
			// Failures while refreshing a label or applying a scanned configuration are shown in
			// an error dialog rather than crashing.
			AlertDialog alertDialog = Common.getSimpleAlertDialog(
        			ConfigurationActivity.this,
        			getResources().getString(R.string.error),
        			e.getMessage());
        	alertDialog.show();
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
		
		finish();
		// Plays the slide-out-bottom exit, the reverse of the slide-in used when this screen was
		// opened.
		overridePendingTransition(R.anim.no_slide,R.anim.slide_out_bottom);
		
	}
		
	/**
	 * Fills every label from SetupUtility and SecurePreferences and writes first-use defaults. One
	 * editor is created lazily, only when a default must be written, and committed once at the
	 * end. Example: on a fresh install with neither "Records" nor "Storage", the editor is created
	 * for Records=25, reused for Storage="Phone Memory", and both are committed together.
	 * Exceptions propagate to the caller's handler.
	 */
	private void setConfigurationUI() throws Exception{
		
		//Get the default Web Address information and update the appropriate view
		WebServer webServer = SetupUtility.getDefaultWebServer(this);
		if(webServer != null) {
			mDefaultWebAddress.setText(this.getResources().getString(R.string.default_webaddress) + ": " + webServer.getAlias());
		} else {
			mDefaultWebAddress.setText(this.getResources().getString(R.string.no_default_webaddress));
		}
		
		//Get the default Database information and update the appropriate view
		DatabaseServer dbServer = SetupUtility.getDefaultDBServer(this);
		if(dbServer != null) {
			mDefaultDatabase.setText(this.getResources().getString(R.string.default_database) + ": " + dbServer.getAlias());
		} else {
			mDefaultDatabase.setText(this.getResources().getString(R.string.no_default_database));
		}
		
		//Get the default Authentication URL information and update the appropriate view
		AuthenticationURL authenticationURL = SetupUtility.getDefaultAuthenticationURL(this);
		// With no default URL, the label keeps its layout text; there is no else branch here.
		if(authenticationURL != null)
			mDefaultAuthenticationURL.setText(authenticationURL.getURL());

		//Get the shared preferences
		SecurePreferences prefs = new SecurePreferences(this);
		// Stays null unless a default has to be stored, which lets the final commit be skipped
		// when nothing changed.
		SecurePreferences.Editor editor = null;
		
		//Get the sync record count
		String dataStorage;
		// A count of zero or less is treated as unset, so 25 is saved and displayed.
		int numRecords = prefs.getInt("Records", 0);
		if(numRecords > 0) {
			mSyncRecordCount.setText(String.valueOf(numRecords));
		} else {
			//Setup the default for the first use
			editor = prefs.edit();
			editor.putInt("Records", 25);
			mSyncRecordCount.setText(String.valueOf(25));
			
		}
		
		//Get the Scheduled Work Order Alert
		if(prefs.getBoolean("AlarmEnabled", false)) {
			mAlertStatus.setText(getResources().getString(R.string.alert_on,prefs.getInt("AlarmMinutesBefore", 15)));
		} else {
			mAlertStatus.setText(getResources().getString(R.string.alert_off));
		}
                
                //Get the Unassigned Work Order Notification status
		if(prefs.getBoolean("DisableUnassignedWONotification", false)) {
			mUnassignedWONotificationStatus.setText(getResources().getString(R.string.notification_on));
		} else {
			mUnassignedWONotificationStatus.setText(getResources().getString(R.string.alert_off));
		}

		//Get the data storage designated by the user
		dataStorage = prefs.getString("Storage", "");
		if(!dataStorage.equals("")) {
			mDataStorage.setText(dataStorage);
		} else {
			//Set the data storage to the default: Phone Memory
			
			//Check if the editor is instantiated ...
			if(editor == null) editor = prefs.edit();
			
			// The label and the stored value use the same literal text, so later reads show
			// exactly what was saved.
			editor.putString("Storage", "Phone Memory");
			mDataStorage.setText("Phone Memory");
			
		}
		
		// Commits only when at least one default was put into the editor.
		if(editor != null) editor.commit();
		
	}
	
}
