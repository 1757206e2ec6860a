/*
 * Feeds a list view with labor entries, one row per LaborDetail, inflated from the labor_list_item
 * layout and showing the detail id, the date and time in, and the date and time out. The inflater
 * is fetched once in the constructor and reused by every getView call. Rows are reused through a
 * ViewHolder kept in each row's tag, and each row's background marks error entries or else
 * alternates by even and odd position. LaborDetail can be changed through its setters, and such
 * changes appear only when getView next binds that row.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;

public class WorkOrderLaborAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private ArrayList<LaborDetail> _laborList;
	
	/**
	 * Holds five text fields of one labor entry and an error flag; the text fields have setters,
	 * but the flag is set only by the constructor.
	 */
	public static class LaborDetail {
		private String _detailId;
		private String _dateIn;
		private String _timeIn;
		private String _dateOut;
		private String _timeOut;
		private boolean error;
		
		public LaborDetail(String detailId, String dateIn, String timeIn, String dateOut, String timeOut, boolean error) {
			_detailId = detailId;
			_dateIn = dateIn;
			_timeIn = timeIn;
			_dateOut = dateOut;
			_timeOut = timeOut;
			this.error = error;
		}
		
		public void setDetailId(String detailId) {
			_detailId = detailId;
		}
		
		public String getDetailId() {
			return _detailId;
		}
		
		public void setDateIn(String dateIn) {
			_dateIn = dateIn;
		}
		
		public String getDateIn() {
			return _dateIn;
		}
		
		public void setTimeIn(String timeIn) {
			_timeIn = timeIn;
		}
		
		public String getTimeIn() {
			return _timeIn;
		}
		
		public void setDateOut(String dateOut) {
			_dateOut = dateOut;
		}
		
		public String getDateOut() {
			return _dateOut;
		}
		
		public void setTimeOut(String timeOut) {
			_timeOut = timeOut;
		}
		
		public String getTimeOut() {
			return _timeOut;
		}
		
		public boolean isError() {
			return error;
		}
	}
	
	/**
	 * The list is kept by reference, so later changes the caller makes to it change what getCount
	 * and getView report.
	 */
	public WorkOrderLaborAdapter(Context context, ArrayList<LaborDetail> laborList) {
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_laborList = laborList;
	}

	@Override
	public int getCount() {
		return _laborList.size();
	}

	@Override
	public LaborDetail getItem(int position) {
		return _laborList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;

		// With no row to reuse, the fixed layout is inflated and its five labels are found once;
		// otherwise the holder saved in the tag is used again.
		if (row == null) {
			row = _inflater.inflate(R.layout.labor_list_item, parent, false);

			holder = new ViewHolder();
			holder.detailId = (TextView)row.findViewById(R.id.tvLaborDetailId);
			holder.dateIn = (TextView)row.findViewById(R.id.tvLaborDateIn);
			holder.timeIn = (TextView)row.findViewById(R.id.tvLaborTimeIn);
			holder.dateOut = (TextView)row.findViewById(R.id.tvLaborDateOut);
			holder.timeOut = (TextView)row.findViewById(R.id.tvLaborTimeOut);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		
		if (position % 2 == 0) {
			row.setBackgroundResource(R.drawable.list_selector_background_even);
		} else {
			row.setBackgroundResource(R.drawable.list_selector_background_odd);
		}

        // The tag must hold the holder so that the next call given this row can get the labels
        // back without searching the layout.
        row.setTag(holder);

        LaborDetail labor = _laborList.get(position);
        
        // This choice sets the final background: an error entry gets the error drawable at any
        // position, and otherwise position 4 gets the even drawable and 5 the odd one.
        if (labor.isError()) {
			row.setBackgroundResource(R.drawable.list_selector_background_error);
		} else if (position % 2 == 0) {
			row.setBackgroundResource(R.drawable.list_selector_background_even);
		} else {
			row.setBackgroundResource(R.drawable.list_selector_background_odd);
		}
        
        holder.detailId.setText(labor.getDetailId());
        holder.dateIn.setText(labor.getDateIn());
        holder.timeIn.setText(labor.getTimeIn());
        holder.dateOut.setText(labor.getDateOut());
        holder.timeOut.setText(labor.getTimeOut());

		return row;
	}
	
	private static class ViewHolder {
		TextView detailId;
		TextView dateIn;
		TextView timeIn;
		TextView dateOut;
		TextView timeOut;
	}
}
