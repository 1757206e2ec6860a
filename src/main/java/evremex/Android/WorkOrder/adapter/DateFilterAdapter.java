/*
 * Feeds a spinner of date filter choices held as strings. The first entry is shown as it is. Every
 * other entry is parsed with the server date format and shown as the localized word for today or
 * tomorrow, or in the device's date format. Today and tomorrow are midnight instants fixed at
 * construction, so refresh must be called after the day changes or the labels go stale.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;

public class DateFilterAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<String> mList;
    private LayoutInflater mInflater;
    private Context mContext;
    private DateFormat mDateFormat;

    private Date mToday;
    private Date mTomorrow;

    public DateFilterAdapter(Context context, ArrayList<String> list) {
        this.mContext = context;
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;

        // Initialize today's date & tomorrow's date
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        mToday = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        mTomorrow = cal.getTime();

        // Create date format for display
        mDateFormat = android.text.format.DateFormat.getDateFormat(this.mContext);
    }

    /**
     * Repeats the constructor's midnight calculation and redraws, so the labels follow a change of
     * date.
     */
    public void refresh() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        mToday = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        mTomorrow = cal.getTime();
        notifyDataSetChanged();
    }

    public void updateList(ArrayList<String> list) {
        mList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mList != null)
            return mList.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int i) {
        if (mList != null)
            return mList.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, since the entries are plain strings with no id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            // Entry 0 is treated as a label rather than a date and is never parsed.
            if (position == 0) {
                tv.setText(mList.get(position));
            } else {
                Date date = Global.ServerDateFormat().parse(mList.get(position));
                // Date equality is exact to the millisecond, so the label applies only when the
                // parsed value is exactly local midnight of today or tomorrow; any other time
                // falls through to the plain date.
                if (date.equals(mToday))
                    tv.setText(mContext.getResources().getString(R.string.today));
                else if (date.equals(mTomorrow))
                    tv.setText(mContext.getResources().getString(R.string.tomorrow));
                else
                    tv.setText(mDateFormat.format(date));
            }
        } catch (Exception e) {
            // A parse failure is only printed, and a recycled view keeps the text it showed
            // before.
            e.printStackTrace();
        }

        return convertView;
    }
}
