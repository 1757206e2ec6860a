/*
 * Shows one maintenance history record: its type name, code, description, start date, a list of
 * name/value info rows formatted by kind, and a table of failed inspection steps. The factory
 * methods store either a history id (Asset) or the whole parcelled record (Unit), together with
 * the type name. onActivityCreated reads the record from whichever of these the type selects, then
 * binds the header and info rows before the failed steps. When no record results, nothing is bound
 * and onResume asks the host activity to leave this screen. Failures are logged and shown in an
 * alert dialog.
 */
package evremex.Android.WorkOrder.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.AssetActivity;
import evremex.Android.WorkOrder.activity.EntityLookupActivity;
import evremex.Android.WorkOrder.data.asset.Info;
import evremex.Android.WorkOrder.data.asset.InspectionFailedStep;
import evremex.Android.WorkOrder.data.asset.MaintenanceHistory;
import evremex.Android.WorkOrder.utility.Common;

public class HistoryInfoFragment extends Fragment {
	/**
	 * Null until onActivityCreated loads it and again after onDestroy; onResume treats null as the
	 * signal to pop this screen.
	 */
	private MaintenanceHistory mMaintHistory;
	public static final String TAG = "history_info";
	/**
	 * Parses date-typed info values in a fixed US pattern (month/day/year, 12-hour time, AM/PM
	 * marker), independent of the device locale.
	 */
	private SimpleDateFormat mServerDTF;
	private DateFormat mLocalDF;
	/**
	 * Limited to two fraction digits, so a parsed 3.14159 displays as 3.14.
	 */
	private DecimalFormat mDecFormat;
	private static final String LOG_TAG = "HistoryInfoFragment";
	private LayoutInflater mInflater;
	private Global.EntityType mType;
	
	/**
	 * Asset variant: only the id travels in the arguments, and onActivityCreated reads the record
	 * with MaintenanceHistory.getMaintenanceHistory.
	 */
	public static HistoryInfoFragment getInstance(long historyId, Global.EntityType type) {
		HistoryInfoFragment newFrag = new HistoryInfoFragment();
		Bundle args = new Bundle();
		args.putLong("historyid", historyId);
		// Stored with name() so that Global.EntityType.valueOf in onActivityCreated can map it
		// back.
		args.putString("type", type.name());
		newFrag.setArguments(args);
		
		return newFrag;
	}
	
