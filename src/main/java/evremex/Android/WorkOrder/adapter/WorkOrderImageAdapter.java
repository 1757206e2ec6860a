/*
 * Builds the thumbnail gallery for one work order's images. The constructor collects thumbnails in
 * a fixed order: local files not yet synced, then synced local files, then attachment names the
 * work order lists that have no synced local file, which get an empty path. getView shows a local
 * bitmap directly; for an empty path it starts a ThumbnailFromServerTask that fetches the
 * thumbnail from the web service and writes the path and bitmap back onto the shared
 * ImageThumbnail. removeItem, updateItem and addItem change the list without notifying the view.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.ImageThumbnail;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderImageThumbnailWS;

public class WorkOrderImageAdapter extends BaseAdapter {

	private LayoutInflater _inflater;
	/**
	 * The background fetch tasks write path, bitmap and fetching flag onto the same ImageThumbnail
	 * objects held in this list.
	 */
	private ArrayList<ImageThumbnail> _imageThumbnails;
	private Context _context;
	private WorkOrder _wo;
	
	public WorkOrderImageAdapter(Context context, WorkOrder wo) {
		_context = context;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		_wo = wo;		
		_imageThumbnails = new ArrayList<ImageThumbnail>();		
		
		if (_wo != null) {
			// Read all the files already in the image folder that are not linked to voyager yet	
			String wocode = _wo.getWOCode();
			File[] files = new File(Global.PictureFolderPath(wocode, "NotSynced")).listFiles();
			BitmapFactory.Options options;	
			if(files != null){
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					// Size in units of 1000 bytes, truncated; for example, a 9,999-byte file gives
					// 9 and a 10,000-byte file gives 10.
					long fileSize = files[i].length() / 1000;
					options = new BitmapFactory.Options();
					// inSampleSize 2 decodes at half the width and height; 4 decodes at a quarter.
					// For example, a 25,000-byte file has size 25 and so uses 4.
					if (fileSize < 10) {
						// Sets the the bitmap image to half and it allocates less memory on the heap
						options.inSampleSize = 2;
					} else {
						// Any size above 10KB is resized to 1/4th of the image size
						options.inSampleSize = 4;
					}
					Bitmap imageBitmap = BitmapFactory.decodeFile(files[i].getPath(), options );
					// The final false marks the file as not synced, and getView gives such rows a
					// different background from synced ones.
					_imageThumbnails.add(new ImageThumbnail(fileName, files[i].getPath(), fileSize, imageBitmap, false));
				}
			}
			files = new File(Global.PictureFolderPath(wocode, "Synced")).listFiles();
			// Collects the names of synced local files so the attachment loop below can skip
			// images already on disk.
			HashSet<String> fileSet = new HashSet<String>();
			if(files != null){
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					long fileSize = files[i].length() / 1000;
					options = new BitmapFactory.Options();
					if (fileSize < 10) {
						// Sets the the bitmap image to half and it allocates less memory on the heap
						options.inSampleSize = 2;
					} else {
						// Any size above 10KB is resized to 1/4th of the image size
						options.inSampleSize = 4;
					}
					Bitmap imageBitmap = BitmapFactory.decodeFile(files[i].getPath(), options );
					ImageThumbnail imgThumb = new ImageThumbnail(fileName, files[i].getPath(), fileSize, imageBitmap, true);
					
					_imageThumbnails.add(imgThumb);
					fileSet.add(fileName);
				}
			}
			// Attachments known to the work order but not yet downloaded locally
			ArrayList<String> imageAttachments = _wo.getImageAttachments();
			if (imageAttachments != null) {
				for (int i = 0; i < imageAttachments.size(); i++) {
					String imgName = imageAttachments.get(i);
					// Names already present as synced files are skipped so no image appears twice.
					// The others get an empty path, no bitmap and size 0, which getView treats as
					// needing a server fetch.
					if (!fileSet.contains(imgName)) {
						_imageThumbnails.add(new ImageThumbnail(imgName, "", 0, null, true));
					}
				}
			}				
			if (_imageThumbnails.size() > 0) {
				File folder = new File(Global.PictureFolderPath(wocode, "Synced"));
				if (!folder.exists()) folder.mkdirs();
			}
		}		
	}

	public int getCount() {
		return  _imageThumbnails.size();
	}

	public ImageThumbnail getItem(int position) {
		return _imageThumbnails.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever removeItem or addItem changes the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.image_gallery_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.tvThumbnail);
			holder.image = (ImageView)convertView.findViewById(R.id.ivThumbnail);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pbThumbnail);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Records which position this reused row now shows; a fetch started for an earlier
		// position compares against this before drawing.
		holder.position = position;
		convertView.setTag(holder);
		
		ImageThumbnail imageThumbnail = _imageThumbnails.get(position);
		if (!imageThumbnail.getIsSyncedToVoyager()){
			convertView.setBackgroundColor(0xffd26a04);
		}else{
			convertView.setBackgroundColor(0xffffffff); // White
		}
		
		// An empty path means the image is only on the server. When connected, the fetching flag
		// allows one fetch per thumbnail, so repeated getView calls while scrolling do not start
		// duplicates. When offline, the file name is shown instead.
		if (imageThumbnail.getFilePath().equals("")) {
			if (Global.isConnectedToInternet(_context)){
				if (!imageThumbnail.getIsFetchingThumbnail()) {
					imageThumbnail.setIsFetchingThumbnail(true);
					new ThumbnailFromServerTask(holder, imageThumbnail).execute();
				}
			}else{ // not connected to internet
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(imageThumbnail.getFileName());
			}				
		} else {
			// For a local image, the progress bar is hidden and the bitmap is shown, decoded
			// either in the constructor or by a finished fetch.
			holder.progressBar.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageBitmap(imageThumbnail.getBitmapImage());
		}		
		return convertView;
	}

	private class ThumbnailFromServerTask extends AsyncTask<Void, Void, byte[]> {
		private int _position;
		private ViewHolder _viewHolder;
		private ImageThumbnail _thumbnail;
		
		public ThumbnailFromServerTask(ViewHolder holder, ImageThumbnail thumb) {
			_viewHolder = holder;
			_thumbnail = thumb;
			// Captures the position when the task starts; onPostExecute compares it with the
			// holder's current position to tell whether the row was reused in the meantime.
			_position = holder.position;
		}

		@Override
		protected void onPreExecute() {
			_viewHolder.progressBar.setVisibility(View.VISIBLE);
			_viewHolder.image.setVisibility(View.GONE);
			_viewHolder.text.setVisibility(View.GONE);
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			byte[] imageBuffer = null;
			try {	
					// Runs off the UI thread. A non-Ok error code or any exception yields an empty
					// array rather than null. On success, the stored path means later getView
					// calls treat the thumbnail as local.
					WorkOrderImageThumbnailWS thumbnailWS = new WorkOrderImageThumbnailWS(_context, _wo.getWOCode(), _thumbnail.getFileName());
					int errCode = thumbnailWS.SendWebServiceRequest().getErrCode();
					if (errCode == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
						imageBuffer = thumbnailWS.getThumbnail();
						_thumbnail.setFilePath(thumbnailWS.getThumbnailPath());
					} else {
						imageBuffer = new byte[0];
					}
			} catch (Exception e) {
				imageBuffer = new byte[0];
			}
			return imageBuffer;
		}

		@Override
		protected void onPostExecute(byte[] imageBuffer) {
			_viewHolder.progressBar.setVisibility(View.GONE);
			
			// The decoded bitmap is stored on the thumbnail, but the row's image view is updated
			// only if the holder still shows the position this task started for.
			if ((imageBuffer != null && imageBuffer.length > 0) || (_viewHolder.position != _position)) {
				Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0,
				imageBuffer.length);
				_thumbnail.setBitmapImage(imageBitmap);
				if (_viewHolder.position == _position) {
					_viewHolder.image.setVisibility(View.VISIBLE);
					_viewHolder.image.setImageBitmap(imageBitmap);
				}
			} else { // imgageBuffer is null or there is an error
				_viewHolder.text.setVisibility(View.VISIBLE);
				_viewHolder.text.setText(_thumbnail.getFileName());
			}
			// Clearing the flag lets a later getView start a new fetch while the path is still
			// empty, for example after a failed request.
			_thumbnail.setIsFetchingThumbnail(false);			
		}
	}
	
	public void removeItem(int position) {
        // Positions out of range are ignored. No redraw is triggered here, so callers must call
        // notifyDataSetChanged themselves.
        if ((position >= 0) && (position < _imageThumbnails.size())) {
        	_imageThumbnails.remove(position);
        }
    }
	
	public void updateItem(int position){
		if ((position >= 0) && (position < _imageThumbnails.size())) {
			ImageThumbnail thumb = _imageThumbnails.get(position);
			if (thumb != null) {
				// Re-reads the file size, again in 1000-byte units, but only when the file at the
				// stored path exists.
				File file = new File(thumb.getFilePath());
				if (file.exists()) {
					thumb.setFileSize(file.length()/1000);
				}
			}
		}
	}
	
	public void addItem(ImageThumbnail thumbnail) {
		// The duplicate check uses ImageThumbnail's equals. New items go to the front, so they
		// appear first and every existing position shifts by one.
		if (!_imageThumbnails.contains(thumbnail)) {
			_imageThumbnails.add(0, thumbnail); 
		}
	}	
	
	/**
	 * The position field is written on each getView call and read by fetch tasks to detect that
	 * the row was reused.
	 */
	private static class ViewHolder {
		ImageView image;
		TextView text;
		ProgressBar progressBar;
		int position;
	}
}
