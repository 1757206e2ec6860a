/*
 * Lets the user add, edit or delete one line of an inventory transaction (a transfer, a receive or
 * a check-out), choosing the item type from a lookup list, by typing, or by scanning a barcode
 * that a web service resolves to an item type. onCreate reads the launch extras and fills the form
 * from a stored TransactionDetail or from prefilled values. It then starts
 * InitializeMaterialListsTask, which loads the selectable item types off the main thread, builds
 * the code hash used to validate saves and sets the tracking button's visibility. Tracking ids are
 * picked from server-fetched ids for transfers or in TrackingInfoActivity for receives, and both
 * land in mSelectedTrackingInfos, which saveItemTypeDetail writes with the detail.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import java.util.Hashtable;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.data.inventory.TrackingInfo;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.ItemType;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.ItemTypeGetTrackingIdsWS;
import evremex.Android.WorkOrder.webservice.WorkOrderItemTypeUPCWS;

/**
 * Save and delete both end with RESULT_OK before finishing, so the calling screen can tell a
 * changed detail from a plain back press.
 */
public class TransactionDetailActivity extends BaseActivity {
    private static final String LOG_TAG = "TransactionDetailActivity";

    /**
     * Request codes that onActivityResult uses to tell apart the in-app barcode scanner, the
     * tracking info screen and the external scanner app.
     */
    private static final int SCAN_ITEM_CODE = 1;
    private static final int SCAN_ITEM_CODE_APP = 3;
    private static final int RECEIVE_TRACKING_INFO_CODE = 2;

    /**
     * Default-locale number format with at most four fraction digits, used both to parse and to
     * show the quantity. For example 1.23456 is shown as 1.2346, and parsing reads only the
     * leading number, so text like 3x reads as 3.
     */
    private DecimalFormat mDecimalFormat;
    /**
     * True while InitializeMaterialListsTask is loading. onOptionsItemSelected ignores save,
     * delete and scan while it is set, because the item type lists and hash are not built yet.
     */
    private boolean mInitializing;
    /**
     * Tracks whether _receiver is registered, so onPause unregisters it only after a matching
     * registration in onResume.
     */
    private boolean mIsRegistered;
    /**
     * The UPC lookup, set by the task itself in onPreExecute, so onDestroy can cancel it and close
     * its progress dialog.
     */
    private ItemTypeUPCTask mUPCTask;

    private ScrollView mITDetail;
    private LinearLayout mITDetailLoading;
    private WorkOrderTitleBarWidget mTitleBar;
    private TextView mDecrement;
    private EditText mQuantity;
    private TextView mIncrement;
    private EditText mUPC;
    private EditText mItemTypeCode;
    private EditText mItemTypeDesc;
    private Button mTracking;

    /**
     * Item types offered in the lookup list. InitializeMaterialListsTask fills it according to the
     * detail type, and save also searches it for missing descriptions.
     */
    private ArrayList<ItemType> mInvItemTypeObjList;
    /**
     * Codes of tracked item types. It stays null for check-outs, and for receives when the web
     * service version is below 4.1. A null list hides the tracking button and skips the
     * tracking-count check on save.
     */
    private ArrayList<String> mTrackedItemCodeList;
    /**
     * Tracking ids chosen for this detail. It starts empty, is loaded from a stored detail, is
     * replaced by the tracking info result or the multi-select, is cleared when the item type
     * changes, and is written with the detail on save.
     */
    private ArrayList<TrackingInfo> mSelectedTrackingInfos;
    /**
     * Candidate tracking ids returned by the server for the current transfer item type, listed in
     * the multi-select lookup.
     */
    private ArrayList<TrackingInfo> mCurrentTrackingInfoList;
    /**
     * True when no positive Id extra was passed, meaning a new detail is created rather than a
     * stored one loaded.
     */
    private boolean bAdd = false;
    private TransactionDetail mTransactionDetail;
    /**
     * Read from the DetailType extra; it picks the title, the tracking flow, the decrement and
     * save rules, and which item types are loaded.
     */
    private Global.TransactionDetailType mDetailType;
    /**
     * Read from the optional ItemTypes extra; only the check-out branch of the loading task looks
     * at it.
     */
    private Global.ItemTypeTrackingType mItemTypeTrackingType;

    /**
     * Maps item type code to item type, built after loading. Save rejects any code that is not a
     * key here.
     */
    private Hashtable<String, ItemType> mItemTypeHash;
    /**
     * Web service version read from secure preferences; receive tracking needs version 4.1 or
     * newer.
     */
    private WebserviceVersion mWSVersion;

