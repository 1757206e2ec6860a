/*
 * Lets the user create, view and edit an inventory transfer between two inventory locations, with
 * the transfer's detail lines listed from a content provider. onCreate picks the transfer record
 * from saved state, an "Id" extra, or a freshly written empty record. It then starts a cursor
 * loader for detail rows with a matching transferid, and a background task that loads the location
 * codes and tracked item type codes that validation relies on. The options menu switches between
 * edit mode, which offers saving, and view mode, which offers edit, scan, new item and submit.
 * Detail lines are entered in TransactionDetailActivity, either directly or after a scanned
 * barcode is resolved to an item type by a web service task. Each detail result that comes back
 * rewrites the transfer and restarts the loader.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.Calendar;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.ITDetailCursorAdapter;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
import evremex.Android.WorkOrder.data.setup.ItemType;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseResult;
import evremex.Android.WorkOrder.webservice.WorkOrderItemTypeUPCWS;

public class InventoryControlTransferActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = "InventoryControlTransferActivity";

    /**
     * Adapter for the detail rows. It starts without a cursor and gets one from the loader in
     * onLoadFinished. On API levels below 11 it is replaced by a new adapter instead of having its
     * cursor swapped.
     */
    private ITDetailCursorAdapter mListAdapter;

    /**
     * Used both by initLoader in onCreate and by restartLoader after the detail editor returns;
     * both calls must use the same id so that the restart reloads this list.
     */
    private static final int LOADER_ID = 12;
    /**
     * Instance state keys. Only the record id and the two mode flags are saved, because the record
     * itself is read back from storage by id when the activity is recreated.
     */
    private static final String SAVED_STATE_ID = "ID";
    private static final String SAVED_STATE_EDIT = "EDITING";
    private static final String SAVED_STATE_ADD = "ADDED";

    /**
     * Row id of the transfer being shown. onActivityResult uses it to reload the record after
     * details change in storage.
     */
    private long mId;
    /**
     * True while the location fields are editable. onCreateOptionsMenu reads it to decide which
     * menu items to remove.
     */
    private boolean mEditing;
    /**
     * True only when this screen created a new record in onCreate. It stops stored locations and
     * error text from being copied into the blank form.
     */
    private boolean bAdd = false;

    private WorkOrderTitleBarWidget _woTitleBar;
    private LinearLayout _llTransfer;
    private LinearLayout _svTransfer;
    private TextView mFromLocationLabel;
    private EditText mFromLocationCode;
    private TextView mToLocationLabel;
    private EditText mToLocationCode;
    private TextView mErrorMessage;

    /**
     * Set while InitializeMaterialListsTask is running. onOptionsItemSelected ignores every menu
     * action during that time, because the lists it validates against are not loaded yet.
     */
    private boolean _isInitializing;

    /**
     * In-memory transfer record. It is reassigned after the detail editor returns RESULT_OK, so it
     * reflects detail rows written by that activity.
     */
    private ICTransfer mICTransferItem;
    /**
     * Location objects from setup, used as the data of both lookup dialogs. The background task
     * fills it.
     */
    private ArrayList<InventoryLocation> mLocationObjList;
    /**
     * Codes that saveICTransfer accepts as locations. The list starts empty and is filled only
     * after a successful background load, so until then every save fails with the invalid location
     * message.
     */
    private ArrayList<String> mLocationCodeList = new ArrayList<>();
    /**
     * Item type codes of tracked items. saveICTransfer uses them to stop the from-location
     * changing while a detail line holds a tracked item.
     */
    private ArrayList<String> mTrackedItemCodeList;
    /**
     * Ensures onPause unregisters _receiver only after onResume has registered it, so
     * unregistering is never attempted twice or before registration.
     */
    private boolean mIsRegistered;
    /**
     * Running UPC lookup. The task sets this itself in onPreExecute so that onDestroy can cancel
     * it and dismiss its progress dialog.
     */
    private ItemTypeUPCTask mUPCTask;
    private ListView mDetailsList;
    private LinearLayout mListBreak;

    /**
     * Request codes that onActivityResult uses to tell apart the in-app barcode capture, the
     * external scanner app and the detail editor.
     */
    private static final int SCAN_ITEM_CODE = 1;
    private static final int SCAN_ITEM_CODE_APP = 3;
    private static final int DETAILS_ACTIVITY_CODE = 2;

    /**
     * Handles sync progress broadcasts while the activity is resumed. An IsSyncing extra of "Yes"
     * shows the title bar progress bar and any other value hides it. A true IsInvalidLogin extra
     * also shows the invalid login dialog.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = intent.getAction();
                if (action.equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                    if (extras.get("IsSyncing").equals("Yes")) {
                        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
                    } else {
                        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
                    }
                    if (extras.getBoolean("IsInvalidLogin")) {
                        Common.getInvalidLoginAlertDialog(InventoryControlTransferActivity.this).show();
                    }
                }
            }
        }
    };

    /**
     * Any exception during setup is shown in an alert dialog rather than ending the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ic_transfer);
            // When the base class sets isReinitGlobal, the screen closes before any view or record
            // is touched.
            if (isReinitGlobal) {
                this.finish();
                return;
            }
            // From API 11 the action bar carries the title, so the custom title bar is hidden.
            // Older versions show the title in the widget instead.
            if (Build.VERSION.SDK_INT >= 11) {
                this.findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                this.setTitle(getResources().getString(R.string.transfer_short));
            } else {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.transfer_short));
            }

            mErrorMessage = (TextView) findViewById(R.id.lblTransferErrorMessage);
            mFromLocationLabel = (TextView) findViewById(R.id.lblFromLocation);
            mFromLocationCode = (EditText) findViewById(R.id.txtFromLocation);
            mToLocationLabel = (TextView) findViewById(R.id.lblToLocation);
            mToLocationCode = (EditText) findViewById(R.id.txtToLocation);
            mDetailsList = (ListView) findViewById(R.id.lvDetailsList);
            _llTransfer = (LinearLayout) findViewById(R.id.llICTransferLoading);
            _svTransfer = (LinearLayout) findViewById(R.id.llICTransfer);
            _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
            mListBreak = (LinearLayout) findViewById(R.id.llListBreak);

            Bundle extras = getIntent().getExtras();
            // Sources are checked in order: saved state on recreation, then an "Id" extra for an
            // existing transfer opened in view mode, and otherwise a new transfer opened in edit
            // mode.
            if (savedInstanceState != null) {
                mId = savedInstanceState.getLong(SAVED_STATE_ID);
                mICTransferItem = ICTransfer.getICTransfer(this, mId);
                bAdd = savedInstanceState.getBoolean(SAVED_STATE_ADD);
                mEditing = savedInstanceState.getBoolean(SAVED_STATE_EDIT);
            } else if (extras != null) {
                mId = extras.getLong("Id");
                mICTransferItem = ICTransfer.getICTransfer(this, mId);
                bAdd = false;
                mEditing = false;
            } else { //insert
                // The new record is written before any input so that it has an id for the loader's
                // selection and for detail rows. onBackPressed deletes it if it is still empty.
                mICTransferItem = new ICTransfer();
                mICTransferItem.write(this);
                mId = mICTransferItem.getId();
                bAdd = true;
                mEditing = true;
            }

            mErrorMessage.setVisibility(View.GONE);

            // For an existing record, any stored error message is shown and both location fields
            // are filled. The error label stays hidden when the message is null or empty.
            if (!bAdd) {
                if (mICTransferItem.getErrorMsg() != null && !mICTransferItem.getErrorMsg().equals("")) {
                    mErrorMessage.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(mICTransferItem.getErrorMsg());
                }
                mFromLocationCode.setText(mICTransferItem.getFromLocation());
                mToLocationCode.setText(mICTransferItem.getToLocation());
            }
            setDisplayForMode(mEditing);

            // The adapter starts with a null cursor. The constructor with a flags argument is used
            // from API 11.
            if (Build.VERSION.SDK_INT >= 11) {
                mListAdapter = new ITDetailCursorAdapter(this, null, 0);
            } else {
                mListAdapter = new ITDetailCursorAdapter(this, null);
            }
            mDetailsList.setAdapter(mListAdapter);
            //get cursor loader
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);

            //Load the inventory locations and tracked item types
            new InitializeMaterialListsTask().execute();
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Opens the tapped detail row in TransactionDetailActivity as a Transfer detail, passing the
     * row id from the list. setDisplayForMode attaches this listener only in view mode.
     */
    private AdapterView.OnItemClickListener mDetailItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Intent intent = new Intent(InventoryControlTransferActivity.this, TransactionDetailActivity.class);
            intent.putExtra("Id", id);
            intent.putExtra("DetailType", Global.TransactionDetailType.Transfer.toString());
            startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The state keys must match the ones onCreate reads back when savedInstanceState is not
        // null.
        outState.putLong(SAVED_STATE_ID, mId);
        outState.putBoolean(SAVED_STATE_EDIT, mEditing);
        outState.putBoolean(SAVED_STATE_ADD, bAdd);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers the local receiver for "current_activity_intent_filter" while the activity is
        // visible; onStop unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            // Registers the sync progress receiver on every resume. mIsRegistered is set only
            // after registration succeeds.
            this.registerReceiver(_receiver, intentFilter);
            mIsRegistered = true;

            // Reads the global sync flag directly, so the title bar matches any sync state change
            // broadcast while the activity was paused.
            if (Global.isSyncing) {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
            } else {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
            }
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onPause() {
        if (mIsRegistered) {
            this.unregisterReceiver(_receiver);
            mIsRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending UPC lookup and dismisses its progress dialog before the activity is
        // destroyed.
        if (mUPCTask != null) {
            mUPCTask.cancel(true);
            mUPCTask._pd.dismiss();
            mUPCTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // Deletes the transfer only when it has no details and both locations are empty, which
            // removes the record written at insert time when nothing was entered. Exceptions are
            // ignored, and the finally block closes the screen in every case.
            if (mICTransferItem.getTransferDetails().size() == 0) {
                if (Common.isEmpty(mICTransferItem.getFromLocation())
                        && Common.isEmpty(mICTransferItem.getToLocation())) {
                    mICTransferItem.delete(this);
                }
            }
        } catch (Exception e) {
        } finally {
            this.finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.transfer_menu, menu);
            // Edit mode removes submit, edit, scan and new item, leaving save. View mode removes
            // only save. Items not named here stay in both modes.
            if (mEditing) {
                menu.removeItem(R.id.submit);
                menu.removeItem(R.id.edit);
                menu.removeItem(R.id.scan);
                menu.removeItem(R.id.new_item);
            } else {
                menu.removeItem(R.id.save);
            }
            return true;
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            // During the initial load, menu actions are consumed but do nothing.
            if (_isInitializing) {
                return true;
            }
            Intent intent;

            switch (item.getItemId()) {
                case R.id.new_item:
                    // Adding a detail needs both location fields filled in. The editor gets
                    // TransferId, so the new row is attached to this transfer, and its result
                    // comes back under DETAILS_ACTIVITY_CODE.
                    if (checkICTransfer()) {
                        intent = new Intent(InventoryControlTransferActivity.this, TransactionDetailActivity.class);
                        intent.putExtra("TransferId", mICTransferItem.getId());
                        intent.putExtra("DetailType", Global.TransactionDetailType.Transfer.toString());
                        startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
                    } else {
                        Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), this.getResources().getString(R.string.config_incomplete)).show();
                    }
                    break;
                case R.id.delete:
                    deleteICTransfer();
                    break;
                case R.id.save:
                    // The screen returns to view mode only when validation passes and the record
                    // is written. On failure, saveICTransfer has already shown an alert and edit
                    // mode stays on.
                    if (saveICTransfer())
                        setDisplayForMode(false);
                    break;
                case R.id.edit:
                    // Returns at once; the mode switch already invalidates the menu.
                    setDisplayForMode(true);
                    return true;
                case R.id.scan:
                    // Scanning needs both locations and a network connection, because the scanned
                    // UPC is resolved by a web service. With Play services the in-app capture
                    // activity is used; otherwise the external scanner app is started by its
                    // package.
                    if (checkICTransfer()) {
                        if (Global.isConnectedToInternet(InventoryControlTransferActivity.this)) {
                            if (Common.isPlayServicesAvailable(this)) {
                                intent = new Intent(InventoryControlTransferActivity.this, BarcodeCaptureActivity.class);
                                intent.putExtra("AutoFocus", true);
                                startActivityForResult(intent, SCAN_ITEM_CODE);
                            } else {
                                intent = new Intent("com.google.zxing.client.android.SCAN");
                                intent.setPackage("com.google.zxing.client.android");
                                startActivityForResult(intent, SCAN_ITEM_CODE_APP);
                            }
                        } else {
                            Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                        }
                    } else {
                        Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), this.getResources().getString(R.string.config_incomplete)).show();
                    }
                    break;
                case R.id.submit:
                    doSubmit();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.barcode_scanner));
            alert.setMessage(getResources().getString(R.string.download_scanner));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                    startActivity(intent);
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alert.show();
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }
        return true;
    }

    private void doSubmit() {
        try {
            // Marks the transfer as Queued, gives it a new GUID and writes it, then closes the
            // screen. Errors are shown and the screen stays open.
            this.mICTransferItem.setStatus(Global.ICTransactionStatusType.Queued.index());
            this.mICTransferItem.setRandomGUID();
            this.mICTransferItem.write(this);
            this.finish();
            this.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (Exception e) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Validates the two location fields and writes them into the record. It returns true only
     * after a successful write; every failure shows an alert and returns false.
     */
    private boolean saveICTransfer() {
        try {
            String fromLocation = mFromLocationCode.getText().toString().trim();
            String toLocation = mToLocationCode.getText().toString().trim();
            // The checks run in this order: both fields are non-empty, each code is in
            // mLocationCodeList, and the codes differ. For example, the same valid code in both
            // fields passes the first three checks and fails with the duplicate location message.
            if (fromLocation.equals("") || (toLocation.equals(""))) {
                throw new Exception(this.getResources().getString(R.string.config_incomplete));
            } else if (!mLocationCodeList.contains(fromLocation)) {
                throw new Exception(this.getResources().getString(R.string.invalid_inv_loc));
            } else if (!mLocationCodeList.contains(toLocation)) {
                throw new Exception(this.getResources().getString(R.string.invalid_inv_loc));
            } else if (fromLocation.equals(toLocation)) {
                throw new Exception(this.getResources().getString(R.string.duplicate_inv_loc));
            } else {
                /*
                 Check that we are not changing the FromLocation on an existing doc with an item that is tracked.
                  */
                if ((mICTransferItem.getFromLocation() != null) && (!mICTransferItem.getFromLocation().equals(fromLocation))) { //changing fromlocation
                    for (TransactionDetail detail : mICTransferItem.getTransferDetails()) {
                        if (mTrackedItemCodeList != null && (mTrackedItemCodeList.contains(detail.getItemTypeCode()))) {
                            throw new Exception(this.getResources().getString(R.string.invalid_location_change_tracked));
                        }
                    }
                }

                // Every successful save gets a new GUID and clears any earlier error message
                // before writing.
                mICTransferItem.setRandomGUID();
                mICTransferItem.setFromLocation(fromLocation);
                mICTransferItem.setToLocation(toLocation);

                // The transfer date is set to the current time in epoch milliseconds on each save.
                Calendar now = Calendar.getInstance();
                mICTransferItem.setTransferDate(now.getTime().getTime());

                mICTransferItem.setErrorMsg(null);
                mICTransferItem.write(this);
                return true;
            }
        } catch (NumberFormatException e) {
            Common.getSimpleAlertDialog(InventoryControlTransferActivity.this,
                    InventoryControlTransferActivity.this.getResources().getString(R.string.error),
                    InventoryControlTransferActivity.this.getResources().getString(R.string.invalid_quantity)).show();
        } catch (Exception e) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();
        }
        return false;
    }

    /**
     * Edit mode makes the location labels clickable and underlined, enables both fields and
     * disables taps on detail rows. View mode reverses all of this. Finally it stores the mode and
     * invalidates the options menu, so onCreateOptionsMenu rebuilds it for that mode.
     */
    private void setDisplayForMode(boolean editing) {
        if (editing) //edit mode
        {
            this.mFromLocationLabel.setClickable(true);
            // OR-ing adds the underline flag, and AND-ing with its complement in view mode removes
            // only that flag, leaving the other paint flags as they were.
            this.mFromLocationLabel.setPaintFlags(this.mFromLocationLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            this.mToLocationLabel.setClickable(true);
            this.mToLocationLabel.setPaintFlags(this.mToLocationLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            this.mDetailsList.setOnItemClickListener(null);
            this.mFromLocationCode.setEnabled(true);
            this.mToLocationCode.setEnabled(true);
        } else {
            this.mFromLocationLabel.setClickable(false);
            this.mFromLocationLabel.setPaintFlags(this.mFromLocationLabel.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
            this.mToLocationLabel.setClickable(false);
            this.mToLocationLabel.setPaintFlags(this.mToLocationLabel.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
            this.mDetailsList.setOnItemClickListener(mDetailItemClick);
            this.mFromLocationCode.setEnabled(false);
            this.mToLocationCode.setEnabled(false);
        }
        this.mEditing = editing;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void deleteICTransfer() {
        try {
            // Only a record with a positive id is deleted. The screen closes whether or not a
            // delete happened, unless delete throws, in which case an alert is shown and the
            // screen stays open.
            if (mICTransferItem.getId() > 0) {
                mICTransferItem.delete(this);
            }
            this.finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (Exception e) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * A lighter check than saveICTransfer: it only requires both fields to be non-empty and does
     * not check them against the location list. It gates adding and scanning details.
     */
    private boolean checkICTransfer() {
        boolean isValid = false;
        try {
            String fromLocation = mFromLocationCode.getText().toString().trim();
            String toLocation = mToLocationCode.getText().toString().trim();
            if (!(fromLocation.equals("")) && !(toLocation.equals(""))) {
                isValid = true;
            }
        } catch (Exception e) {
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();
        }
        return isValid;
    }

    /**
     * Loads the setup lists off the main thread. While it runs, the form is hidden behind the
     * loading layout and menu actions are blocked.
     */
    private class InitializeMaterialListsTask extends AsyncTask<Void, String, String> {
        protected void onPreExecute() {
            _svTransfer.setVisibility(View.GONE);
            _llTransfer.setVisibility(View.VISIBLE);
            _isInitializing = true;
        }

        /**
         * Returns "" on success or the exception message on failure. If locations load but tracked
         * item types fail, mLocationObjList is already set but the error is still returned.
         */
        protected String doInBackground(Void... nothing) {
            String errMsg = "";
            try {
                mLocationObjList = Global.WOSetup(InventoryControlTransferActivity.this).getInventoryLocations();
                ArrayList<ItemType> trackedItems = Global.WOSetup(InventoryControlTransferActivity.this).getTrackedItemTypes();

                mTrackedItemCodeList = new ArrayList<>();
                for (ItemType itemType : trackedItems) {
                    mTrackedItemCodeList.add(itemType.getCode());
                }

            } catch (Exception ex) {
                errMsg = ex.getMessage();
            }
            return errMsg;
        }

        /**
         * The form is shown again and menu actions re-enabled whatever the outcome.
         */
        protected void onPostExecute(String result) {
            _llTransfer.setVisibility(View.GONE);
            _svTransfer.setVisibility(View.VISIBLE);
            _isInitializing = false;
            try {
                // An empty result means success. On failure, mLocationCodeList stays empty.
                if (!result.equals("")) {
                    Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), result).show();
                } else {
                    // Replaces the empty code list with one code per loaded location, in the same
                    // order as mLocationObjList.
                    mLocationCodeList = new ArrayList<>();
                    for (int i = 0; i < mLocationObjList.size(); i++) {
                        mLocationCodeList.add(mLocationObjList.get(i).getCode());
                    }

                    // Below API 11 there is no action bar menu, so the title bar button saves
                    // directly. Unlike the menu's save action, it does not switch back to view
                    // mode.
                    if (Build.VERSION.SDK_INT < 11) {
                        _woTitleBar.showButton();
                        _woTitleBar.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveICTransfer();
                            }
                        });
                    }

                }
            } catch (Exception ex) {
                Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), ex.toString()).show();
            }
        }
    }

    /**
     * Shows the location lookup over mLocationObjList and copies the chosen item's value into the
     * from-location field. Nothing is stored until saveICTransfer runs.
     */
    public void gotoFromInvLocationLookupList(final View v) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            LookupDialogFragment lookupDialogFragment = LookupDialogFragment
                    .newInstance(R.string.location_title);

            LookupAdapter lookupAdapter = new LookupAdapter(this, mLocationObjList, LookupAdapter.ValueType.One, false);
            lookupDialogFragment.setAdapter(lookupAdapter);
            lookupDialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    mFromLocationCode.setText(item.getValue());
                }
            });
            lookupDialogFragment.show(fragmentTransaction,
                    LookupDialogFragment.class.getName());
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(v.getContext(), this.getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Same as the from-location lookup, but the chosen value goes into the to-location field.
     */
    public void gotoToInvLocationLookupList(final View v) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            LookupDialogFragment lookupDialogFragment = LookupDialogFragment
                    .newInstance(R.string.location_title);

            LookupAdapter lookupAdapter = new LookupAdapter(this, mLocationObjList, LookupAdapter.ValueType.One, false);
            lookupDialogFragment.setAdapter(lookupAdapter);
            lookupDialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    mToLocationCode.setText(item.getValue());
                }
            });
            lookupDialogFragment.show(fragmentTransaction,
                    LookupDialogFragment.class.getName());
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(v.getContext(), this.getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // In-app capture: on SUCCESS with data, the barcode's raw value is passed to
        // ItemTypeUPCTask. Otherwise a scanner error is shown, with the status code text only when
        // data came back.
        if (requestCode == SCAN_ITEM_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode originalBarcode = data.getParcelableExtra("Barcode");

                    String upc = originalBarcode.rawValue;

                    new ItemTypeUPCTask(upc).execute();
                }
            } else {
                if (data != null) {
                    Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.scanner_error), "").show();
                }
            }
        } else if (requestCode == SCAN_ITEM_CODE_APP) {
            // The external scanner returns its text under "SCAN_RESULT" with RESULT_OK.
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");

                new ItemTypeUPCTask(contents).execute();
            } else {
                if (data != null) {
                    Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.scanner_error), "").show();
                }
            }
        } else if (requestCode == DETAILS_ACTIVITY_CODE) {
            // The detail editor changed rows in storage, so the record is read again by mId, given
            // a new GUID, has its error cleared and is written. The error label is then hidden.
            if (resultCode == RESULT_OK) {
                try {
                    mICTransferItem = ICTransfer.getICTransfer(this, mId);
                    mICTransferItem.setRandomGUID();
                    mICTransferItem.setErrorMsg(null);
                    mICTransferItem.write(this);

                    mErrorMessage.setVisibility(View.GONE);
                    mErrorMessage.setText(mICTransferItem.getErrorMsg());

                } catch (Exception e) {
                    Common.getSimpleAlertDialog(InventoryControlTransferActivity.this,
                            InventoryControlTransferActivity.this.getResources().getString(R.string.error),
                            e.toString()).show();
                }
            }
            // Runs for every result code from the detail editor, so the list reloads even after a
            // cancel.
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    /**
     * Resolves a scanned UPC through WorkOrderItemTypeUPCWS off the main thread behind a dialog
     * the user cannot cancel. onPostExecute branches on the error code held by _ws, and a null _ws
     * means the request threw.
     */
    private class ItemTypeUPCTask extends AsyncTask<Void, String, String> {
        private final ProgressDialog _pd = new ProgressDialog(InventoryControlTransferActivity.this);
        WorkOrderItemTypeUPCWS _ws;
        String _upc;

        public ItemTypeUPCTask(String upc) {
            _upc = upc;
        }

        protected void onPreExecute() {
            // Registers itself as the running lookup so that onDestroy can cancel it.
            mUPCTask = this;
            _pd.setMessage(InventoryControlTransferActivity.this.getResources().getString(R.string.retrieve_item_type));
            _pd.setCancelable(false);
            _pd.show();
        }

        protected String doInBackground(Void... nothing) {
            String errMsg = "";
            try {
                _ws = new WorkOrderItemTypeUPCWS(InventoryControlTransferActivity.this, _upc);
                ResponseResult responseObj = _ws.SendWebServiceRequest();

                // A non-Ok response message becomes the result. onPostExecute, however, reads
                // codes and messages from _ws, and uses this result only when _ws is null.
                if (responseObj.getErrCode() != ResponseErrorCodeEnum.Ok.index()) {
                    errMsg = responseObj.getMessage();
                }

            } catch (Exception ex) {
                // Clearing _ws sends onPostExecute into its exception branch, which shows
                // ex.toString().
                _ws = null;
                errMsg = ex.toString();
            }
            if (_pd.isShowing()) {
                _pd.dismiss();
            }
            return errMsg;
        }

        protected void onPostExecute(String result) {
            if (_ws == null) {
                Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), result).show();
            } else if (_ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
                Common.getInvalidLoginAlertDialog(InventoryControlTransferActivity.this).show();
            } else if (_ws.getErrorCode() == ResponseErrorCodeEnum.CertificateError.index()) {
                Common.getInvalidCertificateAlertDialog(InventoryControlTransferActivity.this, new Common.OnInvalidCertificateAcceptance() {
                    @Override
                    public void accepted() {
                        // After the certificate is accepted, the same UPC is looked up again in a
                        // new task.
                        new ItemTypeUPCTask(_upc).execute();
                    }
                }).show();
            } else if (_ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) { //UPC not found
                try {
                    SecurePreferences prefs = new SecurePreferences(InventoryControlTransferActivity.this);
                    String stringVersion = prefs.getString("WebserviceVersion", "");
                    WebserviceVersion _version = new WebserviceVersion(stringVersion);

                    if ((_version.getMajor() < 3) || ((_version.getMajor() == 3) && (_version.getMinor() < 2))) {
                        Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), _ws.getErrorMessage()).show();
                    } else if (!Global.WOSetup(InventoryControlTransferActivity.this).ItemTypeSave() || !Global.WOSetup(InventoryControlTransferActivity.this).IsICFAUser()) {
                        Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), _ws.getErrorMessage()).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InventoryControlTransferActivity.this);
                        AlertDialog alert = builder.create();
                        alert.setTitle(InventoryControlTransferActivity.this.getResources().getString(R.string.item_type_not_found));

                        alert.setMessage(InventoryControlTransferActivity.this.getResources().getString(R.string.add_upc_item, _upc));

                        alert.setButton(DialogInterface.BUTTON_POSITIVE, InventoryControlTransferActivity.this.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ItemTypeAddUPCActivity is started without a request code, so no
                                // detail is created automatically when it finishes.
                                Intent intent = new Intent(InventoryControlTransferActivity.this, ItemTypeAddUPCActivity.class);
                                intent.putExtra("UPC", _upc);
                                startActivity(intent);
                                InventoryControlTransferActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        });
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, InventoryControlTransferActivity.this.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                        alert.show();
                    }

                } catch (Exception ex) {
                    Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), ex.getMessage()).show();
                }
            } else if (_ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
                // On success, the detail editor opens for this transfer already filled with the
                // UPC and the item type code and description returned by the service. Its result
                // comes back through DETAILS_ACTIVITY_CODE.
                Intent intent = new Intent(InventoryControlTransferActivity.this, TransactionDetailActivity.class);
                intent.putExtra("TransferId", InventoryControlTransferActivity.this.mICTransferItem.getId());
                intent.putExtra("DetailType", Global.TransactionDetailType.Transfer.toString());
                intent.putExtra("UPC", _upc);
                intent.putExtra("ItemTypeCode", _ws.getItemTypeCode());
                intent.putExtra("ItemTypeDesc", _ws.getDescription());
                startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
            } else {
                // Any other error code shows the service's error message.
                Common.getSimpleAlertDialog(InventoryControlTransferActivity.this, InventoryControlTransferActivity.this.getResources().getString(R.string.error), _ws.getErrorMessage()).show();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the detail rows whose transferid equals this record's numeric id, so the list
        // holds only this transfer's lines.
        String selection = "transferid = " + this.mICTransferItem.getId();

        return new CursorLoader(this,
                MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI,
                TransactionDetail.Projection, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //show break list if there are any records
        if (cursor != null && cursor.getCount() > 0) {
            // The list break is shown only when at least one detail row exists.
            mListBreak.setVisibility(View.VISIBLE);
        } else {
            mListBreak.setVisibility(View.GONE);
        }

        // From API 11 the new cursor is swapped into the existing adapter. Older versions build a
        // new adapter around the cursor and set it on the list.
        if (Build.VERSION.SDK_INT >= 11) {
            mListAdapter.swapCursor(cursor);
        } else {
            try {
                mListAdapter = new ITDetailCursorAdapter(this, cursor);
                mDetailsList.setAdapter(mListAdapter);
            } catch (Exception e) {
                Log.e("evremex.Android.WorkOrder", "Error", e);
                Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, using the same version split as
        // onLoadFinished.
        if (Build.VERSION.SDK_INT >= 11) {
            mListAdapter.swapCursor(null);
        } else {
            try {
                mListAdapter = new ITDetailCursorAdapter(InventoryControlTransferActivity.this, null);
                mDetailsList.setAdapter(mListAdapter);
            } catch (Exception e) {
                Log.e("evremex.Android.WorkOrder", "Error", e);
                Common.getSimpleAlertDialog(InventoryControlTransferActivity.this,
                        InventoryControlTransferActivity.this.getResources().getString(R.string.error),
                        e.getMessage()).show();
            }
        }
    }

    /**
     * Local broadcast receiver built with this activity; onStart registers it and onStop
     * unregisters it.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver =
            new WorkOrderFirebaseMessagingBroadcastReceiver(this);
}
