/*
 * Shows the current map route as a reorderable list inside MapTabActivity and turns taps on its
 * rows into dialogs. The route comes from the activity's getMapData(). A drag-and-drop in the
 * TouchInterceptor list moves a PropertyMarker inside that same route list, switches the map data
 * to Reroute mode and restarts the activity's loader. The first and last rows open the location
 * dialog. Other rows collect that stop's work orders, filtered by the active date key, into a
 * WorkOrderSearchDialogFragment headed by a lettered, coloured marker image. The activity pushes
 * new data and UI states back in through the public setters, which skip views that are not bound
 * yet.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MapTabActivity;
import evremex.Android.WorkOrder.adapter.RouteAdapter;
import evremex.Android.WorkOrder.adapter.RouteAdapter.Measurement;
import evremex.Android.WorkOrder.adapter.RouteAdapter.OnMapAppClickListener;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter.WorkOrderListItem;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.data.WorkOrderRoute.DateFilter;
import evremex.Android.WorkOrder.data.WorkOrderRoute.Mode;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.fragment.WorkOrderSearchDialogFragment.OnSelectItemListener;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.TouchInterceptor;
import evremex.Android.WorkOrder.view.TouchInterceptor.DropListener;

public class RouteListFragment extends Fragment {

	private static final String LOG_TAG = "RouteListFragment";
	
	/**
	 * Bound in onActivityCreated; most setters null-check it because the activity may call them
	 * before the view exists.
	 */
	private TouchInterceptor mRouteList;
	private ProgressBar mProgress;
	/**
	 * Route whose list the drop listener edits in place; replaced by setRouteData.
	 */
	private WorkOrderRoute mRoute;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View v = inflater.inflate(R.layout.route_list, container, false);		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		try {
			// The host must be a MapTabActivity; any other host throws ClassCastException here,
			// which the catch below reports, leaving the fields unset.
			mRoute = ((MapTabActivity)getActivity()).getMapData();
						
			mRouteList = (TouchInterceptor) getView().findViewById(R.id.lvRoute);
			mProgress = (ProgressBar) getView().findViewById(R.id.pbRoute);
			
			mRouteList.setAdapter(new RouteAdapter(getActivity(), ((MapTabActivity)getActivity()).getMapData()));			
			if (mRoute != null && mRoute.getRouteList() != null && mRoute.getRouteList().size() > 0) {
				// Passes the first and last row indexes to setInvalids; with a route of five
				// entries that is 0 and 4. This is skipped when the route is null or empty.
				mRouteList.setInvalids(0, mRoute.getRouteList().size() - 1);
			}			
			// A finished drag goes to mDropListener, which rewrites mRoute's list to match.
			mRouteList.setDropListener(mDropListener);
			((RouteAdapter)mRouteList.getAdapter()).setOnMapAppClickListener(new OnMapAppClickListener() {
				public void onMapAppClick() {
					((MapTabActivity)getActivity()).setCurrentTabToMap();
				}
			});
			mRouteList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
					try {
						
						// While the list is in editable (drag-sort) mode, taps do nothing.
						if (mRouteList.getEditable()) return;
						
						// The first and last positions open the location dialog rather than a
						// work-order list.
						if (position == 0 || position == mRoute.getRouteList().size() - 1) {
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							LocationDialogFragment dialog = LocationDialogFragment.newInstance();
							dialog.show(ft, "location_dialog_fragment");
						}
						else {
							ArrayList<WorkOrderListItem> woList = new ArrayList<WorkOrderListItem>();
							
							PropertyMarker menu = (PropertyMarker)((RouteAdapter)mRouteList.getAdapter()).getItem(position);
							ArrayList<PropertyMarker> excluded = null;
							ArrayList<WorkOrder> workOrders = null;
							WorkOrder o = null;
							int count = 0;
							
							// A null or blank filter key means no date filter, so the route-wide
							// excluded list is used and every work order of the stop is listed.
							// Otherwise the excluded list comes from that key's DateFilter.
							String filter_key = ((MapTabActivity)getActivity()).getMapData().getFilterKey();
							if (filter_key == null || filter_key.trim().equals("")) {
								excluded = ((MapTabActivity)getActivity()).getMapData().getExcludedList();
							} else {
								excluded = ((DateFilter)((MapTabActivity)getActivity()).getMapData().getDateFilterHash().get(filter_key)).getExcludedList();
							}
							
							// The stop's work orders are looked up in the marker hash keyed by the
							// PropertyMarker; a stop with none opens no dialog.
							workOrders = (ArrayList<WorkOrder>)((MapTabActivity)getActivity()).getMapData().getPropertyMarkerHash().get(menu);
							if (workOrders == null || workOrders.size() == 0) return;
							for (int i=0; i < workOrders.size(); i++) {
								o = workOrders.get(i);
								if (o != null) {
									// With a date key, only orders whose schedule from-date equals
									// the key are listed. count tracks how many passed, and it
									// later picks the marker colour.
									if (filter_key == null || filter_key.equals("") || 
										(o.getScheduleDateTime() != null && o.getScheduleDateTime().getFromDate() != null && filter_key.equals(o.getScheduleDateTime().getFromDate()))) {
										WorkOrderListItem woListItem = new WorkOrderListItem(getActivity(), o.getWOCode(), o.getPropertyCode(), o.getUnitCode(),
												o.getDescription(), o.getSyncStatus(), o.getResult(), o.getCallDate(), o.getScheduleDate(),
												o.getPriority(), o.getCategory(), o.getSubCategory(), o.getWOStatus(), o.getScheduleDateTime(), o.getDueDate(), o.getVendorName());
										woList.add(woListItem);
										count++;
									}																			
								}
							}
														
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							// Any earlier dialog under the same tag is dismissed first, so taps on
							// several stops do not stack dialogs.
							WorkOrderSearchDialogFragment oldDialog = (WorkOrderSearchDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("wo_search_dialog");
							if (oldDialog != null) {
								oldDialog.dismiss();
							}
							
							WorkOrderSearchDialogFragment dialog = WorkOrderSearchDialogFragment.newInstance();
							dialog.setWorkOrderList(getActivity(), woList);
							dialog.setSearchFilterVisible(false);
							// The letter is the marker's route index minus one, wrapped at 26 and
							// offset from 'A' (65): index 1 gives 'A', 3 gives 'C', and 27 wraps
							// back to 'A'. Index 0 is the first row, which never reaches this
							// branch.
							char alphabet = (char) ((((MapTabActivity)getActivity()).getMapData().getRouteList().indexOf(menu) - 1) % 26 + 65); // get alphabet at palette
							LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = li.inflate(R.layout.custom_map_marker, null);
							ImageView iv = (ImageView) layout.findViewById(R.id.ivMarkerImage);
							((TextView) layout.findViewById(R.id.tvMarkerOrder)).setText(String.valueOf(alphabet));
							// No matching orders gives red; matching orders on a stop that is in
							// the excluded list give green; other matching orders give blue.
							if (count > 0) {									
								if (excluded != null && excluded.size() > 0 && excluded.contains(menu)) {
									iv.setImageDrawable(getResources().getDrawable(R.drawable.route_map_icon_selected_green));
								} else {
									iv.setImageDrawable(getResources().getDrawable(R.drawable.route_map_icon_selected_blue));
								}
							} else {
								iv.setImageDrawable(getResources().getDrawable(R.drawable.route_map_icon_selected_red));
							}
							// The inflated marker layout is rendered to a bitmap and shown beside
							// the stop title as the dialog header.
							dialog.setAddressHeader(Common.convertViewToBitmap(getActivity(), layout), menu.getTitle());
							dialog.setOnSelectItemListener(new OnSelectItemListener() {
								public void selectItem(WorkOrderListItem item) {										
									try {
										// While Global.isSyncing is set, opening a work order is
										// refused with a sync-in-progress alert.
										if (!Global.isSyncing) {
											Intent intent = new Intent(getActivity(), MainTabActivity.class);
											// The chosen code is trimmed and stored globally
											// before MainTabActivity starts; it is also sent as
											// the WOID extra with list type Assigned.
											Global.WorkOrderCodeInUse = item.getWOCode().trim();
											intent.putExtra("WOID", Global.WorkOrderCodeInUse);
											intent.putExtra("WorkOrderType", Global.ListType.Assigned.toString());
											getActivity().startActivity(intent);
											getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);	
											((MapTabActivity)getActivity()).setCurrentTabToMap();
										}
										else {
											AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
											ad.setTitle(getResources().getString(R.string.error));
											ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											});
											ad.setMessage(getResources().getString(R.string.sync_progress));
											ad.show();
										}
									} catch (Exception e) {
										Log.e(LOG_TAG, getResources().getString(R.string.error), e);
										String sMessage = e.toString();										
										Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), sMessage).show();
									}
								}
							});							
							dialog.show(ft, "wo_search_dialog");
						}						
					} catch (ParseException e) {
						Log.e(LOG_TAG, getResources().getString(R.string.error), e);
						String sMessage = e.getMessage();										
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), sMessage).show();
					}										
				 }
		    });			
			
		} catch (Exception e) {
			Log.e("evremex.Android.WorkOrder", "Error", e); //$NON-NLS$
			String sMessage = e.getMessage();										
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), sMessage).show();
		}
				
	}
	
	/**
	 * The route list is edited by removing first and then inserting, so to indexes the shortened
	 * list: moving from 3 to 1 in [S,a,b,c,E] gives [S,c,a,b,E].
	 */
	private DropListener mDropListener = new DropListener() {        
		public void drop(int from, int to) {
            PropertyMarker t = mRoute.getRouteList().get(from);
            mRoute.getRouteList().remove(from);            
            mRoute.getRouteList().add(to, t);
            // The drop target becomes the route's starting index, then Reroute mode is set and the
            // activity's loader is restarted.
            mRoute.setRouteListStartIndex(to); // set starting index for route list
            ((MapTabActivity)getActivity()).getMapData().setMode(Mode.Reroute);
            ((MapTabActivity)getActivity()).restartLoader();
        }
    };
	
    /**
     * Stores the route even before the view exists; the row bounds and adapter are refreshed only
     * once both list and adapter are bound.
     */
    public void setRouteData(WorkOrderRoute value) {
    	mRoute = value;
    	if (mRouteList != null && mRouteList.getAdapter() != null) {
	    	if (mRoute != null && mRoute.getRouteList() != null && mRoute.getRouteList().size() > 0) {
				mRouteList.setInvalids(0, mRoute.getRouteList().size() - 1);
			}
	    	((RouteAdapter)mRouteList.getAdapter()).setRouteData(value);
    	}
    }
    
    /**
     * Calls the adapter directly, so it needs onActivityCreated to have bound the list first; it
     * sets editable on both the list and its adapter.
     */
    public void setDragSortEnabled(boolean value) {
    	setListUIEnabled(value);
    	((RouteAdapter)mRouteList.getAdapter()).setEditable(value);
    }
    
    public void setListUIEnabled(boolean value) {
    	if (mRouteList != null) {
    		mRouteList.setEditable(value);
    	}
    }
    
    public void setDistanceType(Measurement type){
    	if (mRouteList != null && mRouteList.getAdapter() != null) {    	
    		((RouteAdapter)mRouteList.getAdapter()).setMeasurementType(type);
    	}
    }
    
    /**
     * Hides the list behind the progress bar; before onActivityCreated both are null and the call
     * does nothing, as in hideProgressBar.
     */
    public void showProgressBar(){
    	if (mProgress != null && mRouteList != null) {
    		mProgress.setVisibility(View.VISIBLE);
    		mRouteList.setVisibility(View.GONE);
    	}
    }
    
    public void hideProgressBar(){
    	if (mProgress != null && mRouteList != null) {
    		mProgress.setVisibility(View.GONE);
    		mRouteList.setVisibility(View.VISIBLE);
    	}
    }
}
