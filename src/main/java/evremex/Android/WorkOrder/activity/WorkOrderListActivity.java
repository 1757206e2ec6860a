/*
 * Shows one of three work-order lists (assigned, unassigned or completed, picked by the ListType
 * intent extra) and keeps it in step with the shared Global work-order store. onCreate turns
 * Global's keys for that list into items, sorts them by the saved SortBy and SortByOrder
 * preferences and binds them to a WorkOrderListAdapter. When a detail screen opened from here
 * returns, only the work order in _selectedWorkOrder is refreshed. A sync progress broadcast
 * toggles the progress bar and rebuilds the list when a sync ends. Search, sort and route open
 * from the options menu or, before Honeycomb, from title bar buttons, and the completed list adds
 * a long-press multi-select delete mode.
 */
package evremex.Android.WorkOrder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MapTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter.WorkOrderListItem;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.fragment.SortSelectDialogFragment;
import evremex.Android.WorkOrder.fragment.WorkOrderSearchDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WorkOrderListComparator;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class WorkOrderListActivity extends BaseActivity {

	private static final String LOG_TAG = "WorkOrderListActivity";
	/**
	 * Request code sent by gotoRoute when it asks for location permission, and matched in
	 * onRequestPermissionsResult to retry the route.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	
	/**
	 * Read by refreshWorkOrderList: when true as the assigned list resumes, the whole list is
	 * rebuilt rather than one item updated, and then the flag is cleared. onCreate resets it.
	 */
	public static boolean _createdNewWO = false;
	
	/**
	 * Items behind the adapter; initWorkOrderList replaces the list, the sort paths reorder it in
	 * place, and gotoSearch hands it to the search dialog.
	 */
	ArrayList<WorkOrderListItem> woList;
		
	/**
	 * False until the first onResume after onCreate, so that resume skips a refresh the fresh
	 * build in onCreate already covers.
	 */
	private boolean _isDoResume;
	/**
	 * Code of the work order last opened from this list; the next onResume refreshes only this
	 * item. It is "0" after onCreate and "" after each refresh.
	 */
	private String _selectedWorkOrder;
	private ListView _lv;
	private WorkOrderListAdapter _listAdapter;
	private TextView _tvEmpty;
	/**
	 * Compared against Global.ListType names; it picks the key set, the title, whether route is
	 * offered and whether long-press delete is enabled.
	 */
	String _listType; 
	/**
	 * Holds the delete and cancel buttons; visible only while the completed list is in
	 * multi-select mode.
	 */
	private LinearLayout _llButtonBar;
	/**
	 * Guards onPause so _receiver is unregistered only if the matching onResume registered it.
	 */
	private boolean mIsRegistered;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	try {
	    	setContentView(R.layout.workorderlist);
			// From Honeycomb on the action bar carries the title and the menu, so the custom title
			// bar is hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
			
			_lv = (ListView)findViewById(R.id.lvWorkOrder);
			_tvEmpty = (TextView)findViewById(R.id.tvEmpty);
	    	
	    	Bundle extras = getIntent().getExtras();     
	    	_listType = extras.getString("ListType");
	    	_llButtonBar = (LinearLayout)findViewById(R.id.llButtonBar);
	    	
	    	
			// Must follow reading _listType, since every title and button choice depends on it.
			setTitle();
	
	    	_selectedWorkOrder = "0";
	    	_createdNewWO = false;
			// Builds, sorts and binds the list once here; the first onResume then skips its
			// refresh because _isDoResume is still false.
			initWorkOrderList();
			
	    	_isDoResume = false;
    	
    	} catch (Exception e) {
        	// Any failure during setup, such as a missing ListType extra, is reported in a dialog
        	// instead of closing the activity.
        	AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
        	dlg.show();
        }
    }    

    @Override
    protected void onStart() {
        super.onStart();
        
        // The Firebase message receiver is registered only while the activity is visible, from
        // onStart until the matching unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver((mBroadcastReceiver),
                new IntentFilter("current_activity_intent_filter")
        );

    }
    

	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	try {
    		
    		// No work order counts as open while the list is in front; an item click sets the code
    		// again just before opening the detail screen.
    		Global.WorkOrderCodeInUse = "";
    		
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
    		
    		// The sync progress receiver lives only between onResume and onPause, so broadcasts
    		// sent while paused are missed; the check below sets the progress bar from
    		// Global.isSyncing to make up for that.
    		registerReceiver(_receiver, filter);
    		mIsRegistered = true;

	    	if (Global.isSyncing)
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
	    	else
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();

			// After the first resume, each return from a detail screen refreshes the one work
			// order that was opened, not the whole list.
			if (_isDoResume)
				refreshWorkOrderList();
			else
				_isDoResume = true;
    	
    	} catch (Exception e) {
        	AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
        	dlg.show();
        }
    }
    
    @Override
    protected void onPause() {
        if(mIsRegistered) {
        	unregisterReceiver(_receiver);
        	mIsRegistered = false;
        }
        
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The adapter's timers are stopped so they do not run past the activity.
        if (_listAdapter != null)
            _listAdapter.cancelTimers();
        super.onDestroy();
    }
    
    /**
     * The receiver gets this activity as its context when the activity is constructed, before
     * onStart registers it.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
	
	@Override
	 public void onBackPressed() {
		finish();
	    // Back plays the reverse of the slide used when a work order is opened.
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	 }
	
    private void setTitle() {
		
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			findViewById(R.id.woTitleBar).setVisibility(View.GONE);
    		// An unmatched list type leaves the default title.
    		if (_listType.equalsIgnoreCase(Global.ListType.Assigned.toString()))
    			setTitle(getResources().getString(R.string.my_wos));
    		else if (_listType.equalsIgnoreCase(Global.ListType.Unassigned.toString()))
    			setTitle(getResources().getString(R.string.my_unassigned_wos));
			else if (_listType.equalsIgnoreCase(Global.ListType.Completed.toString()))
				setTitle(getResources().getString(R.string.my_completed_wos));
    	} else {
    		if (_listType.equalsIgnoreCase(Global.ListType.Assigned.toString()))
    			((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.my_wos));
    		else if (_listType.equalsIgnoreCase(Global.ListType.Unassigned.toString()))
    			((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.my_unassigned_wos));
			else if (_listType.equalsIgnoreCase(Global.ListType.Completed.toString()))
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.my_completed_wos));
    		
	        
			((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showSearchButton();
			((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setSearchButtonButtonOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoSearch();
				}
			});
			
			((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showSortButton();
			((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setSortButtonButtonOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoSort();
				}
			});
			
			// Route is offered only on the assigned list, and only when checkPlayServices passes.
			if (_listType.equalsIgnoreCase(Global.ListType.Assigned.toString())) {
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showRouteButton();
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setRouteButtonButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Common.checkPlayServices(WorkOrderListActivity.this))
                            gotoRoute();
					}
				});
			}

        }
	}
    
	private ArrayList<WorkOrderListItem> getWorkOrderListItems() 
			throws ParseException {
		
		ArrayList<WorkOrderListItem> lst = new ArrayList<WorkOrderListItem>();
        
        // Starts empty, so an unknown list type yields an empty list and the empty text is shown.
        String[] arWOCodes = new String[0];
       
        if (_listType.equalsIgnoreCase(Global.ListType.Assigned.toString())) {
        	arWOCodes = Global.getAssignedWOKeys();
    	} else if (_listType.equalsIgnoreCase(Global.ListType.Unassigned.toString())) {
    		arWOCodes = Global.getUnassignedWOKeys();
    	} else if (_listType.equalsIgnoreCase(Global.ListType.Completed.toString())) {
    		arWOCodes = Global.getCompletedWOKeys();
    	}
        
        for (int i = 0; i < arWOCodes.length; i++) {
        	WorkOrder wo = Global.getWorkOrderByCode(arWOCodes[i]);
        	// Codes whose work order is not found in Global are skipped, so the list can be
        	// shorter than the key array.
        	if (wo != null) {
        		WorkOrderListItem item = new WorkOrderListItem(this,
        													   wo.getWOCode(), 
        													   wo.getPropertyCode(),
        													   wo.getUnitCode(), 
        													   wo.getDescription(),
        													   wo.getSyncStatus(),
        													   wo.getResult(),
        													   wo.getCallDate(),
        													   wo.getScheduleDate(),
        													   wo.getPriority(),
        													   wo.getCategory(),
        													   wo.getSubCategory(),
        													   wo.getWOStatus(),
        													   wo.getScheduleDateTime(),
        													   wo.getDueDate(),
        													   wo.getVendorName());
            	lst.add(item);
        	}
        }


        return lst;
	}

	
	private void initWorkOrderList() throws ParseException {
		 
		woList = getWorkOrderListItems();

		SecurePreferences prefs = new SecurePreferences(this);		
        // Sort falls back to CODE ascending when nothing is saved; for example, saved UNIT and
        // Descend order the list by unit, highest first.
        java.util.Collections.sort(woList, 
        		new WorkOrderListComparator(Global.SortBy.valueOf(prefs.getString("SortBy", Global.SortBy.CODE.name())), 
        				                    Global.SortByOrder.valueOf(prefs.getString("SortByOrder", Global.SortByOrder.Ascend.name()))));

		// Timers of the old adapter are cancelled before it is replaced, so the old adapter stops
		// its timers once it is no longer shown.
		if (_listAdapter != null)
			_listAdapter.cancelTimers();
		_listAdapter = new WorkOrderListAdapter(this, woList);
		
	    _lv.setAdapter(_listAdapter);
	    _lv.setTextFilterEnabled(false);

		// Restores the normal click-to-open listener and, for completed lists, long-press delete;
		// this also ends any multi-select mode in progress.
		initListViewParams();
	    
	    if (_listAdapter.getCount() > 0)
	    	_tvEmpty.setVisibility(View.GONE);
	    else
	    	_tvEmpty.setVisibility(View.VISIBLE);
	}
	
	private void refreshWorkOrderList() throws ParseException {
		
		// Looks up the work order just edited so its row can be updated or dropped.
		WorkOrder wo = Global.getWorkOrderByCode(_selectedWorkOrder);
		
		if (wo != null) {
		

			boolean doRemove = false;
			// On the unassigned list, a work order whose code now appears among the assigned keys
			// is removed; for example, taking code 1234 moves it out of this list.
			if (_listType.equals(Global.ListType.Unassigned.toString())) {
				// a work order that is now assigned leaves the unassigned list
				String[] assignedKeys = Global.getAssignedWOKeys();
				for (int i = 0; i < assignedKeys.length; i++) {
					if (wo.getWOCode().equals(assignedKeys[i])) {
						doRemove = true;
						break;
					}
				}
			} else if (_listType.equals(Global.ListType.Assigned.toString()) && _createdNewWO) {
				initWorkOrderList();
				_createdNewWO = false;
			}
			
			if (!doRemove) {			
				 // Builds a fresh item from the stored work order so edited fields such as status
				 // or schedule show without a full rebuild.
				 WorkOrderListItem item = new WorkOrderListItem(this,
		    			 										wo.getWOCode(), 
		    													wo.getPropertyCode(),
		    													wo.getUnitCode(), 
		    													wo.getDescription(),
		    													wo.getSyncStatus(),
		    													wo.getResult(),
		    													wo.getCallDate(),
		    													wo.getScheduleDate(),
		    													wo.getPriority(),
		    													wo.getCategory(),
		    													wo.getSubCategory(),
		    													wo.getWOStatus(),
		    													wo.getScheduleDateTime(),
		    													wo.getDueDate(),
		    													wo.getVendorName());
				 
				 _listAdapter.updateItemByCode(_selectedWorkOrder, item);
			} else {
				_listAdapter.removeItemByCode(_selectedWorkOrder);
			}
		} else {
			// A work order no longer in the store loses its row.
			_listAdapter.removeItemByCode(_selectedWorkOrder);
		}
		
		SecurePreferences prefs = new SecurePreferences(this);		
        // Re-sorts because the edited fields may be the sort key, which can move the row.
        java.util.Collections.sort(woList, 
        		new WorkOrderListComparator(Global.SortBy.valueOf(prefs.getString("SortBy", Global.SortBy.CODE.name())), 
        				                    Global.SortByOrder.valueOf(prefs.getString("SortByOrder", Global.SortByOrder.Ascend.name()))));
		
		_listAdapter.notifyDataSetChanged();
		// Cleared so a later resume without a new selection refreshes nothing that was already
		// handled.
		_selectedWorkOrder = "";
		
	    if (_listAdapter.getCount() > 0)
	    	_tvEmpty.setVisibility(View.GONE);
	    else
	    	_tvEmpty.setVisibility(View.VISIBLE);
	}
	
    /**
     * Handles sync progress broadcasts: shows the progress bar while IsSyncing is "Yes"; otherwise
     * hides it and rebuilds the list to pick up what the sync changed.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			 try{
 				
				 Bundle extras = intent.getExtras();
				 if (extras != null) {
					 if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
						 if (extras.get("IsSyncing").equals("Yes"))
							((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
						 else {
							((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
	                        // Full rebuild, since a finished sync may have added, removed or
	                        // changed any work order.
	                        initWorkOrderList();
                        }

                        // Bundle.getBoolean returns false when the key is absent, so the
                        // invalid-login dialog appears only when the sender sets it.
                        boolean isInvalidLogin = extras.getBoolean("IsInvalidLogin");
						if (isInvalidLogin) {
                            AlertDialog dlg = Common.getInvalidLoginAlertDialog(WorkOrderListActivity.this);
                            dlg.show();															 
                        }
					}
				 }
    			 
			 } catch (Exception e) {
                 AlertDialog dlg = Common.getSimpleAlertDialog(WorkOrderListActivity.this, getResources().getString(R.string.error), e.getMessage());
                 dlg.show();															 
             }
		}
	};
	
	/**
	 * Leaves multi-select mode without deleting: hides the bar, clears every selection and
	 * restores the normal listeners.
	 */
	public void cancelDelete(View view) {
		_llButtonBar.setVisibility(View.INVISIBLE);
		
		for (int i = 0; i < _listAdapter.getCount(); i++)
			_listAdapter.getItem(i).setIsSelected(false);
		 		
		_listAdapter.notifyDataSetChanged();

		initListViewParams();
	};

	/**
	 * Deletes every selected completed work order: removes its saved XML file and attachments,
	 * drops the rows, restores normal mode and rebuilds the Global cache.
	 */
	public void deleteSelectedWOs(View view) {
		try {
	
			_llButtonBar.setVisibility(View.INVISIBLE);

			ArrayList<WorkOrderListItem> woRemoveList = new ArrayList<WorkOrderListItem>();
			  

			for (int i = 0; i < _listAdapter.getCount(); i++) {
				WorkOrderListItem wo = _listAdapter.getItem(i);
				if (wo.getIsSelected()) {
					// For code 1234 the file is 1234_WOInfo_0.xml in the completed folder; a
					// missing file is skipped.
					File xmlFile = new File(Global.CompletedFolderPath(), wo.getWOCode() + "_" + "WOInfo_0.xml");
					if (xmlFile.exists())
						xmlFile.delete();
					Common.removeAttachments(wo.getWOCode());
		
					woRemoveList.add(wo);
				}
			}
			 
			// Rows are removed after the loop so the indexes used by getItem stay valid while
			// scanning.
			_listAdapter.removeItems(woRemoveList);
			
			initListViewParams();
			
			_listAdapter.notifyDataSetChanged();
	
			// Reloads Global's cache so the deleted work orders are not served again.
			Global.initWOCache(this);
		 	
			// The empty text appears when the last item was deleted.
			if (_listAdapter.getCount() > 0)
		    	_tvEmpty.setVisibility(View.GONE);
		    else
		    	_tvEmpty.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {
			AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			dlg.show();
		}
	};
	
    private void initListViewParams()
    {
		_lv.setOnItemClickListener(getWOListOnItemClickListener());

		// Only the completed list gets the long-press delete mode.
		if (_listType.equals(Global.ListType.Completed.toString())) {
			_lv.setLongClickable(true);
	
	        
	        _lv.setOnItemLongClickListener(new OnItemLongClickListener() {
	        	@Override
	        	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {         
		        	try {            
		        		// The first long-press enters multi-select mode: the bar shows and the
		        		// pressed item starts out selected.
		        		_llButtonBar.setVisibility(View.VISIBLE);
		        		
		        		WorkOrderListItem wo = _listAdapter.getItem(position);
		        		wo.setIsSelected(true);
		        		
	        			view.setBackgroundResource(R.drawable.list_selector_background_error);
	        			
	        			// While in this mode, long-press is off and taps toggle selection instead
	        			// of opening the work order; cancelDelete or deleteSelectedWOs restore
	        			// both.
	        			_lv.setLongClickable(false);
	        			_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	            		_lv.setOnItemClickListener(new OnItemClickListener() {
	            			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
	            				WorkOrderListItem woSelected = _listAdapter.getItem(position);
	            				woSelected.setIsSelected(!woSelected.getIsSelected());
	            	    		_listAdapter.notifyDataSetChanged();
	            			}            		
	            		});
	        		} catch (Exception e) {
	        			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
	                	AlertDialog dlg = Common.getSimpleAlertDialog(WorkOrderListActivity.this, getResources().getString(R.string.error), e.toString());
	                	dlg.show();
	        		}  
		        	// Returning true consumes the long-press so no normal click fires after it.
		        	return true;
		        }
	        });
		}
    }
    

	private OnItemClickListener getWOListOnItemClickListener() {
		return new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{   
        		try {
    
	        		WorkOrderListItem wo = _listAdapter.getItem(position);
	        		
	        		// Opening a work order is refused while a sync runs; a notice is shown
	        		// instead.
	        		if (!Global.isSyncing)
	        		{
		                Intent intent = new Intent(WorkOrderListActivity.this, MainTabActivity.class);
		                String wocode = wo.getWOCode().trim();
		                // Remembering the code lets onResume refresh just this row on return, and
		                // Global.WorkOrderCodeInUse marks it as open until the list resumes.
		                _selectedWorkOrder = wocode;
		                Global.WorkOrderCodeInUse = wocode;

		                intent.putExtra("WOID", wocode);
		                intent.putExtra("WorkOrderType", _listType);

		                startActivity(intent);
		                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
	        		else
	        		{
                        AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderListActivity.this);
                        final AlertDialog dialog = builder.create();

	                	dialog.setTitle(getResources().getString((android.R.string.dialog_alert_title)));
	                	// The button only closes the dialog.
	                	dialog.setButton(Dialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        }
	                	});
	                	
	                	dialog.setMessage(getResources().getString(R.string.sync_progress));
	                	dialog.show();							
	        		}
        		} catch (NotFoundException e) {
        			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                	AlertDialog dlg = Common.getSimpleAlertDialog(WorkOrderListActivity.this, getResources().getString(R.string.error), e.toString());
                	dlg.show();
        		}        			
        	}            		
        };
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	try {
    		MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.wo_list_menu, menu);
	        
        	// if this is not assigned list, then hide route as a choice in the popup menu
	        if (!_listType.equalsIgnoreCase(Global.ListType.Assigned.toString())) {
	        	menu.removeItem(R.id.wo_route);
	        }
	        return true;    
    	} catch (Exception e)
		{
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			AlertDialog messageBox = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			messageBox.show();
			return false;
		}
    }


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
	        switch(item.getItemId()) {
	        	// Route runs only when checkPlayServices passes; gotoRoute then makes its own
	        	// checks.
	        	case R.id.wo_route:
					if (Common.checkPlayServices(this))
	                    gotoRoute();
	        		break;
		        // Search
		        case R.id.wo_search:
		        	gotoSearch();
		            break;
		        // Sort
		        case R.id.wo_sort:
		        	gotoSort();
		            break;
		        default:
		            break;
	        }    
    	} catch (Exception e)
		{
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			AlertDialog messageBox = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			messageBox.show();
		}
        // Returns true for every item, handled or not.
        return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was cancelled, so route is retried only on
		// an actual grant.
		if (requestCode == LOCATION_PERMISSIONS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			gotoRoute();
		}
	}

    private void gotoRoute() {
		try {
			// Checks run in order: permission, then no sync in progress, then internet, then
			// location services, then geocoder; the first failing check shows its own message.
			if (Common.hasLocationPermission(this)) {
				if (Global.isSyncing) {
					AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.sync_progress), "");
					dlg.show();
				} else if (Global.isConnectedToInternet(this)) {
					if (Common.isLocationServicesEnabled(this)) {
						// if device doesn't support geocoding, show an error
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !Geocoder.isPresent()) {
                            AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.geocoding_error_hdr), getResources().getString(R.string.geocoding_error));
                            dlg.show();
                        } else
						{
							Intent intent = new Intent(this, MapTabActivity.class);
							// CLEAR_TOP reuses a map activity already in the task rather than
							// stacking another.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
						}
					} else {
						AlertDialog dlg = Common.getSimpleAlertDialog(
								this,
								getResources().getString(R.string.location_services_disabled_hdr),
								getResources().getString(R.string.location_services_disabled));
						dlg.show();
					}
				} else {
					AlertDialog dlg = Common.getSimpleAlertDialog(
							this,
							getResources().getString(R.string.no_connection),
							getResources().getString(R.string.location_internet_req));
					dlg.show();
				}
			} else {
				// Below Android M nothing happens when permission is missing, since runtime
				// requests do not exist there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions (new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							LOCATION_PERMISSIONS_REQUEST);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			AlertDialog messageBox = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
			messageBox.show();
		}
    }

    private void gotoSort() {
    	try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

            SortSelectDialogFragment dlg = SortSelectDialogFragment.newInstance(R.string.sort_by);	        
            dlg.setOnSelectItemListener(new SortSelectDialogFragment.OnSelectItemListener() {
                public void selectItem(String selectedValue) {
                	try {
                		// Defaults to CODE when the chosen label matches no known option.
                		Global.SortBy sortBy = Global.SortBy.CODE;
                		
                		if (selectedValue.equals(getResources().getString(R.string.sort_by_wo)))
                			sortBy = Global.SortBy.CODE;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_unit)))
                			sortBy = Global.SortBy.UNIT;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_call_date)))
                			sortBy = Global.SortBy.CALLDATE;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_schedule_date)))
                			sortBy = Global.SortBy.SCHEDULEDATE;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_due_date)))
                			sortBy = Global.SortBy.DUEDATE;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_priority)))
                			sortBy = Global.SortBy.PRIORITY;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_category)))
                			sortBy = Global.SortBy.CATEGORY;
                		else if (selectedValue.equals(getResources().getString(R.string.sort_by_status)))
                			sortBy = Global.SortBy.STATUS;
                		
                		SecurePreferences prefs = new SecurePreferences(WorkOrderListActivity.this);
                		Global.SortBy prevSort = Global.SortBy.valueOf(prefs.getString("SortBy", Global.SortBy.CODE.name()));
                		SecurePreferences.Editor editor = prefs.edit();
                		editor.putString("SortBy", sortBy.toString());
                		
                		Global.SortByOrder sortByOrder = Global.SortByOrder.Ascend;
                		Global.SortByOrder oldSortOrder = Global.SortByOrder.valueOf(prefs.getString("SortByOrder", Global.SortByOrder.Ascend.name()));
                		// Picking the current key again flips the order, other keys start
                		// ascending; for example, CODE Ascend then CODE gives Descend, while CODE
                		// Descend then UNIT gives UNIT Ascend.
                		if (prevSort == sortBy) {
                			if (oldSortOrder == Global.SortByOrder.Ascend)
                				sortByOrder = Global.SortByOrder.Descend;
                			else
                				sortByOrder = Global.SortByOrder.Ascend;
                		} else
                			sortByOrder = Global.SortByOrder.Ascend;
                		
                		editor.putString("SortByOrder", sortByOrder.toString());
                		// Saved before sorting so later rebuilds and refreshes use the same order.
                		editor.commit();
            			
                        // Sorts woList in place with the new choice, then the adapter redraws.
                        java.util.Collections.sort(woList, 
                        		new WorkOrderListComparator(sortBy, 
                        				                    sortByOrder));
                    	_listAdapter.notifyDataSetChanged();
                    	
                	} catch (Resources.NotFoundException e) {
	        			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
	                	AlertDialog dlg = Common.getSimpleAlertDialog(WorkOrderListActivity.this, getResources().getString(R.string.error), e.toString());
	                	dlg.show();
	        		}
                }
            });
            dlg.show(ft, "evremex.Android.WorkOrder.fragment.SortSelectDialogFragment");
        	
    	} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
        	AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
        	dlg.show();
		}					
    }

    private void gotoSearch() {
    	try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			WorkOrderSearchDialogFragment dlg = WorkOrderSearchDialogFragment.newInstance();
			// The search dialog gets the current, already sorted woList to search.
			dlg.setWorkOrderList(this, woList);
			dlg.setOnSelectItemListener(new WorkOrderSearchDialogFragment.OnSelectItemListener() {
				@Override
				public void selectItem(WorkOrderListItem item) {
					try {
						// A result picked from search opens the same way as a tap on the list,
						// including the refusal while a sync runs.
						if (!Global.isSyncing)
						{
							Intent intent = new Intent(WorkOrderListActivity.this, MainTabActivity.class);
							String wocode = item.getWOCode().trim();
							_selectedWorkOrder = wocode;
							Global.WorkOrderCodeInUse = wocode;
							intent.putExtra("WOID", wocode);
							intent.putExtra("WorkOrderType", _listType);
							
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderListActivity.this);
							final AlertDialog dialog = builder.create();

							// Same sync notice as a list tap, but titled with the app's error
							// string.
							dialog.setTitle(getResources().getString(R.string.error));

                            dialog.setButton(Dialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});

							dialog.setMessage(getResources().getString(R.string.sync_progress));
							dialog.show();
						}
	        		} catch (NotFoundException e) {
	        			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
	                	AlertDialog dlg = Common.getSimpleAlertDialog(WorkOrderListActivity.this, getResources().getString(R.string.error), e.toString());
	                	dlg.show();
	        		}
				}
			});
        	dlg.show(ft, "evremex.Android.WorkOrder.fragment.SortSelectDialogFragment");
        	
    	} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			AlertDialog dlg = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
        	dlg.show();
		}					
    }
}
