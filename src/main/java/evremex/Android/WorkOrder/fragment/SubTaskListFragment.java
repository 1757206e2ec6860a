/*
 * Lists the subtasks of the work order held by the host MainTabActivity and opens
 * SubTaskInfoActivity for a tapped one. The host is captured in onActivityCreated, and the list is
 * rebuilt on each onResume. Each rebuild also toggles the empty-state text and reports the row
 * count back to the host. Errors in either step are logged and shown in an alert.
 */
package evremex.Android.WorkOrder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.SubTaskInfoActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.SubTaskAdapter;
import evremex.Android.WorkOrder.data.workorder.SubTaskItem;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;

public class SubTaskListFragment extends BaseFragment {
	
	private static final String LOG_TAG = "SubTaskListFragment";
	
	private MainTabActivity myParent;
	private WorkOrder myWO;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		return inflater.inflate(R.layout.subtask_list,container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {

			// If the host is not a MainTabActivity the cast fails and myParent stays null, so each
			// later onResume fails inside initSubTaskList and shows the error alert.
			myParent =  (MainTabActivity)getActivity();
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			String sMessage = e.getMessage();										
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), sMessage).show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			initSubTaskList();
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			String sMessage = e.toString();										
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), sMessage).show();
		}
	}
	
	// show subTask list
	private void initSubTaskList() {
		// The work order is read afresh on every resume, so returning from a subtask screen shows
		// current data. If loading it fails, myWO is null and this throws; the catch in onResume
		// then reports it.
		myWO = myParent.getWorkOrder(true);
		final SubTaskAdapter adapter = new SubTaskAdapter(getActivity(), myWO.getWorkOrderSubTask().getItems());
		ListView lv = (ListView) getView().findViewById(R.id.lvSubTask);
		lv.setTextFilterEnabled(false);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
		      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		        Intent i = new Intent(getActivity(), SubTaskInfoActivity.class);
		        SubTaskItem item = adapter.getItem(position);		        
		        // The detail screen gets the subtask id plus the work order code and type fields
		        // inherited from BaseFragment.
		        i.putExtra("SubTaskID", item.getSubTaskId());
		        
		        i.putExtra("WOCODE", mWOCode);
		        i.putExtra("WOTYPE", mWOType);
		        startActivity(i);
		      }//onItemClick
		   });
		
		if(adapter.getCount() > 0)
			((TextView)getView().findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
		else
			((TextView)getView().findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
		
		// Passes the row count to the host's updateSubTaskTabCount, zero included.
		myParent.updateSubTaskTabCount(adapter.getCount());
	}
	
}
