/*
 * Uploads the rows of one custom table for a work order and reports whether the server accepted
 * them. setParameters joins each row's own XML in list order inside a single CustomTable element
 * and sends the result as XmlString. When the Base64Updates preference is on, that text is sent
 * Base64-encoded. parse reads the reply with WorkOrderCustomTableDataPostHandler and sets
 * isSuccess from the returned error code.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.workorder.WorkOrderCustomTableColumnData;
import evremex.Android.WorkOrder.handler.WorkOrderCustomTableDataPostHandler;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderCustomTableDataPostWS extends BaseWebServiceClass
{
	private String mWOId;
	private String mTableName;
	/**
	 * Starts false and becomes true only when the server's error code is Ok.
	 */
	private boolean isSuccess;
	private ArrayList<WorkOrderCustomTableColumnData> mCustomTableData;
	
	public boolean getSuccess(){
		return isSuccess;
	}

	public WorkOrderCustomTableDataPostWS(Context context, String Id, String tableName, 
									ArrayList<WorkOrderCustomTableColumnData> customTableData)
	{
		super(context);
		mWOId = Id;
		mCustomTableData = customTableData;
		mTableName = tableName;
	}
	@Override
	protected void setParameters() throws Exception
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderCustomTableDataPost.toString());
		_params.put("WOID", mWOId);
		_params.put("TableName", mTableName);
		StringBuffer strBuf = new StringBuffer();
		// An empty list leaves strBuf empty, so the CustomTable wrapper is still built and sent
		// with no rows inside it.
		if (!mCustomTableData.isEmpty())
			for(WorkOrderCustomTableColumnData customData: mCustomTableData)
				strBuf.append(customData.buildXML());

		XMLBuilder builder = new XMLBuilder();
		builder.addSingleTagWithNoInnerString("CustomTable");
		builder.addSingleRawValue(strBuf.toString());
		builder.addEndTag("CustomTable");
		
		SecurePreferences prefs = new SecurePreferences(mContext);
		if (prefs.getBoolean("Base64Updates", false))
			_params.put("XmlString", Base64.encodeToString(builder.toString().getBytes(), 0));
		else
			_params.put("XmlString", builder.toString());
	}

	@Override
	protected ResponseResult parse(InputStream data)
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			WorkOrderCustomTableDataPostHandler handler = new WorkOrderCustomTableDataPostHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(data));
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// A non-Ok code is turned into an exception so the catch below handles it. The result
			// then carries ApplicationError with the server's own message in place of the server's
			// code, while isSuccess stays false.
			if(_errCode != ResponseErrorCodeEnum.Ok.index())
			{
				isSuccess = false;
				throw new Exception(_errMsg);
			}
			isSuccess = true;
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
		return "workorders/customtabledata/update";
	}
}
