/*
 * Gives subclasses a work order code and type that last across the fragment lifecycle.
 * onActivityCreated reads them from saved state first and then from the arguments, so arguments
 * win when present. onSaveInstanceState writes them back under the same keys.
 */
package evremex.Android.WorkOrder.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;

public class BaseFragment extends Fragment {

	private static final String LOG_TAG = "BaseFragment";

	/**
	 * These keys serve both arguments and saved state, so callers must put the values under these
	 * names.
	 */
	protected static final String SAVED_STATE_WOCODE = "WOCODE";
	protected static final String SAVED_STATE_WOTYPE = "WOTYPE";
	
	protected String mWOCode;
	protected String mWOType;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			if (savedInstanceState != null) {
				mWOCode = savedInstanceState.getString(SAVED_STATE_WOCODE);
				mWOType = savedInstanceState.getString(SAVED_STATE_WOTYPE);
			}
			
			Bundle args = getArguments();
			
			if (args != null) {
				// If the arguments lack a key, getString returns null and replaces a value
				// restored just above.
				mWOCode = args.getString(SAVED_STATE_WOCODE);
				mWOType = args.getString(SAVED_STATE_WOTYPE);
			}
		} catch (Exception e) {	
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		saveInstanceState.putString(SAVED_STATE_WOCODE, mWOCode);
		saveInstanceState.putString(SAVED_STATE_WOTYPE, mWOType);
		super.onSaveInstanceState(saveInstanceState);
	}
}
