/*
 * Holds the file name, path, size, a clicked flag and a sync state for one audio attachment; every
 * member is a plain getter or setter with no checks.
 */
package evremex.Android.WorkOrder.data.workorder;

public class AudioAttachment {
	/**
	 * Sync state of the attachment; the type field stays null until setType is called.
	 */
	public enum SyncType {
		Synced,
		NotSynced,
		NotDownloaded
	}
	
	private String myFileName;
	private String myFilePath;
	private long myFileSize;
	private boolean isClicked;
	private SyncType type;
	
	public String getFileName() {
		return myFileName;
	}
	public void setFileName(String myFileName) {
		this.myFileName = myFileName;
	}
	public String getFilePath() {
		return myFilePath;
	}
	public void setFilePath(String myFilePath) {
		this.myFilePath = myFilePath;
	}
	public boolean isClicked() {
		return isClicked;
	}
	
	public void setClicked(boolean check) {
		this.isClicked = check;
	}
	
	public void setType(SyncType type) {
		this.type = type;
	}
	
	public SyncType getType() {
		return type;
	}

	public long getFileSize() {
		return myFileSize;
	}

	public void setFileSize(long fileSize) {
		this.myFileSize = fileSize;
	}
}
