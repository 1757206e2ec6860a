/*
 * Sends a new meter reading for one asset to the server and reads back only a success or error
 * result. The constructor keeps the asset, setParameters turns its item id, new count and as-of
 * date into request parameters, and parse fills the inherited error code and message from the XML
 * reply, which is returned as a ResponseResult.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.handler.WorkOrderUpdateAssetHandler;
import evremex.Android.WorkOrder.utility.Common;

public class UpdateMeterCountWS extends BaseWebServiceClass
{
	// Properties
	private Asset mAsset;
	
	// Constructors
	public UpdateMeterCountWS(Context context, Asset asset) throws Exception
	{
		super(context);
		
		// An asset whose server id is zero or negative is refused (a getServerId() of 0 throws
		// here), so setParameters can rely on mAsset being set.
		if (asset == null || asset.getServerId() <= 0)
		{
			throw new Exception("Must pass at least one asset");
		}
		else
		{
			mAsset = asset;
		}
	}
	
	// Web-service override
	protected void setParameters() throws Exception
    {
		_params.put("requestType", RequestTypeEnum.WorkOrderUpdateMeterCount.toString());
		_params.put("ppmItemId", Long.toString(mAsset.getPPMItemId()));
		_params.put("meterCount", Integer.toString(mAsset.getNewMeterCount()));
		_params.put("meterCountDate", Common.DateTimeWithSecondsFormat.format(mAsset.getNewDateAsOf()));
    }
	
	protected ResponseResult parse(InputStream inputstream)  
	{				
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			WorkOrderUpdateAssetHandler handler = new WorkOrderUpdateAssetHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(inputstream));

			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
		} 
		catch (Exception ex) 
		{
			// Any parser or handler exception, malformed XML included, becomes ApplicationError
			// with the exception's message instead of propagating to the caller.
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();					
			_errMsg = ex.getMessage();  				
		}    
		
		return new ResponseResult(_errCode, _errMsg);          
	}

	@Override
	protected String webAPI()
	{
		return "fixedasset/metercount/update";
	}
}
