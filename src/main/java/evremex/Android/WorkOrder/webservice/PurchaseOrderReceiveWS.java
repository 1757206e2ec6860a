package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.handler.PurchaseOrderReceiveHandler;
import evremex.Android.WorkOrder.utility.SecurePreferences;

/**
 * Submits a purchase order receipt as XML and keeps the receive id the server returns.
 */
public class PurchaseOrderReceiveWS extends BaseWebServiceClass {
	
	private long		mRecordId;				// Returned record id
	public  long		getRecordId() { return mRecordId; }
	
	private POReceive	mPOReceive;				// Purchase order receive entity passed to server

	/**
	 * Constructor.
	 * @param c
	 * @param pors - Entity containing receipt details
	 */
	public PurchaseOrderReceiveWS(Context c, POReceive pors) {
		super(c);
		mPOReceive = pors;
	}

	@Override
	protected String webAPI() { return "inventorycontrol/receive"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.PurchaseOrderReceive.toString());
		SecurePreferences sp = new SecurePreferences(mContext);
		// With no Base64Updates preference stored, this defaults to false and plain XML is sent.
		if (sp.getBoolean("Base64Updates", false)) {
			// Base64.DEFAULT wraps the encoded text with line breaks every 76 characters.
			_params.put("XmlString", Base64.encodeToString((mPOReceive.buildXML()).getBytes(), Base64.DEFAULT));
		}
		else {
			_params.put("XmlString", mPOReceive.buildXML());
		}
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
			PurchaseOrderReceiveHandler handler = new PurchaseOrderReceiveHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			// mRecordId takes the handler's receive id. After a parse exception it keeps its
			// previous value, 0 on a new instance.
			_errMsg = handler.getErrorMessage();
			// Store the record id
			mRecordId = handler.getReceiveId();
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
