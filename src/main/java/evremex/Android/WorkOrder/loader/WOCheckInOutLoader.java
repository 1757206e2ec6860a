/*
 * Loads the work-order check-in/out list off the main thread through InventoryUtility and keeps it
 * in the loader, so later starts can reuse it without reloading.
 */
package evremex.Android.WorkOrder.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.utility.InventoryUtility;

public class WOCheckInOutLoader extends AsyncTaskLoader<ArrayList<WOCheckInOut>> {
  public static final String LOG_TAG = "";

  private ArrayList<WOCheckInOut> mCheckOutList;
  private Context mContext;
  private boolean mAttemptedLoad;

  public WOCheckInOutLoader(Context context) {
    super(context);
    this.mContext = context;
    mAttemptedLoad = false;
  }

  @Override
  public ArrayList<WOCheckInOut> loadInBackground() {
    try {
      mCheckOutList = InventoryUtility.getWOCheckOuts(mContext);
    } catch (Exception e) {
      // Failures are logged; null is returned so a stale list is not delivered.
      Log.e(LOG_TAG, "Failed to load check-outs", e);
      mCheckOutList = null;
    }
    mAttemptedLoad = true;
    return mCheckOutList;
  }

  @Override
  protected void onStartLoading() {
    // A cached list is redelivered only after a load has run and returned a non-null list. A
    // failed load leaves null, so the next start runs a fresh background load.
    if (mCheckOutList != null && mAttemptedLoad) {
      deliverResult(mCheckOutList);
    } else {
      forceLoad();
    }
  }
}
