package evremex.Android.WorkOrder.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.utility.InventoryUtility;

/**
 * This class is designed to load the PO receives and execute it in background using
 * an AsyncTask.
 */
public class POReceiveLoader extends AsyncTaskLoader<ArrayList<POReceive>> {

	public final static String LOG_TAG = "";
		
	private Context mContext;
	private ArrayList<POReceive> mReceiveList;
	private boolean mAttemptedLoad;
	
	public POReceiveLoader(Context context) {
		super(context);
		// The context is kept for the call made on the worker thread.
		mContext = context;
		mAttemptedLoad = false;
	}

	// This method is run in background so the UI is NOT locked.
	@Override
	public ArrayList<POReceive> loadInBackground() {
		try {
			// After a failure the error is logged and null is returned.
			mReceiveList = InventoryUtility.getPOReceives(mContext);
		} catch (Exception e) {
			// Failures are logged; null is returned so a stale list is not delivered.
			Log.e(LOG_TAG, "Failed to load PO receives", e);
			mReceiveList = null;
		} 
		mAttemptedLoad = true;
		return mReceiveList;
	}

	// When the loader is activated, this code is run.
	// If it was previously done and a result is present, it is delivered immediately.
	// Otherwise it is force to load data in background.
	@Override
	protected void onStartLoading() {
		// Both checks are needed. A failed first load leaves the list null, so the next start
		// retries instead of delivering nothing.
		if (mReceiveList != null && mAttemptedLoad) {
			// If we already loaded before, use existing data.
			deliverResult(mReceiveList);
		} else {
			// we don't have the receives loaded, load them now
			forceLoad();
		}
	}
}
