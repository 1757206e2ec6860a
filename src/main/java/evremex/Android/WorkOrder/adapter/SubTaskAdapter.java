/*
 * Shows one row per SubTaskItem with its id, display status and brief description, reusing
 * recycled rows through a ViewHolder kept in the view's tag. Rows whose item has sync result
 * messages get the error background, and the rest alternate even and odd backgrounds by position.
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
import evremex.Android.WorkOrder.data.workorder.SubTaskItem;

public class SubTaskAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<SubTaskItem> mSubTaskList;

    public SubTaskAdapter(Context context, ArrayList<SubTaskItem> subtasks) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSubTaskList = subtasks;
    }

    @Override
    public int getCount() {
        // A null list yields no rows, which matches getItem returning null in the same case.
        return (mSubTaskList != null) ? mSubTaskList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public SubTaskItem getItem(int position) {
        return (mSubTaskList != null) ? mSubTaskList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.subtask_list_item, parent, false);

            holder = new ViewHolder();
            holder.subTaskId = (TextView) convertView.findViewById(R.id.lblSubTaskId);
            holder.status = (TextView) convertView.findViewById(R.id.lblSubTaskStatus);
            holder.briefDesc = (TextView) convertView.findViewById(R.id.lblSubTaskBriefDesc);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setTag(holder);
        SubTaskItem subItem = getItem(position);

        // The error background takes priority over striping. Every path sets a background, so a
        // recycled row does not keep the colour of the item it showed before.
        if (subItem.getSyncResultMessages() != null
                && subItem.getSyncResultMessages().size() > 0) {
            convertView.setBackgroundResource(R.drawable.list_selector_background_error);
        } else {
            // Striping follows list position, not item identity, so position 0 is even, position 1
            // is odd, and so on.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_selector_background_even);
            } else {
                convertView.setBackgroundResource(R.drawable.list_selector_background_odd);
            }
        }

        holder.subTaskId.setText(subItem.getSubTaskId());
        holder.status.setText(subItem.getStatusToDisplay());
        holder.briefDesc.setText(subItem.getBriefDesc());

        return convertView;
    }

    private static class ViewHolder {
        TextView subTaskId;
        TextView status;
        TextView briefDesc;
    }
}
