/*
 * Shows one asset on a map with editable latitude, longitude and altitude, and writes the edited
 * values back to the asset. The asset id and any starting point arrive as extras. A GPS provider,
 * started in onResume and stopped in onPause, supplies a fresh fix when the update button is
 * pressed. mCoordinate is the shared point that setLocation copies into the fields and marks on
 * the map, while mCachedPosition keeps the camera across map rebuilds and saved state. The save
 * menu item validates the fields, writes the asset and finishes with RESULT_OK.
 */
package evremex.Android.WorkOrder.activity;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.location.GPSLocationProvider;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.InputFilterMinMax;

public class AssetLocationActivity extends FragmentActivity {

	// CONSTANTS
	private static final String LOG_TAG = AssetLocationActivity.class.getSimpleName();
	
	// GOOGLE MAP OBJECTS
	private GoogleMap mMap = null;
	/**
	 * The current point, from extras, saved state or a GPS fix; null means nothing is placed and
	 * the map gets no marker.
	 */
	private Coordinate mCoordinate = null;
	/**
	 * Updated on every camera move, then reused by setLocation to restore the view and saved
	 * together with the coordinate.
	 */
	private CameraPosition mCachedPosition = null;
	/**
	 * While set, the update button and every menu item are ignored.
	 */
	private boolean isPulling;
	
	// ELEMENTS
	private EditText mTxtLatitude, mTxtLongitude, mTxtAltitude, mTxtAsset;
	private Button mBtnUpdate;
	private Asset mAsset = null;
	/**
	 * Used both to show and to parse the fields, so text is read back in the same locale form it
	 * was written in, with at most six decimals.
	 */
	private DecimalFormat mFormat;
	/**
	 * Set when onConfigurationChanged has just built the map, so the next onResume skips a second
	 * build; onResume and onPause both clear it.
	 */
	private boolean mapInitialized = false;
	
    // LOCATION PROVIDER
	private GPSLocationProvider mLocationProvider;
	
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
	
	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
	
	/**
	 * Plain holder for a point; the Location constructor copies the three values from a fix.
	 */
	private class Coordinate {
		
		public Coordinate() {}		
		public Coordinate(Location l) {
			latitude = l.getLatitude();
			longitude = l.getLongitude();
			altitude = l.getAltitude();
		}
		
		public double latitude, longitude, altitude;
	}
	
