/*
 * Lets the user set the route origin on the map screen, either from the current position or by
 * geocoding a typed address, using one LocationLoader under a fixed id. onCreateDialog builds the
 * view and starts the loader in Initial mode. The locate and search buttons restart it in Locate
 * or Geocode mode, passing the mode name and, for Geocode, the address in the argument bundle.
 * onCreateLoader turns that bundle into a loader and shows progress. onLoadFinished writes the
 * result into the address bar and, for lookups the user started, into the cached route before
 * asking the MapTabActivity host to restart its loader.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.tabs.v11.MapTabActivity;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.data.WorkOrderRoute;
import evremex.Android.WorkOrder.loader.LocationLoader;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.RouteUtility;

public class LocationDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<PropertyMarker> {

	///////////////
	// Constants
	///////////////

	public static final String TAG = "location_dialog_fragment";
	private static final String LOG_TAG = "LocationDialogFragment";

	/**
	 * All three modes share this id, so each restart replaces any lookup still running rather than
	 * running two side by side.
	 */
	private static final int LOADER_ID = 2;

	///////////////
	// Members
	///////////////

	private EditText mAddressBar;
	private ImageView mLocateBtn;
	private Button mSearchButton;
	private View mProgressContainer;
	private TextView mProgressText;

	///////////////
	// Factory
	///////////////

	public static LocationDialogFragment newInstance() {
		final LocationDialogFragment fragment = new LocationDialogFragment();
		return fragment;		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		try {
			final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View my_location = inflater.inflate(R.layout.my_location_dialog, null);
			mAddressBar = (EditText)my_location.findViewById(R.id.address_bar); 
			mLocateBtn = (ImageView)my_location.findViewById(R.id.btn_locate); 
			mSearchButton = (Button)my_location.findViewById(R.id.btn_find_address); 
			mProgressContainer = my_location.findViewById(R.id.ll_progress);

			final TextView textView = (TextView)my_location.findViewById(R.id.tvAddressTitle);
			textView.setText(getResources().getString(R.string.enter_addr));

			mLocateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						final Bundle args = new Bundle();
						args.putString("mode", LocationLoader.Mode.Locate.name());
						// restartLoader discards the loader under this id and calls onCreateLoader
						// again with the new arguments, so each tap starts a new lookup.
						getLoaderManager().restartLoader(LOADER_ID, args, LocationDialogFragment.this);
					} catch ( final Exception e ) {
						Log.e(LOG_TAG, getResources().getString(R.string.error), e);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
					}
				}
			});

			mSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A blank address is rejected here with a message, and no loader is started.
						final String address = mAddressBar.getText().toString();
						// An address of only spaces counts as blank, because it is trimmed before
						// the check.
						if (address.trim().equals("")) {
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_address)).show();
							return;
						}
						final Bundle args = new Bundle();
						args.putString("mode", LocationLoader.Mode.Geocode.name());
						args.putString("address", address);
						getLoaderManager().restartLoader(LOADER_ID, args, LocationDialogFragment.this);
					} catch ( final Exception e ) {
						Log.e(LOG_TAG, getResources().getString(R.string.error), e);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
					}
				}
			});

			mProgressText = (TextView)my_location.findViewById(R.id.tv_search_progress);

			ad.setCanceledOnTouchOutside(true);
			ad.setView(my_location);

			// get initial position
			final Bundle args = new Bundle();
			args.putString("mode", LocationLoader.Mode.Initial.name());
			// initLoader reuses a loader already registered under this id, for example after the
			// dialog is recreated, instead of repeating the initial lookup; otherwise it calls
			// onCreateLoader in Initial mode.
			getLoaderManager().initLoader(LOADER_ID, args, LocationDialogFragment.this);
		} catch ( final Exception e ) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
		}
		return ad;
	}

	///////////////
	// Private Methods
	///////////////

	private void showProgress(final String progressText) {
		// Both buttons stay disabled while a lookup runs, so no second request can start until
		// onLoadFinished or onLoaderReset calls hideProgress.
		mLocateBtn.setEnabled(false);
		mSearchButton.setEnabled(false);
		mProgressContainer.setVisibility(View.VISIBLE);
		mProgressText.setText(progressText);
	}

	private void hideProgress() {
		mLocateBtn.setEnabled(true);
		mSearchButton.setEnabled(true);
		// INVISIBLE rather than GONE keeps the progress row's space, so the dialog does not change
		// size as progress comes and goes.
		mProgressContainer.setVisibility(View.INVISIBLE);
	}

	///////////////
	// LoaderCallbacks<PropertyMarker> Methods
	///////////////

	@Override
	public Loader<PropertyMarker> onCreateLoader(int id, Bundle args) {
		// This stays null if the arguments are missing or any step below throws; in that case null
		// is returned and no progress is shown.
		LocationLoader ll = null;
		// This default text is used for Locate and Geocode; Initial replaces it with the loading
		// text.
		String message = getResources().getString(R.string.searching);
		if (args != null) {
			try {
				// valueOf must match the exact enum name written by onCreateDialog and the two
				// button handlers.
				LocationLoader.Mode mode = LocationLoader.Mode.valueOf(args.getString("mode"));
				mode = (mode == null) ? LocationLoader.Mode.Initial : mode;				
				switch ( mode ) {
				case Initial:
					// Initial only changes the message, then falls into the Locate branch to build
					// the same kind of loader with its own mode.
					message = getResources().getString(R.string.loading);
					//fall through

				case Locate:
					ll = new LocationLoader(getActivity(), mode);
					break;

				case Geocode:
					final String address = args.getString("address");
					// The address is checked here as well as in the search button, because this
					// method can receive a bundle from any caller. A blank address throws, the
					// error is shown, and no loader is created.
					if ( address == null || address.trim().equals("") ) {
						final String errMsg = getResources().getString(R.string.no_address);
						throw new Exception(errMsg);
					}

					ll = new LocationLoader(getActivity(), mode, address);
					break;
				}
			} catch ( final Exception e ) {
				Log.e(LOG_TAG, getResources().getString(R.string.error), e);
				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
			} finally {
				// This runs after both success and failure, and shows progress only when a loader
				// was actually built.
				if ( ll != null ) showProgress(message);
			}
		}

		return ll;
	}

	@Override
	public void onLoadFinished(Loader<PropertyMarker> loader, PropertyMarker data) {
		try {
			final LocationLoader ll = (LocationLoader)loader;
			// A null result leaves the address bar and route unchanged; the finally block still
			// hides progress.
			if ( data != null ) {
				// The Initial lookup only fills the address bar. Only a Locate or Geocode result
				// replaces the route origin, saves it, sets reroute mode and asks the host to
				// restart its loader.
				if ( ll != null && ll.getMode() != LocationLoader.Mode.Initial ) {
					final WorkOrderRoute wor = RouteUtility.getCachedRouteData(getActivity());
					wor.setOrigin(data);
					RouteUtility.saveRouteData();

					// reroute 
					wor.setMode(WorkOrderRoute.Mode.Reroute);

					// refresh
					((MapTabActivity)getActivity()).restartLoader();
				}

				// The address bar shows the result title in every mode, including Initial.
				mAddressBar.setText(data.getTitle());
			}
		} catch ( final Exception e ) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
		} finally {
			// This runs even after an error, so the buttons are always re-enabled once a load
			// ends.
			hideProgress();
		}
	}

	@Override
	public void onLoaderReset(Loader<PropertyMarker> loader) {
		try {
			// When the loader is reset, the buttons are re-enabled so the progress state does not
			// stay stuck.
			hideProgress();
		} catch ( final Exception e ) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
		}
	}

}
