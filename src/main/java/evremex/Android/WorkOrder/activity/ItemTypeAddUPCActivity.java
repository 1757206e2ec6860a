/*
 * Lets the user create or edit a stored record that pairs a UPC with an inventory item type, and
 * save or delete it. onCreate reads the intent extras to load an existing record or start a new
 * one, then runs a background task that loads the item types from the setup. When that task
 * finishes, it builds the code list that saveAddUPC checks input against. The user can type
 * values, pick an item type from a lookup dialog, or scan a barcode: a scanned UPC goes straight
 * into its field, while a scanned item code goes to a web service that returns the item type code
 * and description. Two receivers are tied to the lifecycle: one registered from onResume to
 * onPause, and one from onStart to onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.ItemType;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderItemTypeUPCWS;

/**
 * Keeps the record being edited in mAddUPCItem and the loaded item types in two parallel lists;
 * bAdd records whether onCreate started a new record or loaded one.
 */
public class ItemTypeAddUPCActivity extends BaseActivity
{		
	private static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ItemTypeAddUPCActivity";
	
	private TextView mErrorMessage;
	/**
	 * Either loaded from storage by the "Id" extra or newly created; saveAddUPC fills and writes
	 * it, and deleteAddUPC removes it when it has an id.
	 */
	private ItemTypeAddUPC mAddUPCItem;
	
	private EditText mItemTypeCode;
	private TextView mItemTypeDesc;;
	private EditText mUPC;
	
	/**
	 * Created and filled on a background thread by InitializeMaterialListsTask. It stays null
	 * until that task starts, and it feeds both the lookup dialog and the description fallback on
	 * save.
	 */
	private ArrayList<ItemType> mAllItemTypeObjList;
	/**
	 * Holds the codes from mAllItemTypeObjList, built only after a load succeeds; while it is
	 * empty, saveAddUPC rejects every item type code as invalid.
	 */
	private ArrayList<String> mAllItemTypeCodeList = new ArrayList<String>();
	
	/**
	 * Set when onResume registers _receiver, so that onPause unregisters it only when it is
	 * registered and never twice.
	 */
	private boolean mIsRegistered;
	/**
	 * Set by the most recently started lookup task in its onPreExecute; onDestroy uses it to
	 * cancel that task and dismiss its dialog.
	 */
	private ItemTypeUPCTask mUPCTask;
	
	/**
	 * Assigned only below Honeycomb; the later use in InitializeMaterialListsTask sits behind the
	 * same version check.
	 */
	private WorkOrderTitleBarWidget _woTitleBar;
	/**
	 * Loading panel; InitializeMaterialListsTask shows it and hides the form in _svTransfer until
	 * loading ends.
	 */
	private LinearLayout _llTransfer;
	private ScrollView _svTransfer;
	/**
	 * True from the load task's onPreExecute to its onPostExecute; while it is true,
	 * onOptionsItemSelected ignores menu taps.
	 */
	private boolean _isInitializing;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		try
		{
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.it_addupc);
    		// finish() only asks for the activity to close, so the rest of onCreate still runs
    		// after it.
    		if (isReinitGlobal)
    		{
    			finish();
    		}
    		
    		// Setup Title
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	{
        		findViewById(R.id.woTitleBar).setVisibility(View.GONE);
        		setTitle(getResources().getString(R.string.addupc));
        	}
        	else
        	{
        		_woTitleBar = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
        		_woTitleBar.setTitle(getResources().getString(R.string.addupc));
        		
        	}
        	
    		mErrorMessage = (TextView) findViewById(R.id.lblAddUPCErrorMessage);
			mUPC = (EditText)findViewById(R.id.txtUPC);
			mScanUPC = (ImageButton)findViewById(R.id.btnScanUPC);
			mItemTypeCode = (EditText)findViewById(R.id.txtItemType);
			mScanItemType = (ImageButton)findViewById(R.id.btnScanItemType);
			mItemTypeDesc = (EditText)findViewById(R.id.txtDescription);
			_llTransfer = (LinearLayout) findViewById(R.id.llITAddUPCLoading);
			_svTransfer = (ScrollView) findViewById(R.id.svITAddUPC);
        	
