/*
 * Hosts a map tab and a route-list tab as fragments that are swapped into one content area, and
 * drives a single loader that produces a WorkOrderRoute for both. The date spinner, route button,
 * save/delete button and sort button change the route's filter key or mode and then restart the
 * loader. onCreateLoader hides the control bars and clears the map. onLoadFinished stores the
 * route, rebuilds the date list, pushes the route to both fragments and recomputes the button
 * state. mRoute, mState, mRouted, mInitial and mRouteCompareType are shared by all of these paths.
 * Timed web-service sync is stopped while the activity exists and restarted when it is destroyed.
 */
package evremex.Android.WorkOrder.activity.tabs.v11;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashMap;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.DateFilterAdapter;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.data.WorkOrderRoute.Mode;
import evremex.Android.WorkOrder.fragment.RouteListFragment;
import evremex.Android.WorkOrder.fragment.WorkOrderMapFragment;
import evremex.Android.WorkOrder.loader.RouteLoader;
import evremex.Android.WorkOrder.loader.RouteLoader.RouteCompareType;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.RouteUtility;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

/**
 * Implements both the tab-change listener and the loader callbacks, so one instance receives tab
 * switches and route load results.
 */
@TargetApi(11)
@SuppressWarnings("rawtypes")
public class MapTabActivity extends FragmentActivity implements TabHost.OnTabChangeListener,
LoaderManager.LoaderCallbacks<WorkOrderRoute> {
	
	private static final String LOG_TAG = "MapTabActivity";
	
    /**
     * These tags serve as TabHost tab tags and as fragment-manager tags, which lets addTab find
     * fragments that were recreated after a restore.
     */
    private static final String MAP_TAB_TAG = "map";
    private static final String ROUTE_TAB_TAG = "route";
    
    /**
     * The one loader id used by both initLoader and restartLoader, so each reload replaces the
     * previous load.
     */
    private static final int LOADER_ID = 1;
    
    /**
     * Bundle keys for the current tab tag and the routed flag; written in onSaveInstanceState and
     * read back in onCreate and initializeTabHost.
     */
    private static final String SAVED_STATE_TAG = "TAG";
    private static final String SAVED_STATE_ROUTED = "ROUTED";

    private TabHost mTabHost;
    
    /**
     * Filled once in initializeTabHost and read by onTabChanged and the two fragment getters.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
 
    /**
     * Tab whose fragment is currently attached; null until the first onTabChanged, so that first
     * call has nothing to detach.
     */
    private TabInfo mLastTab = null;
    
    /**
     * Route from the latest non-null load; null until then, and the button handlers and
     * updateButtons dereference it.
     */
    private WorkOrderRoute mRoute = null;
    
    private Button mBtnSort = null;
    private Spinner mSpinner = null;
    private Button mBtnRoute = null;
    private Button mBtnSaveDelete = null;
    private LinearLayout mFilterBar = null;
    private LinearLayout mProgressBar = null;
    private LinearLayout mButtonBar = null;
    private ProgressBar mLoadingProgress = null;
    
    /**
     * Chooses the labels and enabled flags that updateButtons applies.
     */
    private ButtonState mState;
    
    private ArrayList<String> mDateFilterList = null;
    
    /**
     * Passed to every new RouteLoader; starts as Flyline in onCreate and is changed by the menu,
     * so a change only takes effect on the next restartLoader.
     */
    private RouteLoader.RouteCompareType mRouteCompareType = null;
    
    /**
     * Becomes true on the first restartLoader and is restored from saved state; when true, loads
     * draw markers and enable sorting, and both onResume and a switch to the map tab reload.
     */
    private boolean mRouted;
    /**
     * Set in onCreateLoader and passed to setPropertyMarkers: true when there is no route yet or
     * the previous route was not in Reroute mode.
     */
    private boolean mInitial = false;
    
    /**
     * DropDownSelected follows a filter change or an unrouted load, RouteLoaded follows a routed
     * load or leaving sort mode, and Sorting lasts while drag sorting is on.
     */
    public enum ButtonState {
    	DropDownSelected, RouteLoaded, Sorting
    }
    
    /**
     * Set true when a loader is created and back to false in the finally block of onLoadFinished.
     */
    private boolean mIsLoading = false;
    
    /**
     * The fragment is filled lazily: addTab takes one the fragment manager already holds,
     * otherwise onTabChanged instantiates it from clss and args.
     */
    private class TabInfo {
    	 private String tag;
         private Class clss;
         private Bundle args;
         private Fragment fragment;
         TabInfo(String tag, Class clazz, Bundle args) {
             this.tag = tag;
             this.clss = clazz;
             this.args = args;
         }
    }
    
    /**
     * Gives each TabSpec the content view that TabHost requires; the visible fragments live in the
     * separate realtabcontent container.
     */
    class TabFactory implements TabHost.TabContentFactory {
    	 
        private final Context mContext;
 
        public TabFactory(Context context) {
            mContext = context;
        }
 
        // tab content is an empty placeholder; the fragments are shown in realtabcontent
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Both tabs are registered before any selection. The tab saved in args is then selected, with
     * the map tab as the fallback. args is the saved instance state, and it also becomes the map
     * fragment's arguments.
     */
    private void initializeTabHost(Bundle args) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        
        TabInfo tabInfo = null;
        MapTabActivity.addTab(this, mTabHost, mTabHost.newTabSpec(MAP_TAB_TAG)
        		.setIndicator(this.getTabView(this, R.string.maps, R.drawable.tab_map_selector)), 
        		( tabInfo = new TabInfo(MAP_TAB_TAG, WorkOrderMapFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        MapTabActivity.addTab(this, mTabHost, mTabHost.newTabSpec(ROUTE_TAB_TAG)
        		.setIndicator(this.getTabView(this, R.string.route_list, R.drawable.tab_route_selector)), 
        		( tabInfo = new TabInfo(ROUTE_TAB_TAG, RouteListFragment.class, null)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        
        //Default to your Map tab
        if(null != args) {
            // Called directly because the listener is not registered yet; this is what attaches
            // the first fragment. mBtnSort must already exist, which onCreate ensures by finding
            // the views first.
            this.onTabChanged(args.getString(SAVED_STATE_TAG));
            mTabHost.setCurrentTabByTag(args.getString(SAVED_STATE_TAG));
        }
        else {
            this.onTabChanged(MAP_TAB_TAG);
            mTabHost.setCurrentTabByTag(MAP_TAB_TAG);
        }
        
        // Registered only after the initial selection, which the explicit onTabChanged call above
        // already handled.
        mTabHost.setOnTabChangedListener(this);
        
        mTabHost.getTabWidget().setStripEnabled(true);
        mTabHost.getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
        mTabHost.getTabWidget().setRightStripDrawable(R.drawable.tab_strip);
    }
    
    /**
     * Inflates the custom indicator with its label and icon; below API 16 the background goes
     * through setBackgroundDrawable, because setBackground does not exist there.
     */
    private View getTabView(Context context, int textId, int imageId) {
    	View v = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
    	if(android.os.Build.VERSION.SDK_INT < 16) { 
    		v.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_bg_selector));
    	}
    	else {
    		v.setBackground(this.getResources().getDrawable(R.drawable.tab_bg_selector));
    	}
    	TextView tv = (TextView) v.findViewById(R.id.tabText);
    	ImageView iv = (ImageView) v.findViewById(R.id.tabImage);
        tv.setText(context.getResources().getString(textId));
        iv.setImageDrawable(context.getResources().getDrawable(imageId));
        return v;
    }

    /**
     * If the fragment manager already holds a fragment under this tag, it is kept in tabInfo and
     * detached right away, so that only onTabChanged attaches the selected tab's fragment.
     */
    private static void addTab(MapTabActivity activity, TabHost tabHost, TabHost.TabSpec spec,
    		TabInfo tabInfo) {
    	spec.setContent(activity.new TabFactory(activity));
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(spec.getTag());
        if(tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
        	FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        	ft.detach(tabInfo.fragment);
        	ft.commit();
        	// Runs the detach synchronously, before the tab is added and selected.
        	activity.getSupportFragmentManager().executePendingTransactions();
        }
        tabHost.addTab(spec);
        
    }
    
    /**
     * Returns null until the map fragment has been created or recovered by addTab; most callers
     * check for null.
     */
    private WorkOrderMapFragment getMapFragment() {
    	if(this.mapTabInfo.get(MapTabActivity.MAP_TAB_TAG) != null && 
    			this.mapTabInfo.get(MapTabActivity.MAP_TAB_TAG).fragment != null) {
    		return ((WorkOrderMapFragment)this.mapTabInfo.get(MapTabActivity.MAP_TAB_TAG).fragment);
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * Same lookup as getMapFragment, for the route tab; null until that tab has been shown or
     * recovered.
     */
    private RouteListFragment getRouteListFragment() {
    	if(this.mapTabInfo.get(MapTabActivity.ROUTE_TAB_TAG)!=null && 
    			this.mapTabInfo.get(MapTabActivity.ROUTE_TAB_TAG).fragment!=null) {
    		return ((RouteListFragment)this.mapTabInfo.get(MapTabActivity.ROUTE_TAB_TAG).fragment);
    	}
    	else {
    		return null;
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab tag and mRouted so a recreated activity reopens the same tab and knows
        // whether to reload a routed result.
        outState.putString(MapTabActivity.SAVED_STATE_TAG, mTabHost.getCurrentTabTag());
        outState.putBoolean(MapTabActivity.SAVED_STATE_ROUTED, mRouted);
        super.onSaveInstanceState(outState);
    }
    
	/**
	 * Fragments are swapped only when the tab actually changes: the old one is detached, and the
	 * new one is added on its first show or attached again. The transaction runs synchronously so
	 * the fragment exists before the button and loader logic below. The keyboard hide and menu
	 * refresh run on every call.
	 */
	public void onTabChanged(String tag) {
		TabInfo newTab = this.mapTabInfo.get(tag);
        if (mLastTab != newTab) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.detach(mLastTab.fragment);
            }
            if (newTab != null) {
            	if(newTab.fragment == null) {
            		// The fragment is created from the stored class and arguments and added under
            		// its tag, which lets addTab find it again after recreation.
            		newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
            		ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
            	}
            	else {
            		ft.attach(newTab.fragment);
            	}
            }

            mLastTab = newTab;
            ft.commit();
            this.getSupportFragmentManager().executePendingTransactions();
            // Sorting is offered only on the route list tab.
            if(tag.equals(MapTabActivity.ROUTE_TAB_TAG)) {
            	this.mBtnSort.setVisibility(View.VISIBLE);
            }
            else {
            	this.mBtnSort.setVisibility(View.INVISIBLE);
            	// For example, after a route is calculated, switching from the route tab back to
            	// the map reloads, so the map fragment redraws its markers.
            	if(this.mRouted) {
            		this.restartLoader();
            	}
            }
        }
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.mTabHost.getApplicationWindowToken(), 0);
        
        // Makes the framework call onPrepareOptionsMenu again and rebuild the menu.
        ActivityCompat.invalidateOptionsMenu(this);
	}
    
    /**
     * Index 0 is the map tab because it was added first; the registered listener then runs
     * onTabChanged.
     */
    public void setCurrentTabToMap() {
        // set the current tab to map
        mTabHost.setCurrentTab(0);
    }
    
    public ButtonState getButtonState(){
    	return this.mState;
    }
    
    @Override
	protected void onCreate(Bundle icicle) {
		this.mIsLoading = false;
		super.onCreate(icicle);		
		if(Global.getWOWebService() != null) {
			// Paused while this screen is open; onDestroy calls initTimedSync on the same service.
			Global.getWOWebService().stopTimedSync();
		}
        super.setContentView(R.layout.map_tab);
        
        try {
        	this.mRoute = null;
        	this.mState = ButtonState.DropDownSelected;
	        
	        mBtnSort = (Button)findViewById(R.id.btnSort);
	        mBtnSort.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View view) {
	        		try {
	        			// The button's current label is its state. Edit route turns on drag
	        			// sorting and locks the spinner. Done turns it off and, if a saved route
	        			// exists for the current filter, overwrites it with the new order. It then
	        			// redraws the markers.
	        			if(mBtnSort.getText().equals(getResources().getString(R.string.edit_route))) {
	        				getRouteListFragment().setDragSortEnabled(true);
	        				mSpinner.setEnabled(false);
			        		mBtnSort.setText(R.string.done);
			        		mState = ButtonState.Sorting;
			        	}
			        	else if(mBtnSort.getText().equals(getResources().getString(R.string.done))) {
			        		getRouteListFragment().setDragSortEnabled(false);
			        		mBtnSort.setText(R.string.edit_route);
			        		mSpinner.setEnabled(true);
			        		mState = ButtonState.RouteLoaded;
			        		if(mRoute.hasSavedRoute(mRoute.getFilterKey())) {
				        		// save resorted route order
				        		ArrayList tmpList = new ArrayList(mRoute.getRouteList().size()-2);
				        		for(int i=1; i < mRoute.getRouteList().size()-1; i++) {
				        			tmpList.add(mRoute.getRouteList().get(i));
				        		}
				        		
				        		// A blank or empty key means all dates, and that saved list lives
				        		// on the route itself; any other key selects that date's entry in
				        		// the date-filter hash.
				        		if(mRoute.getFilterKey() != null && !mRoute.getFilterKey().trim().equals("")) {
				        			mRoute.getDateFilterHash().get(mRoute.getFilterKey()).setSavedRouteList(tmpList);
				        		}
				        		else {
				        			mRoute.setSavedRouteList(tmpList);
				        		}
				        		RouteUtility.saveRouteData();
				        		Toast toast = Toast.makeText(MapTabActivity.this, R.string.route_saved, Toast.LENGTH_SHORT);
				        		toast.show();
			        		}
			        		// Redraws the markers with the new order, passing the content area's
			        		// height and width.
			        		WorkOrderMapFragment f = getMapFragment();
			            	if(f != null) {
			            		f.clearMap();
			            		f.setPropertyMarkers(mRoute, mInitial, findViewById(R.id.realtabcontent).getHeight(), 
			            				findViewById(R.id.realtabcontent).getWidth());
			            	}
			        	}
	        			// Runs after either branch so the labels and enabled flags follow the new
	        			// mState.
	        			updateButtons();
	        		}
	        		catch (Exception e) {
			   	 		Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			   	 		Common.getSimpleAlertDialog(MapTabActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
	        		}
	        	}
	        });
	        
	        mSpinner = (Spinner)findViewById(R.id.spin_filter_by_day);
	        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				// mDateFilterList is the all-dates label followed by the filter keys, so position
				// 0 maps to the empty key and position p maps to key p-1; position 2, for example,
				// reads key index 1.
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						if(mRoute != null && mRoute.getFilterKeyList() != null && mDateFilterList != null && 
								mDateFilterList.size() > 0) {
							String filterKey = "";
							if(mDateFilterList.get(position).equals(getResources().getString(R.string.all_dates))) {
								filterKey = "";
							}
							else {
								filterKey = mRoute.getFilterKeyList().get(position-1);
							}
							// When onLoadFinished re-selects the current key, this finds no
							// change, so the freshly loaded route is not cleared. A real change
							// empties the map and list and needs a new route before sorting.
							if(!filterKey.equals(mRoute.getFilterKey())) {
								mRoute.setFilterKey(filterKey);
								clearMapAndList();
								mState = ButtonState.DropDownSelected;
				        		mBtnSort.setEnabled(false);
				        		updateButtons();
			        		}
		        		}
					}
					catch (Exception e) {
			   	 		Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			   	 		Common.getSimpleAlertDialog(MapTabActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
										
				}
	        });
	        
	        mBtnRoute = (Button)findViewById(R.id.btnRoute);
	        // The three checks are connectivity, location services and a present Geocoder; each
	        // failure shows a dialog and returns without loading. Otherwise the label picks the
	        // mode, Calculate for InitialRoute or Load route for PullSavedRoute, and restartLoader
	        // also sets mRouted.
	        mBtnRoute.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
							if (!Global.isConnectedToInternet(MapTabActivity.this)) {
								Common.getSimpleAlertDialog(
										MapTabActivity.this,
										getResources().getString(
												R.string.no_connection),
										getResources().getString(
												R.string.location_internet_req))
										.show();
								return;
							} else {
								if (!Common.isLocationServicesEnabled(MapTabActivity.this)) {
									Common.getSimpleAlertDialog(
											MapTabActivity.this,getResources().getString(
													R.string.location_services_disabled_hdr),
											getResources().getString(
													R.string.location_services_disabled)).show();
									return;
								} else {
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
											&& !Geocoder.isPresent()) // need
																		// API_LEVEL
																		// -->
																		// Gingerbread
																		// or
																		// greater
									{
										Common.getSimpleAlertDialog(
												MapTabActivity.this,
												getResources().getString(
														R.string.geocoding_error_hdr),
												getResources().getString(
														R.string.geocoding_error))
												.show();
										return;
									} else {
							        	if(mBtnRoute.getText().equals(getResources().getString(R.string.calculate))) {
							        		mRoute.setMode(Mode.InitialRoute);
							        	}
							        	else if(mBtnRoute.getText().equals(getResources().getString(R.string.load_route))) {
							    			mRoute.setMode(Mode.PullSavedRoute);
							    		}
										restartLoader();
									}
								}
							}
						}
					catch (Exception e) {
						Log.e(LOG_TAG, getResources().getString(R.string.error),
								e);
						Common.getSimpleAlertDialog(
								MapTabActivity.this,
								getResources().getString(
												R.string.error), e.getMessage()).show();
					}
				}
			});
	        // Enabled again by updateButtons once a load finishes.
	        this.mBtnRoute.setEnabled(false);
	        
	        mBtnSaveDelete = (Button)findViewById(R.id.btnSaveDelete);
	        // Runs the same three checks as the route button. Save route copies the current
	        // interior order into the saved list for the active filter and persists it. Delete
	        // clears that saved list, persists it and reloads in InitialRoute mode.
	        mBtnSaveDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (!Global.isConnectedToInternet(MapTabActivity.this)) {
							Common.getSimpleAlertDialog(
									MapTabActivity.this,
									getResources().getString(
											R.string.no_connection),
									getResources().getString(
											R.string.location_internet_req))
									.show();
							return;
						} else {
							if (!Common.isLocationServicesEnabled(MapTabActivity.this)) {
								Common.getSimpleAlertDialog(
										MapTabActivity.this,getResources().getString(
												R.string.location_services_disabled_hdr),
										getResources().getString(
												R.string.location_services_disabled)).show();
								return;
							} else {
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
										&& !Geocoder.isPresent()) // need
																	// API_LEVEL
																	// -->
																	// Gingerbread
																	// or
																	// greater
								{
									Common.getSimpleAlertDialog(
											MapTabActivity.this,
											getResources().getString(
													R.string.geocoding_error_hdr),
											getResources().getString(
													R.string.geocoding_error))
											.show();
									return;
								} else {
									// A non-blank key targets that date's entry; a blank or null
									// key targets the all-dates saved list on the route.
									boolean hasFilter = mRoute.getFilterKey() != null && !mRoute.getFilterKey().trim().equals("");
									if(mBtnSaveDelete.getText().equals(getResources().getString(R.string.save_route))) {
										// save resorted route order
						        		ArrayList tmpList = new ArrayList(mRoute.getRouteList().size()-2);
						        		for(int i=1; i < mRoute.getRouteList().size()-1; i++) {
						        			tmpList.add(mRoute.getRouteList().get(i));
						        		}
						        		
						        		if(hasFilter) {
						        			mRoute.getDateFilterHash().get(mRoute.getFilterKey()).setSavedRouteList(tmpList);
						        		}else {
						        			mRoute.setSavedRouteList(tmpList);
						        		}
						        		RouteUtility.saveRouteData();
						        		// Refreshes the labels after the save.
						        		updateButtons();
						        		Toast toast = Toast.makeText(MapTabActivity.this, R.string.route_saved, Toast.LENGTH_SHORT);
						        		toast.show();
									}
									else if(mBtnSaveDelete.getText().equals(getResources().getString(R.string.delete))) {
										if(hasFilter) {
											mRoute.getDateFilterHash().get(mRoute.getFilterKey()).getSavedRouteList().clear();
										}
										else {
											mRoute.getSavedRouteList().clear();
										}
										RouteUtility.saveRouteData();
										Toast toast = Toast.makeText(MapTabActivity.this, R.string.route_deleted, Toast.LENGTH_SHORT);
						        		toast.show();
						        		// With the saved list gone, the reload runs in
						        		// InitialRoute mode.
						        		mRoute.setMode(Mode.InitialRoute);
						        		restartLoader();
									}
								}
							}
						}
					}
					catch (Exception e) {
						Log.e(LOG_TAG, getResources().getString(R.string.error),
								e);
						Common.getSimpleAlertDialog(
								MapTabActivity.this,
								getResources().getString(
												R.string.error), e.getMessage()).show();
					}					
				}
			});
	        // Stays disabled until updateButtons runs.
	        mBtnSaveDelete.setEnabled(false);
	        
	        // onCreateLoader hides these filter and button bars and shows the progress bar; the
	        // finally block of onLoadFinished swaps them back.
	        this.mFilterBar = (LinearLayout)this.findViewById(R.id.date_filter_bar);
	        this.mProgressBar = (LinearLayout)this.findViewById(R.id.loading_progress_bar);
	        this.mButtonBar = (LinearLayout)this.findViewById(R.id.route_button_bar);
	        this.mLoadingProgress = ((ProgressBar)this.findViewById(R.id.pb_maps));
	        this.mLoadingProgress.setIndeterminate(true);
	        
	        // initialize route compare type
	        this.mRouteCompareType = RouteLoader.RouteCompareType.Flyline;
	        
	        // initialize mRouted
	        this.mRouted = false;
	        // A restored true value means the previous instance had loaded a route, which makes
	        // later tab switches and onResume reload.
	        if(icicle != null) {
        		this.mRouted = icicle.getBoolean(MapTabActivity.SAVED_STATE_ROUTED);
        	}
	        
            this.initializeTabHost(icicle);
            
            if(android.os.Build.VERSION.SDK_INT >= 11) {
            	findViewById(R.id.woTitleBar).setVisibility(View.GONE);
            }
            
            // Connects to the existing loader or starts the first load through onCreateLoader;
            // unless a routed state was restored, that load arrives with mRouted false, so no
            // markers are drawn.
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	try {
    		Global.WorkOrderCodeInUse = "";
    		Common.checkLoginAuthenticationOnResume(this);
            if(!Common.isLocationServicesEnabled(this) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !Geocoder.isPresent())) {
            	this.finish();
            }
            if(Global.isSyncing) {
            	((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
            }
            if(this.mSpinner != null && this.mSpinner.getAdapter() != null) {
            	((DateFilterAdapter)this.mSpinner.getAdapter()).refresh();
            }
            if(this.mRouted) {
            	this.restartLoader();
            }
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, getResources().getString(R.string.error), e);
    		Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
    	}
	}
	
    // override this to add/remove UI elements to menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	try {
    		menu.clear();
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.route_menu, menu);
            if(!Global.BetaTestDistanceMatrix) {
            	menu.removeItem(R.id.route_loc_by);
            }
            menu.removeItem(R.id.map_mode);
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, getResources().getString(R.string.error), e);
    		Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
    	}
        
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.map_normal:
				this.getMapFragment().setMapMode(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.map_sat:
				this.getMapFragment().setMapMode(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.map_terrain:
				this.getMapFragment().setMapMode(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case R.id.map_hybrid:
				this.getMapFragment().setMapMode(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case R.id.flyline:
				this.mRouteCompareType = RouteCompareType.Flyline;
				this.restartLoader();
				break;
			case R.id.dtime:
				this.mRouteCompareType = RouteCompareType.Duration;
				this.restartLoader();
				break;
			case R.id.ddist:
				this.mRouteCompareType = RouteCompareType.Distance;
				this.restartLoader();
				break;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
		return true;
	}
	
	/**
	 * Discards the current loader and creates a new one through onCreateLoader with the current
	 * compare type, then marks the screen as routed.
	 */
	public void restartLoader() {
		this.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		this.mRouted = true;
	}
	
	public WorkOrderRoute getMapData() {
		return this.mRoute;
	}

	/**
	 * Before the work starts, the controls are hidden, the map is cleared with a progress message
	 * and the list is disabled. If any step throws, null is returned instead of a loader.
	 */
	public Loader<WorkOrderRoute> onCreateLoader(int id, Bundle args) {
		this.mIsLoading = true;
		try {
			this.mFilterBar.setVisibility(View.GONE);
			this.mButtonBar.setVisibility(View.GONE);
			this.mProgressBar.setVisibility(View.VISIBLE);
			
			WorkOrderMapFragment f = this.getMapFragment();
			if(f!=null) {
				f.clearMap();
				f.showProgressText(getResources().getString(R.string.load_properties));
			}
			RouteListFragment f2 = this.getRouteListFragment();
			if(f2!=null) {
				f2.setListUIEnabled(false);
			}
			// For example, a reload after a Reroute result gives false, while the first load or a
			// load after InitialRoute gives true.
			this.mInitial = this.mRoute==null || this.mRoute.getMode()!=Mode.Reroute;
			return new RouteLoader(this, this.mRouteCompareType);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, this.getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error),
					e.toString()).show();
			return null;
		}
	}
	
	/**
	 * Null data changes nothing, but the finally block still restores the bars. Outside Reroute
	 * mode the date list is rebuilt. Markers are drawn only when routed; an unrouted load empties
	 * the route list and disables sorting.
	 */
	public void onLoadFinished(Loader<WorkOrderRoute> loader, WorkOrderRoute data) {
		WorkOrderMapFragment f = null; RouteListFragment f2 = null;
		try {
			if(data != null) {
				this.mRoute = (WorkOrderRoute)data;
				
				// In Reroute mode the previous date list and spinner contents stay as they were.
				if(!this.mRoute.getMode().equals(Mode.Reroute)) {
					this.mDateFilterList = new ArrayList<String>();
					this.mDateFilterList.add(this.getResources().getString(R.string.all_dates));
					this.mDateFilterList.addAll(this.mRoute.getFilterKeyList());
					if(this.mSpinner.getAdapter() == null) {
						this.mSpinner.setAdapter(new DateFilterAdapter(this, this.mDateFilterList));
					}
					else {
						((DateFilterAdapter)this.mSpinner.getAdapter()).updateList(this.mDateFilterList);
					}
				}
				
				// Selects the spinner row for the current key; indexOf works on the same list the
				// spinner shows.
				if(this.mDateFilterList != null && this.mDateFilterList.size() > 0) {
					if(this.mRoute.getFilterKey()!=null && !this.mRoute.getFilterKey().equals("")) {
						this.mSpinner.setSelection((this.mDateFilterList.indexOf(this.mRoute.getFilterKey())));
					}
				}
				
				f = this.getMapFragment();
				if(f != null) {
					if(this.mRouted) {
						f.setPropertyMarkers(this.mRoute, this.mInitial, this.findViewById(R.id.realtabcontent).getHeight(), 
								this.findViewById(R.id.realtabcontent).getWidth());
					}
				}
	        	
	        	f2 = this.getRouteListFragment();
	        	if(f2 != null) {
	        		f2.setRouteData(this.mRoute);
	        	}
	        	
        		if(this.mRouted) {
        			this.mBtnSort.setEnabled(true);
            	}
        		else {
        			this.mBtnSort.setEnabled(false);
        			// Runs after the route was handed to the list fragment, and empties the
        			// route's list in place.
        			if(this.mRoute.getRouteList() != null) {
        				this.mRoute.getRouteList().clear();
        			}
        		}
        		
	        	// A reload during sorting keeps Sorting, so both action buttons stay disabled
	        	// until Done is pressed.
	        	if(this.mState != ButtonState.Sorting) {
	        		this.mState = this.mRouted ? ButtonState.RouteLoaded : ButtonState.DropDownSelected;
	        	}
	        	updateButtons();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.toString())
					.show();
		}
		finally {
			// Runs even after an exception or null data, so the progress UI never stays on screen.
			if(f != null) {
				f.hideProgressText();
			}
			// The list is re-enabled only in Sorting; in other states it stays as onCreateLoader
			// left it.
			if(f2!= null && this.mState == ButtonState.Sorting) {
				f2.setListUIEnabled(true);
        	}
			this.mFilterBar.setVisibility(View.VISIBLE);
        	this.mButtonBar.setVisibility(View.VISIBLE);
        	this.mProgressBar.setVisibility(View.GONE);
        	this.mIsLoading = false;
		}
	}
	
	/**
	 * Both buttons start enabled, and each state then adjusts them. The labels set here are the
	 * strings the click handlers compare against, so they decide the next action. DropDownSelected
	 * and RouteLoaded need mRoute to be non-null.
	 */
	private void updateButtons() {
		this.mBtnRoute.setEnabled(true);
		mBtnSaveDelete.setEnabled(true);
		switch(this.mState) {
			case DropDownSelected:
				if(mRoute.hasSavedRoute(mRoute.getFilterKey())) {
    				mBtnRoute.setText(getResources().getString(R.string.load_route));
    				mBtnSaveDelete.setText(getResources().getString(R.string.delete));
    			}
    			else {
    				mBtnRoute.setText(getResources().getString(R.string.calculate));
    				mBtnSaveDelete.setText(getResources().getString(R.string.save_route));
    				// With no saved route and only a filter just chosen, there is nothing to save
    				// yet.
    				mBtnSaveDelete.setEnabled(false);
    			}
				break;
			case RouteLoaded:
				if(mRoute.hasSavedRoute(mRoute.getFilterKey())) {
    				mBtnRoute.setText(getResources().getString(R.string.load_route));
    				mBtnSaveDelete.setText(getResources().getString(R.string.delete));
    			}
    			else {
    				mBtnRoute.setText(getResources().getString(R.string.calculate));
    				mBtnSaveDelete.setText(getResources().getString(R.string.save_route));
    			}
				break;
			// Both actions are blocked while the list is being drag-sorted.
			case Sorting:
				mBtnRoute.setEnabled(false);
				mBtnSaveDelete.setEnabled(false);
				break;
		}
	}
	
	/**
	 * Empties the route list in place, clears the map and gives the list fragment the route again
	 * so it shows the emptied list.
	 */
	private void clearMapAndList() {
		if(this.mRoute.getRouteList() != null) {
			this.mRoute.getRouteList().clear();
		}
		
		WorkOrderMapFragment f1 = this.getMapFragment();
		if(f1 != null) {
			f1.clearMap();
		}
		
		RouteListFragment f2 = this.getRouteListFragment();
		if(f2 != null) {
			f2.setRouteData(this.mRoute);
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			if(Global.getWOWebService() != null) {
				Global.getWOWebService().initTimedSync();
			}
			if(this.mRoute != null && this.mRoute.getPropertyLocations() != null && this.mRoute.getPropertyLocations().size() > 0) {
				this.mRoute.setMode(Mode.InitialRoute);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.toString())
					.show();
		}
		finally {
			super.onDestroy();
		}
	}

	/**
	 * Clears the map and gives the list fragment null so neither keeps showing the released data.
	 */
	public void onLoaderReset(Loader<WorkOrderRoute> loader) {
		try {
			WorkOrderMapFragment f1 = this.getMapFragment();
			if(f1 != null) {
				f1.clearMap();
			}
			
			RouteListFragment f2 = this.getRouteListFragment();
			if(f2!= null) {
				f2.setRouteData(null);
			}			
		}
		catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error),
					e.toString()).show();
		}
	}
	
	/**
	 * Sets the loading bar's maximum from the given value.
	 */
	public void setTotalProgress(int percent) {
		this.mLoadingProgress.setMax(percent);
	}

	/**
	 * Only loaded is applied; the maximum comes from setTotalProgress.
	 */
	public void setProgress(int loaded, int total) {
		this.mLoadingProgress.setProgress(loaded);
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	


}
