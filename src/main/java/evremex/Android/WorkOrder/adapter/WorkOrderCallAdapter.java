/*
 * Feeds a list of call center calls, given at construction, to rows inflated from the call gallery
 * layout. Each row shows the call's login date in the device's long date format. Rows are reused
 * through a ViewHolder kept in the view tag.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.CallCenterCall;
import evremex.Android.WorkOrder.db.SQLiteUtils;

public class WorkOrderCallAdapter extends BaseAdapter{
	private ArrayList<CallCenterCall> mCallsList;
	private final LayoutInflater mInflater;
	private final DateFormat mDateFormat;
		
	public WorkOrderCallAdapter(Context context, ArrayList<CallCenterCall> callsList){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		mDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
    	mDateFormat.setTimeZone(TimeZone.getDefault());
		
		// The list is kept by reference and this class has no setter. If its contents change,
		// whoever owns the list must call notifyDataSetChanged.
		mCallsList = callsList;
	}
	
	@Override
	public int getCount() {
		return mCallsList == null ? 0 : mCallsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCallsList == null ? null : mCallsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mCallsList == null ? 0 : mCallsList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.call_gallery_item, parent, false);
			holder = new ViewHolder();
			holder.mCall = (TextView)convertView.findViewById(R.id.tvCall);
			holder.mLoginDate = (TextView)convertView.findViewById(R.id.tvLoginDate);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		CallCenterCall call = mCallsList.get(position);
		
		// The date text comes from SQLiteUtils.toFormattedDate using the shared formatter, so
		// every row uses the same long date pattern and time zone.
		holder.mLoginDate.setText(SQLiteUtils.toFormattedDate(call.getLoginDate(), mDateFormat));
		return convertView;
	}
	
    private class ViewHolder {
		TextView mCall;
		TextView mLoginDate;
    }
}