        	// The extras choose the mode. An "Id" greater than zero loads that stored record and
        	// sets bAdd false. Otherwise a new record is made, with the "UPC" extra, if present,
        	// put in the UPC field; for example, Id 0 with a UPC extra gives a new record with
        	// that UPC prefilled.
        	Bundle bundle = getIntent().getExtras();
        	if (bundle != null)
        	{
        		if (bundle.getLong("Id", 0) > 0)
        		{
        			mAddUPCItem = ItemTypeAddUPC.getItemTypeAddUPC(this, bundle.getLong("Id"));
        			bAdd = false;
        		}
        		else
        		{
        			String UPC = bundle.getString("UPC");
        			mUPC.setText(UPC);
        			mAddUPCItem = new ItemTypeAddUPC();
        			bAdd = true;
        		}
        	}
        	else
        	{
        		mAddUPCItem = new ItemTypeAddUPC();
        		bAdd = true;
        	}	
			
			
			mErrorMessage.setVisibility(View.GONE);
			
			if (!bAdd)
			{
				// A stored error message from earlier processing is shown above the form; when it
				// is null or empty, the label stays hidden.
				if (mAddUPCItem.getErrorMsg() !=null && !mAddUPCItem.getErrorMsg().equals(""))
				{
	        		mErrorMessage.setVisibility(View.VISIBLE);
	        		mErrorMessage.setText(mAddUPCItem.getErrorMsg());
				}
				
				mUPC.setText(mAddUPCItem.getUPC());
				mItemTypeCode.setText(mAddUPCItem.getItemType());
				mItemTypeDesc.setText(mAddUPCItem.getItemTypeDesc());
			}
			
