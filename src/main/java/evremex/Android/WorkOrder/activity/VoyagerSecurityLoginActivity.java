/*
 * Runs the login screen: it picks a database server alias from a spinner, restores saved
 * credentials, checks the stored connection settings and signs in on a background task before
 * opening the dashboard. onCreate fills the spinner from the saved aliases and selects the default
 * server. Choosing an alias makes it the default and switches the password row between SSO-token
 * mode and typed-password mode. onResume moves any plain-text username and password into encrypted
 * preferences and fills the fields when auto-login is on. login passes the fields to
 * loginToDashboard, which validates settings from SecurePreferences and starts LoginTask; its
 * onPostExecute then opens DashboardActivity, offers to accept an invalid certificate and retry,
 * or shows the error and turns auto-login off.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.webservice.LoginWS;
import evremex.Android.WorkOrder.widget.WOWidgetProvider;

public class VoyagerSecurityLoginActivity extends Activity {
	/**
	 * Request code for ConfigurationActivity; onActivityResult reloads the alias list only when
	 * this code comes back.
	 */
	private static final int CONFIGURATION_ACTIVITY_CODE = 1;
	/**
	 * These two images act as one toggle. onResume and saveLogin keep one visible and the other
	 * gone, and loginToDashboard reads their visibility as the auto-login choice instead of a
	 * separate boolean.
	 */
	private ImageView autoLoginOn;
	private ImageView autoLoginOff;
	private EditText user;
	private EditText pw;
	private Spinner mDatabase;
	private ArrayAdapter<String> mDatabaseAdapter;
	private ArrayList<String> mDatabases;
	private AlertDialog alertDialog;
	/**
	 * Row holding the password field. Its visibility also marks whether the selected server uses
	 * SSO (gone) or a typed password (visible), which changes the settings loginToDashboard
	 * requires.
	 */
	private LinearLayout mPasswordRow;
	
	/**
	 * Connection settings are copied here from SecurePreferences on each login attempt; LoginTask
	 * reads them on its background thread and forwards them to the dashboard.
	 */
	private String _url;
	private String _server;
	private String _webshare;
	private String _dbserver;
	private String _database;
	private String _platform;
	private String _alias;
	private String mCredentialName;
	private String _storage;
	/**
	 * Records setting; -1 is the default used when the key is missing and is reported as
	 * missing_records.
	 */
	private int _rec;
	/**
	 * Set by LoginTask, either from the server or from the saved Base64Updates value when offline,
	 * and then passed to the dashboard.
	 */
	private boolean _base64Updates;
	
	/**
	 * Registered in onStart and unregistered in onStop, so it only receives local broadcasts
	 * between those two calls.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voyager_security_login);
		
		try
        {
			// On Honeycomb and later the custom title bar view is hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
			} 

			mPasswordRow = (LinearLayout) findViewById(R.id.llPasswordRow);
            user = (EditText) findViewById(R.id.etUsername);
            pw = (EditText) findViewById(R.id.etPassword);
            autoLoginOn = (ImageView) findViewById(R.id.auto_login_check_on);
            autoLoginOff = (ImageView) findViewById(R.id.auto_login_check_off);
            mDatabase = (Spinner) findViewById(R.id.spinDatabase);
            mDatabases = SetupUtility.getDatabaseAliases(this);
    		mDatabaseAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mDatabases);
    		mDatabaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		mDatabase.setAdapter(mDatabaseAdapter);
    		// Spinner also reports the initial selection after layout, so the SSO/password setup
    		// below runs for the default server at startup too, not only on user picks.
    		mDatabase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try
					{
						String alias = mDatabaseAdapter.getItem(position);
						// Looks up the stored server record by alias; a null result leaves
						// preferences, the default server and the password row unchanged.
						DatabaseServer databaseServer = DatabaseServer.getDatabaseServer(VoyagerSecurityLoginActivity.this, alias);
						if (databaseServer != null) 
						{
							// Selecting an alias makes it the default server, which is what
							// getDefaultDBServer returns later in onCreate and onActivityResult.
							SetupUtility.setDefaultDBServer(VoyagerSecurityLoginActivity.this, databaseServer.getId());
							SecurePreferences sp = new SecurePreferences(VoyagerSecurityLoginActivity.this);
							SecurePreferences.Editor spe = sp.edit();
							// For an SSO server, the token is stored as the password and put in
							// the field, and the password row is hidden. Otherwise the stored
							// password is cleared, and so is the field when it held an SSO server's
							// token (row hidden), so another server's token is never sent.
							if (databaseServer.getIsSSO()) {
								spe.putEncryptedString("EncryptedPassword", databaseServer.getAuthenticationToken());
								spe.commit();
								pw.setText(databaseServer.getAuthenticationToken());
								mPasswordRow.setVisibility(View.GONE);
							}
							else {
								spe.putEncryptedString("EncryptedPassword", "");
								spe.commit();
								if (mPasswordRow.getVisibility() == View.GONE) {
									pw.setText("");
								}
								mPasswordRow.setVisibility(View.VISIBLE);
							}
						}
					}
					catch (Exception e) {
						Common.getSimpleAlertDialog(VoyagerSecurityLoginActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
    		});
    		
    		// Restores the saved default server by finding its alias's position in the adapter.
    		DatabaseServer db = SetupUtility.getDefaultDBServer(this);
    		if (db != null) {
				int defaultDatabaseServerIdx = mDatabaseAdapter.getPosition(db.getAlias());
				mDatabase.setSelection(defaultDatabaseServerIdx);
    		}
        } catch (Exception ex) {
			Common.getSimpleAlertDialog(VoyagerSecurityLoginActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	    super.onStop();
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		try
        {
			String un = "";
			String pwd = "";
			
			SecurePreferences sp = new SecurePreferences(this);
			un = sp.getDecryptedString("EncryptedUser","");
			pwd = sp.getDecryptedString("EncryptedPassword","");
			
			// Refreshes the work order widgets each time this screen resumes.
			WOWidgetProvider.updateAllWidgets(this, 0);
			
			// Move plain stored credentials into encrypted storage
			if(un.trim().equals("")){
				String userName = sp.getString("Username", "");
				String password = sp.getString("Password", "");
				
				if (!userName.trim().equals("") && !password.trim().equals("")) {
					un = userName;
					pwd = password;
					
					SecurePreferences.Editor sp2 = sp.edit();
					sp2.remove("Username");
					sp2.remove("Password");
					sp2.putEncryptedString("EncryptedUser", userName);
					sp2.putEncryptedString("EncryptedPassword", password);
					sp2.commit();
				}
			}
			
			// Fields are filled only when auto-login is saved as on; otherwise they keep whatever
			// they held, and only the toggle images are set to off.
			if(sp.getBoolean("AutoLogin", false) == true){
				user.setText(un);
				pw.setText(pwd);
				autoLoginOn.setVisibility(View.VISIBLE);
				autoLoginOff.setVisibility(View.GONE);
			}
			else {
				autoLoginOn.setVisibility(View.GONE);
				autoLoginOff.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(VoyagerSecurityLoginActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.login_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.configure) {
	    	startActivityForResult(new Intent(VoyagerSecurityLoginActivity.this, ConfigurationActivity.class), CONFIGURATION_ACTIVITY_CODE);
	    	overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
	    }

	    return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CONFIGURATION_ACTIVITY_CODE) {
			try
	        {
				mDatabases = SetupUtility.getDatabaseAliases(this);
				mDatabaseAdapter.clear();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mDatabaseAdapter.addAll(mDatabases);    
				} else {
					for (String database : mDatabases) {
						mDatabaseAdapter.add(database);
					}
				}

				mDatabaseAdapter.notifyDataSetChanged();
	    		
	    		DatabaseServer db = SetupUtility.getDefaultDBServer(this);
	    		if (db != null) {
					int defaultDatabaseServerIdx = mDatabaseAdapter.getPosition(db.getAlias());
					mDatabase.setSelection(defaultDatabaseServerIdx);
	    		}
	        } catch (Exception ex) {
				Common.getSimpleAlertDialog(VoyagerSecurityLoginActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
			}
		}
	}

	/**
	 * Click handler for the auto-login toggle; it only swaps the images, and the choice is saved
	 * when login is pressed. If both images share a visibility, the else branch turns the toggle
	 * on.
	 */
	public void saveLogin(View v){
		try
        {
			if(autoLoginOn.getVisibility() == View.VISIBLE && autoLoginOff.getVisibility() == View.GONE){
				autoLoginOn.setVisibility(View.GONE);
				autoLoginOff.setVisibility(View.VISIBLE);
			}
			else{
				autoLoginOn.setVisibility(View.VISIBLE);
				autoLoginOff.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(VoyagerSecurityLoginActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
		}	
	}
	
	/** CLICK LOGIN BUTTON **/
	public void login(View v){
		// Both values are trimmed here and the username is lowercased in loginToDashboard, so "
		// JSmith " is sent as "jsmith"; the password keeps its case.
		loginToDashboard(user.getText().toString().trim(), pw.getText().toString().trim());
	}
	
	private void loginToDashboard(final String username,final String password){
		// This lowercased copy is what LoginTask sends to the server and hands to the dashboard.
		String un = username.toLowerCase();  
		
		// LoginTask's onPostExecute reuses this dialog to show a failed login, so it must be built
		// before the task starts. The neutral OK button only closes it.
		alertDialog = new AlertDialog.Builder(VoyagerSecurityLoginActivity.this).create();
		alertDialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {}
		   });

		try
        {
			SecurePreferences sp = new SecurePreferences(VoyagerSecurityLoginActivity.this);
			
			// Save AutoLogin
			if(autoLoginOn.getVisibility() == View.VISIBLE && autoLoginOff.getVisibility() == View.GONE){
				SecurePreferences.Editor spe = sp.edit();
				spe.putBoolean("AutoLogin", true);
				spe.commit();
			}
			else if(autoLoginOn.getVisibility() == View.GONE && autoLoginOff.getVisibility() == View.VISIBLE){
				SecurePreferences.Editor spe = sp.edit();
				spe.putBoolean("AutoLogin", false);
				spe.commit();
			}
			
			// Settings are re-read on every attempt and kept in fields so LoginTask and the
			// dashboard intent use the same values.
			_url = sp.getString("WSUrl", "");
			_server = sp.getString("Server", "");
			_webshare = sp.getString("Webshare", "");
			_dbserver = sp.getString("DBServer", "");
			_database = sp.getString("DBName", "");
			_platform = sp.getString("Platform", "");
			_alias = sp.getString("Alias", "");
			mCredentialName = sp.getString("CredentialName", "");
			_storage = sp.getString("Storage", "");
			_rec = sp.getInt("Records", -1);
			
			// Collects one line per missing setting so all gaps appear in one alert. For example,
			// a missing server and missing storage give the incomplete message followed by two
			// lines.
			String sErrorMessage = "";
			boolean isError = false;
			
			if(_server.equals("")){
				sErrorMessage += "\n" + getResources().getString(R.string.missing_server);
				isError = true;
			}
			
			if(_webshare.equals("")){
				sErrorMessage += "\n" + getResources().getString(R.string.missing_webshare);
				isError = true;
			}
			
			// Visible password row (non-SSO): DB server and DB name are always required. Hidden
			// row (SSO): they are required only when no credential name is stored.
			if (mPasswordRow.getVisibility() == View.VISIBLE) {
				if(_dbserver.equals("")){
					sErrorMessage += "\n" + getResources().getString(R.string.missing_dbserver);
					isError = true;
				}
				
				if(_database.equals("")){
					sErrorMessage += "\n" + getResources().getString(R.string.missing_dbname);
					isError = true;
				}
			}
			else {
				if (mCredentialName.equals("")) {
					if (_dbserver.equals("")) {
						sErrorMessage += "\n" + getResources().getString(R.string.missing_dbserver);
						isError = true;
					}
					
					if (_database.equals("")) {
						sErrorMessage += "\n" + getResources().getString(R.string.missing_dbname);
						isError = true;
					}
				}
			}
			
			if(_platform.equals("")){
				sErrorMessage += "\n" + getResources().getString(R.string.missing_platform);
				isError = true;
			}
			
			if(_storage.equals("")){
				sErrorMessage += "\n" + getResources().getString(R.string.missing_storage);
				isError = true;
			}
			
			// -1 is the getInt default, so it means the Records key was never saved.
			if(_rec == -1){
				sErrorMessage += "\n" + getResources().getString(R.string.missing_records);
				isError = true;
			}
			
			if(isError){
				throw new Exception(getResources().getString(R.string.incomplete) + sErrorMessage);
			}
			
			// "SD Card" storage needs external storage mounted at login time, or the attempt stops
			// here.
			if(_storage.equals("SD Card") && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				throw new Exception(getResources().getString(R.string.config_ext_storage_error));
			}
	
			// Clears the cloud flag and stored access values before the request, so none remain
			// from an earlier session.
			SecurePreferences.Editor spe = sp.edit();
			spe.putBoolean("UseEvremexCloud", false);
			spe.removeEncrypted("AccessAlias");
			spe.removeEncrypted("AccessDomain");
			spe.removeEncrypted("AccessToken");
			spe.removeEncrypted("AccessDBName");
			spe.removeEncrypted("AccessUserName");
			spe.commit();
			
			new LoginTask(un, password).execute();
		} catch (Exception ex) {
			// Any validation or setup exception is shown in the shared alert. Auto-login is then
			// turned off, so the next resume does not fill the fields.
			alertDialog.setMessage(ex.getMessage());
      		alertDialog.show();
      		ResetLogin();
		}
	}
	
	/**
	 * Sends the login request off the UI thread behind a non-cancelable progress dialog. The
	 * result string is empty on success, "Offline" with no connection, and an error message
	 * otherwise.
	 */
	private class LoginTask extends AsyncTask<String, String, String> {
		private final ProgressDialog _pd = new ProgressDialog(VoyagerSecurityLoginActivity.this);
		private String _username;
		private String _password;
		private String _wsVersion = "";
		/**
		 * Stays "0" when offline, since only the online path reads it from LoginWS; onPostExecute
		 * parses it with Long.valueOf.
		 */
		private String _autoSyncInterval = "0";
		
		public LoginTask(String username, String password) {
			_username = username;
			_password = password;
		}
		
		@Override
		protected void onPreExecute() {
			_pd.setMessage(getResources().getString(R.string.logging_in));
			_pd.setCancelable(false);
			_pd.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String loginFailed = "";
	 	
			try{
				// Online, the response message is the error text (empty on success), and the
				// version, sync interval and base64 flag come from LoginWS. Offline, saved values
				// are used instead.
				if (Global.isConnectedToInternet(getApplicationContext())) {
					LoginWS _LoginWS = new LoginWS(VoyagerSecurityLoginActivity.this, _username, _password, _dbserver, _database, _platform, _alias, mCredentialName, _url);
					loginFailed = _LoginWS.SendWebServiceRequest().getMessage();	
					_wsVersion = _LoginWS.getWebServiceVersion();
					_autoSyncInterval = _LoginWS.getAutoSyncInterval();
					_base64Updates = _LoginWS.checkIfServerUpdatesInBase64();
				} 
				else {
					// The "Offline" marker lets onPostExecute open the dashboard without a server
					// check, with Connected set to "No".
					loginFailed = "Offline";
		    		
		    		SecurePreferences sp = new SecurePreferences(VoyagerSecurityLoginActivity.this);
		    		_wsVersion = sp.getString("WebserviceVersion", "");
		    		_base64Updates = sp.getBoolean("Base64Updates", false);
	    		}
			} catch(Exception ex){
				// An exception's message becomes the result and follows the error path; a null
				// message turns into "Unknown Error!" in onPostExecute.
				loginFailed = ex.getMessage();
			}

			if (_pd.isShowing()) {
				_pd.dismiss();
			}
			
			return loginFailed;
		}

	  	@Override
	  	protected void onPostExecute(String result) {
	  		try
	  		{
	  			String loginFailed = result == null ? "Unknown Error!" : result;
	  			
				//Success
		    	if(loginFailed.trim().equals("") || loginFailed.trim().startsWith("Offline")){
		    		SecurePreferences sp = new SecurePreferences(VoyagerSecurityLoginActivity.this);
		    		SecurePreferences.Editor spe = sp.edit();
					
					spe.putBoolean("UseEvremexCloud", false);
					spe.removeEncrypted("AccessAlias");
					spe.removeEncrypted("AccessDomain");
					spe.removeEncrypted("AccessToken");
					spe.removeEncrypted("AccessDBName");
					spe.removeEncrypted("AccessUserName");
					spe.commit();
					VoyagerSecurityLoginActivity voyagerSecurityLoginAct = VoyagerSecurityLoginActivity.this;
				    Intent i = new Intent(VoyagerSecurityLoginActivity.this, DashboardActivity.class);
				    i.putExtra("Username", _username);
				    i.putExtra("Password", _password);
				    i.putExtra("WSUrl", _url);
				    i.putExtra("DBServer", _dbserver);
					i.putExtra("DBName", _database);
					i.putExtra("Platform", _platform);
					i.putExtra("Storage", _storage);
					i.putExtra("Records", _rec);
					i.putExtra("Alias", _alias);
					i.putExtra("CredentialName", mCredentialName);
					i.putExtra("WebserviceVersion", _wsVersion);
					// A non-numeric interval makes Long.valueOf throw; the catch below then shows
					// a generic error dialog and the dashboard is not opened.
					i.putExtra("AutoSyncInterval", Long.valueOf(_autoSyncInterval));
					i.putExtra("Base64Updates", _base64Updates);
					// "Yes" only for an empty result; the offline path gives "No".
					i.putExtra("Connected", result.equals("") ? "Yes" : "No");
					i.putExtra("init", "yes");
		
					Global.startedApp = true;
					voyagerSecurityLoginAct.startActivity(i);
					voyagerSecurityLoginAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				else if (loginFailed.equalsIgnoreCase("Invalid Certificate")) {
					Common.getInvalidCertificateAlertDialog(VoyagerSecurityLoginActivity.this, new Common.OnInvalidCertificateAcceptance() {
						
						@Override
						public void accepted() {
							new LoginTask(_username, _password).execute();
						}
					}).show();
				}
				else {
					alertDialog.setMessage(loginFailed);
		      		alertDialog.show();
		      		ResetLogin();
		    	}
	  		} 
	  		catch (Exception ex)
			{
				Common.getSimpleAlertDialog(VoyagerSecurityLoginActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
			}
		}
	}
	
	/**
	 * Saves auto-login as off; onResume reads this value and shows the toggle off on the next
	 * resume.
	 */
	private void ResetLogin(){
		SecurePreferences sp = new SecurePreferences(this);
		SecurePreferences.Editor spe = sp.edit();
		spe.putBoolean("AutoLogin", false);
		spe.commit();
	}
}
