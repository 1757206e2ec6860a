/*
 * Sends a physical inventory's XML to the server's update call and reads back an error code,
 * message and record id. setParameters adds the request type and the XML, Base64-encoded when the
 * stored "Base64Updates" preference is true, and plain otherwise. parse reads the reply with a SAX
 * parser and returns the result; any exception becomes an ApplicationError carrying the exception
 * message.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.handler.ItemTypeAddHandler;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class PhysicalInventoryUpdateWorkListWS extends BaseWebServiceClass {
	
	private long		mRecordId;				// Returned record id
	/**
	 * Stays at its default of 0 unless parse reaches the handler's record id.
	 */
	public  long		getRecordId() { return mRecordId; }
	
	PhysicalInventory	mPhysicalInventory;		// Physical inventory entity containing XML for server

	/**
	 * Constructor.
	 * @param c
	 * @param phys
	 */
	public PhysicalInventoryUpdateWorkListWS(Context c, PhysicalInventory phys) {
		super(c);
		mPhysicalInventory = phys;
	}

	@Override
	protected String webAPI() { return "inventorycontrol/physicalinventory/update"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.PhysicalInventoryUpdateWorkList.toString());
		SecurePreferences sp = new SecurePreferences(mContext);
		if (sp.getBoolean("Base64Updates", false)) {
			// getBytes uses the platform's default charset, and Base64.DEFAULT wraps the output
			// with line breaks.
			_params.put("XmlString", Base64.encodeToString((mPhysicalInventory.buildXML()).getBytes(), Base64.DEFAULT));
		}
		else {
			_params.put("XmlString", mPhysicalInventory.buildXML());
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
			ItemTypeAddHandler handler = new ItemTypeAddHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// Store the record id
			mRecordId = handler.getRecordId();
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
