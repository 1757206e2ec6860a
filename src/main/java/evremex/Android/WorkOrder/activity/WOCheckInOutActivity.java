/*
 * Shows a single work order check-out record (WOCheckInOut) so the user can set its work order
 * number and inventory location and see its transaction detail lines. onCreate takes the record
 * from saved state, from an "Id" intent extra, or writes a fresh one. A background task then loads
 * the inventory locations that saving checks against. A cursor loader lists detail rows whose
 * checkinoutid matches the record. Scans fill the work order field, or look up an item UPC through
 * a web service and open TransactionDetailActivity, after which the loader restarts. Submit marks
 * the record Queued and closes; edit and view modes switch which fields, clicks and menu items are
 * active.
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.ITDetailCursorAdapter;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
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

public class WOCheckInOutActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate, so a recreated activity
   * reloads the same stored record and returns to the same mode.
   */
  private final static String SAVED_STATE_ID = "ID";
  private final static String SAVED_STATE_EDIT = "EDITING";
  private final static String SAVED_STATE_ADD = "ADDED";

  /**
   * The same id is used by initLoader in onCreate and by restartLoader after the detail activity
   * returns, so both act on one loader.
   */
  private static final int LOADER_ID = 13;

  /**
   * Request codes that onActivityResult splits on: 1 and 2 come from BarcodeCaptureActivity with a
   * Barcode parcel, 4 and 5 from the external ZXing app with a SCAN_RESULT string, and 3 from
   * TransactionDetailActivity.
   */
  private final static int DETAILS_ACTIVITY_CODE = 3;
  private final static int SCAN_ITEM_CODE = 1;
  private final static int SCAN_WO_CODE = 2;
  private final static int SCAN_ITEM_CODE_APP = 4;
  private final static int SCAN_WO_CODE_APP = 5;

  private static final String LOG_TAG = "PurchaseOrderReceiveActivity";

  private TextView mErrorMessage;
  private TextView mWOLabel;
  private EditText mWO;
  private TextView mInvLocLabel;
  private EditText mInvLocationCode;
  private ListView mDetailsList;
  private ITDetailCursorAdapter mListAdapter;
  private LinearLayout mListBreak;
  private DecimalFormat decFormat;

  // Data
  private WOCheckInOut mWOCheckOutItem;
  /**
   * Filled on a background thread by InitializeMaterialListsTask and given to the location lookup
   * dialog.
   */
  private ArrayList<InventoryLocation> mLocationObjList;
  /**
   * Rebuilt from mLocationObjList once loading succeeds, and checked by saveWOCheckInOut. Until
   * then it is empty, so no location passes validation.
   */
  private ArrayList<String> mLocationCodeList = new ArrayList<>();

  // receives sync progress updates
  private BroadcastReceiver _receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle b = intent.getExtras();
      if (b != null && intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
        if (b.get("IsSyncing").equals("Yes")) {
          ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
        } else {
          ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
        }
        if (b.getBoolean("IsInvalidLogin")) {
          Common.getInvalidLoginAlertDialog(WOCheckInOutActivity.this).show();
        }
      }
    }
  };
  /**
   * Lets onPause unregister only after onResume actually registered, since unregistering a
   * receiver that is not registered throws IllegalArgumentException.
   */
  private boolean mIsRegistered;
  /**
   * Set by ItemTypeUPCTask.onPreExecute, so onDestroy can cancel the running lookup and dismiss
   * its progress dialog.
   */
  private ItemTypeUPCTask mUPCTask;

  /**
   * Registered with LocalBroadcastManager in onStart and removed in onStop, so it only receives
   * while the activity is visible.
   */
  private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

  /**
   * Row id of the check-out record. It is the key restored from saved state and reused to reload
   * the record after the detail activity returns.
   */
  private long mId;
  private boolean mEditing;
  private LinearLayout _llTransfer;
  private LinearLayout _svTransfer;
  /**
   * True from InitializeMaterialListsTask.onPreExecute until its onPostExecute; while set,
   * onOptionsItemSelected ignores every menu action.
   */
  private boolean _isInitializing;
  private WorkOrderTitleBarWidget _woTitleBar;
  /**
   * True only when onCreate created a brand new record; it stops the stored error and field values
   * from being copied into the form.
   */
  private boolean bAdd = false;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the id and flags are saved, not the record object; onCreate reloads the record from
    // storage with getWOCheckInOut.
    outState.putLong(SAVED_STATE_ID, mId);
    outState.putBoolean(SAVED_STATE_EDIT, mEditing);
    outState.putBoolean(SAVED_STATE_ADD, bAdd);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.wo_checkinout);

      // When BaseActivity's isReinitGlobal flag is set, the activity closes right after inflating
      // the layout, before any view or record is looked up.
      if (isReinitGlobal) {
        finish();
        return;
      }

      // From Honeycomb on, the custom title bar widget is hidden and the activity title is used;
      // older versions put the title in the widget instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        findViewById(R.id.woTitleBar).setVisibility(View.GONE);

        setTitle(getResources().getString(R.string.checkout));
      }
      else {
        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.checkout));
      }

      mErrorMessage = (TextView) findViewById(R.id.lblCheckInOutErrorMessage);
      mWOLabel = (TextView) findViewById(R.id.lblWO);
      mWO = (EditText) findViewById(R.id.txtWO);
      mInvLocLabel = (TextView) findViewById(R.id.lblInvLocation);
      mInvLocationCode = (EditText) findViewById(R.id.txtInvLocation);
      mDetailsList = (ListView) findViewById(R.id.lvDetailsList);

      _llTransfer = (LinearLayout) findViewById(R.id.llWOCheckInOutLoading);
      _svTransfer = (LinearLayout) findViewById(R.id.llWOCheckInOut);
      _woTitleBar = ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar));

      mListBreak = (LinearLayout) findViewById(R.id.llListBreak);

      decFormat = (DecimalFormat) NumberFormat.getNumberInstance();
      decFormat.setMaximumFractionDigits(4);

      Bundle b = getIntent().getExtras();

      // Three sources in order: saved state keeps its stored mode, an "Id" extra opens an existing
      // record in view mode, and no extras creates a new record in edit mode.
      if (savedInstanceState != null) {
        mId = savedInstanceState.getLong(SAVED_STATE_ID);
        mWOCheckOutItem = WOCheckInOut.getWOCheckInOut(WOCheckInOutActivity.this, mId);

        bAdd = savedInstanceState.getBoolean(SAVED_STATE_ADD);
        mEditing = savedInstanceState.getBoolean(SAVED_STATE_EDIT);
      } else if (b != null) {
        mId = b.getLong("Id");
        mWOCheckOutItem = WOCheckInOut.getWOCheckInOut(WOCheckInOutActivity.this, mId);

        bAdd = false;
        mEditing = false;
      } else {
        // A new record is written at once so it gets an id. Detail rows refer to that id through
        // the "CheckOutId" extra and the loader's checkinoutid selection.
        mWOCheckOutItem = new WOCheckInOut();
        mWOCheckOutItem.write(this);
        mId = mWOCheckOutItem.getId();

        bAdd = true;
        mEditing = true;
      }

      mErrorMessage.setVisibility(View.GONE);
      // For an existing record, a non-empty stored error message is shown and both fields are
      // filled from the record. A work order id of 0 appears as "0".
      if (!bAdd) {
        if (mWOCheckOutItem.getErrorMsg() != null && !mWOCheckOutItem.getErrorMsg().equals("")) {
          mErrorMessage.setVisibility(View.VISIBLE);
          mErrorMessage.setText(mWOCheckOutItem.getErrorMsg());
        }

        mWO.setText(Long.toString(mWOCheckOutItem.getWOId()));
        mInvLocationCode.setText(mWOCheckOutItem.getInvLocation());
      }

      // The mode is applied before the menu is built; setDisplayForMode also sets mEditing and
      // invalidates the options menu.
      setDisplayForMode(mEditing);

      // Initialize adapter
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        mListAdapter = new ITDetailCursorAdapter(this, null, 0);
      }
      else {
        mListAdapter = new ITDetailCursorAdapter(this, null);
      }
      mDetailsList.setAdapter(mListAdapter);
      getSupportLoaderManager().initLoader(LOADER_ID, null, WOCheckInOutActivity.this);

      // Locations load asynchronously; the loading layout covers the form until the task finishes.
      new InitializeMaterialListsTask().execute();
    } catch(Exception ex) {
      // Any failure during setup shows a dialog instead of crashing, and the activity stays open
      // with whatever was initialised.
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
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

  @Override
  public void onResume() {
    super.onResume();

    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
      registerReceiver(_receiver, filter);
      mIsRegistered = true;

      // Global.isSyncing sets the progress bar to the current sync state on resume, without
      // waiting for the next broadcast.
      if (Global.isSyncing) {
        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
      } else {
        ((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
      }
    } catch (Exception e) {
      Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
    }
  }

  @Override
  protected void onPause() {
    if (mIsRegistered) {
      unregisterReceiver(_receiver);
      mIsRegistered = false;
    }

    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (mUPCTask != null) {
      // cancel(true) means onPostExecute will not run, so the progress dialog is dismissed here to
      // keep it from outliving the activity.
      mUPCTask.cancel(true);
      mUPCTask._pd.dismiss();
      mUPCTask = null;
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    try {
      // Backing out of a record with no detail lines, work order id 0 and no location deletes it,
      // so an untouched new record does not stay stored. Errors are ignored and finally always
      // closes the screen.
      if (mWOCheckOutItem.getCheckInOutDetails().size() == 0 && mWOCheckOutItem.getWOId() == 0 && Common.isEmpty(mWOCheckOutItem.getInvLocation())) {
        mWOCheckOutItem.delete(WOCheckInOutActivity.this);
      }
    } catch (Exception ex) {
    } finally {
      finish();
      overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.checkout_menu, menu);

      // Edit mode keeps save and drops submit, edit, scan and new item; view mode drops only save.
      // Delete is kept in both, and setDisplayForMode rebuilds the menu through
      // invalidateOptionsMenu.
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
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
      return false;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try {
      // if still initializing return
      if (_isInitializing) {
        // Returns true so the tap is consumed without acting while locations are still loading.
        return true;
      }

      // Handle item selection
      switch (item.getItemId()) {
        case R.id.new_item:
          // checkWOCheckInOut only checks that both fields are non-empty text. The ItemTypes
          // choice reads the stored record's location, not the field text: a stored location gives
          // Lot, none gives NotInventoried.
          if (checkWOCheckInOut()) {
            Intent intent = new Intent(WOCheckInOutActivity.this, TransactionDetailActivity.class);
            intent.putExtra("CheckOutId", mWOCheckOutItem.getId());

            if (mWOCheckOutItem.getInvLocation() != null && !mWOCheckOutItem.getInvLocation().equals("")) {
              intent.putExtra("ItemTypes", Global.ItemTypeTrackingType.Lot.toString());
            } else {
              intent.putExtra("ItemTypes", Global.ItemTypeTrackingType.NotInventoried.toString());
            }

            intent.putExtra("DetailType", Global.TransactionDetailType.CheckOut.toString());
            startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
          } else {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.config_incomplete)).show();
          }
          return true;
        case R.id.submit:
          doSubmit();
          return true;
        case R.id.save:
          // A successful save switches to view mode; on failure saveWOCheckInOut has already shown
          // a dialog and the screen stays in edit mode.
          if (saveWOCheckInOut()) {
            setDisplayForMode(false);
          }
          return true;
        case R.id.edit:
          setDisplayForMode(true);
          return true;
        case R.id.delete:
          deleteWOCheckInOut();
          return true;
        case R.id.scan:
          // Item scanning needs both fields filled and a connection. With Play services it uses
          // BarcodeCaptureActivity (code 1); otherwise it sends the ZXing intent (code 4).
          if (checkWOCheckInOut()) {
            if (Global.isConnectedToInternet(this)) {
              if (Common.isPlayServicesAvailable(this)) {
                Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                startActivityForResult(intent, SCAN_ITEM_CODE);
              } else { // fall back to the ZXing scanner app if play services is not available
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // setPackage restricts the intent to that one app, so if it is not installed
                // startActivityForResult throws ActivityNotFoundException, which the handler below
                // turns into a download offer.
                intent.setPackage("com.google.zxing.client.android");
                startActivityForResult(intent, SCAN_ITEM_CODE_APP);
              }
            } else {
              Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
            }
          } else {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.config_incomplete)).show();
          }
          return true;
        default:
          return true;
      }
    } catch (ActivityNotFoundException e) {
      // display option to download app
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      // Yes opens the scanner's market page; No only closes the dialog.
      alertDialog.setTitle(getResources().getString(R.string.barcode_scanner));
      alertDialog.setMessage(getResources().getString(R.string.download_scanner));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Intent marketIntent = new Intent("android.intent.action.VIEW",
                  Uri.parse("market://details?id=com.google.zxing.client.android"));
              startActivity(marketIntent);
            }
          });
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
      alertDialog.show();
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
    }
    return true;
  }

  /**
   * Gives the record a new GUID, sets it to Queued, writes it and closes. It does not read or
   * check the form fields, so only values already stored are submitted.
   */
  private void doSubmit() {
    try {
      mWOCheckOutItem.setRandomGUID();
      mWOCheckOutItem.setStatus(Global.ICTransactionStatusType.Queued.index());

      mWOCheckOutItem.write(WOCheckInOutActivity.this);

      finish();
      overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
    }
  }

  /**
   * Checks run in order: both fields non-empty, then the location must be a loaded code, then the
   * work order must parse as a long. Only then are the values stored, the requested date set to
   * now and the error message cleared. Any failure shows a dialog and returns false.
   */
  private boolean saveWOCheckInOut() {
    try {
      // save the work order
      String wo = mWO.getText().toString().trim();
      String invLoc = mInvLocationCode.getText().toString().trim();

      if (wo.equals("") || invLoc.equals("")) {
        throw new Exception(getResources().getString(R.string.config_incomplete));
      }

      // An exact, case-sensitive match against the loaded codes: with codes ["MAIN"], typing
      // "main" fails with invalid_inv_loc.
      if (!mLocationCodeList.contains(invLoc)) {
        throw new Exception(getResources().getString(R.string.invalid_inv_loc));
      }

      mWOCheckOutItem.setRandomGUID();
      // Input such as "12a" makes Long.parseLong throw NumberFormatException, which the first
      // catch below shows as the invalid_quantity string.
      mWOCheckOutItem.setWOId(Long.parseLong(wo));
      mWOCheckOutItem.setInvLocation(invLoc);
      Calendar cal2 = Calendar.getInstance();
      // Calendar.getInstance().getTime().getTime() is the current time in epoch milliseconds.
      mWOCheckOutItem.setDateRequested(cal2.getTime().getTime());
      mWOCheckOutItem.setErrorMsg(null);
      mWOCheckOutItem.write(WOCheckInOutActivity.this);

      return true;
    } catch (NumberFormatException nfe) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.invalid_quantity)).show();
      return false;
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
      return false;
    }
  }

  /**
   * true means edit mode: the labels become clickable and underlined, both fields are enabled, and
   * detail rows cannot be opened. false reverses each of these and attaches mDetailItemClick.
   */
  private void setDisplayForMode(boolean mode) {
    if (mode) {
      mWOLabel.setClickable(true);
      // OR adds the underline flag and AND with its complement removes it; either way the label's
      // other paint flags are kept.
      mWOLabel.setPaintFlags(mWOLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

      mInvLocLabel.setClickable(true);
      mInvLocLabel.setPaintFlags(mInvLocLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

      mDetailsList.setOnItemClickListener(null);

      mWO.setEnabled(true);
      mInvLocationCode.setEnabled(true);
    } else {
      mWOLabel.setClickable(false);
      mWOLabel.setPaintFlags(mWOLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

      mInvLocLabel.setClickable(false);
      mInvLocLabel.setPaintFlags(mInvLocLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

      mDetailsList.setOnItemClickListener(mDetailItemClick);

      mWO.setEnabled(false);
      mInvLocationCode.setEnabled(false);
    }

    mEditing = mode;

    ActivityCompat.invalidateOptionsMenu(WOCheckInOutActivity.this);
  }

  private void deleteWOCheckInOut() {
    try {
      // A record that has no positive id was never stored, so there is nothing to delete; the
      // screen closes either way.
      if (mWOCheckOutItem.getId() > 0) {
        mWOCheckOutItem.delete(WOCheckInOutActivity.this);
      }

      finish();
      overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
    }
  }

  /**
   * Only emptiness after trimming is checked; location validity and numeric parsing are left to
   * saveWOCheckInOut.
   */
  private boolean checkWOCheckInOut() {
    try {
      String wo = mWO.getText().toString().trim();
      String invLoc = mInvLocationCode.getText().toString().trim();

      if (wo.equals("") || invLoc.equals("")) {
        return false;
      }
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
      return false;
    }

    return true;
  }

  /**
   * Opens a lookup dialog over the loaded locations. Picking one only writes its value into the
   * location field; it is stored when the user saves.
   */
  public void gotoInvLocationLookupList(View view) {
    try {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      LookupDialogFragment dialogFrag = LookupDialogFragment.newInstance(R.string.location_title);

      dialogFrag.setAdapter(new LookupAdapter<InventoryLocation>(WOCheckInOutActivity.this, mLocationObjList, LookupAdapter.ValueType.One, false));
      dialogFrag.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
        public void selectItem(BaseLookupItem item) {
          mInvLocationCode.setText(item.getValue());
        }
      });
      dialogFrag.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), ex.toString()).show();
    }
  }

  /**
   * Same scanner choice as the item scan, but with codes 2 and 5. It does not require the fields
   * to be filled first.
   */
  public void gotoScanWO(View view) {
    try {
      // setup scanner for work order
      if (Global.isConnectedToInternet(this)) {
        if (Common.isPlayServicesAvailable(this)) {
          Intent intent = new Intent(this, BarcodeCaptureActivity.class);
          intent.putExtra("AutoFocus", true);
          startActivityForResult(intent, SCAN_WO_CODE);
        } else { // fall back to the ZXing scanner app if play services is not available
          Intent intent = new Intent("com.google.zxing.client.android.SCAN");
          intent.setPackage("com.google.zxing.client.android");
          startActivityForResult(intent, SCAN_WO_CODE_APP);
        }
      } else {
        Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
      }
    } catch (ActivityNotFoundException anfe) {
      // display option to download app
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(getResources().getString(R.string.barcode_scanner));
      alertDialog.setMessage(getResources().getString(R.string.download_scanner));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Intent marketIntent = new Intent("android.intent.action.VIEW",
                  Uri.parse("market://details?id=com.google.zxing.client.android"));
              startActivity(marketIntent);
            }
          });
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
      alertDialog.show();
    } catch (Exception ex) {
      Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Barcodes from BarcodeCaptureActivity are accepted only when the result code equals
    // CommonStatusCodes.SUCCESS. The work order path keeps the text after a two-letter prefix:
    // "WO1234" or "wo1234" gives "1234", while "Wo1234" is rejected.
    if (requestCode == SCAN_ITEM_CODE || requestCode == SCAN_WO_CODE) {
      if (resultCode == CommonStatusCodes.SUCCESS) {
        if (data != null) {
          Barcode barcode = data.getParcelableExtra("Barcode");

          if (requestCode == SCAN_WO_CODE) {
            if (barcode.rawValue.startsWith("WO") || barcode.rawValue.startsWith("wo")) {
              mWO.setText(barcode.rawValue.substring(2));
            } else {
              Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), getResources().getString(R.string.invalid_wo_barcode)).show();
            }
          } else {
            // An item barcode's raw value is looked up as a UPC. On success the lookup task opens
            // the detail screen itself.
            new ItemTypeUPCTask(barcode.rawValue).execute();
          }
        }
      } else {
        if (data != null) {
          // On a non-success result with data, the dialog shows the status string for that code;
          // without data it shows an empty message.
          Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
        } else {
          Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
        }
      }
    } else if (requestCode == SCAN_ITEM_CODE_APP || requestCode == SCAN_WO_CODE_APP) {
      if (resultCode == RESULT_OK) {
        // The ZXing app returns the scanned text in the SCAN_RESULT extra.
        String result = data.getStringExtra("SCAN_RESULT");

        if (requestCode == SCAN_WO_CODE_APP) {
          if (result.startsWith("WO") || result.startsWith("wo")) {
            mWO.setText(result.substring(2));
          } else {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), getResources().getString(R.string.invalid_wo_barcode)).show();
          }
        } else {
          new ItemTypeUPCTask(result).execute();
        }
      } else if (data != null) {
        Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
      }
    } else if (requestCode == DETAILS_ACTIVITY_CODE) {
      // On OK the record is read again from storage, so the in-memory object matches what is
      // stored. Its error message is then cleared, written back and hidden.
      if (resultCode == RESULT_OK) {
        try {
          // retrieve checkout item
          mWOCheckOutItem = WOCheckInOut.getWOCheckInOut(WOCheckInOutActivity.this, mId);

          // clear error message
          mWOCheckOutItem.setRandomGUID();
          mWOCheckOutItem.setErrorMsg(null);
          mWOCheckOutItem.write(WOCheckInOutActivity.this);

          mErrorMessage.setVisibility(View.GONE);
          mErrorMessage.setText(mWOCheckOutItem.getErrorMsg());
        } catch (Exception e) {
          Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
        }
      }
      // The loader restarts whatever the result code, so the detail list always requeries after
      // returning from a detail screen.
      getSupportLoaderManager().restartLoader(LOADER_ID, null, WOCheckInOutActivity.this);
    }
  }

  // initialize material lists
  private class InitializeMaterialListsTask extends AsyncTask<Void, String, String> {

    /**
     * Hides the form, shows the loading layout and blocks menu actions until onPostExecute
     * reverses all three.
     */
    @Override
    protected void onPreExecute() {
      _svTransfer.setVisibility(View.GONE);
      _llTransfer.setVisibility(View.VISIBLE);
      _isInitializing = true;
    }

    @Override
    protected String doInBackground(Void... params) {
      // Returns the exception message on failure and "" on success; onPostExecute branches on that
      // string.
      try {
        mLocationObjList = Global.WOSetup(WOCheckInOutActivity.this).getInventoryLocations();
      } catch (Exception ex) {
        return ex.getMessage();
      }

      return "";
    }

    @Override
    protected void onPostExecute(String errMsg) {
      _llTransfer.setVisibility(View.GONE);
      _svTransfer.setVisibility(View.VISIBLE);
      _isInitializing = false;

      try {
        // Only on success is the code list rebuilt. Before Honeycomb, the title bar button is also
        // shown and wired to saveWOCheckInOut, ignoring its result, so the mode does not change
        // from there.
        if (!errMsg.equals("")) {
          Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), errMsg).show();
        } else {
          mLocationCodeList = new ArrayList<String>();

          for (int i = 0; i < mLocationObjList.size(); i++) {
            mLocationCodeList.add(mLocationObjList.get(i).getCode());
          }

          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            _woTitleBar.showButton();
            _woTitleBar.setButtonOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                saveWOCheckInOut();
              }
            });
          }
        }
      } catch (Exception e) {
        Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), e.toString()).show();
      }
    }
  }

  /* listeners */
  private ListView.OnItemClickListener mDetailItemClick = new ListView.OnItemClickListener() {
    // Attached only in view mode. It opens an existing detail line, passing the list row id as
    // "Id", with ItemTypes chosen from the stored location as in the new item path.
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      Intent intent = new Intent(WOCheckInOutActivity.this, TransactionDetailActivity.class);
      intent.putExtra("Id", id);
      intent.putExtra("DetailType", Global.TransactionDetailType.CheckOut.toString());

      if (mWOCheckOutItem != null) {
        if (mWOCheckOutItem.getInvLocation() != null && !mWOCheckOutItem.getInvLocation().equals("")) {
          intent.putExtra("ItemTypes", Global.ItemTypeTrackingType.Lot.toString());
        } else {
          intent.putExtra("ItemTypes", Global.ItemTypeTrackingType.NotInventoried.toString());
        }
      }

      startActivityForResult(intent, DETAILS_ACTIVITY_CODE);

      overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
    }
  };

  /**
   * onPreExecute registers the task in mUPCTask and shows a non-cancelable progress dialog.
   * doInBackground asks WorkOrderItemTypeUPCWS about the UPC, turning any exception into an
   * ApplicationError result. onPostExecute dismisses the dialog and branches on the error code.
   */
  private class ItemTypeUPCTask extends AsyncTask<Void, String, ResponseResult> {
    /**
     * Created along with the task so onDestroy can dismiss it through mUPCTask even while the
     * request is still running.
     */
    private final ProgressDialog _pd = new ProgressDialog(WOCheckInOutActivity.this);
    String _upc;
    WorkOrderItemTypeUPCWS _ws;

    public ItemTypeUPCTask(String upc) {
      _upc = upc;
    }

    @Override
    protected void onPreExecute() {
      mUPCTask = this;
      _pd.setMessage(WOCheckInOutActivity.this.getResources().getString(R.string.retrieve_item_type));
      _pd.setCancelable(false);
      _pd.show();
    }

    @Override
    protected ResponseResult doInBackground(Void... arg0) {
      ResponseResult uoResult = null;

      try {
        _ws = new WorkOrderItemTypeUPCWS(WOCheckInOutActivity.this, _upc);
        uoResult = _ws.SendWebServiceRequest();
      } catch (Exception e) {
        // _ws is cleared here. Later, only the UpdateError and Ok branches read _ws.
        _ws = null;
        uoResult = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), e.getMessage());
      }

      return uoResult;
    }

    @Override
    protected void onPostExecute(final ResponseResult result) {
      try {
        if (_pd.isShowing()) {
          _pd.dismiss();
        }

        // Branches in order: login error, certificate error, update error, any other non-Ok code
        // with the result message, and finally Ok.
        if (result.getErrCode() == ResponseErrorCodeEnum.LoginError.index()) {
          Common.getInvalidLoginAlertDialog(WOCheckInOutActivity.this).show();
        } else if (result.getErrCode() == ResponseErrorCodeEnum.CertificateError.index()) {
          Common.getInvalidCertificateAlertDialog(WOCheckInOutActivity.this, new Common.OnInvalidCertificateAcceptance() {
            @Override
            public void accepted() {
              // A new task instance is needed because an AsyncTask can execute only once; it
              // retries the same UPC after the certificate is accepted.
              new ItemTypeUPCTask(_upc).execute();
            }
          }).show();
        } else if (result.getErrCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          // check web service version
          SecurePreferences sp = new SecurePreferences(WOCheckInOutActivity.this);
          String prefv = sp.getString("WebserviceVersion", "");
          WebserviceVersion v = new WebserviceVersion(prefv);

          // A stored version with major 3 and minor 1, or any major below 3, gets the web
          // service's error message. Major 3 with minor 2 or above, or a major above 3, moves on
          // to the setup checks.
          if (v.getMajor() < 3 || (v.getMajor() == 3 && v.getMinor() < 2)) {
            Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage()).show();
          } else if (!Global.WOSetup(WOCheckInOutActivity.this).ItemTypeSave() || !Global.WOSetup(WOCheckInOutActivity.this).IsICFAUser()){
            Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage()).show();
          } else {
            AlertDialog alertDialog = new AlertDialog.Builder(WOCheckInOutActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.item_type_not_found));
            alertDialog.setMessage(getResources().getString(R.string.add_upc_item, _upc));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // ItemTypeAddUPCActivity is started without a result code, so nothing here is
                // refreshed when it returns.
                Intent intent = new Intent(WOCheckInOutActivity.this, ItemTypeAddUPCActivity.class);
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
        } else if (result.getErrCode() != ResponseErrorCodeEnum.Ok.index()) {
          Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getString(R.string.error), result.getMessage()).show();
        } else {
          // Ok opens a new detail line for this record, prefilled with the scanned UPC and the
          // item type code and description from the service. Its result comes back under
          // DETAILS_ACTIVITY_CODE.
          Intent intent = new Intent(WOCheckInOutActivity.this, TransactionDetailActivity.class);
          intent.putExtra("CheckOutId", mWOCheckOutItem.getId());

          if (mWOCheckOutItem != null) {
            if (mWOCheckOutItem.getInvLocation() != null && !mWOCheckOutItem.getInvLocation().equals("")) {
              intent.putExtra("ItemTypes", Global.ItemTypeTrackingType.Lot.toString());
            } else {
              intent.putExtra("ItemTypes", Global.ItemTypeTrackingType.NotInventoried.toString());
            }
          }

          intent.putExtra("DetailType", Global.TransactionDetailType.CheckOut.toString());
          intent.putExtra("UPC", _upc);
          intent.putExtra("ItemTypeCode", _ws.getItemTypeCode());
          intent.putExtra("ItemTypeDesc", _ws.getDescription());
          startActivityForResult(intent, DETAILS_ACTIVITY_CODE);

          overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
        }
      } catch (Exception ex) {
        Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getString(R.string.error), ex.getMessage()).show();
      }
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The selection is built from the record id, e.g. id 42 gives "checkinoutid = 42", so only
    // this record's detail rows are listed.
    return new CursorLoader(this,
        MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, TransactionDetail.Projection,
        "checkinoutid = " + mWOCheckOutItem.getId(), null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // The break between the form and the list is shown only when at least one detail row exists.
    if (data != null && data.getCount() > 0) {
      mListBreak.setVisibility(View.VISIBLE);
    } else {
      mListBreak.setVisibility(View.GONE);
    }

    // Honeycomb and later swap the new cursor into the existing adapter; older versions build a
    // new adapter around the cursor each time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mListAdapter.swapCursor(data);
    }
    else {
      try {
        mListAdapter = new ITDetailCursorAdapter(WOCheckInOutActivity.this, data);
        mDetailsList.setAdapter(mListAdapter);
      } catch (Exception e) {
        Log.e("evremex.Android.WorkOrder", "Error", e);
        Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // On reset the adapter drops its cursor, so the list no longer uses the cursor the loader is
    // releasing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mListAdapter.swapCursor(null);
    }
    else {
      try {
        mListAdapter = new ITDetailCursorAdapter(WOCheckInOutActivity.this, null);
        mDetailsList.setAdapter(mListAdapter);
      } catch (Exception e) {
        Log.e("evremex.Android.WorkOrder", "Error", e);
        Common.getSimpleAlertDialog(WOCheckInOutActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
      }
    }
  }
}
