/*
 * Holds one travel result with a status. The two-argument constructor takes duration in seconds
 * and distance in meters, and the empty one leaves both at zero and the status null.
 */
package evremex.Android.WorkOrder.data;

public class DistanceMatrixItem {
	
	private double mDuration;
	private double mDistance;
	private Status mStatus;
	

	public DistanceMatrixItem(double durationInSeconds, double distanceInMeters){
		setDuration(durationInSeconds);
		setDistance(distanceInMeters);
	}
	
	public DistanceMatrixItem() {
		
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
	}

	public double getDuration() {
		return mDuration;
	}

	public void setDuration(double duration) {
		this.mDuration = duration;
	}

	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}

	public enum Status {
		OK, NOT_FOUND, ZERO_RESULTS
	}
	
	
	
}
