/*
 * Fetches the rows of one named custom table belonging to a work order. setParameters sends the
 * work order id and the table name. parse hands the XML reply to
 * WorkOrderCustomTableDataFetchHandler and takes its error code, message and list of column data.
 * If parsing throws, the result becomes ApplicationError with the exception message and the list
 * is left unassigned.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.workorder.WorkOrderCustomTableColumnData;
import evremex.Android.WorkOrder.handler.WorkOrderCustomTableDataFetchHandler;

public class WorkOrderCustomTableDataFetchWS extends BaseWebServiceClass 
{
	private String mWOId;
	private String mTableName;
	/**
	 * Remains null until a parse finishes without throwing, so getCustomTableData returns null
	 * before any call or after one that failed while parsing.
	 */
	ArrayList<WorkOrderCustomTableColumnData> mWOCustomTableData;
	
    public ArrayList<WorkOrderCustomTableColumnData> getCustomTableData()
    {
        return mWOCustomTableData;
    }
    
	public WorkOrderCustomTableDataFetchWS(Context context, String Id, String tableName)
	{
		super(context);
		mWOId = Id;
		mTableName = tableName;
	}
	@Override
	protected void setParameters() throws Exception
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderCustomTableDataFetch.toString());
		_params.put("WOID", mWOId);
		_params.put("TableName", mTableName);
	}

	@Override
	protected ResponseResult parse(InputStream data)
	{
		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			WorkOrderCustomTableDataFetchHandler handler = new WorkOrderCustomTableDataFetchHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(data));
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			mWOCustomTableData = handler.getCustomTableData();
		}
		catch (Exception e)
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.getMessage();
		}
    	return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI() {
		return "workorders/customtabledata/get";
	}
}
