/*
 * Shows the non-deleted material items of the host tab activity's current work order, and opens
 * MaterialInfoActivity for a tapped item or with no item id. onActivityCreated finds the list
 * view, caches the host and sets up a locale number format. onResume then calls initItemList,
 * which rebuilds the rows through getMaterialList, shows or hides the empty text and sends the row
 * count to the host through updateMaterialTabCount. The list view, host and format must all be set
 * before the first resume.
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.MaterialInfoActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderItemAdapter;
import evremex.Android.WorkOrder.data.workorder.Item;
import evremex.Android.WorkOrder.utility.Common;

public class MaterialListFragment extends BaseFragment {

	private ListView lv = null;
	private MainTabActivity myParent;
	private DecimalFormat decFormat;
	/**
	 * The adapter and row list are replaced on every resume; the click handler reads the current
	 * adapter to find the tapped row.
	 */
	WorkOrderItemAdapter _itemAdapter;
	ArrayList<WorkOrderItemAdapter.ItemDetail> _itemList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.mat_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			lv = (ListView)getView().findViewById(R.id.lvMaterials);
			myParent = (MainTabActivity)getActivity();
			// This uses the default locale's number format, capped at four decimals. In a US
			// locale, 2.123456 is shown as 2.1235 and 3 stays 3.
			decFormat = (DecimalFormat) NumberFormat.getNumberInstance();
			decFormat.setMaximumFractionDigits(4);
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
			initItemList();
		}
		catch(Exception e)
		{
			Log.e("evremex.Android.WorkOrder", "Error", e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();							
		}
	}
	
	private ArrayList<WorkOrderItemAdapter.ItemDetail> getMaterialList() {
		// The shared list is rebuilt from scratch on each call, so rows from an earlier resume
		// never remain.
		_itemList = new ArrayList<WorkOrderItemAdapter.ItemDetail>();
		// With no work order the list stays empty, which leads to the empty text and a tab count
		// of 0.
		if( myParent.getWorkOrder(true) != null ) {
			for (Item item : myParent.getWorkOrder(false).getWorkOrderMaterial().getItems()) {
				// Only deleted items are skipped; items with empty fields are still listed.
				if (item.getIsDeleted()) {
					continue;
				}
				WorkOrderItemAdapter.ItemDetail li;
				li = new WorkOrderItemAdapter.ItemDetail(
						item.getWODetailId(),
						item.getQuantityToDisplay(decFormat),
						item.getInvLocationCodeToDisplay(),
						item.getItemTypeCodeToDisplay(),
						item.getItemTypeDescToDisplay(),
						(item.getSyncResultMessages() != null && item.getSyncResultMessages().size() > 0));
				_itemList.add(li);
			}
		}
		return _itemList;
	}
	   private void initItemList() {

		   _itemAdapter = new WorkOrderItemAdapter(getActivity(), R.layout.mat_item, getMaterialList());
		   lv.setAdapter(_itemAdapter);
		   lv.setTextFilterEnabled(false);
		   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	 WorkOrderItemAdapter.ItemDetail se = _itemAdapter.getItem(position);
			     Intent intent = new Intent(getActivity(), MaterialInfoActivity.class);
			     // The detail id selects the existing item; gotoNewMaterialDetail sends the same
			     // intent without it.
			     intent.putExtra("WODetailID", se.getId());
			     intent.putExtra("WOCODE", mWOCode);
			     intent.putExtra("WOTYPE", mWOType);
 		         getActivity().startActivity(intent);  	      	
		       }
		    });
		   
		   // Zero rows shows the empty text; any other count hides it.
		   if(_itemAdapter.getCount() > 0) {
			   ((TextView)getView().findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
		   }
		   else
			{
				((TextView)getView().findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
			}
		   myParent.updateMaterialTabCount(_itemAdapter.getCount());
	   }
	   
	public void gotoNewMaterialDetail() {
			Intent intent = new Intent(getActivity(), MaterialInfoActivity.class);
			intent.putExtra("WOCODE", mWOCode);
			intent.putExtra("WOTYPE", mWOType);
			getActivity().startActivity(intent);
 	}

		
}
