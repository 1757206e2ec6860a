/*
 * Lets the user add, edit or delete one stored authentication URL and keeps the default URL
 * setting in step with that change. onCreate loads the entry named by the "Id" extra, or none,
 * into mAuthenticationURL and shows its text. Save and delete are reached from the options menu,
 * or on older platforms from the title bar button, and both close the screen. When the default
 * changes, the new default id is returned to the caller as the "NewDefault" extra with RESULT_OK.
 * While the screen is started, the Firebase broadcast receiver is registered on the local
 * broadcast manager.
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
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ConfigureAuthURLActivity extends Activity {
	
	private static final String LOG_TAG = "ConfigAuthURLActivity";
	
	private EditText mURL;
	
	/**
	 * Null means a new entry is being created. It is set in onCreate when editing, and
	 * saveURLConfiguration creates it on first save. Its nullness decides whether Delete is
	 * offered.
	 */
	private AuthenticationURL mAuthenticationURL;

    //Instance of the broadcast receiver
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.config_auth_url);
       
        try {
        	// On API 11 and above the custom title bar is hidden and the activity title is used,
        	// with saving done from the options menu. Below that, the widget shows the title and
        	// its button triggers the save.
        	if (Build.VERSION.SDK_INT >= 11) {
        		findViewById(R.id.woTitleBar).setVisibility(View.GONE);
        		setTitle(R.string.authentication_url);
        	}
        	else {
	        	WorkOrderTitleBarWidget titleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
	        	titleBar.setTitle(getResources().getString(R.string.authentication_url));
	        	titleBar.showButton();
	        	titleBar.setButtonOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View view) {
						saveURLConfiguration();						
					}
	        		
	        	});
        	}	        	

        	mURL = (EditText) findViewById(R.id.etAuthenticationURL);
        	
        	// Any extras at all are treated as an edit request, so a caller adding a new URL must
        	// start this screen without extras.
        	Bundle extras = this.getIntent().getExtras();
        	//For editing an existing authentication URL
        	if (extras != null) {
        		mAuthenticationURL = AuthenticationURL.getAuthenticationURL(this, extras.getLong("Id"));
        	}
        	
        	bindURLInfo();
        }
        catch(Exception ex) {
        	Log.e(LOG_TAG, "Error", ex);
        	Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }

    }

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so the receiver only gets the
		// "current_activity_intent_filter" broadcasts while this screen is visible.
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
	   // The exit animation is applied right after finish so it replaces the default transition.
	   finish();
	   overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.config_menu, menu);
        
        // Delete is removed for a new entry, so deleteURLConfiguration only runs when
        // mAuthenticationURL was loaded.
        if (mAuthenticationURL == null) {
        	menu.removeItem(R.id.delete);
        }
       
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.save:
            	saveURLConfiguration();
                return true;
            case R.id.delete:
                deleteURLConfiguration();
                return true;
            // Every other item is reported as handled without doing anything.
            default:
                return true;
        }
    }
	
	private void bindURLInfo() {
		//Editing an existing authentication URL.
		if (mAuthenticationURL != null) 
		{
			mURL.setText(mAuthenticationURL.getURL());
		}
	}
	
	private void saveURLConfiguration() {
		try {
			String url = mURL.getText().toString().trim();
	
			// The entry is created before validation, so a rejected save still leaves an empty
			// entry in the field for the next attempt.
			if (mAuthenticationURL == null) {
				mAuthenticationURL = new AuthenticationURL();
			}
			
			if (Common.isEmpty(url))
			{
				Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.config_incomplete_hdr), this.getResources().getString(R.string.config_incomplete)).show();
				return;
			}
			
			// Passes the entry's own id so the uniqueness check can tell the entry being edited
			// apart from other entries with the same URL.
			if (!SetupUtility.isAuthenticationURLUnique(this, mAuthenticationURL.getId(), url))
			{
				Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.duplicate_authentication_url_hdr), "").show();
				return;
			}
			
			boolean createdNewUrlEntry = false;
			
			// The count is read before write. If no URL was stored yet, this entry becomes the
			// default. For example, with 0 stored URLs the flag is set, and after the write this
			// entry's id is stored as the default.
			if (SetupUtility.getAuthenticationURLsCount(this) == 0) {
				createdNewUrlEntry = true;
			}
			
			mAuthenticationURL.setURL(url);
			mAuthenticationURL.write(this);

			// The default is looked up after the write. If it is this same entry, its id is set
			// again and reported so the caller can refresh with the edited URL.
			AuthenticationURL defaultAuthenticationURL = SetupUtility.getDefaultAuthenticationURL(this);
			//If the URL to edit is the default URL then re-set new default url.
			if (createdNewUrlEntry || (defaultAuthenticationURL != null && defaultAuthenticationURL.getId() == mAuthenticationURL.getId())) {
				SetupUtility.setDefaultAuthenticationURL(this, mAuthenticationURL.getId());
				
				Intent intent = new Intent();
				intent.putExtra("NewDefault", mAuthenticationURL.getId());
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
	
	private void deleteURLConfiguration() {
		try {
			boolean defaultUrlDeleted = false;
			// The default is compared before delete so the check uses the default as it stood
			// before this entry was removed.
			AuthenticationURL defaultAuthenticationURL = SetupUtility.getDefaultAuthenticationURL(this);
			//If the authentication URL to delete is the default URL;
			if (defaultAuthenticationURL != null && defaultAuthenticationURL.getId() == mAuthenticationURL.getId())
			{
				defaultUrlDeleted = true;
			}
                
			mAuthenticationURL.delete(this);
		    
		    if (defaultUrlDeleted) {
				//Set the new default authentication URL to 1st one
				AuthenticationURL newDefaultAuthenticationURL = SetupUtility.getFirstAuthenticationURL(this);
				if (newDefaultAuthenticationURL != null) {
					SetupUtility.setDefaultAuthenticationURL(this, newDefaultAuthenticationURL.getId());
					
					Intent intent = new Intent();
					intent.putExtra("NewDefault", newDefaultAuthenticationURL.getId());
					setResult(RESULT_OK, intent);
				}
			}
		            
		    // The screen closes after a delete whether or not the default changed. Failures fall
		    // to the catch and leave the screen open with an error dialog.
		    finish();
		    overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
	    catch(Exception ex) {
	    	Log.e(LOG_TAG, "Error", ex);
	    	Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
	    }
	}

}
