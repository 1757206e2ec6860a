/*
 * Shows inventory transfers held in memory as rows of a list view. The caller hands over a list
 * through setTransferList, which triggers a redraw; until then the adapter reports no rows. Each
 * row is inflated once and its child views are cached in a ViewHolder stored as the row's tag.
 * Recycled rows are refilled with the from and to locations, the number of detail lines, a long
 * local date, and a background that marks queued or failed transfers.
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
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.db.SQLiteUtils;

public class ICTransferAdapter extends BaseAdapter {

	private Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Null until setTransferList is called; getCount, getItem and getItemId treat null as an empty
	 * list.
	 */
	private ArrayList<ICTransfer> mTransferList;
	private final DateFormat mDateFormat;
	
	// Log cat
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.ICTransferAdapter"; 
	
	public ICTransferAdapter(Context context) {
		mContext = context;
		mTransferList = null;
		// Built once from the device's locale and date settings and shared by every row.
		mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
		mDateFormat.setTimeZone(TimeZone.getDefault()); // Use local time zone
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setTransferList(ArrayList<ICTransfer> transferList) {
		mTransferList = transferList;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		// Returning 0 while no list is set makes the list view draw nothing and never call
		// getView.
		return (mTransferList == null ? 0 : mTransferList.size());
	}

	public Object getItem(int position) {
		return (mTransferList == null ? null : mTransferList.get(position));
	}

	public long getItemId(int position) {
		// The row id is the transfer's own id, so item click callbacks receive it directly.
		return (mTransferList == null ? 0 : mTransferList.get(position).getId());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A null convertView means no recycled row is available; the holder saved as the tag lets
		// later reuse skip the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ictransfer_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.mContainer = (LinearLayout) convertView.findViewById(R.id.llMainContainer); 
			holder.mFromLocation = (TextView) convertView.findViewById(R.id.tvFromLocation); 
			holder.mToLocation = (TextView) convertView.findViewById(R.id.tvToLocation); 
			holder.mQuantity = (TextView) convertView.findViewById(R.id.tvQuantity);
			holder.mTransferDate = (TextView) convertView.findViewById(R.id.tvTransferDate);
			convertView.setTag(holder);
			
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ICTransfer transfer = mTransferList.get(position);
		
		// Background shows queued or failed transfers
		if (transfer.getStatus() == Global.ICTransactionStatusType.Queued.index()) {
			// Queued status is checked first, so a queued transfer that also has an error message
			// still shows the queue background.
			holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_queue);
		}
		else if (transfer.getErrorMsg() != null && !transfer.getErrorMsg().equals("")) {
			holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_error);
		}
		else {
			// Resource 0 removes any background left on a recycled row by the transfer it showed
			// before.
			holder.mContainer.setBackgroundResource(0);
		}
		
		holder.mFromLocation.setText(mContext.getResources().getString(R.string.from) + " " + 
						transfer.getFromLocation());
		holder.mToLocation.setText(mContext.getResources().getString(R.string.to) + " " + 
						transfer.getToLocation());
		// Shows how many detail lines the transfer has, not a summed quantity; a transfer with
		// three detail lines shows "3".
		holder.mQuantity.setText(Integer.toString(transfer.getTransferDetails().size())); 
		holder.mTransferDate.setText(SQLiteUtils.toFormattedDate(transfer.getTransferDate(), mDateFormat));
		
		return convertView;
	}

	private class ViewHolder {
		LinearLayout mContainer;
		TextView mFromLocation;
		TextView mToLocation;
		TextView mQuantity;
		TextView mTransferDate;
	}

}
