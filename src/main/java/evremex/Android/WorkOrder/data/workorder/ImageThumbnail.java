/*
 * Holds one image's file name, path, size and decoded thumbnail bitmap, plus two flags: whether it
 * is synced to Voyager and whether its thumbnail is being fetched. The constructor sets everything
 * except the fetching flag, which starts false.
 */
package evremex.Android.WorkOrder.data.workorder;

import android.graphics.Bitmap;

public class ImageThumbnail {
	private String _fileName; 
	private String _filePath;
	private long _fileSize;
	private Bitmap _image;
	private boolean _isSyncedToVoyager;
	private boolean _isFetchingThumbnail;
	
	public ImageThumbnail(String fileName, String filePath, long fileSize, Bitmap image, boolean isSynced) {
		_fileName = fileName;
		_filePath = filePath;
		_fileSize = fileSize;
		_image = image;
		_isSyncedToVoyager = isSynced;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public String getFilePath() {
		return _filePath;
	}
	
	public void setFilePath(String filePath) {
		_filePath = filePath;
	}
	
	public long getFileSize() {
		return _fileSize;
	}
	
	public void setFileSize(long fileSize) {
		_fileSize = fileSize;
	}
	
	public Bitmap getBitmapImage() {
		return _image;
	}
	
	public void setBitmapImage(Bitmap bitmapImage) {
		_image = bitmapImage;
	}	
	
	public boolean getIsSyncedToVoyager() {
		return _isSyncedToVoyager;
	}
	
	/**
	 * Although it shares the bitmap setter's name, this overload takes a boolean and sets the
	 * synced-to-Voyager flag that getIsSyncedToVoyager returns.
	 */
	public void setBitmapImage(boolean isSyncedToVoyager) {
		_isSyncedToVoyager = isSyncedToVoyager;
	}
	
	public boolean getIsFetchingThumbnail() {
		return _isFetchingThumbnail;
	}
	
	public void setIsFetchingThumbnail(boolean isFetchingThumbnail) {
		_isFetchingThumbnail = isFetchingThumbnail;
	}
}
