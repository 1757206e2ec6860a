/*
 * Shows the physical inventories stored in the local content provider, loaded through a
 * CursorLoader into a cursor adapter. Tapping a row opens PhysicalInventoryActivity for that row,
 * and the menu opens PhysicalInventoryGetActivity to fetch new work lists. Both child screens are
 * started with PHYSINV_ACTIVITY_CODE, and when either returns the loader is restarted so the list
 * picks up changes. Before Honeycomb the adapter is recreated with each cursor instead of swapping
 * it.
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
import evremex.Android.WorkOrder.adapter.PhysicalInvCursorAdapter;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class PhysicalInventoryListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.PhysicalInventoryListActivity";
	/**
	 * initLoader and restartLoader must use this same id so they act on one loader.
	 */
	private static final int LOADER_ID = 16;
	
	/**
	 * Shared by both child screens so onActivityResult reloads after either one.
	 */
	public static final int PHYSINV_ACTIVITY_CODE = 7;
	
	private ListView mPhysInvList;    
    private PhysicalInvCursorAdapter mListAdapter;
    
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_list);
				
        try {
	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
	        	findViewById(R.id.woTitleBar).setVisibility(View.GONE);
	        	setTitle(getResources().getString(R.string.physical_inventory));
	        }
	        else {
	        	WorkOrderTitleBarWidget titlebar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
	        	titlebar.setTitle(getResources().getString(R.string.physical_inventory));
	        }
	        
			mPhysInvList = (ListView)findViewById(R.id.inventoryList);
	        
			mPhysInvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {     				
                    Intent intent = new Intent(PhysicalInventoryListActivity.this, PhysicalInventoryActivity.class);
                    // The id is the row id the adapter reports for the tapped item, sent as a long
                    // under the "Id" extra.
                    intent.putExtra("Id", id);
                    startActivityForResult(intent, PHYSINV_ACTIVITY_CODE);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
				}        	
	        });
	        
	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
	        	// The adapter starts with no cursor; rows appear once onLoadFinished supplies one.
	        	mListAdapter = new PhysicalInvCursorAdapter(this, null, 0);
	        }
	        else {
	        	mListAdapter = new PhysicalInvCursorAdapter(this, null);
	        }
	        
	        mPhysInvList.setAdapter(mListAdapter);
	        // initLoader reuses a loader that already exists for this id, for example after a
	        // configuration change, and calls onCreateLoader only when none exists.
	        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
			Common.getSimpleAlertDialog(this, 
					getResources().getString(R.string.error), 
					e.getMessage()).show();
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter("current_activity_intent_filter")
		);		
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
        inflater.inflate(R.menu.physinv_list_menu, menu);
        return true; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
	    	case R.id.menu_new_physinv:
	    		Intent intent = new Intent(this, PhysicalInventoryGetActivity.class); 
	    		startActivityForResult(intent, PHYSINV_ACTIVITY_CODE);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
	    		break;
    	}
    	
    	// Returns true for every menu item, including ones not matched by the switch.
    	return true;
    }  
	
	/**
	 * Result code and data are ignored, so any return with this request code, including a
	 * cancelled one, reloads the list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PHYSINV_ACTIVITY_CODE) {
			getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}    
    
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Null selection, arguments and sort order load every row with the projection in the
		// provider's default order.
		return new CursorLoader(this, MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, PhysicalInventory.Projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			// On newer versions the same adapter receives each new cursor, so the list view keeps
			// its adapter.
			mListAdapter.swapCursor(cursor);
		}
		else {
			try {
				mListAdapter = new PhysicalInvCursorAdapter(this, cursor);
				mPhysInvList.setAdapter(mListAdapter);
	        } catch (Exception e) {
	            Log.e("evremex.Android.WorkOrder", "Error", e);
				Common.getSimpleAlertDialog(this, 
						getResources().getString(R.string.error), 
						e.getMessage()).show();
	        }
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			// The loader's cursor is no longer valid here, so the adapter must drop its reference
			// to it.
			mListAdapter.swapCursor(null);
		}
		else {
			try {
				mListAdapter = new PhysicalInvCursorAdapter(this, null);
				mPhysInvList.setAdapter(mListAdapter);
	        } catch (Exception e) {
	            Log.e("evremex.Android.WorkOrder", "Error", e);
				Common.getSimpleAlertDialog(this, 
						getResources().getString(R.string.error), 
						e.getMessage()).show();
	        }
		}
	}	
}
