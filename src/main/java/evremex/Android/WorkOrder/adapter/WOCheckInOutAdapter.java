/*
 * Shows a list of check-in/check-out records in a list view, one row per record. The list arrives
 * later through setCheckOutList, and until then the adapter reports zero rows. getView reuses rows
 * by keeping a ViewHolder in each view's tag. It picks each row's background from the record's
 * status and error message, and shows dates in the device's long date format in the default time
 * zone.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.db.SQLiteUtils;

public class WOCheckInOutAdapter extends BaseAdapter{
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.WOCheckInOutAdapter";
	
	private Context mContext;
	/**
	 * Null until setCheckOutList is called; getCount, getItem and getItemId each test for null, so
	 * a list view can be bound before any data arrives.
	 */
	private ArrayList<WOCheckInOut> mCheckOutList;
	private final LayoutInflater mInflater;
	private final DateFormat mDateFormat;
    
    public WOCheckInOutAdapter(Context context){
    	mContext = context;
    	mCheckOutList = null;
    	
    	// The formatter is built once here and shared by every row, rather than being created on
    	// each getView call.
    	mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
    	mDateFormat.setTimeZone(TimeZone.getDefault());
    	
    	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Sets the WO Check Out list to display.
     * @param list WO Check Out List.
     */
    public void setCheckOutList(ArrayList<WOCheckInOut> list) {
		mCheckOutList = list;
		// Makes the list view query getCount again and rebuild the visible rows; without this call
		// the new list would not appear.
		notifyDataSetChanged(); 
	}

    
    @Override
	public int getCount() {
		return mCheckOutList == null ? 0 : mCheckOutList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCheckOutList == null ? null : mCheckOutList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the record's own getId; with no list set, the id is 0.
		return mCheckOutList == null ? 0 : mCheckOutList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available to reuse, so the layout is inflated and its
		// child views are looked up once and cached in the tag. Reused rows read the cached holder
		// instead of searching the layout again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wocheckinout_list_item, parent, false);
			holder = new ViewHolder();
			holder.mContainer = (LinearLayout)convertView.findViewById(R.id.llMainContainer);
			holder.mWOId = (TextView)convertView.findViewById(R.id.tvWOId);
			holder.mInvLocation = (TextView)convertView.findViewById(R.id.tvInvLocation);
			holder.mQuantity = (TextView)convertView.findViewById(R.id.tvQuantity);
			holder.mReceiveDate = (TextView)convertView.findViewById(R.id.tvRequestDate);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		WOCheckInOut woci = mCheckOutList.get(position);
        
        Integer status = woci.getStatus();
        
        // Queued status is checked first, so a queued record that also has an error message still
        // gets the queue background. Resource 0 clears the background, so a reused row does not
        // keep the previous row's colour.
        if (status == Global.ICTransactionStatusType.Queued.index())
        	holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_queue);
        else if (woci.getErrorMsg() != null && !woci.getErrorMsg().equals(""))
        	holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_error);
        else
        	holder.mContainer.setBackgroundResource(0);
        
        holder.mWOId.setText(mContext.getResources().getString(R.string.wo) + Long.toString(woci.getWOId()));
        holder.mInvLocation.setText(woci.getInvLocation());
        // The quantity column shows how many detail entries the record has, not a summed amount;
        // for example, three detail entries display "3".
        holder.mQuantity.setText(Integer.toString(woci.getCheckInOutDetails().size()));
        holder.mReceiveDate.setText(SQLiteUtils.toFormattedDate(woci.getDateRequested(), mDateFormat));
		
    	return convertView;
	}
	
    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
    	LinearLayout mContainer;
    	TextView mWOId;
		TextView mInvLocation;
		TextView mQuantity;
		TextView mReceiveDate;
    }
}
