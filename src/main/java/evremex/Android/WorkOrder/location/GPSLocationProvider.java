/*
 * Tracks the device's latest location by registering itself as a listener on the best enabled
 * provider that offers fine accuracy and altitude. The constructor picks that provider, shows a
 * toast when it is not GPS, and seeds the last known fix. startProvider begins updates.
 * stopProvider ends them and re-reads the last known fix. The callbacks keep mCurrentLocation,
 * mHasAltitude and mStatus current, and getLocation returns the cached fix.
 */
package evremex.Android.WorkOrder.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import evremex.Android.WorkOrder.R;

public class GPSLocationProvider implements LocationListener {
  private LocationManager mManager;
  private Location mCurrentLocation;
  private boolean mHasAltitude;
  private Context mContext;
  private int mStatus;
  /**
   * Minimum milliseconds between updates requested in startProvider. The distance threshold passed
   * there is 0, so updates are not filtered by movement.
   */
  private static final long MIN_TIME = 5000;

  public interface OnGPSStatusListener {
    public void onGPSEnabled();

    public void onGPSDisabled();
  }

  public GPSLocationProvider(Context context) {
    mContext = context;
    mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setAltitudeRequired(true);
    String providerName = mManager.getBestProvider(criteria, true);
    // mHasAltitude starts true only when the chosen provider is GPS. A null provider name, meaning
    // none is enabled, leaves it false.
    mHasAltitude = LocationManager.GPS_PROVIDER.equals(providerName);
    if (!mHasAltitude)
      Toast.makeText(mContext, R.string.gps_not_available, Toast.LENGTH_SHORT).show();
    // getLastKnownLocation can return null, so getLocation may return null until the first
    // onLocationChanged.
    mCurrentLocation = providerName == null ? null : mManager.getLastKnownLocation(providerName);
  }

  @Override
  public void onLocationChanged(Location location) {
    mCurrentLocation = location;
    mHasAltitude = location.hasAltitude();
    Log.d("Location", location.toString());
  }

  @Override
  public void onProviderDisabled(String provider) {
    if (LocationManager.GPS_PROVIDER.equals(provider))
      mHasAltitude = false;
  }

  @Override
  public void onProviderEnabled(String provider) {
    if (LocationManager.GPS_PROVIDER.equals(provider))
      mHasAltitude = true;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    if (LocationManager.GPS_PROVIDER.equals(provider)) {
      mStatus = status;
      // Altitude counts as available only while GPS reports AVAILABLE. OUT_OF_SERVICE and
      // TEMPORARILY_UNAVAILABLE both clear the flag.
      mHasAltitude = (status == LocationProvider.AVAILABLE);
    }
  }

  public Location getLocation() {
    return mCurrentLocation;
  }

  public void stopProvider() {
    mManager.removeUpdates(this);
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setAltitudeRequired(true);
    String providerName = mManager.getBestProvider(criteria, true);
    if (providerName != null)
      mCurrentLocation = mManager.getLastKnownLocation(providerName);
  }

  public void startProvider() {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setAltitudeRequired(true);
    String providerName = mManager.getBestProvider(criteria, true);
    if (providerName != null)
      mManager.requestLocationUpdates(providerName, MIN_TIME, 0, this);
  }
}
