/*
 * Shows database server entries from a cursor in the shared configuration list row, marking the
 * selected one and wiring a details button to a listener with the row's id. The adapter keeps the
 * selected database id, and setSelectedDatabaseId rebinds the rows so the mark moves.
 * getSelectedDatabaseIndex finds which cursor position holds that id. Each row shows the alias and
 * a details line built from the server's name, host and platform.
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
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;

public class DatabaseCursorAdapter extends CursorAdapter {

    public final static String LOG_TAG = "DatabaseCursorAdapter";

    private class ViewHolder {
        ImageView mSelectedCheckMark;
        TextView mAlias;
        TextView mDetails;
        ImageView mViewEditDetails;
    }

    private final LayoutInflater mInflater;
    private ConfigurationActivity.OnConfigDetailButtonClick mOnConfigDetailButtonClick;
    private Context mContext;
    private long mSelectedDatabaseId;

    //
    // CONSTRUCTORS
    //
    public DatabaseCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        // 0 means nothing is selected; getSelectedDatabaseIndex treats any id below 1 as no
        // selection.
        mSelectedDatabaseId = 0;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public DatabaseCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mSelectedDatabaseId = 0;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //
    // MEMBER METHODS
    //

    // Setter methods
    public void setSelectedDatabaseId(long id) {
        mSelectedDatabaseId = id;
        this.notifyDataSetChanged();
    }

    // Getter methods
    public long getSelectedDatabaseId() { return mSelectedDatabaseId; }

    /**
     * Walks the cursor from its first row and returns the position whose first column equals the
     * selected id. It returns -1 when the id is below 1, there is no cursor, the cursor is empty,
     * or no row matches. With ids 3, 7, 9 and 7 selected it returns 1. The scan moves the
     * adapter's own cursor, leaving it on the match or past the last row.
     */
    public int getSelectedDatabaseIndex() {
        int result = -1;
        if (mSelectedDatabaseId >= 1 && this.getCursor() != null && this.getCursor().getCount() != 0) {
            final Cursor cursor = this.getCursor();
            cursor.moveToFirst();
            do {
                // The id is the first column of the cursor
                long id = cursor.getLong(0);
                if (mSelectedDatabaseId == id) {
                    result = cursor.getPosition();
                    break;
                }
            } while(cursor.moveToNext());
        }

        return result;
    }

    public void setOnConfigDetailButtonClick(ConfigurationActivity.OnConfigDetailButtonClick onConfigDetailButtonCLick) {
        mOnConfigDetailButtonClick = onConfigDetailButtonCLick;
    }

    //
    // CURSOR ADAPTER OVERRIDE METHODS
    //

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // The holder is rebuilt on every bind and not stored in the view, so each bind repeats
            // the view lookups.
            ViewHolder holder = new ViewHolder();
            DatabaseServer dbServer = null;
            holder.mSelectedCheckMark = (ImageView)view.findViewById(R.id.ivSelectedCheckMark);
            holder.mAlias = (TextView)view.findViewById(R.id.tvAlias);
            holder.mDetails = (TextView)view.findViewById(R.id.tvDetails);
            holder.mViewEditDetails = (ImageView)view.findViewById(R.id.ivViewEditDetails);

            dbServer = new DatabaseServer(cursor);
            final long id = dbServer.getId();

            // Only the row whose id equals the selected id gets a visible mark; the others keep
            // the mark's space with INVISIBLE.
            if (mSelectedDatabaseId == dbServer.getId()) {
                holder.mSelectedCheckMark.setVisibility(View.VISIBLE);
            } else {
                holder.mSelectedCheckMark.setVisibility(View.INVISIBLE);
            }

            // A fresh listener on every bind keeps recycled views reporting their current row's
            // id.
            holder.mViewEditDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnConfigDetailButtonClick != null) {
                        mOnConfigDetailButtonClick.onButtonClicked(id);
                    }
                }
            });

            // Name "main", server "db01" and platform "P" give "main@db01 (P)".
            String details = dbServer.getName() + "@" + dbServer.getServer() + " (" + dbServer.getPlatform() + ")";
            holder.mAlias.setText(dbServer.getAlias());
            holder.mDetails.setText(details);
        } catch (Exception error) {
            Log.e(LOG_TAG, String.valueOf(error.getMessage()));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.config_list_item, parent, false);
        return view;
    }
}
