/*
 * Fetches the tenants of one unit in a property. parse runs WorkOrderTenantHandler over the reply,
 * copies the handler's error code and message, and keeps the handler's tenant list only when the
 * code is Ok.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.workorder.Tenant;
import evremex.Android.WorkOrder.handler.WorkOrderTenantHandler;

public class WorkOrderTenantWS extends BaseWebServiceClass {

	private String mPropertyCode;
	private String mUnitCode;
	/**
	 * Null until a parse returns Ok.
	 */
	private ArrayList<Tenant> mTenants;
	
	public WorkOrderTenantWS(Context context, String propertyCode, String unitCode) {
		super(context);
		
		mPropertyCode = propertyCode;
		mUnitCode = unitCode;
	}
	
	public ArrayList<Tenant> getTenants() { return mTenants; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.WorkOrderTenant.toString());
		_params.put("propertyCode", mPropertyCode);
		_params.put("unitCode", mUnitCode);
	}

	@Override
	protected ResponseResult parse(InputStream response) {
		try
    	{
    		SAXParserFactory spf = SAXParserFactory.newInstance();
        	SAXParser sp = spf.newSAXParser();
        	XMLReader xr = sp.getXMLReader();
        	
        	WorkOrderTenantHandler handler = new WorkOrderTenantHandler(); 
        	xr.setContentHandler(handler);
        	
        	InputSource is = new InputSource(response);
        	xr.parse(is);
        	
        	_errCode = handler.getErrorCode();
        	_errMsg = handler.getErrorMessage();
        	// On a code other than Ok the handler's list is ignored, so getTenants keeps returning
        	// null unless an earlier call succeeded.
        	if(_errCode == ResponseErrorCodeEnum.Ok.index())
        		mTenants = handler.getTenants();
        }
        catch (Exception e) 
        {
        	// Exceptions from parser setup or from the handler become an application error
        	// carrying the exception's message.
        	_errCode = ResponseErrorCodeEnum.ApplicationError.index();
        	_errMsg = e.getMessage();
        }

		return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI() {
		return "workorders/tenants/get";
	}

}
