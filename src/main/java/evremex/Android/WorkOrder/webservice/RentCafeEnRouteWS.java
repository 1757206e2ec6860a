package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.handler.RentCafeEnRouteHandler;

/**
 * Tells the server a technician is en route for a work order. Only an error code and message come
 * back.
 */
public class RentCafeEnRouteWS extends BaseWebServiceClass {
	
	private String		mWOCode;			// Work order code passed to server
	private String		mETA;				// Expected time of arrival passed to server
	private String		mCallbackNumber;	// Callback number passed to server
	private String		mTechnicianName;	// Name of technician passed to server

	/**
	 * Constructor.
	 * @param c
	 * @param wocode
	 * @param eta
	 * @param callback
	 * @param techname
	 */
	public RentCafeEnRouteWS(Context c, String wocode, String eta, String callback, String techname) {
		super(c);
		mWOCode		= wocode;
		mETA		= eta;
		mCallbackNumber = callback;
		mTechnicianName	= techname;
	}

	@Override
	protected String webAPI() { return "workorders/rcenroute"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.RentCafeEnRoute.toString());
		// The field holds the work order code, but the server key is "WorkOrderId".
		_params.put("WorkOrderId", mWOCode);
		// ETA, callback number and technician name are passed exactly as given; nothing here
		// checks their format.
		_params.put("ETA", mETA);
		_params.put("CallbackNumber", mCallbackNumber);
		_params.put("TechName", mTechnicianName);
	}

	@Override
	protected ResponseResult parse(InputStream inStream) {
		// Parse the return XML
		try {	
			// Parser setup
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Create a handler and parse
			RentCafeEnRouteHandler handler = new RentCafeEnRouteHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			// A parse exception replaces the server's code with ApplicationError.
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
