/*
 * Feeds a list view with work order items: each ItemDetail in the list given to the constructor
 * becomes one row, inflated from the given layout, whose four labels show quantity, item type,
 * location and description. getView reuses rows by keeping a ViewHolder in each row's tag, so the
 * labels are looked up only when a row is first inflated. Rows flagged as errors get the error
 * background, and the others alternate between even and odd backgrounds by position.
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

public class WorkOrderItemAdapter extends BaseAdapter {
	private Context _context;
	private int _resourceId;
	private ArrayList<ItemDetail> _itemList;
	
	/**
	 * Read-only record for one row; the id is stored but no label in getView shows it.
	 */
	public static class ItemDetail {
		private String id;
		private String quantity;
		private String location;
		private String itemtype;
		private String description;
		private boolean error;
		
		public ItemDetail(String id, String quantity, String location, String itemtype, String description, boolean error) {
			this.id = id;
			this.quantity = quantity;
			this.location = location;
			this.itemtype = itemtype;
			this.description = description;
			this.error = error;
		}
		
		public String getId() {
			return id;
		}
		
		public String getQuantity() {
			return quantity;
		}
		
		public String getLocation() {
			return location;
		}
		
		public String getType() {
			return itemtype;
		}
		
		public String getDescription() {
			return description;
		}
		
		public boolean isError() {
			return error;
		}
	}
	
	public WorkOrderItemAdapter(Context context, int resourceId, ArrayList<ItemDetail> itemList) {
		_context = context;
		_resourceId = resourceId;
		_itemList = itemList;
	}

	@Override
	public int getCount() {
		return _itemList.size();
	}

	@Override
	public ItemDetail getItem(int position) {
		return _itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;

		// A null row means the list has no view to reuse, so the layout is inflated and its labels
		// are found once; a reused row already carries its holder in the tag.
		if (row == null) {
			LayoutInflater inflater = ((LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(_resourceId, parent, false);

			holder = new ViewHolder();
			holder.qty = (TextView)row.findViewById(R.id.lblQty);
			holder.itemtype = (TextView)row.findViewById(R.id.lblItemType);
			holder.location = (TextView)row.findViewById(R.id.lblLocation);
			holder.description = (TextView)row.findViewById(R.id.lblDescription);
			holder.position = position;
		} else {
			holder = (ViewHolder)row.getTag();
		}

		// Keeping the holder in the tag is what lets a later call with this same row skip the
		// findViewById lookups.
		row.setTag(holder);
		
		ItemDetail item = getItem(position);
		
		// The error flag wins over striping; without it, positions 0 and 2 get the even background
		// and 1 and 3 get the odd one.
		if (item.isError()) {
			row.setBackgroundResource(R.drawable.list_selector_background_error);
		} else if (position % 2 == 0) {
			row.setBackgroundResource(R.drawable.list_selector_background_even);
		} else {
			row.setBackgroundResource(R.drawable.list_selector_background_odd);
		}

		holder.qty.setText(item.getQuantity());
		holder.itemtype.setText(item.getType());
		holder.location.setText(item.getLocation());
		holder.description.setText(item.getDescription());
		
		return row;
	}
	
	static class ViewHolder {
		TextView qty;
		TextView itemtype;
		TextView location;
		TextView description;
        int position;
	}
}
