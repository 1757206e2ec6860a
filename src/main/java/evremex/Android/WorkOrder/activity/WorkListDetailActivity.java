/*
 * Shows one physical-inventory work list detail record, found by the "Id" extra, and lets the user
 * change its counted quantity, aisle/bin and notes before saving it. onCreate loads the record on
 * the main thread, fills the fields, and starts InitializeAisleBinListsTask. That task gathers the
 * aisle/bins recorded for the same item code and physical inventory into mAisleBinList, which
 * goToAisleBinLookup reads. The scan menu item starts either the in-app BarcodeCaptureActivity or
 * an external ZXing scanner, and onActivityResult adds one to the quantity when the scanned value
 * matches one of the record's UPCs. saveWorkListDetail checks the quantity and notes, writes the
 * record and returns RESULT_OK.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.AisleBinLookup;
import evremex.Android.WorkOrder.data.inventory.WorkListDetail;
import evremex.Android.WorkOrder.data.inventory.WorkListDetailUPC;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class WorkListDetailActivity extends BaseActivity {

    private static final String LOG_TAG = "WorkListDetailActivity";
    /**
     * Request code for the in-app BarcodeCaptureActivity; onActivityResult uses it to pick the
     * branch that reads a Barcode parcelable and checks CommonStatusCodes.
     */
    private static final int SCAN_ITEM_CODE = 1;
    /**
     * Request code for the external ZXing scanner; its branch reads the "SCAN_RESULT" string and
     * checks RESULT_OK.
     */
    private static final int SCAN_ITEM_CODE_APP = 2;

    private long mId;
    /**
     * Read from the "IsSubmitted" extra with a default of false; it makes the screen read-only and
     * makes onCreateOptionsMenu skip inflating the menu.
     */
    private Boolean mIsSubmitted;
    /**
     * Stays null until InitializeAisleBinListsTask.onPostExecute assigns it, so goToAisleBinLookup
     * does nothing until the background query has finished.
     */
    private ArrayList<AisleBinLookup> mAisleBinList;
    /**
     * Used both to parse and to format the quantity text, so the text follows the device locale
     * and keeps at most four decimals.
     */
    private DecimalFormat mDecimalFormat;
    private WorkOrderTitleBarWidget _woTitleBar;
    private TextView mDecrement;
    private EditText mQuantity;
    private TextView mIncrement;
    private TextView mItemTypeCode;
    private TextView mItemTypeDesc;
    private TextView mCategory;
    private TextView mMake;
    private TextView mModel;
    private TextView mAisleBin;
    private TextView mDetailNotes;
    /**
     * The record being edited; saveWorkListDetail swaps it for another record when the aisle/bin
     * text has changed.
     */
    private WorkListDetail mWorkListDetail;
    /**
     * Registered in onStart and unregistered in onStop, so it receives broadcasts only while the
     * activity is started.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.worklist_detail);

            // From API 11 on, the platform title shows the heading and the custom title bar view
            // is hidden; older versions set the title on the widget.
            if (Build.VERSION.SDK_INT >= 11) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.physical_inventory));
            } else {
                _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                _woTitleBar.setTitle(getResources().getString(R.string.physical_inventory));
            }

            _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
            mDecrement = (TextView) findViewById(R.id.tvDecrement);
            mQuantity = (EditText) findViewById(R.id.etQuantity);
            mIncrement = (TextView) findViewById(R.id.tvIncrement);
            mItemTypeCode = (EditText) findViewById(R.id.etItemType);
            mItemTypeDesc = (EditText) findViewById(R.id.etDescription);
            mCategory = (EditText) findViewById(R.id.etCategory);
            mMake = (EditText) findViewById(R.id.etMake);
            mModel = (EditText) findViewById(R.id.etModel);
            mAisleBin = (EditText) findViewById(R.id.etAisleBin);
            mDetailNotes = (EditText) findViewById(R.id.etDetailNotes);

            // With at most four fraction digits and the default HALF_EVEN rounding, 1.23456 is
            // shown as 1.2346.
            mDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mDecimalFormat.setMaximumFractionDigits(4);

            mDecrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Empty text counts as 0; a result below zero is clamped to "0", so 0.5
                        // minus 1 gives "0" and not "-0.5".
                        String quantityStr = mQuantity.getText().toString().trim();
                        float quantity = (!quantityStr.equals("")) ? mDecimalFormat.parse(quantityStr).floatValue() : 0;
                        quantity -= 1;
                        if (quantity < 0)
                            mQuantity.setText("0");
                        else
                            mQuantity.setText(mDecimalFormat.format(quantity));
                    } catch (Exception e) {
                        // A ParseException from text the locale format can't read lands here and
                        // is shown in an error dialog; the field is left unchanged.
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mIncrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String quantityStr = mQuantity.getText().toString().trim();
                        float quantity = (!quantityStr.equals("")) ? mDecimalFormat.parse(quantityStr).floatValue() : 0;
                        // There is no upper limit; every tap adds exactly one, e.g. 2.5 becomes
                        // 3.5.
                        quantity += 1;
                        mQuantity.setText(mDecimalFormat.format(quantity));
                    } catch (Exception e) {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, getLong throws, and the outer catch shows the exception
            // text instead of a filled form.
            mId = extras.getLong("Id");
            mIsSubmitted = extras.getBoolean("IsSubmitted", false);
            // The record must be loaded before the task starts, because doInBackground reads its
            // item code and physical inventory id.
            mWorkListDetail = WorkListDetail.getWorkListDetail(this, mId);
            new InitializeAisleBinListsTask(this).execute();
            // A quantity of -1 means not counted yet, so the field stays empty; saveWorkListDetail
            // turns empty text back into -1.
            if (mWorkListDetail.getQuantity() != -1) mQuantity.setText(mDecimalFormat.format(mWorkListDetail.getQuantity()));
            mItemTypeCode.setText(mWorkListDetail.getItemTypeCode());
            mItemTypeDesc.setText(mWorkListDetail.getItemTypeDescription());
            mCategory.setText(mWorkListDetail.getCategory());
            mMake.setText(mWorkListDetail.getMake());
            mModel.setText(mWorkListDetail.getModel());
            mAisleBin.setText(mWorkListDetail.getAisleBin());
            mDetailNotes.setText(mWorkListDetail.getDetailNotes());

            // A submitted record can only be viewed: the +/- buttons are hidden and disabled, and
            // the quantity and notes fields are disabled.
            if (mIsSubmitted) {
                mDecrement.setEnabled(false);
                mDecrement.setVisibility(View.INVISIBLE);
                mIncrement.setEnabled(false);
                mIncrement.setVisibility(View.INVISIBLE);
                mQuantity.setEnabled(false);
                mDetailNotes.setEnabled(false);
            }
        } catch (Exception e) {
            Common.getSimpleAlertDialog(WorkListDetailActivity.this, WorkListDetailActivity.this.getResources().getString(R.string.error), e.toString()).show();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Listens only for the action "current_activity_intent_filter" through the local broadcast
        // manager, not system-wide broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected  void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Closes without saving and uses the same slide-out-bottom animation as a successful save.
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Returning true without inflating gives an empty menu, so a submitted record offers
            // no save or scan action.
            if (mIsSubmitted) {
                return true;
            }
            getMenuInflater().inflate(R.menu.worklist_detail_menu, menu);
        } catch (Exception e) {
            Common.getSimpleAlertDialog(WorkListDetailActivity.this, WorkListDetailActivity.this.getResources().getString(R.string.error), e.toString()).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.save:
                    saveWorkListDetail();
                    break;
                case R.id.scan:
                    // Both scanner paths are allowed only when Global reports an internet
                    // connection; otherwise a no-connection alert is shown.
                    if (Global.isConnectedToInternet(this)) {
                        // With Play Services the in-app capture activity runs with autofocus;
                        // without them the scan is handed to the ZXing app through an explicit
                        // package.
                        if (Common.isPlayServicesAvailable(this)) {
                            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                            intent.putExtra("AutoFocus", true);
                            startActivityForResult(intent, SCAN_ITEM_CODE);
                        } else {
                            // If that package isn't installed, startActivityForResult throws
                            // ActivityNotFoundException, which the first catch handles.
                            Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
                            scanIntent.setPackage("com.google.zxing.client.android");
                            startActivityForResult(scanIntent, SCAN_ITEM_CODE_APP);
                        }
                    } else {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                    }
            }
        } catch (ActivityNotFoundException anfe) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getResources().getString(R.string.barcode_scanner));
            alertDialog.setMessage(getResources().getString(R.string.download_scanner));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.zxing.client.android"));
                    startActivity(intent);
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            alertDialog.show();
        } catch (Exception e) {
            Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.error), e.toString()).show();
        }
        // Returns true for every item id, including ones this switch doesn't handle.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == SCAN_ITEM_CODE) {
                // A failure with an intent shows the status code name; a failure without an intent
                // shows the scanner error with an empty message.
                if (resultCode != CommonStatusCodes.SUCCESS) {
                    if (intent != null) {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                    } else {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.scanner_error), "").show();
                    }
                } else {
                    if (intent == null) return;
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    boolean found = false;
                    // The loop stops at the first UPC equal to the raw value, so one scan always
                    // adds exactly one unit; a value matching no UPC shows the item-not-found
                    // alert.
                    for (WorkListDetailUPC upc : mWorkListDetail.getUPCs()) {
                        if (upc.getUPC().equals(barcode.rawValue)) {
                            found = true;
                            String quantityStr = mQuantity.getText().toString().trim();
                            float quantity = (!quantityStr.equals("")) ? mDecimalFormat.parse(quantityStr).floatValue() : 0;
                            quantity += 1;
                            mQuantity.setText(mDecimalFormat.format(quantity));
                            break;
                        }
                    }
                    if (!found) {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.item_type_not_found), getResources().getString(R.string.no_upc_this_item)).show();
                    }
                }
            } else if (requestCode == SCAN_ITEM_CODE_APP) {
                // The external scanner reports success with RESULT_OK and returns the code as the
                // "SCAN_RESULT" string extra.
                if (resultCode == RESULT_OK) {
                    String barcode = intent.getStringExtra("SCAN_RESULT");
                    boolean found = false;
                    for (WorkListDetailUPC upc : mWorkListDetail.getUPCs()) {
                        if (upc.getUPC().equals(barcode)) {
                            found = true;
                            String quantityStr = mQuantity.getText().toString().trim();
                            float quantity = (!quantityStr.equals("")) ? mDecimalFormat.parse(quantityStr).floatValue() : 0;
                            quantity += 1;
                            mQuantity.setText(mDecimalFormat.format(quantity));
                            break;
                        }
                    }
                    if (!found) {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.item_type_not_found), getResources().getString(R.string.no_upc_this_item)).show();
                    }
                } else {
                    // A cancelled scan with no result intent closes quietly; one with an intent
                    // shows the scanner error.
                    if (intent != null) {
                        Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.scanner_error), "").show();
                    }
                }
            }
        } catch (Exception e) {
            Common.getSimpleAlertDialog(WorkListDetailActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    public void goToAisleBinLookup(View view) {
        // The picker opens only when there are at least two aisle/bins to choose from; with zero
        // or one, the tap does nothing.
        if (mAisleBinList != null && mAisleBinList.size() > 1) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            LookupDialogFragment newFragment = LookupDialogFragment.newInstance(R.string.aislebin_title);
            newFragment.setAdapter(new LookupAdapter<AisleBinLookup>(this, mAisleBinList, LookupAdapter.ValueType.One, false ));
            newFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    // Only the text is changed here; the switch to the matching record happens in
                    // saveWorkListDetail.
                    mAisleBin.setText(item.getValue());
                }
            });
            newFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        }
    }

    private void saveWorkListDetail() {
        try {
            String quantityStr = mQuantity.getText().toString().trim();
            String itemTypeCode = mItemTypeCode.getText().toString().trim();
            String aisleBin = mAisleBin.getText().toString().trim();
            String detailNotes = mDetailNotes.getText().toString().trim();

            // A changed aisle/bin reloads the record with the same item code at the new aisle/bin,
            // and the quantity and notes from the screen are then written to that record.
            if (!aisleBin.equals(mWorkListDetail.getAisleBin())) {
                mWorkListDetail = WorkListDetail.getWorkListDetail(this, itemTypeCode, aisleBin);
            }
            // Empty text is saved as -1 (not counted), the same value onCreate treats as blank.
            float quantity = (quantityStr.equals("")) ? -1 : mDecimalFormat.parse(quantityStr).floatValue();

            // Tracked item types accept only 0, 1 or -1; entering 2, for example, throws
            // invalid_inventory_quantity, the catch shows it, and the screen stays open without
            // saving.
            if (mWorkListDetail.getTrackingType() == Global.ItemTypeTrackingType.Tracked.index()) {
                if (quantity != 1 && quantity != 0 && quantity != -1) {
                    throw new Exception(getResources().getString(R.string.invalid_inventory_quantity));
                }
            }

            // When setup requires notes for lost/found items, a counted quantity that differs from
            // the system quantity needs notes: system 5 and counted 3 with empty notes fails,
            // while -1 skips the check.
            if (Global.WOSetup(this).getWorkListDetailNotesRequiredForLostFound()) {
                if (quantity > -1 && quantity != mWorkListDetail.getSystemQuantity()) {
                    if (Common.isEmpty(detailNotes)) {
                        throw new Exception(getString(R.string.notes_mandatory));
                    }
                }
            }

            mWorkListDetail.setQuantity(quantity);
            mWorkListDetail.setDetailNotes(detailNotes);
            mWorkListDetail.write(this);
            // RESULT_OK tells the calling activity that the record was written; validation errors
            // never reach this line.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (Exception e) {
            Common.getSimpleAlertDialog(WorkListDetailActivity.this, WorkListDetailActivity.this.getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    // Async Tasks
    // -----------------------------------------------------------------------------------------------------------------------------------------

    private class InitializeAisleBinListsTask extends AsyncTask<Void, String, String> {
        /**
         * The context whose content resolver runs the aisle/bin query.
         */
        private Context _context;
        private ArrayList<AisleBinLookup> _aisleBinList;

        public InitializeAisleBinListsTask(Context context) {
            _context = context;
        }

        /**
         * Runs the query off the main thread and returns "" on success or the exception message on
         * failure, for onPostExecute to check.
         */
        @Override
        protected String doInBackground(Void... notUsed) {
            String result ="";
            Cursor c = null;
            try {
                _aisleBinList = new ArrayList<>();
                // Selects the aislebin column of every work list detail row with the same item
                // code and physical inventory id; this includes the current record's own
                // aisle/bin.
                c = _context.getContentResolver().query(MaintenanceUris.CONTENT_WORKLISTDETAIL_URI,
                        new String[] { "aislebin" },
                        String.format(" %s = ? AND %s = ? ", "code", "physinvid"),
                        new String[] { mWorkListDetail.getItemTypeCode(), Long.toString(mWorkListDetail.getPhysicalInventoryId()) },
                        null);
                if (c != null && c.moveToFirst()) {
                    do {
                        String aisleBin = c.getString(0);
                        // Rows with an empty aisle/bin are skipped; repeated values are kept, so
                        // the same aisle/bin can appear more than once in the lookup.
                        if (!Common.isEmpty(aisleBin)) {
                            _aisleBinList.add(new AisleBinLookup(aisleBin));
                        }
                    }
                    while (c.moveToNext());
                }
            } catch (Exception e) {
                result = e.getMessage();
            } finally {
                if (c != null) {
                    // The cursor is closed in finally, so it is released on both the success path
                    // and the error path.
                    c.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The list is assigned even after a failure, so it may be empty or only partly filled;
            // goToAisleBinLookup then decides from its size.
            mAisleBinList = _aisleBinList;
            try {
                // Only a non-empty result, meaning doInBackground caught an exception, shows an
                // error dialog.
                if (!result.equals("")) {
                    Common.getSimpleAlertDialog(WorkListDetailActivity.this, WorkListDetailActivity.this.getResources().getString(R.string.error), result).show();
                }
            } catch (Exception e) {
                Common.getSimpleAlertDialog(WorkListDetailActivity.this, WorkListDetailActivity.this.getResources().getString(R.string.error), e.toString()).show();
            }
        }
    }

}