    /**
     * Registered only between onResume and onPause. On a progress broadcast it shows or hides the
     * title bar spinner from the IsSyncing extra, and it raises the invalid login dialog when
     * IsInvalidLogin is true. Intents without extras are ignored.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                if(extras.get("IsSyncing").equals("Yes"))
                    ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
                else
                    ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
                // Checked independently of the sync flag, so one broadcast can both update the
                // spinner and report a bad login.
                if (extras.getBoolean("IsInvalidLogin"))
                    Common.getInvalidLoginAlertDialog(TransactionDetailActivity.this).show();
            }
        }
    };
    /**
     * Separate receiver that is handed this activity and registered with the local broadcast
     * manager from onStart to onStop, so it keeps listening while the activity is visible but
     * paused.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    /**
     * Builds the form and starts loading. In order it reads the web service version, binds the
     * views, sets up the quantity and tracking buttons, and reads the launch extras into either a
     * stored detail (positive Id) or a new one. It then copies stored values into the form, sets
     * the title and tracking text by detail type, and finally starts InitializeMaterialListsTask.
     * Any exception is shown in an error dialog instead of closing the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ic_itemtype_detail);

            if (isReinitGlobal)
                finish();

            SecurePreferences securePrefs = new SecurePreferences(this);
            String wsVersionString = securePrefs.getString("WebserviceVersion", "");
            mWSVersion = new WebserviceVersion(wsVersionString);

            mUPC = (EditText)findViewById(R.id.etUPC);
            mItemTypeCode = (EditText)findViewById(R.id.etItemType);
            mItemTypeDesc = (EditText)findViewById(R.id.etDescription);

            mDecrement = (TextView)findViewById(R.id.tvDecrement);
            mQuantity = (EditText)findViewById(R.id.etQuantity);
            mIncrement = (TextView)findViewById(R.id.tvIncrement);
            mTracking = (Button)findViewById(R.id.trackingBtn);
            mITDetailLoading = (LinearLayout)findViewById(R.id.llITDetailLoading);
            mITDetail = (ScrollView)findViewById(R.id.svITDetail);

            mTitleBar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);

            // getNumberInstance follows the default locale, so decimal and grouping separators
            // match the device settings; the cast gives access to setMaximumFractionDigits.
            mDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mDecimalFormat.setMaximumFractionDigits(4);

            // Starts empty so clear and add calls work for new details; an edited detail replaces
            // it below.
            mSelectedTrackingInfos = new ArrayList<>();

            // Decrement treats an empty field as 0 and shows parse failures as an error dialog.
            mDecrement.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        double dDecimalVal;
                        String sQuantity = mQuantity.getText().toString().trim();

                        if (!sQuantity.equals("")) {
                            dDecimalVal = mDecimalFormat.parse(sQuantity).doubleValue();
                        } else {
                            dDecimalVal = 0;
                        }

                        // Check-out quantities may go negative, matching the save rule that
                        // rejects negatives only for other types. From 0, a check-out shows -1
                        // while a transfer or receive stays at 0; from 0.5 a receive computes -0.5
                        // and shows 0.
                        if(mDetailType == Global.TransactionDetailType.CheckOut) {
                            mQuantity.setText(mDecimalFormat.format(--dDecimalVal));
                        } else {
                            --dDecimalVal;
                            if (dDecimalVal < 0) {
                                mQuantity.setText("0");
                            } else {
                                mQuantity.setText(mDecimalFormat.format(dDecimalVal));
                            }
                        }
                    } catch(Exception ex)
                    {
                        Common.getSimpleAlertDialog(TransactionDetailActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }

                }
            });

            // Increment adds one to the parsed quantity and treats an empty field as 0, so an
            // empty field becomes 1 and 2.5 becomes 3.5.
            mIncrement.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        double dDecimalVal;
                        String sQuantity = mQuantity.getText().toString().trim();

                        if (!sQuantity.equals("")) {
                            dDecimalVal = mDecimalFormat.parse(sQuantity).doubleValue();
                        } else {
                            dDecimalVal = 0;
                        }

                        mQuantity.setText(mDecimalFormat.format(++dDecimalVal));
                    } catch(Exception ex)
                    {
                        Common.getSimpleAlertDialog(TransactionDetailActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // Transfers fetch server ids for a multi-select list and receives open the tracking
            // info screen; check-outs do nothing here.
            mTracking.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if(mDetailType == Global.TransactionDetailType.Transfer) {
                        gotoTrackingIDs();
                    } else if(mDetailType == Global.TransactionDetailType.Receive) {
                        gotoTrackingInfo();
                    }
                }
            });

            Bundle b = getIntent().getExtras();
            int nTitle;

            if (b != null) {
                // An Id of 0, or no Id at all, means a new detail.
                long id = b.getLong("Id",0);

                // valueOf throws when DetailType is missing or unknown, which lands in the outer
                // catch before the loading task starts.
                mDetailType = Global.TransactionDetailType.valueOf(b.getString("DetailType"));

                String sTrackingType = b.getString("ItemTypes");
                // Tracking type is optional. When absent it stays null, and check-out loading
                // falls through to its combined inventoried and non-inventoried branch.
                if (sTrackingType != null && !sTrackingType.equals("")) {
                    mItemTypeTrackingType = Global.ItemTypeTrackingType.valueOf(sTrackingType);
                }

                if (id > 0) {
                    //user is edit an existing detail
                    mTransactionDetail = TransactionDetail.getTransactionDetail(this, id);
                    bAdd = false;
                } else {
                    //user is adding a new detail
                    mTransactionDetail = new TransactionDetail();

                    // A new detail takes whichever parent ids were passed; any id that was not
                    // passed stays 0.
                    mTransactionDetail.setTransferId(b.getLong("TransferId",0));
                    mTransactionDetail.setReceiveId(b.getLong("ReceiveId",0));
                    mTransactionDetail.setCheckInoutId(b.getLong("CheckOutId", 0));

                    String sUPC = b.getString("UPC");
                    if (sUPC != null) {
                        mUPC.setText(sUPC);
                    }

                    String sItemTypeCode = b.getString("ItemTypeCode");
                    if (sItemTypeCode != null) {
                        mItemTypeCode.setText(sItemTypeCode);
                    }

                    String sItemTypeDesc = b.getString("ItemTypeDesc");
                    if (sItemTypeDesc != null) {
                        mItemTypeDesc.setText(sItemTypeDesc);
                    }

                    // Any prefilled value implies one unit, so a detail opened with only a UPC
                    // starts at quantity 1.
                    if (sUPC != null || sItemTypeCode != null || sItemTypeDesc != null)
                        mQuantity.setText("1");

                    bAdd = true;
                }
            }

            if (!bAdd) {
                // For an edited detail the stored values overwrite the form, with the quantity
                // shown through the same four-digit format used for parsing.
                mUPC.setText(mTransactionDetail.getUPC());
                mItemTypeCode.setText(mTransactionDetail.getItemTypeCode());
                mItemTypeDesc.setText(mTransactionDetail.getItemTypeDesc());
                mQuantity.setText(mDecimalFormat.format(mTransactionDetail.getQuantity()));
                // The detail's stored tracking ids become the working selection, which later
                // tracking picks replace.
                mSelectedTrackingInfos = mTransactionDetail.getTrackingIds();
            }

            // Title and tracking button label follow the detail type; any type other than receive
            // and transfer gets the check-out title.
            if (mDetailType == Global.TransactionDetailType.Receive) {
                nTitle = R.string.receive;

                mTracking.setText(getResources().getString(R.string.enter_tracking_info));
            }
            else if(mDetailType == Global.TransactionDetailType.Transfer)
            {
                nTitle = R.string.transfer;
                mTracking.setText(getResources().getString(R.string.tracking_select));
            }
            else
                nTitle = R.string.checkout;

            // On Honeycomb and later the custom title bar is hidden and the activity title is
            // used. Older versions show the title in the widget, which later also gets the save
            // button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(nTitle));
            } else {
                ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(nTitle));
            }

            // Started last so that the detail type and tracking type read above decide which lists
            // are loaded.
            new InitializeMaterialListsTask().execute();
        } catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    @Override
    protected void onStart() {
        // Pairs with onStop, so mBroadcastReceiver is registered only while the activity is
        // started.
        super.onStart();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring the registration after super.onStart.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    /**
     * Registers _receiver for progress updates, then sets the spinner from Global.isSyncing,
     * because any broadcast sent while the activity was paused was not received.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            registerReceiver(_receiver, filter);
            mIsRegistered = true;

            if(Global.isSyncing)
            {
                ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
            }
            else
            {
                ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
            }

        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onPause() {

        // Unregisters only if onResume got as far as setting the flag, because unregistering a
        // receiver that is not registered throws.
        if (mIsRegistered) {
            unregisterReceiver(_receiver);
            mIsRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels a UPC lookup still in flight and closes its progress dialog, so neither its
        // result callback nor its dialog outlives the activity.
        if (mUPCTask != null) {
            mUPCTask.cancel(true);
            mUPCTask._pd.dismiss();
            mUPCTask = null;
        }
        super.onDestroy();
    }

    /**
     * Finishes with the same slide-out animation as save and delete. No result is set, so the
     * caller receives the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        //Exit activity animation
        finish();
        overridePendingTransition(R.anim.no_slide,R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            // Adds the save, delete and scan actions; on failure it shows the error and returns
            // false so no menu is shown.
            getMenuInflater().inflate(R.menu.transaction_detail_menu, menu);
            return true;
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
            return false;
        }
    }

    /**
     * Handles save, delete and scan; while loading it consumes the click and does nothing.
     * Scanning needs a network connection because the scanned code is resolved by a web service.
     * With Google Play services available it uses BarcodeCaptureActivity; otherwise it uses an
     * external scanner app addressed by intent action and package. Always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        try
        {
            if (mInitializing)
                return true;

            switch (menuItem.getItemId())
            {
                case R.id.save:
                    saveItemTypeDetail();
                    break;

                case R.id.delete:
                    deleteItemTypeDetail();
                    break;

                case R.id.scan:
                    //Call barcode scanner
                    if (Global.isConnectedToInternet(this)) {
                        //Launch bar code scanner
                        if (Common.isPlayServicesAvailable(this)) {
                            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                            intent.putExtra("AutoFocus", true);
                            startActivityForResult(intent, SCAN_ITEM_CODE);
                        } else {
                            // The intent is bound to one package, so only that app can answer, and
                            // startActivityForResult throws ActivityNotFoundException when it is
                            // not installed.
                            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                            intent.setPackage("com.google.zxing.client.android");
                            startActivityForResult(intent, SCAN_ITEM_CODE_APP);
                        }
                    } else {
                        Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                    }
                    break;
            }
        }
        catch (ActivityNotFoundException anfe) {
            // Reached when the external scanner is missing; the dialog offers to open its store
            // listing, and No just closes the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getResources().getString(R.string.barcode_scanner));
            alertDialog.setMessage(getResources().getString(R.string.download_scanner));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                    startActivity(intent);
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }

        return true;
    }

    /**
     * Shows the tracking button only for tracked item types. Check-out always hides it, and
     * transfer shows it when the current code is in mTrackedItemCodeList. Receive also needs web
     * service version 4.1 or newer, so 4.0 hides it while 4.1 and 5.0 show it. It reads the code
     * from the field, so it must run after that field changes.
     */
    private void checkButtonState() {//Check mWSVersion to show tracking button
        if(mDetailType == Global.TransactionDetailType.CheckOut)
            mTracking.setVisibility(View.GONE);
        else if(mDetailType == Global.TransactionDetailType.Receive) {
            String sItemType = mItemTypeCode.getText().toString();
            if(mTrackedItemCodeList != null && mTrackedItemCodeList.contains(sItemType))
                if (mWSVersion.getMajor() > 4 || (mWSVersion.getMajor() == 4
                        && mWSVersion.getMinor() >= 1))
                    mTracking.setVisibility(View.VISIBLE);
                else
                    mTracking.setVisibility(View.GONE);
            else
                mTracking.setVisibility(View.GONE);
        }
        else if(mDetailType == Global.TransactionDetailType.Transfer) {
            String sItemType = mItemTypeCode.getText().toString();
            if(mTrackedItemCodeList != null && mTrackedItemCodeList.contains(sItemType))
                mTracking.setVisibility(View.VISIBLE);
            else
                mTracking.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the stored transfer by the detail's transfer id to get its from-location, then asks
     * the server for tracking ids of the current item type at that location. Without a connection
     * only an alert is shown.
     */
    private void gotoTrackingIDs() {
        try {
            if (Global.isConnectedToInternet(this)) {
                ICTransfer ictransfer = ICTransfer.getICTransfer(this, mTransactionDetail.getTransferId());
                // The item type code is taken from the field as it stands, without trimming.
                String sItemTypeCode = mItemTypeCode.getText().toString();
                new GetTrackingIdsTask(sItemTypeCode, ictransfer.getFromLocation()).execute();
            } else {
                Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
            }
        } catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Opens the tracking info screen with the detail id, the quantity cut to a whole number (2.7
     * is sent as 2, an empty field as 0) and the current selections. The edited list comes back
     * through RECEIVE_TRACKING_INFO_CODE.
     */
    private void gotoTrackingInfo() {
        try {
            Intent intent = new Intent(this, TrackingInfoActivity.class);
            intent.putExtra("TransactionId", mTransactionDetail.getId());
            String sQuantity = mQuantity.getText().toString().trim();
            intent.putExtra("DetailQuantity", !Common.isEmpty(sQuantity)?mDecimalFormat.parse(sQuantity).intValue(): 0);
            intent.putParcelableArrayListExtra("TrackingInfos", mSelectedTrackingInfos);
            startActivityForResult(intent, RECEIVE_TRACKING_INFO_CODE);
        } catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Validates the form, copies it into mTransactionDetail, writes it, and closes with RESULT_OK.
     * Checks run in order and the first failure shows its message. An item type or UPC plus a
     * quantity are required, and the quantity must be non-zero and may be negative only for
     * check-out. The item type must be filled and present in mItemTypeHash, and a tracked transfer
     * item needs exactly as many selected tracking ids as its quantity.
     */
    private void saveItemTypeDetail() {
        try {
            String sUPC = mUPC.getText().toString().trim();
            String sQuantity = mQuantity.getText().toString().trim();
            String sItemType = mItemTypeCode.getText().toString().trim();
            String sDesc = mItemTypeDesc.getText().toString().trim();

            // A UPC alone passes this first check, but the later item type check still rejects it,
            // so a UPC without an item type gets the missing item type message.
            if ((sItemType.equals("")&&sUPC.equals("")) || sQuantity.equals("")) //throw exception if white space is entered
                throw new Exception(getResources().getString(R.string.config_incomplete));

            // DecimalFormat.parse signals unreadable text with a ParseException, which reaches the
            // general handler below.
            double dQuantity = mDecimalFormat.parse(sQuantity).doubleValue();

            //Make sure quantity values are valid
            if (dQuantity == 0) {
                throw new Exception(getResources().getString(R.string.quantiy_value_error));
            }
            // Only check-out accepts negative quantities; for example -2 fails here on a receive
            // but is saved on a check-out.
            if (mDetailType != Global.TransactionDetailType.CheckOut && dQuantity < 0) {
                throw new Exception(getResources().getString(R.string.quantity_neg_error));
            }

            if (sItemType.equals(""))
                throw new Exception(getResources().getString(R.string.missing_item_type));

            if (!mItemTypeHash.containsKey(sItemType)) {
                throw new Exception(getResources().getString(R.string.invalid_item_type));
            }

            // On a transfer each unit of a tracked item needs its own tracking id. Quantity 3 with
            // 2 ids selected fails, and the message shows the quantity as a whole number.
            if (mTrackedItemCodeList != null && mTrackedItemCodeList.contains(sItemType)
                    && mDetailType == Global.TransactionDetailType.Transfer) {
                if (dQuantity != mSelectedTrackingInfos.size())
                    throw new Exception(getResources().getString(R.string.must_choose_id, (int)dQuantity));
            }

            // An empty description is filled from the loaded item type list and also shown in the
            // form; it stays empty if the code is not in that list.
            if (sDesc.equals(""))
            {
                sDesc = getInventoryItemTypeDescriptionByCode(sItemType);
                mItemTypeDesc.setText(sDesc);
            }

            //Update properties and save
            mTransactionDetail.setUPC(sUPC);
            mTransactionDetail.setQuantity(dQuantity);
            mTransactionDetail.setItemTypeCode(sItemType);
            mTransactionDetail.setItemTypeDesc(sDesc);
            mTransactionDetail.setTrackingIds(mSelectedTrackingInfos);

            //save
            mTransactionDetail.write(this);
            // The caller sees RESULT_OK only after the write succeeds, since an exception from
            // write skips these lines.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_slide,R.anim.slide_out_bottom);
        } catch(NumberFormatException nfe) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.invalid_quantity)).show();
        } catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * A detail that was never stored has id 0 and nothing to delete, so the form is simply
     * discarded; either way the caller gets RESULT_OK.
     */
    private void deleteItemTypeDetail() {
        try {
            //Delete detail record from database
            if (mTransactionDetail.getId() > 0)
                mTransactionDetail.delete(this);

            //delete detail and exit activity
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_slide,R.anim.slide_out_bottom);
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * Opens the item type lookup over mInvItemTypeObjList and takes a View so it can serve as a
     * click handler. Picking a different code clears the tracking selections, which belong to the
     * previous item type. It then fills the code and description and rechecks the tracking button.
     */
    public void gotoItemTypeLookupList(View v)
    {
        try
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            LookupDialogFragment fragment = LookupDialogFragment.newInstance(R.string.item_type_title);
            fragment.setAdapter(new LookupAdapter<>(this, mInvItemTypeObjList, LookupAdapter.ValueType.Two, false));
            fragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {

                public void selectItem(BaseLookupItem lookupItem) {
                    if (!mItemTypeCode.getText().toString().trim().equals(lookupItem.getValue()))
                        mSelectedTrackingInfos.clear();

                    mItemTypeCode.setText(lookupItem.getValue());
                    mItemTypeDesc.setText(lookupItem.getDesc());

                    checkButtonState();
                }
            });
            fragment.show(fragmentTransaction, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(v.getContext(), getResources().getString(R.string.error),  ex.toString()).show();
        }
    }

    /**
     * Handles the three request codes. For both scanners, scanning the UPC already in the form
     * adds one to the quantity (2 becomes 3, empty becomes 1) without a server call, and any other
     * code starts ItemTypeUPCTask. A tracking info result replaces the selected tracking ids.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Barcode barcode;
        String sUPC;
        String sQuantity;
        double dQuantity;

        try
        {
            if(requestCode == SCAN_ITEM_CODE) {
                // The in-app scanner reports success with CommonStatusCodes.SUCCESS. Any other
                // code is shown by its status name when data came back, or as a blank scanner
                // error otherwise.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data == null)
                        return;

                    barcode = data.getParcelableExtra("Barcode");
                    sUPC = mUPC.getText().toString().trim();

                    // The comparison is against the trimmed UPC field, so scanning the same code
                    // repeatedly only raises the quantity.
                    if (barcode.rawValue.equals(sUPC)) {//User scan the same UPC again
                        sQuantity = mQuantity.getText().toString().trim();

                        if (!sQuantity.equals("")) {
                            dQuantity = mDecimalFormat.parse(sQuantity).doubleValue();
                        } else {
                            dQuantity = 0;
                        }

                        //Update quantity field
                        mQuantity.setText(mDecimalFormat.format(++dQuantity));
                    } else {
                        new ItemTypeUPCTask(barcode.rawValue).execute();
                    }
                } else {
                    if (data != null)
                        Common.getSimpleAlertDialog(this,
                                getResources().getString(R.string.scanner_error),
                                CommonStatusCodes.getStatusCodeString(resultCode)).show();
                    else
                        Common.getSimpleAlertDialog(this,
                                getResources().getString(R.string.scanner_error),
                                "").show();
                }
            }
            else if (requestCode == SCAN_ITEM_CODE_APP)
            {

                // The external scanner uses the standard RESULT_OK and returns its text under
                // SCAN_RESULT; a failed scan that returns no data shows nothing.
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");

                    sUPC = mUPC.getText().toString().trim();

                    if (scanResult.equals(sUPC)) {//User scan the same UPC again
                        sQuantity = mQuantity.getText().toString().trim();

                        if (!sQuantity.equals("")) {
                            dQuantity = mDecimalFormat.parse(sQuantity).doubleValue();
                        } else {
                            dQuantity = 0;
                        }

                        //Update quantity field
                        mQuantity.setText(mDecimalFormat.format(++dQuantity));
                    } else {
                        new ItemTypeUPCTask(scanResult).execute();
                    }
                } else {
                    if (data != null)
                        Common.getSimpleAlertDialog(this,
                                getResources().getString(R.string.scanner_error),
                                "").show();
                }
            }
            else if (requestCode == RECEIVE_TRACKING_INFO_CODE) {
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // Missing extras keep the current selections.
                    if(extras != null) {
                        mSelectedTrackingInfos = extras.getParcelableArrayList("TrackingInfos");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Resolves a scanned code to an item type through a web service and applies the result to the
     * form. It records itself in mUPCTask so onDestroy can cancel it.
     */
    private class ItemTypeUPCTask extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {

        /**
         * Non-cancelable progress dialog that stays up for the whole lookup.
         */
        private final ProgressDialog _pd = new ProgressDialog(TransactionDetailActivity.this);
        WorkOrderItemTypeUPCWS _ws;
        String _upc;

        public ItemTypeUPCTask(String upc)
        {
            _upc = upc;
        }

        @Override
        protected void onPreExecute() {
            mUPCTask = this;
            _pd.setMessage(getResources().getString(R.string.retrieve_item_type));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected BaseWebServiceClass.ResponseResult doInBackground(Void... args) {
            BaseWebServiceClass.ResponseResult rr = null;
            try {
                _ws = new WorkOrderItemTypeUPCWS(TransactionDetailActivity.this, _upc);
                rr = _ws.SendWebServiceRequest();
            } catch (Exception ex) {
                _ws = null;
                rr = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
            }

            return rr;
        }

        @Override
        protected void onPostExecute(BaseWebServiceClass.ResponseResult rr) {

            try
            {

                if (_pd.isShowing())
                    _pd.dismiss();

                if (rr.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
                    Common.getInvalidLoginAlertDialog(TransactionDetailActivity.this).show();
                } else if(rr.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                    Common.getInvalidCertificateAlertDialog(TransactionDetailActivity.this, new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new ItemTypeUPCTask(_upc).execute();
                        }
                    }).show();
                } else if(rr.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()) {
                    SecurePreferences securePrefs = new SecurePreferences(TransactionDetailActivity.this);
                    String wsVersionString = securePrefs.getString("WebserviceVersion", "");
                    WebserviceVersion wsVersion = new WebserviceVersion(wsVersionString);
                    boolean bShowAdd = false;
                    // The add offer needs web service version 3.2 or newer and both setup checks
                    // to pass: version 3.1 never offers, and 3.2 offers only when item type saves
                    // are allowed and the user check holds. Otherwise the web service's own error
                    // message is shown.
                    if (!((wsVersion.getMajor() < 3) || (wsVersion.getMajor() == 3 && wsVersion.getMinor() < 2))) {
                        if (Global.WOSetup(TransactionDetailActivity.this).ItemTypeSave()) {
                            if (Global.WOSetup(TransactionDetailActivity.this).IsICFAUser())
                                bShowAdd = true;
                        }
                    }
                    if (!bShowAdd)
                        Common.getSimpleAlertDialog(TransactionDetailActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage()).show();
                    else {
                        AlertDialog alertDialog = new AlertDialog.Builder(TransactionDetailActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.item_type_not_found));
                        alertDialog.setMessage(getResources().getString(R.string.add_upc_item, _upc));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                getResources().getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts ItemTypeAddUPCActivity with the scanned code. It
                                        // is not started for a result, so this form is not updated
                                        // when it closes.
                                        Intent intent = new Intent(TransactionDetailActivity.this, ItemTypeAddUPCActivity.class);
                                        intent.putExtra("UPC", _upc);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();
                    }

                } else if (rr.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                    Common.getSimpleAlertDialog(TransactionDetailActivity.this, getString(R.string.error), rr.getMessage()).show();
                } else {

                    // The same item type as the form means another unit, so quantity 4 becomes 5.
                    // A different item type resets the quantity to 1 and clears the tracking
                    // selections, which belonged to the old item type.
                    String sCurrentItemType = mItemTypeCode.getText().toString().trim();
                    double dQuantity;
                    //UPC Process success
                    if (sCurrentItemType.equals(_ws.getItemTypeCode())) //Increase quantity if item type matches
                    {
                        String sQuantity = mQuantity.getText().toString().trim();

                        if (!sQuantity.equals("")) {
                            dQuantity = mDecimalFormat.parse(sQuantity).doubleValue();
                        } else {
                            dQuantity = 0;
                        }

                        //Update quantity field
                        mQuantity.setText(mDecimalFormat.format(++dQuantity));
                    } else
                    {//Set quantity to be 1 if item type changed
                        mQuantity.setText("1");
                        mSelectedTrackingInfos.clear();
                    }

                    //set values
                    mUPC.setText(_upc);
                    mItemTypeCode.setText(_ws.getItemTypeCode());
                    mItemTypeDesc.setText(_ws.getDescription());
                    checkButtonState();
                }
            } catch(Exception ex) {
                Common.getSimpleAlertDialog(TransactionDetailActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
            }
        }
    }

    /**
     * Fetches tracking ids for one item type at one inventory location, then opens the
     * multi-select list. Unlike ItemTypeUPCTask it is not stored in a field, so onDestroy does not
     * cancel it.
     */
    private class GetTrackingIdsTask extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {

        private final ProgressDialog _pd = new ProgressDialog(TransactionDetailActivity.this);
        ItemTypeGetTrackingIdsWS _ws;
        String _itemType;
        String _invLocation;

        public GetTrackingIdsTask(String itemType, String invLocation)
        {
            _itemType = itemType;
            _invLocation = invLocation;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.retrieve_tracking_id));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected BaseWebServiceClass.ResponseResult doInBackground(Void... args) {
            BaseWebServiceClass.ResponseResult rr = null;
            try {
                // Any exception leaves _ws null and becomes an ApplicationError result, which
                // onPostExecute shows through its generic branch without touching _ws.
                _ws = new ItemTypeGetTrackingIdsWS(TransactionDetailActivity.this, _itemType, _invLocation);
                rr = _ws.SendWebServiceRequest();
            } catch (Exception ex) {
                _ws = null;
                rr = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
            }

            return rr;
        }

        @Override
        protected void onPostExecute(BaseWebServiceClass.ResponseResult rr) {

            try
            {

                if (_pd.isShowing())
                    _pd.dismiss();

                // Reset before any check, so a failed call leaves an empty candidate list rather
                // than ids from an earlier item type.
                mCurrentTrackingInfoList = new ArrayList<>();

                if (rr.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
                    Common.getInvalidLoginAlertDialog(TransactionDetailActivity.this).show();
                } else if(rr.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                    Common.getInvalidCertificateAlertDialog(TransactionDetailActivity.this, new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            // Retrying after certificate acceptance reuses the same item type and
                            // location.
                            new GetTrackingIdsTask(_itemType, _invLocation).execute();
                        }
                    }).show();
                } else if (rr.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                    Common.getSimpleAlertDialog(TransactionDetailActivity.this, getString(R.string.error), rr.getMessage()).show();
                } else {

                    try {
                        // collect the tracking ids returned by the WS
                        ArrayList<String> trackingIdList = _ws.getTrackingIds();
                        for (String id : trackingIdList) {
                            mCurrentTrackingInfoList.add(new TrackingInfo(id));
                        }

                        //Display the tracking ids in lookup list
                        gotoTrackingIdsLookup();

                    } catch (Exception e) {
                        Common.getSimpleAlertDialog(TransactionDetailActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            } catch(Exception ex) {
                Common.getSimpleAlertDialog(TransactionDetailActivity.this, getString(R.string.error), ex.getMessage()).show();
            }
        }
    }

    /**
     * Loads the item types the lookup offers for this detail type off the main thread, hiding the
     * form and blocking menu actions until done. The result string is empty on success or holds
     * the exception message on failure.
     */
    private class InitializeMaterialListsTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute()
        {
            mITDetail.setVisibility(View.GONE);
            mITDetailLoading.setVisibility(View.VISIBLE);
            mInitializing = true;
        }

        @Override
        protected String doInBackground(Void... args)
        {
            String error = "";

            try
            {
                // Check-out lists leave out breakdown item types in every branch. NotInventoried
                // uses the non-inventoried types and Lot uses the inventoried types. Any other or
                // missing tracking type uses both, inventoried first.
                if (mDetailType == Global.TransactionDetailType.CheckOut)
                {
                    if (mItemTypeTrackingType == Global.ItemTypeTrackingType.NotInventoried)
                    {
                        //Load non-inventoried item type list
                        ArrayList<ItemType> icCheckInoutItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getNonInventoriedItemTypes();

                        mInvItemTypeObjList = new ArrayList<>();

                        for (ItemType it: icCheckInoutItemTypeObjList)
                        {
                            //Only non-breakdown item can be selected
                            if (!it.getIsBreakdown())
                                mInvItemTypeObjList.add(it);
                        }
                    }
                    else if(mItemTypeTrackingType == Global.ItemTypeTrackingType.Lot) {
                        //Load inventoried item type list
                        ArrayList<ItemType> icCheckInoutItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getInventoriedItemTypes();

                        mInvItemTypeObjList = new ArrayList<>();

                        for (ItemType it: icCheckInoutItemTypeObjList)
                        {
                            //Only non-breakdown item can be selected
                            if (!it.getIsBreakdown())
                                mInvItemTypeObjList.add(it);
                        }
                    } else {
                        //Load inventoried item type list
                        ArrayList<ItemType> icCheckInoutItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getInventoriedItemTypes();

                        mInvItemTypeObjList = new ArrayList<>();

                        for (ItemType it: icCheckInoutItemTypeObjList)
                        {
                            //Only non-breakdown item can be selected
                            if (!it.getIsBreakdown())
                                mInvItemTypeObjList.add(it);
                        }

                        //Load non-inventoried item type list
                        icCheckInoutItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getNonInventoriedItemTypes();

                        for (ItemType it: icCheckInoutItemTypeObjList)
                        {
                            //Only non-breakdown item can be selected
                            if (!it.getIsBreakdown())
                                mInvItemTypeObjList.add(it);
                        }
                    }

                }
                else if (mDetailType == Global.TransactionDetailType.Transfer)
                {
                    //Load inventoried item type list
                    ArrayList<ItemType> icTransferItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getInventoriedItemTypes();

                    mInvItemTypeObjList = new ArrayList<>();

                    for (ItemType it: icTransferItemTypeObjList)
                    {
                        mInvItemTypeObjList.add(it);
                    }

                    //Load tracked type list
                    mTrackedItemCodeList = new ArrayList<>();
                    ArrayList<ItemType> trackedItemTypes = Global.WOSetup(TransactionDetailActivity.this).getTrackedItemTypes();

                    for (ItemType itemType : trackedItemTypes) {
                        mTrackedItemCodeList.add(itemType.getValue());
                        mInvItemTypeObjList.add(itemType);
                    }

                }
                else if(mDetailType == Global.TransactionDetailType.Receive)
                {
                    //Load inventoried item type list
                    ArrayList<ItemType> icReceiveItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getInventoriedItemTypes();

                    mInvItemTypeObjList = new ArrayList<>();

                    for (ItemType it: icReceiveItemTypeObjList)
                    {
                        mInvItemTypeObjList.add(it);
                    }

                    //Load non-inventoried item type list
                    icReceiveItemTypeObjList = Global.WOSetup(TransactionDetailActivity.this).getNonInventoriedItemTypes();

                    for (ItemType it: icReceiveItemTypeObjList)
                    {
                        //Only non-breakdown item can be selected
                        if (!it.getIsBreakdown())
                            mInvItemTypeObjList.add(it);
                    }

                    if (mWSVersion.getMajor() > 4 || (mWSVersion.getMajor() == 4
                            && mWSVersion.getMinor() >= 1)) {
                        //Load tracked type list
                        mTrackedItemCodeList = new ArrayList<>();
                        ArrayList<ItemType> trackedItemTypes = Global.WOSetup(TransactionDetailActivity.this).getTrackedItemTypes();

                        for (ItemType itemType : trackedItemTypes) {
                            mTrackedItemCodeList.add(itemType.getValue());
                            mInvItemTypeObjList.add(itemType);
                        }
                    }
                }
            } catch(Exception ex)
            {
                // A failure keeps whatever list was built so far, but the returned message makes
                // onPostExecute skip building the hash.
                error = ex.getMessage();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error)
        {
            // Shows the form again and ends the initializing state before anything else, so menu
            // actions become available even after a load error.
            mITDetailLoading.setVisibility(View.GONE);
            mITDetail.setVisibility(View.VISIBLE);

            mInitializing = false;

            try
            {
                if (!error.equals(""))
                {
                    Common.getSimpleAlertDialog(TransactionDetailActivity.this, getResources().getString(R.string.error), error).show();
                }
                else
                {
                    //Build hashtable
                    mItemTypeHash = new Hashtable<>();

                    for (int i = 0; i < mInvItemTypeObjList.size(); i++)
                    {
                        mItemTypeHash.put(mInvItemTypeObjList.get(i).getCode(), mInvItemTypeObjList.get(i));
                    }

                    //Add click listener to save button after successfully built look up objects
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        mTitleBar.showButton();
                        mTitleBar.setButtonOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                saveItemTypeDetail();
                            }
                        });
                    }
                }

