/*
 * Holds travel results keyed by origin and destination coordinate pairs, a queue of pairs, a
 * filter key and a timestamp. Callers set the timestamp when data is stored, and isOutOfDate then
 * compares it with the current clock.
 */
package evremex.Android.WorkOrder.data;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;

public class DistanceMatrix {
	private Hashtable<Pair<LatLng, LatLng>, DistanceMatrixItem>  mDistanceMatrix;
	private LinkedList<Pair<LatLng, LatLng>> mQueuedItems;
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long DATA_LIFESPAN = 1000 * 60 * 5;
	private long mTimestamp;
	private String mFilterKey;
	
	public DistanceMatrix(){
		// Only the queue is created here, so getDistanceMatrix returns null until
		// setDistanceMatrix is called.
		setQueuedItems(new LinkedList<Pair<LatLng, LatLng>>());
	}

	public Hashtable<Pair<LatLng, LatLng>, DistanceMatrixItem> getDistanceMatrix() {
		return mDistanceMatrix;
	}

	public void setDistanceMatrix(
			Hashtable<Pair<LatLng, LatLng>, DistanceMatrixItem> mDistanceMatrix) {
		this.mDistanceMatrix = mDistanceMatrix;
	}

	public LinkedList<Pair<LatLng, LatLng>> getQueuedItems() {
		return mQueuedItems;
	}

	public void setQueuedItems(LinkedList<Pair<LatLng, LatLng>> mQueuedItems) {
		this.mQueuedItems = mQueuedItems;
	}
	
	public void setTimestamp(long timestamp){
		this.mTimestamp = timestamp;
	}
	
	public boolean isOutOfDate(){
		
		long timestamp = Calendar.getInstance().getTimeInMillis();
		
		// A timestamp of 1000 turns stale from 301000 on; one never set stays 0, so it counts as
		// out of date.
		return timestamp >= mTimestamp + DATA_LIFESPAN;
		
	}

	public String getFilterKey() {
		return mFilterKey;
	}

	public void setFilterKey(String mFilterKey) {
		this.mFilterKey = mFilterKey;
	}
	
	
	
	
	
}
