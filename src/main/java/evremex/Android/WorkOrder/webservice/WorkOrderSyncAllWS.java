/*
 * Sends the device's stored work orders to the server in one sync request and applies the server's
 * answer. setParameters builds an XML list from the Assigned and Unassigned folders and
 * Base64-encodes it when the Base64Updates preference is set. parse reads the reply with
 * WorkOrderSyncHandler into a list of operations and applies each one to local files through
 * updateFile. It also collects the codes of newly created work orders, which callers read through
 * getNewWorkOrderCodes. The request is sent with a two-minute timeout.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.WorkOrderOperation;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.handler.WorkOrderSyncHandler;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;

//************************************************************************************************
// public class WorkOrderSyncAllWS
//************************************************************************************************
public class WorkOrderSyncAllWS extends BaseWebServiceClass //inherits from BaseWebServiceClass
{
	//members
	private HashSet<String> _noOpCodes; 
	
	//holder for generated wo codes
	private ArrayList<String> _newWOCodes = new ArrayList<String>();
	/**
	 * Lets parseInputStream return the server's result and its operations together. The list is
	 * set to an empty list when parsing fails.
	 */
	private class ParseResult
	{
		public ResponseResult Result;
		public ArrayList<WorkOrderOperation> WOOperationList;
	}
	
	//public methods
    public ArrayList<String> getNewWorkOrderCodes() { return _newWOCodes; }

    //constructor
	public WorkOrderSyncAllWS(Context context, HashSet<String> noOpCodes) //constructor
	{
		super(context);
		// Work orders whose codes are in this set are sent only as bare stubs in the header-only
		// pass (see buildNoOpWorkOrderElement).
		_noOpCodes = noOpCodes;
	}

	//protected methods
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderSyncAll.toString());  
		_params.put("displayCount", String.format(Locale.US, "%d", Global.NumRecords()));  //number of workorders to get

		SecurePreferences pref = new SecurePreferences(mContext);
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		if (pref.getBoolean("Base64Updates", false)) {
			_params.put("XmlString", Base64.encodeToString(getWorkOrderList().getBytes(), Base64.DEFAULT));
		} else {
			_params.put("XmlString", getWorkOrderList());
		}
	}
	
	@Override
	public ResponseResult SendWebServiceRequest() 
	{
		int timeoutMillSeconds = 120000;  //2 mins
		return SendWebServiceRequest(timeoutMillSeconds);
	}

	@Override
	protected ResponseResult parse(InputStream response) 
	{
		ResponseResult result;
		try 
		{
			//parse the return xml
			ParseResult parseresult = parseInputStream(response);
			//process all local operations
			for (int i = 0; i < parseresult.WOOperationList.size(); i++)
			{
				WorkOrderOperation operation = parseresult.WOOperationList.get(i);
				if (operation != null) 
				{
					// For a New operation, the server's new ID is recorded. For a Complete
					// operation whose new ID contains NewWO, the work order's own code is recorded
					// instead.
					operation.updateFile(mContext);
					if (operation.getOperationType().equals(OperationTypeEnum.New.toString()) && operation.getNewWorkOrderID() != null )
						_newWOCodes.add(operation.getNewWorkOrderID()); //holder
					else if (operation.getOperationType().equals(OperationTypeEnum.Complete.toString()) && operation.getNewWorkOrderID() != null) {
						if (operation.getNewWorkOrderID().contains("NewWO")) {
								_newWOCodes.add(operation.getWorkOrder().getWOCode());
						}
					}

				}
			}
			
			// Operations are applied even when the reply carries an error code; the result only
			// reports that code.
			result = parseresult.Result;  //save
		} 
		catch (Exception e) 
		{
			// Any exception while applying operations replaces the server's result. Codes already
			// added stay in _newWOCodes.
			result = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), e.toString());
		}
		
		return result;
	}
	
	@Override
	protected String webAPI() 
	{
		return "workorders/syncall";
	}
	
    //private methods
	private String getWorkOrderList() throws Exception
	{
		try
		{
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(Common.XML_HEADER);
			// The list is built in four passes, in fixed order. First come header-only entries
			// from Assigned, then from Unassigned, taken from names of digits followed by
			// _WOInfo_0.xml. Then come full entries from Assigned, then from Unassigned, taken
			// from any name without whitespace followed by _WOInfo_1.xml.
			strBuffer.append("<WorkOrders>");

			//Assigned
			File assignedFolder = new File(Global.AssignedFolderPath());

			//HEADER ONLY Assigned
			if (assignedFolder.exists())
			{
				File[] wOFiles = assignedFolder.listFiles(new WorkOrderFileFilter("[0-9]+_WOInfo_0.xml"));
				for (int indx = 0; indx < wOFiles.length; indx++)
				{
					strBuffer.append(buildNoOpWorkOrderElement(wOFiles[indx]));
				}
			}

			//Unassigned
			File availableFolder = new File(Global.UnassignedFolderPath());

			//HEADER ONLY Unassigned
			if (availableFolder.exists())
			{
				File[] wOFiles = availableFolder.listFiles(new WorkOrderFileFilter("[0-9]+_WOInfo_0.xml"));
				for (int indx = 0; indx < wOFiles.length; indx++)
				{
					strBuffer.append(buildNoOpWorkOrderElement(wOFiles[indx]));
				}
			}

			//Assigned FULL Workorder
			if (assignedFolder.exists())
			{
				File[] wOFiles = assignedFolder.listFiles(new WorkOrderFileFilter("[^\\s]+_WOInfo_1.xml"));
				for (int indx = 0; indx < wOFiles.length; indx++)
				{
					strBuffer.append(buildUpdateWorkOrderElement(wOFiles[indx]));
				}
			}

			//Unassigned FULL Workorder
			if (availableFolder.exists())
			{
				File[] wOFiles = availableFolder.listFiles(new WorkOrderFileFilter("[^\\s]+_WOInfo_1.xml"));
				for (File wOFile : wOFiles) {
					strBuffer.append(buildUpdateWorkOrderElement(wOFile));
				}
			}

			strBuffer.append("</WorkOrders>");
			return strBuffer.toString();
		}
		catch (Exception ex)
		{
			// Any failure is rewrapped with its toString text, so setParameters fails with a plain
			// Exception.
			throw new Exception(ex.toString());
		}
	}
    
    private String buildNoOpWorkOrderElement(File file) throws Exception
    {
        //build a WO by WO, read the xml file as a work order
        WorkOrder wOrder = WorkOrder.buildWOFromXML(file);
        // The work order currently in use, or one whose code the caller passed as no-op, is sent
        // as a stub with only IsAssigned and Code. For example, code 1234 gives a WorkOrder
        // element whose Code attribute is 1234 and which has no other content.
        if(wOrder.getWOCode().equals(Global.WorkOrderCodeInUse) || _noOpCodes.contains(wOrder.getWOCode())) // skip workorder
        {
            StringBuffer strBuffer = new StringBuffer(); 
            strBuffer.append("<WorkOrder " + "IsAssigned=\"" + wOrder.getIsAssigned() + "\" " + "Code=\"" + wOrder.getWOCode() + "\" />");
			return strBuffer.toString();
        }
        else
        {
			wOrder.setHeaderOnly(true);
			return wOrder.buildXML(false);
        }   
    }
    
    private String buildUpdateWorkOrderElement(File file) throws Exception
    {
        // build a WO by WO, read the xml file as a work order
        WorkOrder wOrder = WorkOrder.buildWOFromXML(file);
        StringBuffer strBuffer = new StringBuffer(); 
        // Only the in-use work order becomes a stub here. The no-op set is not checked for full
        // entries.
        if(wOrder.getWOCode().equals(Global.WorkOrderCodeInUse)) // work order currently in use
        {
			strBuffer.append("<WorkOrder " + "IsAssigned=\"" + wOrder.getIsAssigned() + "\" " + "Code=\"" + wOrder.getWOCode() + "\" />");
        }
        else
        {
			wOrder.setHeaderOnly(false);
			return wOrder.buildXML(false);
        }   
        return strBuffer.toString();
    }

    private ParseResult parseInputStream(InputStream response)
    {
        ParseResult parseresult = new ParseResult();
        
    	try
    	{
    		SAXParserFactory spf = SAXParserFactory.newInstance();
        	SAXParser sp = spf.newSAXParser();
        	XMLReader xr = sp.getXMLReader();
        	WorkOrderSyncHandler handler = new WorkOrderSyncHandler(); //root
        	xr.setContentHandler(handler);
        	InputSource is = new InputSource(response);
        	xr.parse(is);
        	
        	parseresult.Result = new ResponseResult(handler.getErrCode(), handler.getErrMsg());
        	parseresult.WOOperationList = handler.getOperations();
        }
    	catch (Exception e) 
        {
        	// The empty list makes parse's loop run zero times, so parse returns this application
        	// error.
        	parseresult.Result = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), e.getMessage());
        	parseresult.WOOperationList =  new ArrayList<WorkOrderOperation>();
        }

    	return parseresult;
    }
}
