/*
 * Lets the user enter or pick an inventory location and fetch the physical inventory work lists
 * for it. onCreate starts InitializeMaterialListsTask, which loads the inventory locations off the
 * UI thread behind a loading panel; those locations feed the lookup dialog opened by
 * gotoInvLocationLookupList. The search button runs GetPhysInvWorkListCodesTask, which calls the
 * web service in the background and, on success with a non-empty list, starts
 * PhysicalInventorySelectActivity with the location and list, then finishes this screen. Both
 * tasks toggle the same loading and main layouts, and every error path ends in an alert dialog.
 */
package evremex.Android.WorkOrder.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.adapter.LookupAdapter.ValueType;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment.OnSelectItemListener;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseErrorCodeEnum;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.ResponseResult;
import evremex.Android.WorkOrder.webservice.PhysicalInventoryGetCodesWS;

public class PhysicalInventoryGetActivity extends BaseActivity {
	private static final String LOG_TAG = "evremex.Android.WorkOrder.activity.PhysicalInventoryGetActivity";
	private LinearLayout mPhysInvLoading; 
	private LinearLayout mPhysInvMain;
	
	private EditText mInvLocationCode;
	private Button mSearchBtn;
	
	/**
	 * Receives local broadcasts only between onStart and onStop, when it is registered under the
	 * "current_activity_intent_filter" action.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
	
	/**
	 * Filled on a background thread by InitializeMaterialListsTask and null until that load
	 * succeeds.
	 */
	private ArrayList<InventoryLocation> mLocationObjList;
	/**
	 * Holds the codes of mLocationObjList in the same order, rebuilt after each successful load.
	 */
	private ArrayList<String> mLocationCodeList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.phys_inv_get);
			
			// finish() only schedules the close, so the rest of onCreate still runs when
			// isReinitGlobal is set.
			if (isReinitGlobal) this.finish();
			
			// On Honeycomb and later the system title bar shows the title, so the custom title bar
			// is hidden; older versions set the title on the custom widget instead.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.physical_inventory));
			}
			else {
				WorkOrderTitleBarWidget titlebar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
				titlebar.setTitle(getResources().getString(R.string.physical_inventory));
			}
			
			mPhysInvLoading = (LinearLayout)findViewById(R.id.llPhysInvLoading);
			mPhysInvMain = (LinearLayout)findViewById(R.id.llPhysInvMain);
			mInvLocationCode = (EditText)findViewById(R.id.etInvLocation);
									
			mSearchBtn = (Button)findViewById(R.id.btnGetPhysInvCodes);
			mSearchBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					String invLoc = mInvLocationCode.getText().toString();
					// Only an exactly empty string is rejected; a location typed as spaces is
					// still sent to the web service.
					if(!invLoc.equals("")) {				
						GetPhysInvWorkListCodesTask task = new GetPhysInvWorkListCodesTask(invLoc);
						task.execute();
					}
					else {
						Common.getSimpleAlertDialog(PhysicalInventoryGetActivity.this, 
								getResources().getString(R.string.error), 
								getResources().getString(R.string.invalid_inv_loc))
								.show();
					}
				}			
			});
			
			// The location list loads as soon as the screen is built, so the lookup dialog has
			// data once the loading panel disappears.
			InitializeMaterialListsTask task = new InitializeMaterialListsTask();
			task.execute();
		} catch(Exception e) {
			Common.getSimpleAlertDialog(this, 
					getResources().getString(R.string.error), 
					e.toString())
					.show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter("current_activity_intent_filter")
		);		
	}
	
	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// The slide-out-bottom exit mirrors the slide-in-bottom used when the list screen opens
		// this activity.
		finish();
		overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}
	
	/** start lookup dialogs **/
	
	public void gotoInvLocationLookupList(View view) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			LookupDialogFragment newFragment = LookupDialogFragment.newInstance(R.string.location_title);
			newFragment.setAdapter(new LookupAdapter<InventoryLocation>(this, mLocationObjList, ValueType.One, false));
			newFragment.setOnSelectItemListener(new OnSelectItemListener() {
				
				@Override
				public void selectItem(BaseLookupItem value) {
					mInvLocationCode.setText(value.getValue());
				}
			});
			newFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
		} catch (Exception e) {
			Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
		}
	}
	
	private class InitializeMaterialListsTask extends AsyncTask<Void, String, String> {

		@Override 
		protected void onPreExecute() 
		{
			// show please wait message
			mPhysInvMain.setVisibility(View.GONE);
			mPhysInvLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// An empty string means success; onPostExecute treats any other value as an error
			// message to show.
			String errMsg = "";
			try {
				mLocationObjList = Global.WOSetup(PhysicalInventoryGetActivity.this).getInventoryLocations();
			} catch (Exception e) {
				errMsg = e.getMessage();
			}
						
			return errMsg;
		}
		
		@Override
		protected void onPostExecute(String errMsg) {
			// The loading panel is hidden first so the form comes back whether the load succeeded
			// or failed.
			mPhysInvLoading.setVisibility(View.GONE);
			mPhysInvMain.setVisibility(View.VISIBLE);
			
			try {
				if(!errMsg.equals("")) {
					Common.getSimpleAlertDialog(PhysicalInventoryGetActivity.this, 
							getResources().getString(R.string.error), 
							errMsg).show();
				} else {
					mLocationCodeList = new ArrayList<String>();
					for(int i = 0; i < mLocationObjList.size(); i++) {
						mLocationCodeList.add(mLocationObjList.get(i).getCode());
					}
				}
			} catch (Exception e) {
				Common.getSimpleAlertDialog(PhysicalInventoryGetActivity.this, 
						getResources().getString(R.string.error), 
						e.toString())
						.show();
			}
		}		
	}
	
	// get list of physinv work orders 
	
	private class GetPhysInvWorkListCodesTask extends AsyncTask<Void, String, ResponseResult> {
		private PhysicalInventoryGetCodesWS mGetCodesWS;
		private ArrayList<PhysicalInventoryLookup> mPhysInvList;
		private String mInvLocationStr;
					
		public GetPhysInvWorkListCodesTask(String invLocationStr) {
			mInvLocationStr = invLocationStr;
		}
		
		@Override 
		protected void onPreExecute() 
		{
			// show please wait message
			mPhysInvMain.setVisibility(View.GONE);
			mPhysInvLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ResponseResult doInBackground(Void... params) {
			ResponseResult results;
			
			try {
				// The web service object is kept in a field because onPostExecute reads the parsed
				// list from it after an Ok response.
				mGetCodesWS = new PhysicalInventoryGetCodesWS(PhysicalInventoryGetActivity.this, mInvLocationStr);
				results = mGetCodesWS.SendWebServiceRequest();
			} catch(Exception e) {
				// Exceptions become an ApplicationError result, so onPostExecute shows them
				// through the same non-Ok branch as server errors.
				results = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), e.getMessage());
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(ResponseResult result) {
			mPhysInvLoading.setVisibility(View.GONE);
			mPhysInvMain.setVisibility(View.VISIBLE);
			
			try {
				// Checks run in order: login error, certificate error, any other non-Ok code, then
				// Ok; only the last reads the result list.
				if (result.getErrCode()==ResponseErrorCodeEnum.LoginError.index()) {
		            Common.getInvalidLoginAlertDialog(PhysicalInventoryGetActivity.this).show();
		        } else if(result.getErrCode() == ResponseErrorCodeEnum.CertificateError.index()) {
		        	Common.getInvalidCertificateAlertDialog(PhysicalInventoryGetActivity.this, new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							// An AsyncTask instance can execute only once, so accepting the
							// certificate starts a new task for the same location.
							GetPhysInvWorkListCodesTask task = new GetPhysInvWorkListCodesTask(mInvLocationStr);
							task.execute();
						}			        		
		        		
		        	});
		        } else if(result.getErrCode() != ResponseErrorCodeEnum.Ok.index()) {
					Common.getSimpleAlertDialog(PhysicalInventoryGetActivity.this, 
							getResources().getString(R.string.error), 
							result.getMessage())
							.show();
				} else {
					mPhysInvList = mGetCodesWS.getPhysicalInventoryList(); 
					// A null or empty list shows the no_physical_inv alert and keeps the user on
					// this screen.
					if(mPhysInvList != null && mPhysInvList.size() > 0) {											
						Intent physInvSelect = new Intent(PhysicalInventoryGetActivity.this, PhysicalInventorySelectActivity.class);
						// The location and list travel as extras; finishing afterwards removes
						// this screen, so going back from the select screen skips it.
						physInvSelect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						physInvSelect.putExtra("InvLocation", mInvLocationStr);
				    	physInvSelect.putParcelableArrayListExtra("PhysicalInventories", mPhysInvList);
				    	
				    	startActivity(physInvSelect);
				    	finish();
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				    	
					} else {
						Common.getSimpleAlertDialog(PhysicalInventoryGetActivity.this, 
								getResources().getString(R.string.error), 
								getResources().getString(R.string.no_physical_inv))
								.show();
					}
				} 
			} catch (Exception e) {
				Common.getSimpleAlertDialog(PhysicalInventoryGetActivity.this, 
						getResources().getString(R.string.error), 
						e.toString())
						.show();
			}
		}		
	}
}
