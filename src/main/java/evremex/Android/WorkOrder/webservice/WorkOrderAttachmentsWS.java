/*
 * Uploads a work order's picture or voice file and, once the server accepts it, moves the local
 * copy from the NotSynced folder to the Synced folder. The constructor splits the file name into
 * name and extension, which setParameters sends with the work order id. UploadBaseWebService sends
 * the file itself under the field name "Image". parse reads the reply through the base root
 * element and acts only on an Ok error code.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;

public class WorkOrderAttachmentsWS extends UploadBaseWebService 
{
	private static final String LOG_TAG = "WorkOrderAttachmentsWS";
	
	private String mWOId;
	private String mFileExt;
    private String mFilename;

    public WorkOrderAttachmentsWS(Context context, File image, String woId)
	{		
		super(context, image, "Image");

		mWOId = woId;
		// The file name must contain a dot, or taking the substring throws. The last dot splits
		// name and extension. Example: "photo.jpg" gives FileName "photo" and FileExtension "jpg".
		String filename_ext = image.getName();
		int dot = filename_ext.lastIndexOf('.');
    	mFilename = filename_ext.substring(0, dot);
    	mFileExt = filename_ext.substring(dot + 1);		
	}

	@Override
    protected void setParameters() throws Exception
    {
    	_params.put("requestType", RequestTypeEnum.WorkOrderImages.toString());
    	_params.put("WOID", mWOId); 
    	_params.put("FileName", mFilename);
        _params.put("FileExtension", mFileExt);
    }

	@Override
    protected ResponseResult parse(InputStream inputstream)
    {
		try 
		{
	        // The extension is compared in lower case with Locale.US, so "photo.JPG" takes the
	        // picture branch, yet the local file is still looked up under its original case as
	        // "photo.JPG".
	        String ext = "." + mFileExt;
	        	           
    		RootElement root = this.getBaseRootElement();    		
    		Xml.parse(inputstream, Xml.Encoding.UTF_8, root.getContentHandler());
    		
    		// Nothing here assigns _errCode before this check, so it relies on the handlers from
    		// getBaseRootElement having set it during Xml.parse.
    		if(_errCode == ResponseErrorCodeEnum.Ok.index())
    		{
    			// Move the uploaded file from the unsynced folder to the synced folder
    			if (ext.toLowerCase(Locale.US).equals(".jpg") || ext.toLowerCase(Locale.US).equals(".jpeg"))
    	    	{
                    File unsynced = new File(Global.PictureFolderPath(mWOId, "NotSynced"), mFilename + ext);
                    // If the NotSynced copy is absent, nothing is moved and the result stays Ok.
                    if (unsynced.exists())
                    {
                        File newFolder = new File(Global.PictureFolderPath(mWOId, "Synced"));
                        if (!newFolder.exists())
                        {
                            // A folder that cannot be created ends in ApplicationError even though
                            // the server already accepted the upload.
                            if (!newFolder.mkdirs())
                                throw new IOException("Failed to create image path for WO#" + mWOId);

                        }

                        unsynced.renameTo(new File(newFolder, unsynced.getName()));
                    }
    			}
    	    	else if (ext.toLowerCase(Locale.US).equals(".amr") || ext.toLowerCase(Locale.US).equals(".aac"))
    	    	{
                    // Any extension other than jpg, jpeg, amr or aac skips both branches, so such
                    // a file is uploaded but never moved.
                    File unsynced = new File(Global.VoiceFolderPath(mWOId, "NotSynced"), mFilename + ext);
                    if (unsynced.exists())
                    {
                        File newFolder = new File(Global.VoiceFolderPath(mWOId, "Synced"));
                        if (!newFolder.exists())
                        {
                            if (!newFolder.mkdirs())
                                throw new IOException("Failed to create voice path for WO#" + mWOId);
                        }

                        unsynced.renameTo(new File(newFolder, unsynced.getName()));
                    }
    			}
    		}
    		
		} catch (Exception ex) {
			// Errors are logged and returned as ApplicationError, never thrown to the caller.
			Log.e(LOG_TAG, mContext.getResources().getString(R.string.error), ex);
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();					
			_errMsg = ex.getMessage();  				
		}    	                                                                             
        
        return new ResponseResult(_errCode, _errMsg); 
    }

	@Override
	protected String webAPI()
	{
		return "workorders/attachment/add";
	}
}
