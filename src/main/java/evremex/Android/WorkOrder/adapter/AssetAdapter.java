/*
 * Backs a filterable list of assets, one row per asset showing its code, name, property code and
 * unit code plus a status icon. setAssetList replaces the rows and clears the saved unfiltered
 * list, so the next filter run snapshots the new list and searches it. Filtering keeps assets
 * whose code, name or unit code contains the typed text, ignoring case. Publishing swaps only the
 * visible list and leaves the snapshot intact, so each new query starts again from every asset.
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
import evremex.Android.WorkOrder.data.asset.Asset;

public class AssetAdapter extends BaseAdapter implements Filterable {


    private Context mContext;

    /**
     * Starts with no list, so the count is 0 until setAssetList is called; the single filter
     * instance is reused for every query.
     */
    public AssetAdapter(Context context) {
        this.mContext = context;
        this.mAssetList = null;
        this.mFilter = new AssetFilter();
    }

    private ArrayList<Asset> mAssetList;
    /**
     * Snapshot of the unfiltered list. It is set on the first filter run after setAssetList, and
     * every later run searches it.
     */
    private ArrayList<Asset> mOrigList;
    private AssetFilter mFilter;

    /**
     * Clearing the snapshot here matters: without it, filtering would keep searching the previous
     * list instead of the new one.
     */
    public void setAssetList(ArrayList<Asset> assetList) {
        this.mAssetList = assetList;
        this.mOrigList = null;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mAssetList == null ? 0 : this.mAssetList.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.mAssetList == null ? null : this.mAssetList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Uses the asset's own id as the row id; with no list the id is 0.
        return this.mAssetList == null ? 0 : this.mAssetList.get(pos).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new view is inflated and given a holder; a recycled view reuses the holder stored
        // in its tag.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.asset_item, parent, false);

            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.asset_code);
            holder.name = (TextView) convertView.findViewById(R.id.asset_name);
            holder.prop = (TextView) convertView.findViewById(R.id.asset_prop);
            holder.unit = (TextView) convertView.findViewById(R.id.asset_unit);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads from the current, possibly filtered, list, so position refers to the visible rows.
        Asset a = mAssetList.get(position);
        // The icon follows a priority: a non-empty error message shows the not-synced icon even
        // when edits are pending; otherwise pending changes show the edit icon. A meter reading
        // counts only with a positive count and a date, and a location only when both new
        // coordinates are non-zero, so latitude 0 with longitude 12.5 gives no edit icon from that
        // clause.
        if (a.getErrorMessage() != null && !a.getErrorMessage().equals("")) {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.not_synced_icon));
            holder.icon.setVisibility(View.VISIBLE);
        } else if ((a.getNewMeterCount() > 0 && a.getNewDateAsOf() != null) ||
                (a.getNewLatitude() != 0 && a.getNewLongitude() != 0) ||
                (a.getAssetTagNew() != null)) {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.edit));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned across
            // rows.
            holder.icon.setVisibility(View.INVISIBLE);
        }

        holder.code.setText(a.getCode());
        holder.name.setText(a.getName());
        holder.prop.setText(a.getPropertyCode());
        holder.unit.setText(a.getUnitCode());
        return convertView;
    }

    static class ViewHolder {
        TextView code;
        TextView name;
        TextView prop;
        TextView unit;
        ImageView icon;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class AssetFilter extends Filter {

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
            ArrayList<Asset> temp = new ArrayList<Asset>();

            // Takes the snapshot on the first run after setAssetList; later runs filter it, not
            // the already narrowed mAssetList, so deleting characters widens the results again.
            if (mOrigList == null) mOrigList = mAssetList;

            // A null constraint or an empty source leaves values null, which publishResults turns
            // into an empty list.
            if (constraint != null && mOrigList != null && mOrigList.size() > 0) {
                for (int i = 0; i < mOrigList.size(); i++) {
                    Asset a = mOrigList.get(i);
                    // Case-insensitive substring match: the query "PU" becomes "pu" and keeps an
                    // asset coded "Pump-01". The property code shown in the row is not searched.
                    String s = constraint.toString().toLowerCase();
                    if (a.getCode().toLowerCase().contains(s) ||
                            a.getName().toLowerCase().contains(s) ||
                            a.getUnitCode().toLowerCase().contains(s))
                        temp.add(a);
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
            ArrayList<Asset> filtered = (ArrayList<Asset>) results.values;
            // Null values become an empty list, so after a null query the view shows no rows
            // rather than every asset.
            if (filtered == null) mAssetList = new ArrayList<>(0);
            else mAssetList = filtered;
            notifyDataSetChanged();
        }
    }
}
