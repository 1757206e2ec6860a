/*
 * Shows the three signature slots of one physical inventory record and opens the capture screen
 * for whichever slot is tapped. onCreate reads the record id, binds the three caption and image
 * pairs, and calls initPhysicalInventorySignatureData. That method loads the record and builds
 * each caption from the setup caption or a default, a required marker, the signer name and the
 * signing time, then decodes any stored images. Tapping an image asks for a signer name and starts
 * PhysicalInventorySignatureActivity with SIGNATURE_ACTIVITY_CODE. An OK result reloads the record
 * so the new signature appears.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.Global.ICTransactionStatusType;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup.SignerIdentity;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class PhysicalInventorySignatureListActivity extends BaseActivity {

	private static final String LOG_TAG = "PISignatureListActivity";
	/**
	 * Matches the "SignerIdentity" extra that gotoSignature puts in and
	 * PhysicalInventorySignatureActivity reads.
	 */
	public static final String SIGNER_IDENTITY_ARG = "SignerIdentity";
	/**
	 * Extra key for the record id; gotoSignature passes the same id under the equal literal
	 * "PhysicalInventory".
	 */
	public static final String PHYSICAL_INVENTORY_ARG = "PhysicalInventory";
	private long mPhysicalInventoryId;
	private WorkOrderSetup mWOSetup;
	private PhysicalInventory mPhysicalInventory;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int SIGNATURE_ACTIVITY_CODE = 3;
	private ImageView imgSigner1;
	private ImageView imgSigner2;
	private ImageView imgSigner3;
	private TextView tvSigner1;
	private TextView tvSigner2;
	private TextView tvSigner3;
	/**
	 * Date and time formats that follow the device's locale settings; they are built once in
	 * onCreate and used for each caption.
	 */
	private java.text.DateFormat mLocalDF;
	private java.text.DateFormat mLocalTF;

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			this.setContentView(R.layout.phy_inv_signature_list);
			mLocalDF = android.text.format.DateFormat.getMediumDateFormat(this);
			mLocalTF = android.text.format.DateFormat.getTimeFormat(this);
			// From Honeycomb on, the custom title bar is hidden and the activity title is used
			// instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.physical_inventory));
			} else {
				WorkOrderTitleBarWidget titleBar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
				titleBar.setTitle(getResources().getString(R.string.physical_inventory));
			}
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Defaults to 0 when the extra is missing.
				mPhysicalInventoryId = extras.getLong(PhysicalInventorySignatureListActivity.PHYSICAL_INVENTORY_ARG, 0);
			}
			// The setup supplies each slot's caption and required flag.
			mWOSetup = Global.WOSetup(this);
			tvSigner1 = (TextView)findViewById(R.id.tvSigner1);
			tvSigner2 = (TextView)findViewById(R.id.tvSigner2);
			tvSigner3 = (TextView)findViewById(R.id.tvSigner3);
			imgSigner1 = (ImageView)findViewById(R.id.imgSigner1);
			imgSigner2 = (ImageView)findViewById(R.id.imgSigner2);
			imgSigner3 = (ImageView)findViewById(R.id.imgSigner3);
			imgSigner1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoSignature(WorkOrderSetup.SignerIdentity.Signer1);
				}
			});
			imgSigner2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoSignature(WorkOrderSetup.SignerIdentity.Signer2);
				}
			});
			imgSigner3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoSignature(WorkOrderSetup.SignerIdentity.Signer3);
				}
			});
			// Called after the listeners are set, so the images can be tapped even if loading
			// fails.
			initPhysicalInventorySignatureData();
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(
				this, getResources().getString(R.string.error), ex.toString()
				).show();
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
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver
			= new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	public void onBackPressed() {
		// Back always returns RESULT_OK to the caller.
		this.setResult(RESULT_OK);
		this.finish();
		this.overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	private void initPhysicalInventorySignatureData() {
		Bitmap bitmap = null;
		try {
			mPhysicalInventory = PhysicalInventory.getPhysicalInventory(this, mPhysicalInventoryId);
			// Caption parts: label, required marker, name, timestamp. With an empty setup caption,
			// not required, no name and date 0, only the signer_1 string is shown. With caption
			// "Counted by", required, name "B" and a date above 0, it reads "Counted by* (B) "
			// followed by the date and time. Locale.US affects only the %s formatting, not the
			// date text.
			tvSigner1.setText(
				String.format(Locale.US, "%s%s%s%s",
				Common.isEmpty(mWOSetup.getPhyInvSignatureCaption(SignerIdentity.Signer1))
						? getString(R.string.signer_1)
						: mWOSetup.getPhyInvSignatureCaption(SignerIdentity.Signer1),
				mWOSetup.getPhyInvSignatureRequired(SignerIdentity.Signer1) ? "*" : "",
				Common.isEmpty(mPhysicalInventory.getSigner1_Name())
						? "" : " (" + mPhysicalInventory.getSigner1_Name() + ") ",
				mPhysicalInventory.getSignature1_Date() > 0 ? 
						mLocalDF.format(mPhysicalInventory.getSignature1_Date()) + " "
						+ mLocalTF.format(mPhysicalInventory.getSignature1_Date()) : ""));
			tvSigner2.setText(
				String.format(Locale.US, "%s%s%s%s",
				Common.isEmpty(mWOSetup.getPhyInvSignatureCaption(SignerIdentity.Signer2))
						? getString(R.string.signer_2)
						: mWOSetup.getPhyInvSignatureCaption(SignerIdentity.Signer2),
				mWOSetup.getPhyInvSignatureRequired(SignerIdentity.Signer2) ? "*" : "",
				Common.isEmpty(mPhysicalInventory.getSigner2_Name())
						? "" : " (" + mPhysicalInventory.getSigner2_Name() + ") ",
				mPhysicalInventory.getSignature2_Date() > 0 ? 
						mLocalDF.format(mPhysicalInventory.getSignature2_Date()) + " "
						+ mLocalTF.format(mPhysicalInventory.getSignature2_Date()) : ""));
			tvSigner3.setText(
				String.format(Locale.US, "%s%s%s%s",
				Common.isEmpty(mWOSetup.getPhyInvSignatureCaption(SignerIdentity.Signer3))
						? getString(R.string.signer_3)
						: mWOSetup.getPhyInvSignatureCaption(SignerIdentity.Signer3),
				!mWOSetup.getPhyInvSignatureRequired(SignerIdentity.Signer3) ? "" : "*",
				Common.isEmpty(mPhysicalInventory.getSigner3_Name())
						? "" : " (" + mPhysicalInventory.getSigner3_Name() + ") ",
				mPhysicalInventory.getSignature3_Date() > 0 ? 
						mLocalDF.format(mPhysicalInventory.getSignature3_Date()) + " "
						+ mLocalTF.format(mPhysicalInventory.getSignature3_Date()) : ""));
			// A slot with no stored bytes keeps whatever image the view already shows.
			if (mPhysicalInventory.getSignature1() != null) {
				bitmap = BitmapFactory.decodeByteArray(
					mPhysicalInventory.getSignature1(), 0, mPhysicalInventory.getSignature1().length);
				imgSigner1.setImageBitmap(bitmap);
			}
			if (mPhysicalInventory.getSignature2() != null) {
				bitmap = BitmapFactory.decodeByteArray(
					mPhysicalInventory.getSignature2(), 0, mPhysicalInventory.getSignature2().length);
				imgSigner2.setImageBitmap(bitmap);
			}
			if (mPhysicalInventory.getSignature3() != null) {
				bitmap = BitmapFactory.decodeByteArray(
					mPhysicalInventory.getSignature3(), 0, mPhysicalInventory.getSignature3().length);
				imgSigner3.setImageBitmap(bitmap);
			}
			// Queued transactions can no longer be signed
			if (mPhysicalInventory.getStatus() == ICTransactionStatusType.Queued.index()) {
				imgSigner1.setEnabled(false);
				imgSigner2.setEnabled(false);
				imgSigner3.setEnabled(false);
			}
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(
				this, getResources().getString(R.string.error), ex.toString()
				).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the signature request is handled, and a cancelled capture leaves the screen
		// unchanged.
		switch (requestCode) {
		case SIGNATURE_ACTIVITY_CODE:
			if (resultCode == RESULT_OK) {
				initPhysicalInventorySignatureData();
			}
		}
	}

	private void gotoSignature(final SignerIdentity signerIdentity) {
		try {
			// A new name dialog is built on each tap.
			AlertDialog.Builder alert = new AlertDialog.Builder(PhysicalInventorySignatureListActivity.this);
			alert.setTitle(R.string.enterSignerName);
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated without a parent because the dialog becomes its owner through
			// setView.
			final View layout = inflater.inflate(R.layout.signer_dialog, null);
			alert.setView(layout);
			// The empty listener means Cancel just closes the dialog.
			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Dialog alertDialog = (Dialog)dialog;
					// The name is trimmed, so input made only of spaces counts as blank.
					String signer = ((EditText)alertDialog.findViewById(R.id.signerName)).getText().toString().trim();
					if (signer.equals("")) {
						Common.getSimpleAlertDialog(
							PhysicalInventorySignatureListActivity.this, 
							getResources().getString(android.R.string.dialog_alert_title), 
							getResources().getString(R.string.signer_blank)
							).show();
					} else {
						Intent intent = new Intent(PhysicalInventorySignatureListActivity.this, PhysicalInventorySignatureActivity.class);
						// Opened as editable, so the capture screen shows Save and Clear.
						intent.putExtra("isEditable", true);
						intent.putExtra("isSynced", false);
						intent.putExtra("PhysicalInventory", mPhysicalInventoryId);
						// The enum name is sent as a string, and the capture screen turns it back
						// with valueOf.
						intent.putExtra("SignerIdentity", signerIdentity.toString());
						intent.putExtra("SignerName", signer);
						PhysicalInventorySignatureListActivity.this.startActivityForResult(intent, SIGNATURE_ACTIVITY_CODE);
					}
					((EditText)alertDialog.findViewById(R.id.signerName)).setText("");
				}
			});

			AlertDialog dialog = alert.create();
			dialog.show();
		} catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(
				this, getResources().getString(R.string.error), ex.toString()
				).show();
		}
	}

}
