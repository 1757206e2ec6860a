/*
 * Downloads the thumbnail of one work order attachment and saves it under that work order's Synced
 * picture folder. parse adds a listener for the Thumbnail element to the base root element and
 * decodes that element's Base64 text into bytes. The bytes are written to a file named after the
 * attachment only when the error code is Ok after parsing. getThumbnailPath then returns the saved
 * file's path, and any failure becomes an ApplicationError.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import evremex.Android.WorkOrder.Global;

public class WorkOrderImageThumbnailWS extends BaseWebServiceClass 
{
	private static final String THUMBNAIL_NODE = "Thumbnail";
	private String							_woCode;
	private String							_thumbnailPath;
	private String							_attachment;
	private byte[]							_thumbnailBytes;
	
	public byte[] getThumbnail() { return _thumbnailBytes; }
	public String getThumbnailPath() { return _thumbnailPath; }
	
	public WorkOrderImageThumbnailWS(Context context, String woCode, String attachment) 
	{
		super(context);
		_woCode = woCode;
		_attachment = attachment;
	}
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderImageThumbnail.toString());
		_params.put("Code", _woCode);
		_params.put("Attachment", _attachment);

	}
	@Override
	protected ResponseResult parse(InputStream data) 
	{
		try 
		{
			RootElement root = this.getBaseRootElement();
			root.getChild(THUMBNAIL_NODE).setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) 
				{
					// Base64.decode throws IllegalArgumentException on malformed text, and that
					// exception reaches the catch below.
					_thumbnailBytes = Base64.decode(body, Base64.DEFAULT);
				}});
			Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());

			if (_errCode == ResponseErrorCodeEnum.Ok.index())
			{
				File thumbnailDir = new File(Global.PictureFolderPath(_woCode, "Synced"));
				if (!thumbnailDir.exists())
					if (!thumbnailDir.mkdirs())
						throw new Exception("Failed to create attachment directory for work order");
				File thumbnail = new File(thumbnailDir, _attachment);
				// The canonical path must lie inside the folder, so a name such as "../x.jpg" that
				// resolves elsewhere is refused before any file is opened.
				if (!thumbnail.getCanonicalPath().startsWith(thumbnailDir.getCanonicalPath() + File.separator))
					throw new Exception("Invalid attachment name for work order");
				// false means an existing file with this name is overwritten rather than appended
				// to.
				FileOutputStream fos = new FileOutputStream(thumbnail,false);
				boolean written = false;
				try
				{
					// Saving the thumbnail bytes to the work order's picture folder
					fos.write(_thumbnailBytes);
					fos.flush();
					written = true;
				}
				finally
				{
					fos.close();
					// A write that fails partway removes the partial file, so a truncated
					// thumbnail is not left in the folder.
					if (!written)
						thumbnail.delete();
				}
				// Set only after a complete write, so it stays null when the reply or the write
				// fails.
				_thumbnailPath = thumbnail.getPath();
			}
		} 
		catch (Exception e) 
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.getMessage();
		}
    	return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI() {
		return "workorders/thumbnail/get";
	}
}
