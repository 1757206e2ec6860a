/*
 * Shows the labor time entries of the host tab activity's current work order as a list, and opens
 * LaborInfoActivity for a tapped entry or with no entry id. onActivityCreated caches the host
 * activity and the device's date and time formats. onResume then rebuilds the whole list through
 * initLaborList, which pulls its rows from getLaborList, so the host and formats must be set
 * before the first resume. Each rebuild also shows or hides the empty-state text and passes the
 * row count to the host through updateLaborTabCount.
 */
package evremex.Android.WorkOrder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.LaborInfoActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderLaborAdapter;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.utility.Common;

public class LaborListFragment extends BaseFragment {

	private MainTabActivity myParent;
	private DateFormat localDF;
	private DateFormat localTF;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.labor_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// A host of any other type makes this cast throw; the error is logged and shown in an
			// alert instead of crashing.
			myParent = (MainTabActivity)getActivity();
			// These formats follow the device's locale and 12/24-hour settings, so the start and
			// finish values in each row match what the user expects.
			localDF = android.text.format.DateFormat.getDateFormat(getActivity());
			localTF = android.text.format.DateFormat.getTimeFormat(getActivity());
		}
		catch(Exception e)
		{
			Log.e("evremex.Android.WorkOrder", "Error", e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		try {
			// Rebuilding on every resume means changes made in LaborInfoActivity appear as soon as
			// the user returns here.
			initLaborList();
		}
		catch(Exception e)
		{
			Log.e("evremex.Android.WorkOrder", "Error", e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();							
		}
	}

	private void initLaborList() throws Exception   {

		// A fresh adapter is built on each call, so the list reflects the work order as it is now
		// rather than an earlier snapshot.
		final WorkOrderLaborAdapter adapter = new WorkOrderLaborAdapter(getActivity(), getLaborList());
		ListView lv = (ListView)getView().findViewById(R.id.lvLabor);
		lv.setTextFilterEnabled(false);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	WorkOrderLaborAdapter.LaborDetail se = adapter.getItem(position);
		    	Intent intent = new Intent(getActivity(), LaborInfoActivity.class);
				// The detail id tells LaborInfoActivity which existing entry to open;
				// gotoNewLaborDetail sends the same intent without this extra.
				intent.putExtra("WODetailID", se.getDetailId());
				intent.putExtra("WOCODE", mWOCode);
				intent.putExtra("WOTYPE", mWOType);
				startActivity(intent);
		    }
		});
		// The count is taken after filtering, so the empty text shows even when the work order
		// holds only deleted, pick-up or undated entries.
		if( adapter.getCount() > 0)
		{
			((TextView)getView().findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
		}
		else
		{
			((TextView)getView().findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
		}
		
		myParent.updateLaborTabCount(adapter.getCount());
	}

	private ArrayList<WorkOrderLaborAdapter.LaborDetail> getLaborList() throws Exception  {
		ArrayList<WorkOrderLaborAdapter.LaborDetail> lst = new ArrayList<WorkOrderLaborAdapter.LaborDetail>();
		
		// With no work order an empty list is returned, which leads to the empty text and a tab
		// count of 0.
		if( myParent.getWorkOrder(true) != null ) {
			for (Timelog timelog : myParent.getWorkOrder(false).getWorkOrderLabor().getTimelogs()) {
				if (timelog.getIsDeleted()) {
					continue;
				}
				//Skip the pick up labor entry
				if (timelog.getIsPickUp()) {
					continue;
				}
				
				//Skip entries without any start or finish date/time
				if (Common.isEmpty(timelog.getActualFinishDateToDisplay()) &&
					Common.isEmpty(timelog.getActualFinishTimeToDisplay()) &&
					Common.isEmpty(timelog.getActualStartDateToDisplay()) &&
					Common.isEmpty(timelog.getActualStartTimeToDisplay())) {
					continue;
				}

				WorkOrderLaborAdapter.LaborDetail li;
				li = new WorkOrderLaborAdapter.LaborDetail(
						timelog.getWODetailId(),
						timelog.getActualStartDateToDisplay(localDF),
						timelog.getActualStartTimeToDisplay(localTF),
						timelog.getActualFinishDateToDisplay(localDF),
						timelog.getActualFinishTimeToDisplay(localTF),
						(timelog.getSyncResultMessages() != null && timelog.getSyncResultMessages().size() > 0));
				lst.add(li);
			}

		}
		return lst;
	}

	/**
	 * Sends only the work order code and type, with no detail id.
	 */
	public void gotoNewLaborDetail() {
			Intent intent = new Intent(getActivity(), LaborInfoActivity.class);
			intent.putExtra("WOCODE", mWOCode);
			intent.putExtra("WOTYPE", mWOType);
			startActivity(intent);
		}
}
