/*
 * Shows properties from a route on a Google map and turns a tap on a property marker into a list
 * of its work orders. The host activity, always cast to MapTabActivity, supplies the data:
 * setPropertyMarkers draws an origin marker, one lettered and coloured marker per property and the
 * route line, and the click handler reads the same activity map data again to list and filter
 * orders. Choosing an order in the WorkOrderSearchDialogFragment opens the work-order details
 * unless a sync is running. The MapView is created in onCreateView and receives the fragment's
 * lifecycle calls, while the GoogleMap arrives asynchronously, so map methods do nothing until it
 * is ready.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Hashtable;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MapTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter.WorkOrderListItem;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class WorkOrderMapFragment extends Fragment {
    public static final String TAG = "work_order_maps";
    public static final String LOG_TAG = "WorkOrderMapFragment";
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Application context taken in onCreate; only setUpMap reads it, for MapsInitializer, and it
     * outlives the hosting activity.
     */
    private Context mContext;
    /**
     * Origin marker from the last setPropertyMarkers call; the click handler compares marker ids
     * against it, and the camera fit requires it to be set.
     */
    private Marker mCurrentMarker;
    private ArrayList<Marker>mMarkerList; // markers placed on the map
    private TextView mProgressText;
    /**
     * maps a map marker id to its property marker
     */
    private Hashtable<String, PropertyMarker> mPropertyMarkerHash;

    public static WorkOrderMapFragment newInstance() {
        return new WorkOrderMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mMapView was assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        try {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // mMap is assigned only here, so any public method called before this callback
                    // finds it null and skips its map work.
                    mMap = googleMap;

                    mMap.getUiSettings().setZoomControlsEnabled(true);

                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                                @Override
                                public void onCameraChange(CameraPosition arg0) {
                        }
                    });

                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            try {
                                // Only property markers were put in the hash by
                                // setPropertyMarkers; any other marker falls to the else branch.
                                if (mPropertyMarkerHash.containsKey(marker.getId())) {
                                    PropertyMarker pptyMarker = mPropertyMarkerHash.get(marker.getId());
                                    // Work orders are looked up by the PropertyMarker object, not
                                    // the Google marker id; a missing or empty list shows no
                                    // dialog at all.
                                    ArrayList<WorkOrder> list = (ArrayList<WorkOrder>) ((MapTabActivity) getActivity()).getMapData().getPropertyMarkerHash().get(pptyMarker);

                                    if (list != null && list.size() != 0) {
                                        int count = 0;
                                        ArrayList<WorkOrderListItem> itemList = new ArrayList<WorkOrderListItem>();
                                        WorkOrder wo;
                                        // A blank filter key means no date filter and the
                                        // route-wide excluded list; otherwise the DateFilter
                                        // stored under that key supplies its own excluded list.
                                        String dateStr = ((MapTabActivity) getActivity()).getMapData().getFilterKey();
                                        ArrayList<PropertyMarker> excludedList;

                                        if (dateStr == null || dateStr.trim().equals("")) {
                                            excludedList = ((MapTabActivity) getActivity()).getMapData().getExcludedList();
                                        } else {
                                            WorkOrderRoute.DateFilter dateFilter = (WorkOrderRoute.DateFilter) ((MapTabActivity) getActivity()).getMapData().getDateFilterHash().get(dateStr);
                                            excludedList = dateFilter.getExcludedList();
                                        }

                                        for (int i = 0; i < list.size(); i++) {
                                            wo = list.get(i);

                                            if (wo != null) {
                                                // With a date key, an order is listed only if its
                                                // schedule from-date equals the key exactly, so an
                                                // order with no schedule is dropped and count can
                                                // end at 0 while the list is non-empty.
                                                if (dateStr == null || dateStr.equals("") || (wo.getScheduleDateTime() != null && wo.getScheduleDateTime().getFromDate() != null && dateStr.equals(wo.getScheduleDateTime().getFromDate()))) {
                                                    count++;
                                                    itemList.add(new WorkOrderListItem(getActivity(), wo.getWOCode(), wo.getPropertyCode(),
                                                            wo.getUnitCode(), wo.getDescription(), wo.getSyncStatus(), wo.getResult(),
                                                            wo.getCallDate(), wo.getScheduleDate(), wo.getPriority(), wo.getCategory(),
                                                            wo.getSubCategory(), wo.getWOStatus(), wo.getScheduleDateTime(), wo.getDueDate(), wo.getVendorName()));
                                                }
                                            }
                                        }

                                        // Show list dialog
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        // The dialog keeps list, header and listener only in
                                        // fields, so all are set here before show.
                                        WorkOrderSearchDialogFragment newFragment = WorkOrderSearchDialogFragment.newInstance();
                                        newFragment.setWorkOrderList(getActivity(), itemList);
                                        newFragment.setSearchFilterVisible(false);
                                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // The header icon is a fresh copy of the marker layout,
                                        // lettered with the index setPropertyMarkers gave this
                                        // property.
                                        View markerLayout = inflater.inflate(R.layout.custom_map_marker, null);

                                        ImageView markerImage = (ImageView) markerLayout.findViewById(R.id.ivMarkerImage);
                                        TextView markerText = (TextView) markerLayout.findViewById(R.id.tvMarkerOrder);
                                        markerText.setText(String.valueOf(pptyMarker.getLetterIndex()));

                                        // Selected icon colour: red when no order passed the date
                                        // check, green when the property is in the active excluded
                                        // list, blue otherwise.
                                        if (count > 0) {
                                            if (excludedList != null && excludedList.size() > 0 && excludedList.contains(pptyMarker)) {
                                                markerImage.setImageDrawable(getResources().getDrawable(R.drawable.route_map_icon_selected_green));
                                            } else
                                                markerImage.setImageDrawable(getResources().getDrawable(R.drawable.route_map_icon_selected_blue));
                                        } else
                                            markerImage.setImageDrawable(getResources().getDrawable(R.drawable.route_map_icon_selected_red));

                                        newFragment.setAddressHeader(Common.convertViewToBitmap(getActivity(), markerLayout), pptyMarker.getTitle());

                                        newFragment.setOnSelectItemListener(new WorkOrderSearchDialogFragment.OnSelectItemListener() {
                                            @Override
                                            public void selectItem(WorkOrderListItem item) {
                                                try {

                                                    // During a sync the details screen is not opened; an
                                                    // alert with the sync message and a single OK button
                                                    // is shown instead.
                                                    if (!Global.isSyncing) {
                                                        // Display Work Order Details Page
                                                        Intent main_tab_intent = new Intent(getActivity(), MainTabActivity.class);
                                                        // The trimmed code is kept globally and also sent as
                                                        // the WOID extra, with the list type fixed to
                                                        // Assigned.
                                                        Global.WorkOrderCodeInUse = item.getWOCode().trim();

                                                        main_tab_intent.putExtra("WOID", Global.WorkOrderCodeInUse);
                                                        main_tab_intent.putExtra("WorkOrderType", Global.ListType.Assigned.toString());
                                                        getActivity().startActivity(main_tab_intent);
                                                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                    } else {
                                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                                        alertDialog.setTitle(getResources().getString(R.string.error));
                                                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });

                                                        alertDialog.setMessage(getResources().getString(R.string.sync_progress));
                                                        alertDialog.show();
                                                    }
                                                } catch (Exception e) {
                                                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                                                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                                                            e.toString()).show();
                                                }
                                            }
                                        });
                                        newFragment.show(ft, WorkOrderSearchDialogFragment.TAG);
                                    }
                                } else {
                                    // Tapping the origin marker opens the location dialog; any
                                    // other unknown marker does nothing.
                                    if (marker.getId().equals(mCurrentMarker.getId())) {
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        LocationDialogFragment fragment = LocationDialogFragment.newInstance();
                                        fragment.show(ft, "location_dialog_fragment");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
                            }
                            // Returning true consumes every tap, so the map never runs its default
                            // info window or camera centring for these markers.
                            return true;
                        }
                    });

                    SecurePreferences prefs = new SecurePreferences(getActivity());

                    // The map type saved by setMapMode under MapMode is restored here, defaulting
                    // to the normal map.
                    mMap.setMapType(prefs.getInt("MapMode", GoogleMap.MAP_TYPE_NORMAL));
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The MapView must get onCreate with the saved state before any other forwarded lifecycle
        // call.
        View v = inflater.inflate(R.layout.workorder_map, null);
        mMapView = (MapView) v.findViewById(R.id.mapview);
        mProgressText = (TextView) v.findViewById(R.id.tvProgress);
        // Call the onCreate() method of mapView with savedInstanceState
        mMapView.onCreate(savedInstanceState);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // MapView needs each fragment lifecycle call forwarded; a failure is logged and shown
            // as an alert instead of being thrown.
            mMapView.onResume();
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    @Override
    public void onPause() {
        try {
            // The map view is paused before super.onPause, the reverse of onResume's order.
            mMapView.onPause();
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            mMapView.onLowMemory();
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            mMapView.onSaveInstanceState(outState);
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // mMapView is set only in onCreateView, so it is checked here.
            if (mMapView != null)
                mMapView.onDestroy();
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * A MapsInitializer failure shows the no_map alert but execution still reaches the zoom
     * setting, which needs mMap already set.
     */
    private void setUpMap() {
        try {
            MapsInitializer.initialize(mContext);
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    getResources().getString(R.string.no_map)).show();
        }

        mMap.getUiSettings().setZoomControlsEnabled(true);
    }

    /**
     * Reloading is delegated to the host activity's loader, which is expected to call
     * setPropertyMarkers again.
     */
    public void initPropertyMapOverlay() {
        ((MapTabActivity) getActivity()).restartLoader();
    }

    /**
     * The mode is stored under MapMode for the next onMapReady and applied at once if the map
     * exists; the stored value only changes on commit.
     */
    public void setMapMode(int mode) {
        SecurePreferences prefs = new SecurePreferences(getActivity());
        SecurePreferences.Editor editor = prefs.edit();

        editor.putInt("MapMode", mode);

        if (this.mMap != null)
            this.mMap.setMapType(mode);
        editor.commit();
    }

    /**
     * clear removes every marker and polyline; mPropertyMarkerHash and mMarkerList stay until the
     * next setPropertyMarkers replaces them.
     */
    public void clearMap() {
        if (this.mMap != null)
            this.mMap.clear();
    }

    /**
     * The progress view exists only after onCreateView, so calls made earlier are ignored.
     */
    public void showProgressText(String text) {
        if (this.mProgressText != null) {
            this.mProgressText.setText(text);
            this.mProgressText.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressText() {
        if (this.mProgressText != null)
            this.mProgressText.setVisibility(View.GONE);
    }

    /**
     * Draws the route when route, its property locations and the map are all non-null, and
     * otherwise does nothing; width and height are the pixel size used for the camera fit, applied
     * only when zoomIn is true.
     */
    public void setPropertyMarkers(WorkOrderRoute route, boolean zoomIn, int height, int width) {
        if (route != null && route.getPropertyLocations() != null && this.mMap != null) {
            // Fresh lookup structures per call; earlier markers stay on the map unless clearMap
            // ran first.
            mPropertyMarkerHash = new Hashtable<String, PropertyMarker>();
            mMarkerList = new ArrayList<Marker>();

            int count = 0;
            // The -1 values are placeholders; bounds are meaningful only once seeded from the
            // origin, which boundsSeeded records.
            double maxLat = -1, maxLng = -1, minLat = -1, minLng = -1;
            boolean boundsSeeded = false;
            Marker marker;
            int rcID;
            LayoutInflater inflater;
            View markerLayout;
            ImageView markerImage;
            PropertyMarker pptyMarker;
            ArrayList<PropertyMarker> excludedList;

            if (route.getOrigin() != null && route.getOrigin().getLatLng() != null) {
                mCurrentMarker = this.mMap.addMarker(new MarkerOptions()
                    .position(route.getOrigin().getLatLng())
                    .snippet(route.getOrigin().getSnippet())
                    .anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.myself_map_icon)));

                // Example: origin (10, 20) with properties at (12, 18) and (9, 21) ends with
                // south-west (9, 18) and north-east (12, 21).
                minLat = maxLat = route.getOrigin().getLatLng().latitude;
                minLng = maxLng = route.getOrigin().getLatLng().longitude;
                boundsSeeded = true;
                mMarkerList.add(mCurrentMarker);
            }

            // Same excluded-list choice as the click handler, so drawn and selected icons agree on
            // green.
            if (route.getFilterKey() == null || route.getFilterKey().trim().equals(""))
                excludedList = route.getExcludedList();
            else
                excludedList = ((WorkOrderRoute.DateFilter)route.getDateFilterHash().get(route.getFilterKey())).getExcludedList();

            // the first and last entries of the route list are skipped
            for (int i = 1; i < route.getRouteList().size() - 1; i++) {
                pptyMarker = (PropertyMarker) route.getRouteList().get(i);

                // Letters run from count: 0 gives 'A', 25 gives 'Z', and the 27th property wraps
                // back to 'A'; in the Sorting state existing letters are kept.
                if (((MapTabActivity) getActivity()).getButtonState() != MapTabActivity.ButtonState.Sorting)
                    pptyMarker.setLetterIndex((char) (count % 26 + 65));

                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                markerLayout = inflater.inflate(R.layout.custom_map_marker, null);
                markerImage = (ImageView) markerLayout.findViewById(R.id.ivMarkerImage);
                // Blue or green needs a non-empty work-order list for the property and either no
                // date filter or the filter's locations containing it; anything else is red.
                if (route.getPropertyMarkerHash().containsKey(pptyMarker) && ((ArrayList) route.getPropertyMarkerHash().get(pptyMarker)).size() != 0
                    && (route.getFilterKey() == null || route.getFilterKey().trim().equals("")
                    || ((WorkOrderRoute.DateFilter)route.getDateFilterHash().get(route.getFilterKey())).getPropertyLocations().contains(pptyMarker))) {

                    if (excludedList != null && excludedList.size() > 0 && excludedList.contains(pptyMarker))
                        rcID = R.drawable.route_map_icon_green;
                    else
                        rcID = R.drawable.route_map_icon_blue;
                } else
                    rcID = R.drawable.route_map_icon_red;

                markerImage.setImageDrawable(getResources().getDrawable(rcID));
                TextView markerText = (TextView) markerLayout.findViewById(R.id.tvMarkerOrder);
                markerText.setText(String.valueOf(pptyMarker.getLetterIndex()));

                // The inflated layout is rendered to a bitmap for the icon, anchored at bottom
                // centre so the pin's tip sits on the location.
                marker = this.mMap.addMarker(new MarkerOptions()
                    .position(pptyMarker.getLatLng())
                    .draggable(false)
                    .snippet(pptyMarker.getSnippet())
                    .anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(Common.convertViewToBitmap(getActivity(), markerLayout))));

                // Keyed by the Google marker id so the click handler can find the property again.
                mPropertyMarkerHash.put(marker.getId(), pptyMarker);
                maxLat = Math.max(pptyMarker.getLatLng().latitude, maxLat);
                minLat = Math.min(pptyMarker.getLatLng().latitude, minLat);
                maxLng = Math.max(pptyMarker.getLatLng().longitude, maxLng);
                minLng = Math.min(pptyMarker.getLatLng().longitude, minLng);
                mMarkerList.add(marker);
                count++;
            }

            // The line is drawn only when the route has more than one entry and its path has more
            // than two points.
            if (route.getRouteList() != null && route.getRouteList().size() > 1) {
                LatLng[] path = route.getPath();
                if (path != null && path.length > 2) {
                    PolylineOptions options = new PolylineOptions()
                            .width(3)
                            .geodesic(true);
                    options.add(path);
                    this.mMap.addPolyline(options);
                }
            }

            // The camera moves only when bounds came from the origin; the given width and height
            // with 50 px padding size the fit instead of the view's own layout.
            if (boundsSeeded && zoomIn && this.mCurrentMarker != null && this.mCurrentMarker.getPosition() != null) {
                LatLngBounds latLngBounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, 50));
            }
        }
    }

}
