/*
 * Lets the user add, edit or delete a database server entry (alias, credential name, server,
 * database name and platform) and keeps the default database setting in step with that change.
 * onCreate fills the platform spinner from the db_platform array, then loads the entry named by
 * the "DBId" extra and binds its fields. Saving validates the alias, the required fields and
 * uniqueness, in that order, before writing. Save and delete return the new default id as
 * "NewDefault" with RESULT_OK when the default changes, then finish. The Firebase receiver is
 * registered on the local broadcast manager between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ConfigureDatabaseActivity extends Activity {
	
	private static final String LOG_TAG = "ConfigDatabaseActivity";
	
	private EditText mAlias;
    private EditText mCredentialName;
	private EditText mDBServer;
    private EditText mDBName;
	private Spinner mPlatform;
	
	private ArrayAdapter<CharSequence> mPlatformAdapter;
	
	/**
	 * Null while adding a new server. Loaded from "DBId" when editing, and created by
	 * saveDBConfiguration after the alias check passes.
	 */
	private DatabaseServer mDatabase;

    //Instance of the broadcast receiver
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.config_db);
       
        try {
        	// On API 11 and above the platform title and options menu are used. Older versions use
        	// the custom title bar, whose button saves.
        	if (Build.VERSION.SDK_INT >= 11) {
        		findViewById(R.id.woTitleBar).setVisibility(View.GONE);
        		setTitle(R.string.config_title);
        	}
        	else {
	        	WorkOrderTitleBarWidget titleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
	        	titleBar.setTitle(getResources().getString(R.string.config_title));
	        	titleBar.showButton();
	        	titleBar.setButtonOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View view) {
						saveDBConfiguration();						
					}
	        		
	        	});	
        	}
                         
            mAlias = (EditText) findViewById(R.id.txtAlias);
            mCredentialName = (EditText) findViewById(R.id.txtCredentialName);
            mDBServer = (EditText) findViewById(R.id.txtDBServer);
            mDBName = (EditText) findViewById(R.id.txtDBName);
            mPlatform = (Spinner) findViewById(R.id.spinPlatform);
            
            // The adapter is kept in a field because bindDatabaseInfo needs it to map the stored
            // platform text back to a spinner position.
            mPlatformAdapter = ArrayAdapter.createFromResource(this, R.array.db_platform, android.R.layout.simple_spinner_item);
            mPlatformAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mPlatform.setAdapter(mPlatformAdapter);
            
            Bundle extras = this.getIntent().getExtras();
        	//For editing an existing database
        	if (extras != null) {
        		mDatabase = DatabaseServer.getDatabaseServer(this, extras.getLong("DBId"));
        	}   
        	
        	bindDatabaseInfo();
        }
        catch(Exception ex) {
        	Log.e(LOG_TAG, "Error", ex);
        	Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }

    }

	@Override
	protected void onStart() {
		super.onStart();
        // Receiver registration is limited to the started state and undone in onStop, matching the
        // other configuration screens.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
    
	@Override
	public void onBackPressed() {
	   finish();
	   overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.config_menu, menu);
        
        // Without a loaded entry there is nothing to delete, which also keeps
        // deleteDBConfiguration from running with a null mDatabase.
        if (mDatabase == null) {
        	menu.removeItem(R.id.delete);
        }
       
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.save:
            	saveDBConfiguration();
                return true;
            case R.id.delete:
                deleteDBConfiguration();
                return true;
            // Unknown items are still reported as consumed.
            default:
                return true;
        }
    }
	
	private void bindDatabaseInfo() {
		//Editing an existing server.
		if (mDatabase != null) 
		{
			mAlias.setText(mDatabase.getAlias());
            mCredentialName.setText(mDatabase.getCredentialName());
			mDBServer.setText(mDatabase.getServer());
            mDBName.setText(mDatabase.getName());
					
			// getPosition returns -1 when the stored platform text is not in db_platform. In that
			// case the spinner keeps its first item, and saving would store that item instead.
			int dbPlatformIdx = mPlatformAdapter.getPosition(mDatabase.getPlatform());
			if (dbPlatformIdx >= 0)
				mPlatform.setSelection(dbPlatformIdx);
		}
	}
	
	private void saveDBConfiguration() {
		try {
			String alias = mAlias.getText().toString().trim();
            String credentialName = mCredentialName.getText().toString().trim();
			String serverName = mDBServer.getText().toString().trim();
            String dbName = mDBName.getText().toString().trim();
			// The platform always comes from the spinner selection, so it is only empty if an
			// array entry itself is blank.
			String dbPlatform = mPlatform.getSelectedItem().toString().trim();
            
            // The alias conflict is raised when the alias belongs to another entry, that is any
            // entry for a new database or an entry with a different id when editing.
            DatabaseServer tempDBAlias = DatabaseServer.getDatabaseServer(this, alias);
            //Alias already used by another database
            if (tempDBAlias != null && (mDatabase == null || tempDBAlias.getId() != mDatabase.getId()))
            {
            	Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.duplicate_database_hdr), this.getResources().getString(R.string.duplicate_database_alias)).show();
				return;
            }
			
			if (mDatabase == null) {
				mDatabase = new DatabaseServer();
			}

			if (mDatabase.getIsSSO())
            {
                // For SSO entries, alias and platform are required, plus either a credential name
                // or both server and database name. For example, server "" with credential "x"
                // passes, but server "" with credential "" fails.
                if (alias.equals("") || dbPlatform.equals("") || ((serverName.equals("") || dbName.equals("")) && credentialName.equals("")))
                {
                    Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.config_incomplete_hdr), this.getResources().getString(R.string.config_incomplete)).show();
                    return;
                }
            }
            else {
                // Non-SSO entries need alias, server, database name and platform. The credential
                // name is optional here and is saved as typed.
                if (alias.equals("") || serverName.equals("") || dbName.equals("") || dbPlatform.equals(""))
                {
                    Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.config_incomplete_hdr), this.getResources().getString(R.string.config_incomplete)).show();
                    return;
                }
            }
			
			// Uniqueness covers the server, database name and platform, and excludes this entry's
			// id. Alias and credential name play no part, since the alias was already checked
			// above.
			if (!SetupUtility.isDatabaseUnique(this, mDatabase.getId(), serverName, dbName, dbPlatform))
			{
				Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.duplicate_database_hdr), this.getResources().getString(R.string.duplicate_database_setup)).show();
				return;
			}
		    
			boolean createdNewDBEntry = false;
			
			// Counted before write: when no databases exist yet, this first saved entry becomes
			// the default.
			if (SetupUtility.getDatabasesCount(this) == 0) {
				createdNewDBEntry = true;
			}
			
			mDatabase.setAlias(alias);
            mDatabase.setCredentialName(credentialName);
			mDatabase.setServer(serverName);	
            mDatabase.setName(dbName);		
			mDatabase.setPlatform(dbPlatform);
			mDatabase.write(this);

			// Read after the write. If the edited entry is the default, the default is set again
			// and its id is reported so the caller can pick up the new values.
			DatabaseServer defaultDB = SetupUtility.getDefaultDBServer(this);
			//If the Database edited is the default database then re-set new default database.
			if (createdNewDBEntry || (defaultDB != null && defaultDB.getId() == mDatabase.getId())) {
				SetupUtility.setDefaultDBServer(this, mDatabase.getId());
				
				Intent intent = new Intent();
				intent.putExtra("NewDefault", mDatabase.getId());
				setResult(RESULT_OK, intent);			
			}
			
			finish();
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        }
        catch(Exception ex) {
        	Log.e(LOG_TAG, "Error", ex);
        	Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }
	}
	
	private void deleteDBConfiguration() {
		try {
			boolean defaultDBGotDeleted = false;
			// The default is captured before delete, because afterwards this entry can no longer
			// be matched as the default.
			DatabaseServer defaultDB = SetupUtility.getDefaultDBServer(this);
			if (defaultDB != null && defaultDB.getId() == mDatabase.getId())
			{
				defaultDBGotDeleted = true;
			}
                
			mDatabase.delete(this);
		    
		    if (defaultDBGotDeleted) {
				//Deleted the default database, set the new default one
				DatabaseServer dbServer = SetupUtility.getFirstDatabase(this);
				if (dbServer != null) {
					SetupUtility.setDefaultDBServer(this, dbServer.getId());
					
					Intent intent = new Intent();
					intent.putExtra("NewDefault", dbServer.getId());
					setResult(RESULT_OK, intent);
				}
			}
		            
		    // Finishes after any successful delete. An exception skips this step, keeps the screen
		    // open and shows the message.
		    finish();
		    overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
	    catch(Exception ex) {
	    	Log.e(LOG_TAG, "Error" , ex);
	    	Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
	    }
	}

}
