package evremex.Android.WorkOrder.loader;

import android.content.Context;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.DistanceMatrix;
import evremex.Android.WorkOrder.data.DistanceMatrixItem;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.data.workorder.Address;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.RouteUtility;
import evremex.Android.WorkOrder.webservice.DistanceMatrixWS;
import evremex.Android.WorkOrder.webservice.GoogleBaseWebServiceClass;

/**
 * Builds the work-order route: geocodes assigned work orders into property markers, fetches a
 * distance matrix for the Distance and Duration types, orders the markers and fills in per-leg
 * values.
 */
public class RouteLoader extends AsyncTaskLoader<WorkOrderRoute> {
    public static final String LOG_TAG = "RouteLoader";

    /**
     * Static, so it is shared by every RouteLoader instance and survives across loads.
     */
    private static DistanceMatrix mMatrix;

    /**
     * Each compare type carries the metric used both to sort locations and to fill leg distances.
     */
    public enum RouteCompareType
    {
        Flyline(new _flyline()),
        Distance(new _distance()),
        Duration(new _duration());

        private final ComparableDistance mCDistance;
        RouteCompareType(ComparableDistance compareClass)
        {
            mCDistance = compareClass;
        }

        public ComparableDistance comparable()
        {
            return mCDistance;
        }
    }

    public interface ComparableDistance {
        double getDistance(PropertyMarker start, PropertyMarker end, DistanceMatrix matrix) throws Exception;
    }

    private WorkOrderRoute mRoute = null;
    private RouteCompareType mType;
    /**
     * new Handler() binds to the looper of the thread that constructs the loader. Both this
     * handler and locTimeout post their Runnables there rather than on the background thread.
     */
    private Handler mHandler = new Handler();
    private Handler locTimeout = new Handler();
    private LocationListener gpsLocationListener;
    private volatile Location mLocation;
    private volatile boolean dontWait = false;
    private Runnable locRunnable;
    private boolean attemptedLoad = false;

    public RouteLoader(final Context context, RouteCompareType compareType) {
        super(context);
        mType = compareType;
    }

    @Override
    public WorkOrderRoute loadInBackground() {
        try {
            // Retrieve route below.
            mRoute = RouteUtility.getCachedRouteData(getContext());

            if(mRoute.getMode() != WorkOrderRoute.Mode.Reroute)
            {
                getPropertyMarkersFromWorkOrders();

				// Runs before the matrix request, which throws if the cached route has no origin
				// coordinates. This step only fills in an origin that is still missing.
				checkCurrentLocation();

                // Only get distance matrix from google if user is trying to get
                // better compare route (if Distance or Duration is chosen)
                if (mType != RouteCompareType.Flyline) {
                    // The shared matrix is reused unless it is missing, out of date or was built
                    // for a different filter key. A failed request leaves the previous matrix in
                    // place.
                    if (mMatrix == null || mMatrix.isOutOfDate() || !TextUtils.equals(mMatrix.getFilterKey(), mRoute.getFilterKey())) {
                        getDistanceMatrixViaGoogle();
                    }
                }

            }

            getRoute();

            setDistances();

            RouteUtility.saveRouteData();
        } catch (final Exception e) {
            Log.e(LOG_TAG, getContext().getString(R.string.error), e);
            postMessage(e.getMessage());
        }
        // Set even when an exception was caught. onStartLoading then redelivers whatever mRoute
        // holds instead of loading again.
        attemptedLoad = true;
        return mRoute;
    }