                // Runs on both success and error, so the tracking button matches the detail type
                // and the current item code.
                checkButtonState();
            }
            catch(Exception ex)
            {
                Common.getSimpleAlertDialog(TransactionDetailActivity.this,
                        getResources().getString(R.string.error),
                        ex.toString()).show();
            }
        }
    }

    /**
     * Linear search that returns the description of the first item with exactly this code. It
     * returns an empty string for an empty code, an unloaded list or no match.
     */
    private String getInventoryItemTypeDescriptionByCode(String sItemTypeCode) {

        if (sItemTypeCode.equals(""))
            return "";

        if (mInvItemTypeObjList == null)
            return "";

        for (int i = 0; i < mInvItemTypeObjList.size(); i++)
        {
            if (mInvItemTypeObjList.get(i).getCode().equals(sItemTypeCode))
                return mInvItemTypeObjList.get(i).getDesc();
        }
        return "";
    }

    /**
     * Shows the server's tracking ids in a multi-select list, with the current selections
     * pre-checked by id. Confirming replaces the selections with new TrackingInfo objects built
     * from the checked ids in the order the list reports them, so unchecked ids are dropped.
     */
    private void gotoTrackingIdsLookup() {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            LookupDialogFragment fragment = LookupDialogFragment.newInstance(R.string.tracking_id_title);
            LookupAdapter<TrackingInfo> lookupAdapter = new LookupAdapter<>(this, mCurrentTrackingInfoList, LookupAdapter.ValueType.One, true);

            if(mSelectedTrackingInfos != null && mSelectedTrackingInfos.size() > 0) {
                ArrayList<String> selectedList = new ArrayList<>();
                for (TrackingInfo id : mSelectedTrackingInfos) {
                    selectedList.add(id.getTrackingId());
                }
                lookupAdapter.setPreselected(selectedList);
            }

            fragment.setAdapter(lookupAdapter);
            fragment.setIsMultiSelect(true);
            fragment.setOnMultiSelectItemsListener(new LookupDialogFragment.OnMultiSelectItemsListener() {
                @Override
                public void selectItems(ArrayList<String> checkItems) {
                    mSelectedTrackingInfos.clear();
                    for (String trackingId : checkItems) {
                        mSelectedTrackingInfos.add(new TrackingInfo(trackingId));
                    }
                }
            });
            fragment.show(fragmentTransaction, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }
}
