package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;

/**
 * Cursor-backed list of physical inventory records. Each row is inflated from itaddupc_list_item
 * and coloured by queue or error state.
 */
public class PhysicalInvCursorAdapter extends CursorAdapter {
    public static final String LOG_TAG  = "evremex.Android.WorkOrder.adapter.PhysicalInvCursorAdapter";
    private final LayoutInflater mInflater;

    public PhysicalInvCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PhysicalInvCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the row views from the physical inventory record at the cursor's
     * current position and colours the row by its queue or error state.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        try {
            // A new holder is built on every bind and never stored as a tag, so the views are
            // looked up again on each bind.
            ViewHolder holder = new ViewHolder();

            holder.mContainer    = (LinearLayout) view.findViewById(R.id.llMainContainer);
            // The view IDs do not match what they show: tvUPC holds the location, tvItemType the
            // code and tvDescription the work list.
            holder.mInvLocation  = (TextView) view.findViewById(R.id.tvUPC);
            holder.mCode         = (TextView) view.findViewById(R.id.tvItemType);
            holder.mWorkList     = (TextView) view.findViewById(R.id.tvDescription);

            PhysicalInventory physicalInventory = new PhysicalInventory(cursor);

            // Queued status is checked first, so a queued record that also has an error message
            // still gets the queue background.
            if (physicalInventory.getStatus() == Global.ICTransactionStatusType.Queued.index()) {
                holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_queue);
            } else if (physicalInventory.getErrorMsg() != null && !physicalInventory.getErrorMsg().equals("")) {
                holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_error);
            } else {
                // Resource 0 clears the background, so a recycled row does not keep the colour of
                // the record it showed before.
                holder.mContainer.setBackgroundResource(0);
            }

            // Use the convenience getter to get field values
            holder.mInvLocation.setText(physicalInventory.getInvLocation());
            holder.mCode.setText(physicalInventory.getPhysInvCode());
            holder.mWorkList.setText(physicalInventory.getWorkListCode());

        } catch (Exception e) {
            // Any exception while reading the cursor or filling the views is logged and not
            // rethrown, so the row keeps whatever was set before the failure.
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Makes a new view to hold the data pointed to by cursor.
     *
     * @param context Interface to global information about an application environment.
     * @param cursor  The cursor from which to get the data. The cursor is already
     *                moved to the correct position.
     * @param parent  The parent to which the new view is attached to
     * @return the newly created view.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.itaddupc_list_item, parent, false);
    }

    private class ViewHolder {
        TextView mInvLocation;
        TextView mCode;
        TextView mWorkList;
        LinearLayout mContainer;
    }
}
