package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.WorkListDetail;
import evremex.Android.WorkOrder.handler.PhysicalInventoryGetDetailsHandler;

/**
 * Fetches work list details for one inventory location, physical inventory and work list.
 */
public class PhysicalInventoryGetDetailsWS extends BaseWebServiceClass {
	
	private String		mInvLocation;								// Inventory location passed to server
	private String		mPhysInvCode;								// Physical inventory code passed to server
	private String		mWorkListCode;								// Work list code passed to server
	
	private ArrayList<WorkListDetail>	mDetailList;				// Returned list of work list details
	public ArrayList<WorkListDetail> getWorkListDetails() {
		// Returns a new empty list, never null, when nothing has been stored.
		return (mDetailList==null) ? new ArrayList<WorkListDetail>() : mDetailList; 
	}

	/**
	 * Constructor.
	 * @param c
	 * @param invlocation
	 * @param physinventory
	 * @param worklist
	 */
	public PhysicalInventoryGetDetailsWS(Context c, String invlocation, String physinventory, String worklist) {
		super(c);
		mInvLocation = invlocation;
		mPhysInvCode = physinventory;
		mWorkListCode = worklist;
	}

	@Override
	protected String webAPI() { return "inventorycontrol/physicalinventory/details/get"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.PhysicalInventoryGetDetails.toString());
		// Key names here are case-sensitive to the server and start with capitals, unlike several
		// other calls.
		_params.put("InvLocation", mInvLocation);
		_params.put("PhysicalInventory", mPhysInvCode);
		_params.put("WorkList", mWorkListCode);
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
			PhysicalInventoryGetDetailsHandler handler = new PhysicalInventoryGetDetailsHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// Get detail only if successful
			if(_errCode == ResponseErrorCodeEnum.Ok.index()) {
				// Only an Ok code stores the list. Any other code or a parse exception leaves
				// mDetailList unchanged, null on a fresh instance.
				mDetailList = handler.getDetailList();
			}
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
}
