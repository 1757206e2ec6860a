/*
 * Holds the state of a work-order route on a map: the origin, the property markers to visit, the
 * ordered route, the markers left out of it, a saved route, and per-date copies of these lists
 * kept in DateFilter objects keyed by date string. Getters hand out the live lists and setters
 * store the caller's list, so every caller shares and changes the same objects. setupFilterKeyList
 * turns the date keys into a chronologically sorted list. The two clear methods reset different
 * parts of this state.
 */
package evremex.Android.WorkOrder.data;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;

public class WorkOrderRoute {
    private static final String LOG_TAG = WorkOrderRoute.class.getName();
	
	private PropertyMarker mOrigin;
	/**
	 * All four lists start empty, but a setter can replace any of them with null. The clear
	 * methods and getPath check for null before using them.
	 */
	private ArrayList<PropertyMarker> mPropertyLocations, mRouteList, mExcludedList, mSavedRouteList;
    private ArrayList<String> mFilterKeyList;
    /**
     * Keyed by date string. Each key must parse with Global.ServerDateFormat for
     * setupFilterKeyList to place it by date.
     */
    private Hashtable<String, DateFilter> mDateFilterHash = null;
    /**
     * Maps a string key to coordinates. Neither clear method empties it, so its entries survive
     * both resets.
     */
    private Hashtable<String, LatLng> mAddressHash = null;
    private String mFilterKey;
	/**
	 * Stays null until setNonLocatableWOs is called, which is why clearAll checks it first.
	 */
	private ArrayList<NonLocatableWorkOrder> mNonLocatableWOs;
    private int mRouteListStartIndex;
    /**
     * Starts as InitialRoute, and only setMode changes it.
     */
    private Mode mMode = Mode.InitialRoute;
    private HashMap<PropertyMarker, ArrayList<WorkOrder>> mPropertyMarkerHash;
	
	public WorkOrderRoute() {
		super();
        mAddressHash = new Hashtable<String, LatLng>();
        mDateFilterHash = new Hashtable<String, DateFilter>();
        mPropertyLocations = new ArrayList<PropertyMarker>();
        mPropertyMarkerHash = new HashMap<PropertyMarker, ArrayList<WorkOrder>>();
		mExcludedList = new ArrayList<PropertyMarker>();
        mSavedRouteList = new ArrayList<PropertyMarker>();
        mRouteList = new ArrayList<PropertyMarker>();
        setFilterKeyList(new ArrayList<String>());
        setFilterKey("");
	}

    /**
     * Drops the origin, empties the location, route and non-locatable lists, and removes every
     * date filter. The excluded list, saved route, address table and marker table are kept.
     */
    public void clearAll() {
        mOrigin = null;
        if(mPropertyLocations != null) mPropertyLocations.clear();
        if(mRouteList != null) mRouteList.clear();
        if(mNonLocatableWOs != null) mNonLocatableWOs.clear();
        if(mDateFilterHash != null) mDateFilterHash.clear();
    }

    /**
     * Empties the marker table, the location list and the excluded list. The date filters
     * themselves stay, along with their saved routes, and only each filter's location and excluded
     * lists are cleared. The origin and route list are untouched.
     */
    public void clearWOListsFromHash() {
        if(mPropertyMarkerHash != null) mPropertyMarkerHash.clear();
        if(mPropertyLocations != null) mPropertyLocations.clear();
        if(mExcludedList != null) mExcludedList.clear();
        if(mDateFilterHash != null && mDateFilterHash.size() > 0) {
            Enumeration<DateFilter> e = mDateFilterHash.elements();
            DateFilter dp;
            while (e.hasMoreElements()) {
                dp = e.nextElement();
                if(dp.getPropertyLocations() != null) dp.getPropertyLocations().clear();
                if(dp.getExcludedList() != null) dp.getExcludedList().clear();
            }
        }
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        this.mMode = mode;
    }

