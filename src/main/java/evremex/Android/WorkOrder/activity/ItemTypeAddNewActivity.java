/*
 * Drives a form for adding a new inventory item type or editing one already stored, then writing
 * it back through NewItemType. The intent's extras choose the mode: with extras, the record with
 * the given Id is loaded into the fields; without them, a blank NewItemType is filled. On creation
 * a background task loads the inventory locations. Until that task finishes, menu actions are
 * ignored. Its result feeds both the location lookup dialog and the location check in the save
 * path. Scan results from either barcode route come back through onActivityResult into the UPC
 * field. Two receivers keep the title bar's progress bar in step with syncing.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.NewItemType;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ItemTypeAddNewActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult tell the in-app barcode capture result (1) from the
     * external scanner app result (2).
     */
    private static final int SCAN_UPC_CODE = 1;
    private static final int SCAN_UPC_CODE_APP = 2;
    private static final String LOG_TAG = "ItemTypeAddUPCActivity";
    /**
     * Formats and parses bill and cost prices with at most two fraction digits, so a stored
     * 3.14159 shows as "3.14"; uses the default locale's separators.
     */
    private DecimalFormat mCurrencyFormat;
    /**
     * Formats and parses the quantity with at most four fraction digits, for example 1.23456 shows
     * as "1.2346"; locale-dependent like the currency format.
     */
    private DecimalFormat decFormat;
    private EditText mInvLocation;
    private TextView mErrorMessage;
    private EditText mUPC;
    private EditText mItemTypeCode;
    private EditText mItemTypeDesc;
    private EditText mMake;
    private EditText mModel;
    private TextView mDecrement;
    private EditText mQuantity;
    private TextView mIncrement;
    private EditText mBillPrice;
    private EditText mCostPrice;
    private ScrollView _svTransfer;
    private LinearLayout _llTransfer;
    private WorkOrderTitleBarWidget _woTitleBar;
    /**
     * True from the location task's onPreExecute until its onPostExecute; while set,
     * onOptionsItemSelected returns without acting.
     */
    private boolean _isInitializing;
    /**
     * Codes of the loaded inventory locations, filled in onPostExecute; it starts empty, so the
     * save check only matches codes once loading has succeeded.
     */
    private ArrayList<String> mLocationCodeList = new ArrayList<>();
    private ArrayList<InventoryLocation> mLocationObjList;
    private NewItemType mNewItemType;
    private long mNewItemTypeId;
    /**
     * Tracks whether _receiver is currently registered, so onPause unregisters it only after a
     * matching registration in onResume.
     */
    private boolean mIsRegistered;
    /**
     * Listens for progress broadcasts. It shows the title bar's progress bar when the "IsSyncing"
     * extra equals "Yes" and hides it otherwise. It also pops the invalid-login dialog when
     * "IsInvalidLogin" is true.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            if (b != null) {
                // Only this action is handled, matching the single action added to the filter in
                // onResume.
                if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                    if (b.get("IsSyncing").equals("Yes")) {
                        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
                    } else {
                        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
                    }
                    // Bundle.getBoolean returns false for a missing key, so broadcasts without
                    // this extra never raise the login dialog.
                    if (b.getBoolean("IsInvalidLogin")) {
                        Common.getInvalidLoginAlertDialog(ItemTypeAddNewActivity.this).show();
                    }
                }
            }
        }
    };
    /**
     * True when the screen was opened without extras, meaning a new blank record rather than an
     * existing one loaded by Id.
     */
    private boolean bAdd = false;
    /**
     * Registered with LocalBroadcastManager only between onStart and onStop, on the
     * "current_activity_intent_filter" action.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver =
            new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    /**
     * Wires up the views, the two number formats and the quantity step buttons. It then loads or
     * creates the record, copies an existing record into the fields, and starts the location task.
     * Any exception during setup is shown in an error dialog instead of crashing the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.it_addnew);

            // finish() only schedules closing; the rest of onCreate still runs afterwards.
            if (isReinitGlobal) {
                finish();
            }

            // Below API 11 the custom title bar carries the title (and later a save button); from
            // API 11 on it is hidden and the activity's own title is used.
            if (Build.VERSION.SDK_INT < 11) {
                WorkOrderTitleBarWidget woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                woTitleBar.setTitle(getResources().getString(R.string.newitemtype));
            } else {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.newitemtype));
            }

            mErrorMessage = (TextView) findViewById(R.id.lblAddNewItemTypeErrorMessage);
            mInvLocation = (EditText) findViewById(R.id.etInvLocation);
            mUPC = (EditText) findViewById(R.id.etUPC);
            mItemTypeCode = (EditText) findViewById(R.id.etCode);
            mItemTypeDesc = (EditText) findViewById(R.id.etDescription);
            mMake = (EditText) findViewById(R.id.etMake);
            mModel = (EditText) findViewById(R.id.etModel);
            mDecrement = (TextView) findViewById(R.id.tvDecrement);
            mQuantity = (EditText) findViewById(R.id.etQuantity);
            mIncrement = (TextView) findViewById(R.id.tvIncrement);
            mBillPrice = (EditText) findViewById(R.id.etBill);
            mCostPrice = (EditText) findViewById(R.id.etCost);
            _llTransfer = (LinearLayout) findViewById(R.id.llITAddNewLoading);
            _svTransfer = (ScrollView) findViewById(R.id.svITAddNew);

            decFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            decFormat.setMaximumFractionDigits(4);

            mCurrencyFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mCurrencyFormat.setMaximumFractionDigits(2);

            // Lowers the quantity by one and clamps at zero. An empty field counts as 0, so it
            // becomes -1 and shows "0". "0.5" becomes -0.5 and also shows "0"; "3.25" becomes
            // "2.25". Parse errors appear in a dialog.
            mDecrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        float quantity = 0;
                        String strQuantity = mQuantity.getText().toString().trim();
                        if (!strQuantity.equals(""))
                            quantity = decFormat.parse(strQuantity).floatValue();
                        // The subtraction happens first and the clamp is applied to the result, so
                        // any value below 1 ends as exactly "0".
                        quantity -= 1;
                        if (quantity < 0) {
                            mQuantity.setText("0");
                        } else {
                            mQuantity.setText(decFormat.format(quantity));
                        }
                    } catch (Exception ex) {
                        Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                                getResources().getString(R.string.error),
                                ex.getMessage()).show();
                    }
                }
            });

            // Raises the quantity by one with no upper bound. An empty field counts as 0 and
            // becomes "1"; "2.5" becomes "3.5". The value is held as a float before formatting.
            mIncrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        float quantity = 0;
                        String strQuantity = mQuantity.getText().toString().trim();
                        if (!strQuantity.equals(""))
                            quantity = decFormat.parse(strQuantity).floatValue();
                        quantity += 1;
                        mQuantity.setText(decFormat.format(quantity));
                    } catch (Exception ex) {
                        Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                                getResources().getString(R.string.error),
                                ex.getMessage()).show();
                    }
                }
            });

            // Any extras at all put the screen in edit mode. getLong returns 0 when "Id" is
            // absent.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                mNewItemTypeId = b.getLong("Id");
                mNewItemType = NewItemType.getNewItemType(this, mNewItemTypeId);
                bAdd = false;
            } else {
                mNewItemType = new NewItemType();
                bAdd = true;
            }

            mErrorMessage.setVisibility(View.GONE);
            // In edit mode a previously stored error message is shown above the form; saving
            // clears it by setting it to null.
            if (!bAdd) {
                if (mNewItemType.getErrorMsg() != null && !mNewItemType.getErrorMsg().equals("")) {
                    mErrorMessage.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(mNewItemType.getErrorMsg());
                }

                mInvLocation.setText(mNewItemType.getLocation());
                mUPC.setText(mNewItemType.getUPC());
                mItemTypeCode.setText(mNewItemType.getCode());
                mItemTypeDesc.setText(mNewItemType.getDescription());
                mMake.setText(mNewItemType.getMake());
                mModel.setText(mNewItemType.getModel());
                // Prices and quantity pass through the same formats used to parse them on save, so
                // a loaded value round-trips through the fields.
                mBillPrice.setText(mCurrencyFormat.format(mNewItemType.getBillPrice()));
                mCostPrice.setText(mCurrencyFormat.format(mNewItemType.getCostPrice()));
                mQuantity.setText(decFormat.format(mNewItemType.getQuantity()));

            }

            // Loads the inventory locations off the main thread. Saving, deleting and scanning
            // through the menu stay blocked until it completes.
            new InitializeMaterialListsTask().execute();

        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this,
                    getResources().getString(R.string.error),
                    ex.toString()).show();
        }
    }

    /**
     * Pairs with onStop so the local receiver is only registered while the activity is visible.
     */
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
     * Registers the progress receiver and brings the progress bar in line with Global.isSyncing at
     * once, since broadcasts sent while paused were not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            registerReceiver(_receiver, filter);
            mIsRegistered = true;
            if (Global.isSyncing) {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
            } else {
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
            }
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                    getResources().getString(R.string.error),
                    ex.getMessage()).show();
        }
    }

    /**
     * The flag guards against unregistering a receiver that onResume failed to register, which
     * would throw.
     */
    @Override
    protected void onPause() {
        if (mIsRegistered) {
            unregisterReceiver(_receiver);
            mIsRegistered = false;
        }
        super.onPause();
    }

    /**
     * Closes with the same slide-out animation used after save and delete.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.inventory_menu, menu);
            return true;
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this,
                    getResources().getString(R.string.error),
                    ex.toString()).show();
            return false;
        }
    }

    /**
     * Dispatches save, delete and scan from the options menu. The method returns true in every
     * case, including while initializing and after errors. The scan choice needs a network
     * connection. It picks the in-app Play Services capture when available, and otherwise the
     * external scanner app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (_isInitializing)
                return true;

            int itemId = item.getItemId();
            if (itemId == R.id.save) {
                saveNewItemType();
            } else if (itemId == R.id.delete) {
                deleteNewItemType();
            } else if (itemId == R.id.scan) {
                // Both scanner routes are gated on connectivity; offline, the user gets a
                // no-connection alert instead.
                if (Global.isConnectedToInternet(this)) {
                    if (Common.isPlayServicesAvailable(this)) {
                        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                        intent.putExtra("AutoFocus", true);
                        startActivityForResult(intent, SCAN_UPC_CODE);
                    } else {
                        // Targets the scanner app by package, so startActivityForResult throws
                        // ActivityNotFoundException when it is not installed, which the handler
                        // below catches.
                        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                        intent.setPackage("com.google.zxing.client.android");
                        startActivityForResult(intent, SCAN_UPC_CODE_APP);
                    }
                } else {
                    Common.getSimpleAlertDialog(this,
                            getResources().getString(android.R.string.dialog_alert_title),
                            getResources().getString(R.string.no_connection)).show();
                }
            }
        } catch (ActivityNotFoundException ex) {
            // Offers to open the store page for the scanner app when it is missing; "No" only
            // dismisses the dialog.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(getResources().getString(R.string.barcode_scanner));
            ad.setMessage(getResources().getString(R.string.download_scanner));
            ad.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.zxing.client.android"));
                            startActivity(intent);
                        }
                    });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            ad.show();
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this,
                    getResources().getString(R.string.error),
                    ex.toString()).show();
        }

        return true;
    }

    /**
     * Reads and trims every field, then checks that UPC, location, quantity and description are
     * non-empty. It parses the numbers, and for ICFA users requires the location to be one of the
     * loaded codes. It then copies everything into the record and writes it. Only a successful
     * write closes the screen; any validation or write failure stays on the form with an error
     * dialog.
     */
    private void saveNewItemType() {
        try {
            String strInvLocation = mInvLocation.getText().toString().trim();
            String strQuantity = mQuantity.getText().toString().trim();
            String strUPC = mUPC.getText().toString().trim();
            String strCode = mItemTypeCode.getText().toString().trim();
            String strDescription = mItemTypeDesc.getText().toString().trim();
            String strMake = mMake.getText().toString().trim();
            String strModel = mModel.getText().toString().trim();
            String strBill = mBillPrice.getText().toString().trim();
            String strCost = mCostPrice.getText().toString().trim();

            // Code, make, model and both prices are optional; these four are not.
            if (strUPC.equals("") || strInvLocation.equals("") || strQuantity.equals("") || strDescription.equals(""))
                throw new Exception(getResources().getString(R.string.config_incomplete));

            // A negative typed quantity is rejected, but 0 is accepted.
            float quantity = decFormat.parse(strQuantity).floatValue();
            if (quantity < 0)
                throw new Exception(getResources().getString(R.string.invalid_quantity));

            // An empty price saves as 0 rather than failing; a non-empty one must parse under the
            // currency format.
            float billPrice = 0;
            if (!strBill.equals(""))
                billPrice = mCurrencyFormat.parse(strBill).floatValue();

            float costPrice = 0;
            if (!strCost.equals(""))
                costPrice = mCurrencyFormat.parse(strCost).floatValue();

            // If the location list failed to load, mLocationCodeList stays empty and this check
            // rejects every location for these users.
            if (Global.WOSetup(this).IsICFAUser() && (!strInvLocation.equals("")) && (!mLocationCodeList.contains(strInvLocation))) {
                throw new Exception(getResources().getString(R.string.invalid_inv_loc));
            }

            // A fresh GUID is assigned on every save, including edits of an existing record.
            mNewItemType.setRandomGUID();
            mNewItemType.setLocation(strInvLocation);
            mNewItemType.setQuantity(quantity);
            mNewItemType.setUPC(strUPC);
            mNewItemType.setCode(strCode);
            mNewItemType.setDescription(strDescription);
            mNewItemType.setMake(strMake);
            mNewItemType.setModel(strModel);
            mNewItemType.setBillPrice(billPrice);
            mNewItemType.setCostPrice(costPrice);

            // The request date is the current time in epoch milliseconds, stamped at each save.
            Calendar newdate = Calendar.getInstance();
            mNewItemType.setRequestDate(newdate.getTime().getTime());

            // Clears any earlier error so the edit form no longer shows it next time this record
            // is opened.
            mNewItemType.setErrorMsg(null);
            mNewItemType.write(this);

            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (NumberFormatException nfex) {
            Common.getSimpleAlertDialog(this,
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.invalid_quantity)).show();
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                    getResources().getString(R.string.error),
                    ex.getMessage()).show();
        }
    }

    /**
     * Deletes only a record that has a positive Id, meaning one already stored. For a new unsaved
     * record it simply closes the screen. Errors keep the screen open with a dialog.
     */
    private void deleteNewItemType() {
        try {
            if (mNewItemType.getId() > 0)
                mNewItemType.delete(this);
            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                    getResources().getString(R.string.error),
                    ex.getMessage()).show();
        }
    }

    /**
     * Opens a lookup dialog of the loaded inventory locations and writes the chosen item's value
     * into the location field. It takes a View so it can serve as a click handler.
     */
    public void gotoInvLocationLookupList(View view) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final LookupDialogFragment lookupDialogFragment = LookupDialogFragment.newInstance(R.string.location_title);
            // Built from mLocationObjList, which is only filled once the location task's
            // background step has run.
            LookupAdapter<InventoryLocation> adapter = new LookupAdapter<>(this, mLocationObjList, LookupAdapter.ValueType.One, false);
            lookupDialogFragment.setAdapter(adapter);
            lookupDialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    mInvLocation.setText(item.getValue());
                }
            });
            lookupDialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(view.getContext(),
                    getResources().getString(R.string.error),
                    ex.toString()).show();
        }
    }

    /**
     * Starts the external scanner app directly, skipping the Play Services check used by the menu
     * scan. Its result returns under SCAN_UPC_CODE_APP. Unlike the menu path, a missing scanner
     * app reaches the generic error dialog here.
     */
    public void gotoScanUPC(View view) {
        try {
            if (Global.isConnectedToInternet(this)) {
                Intent i = new Intent("com.google.zxing.client.android.SCAN");
                i.setPackage("com.google.zxing.client.android");
                startActivityForResult(i, SCAN_UPC_CODE_APP);
            } else {
                Common.getSimpleAlertDialog(this,
                        getResources().getString(android.R.string.dialog_alert_title),
                        getResources().getString(R.string.no_connection)).show();
            }
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(view.getContext(),
                    getResources().getString(R.string.error),
                    ex.toString()).show();
        }
    }

    /**
     * Routes scan results into the UPC field. The in-app capture reports with CommonStatusCodes
     * values and returns a Barcode parcel, whose rawValue is used. The external app reports with
     * RESULT_OK and a "SCAN_RESULT" string. Failures show a scanner error; for the external app, a
     * cancel with no data shows nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed here are ignored.
        if (requestCode == SCAN_UPC_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // rawValue is the barcode's unparsed text, placed into the field as is.
                    mUPC.setText(barcode.rawValue);
                }
            } else {
                if (data != null) {
                    Common.getSimpleAlertDialog(this,
                            getResources().getString(R.string.scanner_error),
                            CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(this,
                            getResources().getString(R.string.scanner_error),
                            "").show();
                }
            }
        } else if (requestCode == SCAN_UPC_CODE_APP) {
            // Any other result that still carries data is treated as a scanner failure.
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                mUPC.setText(contents);
            } else if (data != null) {
                Common.getSimpleAlertDialog(this,
                        getResources().getString(R.string.scanner_error),
                        "").show();
            }
        }
    }

    /**
     * Loads inventory locations in the background while the form is swapped for a loading panel.
     * The background step returns an error message, with an empty string meaning success, and
     * onPostExecute branches on that.
     */
    private class InitializeMaterialListsTask extends AsyncTask<Void, String, String> {

        /**
         * Runs on the main thread before loading starts: it hides the form and shows the loading
         * panel. Setting the flag here is what blocks menu actions.
         */
        @Override
        protected void onPreExecute() {
            _svTransfer.setVisibility(View.GONE);
            _llTransfer.setVisibility(View.VISIBLE);
            _isInitializing = true;
        }

        /**
         * Fetches the locations through Global.WOSetup and turns any exception into its message,
         * so failures are reported as strings rather than thrown across threads.
         */
        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = "";
            try {
                mLocationObjList = Global.WOSetup(ItemTypeAddNewActivity.this).getInventoryLocations();
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
            }
            return errorMessage;
        }

        /**
         * Runs on the main thread: restores the form and clears the initializing flag whether or
         * not loading succeeded. On success it builds the code list used by the save check. Below
         * API 11 it also enables the title bar's save button.
         */
        @Override
        protected void onPostExecute(String errorMessage) {
            _llTransfer.setVisibility(View.GONE);
            _svTransfer.setVisibility(View.VISIBLE);
            _isInitializing = false;
            try {
                if (!errorMessage.equals("")) {
                    Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                            getResources().getString(R.string.error),
                            errorMessage).show();
                } else {
                    // Copies only each location's code, since the save check compares the typed
                    // location against codes.
                    mLocationCodeList = new ArrayList<>();
                    for (int i = 0; i < mLocationObjList.size(); i++)
                        mLocationCodeList.add(mLocationObjList.get(i).getCode());
                    // Only the pre-API-11 custom title bar gets a save button; newer versions save
                    // through the options menu.
                    if (Build.VERSION.SDK_INT < 11) {
                        _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                        _woTitleBar.showButton();
                        _woTitleBar.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveNewItemType();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Common.getSimpleAlertDialog(ItemTypeAddNewActivity.this,
                        getResources().getString(R.string.error),
                        ex.toString()).show();
            }
        }
    }
}
