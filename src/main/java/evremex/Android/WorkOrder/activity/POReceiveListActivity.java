/*
 * Lists purchase order receipts that POReceiveLoader loads in the background through the support
 * LoaderManager, and passes each result to POReceiveAdapter. Tapping a row opens
 * PurchaseOrderReceiveActivity with that row's id, and the new-receive menu item opens it with no
 * id; both use the same request code. When that screen returns, the loader restarts so the list is
 * read again. While the activity is started, a messaging broadcast receiver bound to it listens
 * for local broadcasts on current_activity_intent_filter.
 */
package evremex.Android.WorkOrder.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.POReceiveAdapter;
import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.loader.POReceiveLoader;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

/* 
 * POReceiveListActivity Class
 * List of POReceive POSTS.
 */
public class POReceiveListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<ArrayList<POReceive>>
{
	/**
	 * Shared by the edit and new paths; onActivityResult reloads on this code whatever the result
	 * code, including a cancel.
	 */
	public static final int PORECEIVE_ACTIVITY_CODE = 4;
    public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.POReceiveListActivity";
    /**
     * initLoader and restartLoader must use the same id so the restart replaces the loader this
     * screen already owns.
     */
    private static final int LOADER_ID = 10;

    private ListView mPOReceiveList;

    private POReceiveAdapter mListAdapter;
    /**
     * Created with the activity, registered in onStart and unregistered in onStop, so it receives
     * broadcasts only while the screen is started.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(POReceiveListActivity.this);


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inventory_list);

        try
        {	            
            // in Honeycomb and later, hide the title bar and use the activity title
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {          
        		findViewById(R.id.woTitleBar).setVisibility(View.GONE);            	                    	                	
        		setTitle(getResources().getString(R.string.receive_long));
            }
        	else
        	{        	
        		// Before Honeycomb the custom title bar stays visible and carries the title
        		// instead.
        		WorkOrderTitleBarWidget title = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
        		title.setTitle(getResources().getString(R.string.receive_long));
        	}
            
            mPOReceiveList = (ListView)findViewById(R.id.inventoryList);   
            mPOReceiveList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {           
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id)
                    {    
                        Intent i = new Intent(POReceiveListActivity.this, PurchaseOrderReceiveActivity.class);
                        // id is the adapter's row id for the tapped position and reaches the
                        // receive screen as the Id extra.
                        i.putExtra("Id", id);
                    	startActivityForResult(i, PORECEIVE_ACTIVITY_CODE);
                    	overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
                    }
            });        
            
            mListAdapter = new POReceiveAdapter(this);  
            mPOReceiveList.setAdapter(mListAdapter);            
            // The loader is started only after the adapter is attached, because onLoadFinished
            // writes straight into mListAdapter.
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        }
        catch(Exception ex)
        {
            Log.e("evremex.Android.WorkOrder", "Error", ex);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop()
    {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        super.onStop();
    }

    @Override
	public void onBackPressed() 
    {
		this.finish();
       	// The exit animation mirrors the slide-in used when screens are opened from this list.
       	overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

    // inflate the action buttons for the action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.receive_list_menu, menu);
        return true;
    }
    
    // respond to menu button clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        final int id = item.getItemId();
        if (id == R.id.menu_new_receive)
        {
            startActivityForResult(new Intent(this, PurchaseOrderReceiveActivity.class), PORECEIVE_ACTIVITY_CODE);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
        }
        // Returns true for every item, including ones other than menu_new_receive.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	if (requestCode == PORECEIVE_ACTIVITY_CODE)
    	{
    		// reload the list
    		getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    	}
    }    
    
    // create the loader for the receive list
    public Loader<ArrayList<POReceive>> onCreateLoader(int id, Bundle args) 
    {  	
    	return new POReceiveLoader(this);
    }

    // when the asynchronous task is complete set the list
    public void onLoadFinished(Loader<ArrayList<POReceive>> loader, final ArrayList<POReceive> data) 
    {    		
    	// Each finished load replaces the adapter's whole list, including after a restart from
    	// onActivityResult.
    	mListAdapter.setReceiveList(data);
    }

    // when the asynchronous task is canceled remove the list
    public void onLoaderReset(Loader<ArrayList<POReceive>> loader) 
    {
    	// Passing null drops the old list from the adapter, because the loader's previous data is
    	// no longer valid after a reset.
    	mListAdapter.setReceiveList(null);
    }
}
