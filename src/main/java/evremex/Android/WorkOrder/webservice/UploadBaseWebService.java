/*
 * Uploads one file together with form parameters in a single POST and hands a 200 response body to
 * the subclass's parse method. A subclass supplies the parameters through setParameters and the
 * file and its field name through the constructor. SendWebServiceRequest writes every parameter
 * first, then the file, then reads the status. Every failure, a non-200 status included, is logged
 * and returned as an ApplicationError result rather than thrown.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebServiceWriter;

public abstract class UploadBaseWebService extends BaseWebServiceClass 
{
	private static final String LOG_TAG = "UploadBaseWebService";
	
	/**
	 * The file to send and the field name it is written under; both are checked only while the
	 * request body is being written.
	 */
	protected File mAttachment;
	protected String mParamName;
    
	public UploadBaseWebService(Context context, File attachment, String paramName)
	{
		super(context);
		
		mAttachment = attachment;
		mParamName = paramName;
	}

	
    @Override
    public ResponseResult SendWebServiceRequest()
    {
    	HttpURLConnection connection = null;
        WebServiceWriter serverRequest = null;
        InputStream inputstream = null;
        
        try 
        {
        	SecurePreferences pref = new SecurePreferences(mContext);
        	URL url = new URL(_wsURL);
			connection = (HttpURLConnection)url.openConnection();				
			connection.setConnectTimeout(UPLOAD_TIMEOUT);
			connection.setReadTimeout(UPLOAD_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);  
			connection.setDoOutput(true);		
			// A chunk length of 0 lets HttpURLConnection pick its default, so the body streams out
			// without the file size being known up front.
			connection.setChunkedStreamingMode(0);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The agent string joins app name, version, device brand and model, OS release and
			// default locale, with '+' in place of spaces.
			connection.setRequestProperty("User-Agent", String.format("YSI.%s+%s+(%s+%s;Android+OS+%s;+%s)", 
					mContext.getResources().getString(R.string.app_name),
					Global.VERSION_NAME,
					android.os.Build.BRAND, 
					android.os.Build.MODEL,
					android.os.Build.VERSION.RELEASE,
					Locale.getDefault().toString()));

			// The bearer token header is added only when the stored UseEvremexCloud flag is true.
			if(pref.getBoolean("UseEvremexCloud", false))
			{
				// With no stored token the header goes out as just "Bearer ".
				connection.setRequestProperty("Authorization", String.format("Bearer %s", pref.getDecryptedString("AccessToken", "")));
			}
			
			// Parameters are built before the output stream is opened. The attachment check below
			// runs after they are written, so a missing file aborts a request already under way,
			// and the finally block then closes it.
			this.setParameters();
	        serverRequest = new WebServiceWriter(connection.getOutputStream()); 
	    	for (Map.Entry<String, String> entry : _params.entrySet())
	    	{
	    		serverRequest.writeNameValuePair(entry.getKey(), entry.getValue());
	    	}
	    	
	    	if(mAttachment == null || Common.isEmpty(mParamName))
	    	{
	    		throw new IllegalArgumentException("Invalid attachment parameter.");
	    	}
	    	
	    	serverRequest.writeFileToStream(mParamName, mAttachment);
	    	serverRequest.flush();
	    	
	    	// Reading the status code completes the upload and waits for the reply; any status
	    	// other than 200 becomes an exception carrying the server's response message.
	    	int status = connection.getResponseCode();
	  	    String msg = connection.getResponseMessage();
	  	    switch(status)
	  	    {
	  	        case HttpURLConnection.HTTP_OK:
	  	        	inputstream = connection.getInputStream();
	  			    return parse(inputstream);	
	  	        default: 		            
	  		       throw new Exception(msg);
	  	    }                       	           		      	  	           		     
		} catch (Exception up) 
		{
			Log.e(LOG_TAG, "Error", up);
			return new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), up.getMessage());
		}
        finally
        {
            // Streams are closed before disconnecting; a failure here is only logged, so it never
            // replaces the result already returned.
            try
            {
                if(inputstream != null) inputstream.close();
                if(serverRequest != null) serverRequest.close();
                if(connection != null) connection.disconnect();
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Error", e);
            }
        }
    }
}