    private void getPropertyMarkersFromWorkOrders() throws Exception {
        PropertyMarker loc;

        // Reset first so a refresh does not append to lists from the cached route.
        mRoute.setNonLocatableWOs(new ArrayList<WorkOrderRoute.NonLocatableWorkOrder>());
        mRoute.clearWOListsFromHash();          // If we are re-loading all work orders (refresh)
                                                // make sure we start with empty lists

        String[] keys = Global.getAssignedWOKeys();
        for(String key:keys)
        {
            WorkOrder wo = Global.getWorkOrderByCode(key);
            String unIden = wo.getWorkOrderInformation().getUnitToDisplay();
            String addr;
            Address woAddr = wo.getWorkOrderInformation().getAddress();
            // A non-empty unit identifier selects the full address string. Otherwise the address
            // without the name is used.
            if(!unIden.equals(""))
                addr = woAddr.getAddressString();
            else
                addr = woAddr.getAddressStringWithoutName();

            // A work order whose property code differs from its original is listed as
            // non-locatable and gets no marker.
            if(!wo.getPropertyCode().equals(wo.getPropertyCodeOrig()))
            {
                // property changed
                mRoute.getNonLocatableWOs().add(new WorkOrderRoute.NonLocatableWorkOrder(wo.getWOCode(), wo.getWorkOrderInformation().getBriefDescToDisplay(),
                        getContext().getResources().getString(R.string.property_changed)));
            }
            else if (addr.trim().equals(""))
            {
                // No address found
                mRoute.getNonLocatableWOs().add(new WorkOrderRoute.NonLocatableWorkOrder(wo.getWOCode(), wo.getWorkOrderInformation().getBriefDescToDisplay(),
                        getContext().getResources().getString(R.string.no_address)));
            }
            else
            {
                // check to see if we've already converted the address to lat/long
                LatLng latLng = getLatLngFromAddress(addr);

                if(latLng == null) {
                    // No location found from address text
                    mRoute.getNonLocatableWOs().add(new WorkOrderRoute.NonLocatableWorkOrder(wo.getWOCode(), wo.getWorkOrderInformation().getBriefDescToDisplay(),
                            getContext().getResources().getString(R.string.cannot_locate, addr)));
                }
                else
                {
                    loc = new PropertyMarker(latLng, addr, "", null, wo.getPropertyCode());
                    // The marker is looked up by equality. A second work order at an equal marker
                    // reuses the instance already in the list, so the work orders collect under
                    // one key.
                    if(mRoute.getPropertyMarkerHash().containsKey(loc))
                    {
                        // Already added this address to list
                        int idx = mRoute.getPropertyLocations().indexOf(loc);
                        loc = mRoute.getPropertyLocations().get(idx);
                    }
                    else
                    {
                        mRoute.getPropertyLocations().add(loc);
                        mRoute.getPropertyMarkerHash().put(loc, new ArrayList<WorkOrder>());
                    }
                    // Add to list of assigned work orders
                    mRoute.getPropertyMarkerHash().get(loc).add(wo);

                    // When a saved route exists, markers absent from it are parked on the excluded
                    // list. getRoute later inserts them into the saved order.
                    if (mRoute.getSavedRouteList() != null && mRoute.getSavedRouteList().size() > 0) {
                        // Check to see if saved route contains this PropertyMarker
                        if (!mRoute.getSavedRouteList().contains(loc)
                                && !mRoute.getExcludedList().contains(loc)) {
                            // Property is not in saved route or in list of excluded
                            // Move it there so it can be considered
                            mRoute.getExcludedList().add(loc);
                        }
                    }

                    // Check saved route lists if scheduled date exist for this work order
                    String filterKey;
                    // Work orders are grouped by the schedule's from-date string. That string is
                    // the filter key and also the DateFilter's date.
                    if (wo.getScheduleDateTime() != null && !Common.isEmpty(wo.getScheduleDateTime().getFromDate())) {
                        //convert schedule date to string so that we can use it as key in hash map
                        filterKey = wo.getScheduleDateTime().getFromDate();

                        // Check to see if there exist saved route for this date
                        if (!mRoute.getDateFilterHash().containsKey(filterKey)) {
                            // initialize empty filter
                            mRoute.getDateFilterHash().put(filterKey, new WorkOrderRoute.DateFilter());
                            mRoute.getDateFilterHash().get(filterKey).setDateString(filterKey);
                        }
                        // Add this property marker to list
                        if (!mRoute.getDateFilterHash().get(filterKey).getPropertyLocations().contains(loc))
                            mRoute.getDateFilterHash().get(filterKey).getPropertyLocations().add(loc);

                        // Check saved route for given date
                        if (mRoute.getDateFilterHash().get(filterKey).getSavedRouteList() != null
                                && mRoute.getDateFilterHash().get(filterKey).getSavedRouteList().size() > 0) {
                            if (!mRoute.getDateFilterHash().get(filterKey).getSavedRouteList().contains(loc)
                                    && !mRoute.getDateFilterHash().get(filterKey).getExcludedList().contains(loc)) {
                                // Property is not in saved route or in list of excluded for this date
                                // Move it there so it can be considered
                                mRoute.getDateFilterHash().get(filterKey).getExcludedList().add(loc);
                            }
                        }
                    }
                }
            }
        }

        // store all possible filter keys against given assigned work orders
        mRoute.setupFilterKeyList();
    }

