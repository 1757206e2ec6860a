/*
 * Shows purchase order receipts held in memory as rows of a list view. The caller supplies the
 * list through setReceiveList, which triggers a redraw; until then the adapter reports no rows.
 * Each row is inflated once, its child views cached in a ViewHolder kept as the row's tag, and
 * recycled rows are refilled with the PO id, inventory location, number of detail lines, a long
 * local date, and a background marking queued or failed receipts.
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
import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.db.SQLiteUtils;

public class POReceiveAdapter extends BaseAdapter {
	
	private Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Null until setReceiveList is called; getCount, getItem and getItemId treat null as an empty
	 * list.
	 */
	private ArrayList<POReceive> mReceiveList;
	private final DateFormat mDateFormat;
	
	// Log cat
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.POReceiveAdapter"; 
	
	public POReceiveAdapter(Context context) {
		mContext = context;
		mReceiveList = null;
		// Formatter built once from the device's locale and date settings and reused for every
		// row.
		mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
		mDateFormat.setTimeZone(TimeZone.getDefault()); // Use local time zone
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setReceiveList(ArrayList<POReceive> receiveList) {
		mReceiveList = receiveList;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		// Zero rows while no list is set, so getView is not called in that state.
		return (mReceiveList == null ? 0 : mReceiveList.size());
	}

	public Object getItem(int position) {
		return (mReceiveList == null ? null : mReceiveList.get(position));
	}

	public long getItemId(int position) {
		// Uses the receipt's own id as the row id handed to item click callbacks.
		return (mReceiveList == null ? 0 : mReceiveList.get(position).getId());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A null convertView means a new row must be inflated; the tag lets a recycled row skip
		// the view lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.poreceive_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.mContainer = (LinearLayout) convertView.findViewById(R.id.llMainContainer); 
			holder.mPOId = (TextView) convertView.findViewById(R.id.tvPOId); 
			holder.mInvLocation = (TextView) convertView.findViewById(R.id.tvInvLocation); 
			holder.mQuantity = (TextView) convertView.findViewById(R.id.tvQuantity);
			holder.mReceiveDate = (TextView) convertView.findViewById(R.id.tvReceiveDate);
			convertView.setTag(holder);
			
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		POReceive receive = mReceiveList.get(position);
		
		// Background shows queued or failed receipts
		if (receive.getStatus() == Global.ICTransactionStatusType.Queued.index()) {
			// Queued is tested before the error message, so a queued receipt with an error still
			// shows the queue background.
			holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_queue);
		}
		else if (receive.getErrorMsg() != null && !receive.getErrorMsg().equals("")) {
			holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_error);
		}
		else {
			// Resource 0 clears a background left over from the receipt this recycled row showed
			// before.
			holder.mContainer.setBackgroundResource(0);
		}
		
		// The label string is joined to the id with no space added, so id 1042 shows as the label
		// followed directly by 1042.
		holder.mPOId.setText(mContext.getResources().getString(R.string.po) + 
				Long.toString(receive.getPOId()));
		holder.mInvLocation.setText(receive.getInvLocation());
		// Shows the count of receipt detail lines, not a total quantity; two detail lines show
		// "2".
		holder.mQuantity.setText(Integer.toString(receive.getReceiveDetails().size())); 
		holder.mReceiveDate.setText(SQLiteUtils.toFormattedDate(receive.getDateReceived(), mDateFormat));
		
		return convertView;
	}

	private class ViewHolder {
		LinearLayout mContainer;
		TextView mPOId;
		TextView mInvLocation;
		TextView mQuantity;
		TextView mReceiveDate;
	}

}