	/**
	 * Re-inflates the layout, rebinds the views and listeners with the same filters as onCreate,
	 * and rebuilds the map. The new fields are filled only when the map is ready and setLocation
	 * runs; with no coordinate they stay as the layout leaves them.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
		try {
			setContentView(R.layout.asset_location);

			mTxtAsset = (EditText) findViewById(R.id.txtAsset);
			
			mTxtLatitude = (EditText) findViewById(R.id.txtLatitude);
			// Typed latitude is kept within -90..90 and longitude within -180..180; altitude has
			// no range filter.
			mTxtLatitude.setFilters(new InputFilter[] { new InputFilterMinMax(-90.0, 90.0)});
			mTxtLongitude = (EditText) findViewById(R.id.txtLongitude);
			mTxtLongitude.setFilters(new InputFilter[] { new InputFilterMinMax(-180.0, 180.0)});
			mTxtAltitude = (EditText) findViewById(R.id.txtAltitude);

			mBtnUpdate = (Button) findViewById(R.id.btn_update_location);
			mBtnUpdate.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					if (isPulling)
						return;
					
					// A null fix leaves the fields and map unchanged; otherwise the new point
					// recenters the map.
					Location loc = mLocationProvider.getLocation();
					if (loc != null) {
						mCoordinate = new Coordinate(loc);
						setLocation(true);
					}
				}
			});
			
			if(Build.VERSION.SDK_INT >= 11) {
				View title = findViewById(R.id.woTitleBar);
				title.setVisibility(View.GONE);
			}
			
			initMap();
			mapInitialized = true;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			
			setContentView(R.layout.asset_location);
			
			// Casts the locale's default number format to DecimalFormat; with six fraction digits,
			// 12.3456789 is shown as 12.345679.
			this.mFormat = (DecimalFormat) DecimalFormat.getInstance();
			this.mFormat.setMaximumFractionDigits(6);			

			mTxtAsset = (EditText) findViewById(R.id.txtAsset);
			
			mTxtLatitude = (EditText) findViewById(R.id.txtLatitude);
			mTxtLatitude.setFilters(new InputFilter[] { new InputFilterMinMax(-90.0, 90.0)});
			mTxtLongitude = (EditText) findViewById(R.id.txtLongitude);
			mTxtLongitude.setFilters(new InputFilter[] { new InputFilterMinMax(-180.0, 180.0)});
			mTxtAltitude = (EditText) findViewById(R.id.txtAltitude);

			mBtnUpdate = (Button) findViewById(R.id.btn_update_location);
			mBtnUpdate.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					if (isPulling)
						return;
					
					Location loc = mLocationProvider.getLocation();
					if (loc != null) {
						mCoordinate = new Coordinate(loc);
						setLocation(true);
					}
				}
			});
			
	        Bundle b = getIntent().getExtras();
			
			long assetId = b.getLong("assetid");
			mAsset = Asset.getAsset(this, assetId);
	
			// With no asset there is nothing to show or save, so the activity ends as cancelled
			// before the location provider is created.
			if (mAsset == null) {
				final String error = "Asset could not be found with id: " + assetId;
				Common.getSimpleAlertDialog(getApplicationContext(), getResources().getString(R.string.error), error).show();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			
			isPulling = false;
			mLocationProvider = new GPSLocationProvider(this);
			
			// Both latitude and longitude must be non-zero for the extras to count as a point. A
			// stored point such as 0.0, 10.0 is treated as absent, and the fields show zeros.
			if (b.getDouble("lat") != 0 && b.getDouble("lng") != 0) {
				
				mCoordinate = new Coordinate();
				mCoordinate.latitude = b.getDouble("lat");
				mCoordinate.longitude = b.getDouble("lng");
				mCoordinate.altitude = b.getDouble("alt");
			
			} else {
				
				mCoordinate = null;
				mTxtLatitude.setText(mFormat.format(0.0));
				mTxtLongitude.setText(mFormat.format(0.0));
				mTxtAltitude.setText(mFormat.format(0.0));
			}
			
			if(Build.VERSION.SDK_INT >= 11) {
				View title = findViewById(R.id.woTitleBar);
				title.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		try {
			mLocationProvider.startProvider();
			// Builds the map on each resume unless onConfigurationChanged just did; either way the
			// flag ends up false.
			if(!mapInitialized)
				initMap();
			else
				mapInitialized = false;
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	public void onPause() {
		super.onPause();
		
		try {
			mapInitialized = false;
			mLocationProvider.stopProvider();
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// This runs each time the menu is about to show, so clearing first keeps items from piling
		// up.
		menu.clear();
		getMenuInflater().inflate(R.menu.asset_location, menu);
		return true;
	}

	/**
	 * Returns true for every item, so no item falls through to default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (isPulling)
			return true;
		
		try {
			if (item.getItemId() == R.id.save) {
				
				String code = mTxtAsset.getText().toString().trim();
				
				// The code must be non-empty and accepted by the setup's isAssetValid check; only
				// then are the coordinate fields checked.
				if (Common.isEmpty(code) || !Global.WOSetup(this).isAssetValid(code)) {
					Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.must_select_asset)).show();
					return true;
				}
				
				if (Common.isEmpty(mTxtLatitude.getText().toString()) 
					|| Common.isEmpty(mTxtLongitude.getText().toString()) 
					|| Common.isEmpty(mTxtAltitude.getText().toString())) {
					
					String error = getResources().getString(R.string.no_coordinates) ;
					Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), error).show();
					return true;
				}
				
				// A parse or write failure throws into the catch below, which shows the error and
				// keeps the activity open without a result.
				saveAsset();
				setResult(RESULT_OK);
				this.finish();
			}
		
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
		}
		
		return true;
	}
	
	protected void onSaveInstanceState(Bundle state) {
		// Save off the asset location.
		// Also save off the lat, long, and altitude.
		// Also save off the current camera position.
		
		try {
			
			// The asset id is written whenever an asset was loaded. The coordinate keys are
			// written only when a coordinate exists, and onRestoreInstanceState then leaves
			// mCoordinate unset.
			if (mAsset != null)
				state.putLong("assetid", mAsset.getId());
			if(mCoordinate != null) {
				
				state.putDouble("lat", mCoordinate.latitude);
				state.putDouble("lng", mCoordinate.longitude);
				state.putDouble("alt", mCoordinate.altitude);
				// The camera is saved only together with a coordinate, and it may be null if the
				// map never reported a camera change.
				state.putParcelable("pos", mCachedPosition);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
		}
		
		super.onSaveInstanceState(state);
	}
	
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		
		if (state != null) {
			
			try {
			
				if (state.containsKey("lat")) {
					mCoordinate = new Coordinate();
					mCoordinate.latitude = state.getDouble("lat");
					mCoordinate.longitude = state.getDouble("lng");
					mCoordinate.altitude = state.getDouble("alt");
					mCachedPosition = (CameraPosition) state.getParcelable("pos");
				}
				
				// The asset is reloaded by id rather than kept; when no id was saved, getLong
				// yields 0.
				mAsset = Asset.getAsset(this, state.getLong("assetid"));
				
			} catch (Exception e) {
				Log.e(LOG_TAG, getResources().getString(R.string.error), e);
				Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
			}
		}
	}
	
	/**
	 * Each call puts a new map fragment into the frame, replacing any earlier one. The map arrives
	 * asynchronously, and only then are the camera listener and marker set up. setLocation(false)
	 * restores a cached camera instead of recentering.
	 */
	private void initMap() {
		
		SupportMapFragment fragment = SupportMapFragment.newInstance();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.map_frame, fragment);
		ft.commit();

		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {

				mMap = googleMap;
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						mCachedPosition = cameraPosition;
					}
				});
				setLocation(false);
			}
		});
	}
	
	private void saveAsset() throws Exception {
	
		// Parsing uses mFormat, so it accepts the locale form the fields were filled with;
		// floatValue narrows each value to float before it is stored through the setNew setters
		// and persisted by write.
		float latitude = mFormat.parse(mTxtLatitude.getText().toString()).floatValue();
		float longitude = mFormat.parse(mTxtLongitude.getText().toString()).floatValue();
		float altitude = mFormat.parse(mTxtAltitude.getText().toString()).floatValue();
		mAsset.setNewLatitude(latitude);
		mAsset.setNewLongitude(longitude);
		mAsset.setNewAltitude(altitude);
		
		mAsset.write(this);
	}
	
	/**
	 * Copies mCoordinate into the fields and, if the map is ready, clears it and draws one fixed
	 * marker. The flag chooses the camera rule, and both branches move the camera without
	 * animation. With false and a cached camera, that view is kept. Otherwise the map centers on
	 * the point at the cached zoom, or 5 when none is cached; for example, pressing update with a
	 * cached zoom of 12 centers the fix at zoom 12.
	 */
	private void setLocation(boolean animate) {
		
		mTxtAsset.setText(mAsset.getCode());
		
		if (mCoordinate != null) {
			
			mTxtLatitude.setText(mFormat.format(mCoordinate.latitude));
			mTxtLongitude.setText(mFormat.format(mCoordinate.longitude));
			mTxtAltitude.setText(mFormat.format(mCoordinate.altitude));
			
			if (mMap != null) {
				mMap.clear();
				
				LatLng loc = new LatLng(mCoordinate.latitude, mCoordinate.longitude);
				mMap.addMarker(new MarkerOptions().position(loc).draggable(false));
				
				if (mCachedPosition != null && !animate)
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCachedPosition));
				else {					
					float zoom = mCachedPosition != null ? mCachedPosition.zoom: 5f;
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
				}
			}
		}
	}

}
