/*
 * Holds one inventory location's code, notes and inventoried date as strings, together with a list
 * of WorkListLookup entries, and carries them between Android components as a Parcelable.
 * writeToParcel writes the four strings and then the list, and the private Parcel constructor
 * reads them back in that same order, so both must change together.
 */
package evremex.Android.WorkOrder.data.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PhysicalInventoryLookup implements Parcelable{

	private String mInvLocation, mCode, mNotes, mDateInventoried;
	private ArrayList<WorkListLookup> mWorkListLookups;
	
	public PhysicalInventoryLookup() {
		// Starting with an empty list means getWorkLists never returns null for a newly built
		// object.
		mWorkListLookups = new ArrayList<WorkListLookup>();
	}
	
	public String getInventoryLocation() {
		return mInvLocation;
	}
	
	public void setInventoryLocation(String name) {
		this.mInvLocation = name;
	}
		
	public String getCode() {
		return mCode;
	}
	
	public void setCode(String mCode) {
		this.mCode = mCode;
	}
	
	public String getNotes() {
		return mNotes;
	}
	
	public void setNotes(String mNotes) {
		this.mNotes = mNotes;
	}
	
	public String getDateInventoried() {
		return mDateInventoried;
	}
	
	public void setDateInventoried(String mDateInventoried) {
		this.mDateInventoried = mDateInventoried;
	}
	
	public ArrayList<WorkListLookup> getWorkLists() {
		return mWorkListLookups;
	}
	
	/**
	 * Stores the caller's list reference as it is, so later changes to that list show up here.
	 */
	public void setWorkLists(ArrayList<WorkListLookup> list) {
		mWorkListLookups = list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mInvLocation);
		dest.writeString(mCode);
		dest.writeString(mNotes);
		dest.writeString(mDateInventoried);
		// Writes the elements without their class names, so reading them back needs
		// WorkListLookup.CREATOR.
		dest.writeTypedList(mWorkListLookups);
	}
	
	private PhysicalInventoryLookup(Parcel in) {
		mInvLocation = in.readString();
		mCode = in.readString();
		mNotes = in.readString();
		mDateInventoried = in.readString();
		
		// readTypedList fills an existing list, so the list has to be created first.
		mWorkListLookups = new ArrayList<WorkListLookup>();
		in.readTypedList(mWorkListLookups, WorkListLookup.CREATOR);
	}
	
	public static final Parcelable.Creator<PhysicalInventoryLookup> CREATOR = new Parcelable.Creator<PhysicalInventoryLookup>() {
		public PhysicalInventoryLookup createFromParcel(Parcel in) {
			return new PhysicalInventoryLookup(in);
		}

		public PhysicalInventoryLookup[] newArray(int size) {
			return new PhysicalInventoryLookup[size];
		}
	};
}
