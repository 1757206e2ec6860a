/*
 * Base for calls to Google web services. A subclass sets mURL and fills mParams, and
 * SendWebServiceRequest builds the full address, opens a POST connection with 30-second timeouts
 * and hands the response stream to the subclass parse. Each failure it catches, from a missing URL
 * to a timeout, an HTTP status other than 200 or a parse exception, becomes a ResponseResult with
 * ApplicationError and a message instead of being thrown.
 */
package evremex.Android.WorkOrder.webservice;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class GoogleBaseWebServiceClass {
	public enum ResponseErrorCodeEnum { 
		Ok (0),
		ApplicationError (100);
		
		private final int index;
		
		ResponseErrorCodeEnum(int index) {
			this.index = index;
		}
		
		public int index() {
			return index;
		}
	}
	
	private static final String LOG_TAG = "GoogleBaseWebService";
	private static final int TIMEOUT = 30000;
	
	protected String mURL;
	protected HashMap<String, String> mParams = new HashMap<String, String>();
	protected String mErrorMessage;
	protected int mErrCode;
	protected String mErrMsg;
	
	public int getErrorCode() {
		return mErrCode;
	}
	
	public String getErrorMessage() {
		return mErrMsg;
	}
	
	public ResponseResult SendWebServiceRequest() {
		HttpURLConnection conn = null;
		ResponseResult result = null;
		
		InputStream inputStream = null;
		try {
			if (mURL == null || mURL.equals(""))
				throw new Exception("URL required for 'GoogleBaseWebServiceClass' sub class.");

			// Parameters travel in the query string. setParameters is called here, so a subclass
			// fills mParams in its override before calling super.
			String address = mURL + setParameters();
			 
			URL url = new URL(address);
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			Log.v(LOG_TAG, String.format("Calling with %d characters: %s", address.length(), address));
			inputStream = conn.getInputStream();

			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Server Error: " + conn.getResponseMessage());

			if (inputStream != null)
				result = parse(inputStream);
			else
				throw new IOException("Invalid input stream");
		}
		catch (SocketTimeoutException e) {
			// Timeouts get a fixed message. This catch must stay ahead of the general one, since
			// SocketTimeoutException is a subclass of Exception.
			result = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), "Connection timed out");
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error", ex);
			result = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
		}
		finally {
			// Runs on every path, closing the stream and releasing the connection even when
			// parsing threw.
			try {
				if (inputStream != null)
					inputStream.close();
		        if (conn != null) {
		        	conn.disconnect();
		        }
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return result;
	}

	/**
	 * Builds ?key=value&key=value from mParams, so {a=1, b=2} gives ?a=1&b=2 in HashMap iteration
	 * order. It returns an empty string when there are no parameters. Keys and values are appended
	 * unencoded, so callers must encode them.
	 */
	protected String setParameters() throws Exception {
		StringBuilder builder = new StringBuilder();
		boolean firstParam = true;

		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (firstParam) {
				builder.append("?");
				firstParam = false;
			}
			else
				builder.append("&");

			builder.append(entry.getKey());
			builder.append("=");
			builder.append(entry.getValue());
		}
		
		return builder.toString();
	}
	
	protected abstract ResponseResult parse(InputStream stream) throws Exception;

    /**
     * Carries an error code from ResponseErrorCodeEnum (0 for Ok, 100 for ApplicationError) and a
     * message, which the subclasses here leave empty on success.
     */
    public static class ResponseResult {
    	private int errorCode = 0;
    	private String errorMsg = "";

    	public ResponseResult(int errorCode, String errorMsg) {
    		this.errorCode = errorCode;
    		this.errorMsg = errorMsg;
    	}

    	public String getMessage()
    	{
    		return this.errorMsg;
    	}

    	public int getErrCode()
    	{
    		return this.errorCode;
    	}

    }
}