    public PropertyMarker getOrigin() {
		return mOrigin;
	}

	public void setOrigin(PropertyMarker origin) {
		this.mOrigin = origin;
	}

	public ArrayList<PropertyMarker> getPropertyLocations() {
		return mPropertyLocations;
	}

	public void setPropertyLocations(ArrayList<PropertyMarker> mPropertyLocations) {
		this.mPropertyLocations = mPropertyLocations;
	}

    public HashMap<PropertyMarker, ArrayList<WorkOrder>> getPropertyMarkerHash() {
        return mPropertyMarkerHash;
    }

    public void setPropertyMarkerHash(HashMap<PropertyMarker, ArrayList<WorkOrder>> PropertyMarkerHash) {
        this.mPropertyMarkerHash = PropertyMarkerHash;
    }

	public ArrayList<PropertyMarker> getRouteList() {
		return mRouteList;
	}

	public void setRouteList(ArrayList<PropertyMarker> mRouteList) {
		this.mRouteList = mRouteList;
	}

    public ArrayList<PropertyMarker> getSavedRouteList() {
        return mSavedRouteList;
    }

    public void setSavedRouteList(ArrayList<PropertyMarker> savedRouteList) {
        this.mSavedRouteList = savedRouteList;
    }

    /**
     * True only for a non-null, non-empty overall saved list, never for a date filter's list.
     */
    public boolean hasSavedRoute() {
        return mSavedRouteList != null && mSavedRouteList.size() > 0;
    }

    /**
     * A null or blank key, such as "  ", falls back to the overall saved route, and a date key
     * with no filter gives false.
     */
    public boolean hasSavedRoute(String dateFilter) {
        if(dateFilter == null || dateFilter.trim().equals(""))
            return hasSavedRoute();
        else if(mDateFilterHash != null && mDateFilterHash.containsKey(dateFilter))
            return mDateFilterHash.get(dateFilter).hasSavedRoute();
        else
            return false;
    }

	public ArrayList<PropertyMarker> getExcludedList() {
		return mExcludedList;
	}

	public void setExcludedList(ArrayList<PropertyMarker> mExcludedList) {
		this.mExcludedList = mExcludedList;
	}

    /**
     * Copies each route marker's LatLng in route order into a new array, so a route of three
     * markers gives a three-element path and a null route list gives an empty array.
     */
    public LatLng[] getPath() {
        if(mRouteList == null) return new LatLng[0];
        LatLng[] pathArray = new LatLng[mRouteList.size()];
        for(int i=0; i<mRouteList.size(); i++)
            pathArray[i] = mRouteList.get(i).getLatLng();
        return pathArray;
    }

	public ArrayList<NonLocatableWorkOrder> getNonLocatableWOs() {
		return mNonLocatableWOs;
	}

	public void setNonLocatableWOs(ArrayList<NonLocatableWorkOrder> mNonLocatableWOs) {
		this.mNonLocatableWOs = mNonLocatableWOs;
	}

    public int getRouteListStartIndex() {
        return mRouteListStartIndex;
    }

    public void setRouteListStartIndex(int mRouteListStartIndex) {
        this.mRouteListStartIndex = mRouteListStartIndex;
    }

    public Hashtable<String, LatLng> getAddressHash() {
        return mAddressHash;
    }

    public void setAddressHash(Hashtable<String, LatLng> mAddressHash) {
        this.mAddressHash = mAddressHash;
    }

    public Hashtable<String, DateFilter> getDateFilterHash() {
        return mDateFilterHash;
    }

    public void setDateFilterHash(Hashtable<String, DateFilter> mDateFilterHash) {
        this.mDateFilterHash = mDateFilterHash;
    }

