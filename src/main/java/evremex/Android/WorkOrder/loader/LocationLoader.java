package evremex.Android.WorkOrder.loader;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.RouteUtility;

/**
 * This class is designed to execute the Location appropriately and execute it in background using
 * an AsyncTask.
 */
public class LocationLoader extends AsyncTaskLoader<PropertyMarker> {

	public enum Mode {
		Initial,  // Get the origin location from the cached route data.
		Geocode,  // Get the PropertyMarker of an address
		Locate,  // Get the current location through GPS
		}
	
	private final static String LOG_TAG = "LocationLoader";
	
	private Mode mMode;
	private String mAddressString;
	private PropertyMarker mMyLocation;
	private boolean attemptedLoad;
	private Handler mHandler = new Handler();
	
	// Written on the main looper and polled by the background thread.
	private volatile Location mLocation;
	private LocationListener gpsLocationListener;
	/**
	 * Set when waiting should end without a fix: on timeout, when the provider is disabled, or
	 * when it is out of service. It is volatile so the polling background thread sees the change.
	 */
	private volatile boolean dontWait = false;
	private Runnable locRunnable;
	/**
	 * The timeout runnable runs on the looper of the thread that constructed the loader.
	 */
	private Handler locTimeout = new Handler();


	public Mode getMode() {
		return mMode;
	}

	public LocationLoader(Context context, Mode m) {
		super(context);
		mMode = m;
		mAddressString = null;
	}
	
	public LocationLoader(Context context, Mode m, String addr) {
		super(context);
		mMode = m;
		mAddressString = addr;
	}