			// Started after the fields are filled; the form stays hidden and saving is blocked
			// until this task's onPostExecute runs.
			new InitializeMaterialListsTask().execute();
		}
		catch (Exception ex)
		{
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
		}
    }
	
	@Override
	protected void onStart() 
	{
		// Listens for local broadcasts with the action "current_activity_intent_filter" only while
		// the activity is started; onStop removes the registration.
		super.onStart();
		//Register mBroadcastReceiver to receive messages.
		    LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
		      new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() 
	{
		 // Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		try
		{
			// _receiver gets progress broadcasts only while the activity is resumed, so the
			// progress bar's starting state is taken from Global.isSyncing, which covers
			// broadcasts sent while it was paused.
			IntentFilter filter = new IntentFilter();
	        filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
	        registerReceiver(_receiver, filter);
			mIsRegistered = true;
			
			if (Global.isSyncing)
			{
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
			}
			else
			{
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
			}
		}
		catch (Exception e)
        {
        	Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
        }
	}
	
	@Override
	protected void onPause() 
	{
		if (mIsRegistered)
		{
			unregisterReceiver(_receiver);
			mIsRegistered = false;
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any lookup still running and dismisses its progress dialog, so the dialog is not
		// left open on a destroyed activity.
		if (mUPCTask != null)
		{
			mUPCTask.cancel(true);
			mUPCTask._pd.dismiss();
			mUPCTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Closes with the same slide-out-bottom animation used after save and delete.
		finish();
				
	    overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		try
		{		    
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.inventory_menu, menu);
		    // The shared inventory menu is reused here without its scan item; scanning is done
		    // through the scan buttons beside the fields.
		    menu.removeItem(R.id.scan);
		}
		catch (Exception e)
		{
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
			return false;
		}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {	
    	try
		{
    		// Save checks input against mAllItemTypeCodeList, which is filled only after loading
    		// finishes, so menu taps during loading are ignored.
    		if (_isInitializing){ return true; }
    		
    		// Only save and delete are handled; any other item falls through and still reports the
    		// event as consumed.
    		switch (item.getItemId()) 
    	    {    	     
    	        case R.id.save:
    	        	saveAddUPC();
    	            break;
    	            
    	        case R.id.delete:
    	        	deleteAddUPC();
    	        	break;
    	    }
		}
		catch (Exception e)
		{
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
		}
    	    
    	return true;
    }
       
	private void saveAddUPC(){
		try
		{			
			// Every value is trimmed first, so input made only of spaces counts as empty; for
			// example, an item type of "   " with any UPC throws "Must fill out all fields".
			String itemTypeCode = mItemTypeCode.getText().toString().trim();
			String UPC = mUPC.getText().toString().trim();
			String itemTypeDesc = mItemTypeDesc.getText().toString().trim();
			
			if (itemTypeCode.equals("") || UPC.equals("")) 
			{
				throw new Exception("Must fill out all fields");
			}
			
			if (itemTypeCode.equals("")) 
			{
				throw new Exception(getResources().getString(R.string.missing_item_type));
			}
			// The code must match a loaded item type code exactly, since contains uses
			// String.equals, which is case-sensitive.
			if (!mAllItemTypeCodeList.contains(itemTypeCode)) 
			{
				throw new Exception(getResources().getString(R.string.invalid_item_type));
			}
			
			// An empty description is looked up from the loaded item types by code and also shown
			// in the field; it stays empty if nothing matches.
			if (itemTypeDesc.equals("")) {
				itemTypeDesc = getInventoryItemTypeDescriptionByCode(itemTypeCode);
				mItemTypeDesc.setText(itemTypeDesc);
			}

			// A new random GUID is set on every save, including when a loaded record is edited,
			// and the error message is cleared so the saved record no longer carries the earlier
			// error.
			mAddUPCItem.setRandomGUID();
			mAddUPCItem.setUPC(UPC);
			mAddUPCItem.setItemType(itemTypeCode);
			mAddUPCItem.setItemTypeDesc(itemTypeDesc);
			mAddUPCItem.setErrorMsg(null);
			mAddUPCItem.write(this);
			
			// The screen closes only after write returns; any exception before this leaves it open
			// and shows the message in a dialog.
			finish();
			
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
		catch (NumberFormatException nfe) 
		{  
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.invalid_quantity)).show();
		}
		catch (Exception e)
        {
        	Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
        }
	}
	
	private void deleteAddUPC(){
		try	{			
			// An id of zero means the record was never stored, so there is nothing to delete; the
			// screen closes in both cases.
			if (mAddUPCItem.getId() > 0) {				
				mAddUPCItem.delete(this);
			}
			
			finish();
			
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
		catch (Exception e)
        {
        	Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
        }
	}
	
	/**
	 * Scans the list in order and returns the description of the first code that matches; it
	 * returns an empty string for an empty code, a list not yet created, or no match.
	 */
	private String getInventoryItemTypeDescriptionByCode(String code) {
		if (code.equals("")) {
			return "";
		}
		if (mAllItemTypeObjList == null) {
			return "";
		}
		for (int i = 0; i < mAllItemTypeObjList.size(); i++) {
			if (mAllItemTypeObjList.get(i).getCode().equals(code)) {
				return mAllItemTypeObjList.get(i).getDesc();
			}
		}
		
		return "";
	}
	
	/**
	 * Opens a lookup dialog over the loaded item types; choosing one puts the item's value in the
	 * code field and its description in the description field.
	 */
	public void gotoItemTypeLookupList(View view){	
		try
		{
			FragmentManager fm = getSupportFragmentManager();
	    	FragmentTransaction ft = fm.beginTransaction();
	    	LookupDialogFragment mCodeListFragment =  LookupDialogFragment.newInstance(R.string.item_type_title) ;
			mCodeListFragment.setAdapter(
					new LookupAdapter<>(this, mAllItemTypeObjList, LookupAdapter.ValueType.Two, false));
					mCodeListFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener()
					{			
						@Override
						public void selectItem(BaseLookupItem selectedItem) 
						{
							mItemTypeCode.setText(selectedItem.getValue());
					 		mItemTypeDesc.setText(selectedItem.getDesc());
						}
					});
					mCodeListFragment.show(ft, LookupDialogFragment.class.getName());
		}
		catch (Exception ex)
		{
			Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), ex.toString()).show();
		}
	}
	
	/**
	 * Requires an internet connection. If Play Services are available, the built-in capture
	 * activity is used with autofocus under SCAN_UPC_CODE; otherwise the external scanner app is
	 * started through its SCAN intent, limited to that package, under SCAN_UPC_CODE_APP. The
	 * request code tells onActivityResult which path and which field the result belongs to.
	 */
	public void gotoScanUPC(View view){
	try
	{
		if (Global.isConnectedToInternet(this))
		{
			if (Common.isPlayServicesAvailable(this))
			{
				Intent intent = new Intent(this, BarcodeCaptureActivity.class);
				intent.putExtra("AutoFocus", true);

				startActivityForResult(intent, SCAN_UPC_CODE);
			}
			else
			{
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.setPackage("com.google.zxing.client.android");
				startActivityForResult(intent, SCAN_UPC_CODE_APP);
			}
		}
		else
		{
			Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), 
	 			 getResources().getString(R.string.no_connection)).show();
		}	 				
	}
	catch (android.content.ActivityNotFoundException anfe)
	{
 		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
 		alertDialog.setTitle(getResources().getString(R.string.barcode_scanner));
 		alertDialog.setMessage(getResources().getString(R.string.download_scanner));
 		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int which) 
 			{
 				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
 				startActivity(intent);
 			}
 		});
 		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
 		{
 			public void onClick(DialogInterface dialog, int which) 
 			{
 				return;
 			}
 		});
 		alertDialog.show();
 	}
	catch (Exception ex)
	{
		Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), ex.toString()).show();
	}
	}
	
	/**
	 * Same routing as gotoScanUPC but with the item-code request codes, whose results go through
	 * the web service lookup instead of straight into a field.
	 */
	public void gotoScanItemType(View view){
	try
	{
		if (Global.isConnectedToInternet(this))
		{
			if (Common.isPlayServicesAvailable(this))
			{
				Intent intent = new Intent(this, BarcodeCaptureActivity.class);
				intent.putExtra("AutoFocus", true);

					startActivityForResult(intent, SCAN_ITEM_CODE);
			}
			else
			{
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.setPackage("com.google.zxing.client.android");
				startActivityForResult(intent, SCAN_ITEM_CODE_APP);
			}
		}
		else
		{
			Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), 
	 			 getResources().getString(R.string.no_connection)).show();
		}	 				
	}
	catch (android.content.ActivityNotFoundException anfe)
	{
 		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
 		alertDialog.setTitle(getResources().getString(R.string.barcode_scanner));
 		alertDialog.setMessage(getResources().getString(R.string.download_scanner));
 		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() 
 		{
 			public void onClick(DialogInterface dialog, int which) 
 			{
 				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
 				startActivity(intent);
 			}
 		});
 		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
 		{
 			public void onClick(DialogInterface dialog, int which) 
 			{
 				return;
 			}
 		});
 		alertDialog.show();
	}
	catch (Exception ex)
	{
		Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), ex.toString()).show();
	}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Codes 1 and 2 come from BarcodeCaptureActivity, which reports CommonStatusCodes.SUCCESS
		// and puts a Barcode parcelable under "Barcode"; codes 3 and 4 come from the external app,
		// which uses RESULT_OK and a "SCAN_RESULT" string.
		if (requestCode == SCAN_ITEM_CODE || requestCode == SCAN_UPC_CODE)
		{	
			if (resultCode == CommonStatusCodes.SUCCESS)
	        {
	            if (intent != null)
	            {
	                Barcode barcode = intent.getParcelableExtra("Barcode");
	                if (requestCode == SCAN_UPC_CODE)
                		mUPC.setText(barcode.rawValue);
                	else if (requestCode == SCAN_ITEM_CODE)
                		new ItemTypeUPCTask(barcode.rawValue).execute();
	            }
	        
	        }
	        else
	        {
	        	// On failure, the dialog shows the status code text when an intent came back, and
	        	// an empty message otherwise.
	        	if (intent != null)
	        	{
	        		Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
	        	}
	        	else
	        	{
	        		Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
	        	}
	        }
		}
		
		else if (requestCode == SCAN_ITEM_CODE_APP || requestCode == SCAN_UPC_CODE_APP)
		{
			if (resultCode == RESULT_OK)
			{
				// The external app's scanned text; a UPC is written straight to the field, while
				// an item code starts a service lookup.
				String barCode = intent.getStringExtra("SCAN_RESULT");
				
				if (requestCode==SCAN_UPC_CODE_APP)
	            {
	                mUPC.setText(barCode);
	            }
	            else if (requestCode==SCAN_ITEM_CODE_APP)
	            {
	            	new ItemTypeUPCTask(barCode).execute();
	            }
	            
			}
			else
			{
				// A cancelled external scan with no returned intent shows no dialog.
				if (intent != null)
	        	{
	        		Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
	        	}
			}
		}
	}
	
	/**
	 * Sends one scanned value to WorkOrderItemTypeUPCWS behind a progress dialog the user can't
	 * cancel; _ws is set to null to mark that the request could not be made.
	 */
	private class ItemTypeUPCTask extends AsyncTask<Void, String, String>
    {
    	WorkOrderItemTypeUPCWS _ws;
    	private final ProgressDialog _pd = new ProgressDialog(ItemTypeAddUPCActivity.this);
    	String _upc;
    	
    	public ItemTypeUPCTask(String upc) 
		{
			_upc = upc;
		}
    	
    	@Override
    	protected void onPreExecute() 
    	{
    		// Registers itself as the current task so that onDestroy can cancel it.
    		mUPCTask = this;
    		_pd.setMessage(getResources().getString(R.string.retrieve_item_type));
			_pd.setCancelable(false);
        	_pd.show();
    	}
    	@Override	
		protected String doInBackground(Void... params) 
    	{
    		String responseMessage = "";
    		try
    		{		
    			_ws = new WorkOrderItemTypeUPCWS(ItemTypeAddUPCActivity.this, _upc);
    			// Returns the response message; if an exception is thrown, its text is returned
    			// instead and _ws is cleared, which onPostExecute reads as the service not having
    			// run.
    			responseMessage = _ws.SendWebServiceRequest().getMessage();   
    				
    		}    
    		catch (Exception e)
    		{
    			_ws = null;
    			responseMessage = e.toString();
    		}

    		if (_pd.isShowing()) _pd.dismiss();
    		return responseMessage;
    	}
    	
    	@Override
		protected void onPostExecute(String responseMessage) 
		{  
    		//Web Service did not run.
    		if (_ws == null) 
    		{		
    			Common.getSimpleAlertDialog(ItemTypeAddUPCActivity.this,
    					getResources().getString(R.string.error), responseMessage).show();
    		}
    		//Login Error
    		else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index())
				Common.getInvalidLoginAlertDialog(ItemTypeAddUPCActivity.this).show();
    		else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index())
				Common.getInvalidCertificateAlertDialog(ItemTypeAddUPCActivity.this, new Common.OnInvalidCertificateAcceptance() {
					
					@Override
					public void accepted() 
					{
						new ItemTypeUPCTask(_upc).execute();
					}
				}).show();
    		//Generic Error
    		else if (_ws.getErrorCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
    			Common.getSimpleAlertDialog(ItemTypeAddUPCActivity.this, 
						getResources().getString(R.string.error), _ws.getErrorMessage()).show();
    		}
    		else
    		{
    			// On success, both fields are replaced with the service's code and description;
    			// they are not checked against the loaded list here, since saveAddUPC does that.
    			mItemTypeCode.setText(_ws.getItemTypeCode());
    			mItemTypeDesc.setText(_ws.getDescription());
    		}
		}
    }
	
	/**
	 * Loads every item type from the work-order setup off the UI thread, hiding the form and
	 * blocking menu actions until it finishes.
	 */
	private class InitializeMaterialListsTask extends AsyncTask<Void, String, String>
    {
		
    	@Override
    	protected void onPreExecute() 
    	{	    			
    		_svTransfer.setVisibility(View.GONE);
            _llTransfer.setVisibility(View.VISIBLE);
            
    		_isInitializing = true;
    	}
    	@Override	
		protected String doInBackground(Void... params) 
    	{
    		String errorMessage = "";
    		try
    		{		   
				// A new list is filled with the inventoried, non-inventoried and tracked item
				// types, in that order, and duplicates across the groups are kept. If an exception
				// is thrown partway, the list keeps the groups added before it.
				mAllItemTypeObjList = new ArrayList<ItemType>();
				mAllItemTypeObjList.addAll(Global.WOSetup(ItemTypeAddUPCActivity.this).getInventoriedItemTypes());
				mAllItemTypeObjList.addAll(Global.WOSetup(ItemTypeAddUPCActivity.this).getNonInventoriedItemTypes());
				mAllItemTypeObjList.addAll(Global.WOSetup(ItemTypeAddUPCActivity.this).getTrackedItemTypes());
    		}    
    		catch (Exception e)
    		{
    			errorMessage = e.getMessage();
    		}
    		
    		return errorMessage;
    	}
    	
    	@Override
		protected void onPostExecute(String errorMessage) 
		{    		
    		_llTransfer.setVisibility(View.GONE);
            _svTransfer.setVisibility(View.VISIBLE);
            _isInitializing = false;
            
            try
			{
	    		// On error, the message is shown and mAllItemTypeCodeList stays empty, so every
	    		// save attempt fails with the invalid item type message.
	    		if (!errorMessage.equals("")) 
				{
					Common.getSimpleAlertDialog(ItemTypeAddUPCActivity.this, getResources().getString(R.string.error), errorMessage).show();	
									
				}
				else
				{
					// Built only after a successful load. Until then mAllItemTypeCodeList stays
					// empty.
					mAllItemTypeCodeList = new ArrayList<String>();
        			// One code per item type, in the same order as mAllItemTypeObjList.
        			for (int i = 0; i < mAllItemTypeObjList.size(); i++)
        			{
        				mAllItemTypeCodeList.add(mAllItemTypeObjList.get(i).getCode());
        			}
        			// Below Honeycomb the title bar button serves as save, and it is shown only
        			// after a load succeeds.
        			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        			{
        				_woTitleBar.showButton();
        				_woTitleBar.setButtonOnClickListener(new View.OnClickListener()	
        				{		
        					@Override
        					public void onClick(View v)
        					{
        						saveAddUPC();
        					}
        				});
        			}
				}
			}
    		catch (Exception e)
        	{
        		Common.getSimpleAlertDialog(ItemTypeAddUPCActivity.this, getResources().getString(R.string.error), e.toString()).show();
        	}
		}
    }
	
	//Shows the sync progress and invalid login alerts
	private BroadcastReceiver _receiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {   
        	Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
            	// Only the progress action is handled. "IsSyncing" must equal "Yes" to show the
            	// bar, and a missing "IsInvalidLogin" reads as false.
            	if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION"))
                {            
                	if (bundle.get("IsSyncing").equals("Yes"))
					{
						((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
					}
					else
					{
						((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
					}
                	
                	if (bundle.getBoolean("IsInvalidLogin"))
                	{
                		Common.getInvalidLoginAlertDialog(ItemTypeAddUPCActivity.this).show();
                	}
                }                
            }     
        }
	};	
	
	/**
	 * True for a new record; onCreate uses it to decide whether to copy the stored record into the
	 * fields.
	 */
	private boolean bAdd = false;
	private ImageButton mScanItemType;
	private ImageButton mScanUPC;
	
	/**
	 * Scan Request Codes
	 */
	private static final int SCAN_ITEM_CODE = 1;
	/**
	 * Codes 1 and 2 mark the built-in capture activity and 3 and 4 the external scanner app;
	 * within each pair, one fills the UPC field and the other starts the item-code lookup.
	 */
	private static final int SCAN_UPC_CODE = 2;
	private static final int SCAN_ITEM_CODE_APP = 3;
	private static final int SCAN_UPC_CODE_APP = 4;
	
    /**
     * Built with this activity and registered only between onStart and onStop for the
     * "current_activity_intent_filter" action.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
    
}
