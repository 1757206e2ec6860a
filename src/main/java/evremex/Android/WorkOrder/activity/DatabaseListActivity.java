/*
 * Lists the configured database servers by loading them through a CursorLoader from
 * MaintenanceUris.CONTENT_DBSERVER_URI into a DatabaseCursorAdapter, with the stored default
 * server marked as selected. Tapping a row makes it the default through SetupUtility. The row's
 * detail button or the new-config menu item opens ConfigureDatabaseActivity for a result, and on
 * return the loader is restarted to re-query. On Honeycomb and later each new cursor is swapped
 * into one adapter. On older versions the adapter is rebuilt on every load or reset, with its
 * selection and detail listener set again. A broadcast receiver is registered with
 * LocalBroadcastManager only between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.DatabaseCursorAdapter;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class DatabaseListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String LOG_TAG = "DatabaseListActivity";
	/**
	 * Both launch paths use this one request code, so onActivityResult treats an edit and a new
	 * configuration the same way.
	 */
	public static final int CONFIGURE_DB_ACTIVITY_CODE = 1;
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	private ListView mDBList;
	
	private DatabaseCursorAdapter mDBCursorAdapter;
	/**
	 * initLoader and restartLoader use the same id, so a restart replaces this query rather than
	 * adding a second one.
	 */
	private static final int LOADER_ID = 6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.database_list);

		try
        {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.databases));
			} else {
                // Title Bar
                WorkOrderTitleBarWidget tbWidget = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                tbWidget.setTitle(getResources().getString(R.string.databases));
            }
			
			mDBList = (ListView) findViewById(R.id.dbList);
			mDBList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long databaseId) 
				{
					try
					{
						// The highlight changes first, so if storing the default then throws, the
						// row is already highlighted while the error dialog shows.
						mDBCursorAdapter.setSelectedDatabaseId(databaseId);
						mDBCursorAdapter.notifyDataSetChanged();
						SetupUtility.setDefaultDBServer(DatabaseListActivity.this, databaseId);
					}
					catch(Exception ex)
					{
						Common.getSimpleAlertDialog(DatabaseListActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}	   				
			});
			
        	// Both branches start the adapter with no cursor; the loader supplies the rows later
        	// in onLoadFinished.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mDBCursorAdapter = new DatabaseCursorAdapter(this, null);
			} else {
				mDBCursorAdapter = new DatabaseCursorAdapter(this, null);
			}
        	
			// With no stored default, no row is highlighted.
			DatabaseServer defaultDBS = SetupUtility.getDefaultDBServer(this);
			if(defaultDBS != null) {
				mDBCursorAdapter.setSelectedDatabaseId(defaultDBS.getId());
			}
					
			mDBCursorAdapter.setOnConfigDetailButtonClick(new ConfigurationActivity.OnConfigDetailButtonClick() {
				
				@Override
				public void onButtonClicked(long rowId) {
					// The detail button passes the row id as "DBId"; the new-config menu item
					// opens the same activity without that extra.
					Intent i = new Intent(DatabaseListActivity.this, ConfigureDatabaseActivity.class);
					i.putExtra("DBId", rowId);
					startActivityForResult(i, CONFIGURE_DB_ACTIVITY_CODE);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);					
				}
			});
			mDBList.setAdapter(mDBCursorAdapter);
			
			// Started after the adapter is attached to the list, so onLoadFinished always has an
			// adapter to fill.
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        }
		catch(Exception ex)
		{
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
	public void onBackPressed() 
	{
		finish();
		overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Get the MenuInflater from the current context
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu from XML file
		inflater.inflate(R.menu.setup_list_menu, menu);
		// Return to show the menu
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId = item.getItemId();
		
		if(itemId == R.id.menu_new_config)
		{
			Intent i = new Intent(this, ConfigureDatabaseActivity.class);
			startActivityForResult(i, CONFIGURE_DB_ACTIVITY_CODE);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
		}	
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CONFIGURE_DB_ACTIVITY_CODE )
		{
			// Take over the new default selection returned by the config activity
			if (resultCode == RESULT_OK)
			{
				// A value of 0 or less, including the default 0 when the extra is absent, leaves
				// the highlight as it was; for example NewDefault=3 highlights server 3 before the
				// reload arrives.
				long newDefaultDBId = data.getLongExtra("NewDefault", 0);
				if(newDefaultDBId>0)
					mDBCursorAdapter.setSelectedDatabaseId(newDefaultDBId);						
			}
			
			// Runs for every result code, including cancel, so edits made before leaving the other
			// screen still show after the new query.
			getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		} 
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try
		{
			// On Honeycomb and later the existing adapter keeps its selection and detail listener
			// and only receives the new cursor.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
	        {
	        	mDBCursorAdapter.swapCursor(cursor);	
	        } 
	    	else
	    	{
				// Older versions get a fresh adapter for each load, so the selection is read again
				// from SetupUtility. This replaces any id set from "NewDefault" in
				// onActivityResult with the stored default.
				mDBCursorAdapter = new DatabaseCursorAdapter(this, cursor);
				
				DatabaseServer defaultDBS = SetupUtility.getDefaultDBServer(this);
				if(defaultDBS != null) {
					mDBCursorAdapter.setSelectedDatabaseId(defaultDBS.getId());
				}
						
				mDBCursorAdapter.setOnConfigDetailButtonClick(new ConfigurationActivity.OnConfigDetailButtonClick() {
					
					@Override
					public void onButtonClicked(long rowId) {
						Intent i = new Intent(DatabaseListActivity.this, ConfigureDatabaseActivity.class);
						i.putExtra("DBId", rowId);
						startActivityForResult(i, CONFIGURE_DB_ACTIVITY_CODE);
						overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);					
					}
				});
				
				mDBList.setAdapter(mDBCursorAdapter);
				
			}
	        
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Error", ex);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try
        {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            {
            	// The loader is releasing its cursor, so the adapter must stop referencing it.
            	mDBCursorAdapter.swapCursor(null);
            } 
        	else 
        	{
				// Same rebuild as in onLoadFinished, but with no cursor, which leaves the list
				// empty.
				mDBCursorAdapter = new DatabaseCursorAdapter(DatabaseListActivity.this, null);

				DatabaseServer defaultDBS = SetupUtility.getDefaultDBServer(DatabaseListActivity.this);
				if(defaultDBS != null) {
					mDBCursorAdapter.setSelectedDatabaseId(defaultDBS.getId());
				}
						
				mDBCursorAdapter.setOnConfigDetailButtonClick(new ConfigurationActivity.OnConfigDetailButtonClick() {
					
					@Override
					public void onButtonClicked(long rowId) {
						Intent i = new Intent(DatabaseListActivity.this, ConfigureDatabaseActivity.class);
						i.putExtra("DBId", rowId);
						startActivityForResult(i, CONFIGURE_DB_ACTIVITY_CODE);
						overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);					
					}
				});
			
				mDBList.setAdapter(mDBCursorAdapter);
			}
        }
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Error", ex);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) 
	{
		// Null selection, arguments and sort order request every server row in the provider's
		// order, with the columns listed in DatabaseServer.Projection.
		return new CursorLoader(this, MaintenanceUris.CONTENT_DBSERVER_URI, DatabaseServer.Projection, null, null, null);
	}
}
