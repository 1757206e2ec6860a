/*
 * Lists the new item type records read through a CursorLoader from CONTENT_ADDITEMTYPE_URI, and
 * opens ItemTypeAddNewActivity for a tapped row or, from the menu, for a new entry. The list
 * starts with an adapter that has no cursor, and the loader callbacks later point that adapter at
 * the loaded cursor and away from it again. API 11 and later swap the cursor inside one adapter,
 * while older platforms build a new adapter each time and reattach it to the list. Coming back
 * from the edit screen restarts the loader so changes show up.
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
import evremex.Android.WorkOrder.adapter.ITAddNewCursorAdapter;
import evremex.Android.WorkOrder.data.inventory.NewItemType;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ITAddNewListActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ITAddNewListActivity";
    private static final int LOADER_ID = 10;
    public static final int ADDNEW_ACTIVITY_CODE = 6;

    private ListView mAddNewList;
    private ITAddNewCursorAdapter mListAdapter;
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_list);
        try {
            // On API 11 and later the custom title bar is hidden and the standard activity title
            // is used; older platforms set the title on the WorkOrderTitleBarWidget instead.
            if (Build.VERSION.SDK_INT >= 11) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.newitemtype));
            } else {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar))
                        .setTitle(getResources().getString(R.string.newitemtype));
            }

            mAddNewList = (ListView) findViewById(R.id.inventoryList);
            mAddNewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    Intent i = new Intent(ITAddNewListActivity.this,
                            ItemTypeAddNewActivity.class);
                    // For a cursor-backed list the id is the row id the adapter reports for that
                    // position, passed as a long under "Id"; creating from the menu sends no "Id"
                    // extra at all.
                    i.putExtra("Id", id);
                    startActivityForResult(i, ADDNEW_ACTIVITY_CODE);
                    overridePendingTransition(R.anim.slide_in_bottom,
                            R.anim.no_slide);
                }
            });

            // creates "empty" adapter for data from cursor
            if (android.os.Build.VERSION.SDK_INT >= 11)
                mListAdapter = new ITAddNewCursorAdapter(this, null, 0);
            else
                mListAdapter = new ITAddNewCursorAdapter(this, null);

            // Until onLoadFinished supplies a cursor, the list shows no rows.
            mAddNewList.setAdapter(mListAdapter);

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
        // Registration lasts only from onStart to the matching unregister in onStop, so broadcasts
        // with this action reach the receiver only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop keeps the start and stop calls paired, so the receiver
        // is never registered twice when the activity is started again.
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
        getMenuInflater().inflate(R.menu.newitemtype_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_itemtype) {
            Intent i = new Intent(this, ItemTypeAddNewActivity.class);
            startActivityForResult(i, ADDNEW_ACTIVITY_CODE);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
        }
        // Returns true for every item, so any selection is reported as handled, not only the
        // new-item-type entry.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The resultCode is ignored, so cancelling the edit screen also triggers a reload.
        if (requestCode == ADDNEW_ACTIVITY_CODE) {
            // refresh data after user edited existing or created new item type
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // a new instance of cursor loader is created
        CursorLoader loader = new CursorLoader(this,
                MaintenanceUris.CONTENT_ADDITEMTYPE_URI,
                NewItemType.Projection, null, null, null);
        // The query has no selection, no arguments and no sort order, so every row the provider
        // returns for this URI is listed in the provider's default order with the
        // NewItemType.Projection columns.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // when data loading is finished - cursor adapter is redirected from
        // temporary empty cursor to cursor containing data
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // The adapter object stays the same and only its cursor changes, so the list does not
            // need to be reattached.
            mListAdapter.swapCursor(data);
        } else {
            try {
                // On older platforms the field is replaced by a fresh adapter built on the loaded
                // cursor, and later callbacks such as onLoaderReset work on this new instance.
                mListAdapter = new ITAddNewCursorAdapter(this, data);
                mAddNewList.setAdapter(mListAdapter);

            } catch (Exception ex) {
                // A failure while rebuilding the adapter is logged and shown in an alert instead
                // of escaping the loader callback.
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
            // Passing null detaches the adapter from the cursor the loader is releasing and leaves
            // the list empty.
            mListAdapter.swapCursor(null);
        } else {
            try {
                // A cursor-less adapter replaces the current one, which empties the list on older
                // platforms.
                mListAdapter = new ITAddNewCursorAdapter(this, null);
                mAddNewList.setAdapter(mListAdapter);

            } catch (Exception ex) {
                Log.e("evremex.Android.WorkOrder", "Error", ex);
                Common.getSimpleAlertDialog(this,
                        getResources().getString(R.string.error),
                        ex.getMessage()).show();
            }
        }
    }
}