    /**
     * Rebuilds the list from scratch on each call. The Hashtable keys come out in arbitrary order
     * and are then sorted earliest date first. With no filters the list becomes empty rather than
     * null.
     */
    public void setupFilterKeyList() {
        if(mDateFilterHash != null && mDateFilterHash.size() > 0) {
            Enumeration e;
            mFilterKeyList = new ArrayList<String>(mDateFilterHash.size());
            e = mDateFilterHash.keys();
            while (e.hasMoreElements())
                mFilterKeyList.add((String) e.nextElement());
            Collections.sort(mFilterKeyList, new DateFilterComparator());
        }
        else
            mFilterKeyList = new ArrayList<String>();
    }

    public ArrayList<String> getFilterKeyList() {
        return mFilterKeyList;
    }

    public void setFilterKeyList(ArrayList<String> mFilterKeyList) {
        this.mFilterKeyList = mFilterKeyList;
    }

    public String getFilterKey() {
        return mFilterKey;
    }

    public void setFilterKey(String mFilterKey) {
        this.mFilterKey = mFilterKey;
    }

    public enum Mode {
        InitialRoute,
        Reroute,
        PullSavedRoute;
    }

    /**
     * One date's location, excluded and saved-route lists, each created empty. Its date string
     * stays null until set.
     */
    public static class DateFilter{
        private ArrayList<PropertyMarker> mPropertyLocations;
        private ArrayList<PropertyMarker> mExcludedList;
        private ArrayList<PropertyMarker> mSavedRouteList;
        private String mDateString;

        public DateFilter() {
            super();
            setPropertyLocations(new ArrayList<PropertyMarker>());
            setExcludedList(new ArrayList<PropertyMarker>());
            setSavedRouteList(new ArrayList<PropertyMarker>());
        }

        public String getDateString() {
            return mDateString;
        }

        public void setDateString(String dateString) {
            this.mDateString = dateString;
        }

        public ArrayList<PropertyMarker> getPropertyLocations() {
            return mPropertyLocations;
        }

        public void setPropertyLocations(ArrayList<PropertyMarker> propertyLocations) {
            this.mPropertyLocations = propertyLocations;
        }

        public ArrayList<PropertyMarker> getSavedRouteList() {
            return mSavedRouteList;
        }

        public void setSavedRouteList(ArrayList<PropertyMarker> savedRouteList) {
            this.mSavedRouteList = savedRouteList;
        }

        public boolean hasSavedRoute() {
            return mSavedRouteList != null && mSavedRouteList.size() > 0;
        }

        public ArrayList<PropertyMarker> getExcludedList() {
            return mExcludedList;
        }

        public void setExcludedList(ArrayList<PropertyMarker> excludedList) {
            this.mExcludedList = excludedList;
        }
    }

    /**
     * Orders keys by the dates they parse to, not by their text. A pair where either string fails
     * to parse is logged and counted as equal.
     */
    public static class DateFilterComparator implements Comparator<String> {
        @Override
        public int compare(String dateString1, String dateString2) {
            int compareInt = 0;
            try {
                Date date1 = Global.ServerDateFormat().parse(dateString1);
                Date date2 = Global.ServerDateFormat().parse(dateString2);
                compareInt = date1.compareTo(date2);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Error", e);
            }
            return compareInt;
        }
    }

    /**
     * Plain holder of three strings, a code, a description and a message, each of which can be
     * replaced after construction.
     */
    public static class NonLocatableWorkOrder {
		private String mCode, mDesc, mMessage;

        public NonLocatableWorkOrder(String mCode, String mDesc, String mMessage) {
            super();
            setCode(mCode);
            setDesc(mDesc);
            setMessage(mMessage);
        }

        public String getCode() {
			return mCode;
		}

		public void setCode(String mCode) {
			this.mCode = mCode;
		}

		public String getDesc() {
			return mDesc;
		}

		public void setDesc(String mDesc) {
			this.mDesc = mDesc;
		}

		public String getMessage() {
			return mMessage;
		}

		public void setMessage(String mMessage) {
			this.mMessage = mMessage;
		}		
	}
}
