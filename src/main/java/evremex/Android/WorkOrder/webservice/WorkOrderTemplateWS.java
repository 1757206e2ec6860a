/*
 * Fetches a work order template by its code. parse runs WorkOrderTemplateHandler over the reply,
 * copies the handler's error code and message, and keeps the built work order only when the code
 * is Ok.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.handler.WorkOrderTemplateHandler;

public class WorkOrderTemplateWS extends BaseWebServiceClass {

	/**
	 * Null until a parse returns Ok. An error code or an exception leaves it unset.
	 */
	private WorkOrder mWO;
	private String mTemplateCode;
	
	public WorkOrderTemplateWS(Context context, String templateCode) {
		super(context);
		
		mTemplateCode = templateCode;
	}

	public WorkOrder getWorkOrder() { return mWO; }
	
	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.WorkOrderTemplate.toString());
		_params.put("templatecode", mTemplateCode);
	}

	@Override
	protected ResponseResult parse(InputStream response) {
		try
    	{
    		SAXParserFactory spf = SAXParserFactory.newInstance();
        	SAXParser sp = spf.newSAXParser();
        	XMLReader xr = sp.getXMLReader();
        	
        	WorkOrderTemplateHandler handler = new WorkOrderTemplateHandler(); 
        	xr.setContentHandler(handler);
        	
        	InputSource is = new InputSource(response);
        	xr.parse(is);
        	
        	_errCode = handler.getErrorCode();
        	_errMsg = handler.getErrorMessage();
        	// Only an Ok reply replaces the stored work order. Otherwise the previous value, null
        	// at first, stays.
        	if(_errCode == ResponseErrorCodeEnum.Ok.index())
        		mWO = handler.getWO();
        }
        catch (Exception e) 
        {
        	// Failures in parser setup or in the handler become an application error carrying the
        	// exception's message.
        	_errCode = ResponseErrorCodeEnum.ApplicationError.index();
        	_errMsg = e.getMessage();
        }

		return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI() {
		return "workorders/template/get";
	}

}