    /**
     * Hits are cached per address string, but misses are not, so an unresolved address is geocoded
     * again on each load. An IOException here propagates and aborts the whole load.
     */
    private LatLng getLatLngFromAddress(String addr) throws IOException {
        if(mRoute.getAddressHash().containsKey(addr))
        {
            return mRoute.getAddressHash().get(addr);
        }
        else
        {
            List<android.location.Address> addresses;

            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
            addresses = geocoder.getFromLocationName(addr, 1);
            // With maxResults of 1 the list holds at most one entry, so this means "found".
            if (addresses.size() == 1) {
                android.location.Address address = addresses.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

                mRoute.getAddressHash().put(addr, new LatLng(address.getLatitude(), address.getLongitude()));

                return latLng;
            }
        }
        return null;
    }

    /**
     * Only runs when the origin has no coordinates. The last known fix is used first. Otherwise
     * updates are requested and this thread waits until a fix arrives, 30 s pass, the provider
     * goes out of service or is disabled. If no fix is found, the origin is left with a null
     * LatLng, and every metric then throws on it.
     */
    private void checkCurrentLocation() {
        // Check to see if a current location exist
        // Check origin coordinate
        if(mRoute.getOrigin() == null || mRoute.getOrigin().getLatLng() == null) {
            // Replaced with an empty marker, so any stale title or code is dropped before the
            // lookup.
            mRoute.setOrigin(new PropertyMarker(null, null, null, null, null));
            Criteria criteria = new Criteria();

            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            String provider = lm.getBestProvider(criteria, true);

            if (provider != null) {
                mLocation = lm.getLastKnownLocation(provider);

                if (mLocation == null) {
                    locRunnable = new Runnable() {

                        @Override
                        public void run() {
                            if (mLocation == null) {
                                // Timed-out.  Didn't receive a location in allotted 30 seconds
                                dontWait = true;
                                lm.removeUpdates(gpsLocationListener);
                            }
                        }
                    };

                    gpsLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            mLocation = location;
                            lm.removeUpdates(gpsLocationListener);
                            locTimeout.removeCallbacks(locRunnable);
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) {
                            if (i == LocationProvider.OUT_OF_SERVICE)       // Status changed indicates it is out of service
                            {
                                dontWait = true;
                                lm.removeUpdates(gpsLocationListener);
                                locTimeout.removeCallbacks(locRunnable);
                            }
                        }

                        @Override
                        public void onProviderEnabled(String s) {
                            // We really don't need to do anything if the provider is enabled
                        }

                        @Override
                        public void onProviderDisabled(String s) {
                            // Indicate we don't want to wait for GPS location
                            dontWait = true;
                            lm.removeUpdates(gpsLocationListener);
                            locTimeout.removeCallbacks(locRunnable);
                        }
                    };

                    // Callbacks are delivered on the main looper, not on this loader thread, so
                    // they can run while this thread is waiting. minTime and minDistance of 0
                    // accept the first fix.
                    lm.requestLocationUpdates(provider, 0, 0, gpsLocationListener, Looper.getMainLooper());

                    // Set timeout
                    locTimeout.postDelayed(locRunnable, 30000);

                    // Wait until a location is found or timed out
                    while (mLocation == null && !dontWait) ;
                }
            }

