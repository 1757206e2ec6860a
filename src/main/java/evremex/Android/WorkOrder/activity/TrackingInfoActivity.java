/*
 * Edits the tracking ID and serial number of each unit in a transaction detail, with one input row
 * per unit. onCreate takes the row count from "DetailQuantity" and fills the rows from a stored
 * TransactionDetail when a positive "TransactionId" is passed, or from a passed "TrackingInfos"
 * list otherwise. Each scan button records itself as the last clicked button and starts either the
 * in-app barcode scanner or an external scanner app. onActivityResult writes the scanned text into
 * the EditText stored as that button's tag. Saving returns the rows that have both fields filled
 * as a "TrackingInfos" list with RESULT_OK; pressing back finishes without setting a result.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.TrackingInfo;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class TrackingInfoActivity extends Activity
{
    /**
     * The two request codes tell onActivityResult whether the result came from the in-app scanner
     * or from the external scanner app.
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;
    private static final String LOG_TAG = "TrackingInfoActivity";
    /**
     * Set by the shared click listener; its tag is the EditText that receives the scanned value.
     */
    private Button mLastClickedButton;
    /**
     * This list and the serial-number list are parallel: index x in both refers to row x of the
     * table.
     */
    private ArrayList<EditText> mTrackingIdETs;
    private ArrayList<EditText> mSerialNumberETs;
    LinearLayout mTrackingInfoTable;
    /**
     * Defaults to 0 when no extras are passed, which leaves the table empty and makes saving
     * return an empty list.
     */
    private int mTrackingInfoCount;
    private TransactionDetail mTransactionDetail;
    /**
     * Copied into each saved TrackingInfo; it stays 0 when no id or a non-positive id was passed.
     */
    private long mTransactionDetailId;
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tracking_info);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.tracking_info));
            }
            else
                ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.tracking_info));

            mTrackingInfoTable = (LinearLayout) findViewById(R.id.llTrackingInfoTable);
            // Get passed in object
            Bundle extras = getIntent().getExtras();

            if (extras != null)
            {
                mTransactionDetailId = extras.getLong("TransactionId");

                // A positive id loads the detail from storage; otherwise a new detail is seeded
                // with any tracking list passed by the caller.
                if(mTransactionDetailId>0)
                    mTransactionDetail = TransactionDetail.getTransactionDetail(this, mTransactionDetailId);
                else {
                    mTransactionDetail = new TransactionDetail();

                    ArrayList<TrackingInfo> trackingInfoList = extras.getParcelableArrayList("TrackingInfos");
                    if(trackingInfoList != null)
                        mTransactionDetail.setTrackingIds(trackingInfoList);
                }

                mTrackingInfoCount = extras.getInt("DetailQuantity");
            }

            bindTrackingInfo();
        }
        catch(Exception e)
        {
            // Uses toString rather than getMessage so the exception type is shown as well.
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The in-app scanner reports CommonStatusCodes.SUCCESS and returns the barcode under
        // "Barcode"; its rawValue is copied into the target field.
        if (requestCode == SCAN_CODE)
        {
            if(resultCode == CommonStatusCodes.SUCCESS)
            {
                if(data != null)
                {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    if(mLastClickedButton != null)
                    {
                        EditText editText = (EditText)mLastClickedButton.getTag();
                        editText.setText(barcode.rawValue);
                    }
                }
            }
            else if (data != null)
                Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
            else
                Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();

        }
        else if (requestCode == SCAN_CODE_APP)
        {
            // Handle successful scan
            if (resultCode == RESULT_OK)
            {
                // The external scanner app returns its text under "SCAN_RESULT".
                String contents = data.getStringExtra("SCAN_RESULT");

                if(mLastClickedButton != null)
                {
                    EditText editText = (EditText)mLastClickedButton.getTag();
                    editText.setText(contents);
                }
            }
            else if (data != null)
                Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
        }
    }

    /**
     * Inflates one row per unit and tags each scan button with its own EditText, so a scan result
     * finds its field without an index. Stored values then fill rows up to the smaller of the row
     * count and the list size: with 3 rows and 2 stored entries, row 2 stays blank; with 2 rows
     * and 5 entries, only the first two are shown.
     */
    private void bindTrackingInfo()
    {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout row;
        mTrackingIdETs = new ArrayList<EditText>();
        mSerialNumberETs = new ArrayList<EditText>();

        for(int x = 0;x < mTrackingInfoCount;x++)
        {
            // Inflated without a parent; the row is attached to the table at the end of each pass.
            row = (LinearLayout)inflater.inflate(R.layout.tracking_info_detail, null);

            EditText trackingId = (EditText)row.findViewById(R.id.etTrackingId);
            EditText serialNumber = (EditText)row.findViewById(R.id.etSerialNumber);
            Button trackingIdButton = (Button)row.findViewById(R.id.scanTrackingIdBtn);
            Button serialNumberButton = (Button)row.findViewById(R.id.scanSerialNumBtn);

            trackingIdButton.setOnClickListener(mButtonClickListener);
            trackingIdButton.setTag(trackingId);
            serialNumberButton.setOnClickListener(mButtonClickListener);
            serialNumberButton.setTag(serialNumber);

            mTrackingIdETs.add(trackingId);
            mSerialNumberETs.add(serialNumber);
            mTrackingInfoTable.addView(row);
        }

        //If no transaction detail then no tracking information
        if(mTransactionDetail != null && mTransactionDetail.getTrackingIds().size()>0)
        {
            for(int x = 0; x < mTrackingInfoCount; x++)
            {
                // The bounds check keeps a stored list shorter than the row count from throwing.
                if(x < mTransactionDetail.getTrackingIds().size())
                {
                    mTrackingIdETs.get(x).setText(mTransactionDetail.getTrackingIds().get(x).getTrackingId());
                    mSerialNumberETs.get(x).setText(mTransactionDetail.getTrackingIds().get(x).getSerialNumber());
                }
            }
        }
    }

    /**
     * Shared by every scan button; remembering the clicked button is what lets onActivityResult
     * route the result.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        		mLastClickedButton = (Button)v;
        		goToScan(); 
        }
    };
    
    /**
     * Scanning requires an internet connection. With Play Services available, it opens the in-app
     * capture screen with autofocus; otherwise it targets the external scanner package explicitly,
     * which throws ActivityNotFoundException when that app is missing.
     */
    private void goToScan()
    {
		try
		{
            if (Global.isConnectedToInternet(this))
            {
                if(Common.isPlayServicesAvailable(this))
                {
                    Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                    intent.putExtra("AutoFocus", true);
                    startActivityForResult(intent, SCAN_CODE);
                }
                else
                {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setPackage("com.google.zxing.client.android");
                    startActivityForResult(intent, SCAN_CODE_APP);
                }
            }
            else
                Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
        }
		catch(ActivityNotFoundException e)
		{
            // When the scanner app is not installed, the user is offered the option of opening its
            // store listing.
            AlertDialog box = new AlertDialog.Builder(this).create();
            box.setTitle(getResources().getString(R.string.barcode_scanner));
            box.setMessage(getResources().getString(R.string.download_scanner));

            box.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.zxing.client.android"));
                    startActivity(intent);
                }
            });
            box.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){}});

            box.show();
		}
		catch(Exception e)
		{
            // Any other failure is logged with its stack trace and also shown to the user.
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
    }
    
    /**
     * Keeps only rows where both trimmed fields are non-empty: rows ("T1","S1"), ("T2","") and
     * ("","") yield a list of one. Partly filled rows are silently dropped.
     */
    private void saveTrackingInfo()
    {
        try
        {
            ArrayList<TrackingInfo> trackingInfos = new ArrayList<TrackingInfo>();
            String trackid = "";
            String serialNum = "";
            TrackingInfo trackingInfo;

            for(int x = 0;x < mTrackingInfoCount;x++)
            {
                trackid = mTrackingIdETs.get(x).getText().toString().trim();
                serialNum = mSerialNumberETs.get(x).getText().toString().trim();

                if(!Common.isEmpty(trackid) && !Common.isEmpty(serialNum))
                {
                    trackingInfo = new TrackingInfo();
                    trackingInfo.setTransactionId(mTransactionDetailId);
                    trackingInfo.setTrackingId(trackid);
                    trackingInfo.setSerialNumber(serialNum);
                    trackingInfos.add(trackingInfo);
                }
            }

            Intent intent = new Intent();
            // The caller reads the list under the same "TrackingInfos" key that onCreate accepts
            // as input.
            intent.putParcelableArrayListExtra("TrackingInfos", trackingInfos);

            setResult(RESULT_OK, intent);
            finish();
            // The slide-out animation matches the one used when backing out.
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        }
        catch(Exception exp)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), exp.getMessage()).show();
        }
    }
    
    @Override
    public void onBackPressed()
    {
    	// Finishes without calling setResult, so the caller receives RESULT_CANCELED and no edits
    	// are returned.
    	this.finish();
    	overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.save_menu, menu);

            return true;
        }
        catch(Exception e)
        {
            Common.getSimpleAlertDialog(TrackingInfoActivity.this, getResources().getString(R.string.error), e.toString()).show();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                // Only the save item acts; the method returns true for every item, including
                // unknown ones.
                case R.id.save:
                {
                    saveTrackingInfo();
                }
                break;
            }
        }
        catch (Exception e)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
        }

        return true;
    }
}
