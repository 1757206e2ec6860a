/*
 * Lets the user choose an inventory location, a physical inventory and one of its work lists, then
 * opens PhysicalInventoryActivity for that combination. onCreate reads the location and a list of
 * physical inventory lookups from the launching intent, indexes each inventory's work lists by
 * code, and wires the two label lookups and the details button. The button first looks for a
 * stored record for the three values; if none is found, GetWorkListDetailsTask fetches the work
 * list details from a web service, writes a new record and passes its id on. A broadcast receiver
 * is registered only between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Hashtable;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.adapter.LookupAdapter.ValueType;
import evremex.Android.WorkOrder.adapter.PhysicalInventoryLookupAdapter;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.data.inventory.WorkListLookup;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.fragment.PhysicalInventoryLookupDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.Common.OnInvalidCertificateAcceptance;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseResult;
import evremex.Android.WorkOrder.webservice.PhysicalInventoryGetDetailsWS;

public class PhysicalInventorySelectActivity extends BaseActivity {	
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG =
		"evremex.Android.WorkOrder.activity.PhysicalInventorySelectActivity";
	
	private LinearLayout mPhysInvLoading;
	private LinearLayout mPhysInvMain;
	
	private EditText mInvLocation;
	private TextView mPhysInvLabel;
	private EditText mPhysInvCode;
	private TextView mWorkListLabel;
	private EditText mWorkListCode;
	private Button mGetDetailsBtn;
	
	private String mInvLocationStr;
	/**
	 * Lookups passed in the "PhysicalInventories" extra; replaced by an empty list when absent, so
	 * the lookup adapter and the match loop in onPostExecute never receive null.
	 */
	private ArrayList<PhysicalInventoryLookup> mPhysInvList;
	// Used to link physical inventories with work lists for faster population
	private Hashtable<String, ArrayList<WorkListLookup>> mPhysInvWorkListHash;
	
	/**
	 * Bound to this activity at construction; registered with the local broadcast manager only
	 * while the activity is started.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	try {
    		
    		super.onCreate(savedInstanceState);    		
			setContentView(R.layout.phys_inv_select);
			
			// finish() only queues the close, so the rest of onCreate still runs and binds the
			// views.
			if (isReinitGlobal)
				finish();
			
			// On API 11 and later the custom title bar is hidden and the activity title is used
			// instead; older versions put the title on the WorkOrderTitleBarWidget.
			if (Build.VERSION.SDK_INT >= 11) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.physical_inventory));
			}
			else
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.physical_inventory));
			
			mPhysInvLoading = (LinearLayout)findViewById(R.id.llPhysInvLoading);
			mPhysInvMain = (LinearLayout)findViewById(R.id.llPhysInvMain);
			
			mInvLocation = (EditText)findViewById(R.id.etInvLocation);
			mPhysInvLabel = (TextView)findViewById(R.id.tvPhysicalInventoryLabel);
			mPhysInvCode = (EditText)findViewById(R.id.etPhysicalInventory);
			mWorkListLabel = (TextView)findViewById(R.id.tvWorkListLabel);
			mWorkListCode = (EditText)findViewById(R.id.etWorkList);
			mGetDetailsBtn = (Button)findViewById(R.id.btnWorkListDetails);
			
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				mInvLocationStr = extras.getString("InvLocation");
				// A missing "InvLocation" key becomes an empty string, so the location field
				// starts blank rather than showing null.
				if (mInvLocationStr == null)
					mInvLocationStr = "";
				mPhysInvList = extras.getParcelableArrayList("PhysicalInventories");
			}
			
			mPhysInvWorkListHash = new Hashtable<String, ArrayList<WorkListLookup>>();
			// Hashtable rejects null keys and values, so a lookup with a null code or null work
			// list throws here and the outer catch shows it in an error dialog. With duplicate
			// codes, the later lookup's work lists replace the earlier ones.
			if (mPhysInvList != null) {
				for (PhysicalInventoryLookup physInvLookup : mPhysInvList)
					mPhysInvWorkListHash.put(physInvLookup.getCode(), physInvLookup.getWorkLists());
			}
			else
				mPhysInvList = new ArrayList<PhysicalInventoryLookup>();
			
			// The two labels are made clickable and underlined so they act as links that open the
			// lookup dialogs.
			mPhysInvLabel.setClickable(true);
			mPhysInvLabel.setPaintFlags(mPhysInvLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			mWorkListLabel.setClickable(true);
			mWorkListLabel.setPaintFlags(mWorkListLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			mInvLocation.setText(mInvLocationStr);
			
			mGetDetailsBtn.setOnClickListener(new View.OnClickListener() {
				
				//*************************
				// Start - Click Event
				//*************************
				@Override
				public void onClick(View v) {
					
					// All three values are read from the fields at click time, so a location typed
					// by the user replaces the one passed in the intent.
					String sCurrentInvLoc = mInvLocation.getText().toString();
					String sCurrentPhysInv = mPhysInvCode.getText().toString();
					String sCurrentWorkList = mWorkListCode.getText().toString();
					
					// Any blank field stops here with an error dialog; no database lookup or web
					// request is made.
					if (sCurrentInvLoc.equals("") || sCurrentPhysInv.equals("") || sCurrentWorkList.equals("")) {
						Common.getSimpleAlertDialog(PhysicalInventorySelectActivity.this,
								getResources().getString(R.string.error),
								getResources().getString(R.string.select_physinv_worklist)).show();
					}
					else {
						
						// See if we already have the work list details for
						// the current combination of location, physical inventory and work list
						PhysicalInventory physicalInventory = null;
						// Lookup failures are swallowed and treated as "not found", which sends
						// the flow to the web request instead.
						try {
							physicalInventory = PhysicalInventory.getPhysicalInventory(PhysicalInventorySelectActivity.this,
								sCurrentInvLoc, sCurrentPhysInv, sCurrentWorkList);
						}
						catch (Exception ex) {}
						
						if (physicalInventory != null) {
							// A record already exists for this combination, so its id is handed on
							// and this screen closes with a slide-in animation.
							Intent intent = new Intent(PhysicalInventorySelectActivity.this, PhysicalInventoryActivity.class);
							intent.putExtra("Id", physicalInventory.getId());
							PhysicalInventorySelectActivity.this.startActivity(intent);
							PhysicalInventorySelectActivity.this.finish();
							PhysicalInventorySelectActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
						}
						else {
							// A new task is built on each click because an AsyncTask instance can
							// be executed only once.
							new GetWorkListDetailsTask(sCurrentInvLoc, sCurrentPhysInv, sCurrentWorkList).execute();
						}
					}
				}
				//*************************
				// End - Click Event
				//*************************
			
			});
			
			// This click event pops up the physical inventory lookup dialogue
			// allowing the user to pick a physical inventory.
			mPhysInvLabel.setOnClickListener(new View.OnClickListener() {
				
				//*************************
				// Start - Click Event
				//*************************
				@Override
				public void onClick(View v) {
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					
					PhysicalInventoryLookupDialogFragment dlg = PhysicalInventoryLookupDialogFragment.newInstance(R.string.phys_inv_title);
					// The dialog lists every lookup in mPhysInvList; the chosen item comes back
					// through selectItem below.
					dlg.setAdapter(new PhysicalInventoryLookupAdapter(PhysicalInventorySelectActivity.this, mPhysInvList));
					dlg.setOnSelectItemListener(new PhysicalInventoryLookupDialogFragment.OnSelectItemListener() {
						
						@Override
						public void selectItem(PhysicalInventoryLookup item) {
							
							// If the selection is different from the current one,
							// then set the new one, and reset the work list
							if (!mPhysInvCode.getText().toString().equals(item.getCode())) {
								
								// Setting a new code clears the work list, because the old work
								// list belongs to the previous physical inventory.
								mPhysInvCode.setText(item.getCode());
								mWorkListCode.setText("");
									
								// Dynamically set the listener when the physical inventory code has been selected
								// This is because the listener has to use the current physical inventory selected
								mWorkListLabel.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										// Unlike the listener set in onCreate, this replacement
										// has no empty-code check; it reads the code when clicked,
										// and a code absent from the hash gives the adapter a null
										// list.
										FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
										
										LookupDialogFragment dlg = LookupDialogFragment.newInstance(R.string.worklist_title);
										dlg.setAdapter(new LookupAdapter<WorkListLookup>(PhysicalInventorySelectActivity.this,
																						mPhysInvWorkListHash.get(mPhysInvCode.getText().toString()),
																						ValueType.One, false));
										dlg.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
											
											@Override
											public void selectItem(BaseLookupItem item) {
												
												mWorkListCode.setText(item.getValue());
											}
												
										});
										
										dlg.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
									}
								
								});
							}
						}
						
					});					
					
					// The physical inventory dialog is shown under the same tag string as the work
					// list dialogs.
					dlg.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
					
				}
				//*************************
				// End - Click Event
				//*************************					
				
			});
			
			// This click event pops up the work list lookup dialogue
			// allowing the user to pick a work list within a physical inventory
			mWorkListLabel.setOnClickListener(new View.OnClickListener() {
				
				//*************************
				// Start - Click Event
				//*************************
				@Override
				public void onClick(View v) {
					
					// A work list can only be chosen once a physical inventory code is present,
					// since the work lists are looked up by that code.
					if (mPhysInvCode.getText().toString().equals(""))
						Common.getSimpleAlertDialog(PhysicalInventorySelectActivity.this,
								getResources().getString(R.string.error),
								getResources().getString(R.string.select_physinv)).show();
					else {
					
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						
						LookupDialogFragment dlg = LookupDialogFragment.newInstance(R.string.worklist_title);
						// Work lists come from the hash built in onCreate, keyed by the code
						// currently in the field.
						dlg.setAdapter(new LookupAdapter<WorkListLookup>(PhysicalInventorySelectActivity.this,
																		mPhysInvWorkListHash.get(mPhysInvCode.getText().toString()),
																		ValueType.One, false));
						dlg.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
							
							@Override
							public void selectItem(BaseLookupItem item) {
								
								mWorkListCode.setText(item.getValue());
							}
							
						});
						
						dlg.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
					}
				}
				//*************************
				// End - Click Event
				//*************************	
				
			});
			
    	}
    	catch (Exception ex) {
    		Common.getSimpleAlertDialog(PhysicalInventorySelectActivity.this,
					getResources().getString(R.string.error), ex.toString()).show();
    	}
    	
    }
	
	@Override
	protected void onStart() {
		
		super.onStart();
		// Registration here and unregistration in onStop keep the receiver active only while the
		// activity is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}
	
	@Override
	protected void onStop() {
		
		// Unregistered before super.onStop so each onStart registration is paired with exactly one
		// removal.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
	
	//************************
	// Start - Private class - Async task
	//
	private class GetWorkListDetailsTask extends AsyncTask<Void, String, ResponseResult> {
		
		/**
		 * The three values are kept so that a retry after certificate acceptance repeats the same
		 * request.
		 */
		private String mCurrentInvLoc;
		private String mCurrentPhysInv;
		private String mCurrentWorkList;		
		
		/**
		 * Created together with the task and tied to the activity; it is shown before the request
		 * and dismissed when the result arrives.
		 */
		private final ProgressDialog _pd = new ProgressDialog(PhysicalInventorySelectActivity.this);
		private PhysicalInventoryGetDetailsWS _ws;
		
		public GetWorkListDetailsTask(String mCurrentInvLoc, String mCurrentPhysInv, String mCurrentWorkList) {
			this.mCurrentInvLoc = mCurrentInvLoc;
			this.mCurrentPhysInv = mCurrentPhysInv;
			this.mCurrentWorkList = mCurrentWorkList;
		}
		
		@Override
		protected void onPreExecute() {
			_pd.setMessage(getResources().getString(R.string.retrieve_item_type));			
			// Not cancelable, so the user cannot leave the progress dialog while the request runs.
			_pd.setCancelable (false);
			 _pd.show();
		}
		
		@Override
		protected ResponseResult doInBackground(Void... params) {
			
			ResponseResult res;
			try {
				// Runs on the background thread; _ws is kept in a field because onPostExecute
				// reads the fetched work list details from it.
				_ws = new PhysicalInventoryGetDetailsWS(PhysicalInventorySelectActivity.this, mCurrentInvLoc, mCurrentPhysInv, mCurrentWorkList);
				res = _ws.SendWebServiceRequest();
			}
			catch (Exception ex) {
				// Any exception becomes an ApplicationError result carrying the message, so
				// failures reach onPostExecute as a result instead of being thrown.
				res = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
			}
			
			return res;
		}
			
		@Override
		protected void onPostExecute(ResponseResult result) {
			try {
				
				// The progress dialog is dismissed first so any following alert is not hidden
				// behind it.
				if (_pd.isShowing())
					_pd.dismiss();
				
				// Login and certificate errors get their own dialogs; only Ok continues to storing
				// the record, and any other code shows the result message.
				if (result.getErrCode() == ResponseErrorCodeEnum.LoginError.index())
					Common.getInvalidLoginAlertDialog(PhysicalInventorySelectActivity.this).show();					
				else if (result.getErrCode() == ResponseErrorCodeEnum.CertificateError.index()) {
					Common.getInvalidCertificateAlertDialog(PhysicalInventorySelectActivity.this, new OnInvalidCertificateAcceptance() {						
						
						@Override
						public void accepted() {
							// Accepting the certificate starts a fresh task with the same
							// location, physical inventory and work list.
							new GetWorkListDetailsTask(mCurrentInvLoc, mCurrentPhysInv, mCurrentWorkList).execute();							
						}
					}).show();						

				}
				else {
					if (result.getErrCode() == ResponseErrorCodeEnum.Ok.index()) {
						
						// Create new physical inventory object and insert it into the database
						PhysicalInventory physicalInventory = new PhysicalInventory();
						physicalInventory.setInvLocation(mCurrentInvLoc);
						physicalInventory.setPhysInvCode(mCurrentPhysInv);
						physicalInventory.setWorkListCode(mCurrentWorkList);
						
						// Get the notes and inventory date from the physical inventory list
						// and store them with the physical inventory object
						for (PhysicalInventoryLookup physInv : mPhysInvList) {
							
							// Notes and inventory date are copied from the first lookup whose code
							// matches; if none matches, they are left unset on the new record.
							if (physInv.getCode().equals(mCurrentPhysInv)) {
								physicalInventory.setPhysInvNotes(physInv.getNotes());
								// The lookup's date string is converted to the format used for
								// SQLite storage before it is stored.
								physicalInventory.setDateInventoried(SQLiteUtils.toSQLiteCompatibleDateFromString(physInv.getDateInventoried()));
								break;
							}
						}
						
						// The record is written before its id is read, so the intent below carries
						// the id of the stored record.
						physicalInventory.setWorkListDetails(_ws.getWorkListDetails());
						physicalInventory.write(PhysicalInventorySelectActivity.this);
						
						Intent intent = new Intent(PhysicalInventorySelectActivity.this, PhysicalInventoryActivity.class);
						intent.putExtra("Id", physicalInventory.getId());
						PhysicalInventorySelectActivity.this.startActivity(intent);
						PhysicalInventorySelectActivity.this.finish();
						PhysicalInventorySelectActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);							
					}
					else
						Common.getSimpleAlertDialog(PhysicalInventorySelectActivity.this,
								getResources().getString(R.string.error),
								result.getMessage()).show();
						
				}
			}
			catch (Exception ex) {
				// Exceptions raised while handling the result, such as a failed write, are shown
				// in an error dialog instead of propagating.
				Common.getSimpleAlertDialog(PhysicalInventorySelectActivity.this,
						getResources().getString(R.string.error), ex.toString()).show();
			}
		}
		
	}
	// End - Private class - Async task
	// ************************	
	
	@Override
    public void onBackPressed() {
		
		// Set animation for exit
        finish();
        // Closing on back uses the reverse animation, sliding this screen out at the bottom.
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }
	
}
