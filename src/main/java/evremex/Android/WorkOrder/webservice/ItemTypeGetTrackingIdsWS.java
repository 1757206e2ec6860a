package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.handler.ItemTypeGetTrackingIdsHandler;

/**
 * Fetches the tracking ids for one item type at one inventory location.
 */
public class ItemTypeGetTrackingIdsWS extends BaseWebServiceClass {
	
	private String		mItemTypeCode;				// Item type code passed to server
	private String		mInvLocation;				// Inventory location code passed to server
	
	private ArrayList<String>	mTrackingIds;		// Returned list of tracking ids
	/**
	 * Null until a response has been parsed, and still null if parsing throws before the
	 * assignment, so callers must check.
	 */
	public ArrayList<String> getTrackingIds() { return mTrackingIds; }
	
	/**
	 * Constructor.
	 * @param c
	 * @param itemType
	 * @param invLocation
	 */
	public ItemTypeGetTrackingIdsWS(Context c, String itemType, String invLocation) {
		super(c);
		mItemTypeCode = itemType;
		mInvLocation = invLocation;
	}

	@Override
	protected String webAPI() { return "inventorycontrol/trackingids/get"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.ItemTypeGetTrackingIds.toString());
		_params.put("itemType", mItemTypeCode);
		_params.put("inventoryLocation", mInvLocation);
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
			ItemTypeGetTrackingIdsHandler handler = new ItemTypeGetTrackingIdsHandler();
			xr.setContentHandler(handler);
			// The handler's error code, message and ids are read only after the whole document has
			// been parsed.
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// Store the tracking ids
			mTrackingIds = handler.getTrackingIds();
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			// Any parse exception overrides the server's code with ApplicationError, whatever the
			// server sent.
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