	/**
	 * Unit variant: the whole record is parcelled into the arguments and read back with
	 * getParcelable.
	 */
	public static HistoryInfoFragment getInstance(MaintenanceHistory history, Global.EntityType type) {
		HistoryInfoFragment newFrag = new HistoryInfoFragment();
		Bundle args = new Bundle();
		args.putParcelable("historyobj", history);
		args.putString("type", type.name());
		newFrag.setArguments(args);
		
		return newFrag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mInflater = inflater;
		View v = inflater.inflate(R.layout.history_info, container, false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// The formatters must exist before binding, because addInfoRow and bindHistoryInfo use
			// them.
			mServerDTF = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
			mLocalDF = android.text.format.DateFormat.getDateFormat(getActivity());
			mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance();
			mDecFormat.setMaximumFractionDigits(2);
			
			Bundle args = getArguments();
			// valueOf throws on a missing or unknown name; the catch below then reports it and the
			// record stays null.
			mType = Global.EntityType.valueOf(args.getString("type"));
			if (mType == Global.EntityType.Asset) {
				long histId = args.getLong("historyid");
				mMaintHistory = MaintenanceHistory.getMaintenanceHistory(getActivity(), histId);
			}
			else if (mType == Global.EntityType.Unit) {
				mMaintHistory = args.getParcelable("historyobj");
			}
			
			// Nothing to bind when no history was found; onResume pops this screen.
			if (mMaintHistory == null) {
				return;
			}
			
			// Binding order matters: an exception while binding info rows skips the failed-steps
			// table entirely.
			this.bindHistoryInfo(); 
			this.bindFailedInspectionSteps();			
		}
		catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// onResume follows onActivityCreated, so null here means the lookup found nothing, the
			// type was neither Asset nor Unit, or loading threw.
			if (mMaintHistory == null) {
				FragmentActivity act = getActivity();
				// Only these two host activities can pop the screen; under any other host, the
				// empty screen stays.
				if (act instanceof EntityLookupActivity) {
					((EntityLookupActivity)act).popHistoryInfo();
				}
				else if (act instanceof AssetActivity) {
					((AssetActivity)act).popHistoryInfo();
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	/**
	 * When the start date is null, the date view keeps whatever its layout supplies.
	 */
	private void bindHistoryInfo() throws Exception {
		TextView txtHistoryType = (TextView) getView().findViewById(R.id.lblHistoryType);
		txtHistoryType.setText(mMaintHistory.getLocalizedTypeName(getActivity()));
		
		TextView txtHistoryCode = (TextView) getView().findViewById(R.id.lblHistoryCode);
		txtHistoryCode.setText(mMaintHistory.getCode());
		
		TextView txtHistoryDesc = (TextView) getView().findViewById(R.id.txtHistoryDesc);
		txtHistoryDesc.setText(mMaintHistory.getDesc());
		
		if (mMaintHistory.getDateStart() != null) {
			TextView txtHistoryDate = (TextView) getView().findViewById(R.id.txtHistoryDate);
			txtHistoryDate.setText(mLocalDF.format(mMaintHistory.getDateStart()));
		}
		
		// Rows are appended to info_table, one per Info entry in list order.
		if (mMaintHistory.getInfo() != null && mMaintHistory.getInfo().size() > 0) {
			LinearLayout layout = (LinearLayout) getView().findViewById(R.id.info_table);
			for (Info inf : mMaintHistory.getInfo()) {
				layout.addView(this.addInfoRow(inf));
			}
		}		
	}

	private LinearLayout addInfoRow(Info info) throws Exception {
		LinearLayout infoRow = (LinearLayout) mInflater.inflate(R.layout.info_pair, null);
		TextView lblName = (TextView) infoRow.findViewById(R.id.lblName);
		lblName.setText(info.getLocalizedName(getActivity()));
					
		TextView txtValue = (TextView) infoRow.findViewById(R.id.lblValue);
		String value = "";
		// An empty value skips formatting and shows "".
		if (!Common.isEmpty(info.getValue())) {
			Date date;
			// Type 2 is parsed with the server decimal format and reformatted locally (1234.567
			// shows as 1,234.57 in a US locale). Type 1 is parsed as a server date-time and shown
			// as a local date only. Type 0 and any other code show the raw text.
			switch (info.getType()) {
			case 2:
				value = mDecFormat.format(Global.ServerDecimalFormat().parse(info.getValue()).doubleValue());
				break;

			case 1:
				// A value that does not match the pattern throws ParseException. The exception
				// escapes to onActivityCreated, so the remaining rows are not added.
				date = mServerDTF.parse(info.getValue());
				value = mLocalDF.format(date);
				break;
				
			case 0:
			default:
				value = info.getValue();
				break;	
			}
		}

		txtValue.setText(value);
		
		return infoRow;
	}
		
	/**
	 * Add failed steps to inspection maintenance history
	 */
	private void bindFailedInspectionSteps() throws Exception {
		// Steps are appended one row per entry (step, rating, observation). With no steps at all,
		// the whole table is hidden.
		LinearLayout stepsTable = (LinearLayout) getView().findViewById(R.id.failed_steps_table);
		if (mMaintHistory.getInspectionFailedSteps() == null || mMaintHistory.getInspectionFailedSteps().size() <= 0) {
			stepsTable.setVisibility(View.GONE);
		}
		else {
			for (InspectionFailedStep step : mMaintHistory.getInspectionFailedSteps()) {
				LinearLayout stepRow = (LinearLayout) mInflater.inflate(R.layout.insp_failed_step_row, null);
				
				TextView lblStep = (TextView) stepRow.findViewById(R.id.lblStep);
				lblStep.setText(step.getStep());
				
				TextView lblResult = (TextView) stepRow.findViewById(R.id.lblResult);
				lblResult.setText(step.getRating());
				
				TextView lblObservation = (TextView) stepRow.findViewById(R.id.lblObservation);
				lblObservation.setText(step.getObservation());
				
				stepsTable.addView(stepRow);
			}
			stepsTable.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		mMaintHistory = null;
		
		super.onDestroy();
	}
}
