/*
 * Lists the item type UPC records read through a CursorLoader from CONTENT_ITEMTYPEADDUPC_URI, and
 * opens ItemTypeAddUPCActivity for a tapped row or, from the menu, for a new entry. onCreate
 * attaches an adapter that has no cursor and starts the loader. The loader callbacks then move
 * that adapter onto the loaded cursor, either by swapping on API 11 and later or by building and
 * attaching a new adapter on older platforms. Returning from the UPC screen restarts the loader.
 */
package evremex.Android.WorkOrder.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.ITAddUPCCursorAdapter;
import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ITAddUPCListActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ITAddUPCListActivity";
    /**
     * Loader ids only have to be unique within this activity's own LoaderManager, so sharing the
     * value 10 with ITAddNewListActivity causes no clash.
     */
    private static final int LOADER_ID = 10;
    public static final int ADDUPC_ACTIVITY_CODE = 5;

    private ListView mAddUPCList;
    private ITAddUPCCursorAdapter mListAdapter;
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_list);
        try {
            // API 11 and later hide the custom title bar and set the activity title; older
            // platforms put the same string into the WorkOrderTitleBarWidget.
            if (Build.VERSION.SDK_INT >= 11) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.addupc));
            } else {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
                        .setTitle(getResources().getString(R.string.addupc));
            }

            mAddUPCList = (ListView) findViewById(R.id.inventoryList);
            mAddUPCList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    Intent i = new Intent(ITAddUPCListActivity.this,
                            ItemTypeAddUPCActivity.class);
                    // The adapter's row id for the tapped position travels as a long "Id" extra;
                    // the menu launch below omits it.
                    i.putExtra("Id", id);
                    startActivityForResult(i, ADDUPC_ACTIVITY_CODE);
                    overridePendingTransition(R.anim.slide_in_bottom,
                            R.anim.no_slide);
                }
            });

            // creates "empty" adapter for data from cursor
            if (android.os.Build.VERSION.SDK_INT >= 11)
                mListAdapter = new ITAddUPCCursorAdapter(this, null, 0);
            else
                mListAdapter = new ITAddUPCCursorAdapter(this, null);

            // No rows appear until onLoadFinished hands over a cursor.
            mAddUPCList.setAdapter(mListAdapter);

            // initiates data loading in the background (asynchronously)
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        } catch (Exception ex) {
            Log.e("evremex.Android.WorkOrder", "Error", ex);
            Common.getSimpleAlertDialog(this, getResources().getString(
                    R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, and it only sees broadcasts
        // whose action equals this filter string.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop keeps registration paired with onStart, so the
        // receiver is never registered twice.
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
        getMenuInflater().inflate(R.menu.addupc_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_addupc) {
            Intent i = new Intent(this, ItemTypeAddUPCActivity.class);
            startActivityForResult(i, ADDUPC_ACTIVITY_CODE);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
        }
        // Every menu selection is reported as handled, whether or not it matched the new-UPC item.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked, so the list reloads even when the UPC screen was cancelled.
        if (requestCode == ADDUPC_ACTIVITY_CODE) {
            // refresh data after returning from the UPC screen
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // a new instance of cursor loader is created
        CursorLoader loader = new CursorLoader(this,
                MaintenanceUris.CONTENT_ITEMTYPEADDUPC_URI,
                ItemTypeAddUPC.Projection, null, null, null);
        // With no selection, arguments or sort order, the loader returns every row the provider
        // exposes for this URI, limited to the ItemTypeAddUPC.Projection columns.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // when data loading is finished - cursor adapter is redirected from
        // temporary empty cursor to cursor containing data
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Only the adapter's cursor changes here, so the ListView keeps the same adapter
            // instance.
            mListAdapter.swapCursor(data);
        } else {
            try {
                // On older platforms a new adapter built around the loaded cursor replaces the
                // field and is set on the list, so later callbacks act on this instance.
                mListAdapter = new ITAddUPCCursorAdapter(this, data);
                mAddUPCList.setAdapter(mListAdapter);

            } catch (Exception ex) {
                // A failure while rebuilding is logged and shown in an alert instead of being
                // thrown out of the loader callback.
                Log.e("evremex.Android.WorkOrder", "Error", ex);
                Common.getSimpleAlertDialog(this,
                        getResources().getString(R.string.error),
                        ex.getMessage()).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // cursor is released when the loader is reset
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // A null cursor detaches the adapter from the one being released and empties the list.
            mListAdapter.swapCursor(null);
        } else {
            try {
                // Replacing the adapter with one that has no cursor empties the list on older
                // platforms.
                mListAdapter = new ITAddUPCCursorAdapter(this, null);
                mAddUPCList.setAdapter(mListAdapter);

            } catch (Exception ex) {
                Log.e("evremex.Android.WorkOrder", "Error", ex);
                Common.getSimpleAlertDialog(this,
                        getResources().getString(R.string.error),
                        ex.getMessage()).show();
            }
        }
    }
}
