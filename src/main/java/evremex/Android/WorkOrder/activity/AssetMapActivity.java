/*
 * Shows asset locations as clustered markers on a Google map and opens the lookup screen for an
 * asset the user picks. The map arrives asynchronously, so onCreate's callback wires a
 * ClusterManager as the map's camera, marker and info-window listener and only then starts the
 * asset loader. onLoadFinished replaces the cluster items with the loaded list and moves the
 * camera. Tapping a single marker records it for the info window adapter; tapping that info
 * window, or choosing an asset from a cluster's lookup dialog, runs GetAssetsTask, which resolves
 * a local asset id and then starts EntityLookupActivity. mAssetsLoading and initialized coordinate
 * reloads between the menu, onResume and the loader callbacks.
 */
package evremex.Android.WorkOrder.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.asset.AssetLocation;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.loader.AssetLocationLoader;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Implements the asset-list loader callbacks and all four cluster listener interfaces so the
 * activity itself receives these events; they are registered inside the onMapReady callback.
 */
public class AssetMapActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<ArrayList<AssetLocation>>,
        ClusterManager.OnClusterClickListener<AssetLocation>,
        ClusterManager.OnClusterInfoWindowClickListener<AssetLocation>,
        ClusterManager.OnClusterItemClickListener<AssetLocation>,
        ClusterManager.OnClusterItemInfoWindowClickListener<AssetLocation>
{
    private static final String LOG_TAG = "AssetMapActivity";
    /**
     * The same id is passed to initLoader and restartLoader, so every refresh path reuses one
     * loader instead of creating another.
     */
    private static final int LOADER_ID = 8;

    /**
     * Null until onMapReady delivers the map; the first load is started only inside that callback.
     */
    private GoogleMap mMap = null;
    /**
     * Set true whenever a load starts and false at the end of onLoadFinished; while true, menu
     * selections are swallowed so a refresh cannot be restarted mid-load.
     */
    private boolean mAssetsLoading = false;
    /**
     * False until the first onLoadFinished; onResume reloads only after that, so the first load
     * comes solely from initLoader in onMapReady.
     */
    private boolean initialized;
    /**
     * Registered in onStart and unregistered in onStop, so it receives local broadcasts only while
     * the activity is visible.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    private ClusterManager<AssetLocation> mClusterManager;
    private Cluster<AssetLocation> mClickedCluster;
    /**
     * Set in onClusterItemClick before the map asks for the info window, which is how the adapter
     * knows which asset to render; while null the adapter returns null views.
     */
    private AssetLocation mClickedAssetLocation;
    /**
     * Latest loader result, null before the first load and whenever a load delivers null; onResume
     * uses that null to trigger a reload once initialized.
     */
    private ArrayList<AssetLocation> mAssetLocations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.asset_map);

            initialized = false;

            // Now associate the Maps fragment with the new Google Maps v2 support framework
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // Everything that needs the map is done in this callback because the map is delivered
            // later; starting the loader here means the first onLoadFinished runs after the
            // cluster manager exists.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // The my-location layer is enabled only with permission, since enabling it
                    // without location permission throws a SecurityException.
                    if (Common.hasLocationPermission(AssetMapActivity.this)) {
                        mMap.setMyLocationEnabled(true);
                    }

                    mClusterManager = new ClusterManager<AssetLocation>(AssetMapActivity.this, mMap);
                    // The map forwards info-window, camera-idle, marker-click and
                    // info-window-click events to the cluster manager, which dispatches them to
                    // the listeners set below; camera idle re-clusters markers for the new zoom.
                    mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                    mMap.setOnCameraIdleListener(mClusterManager);
                    // The custom adapter is attached to the item marker collection only, so
                    // individual asset markers use it while cluster markers keep the default
                    // window.
                    mClusterManager.getMarkerCollection().setInfoWindowAdapter(new AssetInfoWindowAdapter());
                    mMap.setOnMarkerClickListener(mClusterManager);
                    mMap.setOnInfoWindowClickListener(mClusterManager);
                    mClusterManager.setOnClusterClickListener(AssetMapActivity.this);
                    mClusterManager.setOnClusterInfoWindowClickListener(AssetMapActivity.this);
                    mClusterManager.setOnClusterItemClickListener(AssetMapActivity.this);
                    mClusterManager.setOnClusterItemInfoWindowClickListener(AssetMapActivity.this);

                    // initLoader reuses an existing loader with this id, for example after a
                    // configuration change, delivering its last result instead of loading again.
                    getSupportLoaderManager().initLoader(LOADER_ID, null, AssetMapActivity.this);
                }
            });

            mAssetLocations = null;
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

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

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reloads only when an earlier load finished with no data; on the first resume
            // initialized is still false, so no restart competes with the load begun in
            // onMapReady.
            if (mAssetLocations == null && initialized) {
                mAssetsLoading = true;
                getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
            }

            // On API 11 and above the custom title bar in the layout is hidden.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                View titleBar = findViewById(R.id.woTitleBar);
                titleBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so clearing first keeps the
        // inflated items from being added twice.
        menu.clear();
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.asset_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a load is running every menu item is consumed and ignored.
        if (mAssetsLoading) {
            return true;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.asset_refresh) {
            mAssetsLoading = true;
            getSupportLoaderManager().restartLoader(LOADER_ID, null, AssetMapActivity.this);
        }

        return true;
    }

    @Override
    public Loader<ArrayList<AssetLocation>> onCreateLoader(int id, Bundle args) {
        try {
            // Also reached through initLoader in onMapReady, so the flag is set here rather than
            // only at the explicit restarts.
            mAssetsLoading = true;
            return new AssetLocationLoader(this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AssetLocation>> loader, ArrayList<AssetLocation> assetLocations) {
        try {
            // The cluster manager alone clears and redraws its markers, so markers from the
            // previous load do not remain and the new ones are shown.
            if (mClusterManager != null) {
                mClusterManager.clearItems();
            }

            // Kept for setCameraPosition and for onResume's reload check.
            mAssetLocations = assetLocations;
            if (assetLocations != null) {
                mClusterManager.addItems(assetLocations);
            }
            // cluster() recomputes the clusters and redraws markers, which is needed after the
            // item set changes.
            mClusterManager.cluster();

            setCameraPosition();
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }

        // Set outside the try, so even a failed load re-enables the refresh menu and lets onResume
        // reload.
        initialized = true;
        mAssetsLoading = false;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AssetLocation>> loader) {
        try {
            // The loader's data is no longer valid, so both the map's markers and the cluster
            // items are dropped.
            if (mMap != null) {
                mMap.clear();
            }

            if (mClusterManager != null) {
                mClusterManager.clearItems();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<AssetLocation> cluster) {
    }

    @Override
    public void onClusterItemInfoWindowClick(AssetLocation assetLocation) {
        try {
            // Resolves the tapped asset in the background and opens its lookup screen.
            new GetAssetsTask(assetLocation).execute();
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * This saves the item currently being clicked so that it can be added to the info window.
     *
     * @param assetLocation         the clicked AssetLocation
     * @return                      whether the marker handled the click operation, returning true blocks the InfoWindow from being displayed.
     */
    @Override
    public boolean onClusterItemClick(AssetLocation assetLocation) {
        try {
            mClickedAssetLocation = assetLocation;
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.toString()).show();
        }

        return false;
    }

    @Override
    public boolean onClusterClick(Cluster<AssetLocation> cluster) {
        // Notifies when a cluster of items has been clicked, we will show a listing of the assets in this cluster.
        ArrayList<AssetLocation> clusterAssets = new ArrayList<>(cluster.getItems());

        FragmentManager ftm = getSupportFragmentManager();
        FragmentTransaction ft = ftm.beginTransaction();
        LookupDialogFragment ldf = LookupDialogFragment.newInstance(R.string.asset_hdr);

        ldf.setAdapter(new LookupAdapter<AssetLocation>(this, clusterAssets, LookupAdapter.ValueType.Two, false));
        ldf.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
            @Override
            public void selectItem(BaseLookupItem item) {
                // The cast holds because the adapter was built only from AssetLocation items.
                new GetAssetsTask((AssetLocation)item).execute();
            }
        });

        ldf.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");

        // Returning false lets the default cluster click behaviour continue.
        return false;
    }

    /**
     * Sets the camera position for the map.
     */
    private void setCameraPosition() {
        // Prefers the device's last known location at zoom 10; otherwise frames all loaded assets;
        // with neither, the camera is left where it is.
        boolean hasPermissions = Common.hasLocationPermission(this);

        Location lastKnownLocation = null;

        if (hasPermissions) {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Passing true limits the choice to enabled providers; null means none is enabled,
            // leaving lastKnownLocation null.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                lastKnownLocation = locationManager.getLastKnownLocation(provider);
            }
        }

        if (lastKnownLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 10));
        } else {
            // An empty list is skipped because LatLngBounds.Builder.build throws when no point was
            // included.
            if (mAssetLocations != null && mAssetLocations.size() > 0) {
                mMap.moveCamera(getPositionBounds(mAssetLocations));
            }
        }
    }

    /**
     * Get the position bounds so that all the asset locations can be within the view. Return a CameraUpdate object
     * used to Change the camera position for the map.
     *
     * @param assetLocations The Asset Locations.
     * @return cameraUpdate object.
     */
    private CameraUpdate getPositionBounds(ArrayList<AssetLocation> assetLocations) {
        // Each asset position is included, so the bounds cover every marker.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (AssetLocation assetLocation : assetLocations) {
            builder.include(assetLocation.getPosition());
        }
        View vMapFragment = findViewById(R.id.map);
        // The explicit width and height of the map view are passed because the padding-only
        // variant throws if the map has not been laid out yet; 50 is the padding in pixels.
        return CameraUpdateFactory.newLatLngBounds(builder.build(), vMapFragment.getWidth(), vMapFragment.getHeight(), 50);
    }

    /**
     * GetAssetsTask
     *
     * Performs the background work of downloading the asset and then calling up the activity for the selected asset.
     */
    private class GetAssetsTask extends AsyncTask<Void, String, Long> {
        public AssetLocation mAssetLocation = null;
        /**
         * Created on the UI thread when the task is constructed from a UI callback, so postMessage
         * can show toasts even when called from doInBackground.
         */
        private Handler mHandler = new Handler();
        private final ProgressDialog mProgress = new ProgressDialog(AssetMapActivity.this);

        public GetAssetsTask(AssetLocation assetLocation) {
            mAssetLocation = assetLocation;
        }

        @Override
        protected void onPreExecute() {
            mProgress.setMessage(getResources().getString(R.string.getting_asset));
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Long doInBackground(Void... unused) {
            // Zero means the asset was not found and is returned as-is on failure; onPostExecute
            // treats any non-positive id as failure.
            long assetId = 0;

            try {
                // First looks up the local id by server id; if that gives 0, downloads the asset
                // list for the location's property and unit and looks up once more.
                assetId = WOAssetList.getAssetIdFromServerID(AssetMapActivity.this, mAssetLocation.getId());

                if (assetId == 0) {
                    WOAssetList.getAssetList(AssetMapActivity.this, mAssetLocation.getProperty(), mAssetLocation.getUnit());
                    assetId = WOAssetList.getAssetIdFromServerID(AssetMapActivity.this, mAssetLocation.getId());
                }

                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
                // The error is shown through the handler because this method runs on a worker
                // thread.
                postMessage(ex.getMessage());
            }

            return assetId;
        }

        @Override
        protected void onPostExecute(Long assetID) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }

            try {
                // For example an id of 0 skips navigation and shows the cannot_get_asset message
                // instead.
                if (assetID > 0) {
                    Intent intent = new Intent(AssetMapActivity.this, EntityLookupActivity.class);

                    // If EntityLookupActivity is already on the back stack, the activities above
                    // it are finished rather than stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The id plus asset, property and unit codes are passed under these keys for
                    // the target activity to read.
                    intent.putExtra("asset_id", assetID.longValue());
                    intent.putExtra("asset_code", mAssetLocation.getCode());
                    intent.putExtra("prop_code", mAssetLocation.getProperty());
                    intent.putExtra("unit_code", mAssetLocation.getUnit());

                    startActivity(intent);

                    // Replaces the default animation with the slide transition for the screen just
                    // started.
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    postMessage(getResources().getString(R.string.cannot_get_asset));
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
                Common.getSimpleAlertDialog(AssetMapActivity.this, getResources().getString(R.string.error), ex.toString()).show();
            }
        }

        /**
         * Toasts must be shown on the UI thread, so the message is posted through the handler
         * captured at construction.
         */
        private void postMessage(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AssetMapActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * This class implements the google.maps.GoogleMap.InfoWindowAdapter interface.
     */
    private class AssetInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker marker) {
            View infoWindow = null;

            if (mClickedAssetLocation != null) {
                infoWindow = LayoutInflater.from(AssetMapActivity.this).inflate(R.layout.asset_info_window, null);

                TextView iwName = (TextView) infoWindow.findViewById(R.id.iw_name);
                TextView iwData = (TextView) infoWindow.findViewById(R.id.iw_data);

                // The title reads as the name followed by the code in parentheses.
                iwName.setText(mClickedAssetLocation.getName() + " (" + mClickedAssetLocation.getCode() + ")");

                StringBuilder sb = new StringBuilder();

                sb.append(mClickedAssetLocation.getProperty());
                // The data line is the property alone, or property and unit joined by a colon when
                // the unit is not empty, e.g. P1 and U2 give "P1:U2".
                if (!Common.isEmpty(mClickedAssetLocation.getUnit())) {
                    sb.append(":").append(mClickedAssetLocation.getUnit());
                }
                iwData.setText(sb.toString());
            }

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            View infoWindow = null;

            if (mClickedAssetLocation != null) {
                infoWindow = LayoutInflater.from(AssetMapActivity.this).inflate(R.layout.asset_info_window, null);

                TextView iwName = (TextView) infoWindow.findViewById(R.id.iw_name);
                TextView iwData = (TextView) infoWindow.findViewById(R.id.iw_data);

                iwName.setText(mClickedAssetLocation.getName() + " (" + mClickedAssetLocation.getCode() + ")");

                StringBuilder sb = new StringBuilder();

                sb.append(mClickedAssetLocation.getProperty());
                if (!Common.isEmpty(mClickedAssetLocation.getUnit())) {
                    sb.append(":").append(mClickedAssetLocation.getUnit());
                }
                iwData.setText(sb.toString());
            }

            return infoWindow;
        }
    }
}
