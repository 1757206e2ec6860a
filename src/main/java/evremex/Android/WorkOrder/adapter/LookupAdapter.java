/*
 * Backs a searchable lookup list of BaseLookupItem entries, shown with one, two or three text
 * fields depending on the ValueType chosen at construction. In multi-select mode each row shows a
 * checkbox icon, and toggleItem adds or removes that row's value string in a checked list that
 * callers read back through getCheckedItems. getFilter returns a filter whose performFiltering
 * runs off the main thread and matches the constraint case-insensitively against value or
 * description; publishResults then replaces the shown list. The first filter pass keeps the full
 * list so later passes search all items. Checks are stored by value, so they persist across
 * filtering.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;

public class LookupAdapter<T extends BaseLookupItem> extends BaseAdapter implements Filterable {
	/**
	 * The list currently shown; after any filter pass it holds the filtered subset, not the
	 * caller's list.
	 */
	private ArrayList<T> mItemList;
	/**
	 * Null until the first filter pass, then the full item list that every later search starts
	 * from.
	 */
	private ArrayList<T> mOriginalList;
	private Context mContext;
	private LookupFilter mFilter;
	private LayoutInflater mInflater;
	/**
	 * Fixed for the adapter's lifetime; it picks the row layout and which text fields get filled.
	 */
	private ValueType mType;
	
	/**
	 * Holds item values rather than positions, so a check stays with its item when filtering
	 * shifts rows.
	 */
	private ArrayList<String> mCheckedList;
	private boolean mIsMulti = false;
	
	public enum ValueType { One, Two, Three }
	
	
	public LookupAdapter(Context context, ArrayList<T> items, ValueType type, boolean isMulti) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mType = type;
		mItemList = items;
		mFilter = new LookupFilter();
		
		mCheckedList = new ArrayList<String>();
		mIsMulti = isMulti;
	}
	
	public ArrayList<String> getCheckedItems() {
		return mCheckedList;
	}
	
	public void setPreselected(ArrayList<String> preselected) {
		// The caller's list is kept as is, so later toggles add to and remove from that same list.
		mCheckedList = preselected;
	}
	
	/**
	 * Clear all previously saved items
	 */
	public void clearItems() {
		mCheckedList = new ArrayList<String>();
		notifyDataSetChanged();
	}
	
	/**
	 * Toggles an item in the auto complete list that's either checked or not
	 * @param position Item position that was clicked on
	 */
	public void toggleItem(int position) {
		// Position indexes the shown list, so after filtering it refers to the filtered row.
		String newValue = getItem(position).getValue();
		
		// See if item was previously selected or not
		if (mCheckedList.contains(newValue)) {
			// Compared with equals on the value string; remove drops only the first matching
			// entry.
			mCheckedList.remove(newValue);
		}
		else {
			mCheckedList.add(newValue);
		}
		
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mItemList.size();
	}
	
	@Override
	public T getItem(int pos) {
		return mItemList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; callers identify items through position and getItem.
		return 0;
	}
	
	private static class ViewHolder {
		TextView code;
		TextView desc;
		TextView note;
		ImageView icon;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
	
		if (convertView == null) {
			switch (mType) {
			case One:
				convertView = mInflater.inflate(R.layout.lookup_item, parent, false);
				break;
			case Two:
				convertView = mInflater.inflate(R.layout.two_value_lookup_item, parent, false);
				break;
			case Three:
				convertView = mInflater.inflate(R.layout.three_value_lookup_item, parent, false);
				break;
			}
			
			holder = new ViewHolder();
			holder.code = (TextView) convertView.findViewById(R.id.tvCode);
			// Views missing from the chosen layout stay null and are never used, since desc and
			// note text is set only for the types that have them.
			holder.desc = (mType == ValueType.Two || mType == ValueType.Three ? 
					(TextView) convertView.findViewById(R.id.tvName) : null);
			holder.note = (mType == ValueType.Three ? 
					(TextView) convertView.findViewById(R.id.tvNote) : null);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		BaseLookupItem item = mItemList.get(position);
		holder.code.setText(item.getValue());
		
		if (mType == ValueType.Two) {
			holder.desc.setText(item.getDesc());
		}
		else if (mType == ValueType.Three) {
			holder.desc.setText(item.getDesc());
			holder.note.setText(item.getNote());
		}
		
		if (mIsMulti == true) {
			holder.icon.setVisibility(View.VISIBLE);
			
			// With no checked values every row shows the empty checkbox.
			if (mCheckedList != null && mCheckedList.size() > 0) {
				if (mCheckedList.contains(item.getValue())) {
					holder.icon.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.check_box_checked));
				}
				else {
					holder.icon.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.check_box));
				}
			}
			else {
				holder.icon.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.check_box));
			}
		}
		else {
			// INVISIBLE keeps the icon's space in the row, so text stays aligned between modes.
			holder.icon.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	private class LookupFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults  = new FilterResults();
			ArrayList<T> filteredList = new ArrayList<T>();
			
			// Keep the unfiltered list so later filters start from all items
			if (mOriginalList == null) {
				mOriginalList = mItemList;
			}
			
			// With a null constraint or no source items, values stays null, and publishResults
			// then shows an empty list.
			if (constraint != null && mOriginalList != null && mOriginalList.size() > 0) {
				for (int i = 0; i < mOriginalList.size(); i++) {
					T item = mOriginalList.get(i);
					// Both sides are lowercased, so "pu" matches a value "PUMP-01" or a
					// description "Sump pump"; an empty constraint matches every item.
					if (item.getValue().toLowerCase().contains(constraint.toString().toLowerCase()) ||
						(item.getDesc() != null && item.getDesc().toLowerCase().contains(constraint.toString().toLowerCase()))) { 
						filteredList.add(item);
					}
				}
				
				filterResults.values = filteredList;
			}
			
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<T> filteredList = (ArrayList<T>) results.values;
			// Null results become a new empty list, so getCount and getView never see a null list.
			if (filteredList == null) {
				mItemList = new ArrayList<T>();
			}
			else {
				mItemList = filteredList;
			}
			notifyDataSetChanged();
		}
	}
	

}
