/*
 * Lists inventory transfers loaded in the background by ICTransferLoader, and opens
 * InventoryControlTransferActivity to edit a tapped transfer or, from the menu, to create a new
 * one. onCreate connects the list, the adapter and the loader, and onLoadFinished passes each
 * loaded list to the adapter. Any return from the transfer screen restarts the loader, so the list
 * is reloaded.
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
import evremex.Android.WorkOrder.adapter.ICTransferAdapter;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.loader.ICTransferLoader;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ICTransferListActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<ArrayList<ICTransfer>> {
	public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ICTransferListActivity";
	private static final int LOADER_ID = 8;
	public static final int ICTRANSFER_ACTIVITY_CODE = 3;

	private ListView mICTransferList;
	private ICTransferAdapter mListAdapter;
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list);
		try {
			// On API 11 and later the custom title bar view is hidden and the activity title is
			// set instead; older platforms write the title into the WorkOrderTitleBarWidget.
			if (Build.VERSION.SDK_INT >= 11) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.transfer_long));
			} else {
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
						.setTitle(getResources().getString(R.string.transfer_long));
			}

			mICTransferList = (ListView) findViewById(R.id.inventoryList);
			mICTransferList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
										int position, long id) {
					Intent i = new Intent(ICTransferListActivity.this,
							InventoryControlTransferActivity.class);
					// The id is the row id the adapter reports for the tapped position, sent as a
					// long extra under "Id"; the menu path below starts the same activity without
					// this extra.
					i.putExtra("Id", id);
					startActivityForResult(i, ICTRANSFER_ACTIVITY_CODE);
					overridePendingTransition(R.anim.slide_in_bottom,
							R.anim.no_slide);
				}
			});

			mListAdapter = new ICTransferAdapter(this);
			mICTransferList.setAdapter(mListAdapter);

			// initLoader reuses a loader already registered under LOADER_ID, for example one kept
			// across a configuration change, and calls onCreateLoader only when none exists;
			// results arrive in onLoadFinished.
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);

		} catch (Exception ex) {
			// A failure during setup is logged and shown in an alert with the exception message,
			// and the activity stays open.
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(this, getResources().getString(
					R.string.error), ex.getMessage()).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver gets only broadcasts whose action matches this filter string, and only
		// while the activity is started, because onStop unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver,
				new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mBroadcastReceiver);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transfer_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_transfer) {
			Intent i = new Intent(this, InventoryControlTransferActivity.class);
			startActivityForResult(i, ICTRANSFER_ACTIVITY_CODE);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
		}
		// Returns true for every item, including ones other than the new-transfer entry.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The resultCode is not checked, so leaving the transfer screen without saving also
		// reloads the list.
		if (requestCode == ICTRANSFER_ACTIVITY_CODE) {
			getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}

	@Override
	public Loader<ArrayList<ICTransfer>> onCreateLoader(int id, Bundle args) {
		ICTransferLoader loader = new ICTransferLoader(this);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ICTransfer>> loader,
							   ArrayList<ICTransfer> data) {
		mListAdapter.setTransferList(data);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ICTransfer>> loader) {
		// Clearing the adapter stops it from showing data that belongs to the loader being reset.
		mListAdapter.setTransferList(null);
	}
}
