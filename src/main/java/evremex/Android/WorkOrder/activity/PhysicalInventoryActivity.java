/*
 * Shows one physical inventory record, loaded by the id passed in the intent, and lists its work
 * list details. From here the user can open a detail, scan a barcode to jump to the matching
 * detail, collect signatures, submit or delete. onCreate loads the record into mPhysicalInventory
 * and fills the views, and the options menu routes each action. onActivityResult tells returning
 * screens apart by request code and reloads the record when the detail or signature screens finish
 * with OK. Submitting checks the signatures that setup requires, then marks the record Queued with
 * a new GUID and writes it.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.WorkListDetailAdapter;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.inventory.WorkListDetail;
import evremex.Android.WorkOrder.data.inventory.WorkListDetailUPC;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class PhysicalInventoryActivity extends BaseActivity {
   private static final String LOG_TAG = "PhysicalInventoryActivity";
   /**
    * Request codes identify which launched screen a result in onActivityResult came from, so all
    * four must stay distinct. SCAN_ITEM_CODE is the in-app camera scanner and SCAN_ITEM_CODE_APP
    * is the external ZXing app.
    */
   private static final int SCAN_ITEM_CODE = 1;
   private static final int SCAN_ITEM_CODE_APP = 4;
   private static final int DETAILS_ACTIVITY_CODE = 2;
   private static final int SIGNATURE_ACTIVITY_CODE = 3;

   private WorkOrderTitleBarWidget _woTitleBar;
   private TextView mErrorMessage, mInvLocation, mPhysInventory, mWorkList, mDateInventoried, mNotes;
   private ListView mDetailsList;

   private PhysicalInventory mPhysicalInventory;
   private WorkListDetailAdapter mListAdapter;

   private WebserviceVersion mWSVersion;

   /**
    * Id of the record shown on this screen. It is reused to reload the record from storage after
    * the detail or signature screens return OK.
    */
   private long mPhysInvId;

   /**
    * Registered in onStart and unregistered in onStop, so it receives local broadcasts only while
    * the activity is started.
    */
   private  final evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver(PhysicalInventoryActivity.this);

   @Override
   public void onCreate(Bundle savedInstanceState) {
      try {
         super.onCreate(savedInstanceState);

         setContentView(R.layout.physical_inventory);

         // On Honeycomb and later the custom title bar is hidden and the activity title is used
         // instead; on older versions the widget itself shows the title.
         if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            findViewById(R.id.woTitleBar).setVisibility(View.GONE);
            this.setTitle(getResources().getString(R.string.physical_inventory));
         } else {
            _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
            _woTitleBar.setTitle(getResources().getString(R.string.physical_inventory));
         }

         // Assigned again here on both paths, so _woTitleBar refers to the widget even when it is
         // hidden.
         _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
         mErrorMessage = (TextView) findViewById(R.id.tvPhysInvErrorMessage);
         mInvLocation = (TextView) findViewById(R.id.tvInvLocation);
         mPhysInventory = (TextView) findViewById(R.id.tvPhysInv);
         mWorkList = (TextView) findViewById(R.id.tvWorkList);
         mNotes = (TextView) findViewById(R.id.tvPhysInvNotes);
         mDateInventoried = (TextView) findViewById(R.id.tvDateInventoried);
         mDetailsList = (ListView) findViewById(R.id.lvDetailsList);

         Bundle b = getIntent().getExtras();

         // Without extras the id falls back to 0, and that value is what gets passed to the
         // loader.
         if (b != null)
            this.mPhysInvId = b.getLong("Id");
         else
            this.mPhysInvId = 0;

         // The record must be loaded before any view is filled, because every setText below and
         // the adapter read from it.
         mPhysicalInventory = PhysicalInventory.getPhysicalInventory(this, this.mPhysInvId);

         // The error banner appears only when the stored message is neither null nor empty.
         if (mPhysicalInventory.getErrorMsg() != null && !mPhysicalInventory.getErrorMsg().equals("")) {
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(mPhysicalInventory.getErrorMsg());
         } else {
            mErrorMessage.setVisibility(View.GONE);
         }

         mInvLocation.setText(mPhysicalInventory.getInvLocation());
         mPhysInventory.setText(mPhysicalInventory.getPhysInvCode());
         mWorkList.setText(mPhysicalInventory.getWorkListCode());
         mNotes.setText(mPhysicalInventory.getPhysInvNotes());

         android.text.format.DateFormat df = new android.text.format.DateFormat();

         // Formats the stored date with the device's long date format.
         mDateInventoried.setText(SQLiteUtils.toFormattedDate(mPhysicalInventory.getDateInventoried(), df.getLongDateFormat(this)));

         mDetailsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
               // The row id supplied by the adapter is forwarded as the detail's "Id".
               Intent intent = new Intent(PhysicalInventoryActivity.this, WorkListDetailActivity.class);
               intent.putExtra("Id", id);
               // IsSubmitted is true when the record already has the Queued status, telling the
               // detail screen the record has been submitted.
               intent.putExtra("IsSubmitted", mPhysicalInventory.getStatus() == Global.ICTransactionStatusType.Queued.index());
               startActivityForResult(intent, PhysicalInventoryActivity.DETAILS_ACTIVITY_CODE);
               overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
            }
         });

         this.mListAdapter = new WorkListDetailAdapter(this);
         this.mListAdapter.setDetailsList(this.mPhysicalInventory.getWorkListDetails());

         mDetailsList.setAdapter(this.mListAdapter);

         // The webservice version string defaults to empty. onPrepareOptionsMenu compares its
         // major number to decide whether signatures are offered.
         SecurePreferences s = new SecurePreferences(this);

         String sWSVersion = s.getString("WebserviceVersion", "");
         mWSVersion = new WebserviceVersion(sWSVersion);

      } catch (Exception ex) {
         // Any setup failure is shown in an alert instead of crashing the screen, but fields
         // assigned after the failure stay null.
         Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
            new IntentFilter("current_activity_intent_filter"));
   }

   @Override
   protected void onStop() {
      // Unregister while the activity is not visible.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
      super.onStop();
   }

   @Override
   public void onBackPressed() {
      // Closes with the slide-out animation that mirrors the slide-in used when this screen opens
      // child screens.
      finish();
      overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      try {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.physical_inv_menu, menu);
         return true;
      } catch (Exception ex) {
         Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
         return false;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      try {
         // Once the record is Queued, Submit is removed so it cannot be queued a second time from
         // the menu.
         if (this.mPhysicalInventory.getStatus() == Global.ICTransactionStatusType.Queued.index()) {
            menu.removeItem(R.id.submit);
         }

         // only allow signatures for webservice version 5.0 or greater
         if (this.mWSVersion.getMajor() < 5) {
            menu.removeItem(R.id.signatures);
         }
         return true;
      } catch (Exception ex) {
         Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
         return false;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      try {
         Intent intent;

         switch (item.getItemId()) {
            case R.id.delete:
               this.deletePhysicalInventory();
               break;
            case R.id.scan:
               // Scanning is offered only with a network connection; otherwise a no-connection
               // alert is shown and nothing is launched.
               if (Global.isConnectedToInternet(this))
               {
                  //Check if play services are available
                  boolean playServicesAvailable = Common.isPlayServicesAvailable(this);

                  // With Play Services the in-app BarcodeCaptureActivity scans with autofocus.
                  // Otherwise the ZXing app is targeted by package, and if it is not installed the
                  // launch throws ActivityNotFoundException, which the first catch handles.
                  if (playServicesAvailable)
                  {
                     intent = new Intent(this, BarcodeCaptureActivity.class);
                     intent.putExtra("AutoFocus", true);

                     startActivityForResult(intent, SCAN_ITEM_CODE);
                  }
                  else
                  {
                     intent = new Intent("com.google.zxing.client.android.SCAN");
                     intent.setPackage("com.google.zxing.client.android");
                     startActivityForResult(intent, SCAN_ITEM_CODE_APP);
                  }
               }
               else
               {
                  Common.getSimpleAlertDialog(PhysicalInventoryActivity.this,  getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
               }
               break;
            case R.id.submit:
               this.doSubmit();
               break;
            case R.id.signatures:
               intent = new Intent(this, PhysicalInventorySignatureListActivity.class);

               // Passes the record's own stored id under the "PhysicalInventory" key.
               intent.putExtra("PhysicalInventory", this.mPhysicalInventory.getId());
               startActivityForResult(intent, SIGNATURE_ACTIVITY_CODE);
               break;
         }
      } catch (ActivityNotFoundException anfe) {
         // Reached when the external scanner is missing: Yes opens its store page, and No only
         // dismisses the dialog.
         AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
         AlertDialog dialog = alertDialog.create();
         dialog.setTitle(getResources().getString(R.string.barcode_scanner));
         dialog.setMessage(getResources().getString(R.string.download_scanner));
         dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
               startActivity(intent);
            }
         });
         dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
         });
         dialog.show();
      } catch (Exception ex) {
         Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
      }

      // Returns true for every item, including unhandled ids and cases where an error alert was
      // shown.
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // The in-app scanner reports success with CommonStatusCodes.SUCCESS rather than RESULT_OK,
      // and it puts the result in the "Barcode" parcelable.
      if (requestCode == SCAN_ITEM_CODE) { //Requested from BarcodeCaptureActivity
         WorkListDetail matchedWorkListDetail = null;

         if (resultCode == CommonStatusCodes.SUCCESS) {
            if (intent != null) {

               Barcode barcode = intent.getParcelableExtra("Barcode");
               String Contents = barcode.rawValue;

               boolean doNotFind = true;

               //look for matching barcode and scan it
               for (WorkListDetail wld : mPhysicalInventory.getWorkListDetails()) {
                  for (WorkListDetailUPC wldu : wld.getUPCs()) {
                     if (wldu.getUPC().equals(Contents)) {
                        doNotFind = false;
                        matchedWorkListDetail = wld;
                        break;
                     }
                  }

                  if (!doNotFind)
                     break;
               }

               // When no detail matches, an alert is shown and no screen opens.
               if (doNotFind) {
                  Common.getSimpleAlertDialog(this, getResources().getString(R.string.item_type_not_found), getResources().getString(R.string.no_upc_any_item)).show();
                  return;
               }

               // matchedWorkListDetail is set whenever doNotFind is false, so this check passes
               // every time execution reaches it.
               if (matchedWorkListDetail != null) {
                  Intent newIntent = new Intent(this, WorkListDetailActivity.class);

                  newIntent.putExtra("Id", matchedWorkListDetail.getId());

                  newIntent.putExtra("IsSubmitted", this.mPhysicalInventory.getStatus() == Global.ICTransactionStatusType.Queued.index());
                  startActivityForResult(newIntent, DETAILS_ACTIVITY_CODE);
                  overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
               }
            }
         } else {
            // A failure that comes with data shows the status code's name; a failure without data
            // shows the alert with an empty message.
            if (intent != null) {
               Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error),  CommonStatusCodes.getStatusCodeString(resultCode)).show();
            }
            else {
               Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
            }
         }
      }
      else if (requestCode == SCAN_ITEM_CODE_APP) { //Requested from Zxing
         if (resultCode == Activity.RESULT_OK) {
            // ZXing returns the scanned text in "SCAN_RESULT", and it is matched against UPCs by
            // the same first-match search as the in-app scanner.
            String contents = intent.getStringExtra("SCAN_RESULT");

            WorkListDetail matchedWorkListDetail = null;

            boolean doNotFind = true;

            //look for matching barcode and scan it
            for (WorkListDetail wld : mPhysicalInventory.getWorkListDetails()) {
               for (WorkListDetailUPC wldu : wld.getUPCs()) {
                  if (wldu.getUPC().equals(contents)) {
                     doNotFind = false;
                     matchedWorkListDetail = wld;
                     break;
                  }
               }

               if (!doNotFind)
                  break;
            }

            if (doNotFind) {
               Common.getSimpleAlertDialog(this, getResources().getString(R.string.item_type_not_found), getResources().getString(R.string.no_upc_any_item)).show();
               return;
            }

            if (matchedWorkListDetail != null) {
               Intent newIntent = new Intent(this, WorkListDetailActivity.class);

               newIntent.putExtra("Id", matchedWorkListDetail.getId());

               newIntent.putExtra("IsSubmitted", this.mPhysicalInventory.getStatus() == Global.ICTransactionStatusType.Queued.index());
               startActivityForResult(newIntent, DETAILS_ACTIVITY_CODE);
               overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
            }
         }
         else
         {
            // A failed or cancelled ZXing scan with no returned intent shows nothing.
            if (intent != null)
            {
               Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error),"").show();
            }
         }
      } else if (requestCode == DETAILS_ACTIVITY_CODE) { //Requested from WorkListDetail
         if (resultCode == Activity.RESULT_OK) {
            try {
               //set a new guid since there was a change and refresh the model
               this.mPhysicalInventory = PhysicalInventory.getPhysicalInventory(this, this.mPhysInvId);
               this.mPhysicalInventory.setRandomGUID();
               this.mPhysicalInventory.setErrorMsg(null);
               this.mPhysicalInventory.write(this);

               mErrorMessage.setVisibility(View.GONE);
               mErrorMessage.setText(mPhysicalInventory.getErrorMsg());
            } catch (Exception ex) {
               Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
            }
         }
         // This runs outside the OK check, so the list is rebound from the current record even
         // when the detail screen was cancelled.
         this.mListAdapter.setDetailsList(this.mPhysicalInventory.getWorkListDetails());
      } else if (requestCode == SIGNATURE_ACTIVITY_CODE) { //Requested from PhysicalInventorySignatureList
         if (resultCode == Activity.RESULT_OK) {
            try {
               // Reloads the record so that signatures saved on the signature screen are visible
               // to the checks in doSubmit.
               this.mPhysicalInventory = PhysicalInventory.getPhysicalInventory(this, this.mPhysInvId);
            } catch (Exception ex) {
               Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
            }
         }
      }
   }

   /**
    * Counts required signatures that are missing and refuses to submit if any are missing.
    * Otherwise it queues the record and closes the screen.
    */
   private void doSubmit() {
      try {
         WorkOrderSetup setup = Global.WOSetup(this);

         int errors = 0;

         //Check for required signatures
         if (setup.getPhyInvSignatureRequired(WorkOrderSetup.SignerIdentity.Signer1) &&
               this.mPhysicalInventory.getSignature1() == null)
            errors++;

         if (setup.getPhyInvSignatureRequired(WorkOrderSetup.SignerIdentity.Signer2) &&
               this.mPhysicalInventory.getSignature2() == null)
            errors++;

         if (setup.getPhyInvSignatureRequired(WorkOrderSetup.SignerIdentity.Signer3) &&
               this.mPhysicalInventory.getSignature3() == null)
            errors++;

         if (errors > 0)
         {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.signatures_required)).show();
            return;
         }

         //Set the new guid and update the status
         this.mPhysicalInventory.setRandomGUID();
         this.mPhysicalInventory.setStatus(Global.ICTransactionStatusType.Queued.index());
         this.mPhysicalInventory.write(this);

         this.finish();
         this.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
      } catch (Exception ex) {
         // Uses getMessage here, unlike the other handlers, which show the full exception text.
         Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
      }
   }

   private void deletePhysicalInventory() {
      try {
         // Only a record with a positive id is deleted from storage. With id 0 the screen simply
         // closes.
         if (this.mPhysicalInventory.getId() > 0) {
            this.mPhysicalInventory.delete(this);
         }
         this.finish();
         this.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
      } catch (Exception ex) {
         Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
      }
   }
}
