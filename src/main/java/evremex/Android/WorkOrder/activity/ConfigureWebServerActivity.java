/*
 * Edits one web server entry (alias, server and web share), loading an existing record when the
 * launching intent carries a "WebId" extra and starting with empty fields otherwise. Save and
 * delete are reached from the options menu or, on pre-Honeycomb devices, from the custom title bar
 * button. Both paths write through WebServer and SetupUtility, keep the default web server setting
 * consistent, and hand any new default id back to the caller as the "NewDefault" result extra.
 * While started, the activity listens for local broadcasts.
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
import evremex.Android.WorkOrder.data.configuration.WebServer;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ConfigureWebServerActivity extends Activity {
	
	private static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ConfigureWebServerActivity";
	/**
	 * Registered in onStart and unregistered in onStop, so it only receives
	 * "current_activity_intent_filter" broadcasts while the activity is visible.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	private EditText mAlias;
	private EditText mServer;
	private EditText mWebShare;
    /**
     * Null means a new entry is being created; that also hides the delete menu item and makes save
     * construct a fresh WebServer.
     */
    private WebServer mWebServer;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_web);
        
        try {
    		// From Honeycomb onward the framework title is used and the widget is hidden; older
    		// devices get the widget, whose button performs a save.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	        findViewById(R.id.woTitleBar).setVisibility(View.GONE);
    			setTitle(R.string.config_title);
    		}
    		else {
    			WorkOrderTitleBarWidget titleBar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
    			titleBar.setTitle(getResources().getString(R.string.config_title));
    			titleBar.showButton();
    			titleBar.setButtonOnClickListener(new android.view.View.OnClickListener() {	    			
    				public void onClick(View v) {
    					saveWebServerConfiguration();
    				}
    			});
    		}
    			
    		mAlias = (EditText)findViewById(R.id.txtAlias);
    		mServer = (EditText)findViewById(R.id.txtServer);
    		mWebShare = (EditText)findViewById(R.id.txtWebshare);
    		
        	// Without extras mWebServer stays null, so the fields stay empty.
        	Bundle extras = getIntent().getExtras();
            if (extras != null) {
            	mWebServer = WebServer.getWebServer(this, extras.getLong("WebId"));
            }

		    bindWebServerInfo();
        }
        catch(Exception ex) {
    		Log.e(LOG_TAG, "Error", ex);
    		Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();        	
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
	public void onBackPressed() {
		finish();
		super.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.config_menu, menu);
	   // Delete is only offered for an existing entry, because deleteWebServerConfiguration
	   // dereferences mWebServer.
	   if (mWebServer == null)
		   menu.removeItem(R.id.delete);
	   return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
	    switch (item.getItemId()) {
        case R.id.save:
        	saveWebServerConfiguration();
            return true;
        case R.id.delete:
        	deleteWebServerConfiguration();
        	return true;
	    }
	    // Unmatched items are also reported as handled.
	    return true;
	}
		
	private void bindWebServerInfo() {
		
		if (mWebServer != null)	{
			mAlias.setText(mWebServer.getAlias());
			mServer.setText(mWebServer.getServer());
			mWebShare.setText(mWebServer.getWebShare());
		}
	}
	
	private void saveWebServerConfiguration() {
		
		try {
			String alias = mAlias.getText().toString().trim();
			String server = mServer.getText().toString().trim();
			String webShare = mWebShare.getText().toString().trim();
			
			// Whitespace-only input counts as empty because the values were trimmed.
			if (alias.equals("") || server.equals("") || webShare.equals("")) {
				Common.getSimpleAlertDialog(this, getResources().getString(R.string.config_incomplete_hdr), getResources().getString(R.string.config_incomplete)).show();
				return;
			}
			
			// A matching alias is allowed only when it belongs to the entry being edited: editing
			// id 3 with the lookup returning id 3 passes, but a lookup returning id 5 is rejected.
			WebServer existingServer = WebServer.getWebServer(this, alias);
			if (existingServer != null 
					&& (mWebServer == null || existingServer.getId() != mWebServer.getId())) {
				Common.getSimpleAlertDialog(this, getResources().getString(R.string.duplicate_webaddress_hdr), getResources().getString(R.string.duplicate_webaddress_alias)).show();
				return;				
			}
			
			// The new object is created here, after the alias check, so the uniqueness check below
			// can pass its id.
			if (mWebServer == null)
				mWebServer = new WebServer();
			
			if (!SetupUtility.isWebServerUnique(this, mWebServer.getId(), server, webShare)) {
				Common.getSimpleAlertDialog(this, getResources().getString(R.string.duplicate_webaddress_hdr), getResources().getString(R.string.duplicate_webaddress_setup)).show();
				return;
			}
				
			// The count is read before write, so this is true only when this entry is the first
			// one saved, which then makes it the default.
			boolean defaultChange = (SetupUtility.getWebServersCount(this) == 0);
            mWebServer.setAlias(alias);
            mWebServer.setServer(server);
            mWebServer.setWebShare(webShare);
			mWebServer.write(this);
			
			WebServer defaultWebServer = SetupUtility.getDefaultWebServer(this);
			// Re-saving the current default also re-sets it and returns its id. In any other case
			// no result is set before finishing.
			if (defaultChange || (defaultWebServer != null && defaultWebServer.getId() == mWebServer.getId())) {
				SetupUtility.setDefaultWebServer(this, mWebServer.getId());
				Intent data = new Intent();
				data.putExtra("NewDefault", mWebServer.getId());
				setResult(RESULT_OK, data);
			}
		
			finish();
			// Called after finish so the closing animation slides the screen out downward,
			// matching onBackPressed.
			super.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
        catch(Exception ex) {
    		Log.e(LOG_TAG, "Error", ex);
    		Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();        	
        }
	}	
	
	private void deleteWebServerConfiguration() {
		try
		{
			WebServer defaultWebServer = SetupUtility.getDefaultWebServer(this);
			// Whether this entry is the default is decided before delete removes it.
			boolean defaultChange = (defaultWebServer != null && defaultWebServer.getId() == mWebServer.getId());
			
			mWebServer.delete(this);
			
			if (defaultChange) {
				// The first remaining server becomes the new default; if none remain, no default
				// is set and no result is returned.
				WebServer newDefaultWebServer = SetupUtility.getFirstWebServer(this);
				if (newDefaultWebServer != null) {
					SetupUtility.setDefaultWebServer(this, newDefaultWebServer.getId());
					Intent data = new Intent();
					data.putExtra("NewDefault", newDefaultWebServer.getId());
					setResult(RESULT_OK, data);
				}
			}

			finish();
			super.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
		catch(Exception ex) {
    		Log.e(LOG_TAG, "Error", ex);
    		Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();        	
		}
	}
}
