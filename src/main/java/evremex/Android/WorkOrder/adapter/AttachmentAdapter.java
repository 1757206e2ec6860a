/*
 * Lists the attachments of one asset, showing each file name and, when the file exists on the
 * device, its size. The attachment list is read from the asset once, in the constructor. The file
 * is looked up on every bind in the folder derived from the asset's server id, so the size
 * reflects the file as it is when the row is drawn.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.Attachment;

public class AttachmentAdapter extends BaseAdapter {
    public class ViewHolder {
        TextView fileName;
        TextView fileSize;
    }

    private Context mContext;
    private Asset mAsset;
    private ArrayList<Attachment> mAttachmentList;

    /**
     * The asset must be non-null because its attachments are read at once; a null attachment list
     * yields zero rows.
     */
    public AttachmentAdapter(Context context, Asset asset) {
        this.mContext = context;
        this.mAsset = asset;
        this.mAttachmentList = mAsset.getAttachments();
    }

    @Override
    public int getCount() {
        return mAttachmentList == null ? 0 : mAttachmentList.size();
    }

    @Override
    public Attachment getItem(int pos) {
        return mAttachmentList == null ? null : mAttachmentList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return mAttachmentList == null ? 0 : mAttachmentList.get(pos).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new views are inflated and given a holder; recycled ones reuse the holder in their
        // tag.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.attachment_item, parent, false);
            holder = new ViewHolder();

            holder.fileName = (TextView) convertView.findViewById(R.id.tvFileName);
            holder.fileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Attachment attachment = mAttachmentList.get(position);
        holder.fileName.setText(attachment.getFileName());
        // The folder comes from the asset's server id written as a decimal string, for example 42
        // becomes "42", and the attachment's file name is looked up inside it.
        String filePath = Global.AttachmentFolderPath(Long.toString(mAsset.getServerId()));
        File file = new File(filePath, attachment.getFileName());
        if (file.exists()) {
            holder.fileSize.setText(Formatter.formatFileSize(mContext, file.length()));
        } else {
            // Clears the size explicitly because a recycled row may still show the size of the
            // file it displayed before.
            holder.fileSize.setText("");
        }

        return convertView;
    }
}
