/*
 * Holds an asset's id, code, name, altitude and map position so it can serve as a marker item for
 * the Google Maps clustering utility. The code is the marker title and the name is the snippet.
 */
package evremex.Android.WorkOrder.data.asset;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import evremex.Android.WorkOrder.data.setup.AssetLookup;

public class AssetLocation extends AssetLookup implements ClusterItem {

	private long mId;
	private double mAltitude;

	/**
	 * Built once in the constructor from lat and lng, and no setter replaces it. Altitude is held
	 * separately because LatLng carries only two coordinates.
	 */
	private LatLng mPosition;

	public AssetLocation(long assetId, String code, String name, double lat, double lng, double altitude) {
		mId = assetId;
		mCode = code;
		mName = name;
		mPosition = new LatLng(lat, lng);
		mAltitude = altitude;
	}

	public long getId() {
		return mId;
	}
	
	public void setId(long id) {
		mId = id;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double mAltitude) {
		this.mAltitude = mAltitude;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	@Override
	public String getTitle() {
		return mCode;
	}

	@Override
	public String getSnippet() {
		return mName;
	}

}
