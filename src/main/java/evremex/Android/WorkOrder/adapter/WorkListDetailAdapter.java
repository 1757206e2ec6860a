/*
 * Lists work list detail lines, showing aisle/bin, item type code, description and quantity. The
 * list is supplied through setDetailsList, which triggers a redraw. Rows are reused through a
 * ViewHolder kept in the view tag. Quantities use the default locale's number format, limited to
 * four fraction digits.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.WorkListDetail;

public class WorkListDetailAdapter extends BaseAdapter {
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.WorkListDetailAdapter";
	
	private Context mContext;
	private DecimalFormat mDecFormat;
	
	private final LayoutInflater mInflater;
	/**
	 * Null until setDetailsList is called; the count, item and id methods fall back to 0 or null.
	 */
	private ArrayList<WorkListDetail> mDetailList;
    
    public WorkListDetailAdapter(Context context){
    	mContext = context;
    	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The default-locale format is cast to DecimalFormat so the fraction limit can be set; for
    	// example, 2.5 shows as "2.5" and 1.234567 as "1.2346".
    	mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance();
    	mDecFormat.setMaximumFractionDigits(4);
    }
    
    public void setDetailsList(ArrayList<WorkListDetail> list){
    	mDetailList = list;
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return mDetailList == null ? 0 : mDetailList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDetailList == null ? null : mDetailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mDetailList == null ? 0 : mDetailList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.worklist_detail_item, parent, false);
			holder = new ViewHolder();
			holder.mAisleBin = (TextView)convertView.findViewById(R.id.tvAisleBin);
			holder.mItemType = (TextView)convertView.findViewById(R.id.tvItemType);
			holder.mQuantity = (TextView)convertView.findViewById(R.id.tvQuantity);
			holder.mDesc = (TextView)convertView.findViewById(R.id.tvDescription);
		
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		WorkListDetail detail = mDetailList.get(position);

        holder.mAisleBin.setText(detail.getAisleBin());
        holder.mItemType.setText(detail.getItemTypeCode());
        holder.mDesc.setText(detail.getItemTypeDescription());
        // A negative quantity is shown as an empty cell. Because text is set in both branches, a
        // reused row never keeps the previous row's quantity.
        if (detail.getQuantity() < 0)
        	holder.mQuantity.setText("");
        else
        	holder.mQuantity.setText(mDecFormat.format(detail.getQuantity()));
	
    	return convertView;
	}
	
    private class ViewHolder {
		TextView mAisleBin;
		TextView mItemType;
		TextView mQuantity;
		TextView mDesc;		
    }
}
