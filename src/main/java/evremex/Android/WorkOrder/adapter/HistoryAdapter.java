/*
 * Backs a filterable list of maintenance history entries. Each row shows the localized type name,
 * the code, the start date in the device's date format and the description. setHistoryList
 * replaces the rows and clears the saved unfiltered list, and the first filter run afterwards
 * snapshots the list. Every query searches that snapshot, so results can widen again. A match is a
 * case-insensitive substring of the code, description or localized type name, and publishing swaps
 * only the visible list.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.asset.MaintenanceHistory;

public class HistoryAdapter extends BaseAdapter implements Filterable {

    static class ViewHolder {
        TextView code;
        TextView type;
        TextView date;
        TextView desc;
    }

    private Context mContext;
    private DateFormat mDateFormatter;

    public HistoryAdapter(Context context) {
        this.mContext = context;
        this.mHistoryList = null;
        this.mFilter = new HistoryFilter();
        // The date format follows the device's locale and settings at construction time.
        mDateFormatter = android.text.format.DateFormat.getDateFormat(this.mContext);
    }

    private ArrayList<MaintenanceHistory> mHistoryList;
    /**
     * Snapshot of the unfiltered list. It is set on the first filter run after each
     * setHistoryList, and every later run searches it.
     */
    private ArrayList<MaintenanceHistory> mOrigList;
    private HistoryFilter mFilter;

    /**
     * Dropping the snapshot makes the next filter search this new list rather than the previous
     * one.
     */
    public void setHistoryList(ArrayList<MaintenanceHistory> historyList) {
        this.mHistoryList = historyList;
        this.mOrigList = null;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mHistoryList == null ? 0 : mHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mHistoryList == null ? null : this.mHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each entry's own id, and are 0 when there is no list.
        return this.mHistoryList == null ? 0 : this.mHistoryList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and view lookup happen only for new views; recycled ones reuse the holder from
        // their tag.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.history_item, parent, false);

            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.history_type);
            holder.code = (TextView) convertView.findViewById(R.id.history_code);
            holder.date = (TextView) convertView.findViewById(R.id.history_date);
            holder.desc = (TextView) convertView.findViewById(R.id.history_desc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position indexes the visible, possibly filtered, list.
        MaintenanceHistory h = mHistoryList.get(position);
        holder.type.setText(h.getLocalizedTypeName(mContext));
        holder.code.setText(h.getCode());
        holder.date.setText(mDateFormatter.format(h.getDateStart()));
        holder.desc.setText(h.getDesc());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class HistoryFilter extends Filter {

        /**
         * Invoked in a worker thread to filter the data according to the
         * constraint.
         *
         * @param constraint The constraint used to filter the data
         * @return The results of the filtering operation
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<MaintenanceHistory> temp = new ArrayList<>();

            // The snapshot is taken once per setHistoryList; later queries filter it instead of
            // the narrowed visible list.
            if (mOrigList == null) mOrigList = mHistoryList;

            // With a null constraint or an empty source, values stay null and publishResults shows
            // an empty list.
            if (constraint != null && mOrigList != null && mOrigList.size() > 0) {
                for (int i = 0; i < mOrigList.size(); i++) {
                    MaintenanceHistory history = mOrigList.get(i);
                    // The query and the entry text are both lowercased, so "rep" matches a
                    // description "Pump Repair"; the type name is matched in the current locale's
                    // wording.
                    String s = constraint.toString().toLowerCase();
                    if (history.getCode().toLowerCase().contains(s) ||
                            history.getDesc().toLowerCase().contains(s) ||
                            history.getLocalizedTypeName(mContext).toLowerCase().contains(s))
                        temp.add(history);
                }

                filterResults.values = temp;
            }

            return filterResults;
        }

        /**
         * <p>Invoked in the UI thread to publish the filtering results in the
         * user interface.</p>
         *
         * @param constraint The constraint used to filter the data
         * @param results    The results of the filtering operation
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<MaintenanceHistory> filtered = (ArrayList<MaintenanceHistory>) results.values;
            // Null results become an empty list instead of restoring the full one.
            if (filtered == null) mHistoryList = new ArrayList<>(0);
            else mHistoryList = filtered;
            notifyDataSetChanged();
        }
    }
}
