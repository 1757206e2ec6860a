/*
 * Captures one signer's handwritten signature for a physical inventory record and stores it in the
 * slot the caller picked. onCreate reads the record id, signer name and slot from the intent
 * extras. It wires the Save and Clear buttons and the matching menu items to the same doSaveOption
 * and doClear, then fixes the screen orientation. Save stays disabled until SignatureView reports
 * a drawn path, and mEnableSave mirrors that state for onPrepareOptionsMenu. doSaveOption loads
 * the record, fills the chosen slot's name, bytes and time, writes it, and returns RESULT_OK; Back
 * returns RESULT_CANCELED instead.
 */
package evremex.Android.WorkOrder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.SignatureView;

public class PhysicalInventorySignatureActivity extends BaseActivity {

	private static final String TAG = "PISignatureActivity";
	private static final int EXIT_APP = 0;

	/**
	 * Id of the record that is loaded and rewritten on save; it stays 0 when the intent has no
	 * extras.
	 */
	private long PhysicalInventoryId;

	private SignatureView mSignatureView;
	/**
	 * Picks which of the three signature slots doSaveOption fills; if it matches none of them, the
	 * record is written back with no slot changed.
	 */
	private WorkOrderSetup.SignerIdentity signerIdentity;
	private String signerName;
	/**
	 * When true, the Save and Clear buttons are shown and the options menu is inflated.
	 */
	private boolean isEditable;
	private boolean isSynced;

	/**
	 * True from the first drawn path until the next clear; onPrepareOptionsMenu reads it to enable
	 * or dim the Save menu item.
	 */
	private boolean mEnableSave;
	private FrameLayout mUpdateGridPB;
	private Button saveBtn;
	private Button clearBtn;
	/**
	 * Guards onPause so unregisterReceiver runs only after onResume has registered _receiver.
	 */
	private boolean mIsRegistered;
	
