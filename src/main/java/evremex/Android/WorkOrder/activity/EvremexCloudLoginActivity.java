package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.LoginWS;
import evremex.Android.WorkOrder.webservice.yAuthURLWS;
import evremex.Android.WorkOrder.widget.WOWidgetProvider;

public class EvremexCloudLoginActivity extends Activity {
	private Spinner mURL, mDatabase;
	private LinearLayout mURLRow, mDBRow;
	private ArrayList<String> mURLs, mDatabases;
	private ArrayAdapter<String> mURLAdapter, mDatabaseAdapter;
	private static final int CONFIGURATION_ACTIVITY_CODE = 1;
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evremex_cloud_login);
		
		try {
			if (Build.VERSION.SDK_INT >= 11) 
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
							
			mURLRow = (LinearLayout)findViewById(R.id.llURLRow);
			mDBRow = (LinearLayout)findViewById(R.id.llDBRow);
			mURL = (Spinner)findViewById(R.id.spinURL);
			mDatabase = (Spinner)findViewById(R.id.spinDatabase);
			
			//Fill the spinner dropdowns with data
			mURLs = SetupUtility.getAuthenticationURLs(this);
			mURLAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mURLs);
			mURLAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mURL.setAdapter(mURLAdapter);
			
            //Command that gets run when you select an item from this dropdown.
            mURL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						String url = mURLAdapter.getItem(position);
						AuthenticationURL aURL = AuthenticationURL.getAuthenticationURL(EvremexCloudLoginActivity.this, url);
						if (aURL != null) SetupUtility.setDefaultAuthenticationURL(EvremexCloudLoginActivity.this, aURL.getId());
					} catch (Exception e) {
						Common.getSimpleAlertDialog(EvremexCloudLoginActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
            
            //Let's set the selection to be the already saved default AuthenticationURL
            AuthenticationURL aURL = SetupUtility.getDefaultAuthenticationURL(this);
            if (aURL != null) {
	            int spinnerPosition = mURLAdapter.getPosition(aURL.getURL());
				mURL.setSelection(spinnerPosition);
            }
            
            //Fill the spinner dropdowns with data
			mDatabases = SetupUtility.getAdvancedSecurityDBAliases(this);
			mDatabaseAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mDatabases);
			mDatabaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mDatabase.setAdapter(mDatabaseAdapter);
			
          	//Command that gets run when you select an item from this dropdown.
            mDatabase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						String alias = mDatabaseAdapter.getItem(position);
						DatabaseServer dbServer = DatabaseServer.getDatabaseServer(EvremexCloudLoginActivity.this, alias);
						if (dbServer != null) SetupUtility.setDefaultDBServer(EvremexCloudLoginActivity.this, dbServer.getId());
					} catch (Exception e) {
						Common.getSimpleAlertDialog(EvremexCloudLoginActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
            
            //Let's set the selection to be the already saved default DBServer
            DatabaseServer dbServer = SetupUtility.getDefaultDBServer(this);
            if (dbServer != null) {
	            int spinnerPosition = mDatabaseAdapter.getPosition(dbServer.getAlias());
				mDatabase.setSelection(spinnerPosition);
            }
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}	
	}
	
	@Override
    protected void onStart() {
        super.onStart();
       
      	// Receive the local broadcast intents for the current activity
		LocalBroadcastManager.getInstance(this).registerReceiver((mBroadcastReceiver), new IntentFilter("current_activity_intent_filter"));
    }
	
	@Override
	protected void onStop() {
        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			//Refresh any widgets
			WOWidgetProvider.updateAllWidgets(this, 0);
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.configure) {
			Intent i = new Intent(this, ConfigurationActivity.class);
			startActivityForResult(i, CONFIGURATION_ACTIVITY_CODE);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Coming back from the ConfigurationActivity. Reload the lists to grab any new servers that were added
		if (requestCode == CONFIGURATION_ACTIVITY_CODE) {
			try {
				mURLs = SetupUtility.getAuthenticationURLs(this);
				mURLAdapter.clear();
				if (Build.VERSION.SDK_INT >= 11) 
					mURLAdapter.addAll(mURLs);
				else 
					for (String newURL : mURLs) mURLAdapter.add(newURL);
				mURLAdapter.notifyDataSetChanged();
				
				//Get the new default selection
				AuthenticationURL aURL = SetupUtility.getDefaultAuthenticationURL(this);
	            if (aURL != null) {
		            int spinnerPosition = mURLAdapter.getPosition(aURL.getURL());
					mURL.setSelection(spinnerPosition);
	            }
				
				//Fill the spinner dropdowns with data
				mDatabases = SetupUtility.getAdvancedSecurityDBAliases(this);
				mDatabaseAdapter.clear();
				if (Build.VERSION.SDK_INT >= 11) 
					mDatabaseAdapter.addAll(mDatabases);
				else 
					for (String newAlias : mDatabases) mDatabaseAdapter.add(newAlias);
				mDatabaseAdapter.notifyDataSetChanged();
	            
	            //Get the new default selection
				DatabaseServer dbServer = SetupUtility.getDefaultDBServer(this);
	            if (dbServer != null) {
		            int spinnerPosition = mDatabaseAdapter.getPosition(dbServer.getAlias());
					mDatabase.setSelection(spinnerPosition);
	            }
			} catch (Exception e) {
				Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
			}
		}		
	}
		
	public void login(View view) {
		SecurePreferences prefs = new SecurePreferences(this);
		//If we already have an access token, then let's reauthenticate with it to process the logins automatically if it is still valid
		if (!Common.isEmpty(prefs.getDecryptedString("AccessToken", ""))) {
			//Let's make sure that the AuthenticationURL and CredentialName are the same as last time so we don't mess things up
			String tempAuthURL = prefs.getDecryptedString("AccessDomain", "");
			String tempAlias = prefs.getDecryptedString("AccessAlias", "");
			String authURL = prefs.getString("AuthenticationURL", "");
			String alias = prefs.getString("CredentialName", "");
			if (Common.isEmpty(tempAuthURL) || Common.isEmpty(tempAlias) || Common.isEmpty(authURL) || Common.isEmpty(alias)
				|| !authURL.equals(tempAuthURL) || !alias.equals(tempAlias)) {
				new yAuthUrlTask().execute();
			} else {
				//Launch the async task to call the login webservice. 
				new LoginTask().execute();
			}	
		} else {
			new yAuthUrlTask().execute();
		}
	}
		
	private class LoginTask extends AsyncTask<String, String, String> {
	    private final ProgressDialog _pd = new ProgressDialog(EvremexCloudLoginActivity.this);
	    private String _wsVersion = "";
	    private String _autoSyncInterval = "0";
	    private boolean _base64Updates;
	    private String mUserName = "";
	    private String mDBName = "";
	    
	    @Override
	    protected void onPreExecute() {
	    	//Set the message of the progress bar for logging in
	        _pd.setMessage(getResources().getString(R.string.logging_in));
	        _pd.setCancelable(false);
	        _pd.show();
	    }
	    
	    @Override
	    protected String doInBackground(String... params) {
	        String result = "Offline";
	        try {
	        	SecurePreferences prefs = new SecurePreferences(EvremexCloudLoginActivity.this);
	        	if (Global.isConnectedToInternet(getApplicationContext())) {
	        		LoginWS lws = new LoginWS(EvremexCloudLoginActivity.this);
	        		//Sending the login call
					result = lws.SendWebServiceRequest().getMessage();
					_wsVersion = lws.getWebServiceVersion();
					_autoSyncInterval = lws.getAutoSyncInterval();
					_base64Updates = lws.checkIfServerUpdatesInBase64();
					mUserName = lws.getUserName();
					mDBName = lws.getDBName();
					SecurePreferences.Editor prefsEdit = prefs.edit();
					prefsEdit.putEncryptedString("AccessUserName", mUserName); //Save in case tablet goes offline to get during certain actions
					prefsEdit.putEncryptedString("AccessDBName", mDBName); //Save in case tablet goes offline to get during certain actions
					prefsEdit.commit();
	        	} else {
	        		_wsVersion = prefs.getString("WebserviceVersion", ""); //We should already have a webservice version saved, so let's grab it
	        		_base64Updates = prefs.getBoolean("Base64Updates", false); //We should already have a base64 updates saved, so let's grab it
	        		mUserName = prefs.getDecryptedString("AccessUserName", ""); //Saved earlier while online
	        		mDBName = prefs.getDecryptedString("AccessDBName", ""); //Saved earlier while online
	        	}
	        } catch (Exception e) {
	        	result = e.getMessage();
	        }    
	   
	        if (_pd.isShowing()) _pd.dismiss();
	        return result;
	    }
	
	    @Override
	    protected void onPostExecute(String success) {
	    	try {
	        	if (success == null) success = "Unknown Error!";
	        	
	            if (success.trim().equals("") || success.trim().startsWith("Offline")) {
	            	SecurePreferences prefs = new SecurePreferences(EvremexCloudLoginActivity.this);
	            	Intent inWOList = new Intent(EvremexCloudLoginActivity.this, DashboardActivity.class);
	 				inWOList.putExtra("Username", mUserName); 
	 				inWOList.putExtra("Password", ""); 
	 				inWOList.putExtra("WSUrl", ""); 
	 				inWOList.putExtra("DBServer", ""); 
	 				inWOList.putExtra("DBName", mDBName); 
	 				inWOList.putExtra("Platform", ""); 
					inWOList.putExtra("Storage", ""); 
	 	        	inWOList.putExtra("Records", prefs.getInt("Records", -1)); 
	 				inWOList.putExtra("Alias", ""); 
	 				inWOList.putExtra("CredentialName", ""); 
	 				inWOList.putExtra("WebserviceVersion", _wsVersion); 
	 				inWOList.putExtra("AutoSyncInterval", Long.valueOf(_autoSyncInterval));
	 				inWOList.putExtra("Base64Updates", _base64Updates);
	 				inWOList.putExtra("Connected", success.equals("") ? "Yes" : "No"); 
	 				inWOList.putExtra("init", "yes");
	 				Global.startedApp = true;
	 				startActivity(inWOList);
	 				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	            } else if (success.equals("Invalid Login")) {
	            	Toast.makeText(EvremexCloudLoginActivity.this, getResources().getString(R.string.not_signed_in), Toast.LENGTH_LONG).show();
	            	//They are probably signed out, so let's have them log back in
	            	new yAuthUrlTask().execute();
	            } else if (success.equals("Invalid Certificate")) {
	            	 Common.getInvalidCertificateAlertDialog(EvremexCloudLoginActivity.this, new Common.OnInvalidCertificateAcceptance() {
	            		 //If they hit Accept on the alert dialog box, then let's try to log in again
	            		 public void accepted() {
	            			 new LoginTask().execute();
	            		 }
	            	 }).show();
	            } else Common.getSimpleAlertDialog(EvremexCloudLoginActivity.this, getResources().getString(R.string.error), success).show();
	        } catch (Exception e) {
	        	Common.getSimpleAlertDialog(EvremexCloudLoginActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
	        }
	    }
	}
	
	private class yAuthUrlTask extends AsyncTask<Void, String, String> {
	    private String _url;
	    
	    @Override
	    protected String doInBackground(Void... params) {
	        String result = "";
	        try {
	        	SecurePreferences prefs = new SecurePreferences(EvremexCloudLoginActivity.this);
	        	String authenticationURL = prefs.getString("AuthenticationURL", "");
				yAuthURLWS yWS = new yAuthURLWS(EvremexCloudLoginActivity.this, authenticationURL);
				yWS.sendWebServiceQuery();

				//On success keep the returned auth url, otherwise return the error
				if (yWS.getErrorCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok) {
					result = yWS.getErrorMessage();
				} else {
					_url = yWS.getUrl();
				}
	        } catch (Exception e) {
	        	result = e.getMessage();
	        }
	        return result;
	    }
	
	    @Override
	    protected void onPostExecute(final String success) {
	    	if (Common.isEmpty(success)) {
	    		//Launch the Evremex Cloud browser
	    		Intent i = new Intent(EvremexCloudLoginActivity.this, EvremexCloudActivity.class);
	    		i.putExtra("AuthURL", _url);
	    		startActivity(i);
	    	} else {
	    		Toast.makeText(EvremexCloudLoginActivity.this, success, Toast.LENGTH_LONG).show();
	    	}
	    }
	}
}
