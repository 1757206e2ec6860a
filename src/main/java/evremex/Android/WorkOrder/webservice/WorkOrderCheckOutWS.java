/*
 * Sends one inventory check-out record to the server and reads back the record id from the reply.
 * setParameters serializes the WOCheckInOut to XML and sends it as XmlString. When the
 * Base64Updates preference is on, that XML is sent Base64-encoded instead of as raw text. parse
 * reuses ItemTypeAddHandler for the reply and copies its error code, message and record id.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.handler.ItemTypeAddHandler;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class WorkOrderCheckOutWS extends BaseWebServiceClass {

	private long	mRecordId;
	private			WOCheckInOut mWOCheckOut;

	public long getRecordId() { return mRecordId; }

	public WorkOrderCheckOutWS(Context context, WOCheckInOut woCheckOut) 
	{
		super(context);
		mWOCheckOut = woCheckOut;
	}
	
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderCheckInOut.toString());

		SecurePreferences prefs = new SecurePreferences(mContext);
		// The preference defaults to false, so raw XML is sent unless the flag has been stored as
		// true.
		if (prefs.getBoolean("Base64Updates", false))
			_params.put("XmlString", Base64.encodeToString(mWOCheckOut.buildXML().getBytes(), 0));
		else
			_params.put("XmlString", mWOCheckOut.buildXML());
	}
	@Override
	protected ResponseResult parse(InputStream data) 
	{
		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ItemTypeAddHandler handler = new ItemTypeAddHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(data));
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// Copied whatever the error code is, so check the result before relying on
			// getRecordId.
			mRecordId = handler.getRecordId();
		}
		catch (Exception e)
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
	@Override
	protected String webAPI() 
	{
		return "inventorycontrol/checkout";
	}
}
