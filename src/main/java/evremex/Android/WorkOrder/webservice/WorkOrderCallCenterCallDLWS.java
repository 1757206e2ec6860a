/*
 * Downloads the stored data of one call-center call, chosen by its call log id, as a byte array.
 * CallCenterGetCallHandler parses the reply, and its error code and message become the result. The
 * bytes are kept only when that code is Ok, so getCallData stays null after a server error or a
 * parse failure.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.handler.CallCenterGetCallHandler;

public class WorkOrderCallCenterCallDLWS extends BaseWebServiceClass 
{
	private long mCallLogId;
	private byte[] mCallData;
    
	public byte[] getCallData() { return mCallData; }

	public WorkOrderCallCenterCallDLWS(Context context, long callLogId) 
	{
		super(context);
		mCallLogId = callLogId;
		mCallData = null;
	}
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.CallCenterGetCall.toString());
		// The id is sent as its decimal string, so 42 is sent as "42".
		_params.put("callLogId", Long.toString(mCallLogId));
	}
	@Override
	protected ResponseResult parse(InputStream data) 
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			CallCenterGetCallHandler handler = new CallCenterGetCallHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(data));
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			if (_errCode == ResponseErrorCodeEnum.Ok.index()) mCallData = handler.getCallData();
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
		return "workorders/call/get";
	}

}
