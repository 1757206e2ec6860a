package evremex.Android.WorkOrder.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;

/**
 * Base of the screens opened from a work order (and of the inventory screens, which have none).
 * The work order comes from the extras WOCODE and WOTYPE; without them mWOCode and mWOType stay
 * null and getWorkOrder() returns null.
 */
public class BaseActivity extends FragmentActivity {

	private static final String LOG_TAG = "BaseActivity";

	private static final String WOCODE = "WOCODE";
	private static final String WOTYPE = "WOTYPE";

	protected String mWOCode;
	protected String mWOType;
	protected WorkOrder mWO;
	/**
	 * True when Global holds no session even after trying to restore it from the stored login
	 * (e.g. after the process was restarted); subclasses then finish().
	 */
	protected boolean isReinitGlobal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Common.checkGlobalStructure(this);
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
		}
		isReinitGlobal = !Global.cacheInitialized() || Common.isEmpty(Global.Username());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mWOCode = extras.getString(WOCODE);
			mWOType = extras.getString(WOTYPE);
		}
	}

	/**
	 * Loads the work order file of mWOCode from the folder of its list type on first use and keeps
	 * it in mWO. A new work order ("New..." code) that has no file yet starts empty. Null when
	 * there is no work order or it cannot be read.
	 */
	public WorkOrder getWorkOrder() {
		if (mWO == null && !Common.isEmpty(mWOCode)) {
			try {
				String folderPath = "";
				if (Global.ListType.Assigned.toString().equalsIgnoreCase(mWOType))
					folderPath = Global.AssignedFolderPath();
				else if (Global.ListType.Unassigned.toString().equalsIgnoreCase(mWOType))
					folderPath = Global.UnassignedFolderPath();
				else if (Global.ListType.Completed.toString().equalsIgnoreCase(mWOType))
					folderPath = Global.CompletedFolderPath();

				File[] files = new File(folderPath).listFiles(new WorkOrderFileFilter(mWOCode + Global.EITHER_WO_SUFFIX));
				if (files != null && files.length == 1) {
					mWO = WorkOrder.buildWOFromXML(files[0]);
					mWO.setType(mWOType);
				} else if (mWOCode.startsWith("New")) {
					mWO = new WorkOrder(mWOCode);
					mWO.setType(mWOType);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			}
		}
		return mWO;
	}

	/**
	 * Queues the work order for the next sync and writes it; WorkOrder.save rebuilds the cache.
	 */
	public void saveWorkOrder() throws Exception {
		if (getWorkOrder() == null)
			return;

		getWorkOrder().setSyncStatus("Queued");
		getWorkOrder().save(this);
	}
}