	// This method is run in background so the UI is NOT locked.
	@Override
	public PropertyMarker loadInBackground() {
		try {
			switch (mMode) {
			case Initial:
				mMyLocation = getExistingLocation();
				break;
			case Geocode:
				mMyLocation = getLocationByAddress(mAddressString);
				break;
			case Locate:
				// Without permission the result is null and no message is posted.
				if (Common.hasLocationPermission(this.getContext()))
					mMyLocation = getCurrentLocation();
				else
				    mMyLocation = null;
				break;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
			postMessage(e.getMessage());
		} 
		// This flag is set on failure too. The null-result check in onStartLoading still forces a
		// retry.
		attemptedLoad = true;
		return mMyLocation;
	}

	/**
	 * This is to retrieve the PropertyMarker of the origin in the cached route data. 
	 * @return PropertyMarker of the cached origin.
	 * @throws Exception 
	 */
	private PropertyMarker getExistingLocation() throws Exception {
		return RouteUtility.getCachedRouteData(getContext()).getOrigin();
	}
	
	/**
	 * This is to retrieve the PropertyMarker of an address input. 
	 * @param addrString String of address for locating the longitude/latitude.
	 * @return PropertyMarker detail of the address.
	 * @throws Exception 
	 */
	private PropertyMarker getLocationByAddress(String addrString) throws Exception {
		PropertyMarker myLocation = null;
		// A null, empty or blank address is rejected before the Geocoder is called.
		if (addrString == null || addrString.trim().equals(""))
			throw new Exception(getContext().getResources().getString(R.string.no_address));
		
		Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
	    // At most one match is requested. Zero matches throws the cannot_locate message.
	    List<Address> addresses = gcd.getFromLocationName(addrString, 1);
	    if (addresses.size() == 1) {
	    	Address address = addresses.get(0);
		    LatLng addLatLng = new LatLng(address.getLatitude(), address.getLongitude());
		    StringBuilder sb = new StringBuilder();
	    	// The max line index is -1 when there are no lines, which leaves the description
	    	// empty. Every line ends with a newline, so two lines give "line0\nline1\n".
	    	if (address.getMaxAddressLineIndex() > -1) {
		        for (int i=0; i<=address.getMaxAddressLineIndex(); i++)
		            sb.append(address.getAddressLine(i) + "\n");
			}
	    	String addrDesc = sb.toString();
	    	myLocation = new PropertyMarker(addLatLng, addrDesc, "", null, "");
	    } else
	    	throw new Exception(getContext().getResources().getString(R.string.cannot_locate, addrString));
		return myLocation;
	}
	
	/**
	 * This is to retrieve the current device location, waiting for a GPS update if none is known.
	 * @return PropertyMarker of the current location
	 * @throws Exception 
	 */
	private PropertyMarker getCurrentLocation() throws Exception {
		final LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria locCriteria = new Criteria();
		locCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Only enabled providers are considered. A null result means no fix, which ends in the
		// no_gps exception.
		String locProvider = lm.getBestProvider(locCriteria, true); 
		if (locProvider != null) {
			// A cached last-known fix is used as it is, without waiting for a fresh update.
			mLocation = lm.getLastKnownLocation(locProvider);
			// Register ourselves to receive location updates - 
			// the 2nd and 3rd parameters specify the minimum 
			// time and distance between updates. 
			if (mLocation == null) {
				dontWait = false;
				// If no fix has arrived when the timeout fires, waiting stops and the listener is
				// unregistered.
				locRunnable = new Runnable() {
				    public void run() {
						if (mLocation == null) {
				        	dontWait = true;
							lm.removeUpdates(gpsLocationListener);
						}
				    }
				};
				gpsLocationListener = new LocationListener() {
					
					@Override
					public void onStatusChanged(String library, int status, Bundle arg2) {
						if (status == LocationProvider.OUT_OF_SERVICE) {
				        	dontWait = true;
							lm.removeUpdates(gpsLocationListener);
							locTimeout.removeCallbacks(locRunnable);
						}
					}
					
					@Override
					public void onProviderEnabled(String arg0) {}
					
					@Override
					public void onProviderDisabled(String arg0) {
			        	dontWait = true;
						lm.removeUpdates(gpsLocationListener);
						locTimeout.removeCallbacks(locRunnable);
					}
					
					@Override
					public void onLocationChanged(Location location) {
						mLocation = location;
						lm.removeUpdates(gpsLocationListener);
						locTimeout.removeCallbacks(locRunnable);
					}
				};
				// Zero minimum time and distance ask for the first update as soon as one is
				// available. Callbacks run on the main looper while this thread polls mLocation.
				lm.requestLocationUpdates(
						locProvider, 
						0,	
						0, 
						gpsLocationListener, Looper.getMainLooper());
				// The wait is limited to 30000 ms, that is 30 seconds.
				locTimeout.postDelayed(locRunnable, 30000);
	            // If no updates received in 30 seconds, quit 

	            while (mLocation == null && dontWait == false) {
	                // We are waiting for location update to occur. 
	            }
			} 
		}
		// The marker starts with every field null. Only the position, an empty property code and,
		// when found, a title are filled in.
		PropertyMarker pm = new PropertyMarker(null, null, null, null, null);
		if (mLocation != null) {
			pm.setLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
			pm.setPropCode("");
			Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
		    // Reverse geocoding asks for one result. If none comes back, the title stays null.
		    List<Address> addresses = gcd.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
		    if (addresses != null && addresses.size() > 0) {
		    	StringBuilder sb = new StringBuilder();
		    	if (addresses.get(0).getMaxAddressLineIndex() > -1) {
					for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++) {
			            sb.append(addresses.get(0).getAddressLine(i) + "\n");
					}
				}
		    	// Trimming drops the newline added after the last address line.
		    	pm.setTitle(sb.toString().trim());
			}
		} else {
			// Reached when there is no enabled provider, the timeout passed, or the provider was
			// disabled or went out of service.
			throw new Exception(getContext().getResources().getString(R.string.no_gps));
		}
		return pm;
	}
	
	// When the loader is activated, this code is run.
	// If it was previously done and a result is present, it is delivered immediately.
	// Otherwise it is force to load data in background.
	@Override
	protected void onStartLoading() {
		if (mMyLocation != null && attemptedLoad) {
			// If we already loaded before, use existing data.
			deliverResult(mMyLocation);
		} else {
			// we don't have the location loaded, load it now
			forceLoad();
		}
	}
	
	// This will allow us to post a message in a Toast. The Handler runs it on the thread that created the loader.
	private void postMessage(final String msg) {
	    mHandler.post(new Runnable() {
	    	  public void run() {
	    	    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	    	  }
	    	});
	  }
}