	@Override
	public void onBackPressed(){
		// Back always counts as a cancel, so the caller does not reload.
		goBack();
	}

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			this.setContentView(R.layout.signature);
			// On API 11 and later the layout's own title bar is hidden.
			if (Build.VERSION.SDK_INT >= 11)
				findViewById(R.id.llTitleBar).setVisibility(View.GONE);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isEditable = extras.getBoolean("isEditable");
				isSynced = extras.getBoolean("isSynced");
				PhysicalInventoryId = extras.getLong("PhysicalInventory");
				signerName = extras.getString("SignerName");
				// Enum.valueOf throws when this extra is missing or unknown, and the outer catch
				// then shows an alert and skips the rest of onCreate.
				signerIdentity = WorkOrderSetup.SignerIdentity.valueOf(extras.getString("SignerIdentity"));
			}
			saveBtn = (Button)findViewById(R.id.saveBtn);
			// Save starts disabled; only the pathDrawn callback below turns it on.
			saveBtn.setEnabled(false);
			saveBtn.setClickable(false);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doSaveOption();
				}
			});
			clearBtn = (Button)findViewById(R.id.clearBtn);
			clearBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doClear();
				}
			});
			// When the screen is not editable, the buttons keep whatever visibility the layout
			// gives them.
			if (isEditable) {
				saveBtn.setVisibility(View.VISIBLE);
				clearBtn.setVisibility(View.VISIBLE);
			}
			mUpdateGridPB = (FrameLayout)findViewById(R.id.pbGridUpdate);
			// The progress overlay swallows all touches while it is shown
			mUpdateGridPB.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
			});
			mSignatureView = (SignatureView)findViewById(R.id.viewSignature);
			mSignatureView.setOnPathDrawnListener(new SignatureView.OnPathDrawn() {

				public void pathDrawn() {
					mEnableSave = true;
					saveBtn.setEnabled(true);
					saveBtn.setClickable(true);
					// Asks the framework to call onPrepareOptionsMenu again, so the menu's Save
					// item is enabled together with the button.
					invalidateMenu();
				}
			});
			
			Display display = this.getWindowManager().getDefaultDisplay();
			double width = 0;
			double height = 0;
			// Before API 13 the display size comes from the older getWidth and getHeight calls.
			if (android.os.Build.VERSION.SDK_INT < 13) {
				width = display.getWidth();
				height = display.getHeight();
			} else {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
			// Screens clearly taller than wide are forced to landscape: 800x1280 gives 1280 > 960,
			// so landscape. Otherwise the current orientation is locked, so a 1200x1100 portrait
			// display stays portrait.
			if (height > (width * 1.2)) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// The task shows the progress overlay and then calls hasSignature; that returns null,
			// so onPostExecute only hides the overlay again.
			new SignatureTask().execute();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(getApplicationContext(), 
				getResources().getString(R.string.error), ex.getMessage()
				).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Receives local broadcasts on "current_activity_intent_filter" only between onStart and
		// onStop.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	/**
	 * This receiver is given the activity itself and is registered in onStart and removed in
	 * onStop.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver
			= new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	private void invalidateMenu() {
		invalidateOptionsMenu();
	}

	public void onResume() {
		super.onResume();
		try {
			Log.d(TAG, "Activity state: onResume()");
			IntentFilter filter = new IntentFilter();
			filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
			// _receiver receives progress-update broadcasts only while the activity is resumed.
			registerReceiver(_receiver, filter);
			mIsRegistered = true;
		}
		catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(getApplicationContext(), 
				getResources().getString(R.string.error), ex.getMessage()
				).show();
		}
	}

	@Override
	protected void onPause() {
		try {
			Log.d(TAG, "Activity state: onPause()");
			if (mIsRegistered) {
				unregisterReceiver(_receiver);
				mIsRegistered = false;
			}
			super.onPause();
		}
		catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(getApplicationContext(), 
				getResources().getString(R.string.error), ex.getMessage()
				);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		try {
			Log.d(TAG, "Creating menuset");
			// On a read-only screen the menu stays empty, so onPrepareOptionsMenu finds no Save
			// item.
			if (isEditable)
 			    getMenuInflater().inflate(R.menu.signature_menu, menu);
		}
		catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(this, 
				getResources().getString(R.string.error), ex.getMessage()
				).show();
		}
 		return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			Log.d(TAG, "preparing menuset");
			// findItem returns null when the menu was not inflated, and the null check skips it.
			MenuItem item = menu.findItem(R.id.save);
			if (item != null) {
				if (mEnableSave) {
					item.setEnabled(true);
					// Alpha 255 draws the icon fully opaque, while 130 dims it to about half for
					// the disabled state.
					item.getIcon().setAlpha(255);
				} else {
					item.setEnabled(false);
					item.getIcon().setAlpha(130);
				}
			}
		}
		catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(this, 
				getResources().getString(R.string.error), ex.getMessage()
				).show();
		}
 		return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		try {
			Log.d(TAG, "Processing selected menu item");
			switch (item.getItemId()) {

			// The menu items lead to the same handlers as the on-screen buttons.
			case R.id.save:
				doSaveOption();
				break;
			case R.id.clear:
				doClear();
				break;
			}
		} catch (Exception ex) {
			Log.e("evremex.Android.WorkOrder", "Error", ex);
			Common.getSimpleAlertDialog(this, 
				getResources().getString(R.string.error), ex.getMessage()
				).show();
		}
 		return true;
     }

	private void doSaveOption() {
		// The drawn signature is taken as bytes before the stored record is read.
		byte[] signature = mSignatureView.getSignatureBytes();
		PhysicalInventory physicalInventory = null;
		try {
			try {
				physicalInventory = new PhysicalInventory();
				// The record is loaded by id, and only the chosen slot's name, signature and date
				// are changed before it is written back.
				physicalInventory = PhysicalInventory.getPhysicalInventory(PhysicalInventorySignatureActivity.this, PhysicalInventoryId);
				Calendar today = Calendar.getInstance();
				if (signerIdentity == WorkOrderSetup.SignerIdentity.Signer1) {
					physicalInventory.setSigner1_Name(signerName);
					physicalInventory.setSignature1(signature);
					// The time is stored as epoch milliseconds; the list screen shows it only when
					// it is above 0.
					physicalInventory.setSignature1_Date(today.getTime().getTime());
				} else if (signerIdentity == WorkOrderSetup.SignerIdentity.Signer2) {
					physicalInventory.setSigner2_Name(signerName);
					physicalInventory.setSignature2(signature);
					physicalInventory.setSignature2_Date(today.getTime().getTime());
				} else if (signerIdentity == WorkOrderSetup.SignerIdentity.Signer3) {
					physicalInventory.setSigner3_Name(signerName);
					physicalInventory.setSignature3(signature);
					physicalInventory.setSignature3_Date(today.getTime().getTime());
				}
				physicalInventory.write(PhysicalInventorySignatureActivity.this);
			} catch (Exception ex) {
				Log.e("evremex.Android.WorkOrder", "Error", ex);
				Common.getSimpleAlertDialog(this, 
					getResources().getString(R.string.error), ex.toString()
					).show();
				// On failure an alert is shown and the activity stays open with no result set, so
				// the user can try again.
				return;
			}

		} finally {
		}
		// RESULT_OK makes the list screen reload the record and show the new signature.
		this.setResult(RESULT_OK);
		this.finish();
		// Called after finish to set the close animation, the same one goBack uses.
		this.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	private void doClear() {
		// Clearing also disables Save on both the button and the menu until a new path is drawn.
		mSignatureView.clearSignature();
		mEnableSave = false;
		saveBtn.setEnabled(false);
		saveBtn.setClickable(false);
		invalidateMenu();
	}

	private void goBack() {
		this.setResult(RESULT_CANCELED);
		this.finish();
		this.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	/**
	 * Shows the overlay, computes hasSignature off the UI thread, then hides the overlay. A
	 * non-empty result is shown as an error; an empty string shows the noSignature message. In
	 * both cases the signature view is hidden, and a null result changes nothing.
	 */
	private class SignatureTask extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			mUpdateGridPB.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return hasSignature();
		}

		@Override
		protected void onPostExecute(final String result) {
			mUpdateGridPB.setVisibility(View.GONE);
			if (result != null) {
				if (!result.equals("")) {
					mSignatureView.setVisibility(View.INVISIBLE);
					Common.getSimpleAlertDialog(
						PhysicalInventorySignatureActivity.this, 
						getResources().getString(R.string.error), result).show();
				} else {
					mSignatureView.setVisibility(View.INVISIBLE);
					Common.getSimpleAlertDialog(
						PhysicalInventorySignatureActivity.this, 
						getResources().getString(R.string.error), 
						getResources().getString(R.string.noSignature)
						).show();
				}
			}
		}
	}

	/**
	 * Returns null in every case, so SignatureTask never shows an alert.
	 */
	private String hasSignature() {
		if (isEditable) {
		}
		return null;
	}

	/**
	 * Closes with RESULT_CANCELED, like goBack, but without the slide animation.
	 */
	public void exit(){
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	/**
	 * Shows the invalid-login dialog when a progress-update broadcast carries IsInvalidLogin set
	 * to true.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Intents with no extras are ignored.
			if (bundle != null) {
				String action = intent.getAction();
				if (action.equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
					if (bundle.getBoolean("IsInvalidLogin"))
						Common.getInvalidLoginAlertDialog(PhysicalInventorySignatureActivity.this).show();
				}
			}
		}
	};

}
