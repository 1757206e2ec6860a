/*
 * Shows authentication URLs from a database cursor in the shared configuration list row. It puts a
 * check mark on the row whose id equals the selected id, and its details button reports the row's
 * id to a listener. The adapter holds the selected id, and setSelectedId rebinds the visible rows
 * so the mark moves. Each bind builds an AuthenticationURL from the cursor's current row; the
 * alias field shows the URL and the details line is hidden.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.ConfigurationActivity;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;

public class AuthenticationURLCursorAdapter extends CursorAdapter {

    public final static String LOG_TAG = "AuthURLCursorAdapter";

    private class ViewHolder {
        ImageView mSelectedCheckMark;
        TextView mAlias;
        TextView mDetails;
        ImageView mViewEditDetails;
    }

    private final LayoutInflater mInflater;
    private ConfigurationActivity.OnConfigDetailButtonClick mOnConfigDetailButtonClick;
    private Context mContext;
    private long mSelectedId;

    //
    // CONSTRUCTORS
    //
    public AuthenticationURLCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        // The selected id starts at 0, so no row is marked unless a row's id is 0 or setSelectedId
        // is called.
        mSelectedId = 0;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public AuthenticationURLCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mSelectedId = 0;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //
    // MEMBER METHODS
    //

    // Setter methods
    public void setOnConfigDetailButtonClick(ConfigurationActivity.OnConfigDetailButtonClick onConfigDetailButtonCLick) {
        mOnConfigDetailButtonClick = onConfigDetailButtonCLick;
    }

    /**
     * Notifying rebinds every visible row, which is how the check mark moves to the new selection.
     */
    public void setSelectedId(long id) {
        mSelectedId = id;
        this.notifyDataSetChanged();
    }

    //
    // CURSOR ADAPTER OVERRIDE METHODS
    //

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.config_list_item, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // The holder is built fresh on each bind and never stored, so the views are looked up
            // every time.
            ViewHolder holder = new ViewHolder();
            AuthenticationURL url = null;
            holder.mSelectedCheckMark = (ImageView)view.findViewById(R.id.ivSelectedCheckMark);
            holder.mAlias = (TextView)view.findViewById(R.id.tvAlias);
            holder.mDetails = (TextView)view.findViewById(R.id.tvDetails);
            holder.mViewEditDetails = (ImageView)view.findViewById(R.id.ivViewEditDetails);

            url = new AuthenticationURL(cursor);
            // The id is captured as a final local so the click listener reports this row's id even
            // after the cursor has moved on.
            final long id = url.getId();

            if (mSelectedId == id) {
                holder.mSelectedCheckMark.setVisibility(View.VISIBLE);
            } else {
                holder.mSelectedCheckMark.setVisibility(View.INVISIBLE);
            }

            // A new listener replaces any old one on each bind, so a recycled view never reports
            // the row it showed before; with no listener set, clicks do nothing.
            holder.mViewEditDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnConfigDetailButtonClick != null) {
                        mOnConfigDetailButtonClick.onButtonClicked(id);
                    }
                }
            });

            holder.mAlias.setText(url.getURL());
            holder.mDetails.setVisibility(View.GONE);
        } catch (Exception error) {
            Log.e(LOG_TAG, String.valueOf(error.getMessage()));
        }
    }
}
