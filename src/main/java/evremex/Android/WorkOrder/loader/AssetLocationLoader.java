package evremex.Android.WorkOrder.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.asset.AssetLocation;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderAssetLocationsWS;

/**
 * This class is designed to load the Asset locations and execute it in background using
 * an AsyncTask.
 */
public class AssetLocationLoader extends AsyncTaskLoader<ArrayList<AssetLocation>> {

	private final static String LOG_TAG = "evremex.Android.WorkOrder.loader.AssetLocationLoader";
		
	private ArrayList<AssetLocation> mAssetLocation;
	/**
	 * This Handler is bound to the looper of the thread that constructs the loader. The Toasts
	 * from postMessage run there.
	 */
	private Handler mHandler = new Handler();
	private boolean attemptedLoad = false;

	public AssetLocationLoader(Context context) {
		super(context);
	}

	// This method is run in background so the UI is NOT locked.
	@Override
	public ArrayList<AssetLocation> loadInBackground() {
		try {
			// Resetting first means a failed request returns null rather than the previous result.
			mAssetLocation = null;
			WorkOrderAssetLocationsWS wsprt = new WorkOrderAssetLocationsWS(getContext());
			BaseWebServiceClass.ResponseResult rslt = wsprt.SendWebServiceRequest();
			if (rslt.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index())
				mAssetLocation = wsprt.getAssetLocations();
			else {
				// The error is posted through mHandler, because this method runs on a background
				// thread.
				postMessage(rslt.getMessage());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
			postMessage(e.getMessage());
		} 
		// This flag is set even after a failure. onStartLoading still reloads then, because it
		// also needs a non-null result.
		attemptedLoad = true;
		return mAssetLocation;
	}

	// When the loader is activated, this code is run.
	// If it was previously done and a result is present, it is delivered immediately.
	// Otherwise it is force to load data in background.
	@Override
	protected void onStartLoading() {
		if (mAssetLocation != null && attemptedLoad) {
			// If we already loaded before, use existing data.
			deliverResult(mAssetLocation);
		} else {
			// we don't have the asset locations loaded, load them now
			forceLoad();
		}
	}

	// This will allow us to post a message in a Toast. The Handler runs it on the thread that created the loader.
	private void postMessage(final String msg) {
	    mHandler.post(new Runnable() {
	    	  public void run() {
	    	    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	    	  }
	    	});
	  }
}
