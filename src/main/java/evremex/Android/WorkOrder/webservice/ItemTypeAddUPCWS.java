package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;
import evremex.Android.WorkOrder.handler.ItemTypeAddHandler;

/**
 * Web service call that sends one UPC for an item type to the server and keeps the record id from
 * the response.
 */
public class ItemTypeAddUPCWS extends BaseWebServiceClass {
	
	private long		mRecordId;				// Returned record id
	public  long		getRecordId() { return mRecordId; }
	
	private ItemTypeAddUPC		mAddUPC;			// UPC entity passed to server

	/**
	 * Constructor.
	 * @param c
	 * @param upc - Entity access for UPC being added.
	 */
	public ItemTypeAddUPCWS(Context c, ItemTypeAddUPC upc) {
		super(c);
		mAddUPC = upc;
	}

	@Override
	protected String webAPI() { return "inventorycontrol/upc/add"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.ItemTypeAddUPC.toString());
		_params.put("itemType", mAddUPC.getItemType());
		_params.put("upc", mAddUPC.getUPC());
		// The local id goes as decimal text, so an id of 42 is sent as "42".
		_params.put("recordId", Long.toString(mAddUPC.getId()));
		_params.put("guid", mAddUPC.getGUID());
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
			// A parse exception replaces any server code with ApplicationError, and mRecordId
			// keeps its previous value, 0 on a new instance.
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
