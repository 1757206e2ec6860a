package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.handler.PhysicalInventoryGetCodesHandler;

/**
 * Fetches the physical inventory codes for one inventory location.
 */
public class PhysicalInventoryGetCodesWS extends BaseWebServiceClass {
	
	private String		mInvLocation;				// Inventory location code passed to server
	
	private ArrayList<PhysicalInventoryLookup>	mPhysInvList;		// Returned list of physical inventories
	/**
	 * Null until parsed and still null if parsing throws; unlike getWorkListDetails there is no
	 * empty-list fallback.
	 */
	public ArrayList<PhysicalInventoryLookup> getPhysicalInventoryList() { return mPhysInvList; }
	
	/**
	 * Constructor
	 * @param c
	 * @param invlocation
	 */
	public PhysicalInventoryGetCodesWS(Context c, String invlocation) {
		super(c);
		mInvLocation = invlocation;
	}

	@Override
	protected String webAPI() { return "inventorycontrol/physicalinventory/codes/get"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.PhysicalInventoryGetCodes.toString());
		// This endpoint expects the key "InvLocation", not "inventoryLocation" as in the
		// tracking-ids call.
		_params.put("InvLocation", mInvLocation);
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
			PhysicalInventoryGetCodesHandler handler = new PhysicalInventoryGetCodesHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			// The list is stored whatever the error code, so it may be filled even on a server
			// error.
			_errMsg = handler.getErrorMessage();
			// Store the physical inventories
			mPhysInvList = handler.getPhysicalInventoryList();
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