	        if (mLocation != null) {
	        	mRoute.getOrigin().setLatLng(new com.google.android.gms.maps.model.LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
	        	mRoute.getOrigin().setPropCode("");
                List<android.location.Address> addr;
                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                StringBuilder sb;
                try {
                    addr = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                    if (addr != null && addr.size() > 0) {
                        sb = new StringBuilder();
                        // Address lines are joined with newlines and trimmed. If the lookup
                        // returns nothing, the title is left as set above.
                        if(addr.get(0).getMaxAddressLineIndex() > -1) {
	                        for (int i = 0; i <= addr.get(0).getMaxAddressLineIndex(); i++) {
	                            sb.append(addr.get(0).getAddressLine(i) + "\n");
	                        }
                        }
                        mRoute.getOrigin().setTitle(sb.toString().trim());
                    }
                } catch (IOException e) {
                    mRoute.getOrigin().setTitle(getContext().getResources().getString(R.string.unknown_addr));
                    Log.e(LOG_TAG, getContext().getString(R.string.error), e);
                }
            }
        }
    }

    public void getRoute() throws Exception {
        
    	// Saved-route branch, taken only in PullSavedRoute mode when the filtered date has a saved
    	// route, or, with no filter selected, when the unfiltered route has one.
    	if (mRoute.getMode() == WorkOrderRoute.Mode.PullSavedRoute && ((mRoute.getFilterKey() != null && !mRoute.getFilterKey().equals(""))
                ? mRoute.getDateFilterHash().get(mRoute.getFilterKey()).hasSavedRoute()
	            : mRoute.hasSavedRoute())) {
	            // If retrieving saved routes from web service, initialize the route
	            // and use the SavedRouteList as the starting point
	            mRoute.setRouteList(new ArrayList<PropertyMarker>());

	            // The route always opens with the origin, and every branch below closes it with
	            // the origin too.
	            mRoute.getRouteList().add(mRoute.getOrigin());
				ArrayList<PropertyMarker> excludeList;
	            if (mRoute.getFilterKey() != null && !mRoute.getFilterKey().equals("")) {
	            	// If doing a filter, we have to get the filtered saved route list
	            	mRoute.getRouteList().addAll(mRoute.getDateFilterHash().get(mRoute.getFilterKey()).getSavedRouteList());
	            	// Also get the excluded list go so it can be added to the list
					excludeList = mRoute.getDateFilterHash().get(mRoute.getFilterKey()).getExcludedList();
	            } else {
	                mRoute.getRouteList().addAll(mRoute.getSavedRouteList());
					excludeList = mRoute.getExcludedList();
	            }

	            if (excludeList != null && excludeList.size() > 0) {
	            	// Route list contains excluded property locations.  These must go through the 
                    // re-route algorithm to find the best location to place them
                    mRoute.setRouteListStartIndex(mRoute.getRouteList().size() - 1);    // This will have them add to the end
	            	mRoute.getRouteList().addAll(excludeList);
	            	mRoute.getRouteList().add(mRoute.getOrigin());
	            	mRoute.setRouteList(reRouteLocations(mRoute.getRouteList(),
                            mRoute.getRouteListStartIndex()));      // go through SortLocation algorithm
                    // The start index is cleared once the excluded markers are placed, so a later
                    // Reroute pass does not reuse it.
                    mRoute.setRouteListStartIndex(0);
                    } else {
	                // If nothing is on the exclude list, the RouteList already contains
	                // the properties we want to sort in order
	                mRoute.getRouteList().add(mRoute.getOrigin());
	            }
	        } else if (mRoute.getMode() == WorkOrderRoute.Mode.Reroute && mRoute.getRouteListStartIndex() > 0
                        && (mRoute.getRouteList() != null && mRoute.getRouteList().size() > 0)) {
            mRoute.setRouteList(reRouteLocations(mRoute.getRouteList(),
                    mRoute.getRouteListStartIndex()));      // go through SortLocation algorithm
            mRoute.setRouteListStartIndex(0);
        } else {    	    	
            ArrayList<PropertyMarker> locations;
            // An empty, blank or unknown filter key falls back to all assigned markers.
            if (mRoute.getFilterKey() == null || mRoute.getFilterKey().trim().equals("") || !mRoute.getFilterKeyList().contains(mRoute.getFilterKey())) {
            	// Filter key doesn't exist (no filter selected) or filter doesn't exist, 
                // return full list of assignments
            	locations = mRoute.getPropertyLocations();
            } else {
            	// Return filtered list
            	locations = mRoute.getDateFilterHash().get(mRoute.getFilterKey()).getPropertyLocations();
            }
            mRoute.setRouteList(SortLocationNearestInsertion(mRoute.getOrigin(), locations));
        }
    }

    /**
     * The leg from entry i-1 to entry i is stored on entry i, so the origin at index 0 never
     * receives one. Flyline legs get duration 0, while matrix modes store both distance and
     * duration whichever metric was chosen.
     */
    public void setDistances() throws Exception {
        double dDuration, dDistance;

        if (mRoute.getRouteList() != null && mRoute.getRouteList().size() > 1) {
            switch (mType) {
                case Flyline:
                    for (int i = 1; i < mRoute.getRouteList().size(); i++) {
                        // Calculate distance between points
                        dDistance = mType.comparable().getDistance(mRoute.getRouteList().get(i-1), mRoute.getRouteList().get(i), mMatrix);
                        mRoute.getRouteList().get(i).setDistance(dDistance);
                        mRoute.getRouteList().get(i).setDuration(0);
                    }
                    break;
                case Distance:
                case Duration:
                    for (int i = 1; i < mRoute.getRouteList().size(); i++) {
                        // Use distance matrix for this information
                        Pair<LatLng, LatLng> locationPair =
                                new Pair<LatLng, LatLng>(mRoute.getRouteList().get(i-1).getLatLng(), mRoute.getRouteList().get(i).getLatLng());
                        DistanceMatrixItem item = mMatrix.getDistanceMatrix().get(locationPair);
                        dDistance = item.getDistance();
                        mRoute.getRouteList().get(i).setDistance(dDistance);
                        dDuration = item.getDuration();
                        mRoute.getRouteList().get(i).setDuration(dDuration);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a closed tour origin, nearest, origin, then inserts every other location at its
     * cheapest slot in list order. An empty list returns just [origin]. Otherwise the origin is
     * both the first and the last entry.
     */
    private ArrayList<PropertyMarker> SortLocationNearestInsertion(final PropertyMarker origin,
                                                                   final ArrayList<PropertyMarker> locations) throws Exception {
        int i;
        double distance, min = -1;
        PropertyMarker temp = null;
        ArrayList<PropertyMarker> sortedLocations = new ArrayList<PropertyMarker>();
        sortedLocations.add(origin);

        if(locations.size() <= 0)
            return sortedLocations;

        // Find closest location to origin
        ArrayList<PropertyMarker> remainder = new ArrayList<PropertyMarker>();

        for (i = 0; i < locations.size(); i++) {
            distance = mType.comparable().getDistance(origin, locations.get(i), mMatrix);

            // min starts at -1 as a "nothing yet" marker. On equal distances the earlier location
            // is kept.
            if (min < 0 || distance < min) {
                temp = locations.get(i);
                min = distance;
            }

            remainder.add(locations.get(i));
        }

        // Add closest location to list of locations
        sortedLocations.add(temp);

        // Add origin to end of list for insert loop lookups to work properly
        sortedLocations.add(origin);

        // Remove it from the remainder list
        remainder.remove(temp);

        for (final PropertyMarker loc : remainder) {
            // Add each location to the sorted list (find lowest insertion cost)
            InsertLocationIntoNearestSlot(loc, sortedLocations, 0);
        }

        return sortedLocations;
    }

    /**
     * Precondition: routeLocations starts with the origin and ends with a closing origin entry.
     * Items 0..startIdx are kept in order, and the items after startIdx, minus the last one, are
     * re-inserted behind them.
     */
    public ArrayList<PropertyMarker> reRouteLocations(final ArrayList<PropertyMarker> routeLocations, final int startIdx) throws Exception {

        // Order locations starting at given location index (travelling salesman problem - nearest insertion)
        ArrayList<PropertyMarker> sortedRoute = new ArrayList<PropertyMarker>();

        // Add all locations up to and including the start index
        for(int i=0; i<=startIdx; i++)
            sortedRoute.add(routeLocations.get(i));

        ArrayList<PropertyMarker> remainder = new ArrayList<PropertyMarker>();
        // The bound of size() - 1 skips the closing origin entry. It is replaced below by index 0,
        // so the route is again closed with the origin.
        for (int i = startIdx + 1; i < routeLocations.size() - 1; i++)
            remainder.add(routeLocations.get(i));

        // Add copy of origin to route list for insert loop lookups to work properly
        sortedRoute.add(routeLocations.get(0));

        for (final PropertyMarker loc : remainder) {
            // Add each location to the sorted list (find lowest insertion cost)
            InsertLocationIntoNearestSlot(loc, sortedRoute, startIdx);
        }

        return sortedRoute;
    }

    /**
     * Nearest-insertion step: put the location between the adjacent pair with the lowest cost
     * d(a,x) + d(x,b) - d(a,b). For example, with a-b 10, a-x 4 and x-b 7 the cost is 1. For
     * Distance and Duration the matrix is keyed by ordered pairs, so the second term is looked up
     * from x towards the successor b.
     */
    private void InsertLocationIntoNearestSlot(final PropertyMarker location, final ArrayList<PropertyMarker> sortedList,
                                               int startIdx) throws Exception {
        int min_idx = -1;
        double distance;
        double min_dist = -1;

        for (int i = startIdx; i < sortedList.size() - 1; i++) {
            // Calculate the insertion cost
            distance =  mType.comparable().getDistance(sortedList.get(i), location, mMatrix) +
                        mType.comparable().getDistance(location, sortedList.get(i+1), mMatrix) -
                        mType.comparable().getDistance(sortedList.get(i), sortedList.get(i+1), mMatrix);

            // The first slot checked is always taken. Later slots replace it on <=, so on a tie
            // the last slot wins. Slots before startIdx are never considered, so that prefix of
            // the route stays fixed.
            if (i == startIdx || distance <= min_dist) {
                // Get location with closest insertion cost
                min_idx = i + 1;
                min_dist = distance;
            }
        }
        // min_idx is only left at -1 when sortedList.size() - 1 <= startIdx. In that case the
        // location is not inserted at all.
        if (min_idx > 0)
            sortedList.add(min_idx, location);
    }

    /**
     * Straight-line distance in metres from Location.distanceBetween. The matrix is ignored.
     */
    private static class _flyline implements ComparableDistance {

        @Override
        public double getDistance(final PropertyMarker start, final PropertyMarker end, final DistanceMatrix matrix)
        {
            if (start == null || end  == null ||
                start.getLatLng() == null || end.getLatLng() == null)
                throw new IllegalArgumentException("Must pass locations with valid Latitude/Longitude coordinates");

            double lat1 = start.getLatLng().latitude;
            double lon1 = start.getLatLng().longitude;
            double lat2 = end.getLatLng().latitude;
            double lon2 = end.getLatLng().longitude;
            float[] distance = new float[1];

            Location.distanceBetween(lat1, lon1, lat2, lon2, distance);

            return distance[0];
        }
    }

    /**
     * Requires a matrix entry for the ordered pair with status OK. Anything else throws and aborts
     * the load, which is then reported through postMessage.
     */
    private static class _distance implements ComparableDistance {

        @Override
        public double getDistance(final PropertyMarker startLoc, final PropertyMarker endLoc, final DistanceMatrix matrix)
                    throws Exception
        {
            if (startLoc == null || endLoc  == null ||
                startLoc.getLatLng() == null || endLoc.getLatLng() == null || matrix == null)
                throw new IllegalArgumentException("Must pass locations with valid Latitude/Longitude coordinates");

            Pair<LatLng, LatLng> arr = new Pair<LatLng, LatLng>(startLoc.getLatLng(), endLoc.getLatLng());

            if (matrix.getDistanceMatrix().containsKey(arr) &&
                    matrix.getDistanceMatrix().get(arr).getStatus() == DistanceMatrixItem.Status.OK)
                return matrix.getDistanceMatrix().get(arr).getDistance();
            else {
                throw new Exception("Cannot find route for given location");
            }
        }
    }

    /**
     * Same rule as _distance, but returns the duration value of the entry.
     */
    private static class _duration implements ComparableDistance {

        @Override
        public double getDistance(final PropertyMarker startLoc, final PropertyMarker endLoc, final DistanceMatrix matrix)
                    throws Exception
        {
            if (startLoc == null || endLoc  == null ||
                    startLoc.getLatLng() == null || endLoc.getLatLng() == null || matrix == null)
                throw new IllegalArgumentException("Must pass locations with valid Latitude/Longitude coordinates");

            Pair<LatLng, LatLng> arr = new Pair<LatLng, LatLng>(startLoc.getLatLng(), endLoc.getLatLng());

            if (matrix.getDistanceMatrix().containsKey(arr) &&
                    matrix.getDistanceMatrix().get(arr).getStatus() == DistanceMatrixItem.Status.OK)
                return matrix.getDistanceMatrix().get(arr).getDuration();
            else {
                throw new Exception("Cannot find route for given location");
            }
        }
    }

    /**
     * Sends the origin plus at most 9 locations, 10 points in all, as both origins and
     * destinations. That yields every ordered pair, including legs back to the origin, which the
     * closed tour needs.
     */
    private void getDistanceMatrixViaGoogle() throws Exception {
        ArrayList<PropertyMarker> locations;
        DistanceMatrixWS webService;
        
        if (mRoute.getOrigin() == null || mRoute.getOrigin().getLatLng() == null)
        	throw new Exception(getContext().getResources().getString(R.string.no_current_location));
        else
        {
        	if (mRoute.getFilterKey() != null && !mRoute.getFilterKey().trim().equals("")
        	        && mRoute.getFilterKeyList().contains(mRoute.getFilterKey()))
            	locations = mRoute.getDateFilterHash().get(mRoute.getFilterKey()).getPropertyLocations();
            else
            	locations = mRoute.getPropertyLocations();

            if (locations == null || locations.size() == 0)
                throw new Exception(getContext().getResources().getString(R.string.no_properties));

            // Get matrix from DistanceMatrixWS class
            // Origin plus at most 9 locations are sent
            if (locations.size() > 9)
                throw new Exception(getContext().getResources().getString(R.string.too_many_locations));

            // Add origin to coordinate list
            ArrayList<LatLng> origins = new ArrayList<LatLng>(10);
            origins.add(mRoute.getOrigin().getLatLng());

            for (final PropertyMarker loc : locations) {
                origins.add(loc.getLatLng());
            }

            webService = new DistanceMatrixWS(origins, origins);

            GoogleBaseWebServiceClass.ResponseResult result = webService.SendWebServiceRequest();

            if (result.getErrCode() != GoogleBaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                throw new Exception(result.getMessage());
            }

            // Convert matrix from web service to dist/dur matrix
            mMatrix = webService.getDistanceMatrix();

            // Tag distance matrix with filter key
            mMatrix.setFilterKey(mRoute.getFilterKey());
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached result is delivered only after a load has been attempted. Otherwise a fresh
        // background load is started.
        if (mRoute != null && attemptedLoad)       // only deliver previous result if we already tried loading up data
            deliverResult(mRoute);
        else
            forceLoad();
    }

    /**
     * Posted through mHandler because loadInBackground runs off the looper thread that the Toast
     * is shown on.
     */
    private void postMessage(final String message) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
