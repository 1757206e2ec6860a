/*
 * Backs a filterable list of physical inventory lookup records. Each row shows the record's code,
 * its inventoried date reformatted for the device locale, and its notes. A separate list of
 * checked codes tracks the user's selection: toggleItem adds or removes the code at a position,
 * clearItems replaces that list, and setPreselected swaps in the caller's list. The first filter
 * pass keeps the full list in mOriginalList, and every later pass searches that copy, so both
 * narrowing and widening the query start from the complete set.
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

import java.text.DateFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.utility.Common;

public class PhysicalInventoryLookupAdapter extends BaseAdapter implements
        Filterable {
    private LayoutInflater mInflater;
    /**
     * Holds the rows currently shown. publishResults replaces it after each filter run, so
     * positions passed to getItem and toggleItem refer to the filtered list.
     */
    private ArrayList<PhysicalInventoryLookup> mPhysInvList;
    /**
     * Null until the first filter pass; after that it holds the list the constructor received.
     */
    private ArrayList<PhysicalInventoryLookup> mOriginalList;
    private LookupFilter mFilter;
    private DateFormat mDateFormat;
    private Context mContext;
    /**
     * Stores codes rather than positions, so a selection still matches the same records after
     * filtering changes the row order.
     */
    private ArrayList<String> mCheckedList;

    public PhysicalInventoryLookupAdapter(Context context, ArrayList<PhysicalInventoryLookup> phyInvLookupList) {
        mContext       = context;
        mInflater      = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPhysInvList   = phyInvLookupList;
        mFilter        = new LookupFilter();
        mCheckedList   = new ArrayList<String>();
        mDateFormat    = android.text.format.DateFormat.getDateFormat(context);
    }

    public ArrayList<String> getCheckedItems() {
        return mCheckedList;
    }

    /**
     * Keeps the given list itself as the checked set, so later toggles also change the caller's
     * list.
     */
    public void setPreselected(ArrayList<String> selectedItems) {
        mCheckedList = selectedItems;
    }

    public void clearItems() {
        mCheckedList = new ArrayList<String>();
        notifyDataSetChanged();
    }

    /**
     * Looks up the record at this position in the filtered list and flips whether its code is in
     * the checked set. A code is only added when it is absent, so it appears at most once.
     */
    public void toggleItem(int position) {
        PhysicalInventoryLookup invLookup = getItem(position);
        if (mCheckedList.contains(invLookup.getCode())) {
            mCheckedList.remove(invLookup.getCode());
        } else {
            mCheckedList.add(invLookup.getCode());
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPhysInvList.size();
    }

    @Override
    public PhysicalInventoryLookup getItem(int position) {
        return mPhysInvList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.three_value_lookup_item, parent, false);

            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.tvCode);
            holder.desc = (TextView) convertView.findViewById(R.id.tvName);
            holder.note = (TextView) convertView.findViewById(R.id.tvNote);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PhysicalInventoryLookup modelLookup = (PhysicalInventoryLookup) mPhysInvList.get(position);
        holder.code.setText(modelLookup.getCode());
        // Parses the stored date with Common.DateFormat and reformats it with the device's date
        // format. If parsing fails, the raw stored string is shown instead.
        try {
            holder.desc.setText(mDateFormat.format(Common.DateFormat.parse(modelLookup.getDateInventoried())));
        } catch (Exception e) {
            holder.desc.setText(modelLookup.getDateInventoried());
        }
        holder.note.setText(modelLookup.getNotes());

        // The shared three-value layout's icon is hidden on every row but still takes up its
        // space.
        holder.icon.setVisibility(View.INVISIBLE);

        return convertView;
    }

    private static class ViewHolder {
        TextView code;
        TextView desc;
        TextView note;
        ImageView icon;
    }


    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class LookupFilter extends Filter {
        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            ArrayList<PhysicalInventoryLookup> newList = new ArrayList<PhysicalInventoryLookup>();

            if (mOriginalList == null) {
                mOriginalList = mPhysInvList;
            }

            if (constraint != null) {
                if (mOriginalList != null && mOriginalList.size() > 0) {
                    for (int i = 0; i < mOriginalList.size(); i++) {
                        PhysicalInventoryLookup inventoryLookup = mOriginalList.get(i);

                        if (inventoryLookup.getCode().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            newList.add(inventoryLookup);
                        } else if (inventoryLookup.getNotes() != null && inventoryLookup.getNotes().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            newList.add(inventoryLookup);
                        }
                    }

                    result.values = newList;
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null result is turned into an empty list, so getCount and getItem always have a
            // list to read before the redraw.
            ArrayList<PhysicalInventoryLookup> newList = (ArrayList<PhysicalInventoryLookup>) results.values;

            if (newList == null) {
                mPhysInvList = new ArrayList<PhysicalInventoryLookup>();
            } else {
                mPhysInvList = newList;
            }

            notifyDataSetChanged();
        }
    }
}
