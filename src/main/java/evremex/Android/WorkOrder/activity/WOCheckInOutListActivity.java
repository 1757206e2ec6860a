/*
 * Lists check-in/check-out records produced by WOCheckInOutLoader and opens WOCheckInOutActivity
 * for a tapped record or for a new one. onCreate sets the title, wires item clicks to pass the row
 * id, attaches the adapter and starts the loader; onLoadFinished hands the loaded list to the
 * adapter. Each return from WOCheckInOutActivity restarts the loader so the list is read again. A
 * local broadcast receiver is registered only between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.WOCheckInOutAdapter;
import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.loader.WOCheckInOutLoader;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class WOCheckInOutListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<java.util.ArrayList<WOCheckInOut>>{
	/**
	 * Identifies this loader to the support LoaderManager; initLoader and restartLoader both use
	 * it, so results always arrive at the same callbacks.
	 */
	private static final int LOADER_ID = 13;
	public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.POReceiveListActivity";
	/**
	 * Used both for opening a tapped record and for creating a new one, so onActivityResult
	 * reloads after either.
	 */
	public static final int WOCHECKINOUT_ACTIVITY_CODE = 4;
	private WOCheckInOutAdapter mListAdapter;
	private ListView mWOCheckInOutList;

	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list);

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(this.getResources().getString(R.string.checkout_long));
			}
			else {
				WorkOrderTitleBarWidget titleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
				titleBar.setTitle(this.getResources().getString(R.string.checkout_long));
			}

			mWOCheckInOutList = (ListView) findViewById(R.id.inventoryList);
			mWOCheckInOutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {	
					Intent activityIntent = new Intent(WOCheckInOutListActivity.this, WOCheckInOutActivity.class);
					// Passes the adapter's row id under "Id"; the new-record menu item starts the
					// same screen without this extra.
					activityIntent.putExtra("Id", id);
					startActivityForResult(activityIntent, WOCHECKINOUT_ACTIVITY_CODE);

					WOCheckInOutListActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
				}
			});

			mListAdapter = new WOCheckInOutAdapter(this);
			mWOCheckInOutList.setAdapter(mListAdapter);
			// initLoader reuses an existing loader with this ID if one exists, and delivers its
			// list to onLoadFinished.
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(WOCheckInOutListActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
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

	/**
	 * Back closes the screen with a slide-out-bottom animation that mirrors the slide-in used to
	 * open child screens.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.checkout_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_checkout) {
			Intent activityIntent = new Intent(WOCheckInOutListActivity.this, WOCheckInOutActivity.class);
			startActivityForResult(activityIntent, WOCHECKINOUT_ACTIVITY_CODE);

			WOCheckInOutListActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Get the results of an activity and act upon them dependent
        // upon which activity has ended.
        switch (requestCode) {
        case WOCHECKINOUT_ACTIVITY_CODE:
        	// Reloads whatever the resultCode, so even a cancelled child screen triggers a fresh
        	// query.
        	this.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        	break;
        default:
        	break;
        }
	}

	@Override
	public Loader<ArrayList<WOCheckInOut>> onCreateLoader(
			int id, Bundle args) {
		return new WOCheckInOutLoader(WOCheckInOutListActivity.this);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<WOCheckInOut>> loader,
			ArrayList<WOCheckInOut> data) {
		// Loaded list replaces the adapter's current data.
		mListAdapter.setCheckOutList(data);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<WOCheckInOut>> loader) {
		// Passing null on reset drops the adapter's reference to the old data.
		mListAdapter.setCheckOutList(null);
	}
}
