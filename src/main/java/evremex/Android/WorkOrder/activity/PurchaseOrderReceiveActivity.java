/*
 * Runs the screen that creates, edits, submits or deletes one locally stored purchase-order
 * receive record and lists its received item lines. onCreate restores a record by id, opens one
 * passed by id, or writes a blank one to get an id. It then starts a cursor loader for detail rows
 * matching that id and a background task that loads inventory locations; menu actions are ignored
 * until that task ends. Saving checks the PO number and location against the loaded codes. A
 * scanned PO barcode fills the PO field; a scanned item barcode is looked up by UPC through a web
 * service, and a match opens the detail screen prefilled.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.ITDetailCursorAdapter;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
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

public class PurchaseOrderReceiveActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String LOG_TAG = "evremex.Android.WorkOrder.activity.PurchaseOrderReceiveActivity";
	/**
	 * Request codes 1 and 2 come back from the in-app camera scanner with a Barcode parcelable; 4
	 * and 5 come from the external zxing app with a SCAN_RESULT string; 3 comes from the
	 * transaction detail screen. onActivityResult branches on these values, so they must stay
	 * distinct.
	 */
	private static final int SCAN_ITEM_CODE = 1;
	private static final int SCAN_PO_CODE = 2;
	private static final int DETAILS_ACTIVITY_CODE = 3;
	private static final int SCAN_ITEM_CODE_APP = 4;
	private static final int SCAN_PO_CODE_APP = 5;

	/**
	 * Identifies the detail-row cursor loader; initLoader and restartLoader both use it, so both
	 * act on the same loader.
	 */
	private static final int LOADER_ID = 13;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_STATE_ID = "ID";
	private static final String SAVED_STATE_ADD = "ADDED";
	private static final String SAVED_STATE_EDIT = "EDITING";
	private WorkOrderTitleBarWidget _woTitleBar;
	private LinearLayout _svTransfer;
	private LinearLayout _llTransfer;
	/**
	 * True while InitializeMaterialListsTask is running; onOptionsItemSelected ignores every menu
	 * item while it is set.
	 */
	private boolean _isInitializing;

	/**
	 * The receive record being shown; it is reloaded from the store by mId after restore and after
	 * the detail screen returns OK.
	 */
	private POReceive mPOReceiveItem;
	private ITDetailCursorAdapter mListAdapter;
	/**
	 * True when the PO and location fields are editable; onCreateOptionsMenu reads it to decide
	 * which menu items remain.
	 */
	private boolean mEditing;
	private long mId;
	/**
	 * True when the record was created empty by this screen, in which case onCreate does not copy
	 * its fields into the views.
	 */
	private boolean bAdd = false;
	
	private TextView mErrorMessage;
	private TextView mPOLabel;
	private EditText mPO;
	private TextView mInvLocLabel;
	private EditText mInvLocationCode;
	private ListView mDetailsList;
	private LinearLayout mListBreak;
	/**
	 * Codes taken from mLocationObjList once the loading task succeeds; it stays null until then,
	 * and savePOReceive rejects any location while it is null.
	 */
	private ArrayList<String> mLocationCodeList;
	private ArrayList<InventoryLocation> mLocationObjList;
	private boolean mIsRegistered;
	/**
	 * The most recently started UPC lookup, set in its onPreExecute; onDestroy cancels it and
	 * dismisses its progress dialog.
	 */
	private ItemTypeUPCTask mUPCTask;
	private DecimalFormat decFormat;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the id is saved; onCreate reloads the full record from the store using it.
		outState.putLong(SAVED_STATE_ID, mId);
		outState.putBoolean(SAVED_STATE_EDIT, mEditing);
		outState.putBoolean(SAVED_STATE_ADD, bAdd);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is shown in an alert with e.toString(), and the activity
		// stays open with whatever was set up before the failure.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.po_receive);
			// finish() does not end onCreate, so it returns here.
			if (isReinitGlobal) {
				finish();
				return;
			}

			// On API 11 and later the platform title bar shows the title and the custom widget is
			// hidden; older versions put the title on the widget.
			if (Build.VERSION.SDK_INT >= 11) {
				this.findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.receive));
			} else
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.receive));
			
			mErrorMessage = (TextView) findViewById(R.id.lblReceiveErrorMessage);
			mPOLabel = (TextView)findViewById(R.id.lblPO);
			mPO = (EditText)findViewById(R.id.txtPO);
			mInvLocLabel = (TextView)findViewById(R.id.lblInvLocation);
			mInvLocationCode = (EditText)findViewById(R.id.txtInvLocation);
			mDetailsList = (ListView)findViewById(R.id.lvDetailsList);
			_llTransfer = (LinearLayout) findViewById(R.id.llPOReceiveLoading);
			_svTransfer = (LinearLayout) findViewById(R.id.llPOReceive);
			_woTitleBar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
			mListBreak = (LinearLayout) findViewById(R.id.llListBreak);
			decFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
			decFormat.setMaximumFractionDigits(4);
			
			Bundle extras = getIntent().getExtras();
			// Saved state wins over intent extras. With neither, a blank record is written at once
			// so it gets a store id, which the detail loader and the detail screen both need.
			if (savedInstanceState != null) {
				this.mId = savedInstanceState.getLong(SAVED_STATE_ID);
				this.mPOReceiveItem = POReceive.getPOReceive(this, mId);
				this.bAdd = savedInstanceState.getBoolean(SAVED_STATE_ADD);
				this.mEditing = savedInstanceState.getBoolean(SAVED_STATE_EDIT);
			} else if (extras != null) {
				this.mId = extras.getLong("Id");
				this.mPOReceiveItem = POReceive.getPOReceive(this, mId);
				this.bAdd = false;
				this.mEditing = false;
			} else {
				this.mPOReceiveItem = new POReceive();
				this.mPOReceiveItem.write(this);
				this.mId = this.mPOReceiveItem.getId();
				this.bAdd = true;
				this.mEditing = true;
			}
			
			mErrorMessage.setVisibility(View.GONE);
			// An existing record shows its stored error message only when it is non-empty, and its
			// PO id and location fill the fields.
			if (!this.bAdd) {
				if (mPOReceiveItem.getErrorMsg() != null && !mPOReceiveItem.getErrorMsg().equals("")) {
					mErrorMessage.setVisibility(View.VISIBLE);
		    		mErrorMessage.setText(mPOReceiveItem.getErrorMsg());
				}
				
				// A record that has no PO yet shows its PO id as "0".
				mPO.setText(Long.toString(mPOReceiveItem.getPOId()));
				mInvLocationCode.setText(mPOReceiveItem.getInvLocation());
			}
			
			// This also invalidates the options menu, so the menu is built to match the starting
			// mode.
			setDisplayForMode(mEditing);
			// The adapter starts with no cursor; onLoadFinished supplies the rows once the loader
			// delivers them.
			if (Build.VERSION.SDK_INT >= 11)
				mListAdapter = new ITDetailCursorAdapter(this, null, 0);
			else
				mListAdapter = new ITDetailCursorAdapter(this, null);
			mDetailsList.setAdapter(mListAdapter);
			// onCreateLoader reads mPOReceiveItem, so the record must already be assigned before
			// this call.
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
			new InitializeMaterialListsTask().execute();
		} catch (Exception e) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			ad.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so this local receiver is only active while
		// the screen is visible.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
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
			// The progress receiver is registered in onResume; mIsRegistered lets onPause
			// unregister it only when registration succeeded.
			IntentFilter filter = new IntentFilter();
			filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
			registerReceiver(_receiver, filter);
			mIsRegistered = true;
			// Sets the progress bar from the current sync flag, since updates broadcast while the
			// screen was paused were not received.
			if (Global.isSyncing)
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
			else
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
		} catch (Exception e) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
			ad.show();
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
		// Stops a pending UPC lookup so its progress dialog, which belongs to this activity's
		// window, is not left showing after the activity is gone.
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
			// The record is discarded only when it is completely blank: no detail lines, PO id 0
			// and an empty location, for example when New was opened and left at once. Errors here
			// are ignored, and the screen always closes.
			if (mPOReceiveItem.getReceiveDetails().size() == 0 && mPOReceiveItem.getPOId() == 0 && Common.isEmpty(mPOReceiveItem.getInvLocation()))
				mPOReceiveItem.delete(this);
		} catch (Exception e) {
		} finally {
			finish();
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.receive_menu, menu);
			// In edit mode only save and delete are left; in view mode only save is removed.
			// Delete is not removed in either mode.
			if (mEditing) {
				menu.removeItem(R.id.submit);
				menu.removeItem(R.id.edit);
				menu.removeItem(R.id.scan);
				menu.removeItem(R.id.new_item);
			} else
				menu.removeItem(R.id.save);
		} catch (Exception e) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			ad.show();
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		try {
			// While locations are still loading, the selection is consumed and nothing happens.
			if (_isInitializing)
				return true;

			switch (item.getItemId()) {
			case R.id.save:
				// A failed save shows its own alert and leaves the screen in edit mode.
				if (savePOReceive())
					setDisplayForMode(false);
				break;
			case R.id.submit:
				doSubmit();
				break;
			case R.id.edit:
				setDisplayForMode(true);
				break;
			case R.id.delete:
				deletePOReceive();
				break;
			case R.id.scan:
				// Item scanning needs both header fields filled and a connection, because the
				// scanned UPC is looked up through a web service. The in-app camera scanner is
				// used when Play Services is available; otherwise the zxing app is targeted by
				// package.
				if (checkPOReceive()) {
					if (Global.isConnectedToInternet(this)) {
						if (Common.isPlayServicesAvailable(this)) {
							// launch barcode activity.
							intent = new Intent(this, BarcodeCaptureActivity.class);
							intent.putExtra("AutoFocus", true);
							startActivityForResult(intent, SCAN_ITEM_CODE);
						} else {
							// launch zxing activity.
							intent = new Intent("com.google.zxing.client.android.SCAN");
							intent.setPackage("com.google.zxing.client.android");
							startActivityForResult(intent, SCAN_ITEM_CODE_APP);
						}
					} else {
						AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection));
						ad.show();
					}
				} else {
					AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.config_incomplete));
					ad.show();
				}
				break;
			case R.id.new_item:
				if (checkPOReceive()) {
					intent = new Intent(this, TransactionDetailActivity.class);
					intent.putExtra("ReceiveId", mPOReceiveItem.getId());
					intent.putExtra("DetailType", Global.TransactionDetailType.Receive.toString());
					startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
				} else {
					AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.config_incomplete));
					ad.show();
				}
				break;
			}
		} catch (ActivityNotFoundException anfe) {
			AlertDialog downloadDialog = new AlertDialog.Builder(this).create();
	        downloadDialog.setTitle(getResources().getString(R.string.barcode_scanner));
	        downloadDialog.setMessage(getResources().getString(R.string.download_scanner));
	        downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
	                startActivity(intent);
	            }
	        });
	        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	            }
	        });
	        downloadDialog.show();			
		} catch (Exception e) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			ad.show();
		}
		return true;
	}

	private void doSubmit() {		
		try {
			// A fresh GUID and the Queued status are written together, and the screen closes. No
			// field validation happens here, and submit is only offered in view mode.
			mPOReceiveItem.setRandomGUID();
			mPOReceiveItem.setStatus(Global.ICTransactionStatusType.Queued.index());
			mPOReceiveItem.write(this);
			finish();
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		} catch (Exception ex) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			ad.show();
		}
	}

	/**
	 * Checks run in this order. An empty PO or location gives config_incomplete. A location not
	 * among the loaded codes gives invalid_inv_loc. A PO that is not a whole number, such as
	 * "12A", makes parseLong throw and shows the invalid_quantity message.
	 */
	private boolean savePOReceive() {
		String po, invloc;
		try {
			po = mPO.getText().toString().trim();
			invloc = mInvLocationCode.getText().toString().trim();

			if (po.equals("") || invloc.equals(""))
				throw new Exception(getResources().getString(R.string.config_incomplete));
			if (mLocationCodeList == null || !mLocationCodeList.contains(invloc))
				throw new Exception(getResources().getString(R.string.invalid_inv_loc));
			mPOReceiveItem.setRandomGUID();
			mPOReceiveItem.setPOId(Long.parseLong(po));
			mPOReceiveItem.setInvLocation(invloc);
			// getTime().getTime() gives epoch milliseconds, which do not depend on the calendar's
			// time zone, so the received date is the current instant.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
			mPOReceiveItem.setDateReceived(cal.getTime().getTime());
			// The old error message is cleared because the record has just been changed.
			mPOReceiveItem.setErrorMsg(null);
			mPOReceiveItem.write(this);
			return true;
		} catch (NumberFormatException e) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.invalid_quantity));
			ad.show();
		} catch (Exception ex) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			ad.show();
		}
		return false;
	}

	/**
	 * In edit mode the two header labels are made clickable and underlined, and list taps are
	 * turned off so lines cannot be opened while the header is unsaved. View mode reverses each of
	 * these.
	 */
	private void setDisplayForMode(boolean enableEdit) {
		if (enableEdit) {
			mPOLabel.setClickable(true);
			mPOLabel.setPaintFlags(mPOLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			mInvLocLabel.setClickable(true);
			mInvLocLabel.setPaintFlags(mInvLocLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			mDetailsList.setOnItemClickListener(null);
			mPO.setEnabled(true);
			mInvLocationCode.setEnabled(true);
		} else {
			mPOLabel.setClickable(false);
			mPOLabel.setPaintFlags(mPOLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			mInvLocLabel.setClickable(false);
			mInvLocLabel.setPaintFlags(mInvLocLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			mDetailsList.setOnItemClickListener(mDetailItemClick);
			mPO.setEnabled(false);
			mInvLocationCode.setEnabled(false);
		}
		mEditing = enableEdit;
		// Forces onCreateOptionsMenu to run again so the menu matches the new mEditing value.
		ActivityCompat.invalidateOptionsMenu(this);
	}

	/**
	 * Opens the tapped detail row by its cursor row id; the result returns through
	 * DETAILS_ACTIVITY_CODE, which reloads the record and the list.
	 */
	private AdapterView.OnItemClickListener mDetailItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(PurchaseOrderReceiveActivity.this, TransactionDetailActivity.class);
			intent.putExtra("Id", id);
			intent.putExtra("DetailType", Global.TransactionDetailType.Receive.toString());
			startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
		}
	};

	/**
	 * Only a record that has been written, meaning its id is above 0, is deleted; the screen
	 * closes either way.
	 */
	private void deletePOReceive() {
		try {
			if (mPOReceiveItem.getId() > 0)
				mPOReceiveItem.delete(this);
			finish();
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		} catch (Exception ex) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			ad.show();
		}
		return;
	}

	/**
	 * Returns true when both fields hold non-blank text. It does not check that the PO is numeric
	 * or that the location exists; savePOReceive checks those.
	 */
	private boolean checkPOReceive() {
		String po, invloc;
		try {
			po = mPO.getText().toString().trim();
			invloc = mInvLocationCode.getText().toString().trim();

			if (po.equals("") || invloc.equals(""))
				return false;
			else
				return true;
		} catch (Exception ex) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			ad.show();
			return false;
		}
	}

	/**
	 * Hides the form behind a loading panel and sets _isInitializing. The location list is fetched
	 * off the main thread, and the form is restored afterward. The result is an empty string on
	 * success or an error message.
	 */
	private class InitializeMaterialListsTask extends
			AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			_svTransfer.setVisibility(View.GONE);
			_llTransfer.setVisibility(View.VISIBLE);
			_isInitializing = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			String errmsg = "";
			try {
				mLocationObjList = Global.WOSetup(PurchaseOrderReceiveActivity.this).getInventoryLocations();
			} catch (Exception e) {
				errmsg = e.getMessage();
			}
			return errmsg;
		}

		@Override
		protected void onPostExecute(String errmsg) {
			// The form is restored and the flag cleared before the error check, so after a failed
			// load the screen is usable but mLocationCodeList stays null and every save is
			// rejected.
			_llTransfer.setVisibility(View.GONE);
			_svTransfer.setVisibility(View.VISIBLE);
			_isInitializing = false;
			try {
				if (!errmsg.equals("")) {
					AlertDialog ad = Common.getSimpleAlertDialog(
							PurchaseOrderReceiveActivity.this, getResources()
									.getString(R.string.error), errmsg);
					ad.show();
					return;
				}

				mLocationCodeList = new ArrayList<String>();
				for (int i = 0; i < mLocationObjList.size(); i++) 
					mLocationCodeList.add(mLocationObjList.get(i).getCode());
				
				// Before API 11 there is no action bar menu, so the title bar button acts as the
				// save control.
				if (Build.VERSION.SDK_INT < 11) {
					_woTitleBar.showButton();
					_woTitleBar.setButtonOnClickListener(onSave);

				}
				
			} catch (Exception ex) {
				AlertDialog ad = Common.getSimpleAlertDialog(PurchaseOrderReceiveActivity.this, getResources().getString(R.string.error), ex
						.toString());
				ad.show();
			}
		}
	}

	/**
	 * Shows the loaded locations in a lookup dialog; the chosen item's value is written into the
	 * location field, and savePOReceive checks it against the codes later.
	 */
	public void gotoInvLocationLookupList(View v) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			LookupDialogFragment frag = LookupDialogFragment.newInstance(R.string.location_title);
			LookupAdapter<InventoryLocation> lookupAdapter = new LookupAdapter<InventoryLocation>(this, mLocationObjList, LookupAdapter.ValueType.One, false);

			frag.setAdapter(lookupAdapter);
			frag.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
				@Override
				public void selectItem(BaseLookupItem item) {
					mInvLocationCode.setText(item.getValue());
				}
			});
			frag.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");

		} catch (Exception e) {
			AlertDialog ad = Common.getSimpleAlertDialog(v.getContext(), getResources().getString(R.string.error), e.toString());
			ad.show();
		}
	}

	/**
	 * Uses the same scanner choice as item scanning, but with the PO request codes, so the result
	 * is treated as a PO barcode.
	 */
	public void gotoScanPO(View v) {
		try {
			if (Global.isConnectedToInternet(this)) {
				if (Common.isPlayServicesAvailable(this)) {
					// launch barcode activity
					Intent intent = new Intent(this, BarcodeCaptureActivity.class);
					intent.putExtra("AutoFocus", true);
					startActivityForResult(intent, SCAN_PO_CODE);
				} else {
					// launch zxing activity
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.setPackage("com.google.zxing.client.android");
					startActivityForResult(intent, SCAN_PO_CODE_APP);
				}
			} else {
				AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection));
				ad.show();
			}
		} catch (ActivityNotFoundException anfe) {
			AlertDialog downloadDialog = new AlertDialog.Builder(this).create();
	        downloadDialog.setTitle(getResources().getString(R.string.barcode_scanner));
	        downloadDialog.setMessage(getResources().getString(R.string.download_scanner));
	        downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
	                startActivity(intent);
	            }
	        });
	        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	            }
	        });
	        downloadDialog.show();			
		} catch (Exception e) {
			AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			ad.show();
		}
	}

	/**
	 * Saves from the title bar button; unlike the menu save, it does not switch the screen to view
	 * mode.
	 */
	View.OnClickListener onSave = new View.OnClickListener() {
		public void onClick(View v) {
			savePOReceive();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera-scanner results: on success, a PO barcode must start with "PO" or "po" and those
        // two characters are dropped, so "PO1234" becomes "1234". An item barcode starts a UPC
        // lookup. On failure, the status code string is shown when data came back, and an empty
        // message otherwise.
        if (requestCode == SCAN_ITEM_CODE || requestCode == SCAN_PO_CODE) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra("Barcode");
					if (requestCode == SCAN_PO_CODE) {
						if (barcode.rawValue.startsWith("PO") || barcode.rawValue.startsWith("po"))
							mPO.setText(barcode.rawValue.substring(2));
						else {
							AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), getResources().getString(R.string.invalid_po_barcode));
							ad.show();
						}
					} else if (requestCode == SCAN_ITEM_CODE) {
						new ItemTypeUPCTask(barcode.rawValue).execute();
					}
				}
			} else {
				if (data != null) {
					AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode));
					ad.show();
				} else {
					AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "");
					ad.show();
				}
			}
		} else if (requestCode == SCAN_PO_CODE_APP || requestCode == SCAN_ITEM_CODE_APP) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				if (requestCode == SCAN_PO_CODE_APP) {
					if (contents.startsWith("PO") || contents.startsWith("po"))
						mPO.setText(contents.substring(2));
					else {
						AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), getResources().getString(R.string.invalid_po_barcode));
						ad.show();
					}
				} else if (requestCode == SCAN_ITEM_CODE_APP) {
					 new ItemTypeUPCTask(contents).execute();
				}
			} else if (data != null) {
				AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "");
				ad.show();
			}
		} else if (requestCode == DETAILS_ACTIVITY_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					mPOReceiveItem = POReceive.getPOReceive(this, mId);
					mPOReceiveItem.setRandomGUID();
					mPOReceiveItem.setErrorMsg(null);
					mPOReceiveItem.write(this);
					mErrorMessage.setVisibility(View.GONE);
					mErrorMessage.setText(mPOReceiveItem.getErrorMsg());
				} catch (Exception ex) {
					AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString());
					ad.show();
				}
			}
			getSupportLoaderManager().restartLoader(LOADER_ID, null, this);	
		}	
	}
	
	/**
	 * Looks up the item type for one scanned UPC through a web service while showing a progress
	 * dialog that cannot be cancelled. The outcome decides whether the detail screen opens
	 * prefilled, an add-UPC prompt appears, or an error is shown.
	 */
	private class ItemTypeUPCTask extends AsyncTask<Void, String, ResponseResult> {
		WorkOrderItemTypeUPCWS _ws;
		private final ProgressDialog _pd = new ProgressDialog(PurchaseOrderReceiveActivity.this);

		String _upc;
		public ItemTypeUPCTask(String upc) {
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
		protected ResponseResult doInBackground(Void... params) {
			ResponseResult result = null;
			try {
				_ws = new WorkOrderItemTypeUPCWS(PurchaseOrderReceiveActivity.this, _upc);
				// Any exception becomes an ApplicationError result and _ws is set to null, so
				// later steps skip the branch that reads the web service object.
				result = _ws.SendWebServiceRequest();
			} catch (Exception ex) {
				_ws = null;
				result = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ResponseResult result) {
			try {
				if (_pd.isShowing())
					_pd.dismiss();
				
				// Results are checked in order: login error, then certificate error, then the web
				// service's own UpdateError code, then Ok, and anything else shows the result
				// message.
				if (result.getErrCode() == ResponseErrorCodeEnum.LoginError.index()) {
					AlertDialog ad = Common.getInvalidLoginAlertDialog(PurchaseOrderReceiveActivity.this);
					ad.show();
				} else if (result.getErrCode() == ResponseErrorCodeEnum.CertificateError.index()) {
					AlertDialog ad = Common.getInvalidCertificateAlertDialog(PurchaseOrderReceiveActivity.this, new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							// Accepting the certificate repeats the lookup with a new task for the
							// same UPC.
							new ItemTypeUPCTask(_upc).execute();
						}
					});
					ad.show();
				} else if (_ws != null && _ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
					try {
						String webServiceVersion = new SecurePreferences(PurchaseOrderReceiveActivity.this).getString("WebserviceVersion", "");
						WebserviceVersion version = new WebserviceVersion(webServiceVersion);
						// A stored server version below 3.2 only shows the message. For example,
						// "3.1" has major 3 and minor 1, so it fails the check; "4.0" passes.
						if (version.getMajor() < 3 || (version.getMajor() == 3 && version.getMinor() < 2)) {
							// WS need updated
							AlertDialog ad = Common.getSimpleAlertDialog(PurchaseOrderReceiveActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage());
							ad.show();
							return;
						} else {
							// The add-UPC prompt also requires the setup to allow item-type saving
							// and the user to be an ICFA user; otherwise only the message is
							// shown.
							if (!Global.WOSetup(PurchaseOrderReceiveActivity.this).ItemTypeSave() || !Global.WOSetup(PurchaseOrderReceiveActivity.this).IsICFAUser()) {
								AlertDialog ad = Common.getSimpleAlertDialog(PurchaseOrderReceiveActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage());
								ad.show();
								return;
							}
						}
						
						// Prompt the user to add UPC
				        AlertDialog confirmDialog = new AlertDialog.Builder(PurchaseOrderReceiveActivity.this).create();
				        confirmDialog.setTitle(getResources().getString(R.string.item_type_not_found));
				        confirmDialog.setMessage(getResources().getString(R.string.add_upc_item, _upc));
				        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialogInterface, int i) {
				            	Intent intent = new Intent(PurchaseOrderReceiveActivity.this, ItemTypeAddUPCActivity.class);
				            	intent.putExtra("UPC", _upc);
				            	startActivity(intent);
				            	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				            }
				        });
				        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialogInterface, int i) {
				            }
				        });
				        confirmDialog.show();
					} catch (Exception e2) {
						AlertDialog ad = Common.getSimpleAlertDialog(PurchaseOrderReceiveActivity.this, getResources().getString(R.string.error), e2.getMessage());
						ad.show();
					}
				} else if (result.getErrCode() == ResponseErrorCodeEnum.Ok.index()){
					Intent intent = new Intent(PurchaseOrderReceiveActivity.this, TransactionDetailActivity.class);
					intent.putExtra("ReceiveId", mPOReceiveItem.getId());
					intent.putExtra("DetailType", Global.TransactionDetailType.Receive.toString());
					
					intent.putExtra("UPC", _upc);
					intent.putExtra("ItemTypeCode", _ws.getItemTypeCode());
					intent.putExtra("ItemTypeDesc", _ws.getDescription());
					
					startActivityForResult(intent, DETAILS_ACTIVITY_CODE);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
				} else {
					AlertDialog ad = Common.getSimpleAlertDialog(PurchaseOrderReceiveActivity.this, getString(R.string.error), result.getMessage());
					ad.show();
				}
			} catch (Exception ex) {
				AlertDialog ad = Common.getSimpleAlertDialog(PurchaseOrderReceiveActivity.this, getString(R.string.error), ex.getMessage());
				ad.show();
				return;
			}
		}
	}

	/**
	 * Handles sync progress broadcasts: an IsSyncing value of "Yes" shows the title bar progress
	 * bar and any other value hides it. A true IsInvalidLogin flag shows the login dialog. Intents
	 * with no extras are ignored.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
					if (bundle.get("IsSyncing").equals("Yes"))
						((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
					else
						((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
					if (bundle.getBoolean("IsInvalidLogin")) {
						AlertDialog ad = Common.getInvalidLoginAlertDialog(PurchaseOrderReceiveActivity.this);
						ad.show();
					}
				}
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection is built from the numeric record id, so a record with id 42 loads rows
		// where "receiveid = 42".
		return new CursorLoader(this, 
				MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
				TransactionDetail.Projection, "receiveid = " + mPOReceiveItem.getId(), 
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The divider above the list shows only when at least one detail row exists.
		if (cursor != null && cursor.getCount() > 0)
			mListBreak.setVisibility(View.VISIBLE);
		else
			mListBreak.setVisibility(View.GONE);
		// swapCursor exists from API 11; older versions build a new adapter around each cursor
		// instead.
		if (Build.VERSION.SDK_INT >= 11) {
			mListAdapter.swapCursor(cursor);
		} else
			try {
				mListAdapter = new ITDetailCursorAdapter(this, cursor);
				mDetailsList.setAdapter(mListAdapter);
			} catch (Exception ex) {
				Log.e("evremex.Android.WorkOrder", "Error", ex);
				AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
				ad.show();
			}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader releases it, so the list stops using a closed
		// cursor.
		if (Build.VERSION.SDK_INT >= 11) {
			mListAdapter.swapCursor(null);
		} else
			try {
				mListAdapter = new ITDetailCursorAdapter(this, null);
				mDetailsList.setAdapter(mListAdapter);
			} catch (Exception ex) {
				Log.e("evremex.Android.WorkOrder", "Error", ex);
				AlertDialog ad = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
				ad.show();
			}
	}

	/**
	 * Created with this activity and registered for the "current_activity_intent_filter" local
	 * broadcasts from onStart to onStop.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
}
