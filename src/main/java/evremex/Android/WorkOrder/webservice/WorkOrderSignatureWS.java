/*
 * Uploads a captured signature image for a work order, together with the signer's name and the
 * signing date. The file goes to the upload base class under the part name Image. When the server
 * answers Ok, parse removes the pending WOSignature.xml from the work order's NotSynced folder. It
 * then moves the image to the Synced folder if the error message is empty, or deletes the image
 * otherwise. Any exception during this cleanup is logged and turns the result into an application
 * error.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;

//************************************************************************************************
// public class WorkOrderSignatureWS
//************************************************************************************************
public class WorkOrderSignatureWS extends UploadBaseWebService 
{
	private static final String LOG_TAG = "evremex.Android.WorkOrder.webservice.WorkOrderSignatureWS";
	
	//members
	private String mWOId;
	private String mSignerName;
	private String mDateStamp;
	private String mFileExt;
	private String mFilename;
	
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderSignature.toString());
		_params.put("WOID", mWOId);
		_params.put("SignerName", mSignerName);
		_params.put("DateSigned", mDateStamp);
	}

	@Override
	protected ResponseResult parse(InputStream response) 
	{
		try 
		{
			RootElement root = getBaseRootElement();
			Xml.parse(response, Xml.Encoding.UTF_8, root.getContentHandler());
			// Local files change only after an Ok code. Any other code leaves the NotSynced files
			// in place.
			if (_errCode == ResponseErrorCodeEnum.Ok.index())
			{
				File fWO = new File(Global.SignatureFolderPath(mWOId, "NotSynced"), "WOSignature.xml");
				if(fWO.exists())
					if(!fWO.delete())
						throw new IOException("Failed to delete Signature data file.");
				
				// The image is found by the name and extension split in the constructor, so sig
				// plus .png looks for sig.png.
				File file = new File(Global.SignatureFolderPath(mWOId, "NotSynced"), mFilename+mFileExt);
				if(_errMsg.equals(""))
				{
	                if (file.exists())
					{
						File dir = new File(Global.SignatureFolderPath(mWOId, "Synced"));
						if (!dir.exists() && !dir.mkdirs()) throw new IOException("Failed to create signature folder for WO # " + mWOId);
						// The moved file keeps its name, now inside the Synced folder of the same
						// work order.
						file.renameTo(new File(dir, file.getName()));
					}
				}
				else
				{
					if(file.exists())
						if(!file.delete())
							throw new IOException("Failed to delete Signature file.");
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, mContext.getResources().getString(R.string.error), e);
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.getMessage();
		}
		
		return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI() 
	{
		return "workorders/signature/add";
	}
	
	//constructor
	public WorkOrderSignatureWS(Context context, File file, String signer, String datestamp, String wOId) 
	{
		super(context, file, "Image");
		
		mWOId = wOId;
		mSignerName = signer;
		mDateStamp = datestamp;
		// "sig.png" gives mFilename "sig" and mFileExt ".png"; the last dot splits them. The name
		// must contain a dot, or taking the substring throws.
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		mFilename = name.substring(0, dot);
		mFileExt = name.substring(dot);
	}
}
