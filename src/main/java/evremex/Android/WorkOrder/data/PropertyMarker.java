/*
 * Holds a map marker's position, title, snippet, property code, distance, duration and letter
 * index. Both constructors start distance and duration at zero, and the empty one also leaves
 * every reference field null.
 */
package evremex.Android.WorkOrder.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import evremex.Android.WorkOrder.data.workorder.WorkOrder;

public class PropertyMarker {

	private LatLng mLatLng;
	private String mTitle;
	private String mSnippet;
	private String mPropCode;
	private double mDistance;
	private double mDuration;
	/**
	 * Both constructors leave this at the char default of zero until setLetterIndex is called.
	 */
	private char mLetterIndex; 
	
	
	/**
	 * The workOrders argument is not stored; only position, title, description as snippet and
	 * property code are kept.
	 */
	public PropertyMarker(LatLng latLng, String title, String description, ArrayList<WorkOrder> workOrders, String propCode){
		setLatLng(latLng);
		setTitle(title);
		setSnippet(description);
		setPropCode(propCode);
		setDistance(0);
		setDuration(0);
	}

	public  PropertyMarker(){
		setLatLng(null);
		setTitle(null);
		setSnippet(null);
		setPropCode(null);
		setDistance(0);
		setDuration(0);
	}

	public LatLng getLatLng() {
		return mLatLng;
	}

	public void setLatLng(LatLng latLng) {
		this.mLatLng = latLng;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		this.mSnippet = snippet;
	}
	
	

	public String getPropCode() {
		return mPropCode;
	}

	public void setPropCode(String propCode) {
		this.mPropCode = propCode;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}

	public double getDuration() {
		return mDuration;
	}

	public void setDuration(double duration) {
		this.mDuration = duration;
	}

	public char getLetterIndex() {
		return mLetterIndex;
	}

	public void setLetterIndex(char letterIndex) {
		this.mLetterIndex = letterIndex;
	}




	/**
	 * Hashes only position and title, matching equals. So markers that differ only in code,
	 * snippet, distance, duration or letter are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mLatLng == null) ? 0 : mLatLng.hashCode());
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		return result;
	}




	/**
	 * Requires exactly the same class, so a subclass instance never equals a PropertyMarker, and a
	 * null field matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PropertyMarker other = (PropertyMarker) obj;
		if (mLatLng == null) {
			if (other.mLatLng != null)
				return false;
		} else if (!mLatLng.equals(other.mLatLng))
			return false;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		return true;
	}



}
