/*
 * Requests the list of asset locations and keeps it for the caller. setParameters sends only the
 * request type. parse reads the XML reply through AssetLocationHandler and stores its list only
 * when the error code is Ok, and getAssetLocations then exposes that list.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.asset.AssetLocation;
import evremex.Android.WorkOrder.handler.AssetLocationHandler;

public class WorkOrderAssetLocationsWS extends BaseWebServiceClass 
{
	// Properties
	private ArrayList<AssetLocation> mListToReturn;
	
	// Constructors
	public WorkOrderAssetLocationsWS(Context context)
	{
		super(context);
	}
	
	// Web-service override
	protected void setParameters() throws Exception
    {
    	_params.put("requestType", RequestTypeEnum.WorkOrderAssetLocations.toString());
    }
	
	protected ResponseResult parse(InputStream inputstream)  
    {				
    	try 
    	{
    		SAXParserFactory factory = SAXParserFactory.newInstance();
    		SAXParser parser = factory.newSAXParser();
    		XMLReader reader = parser.getXMLReader();
    		AssetLocationHandler handler = new AssetLocationHandler();
    		reader.setContentHandler(handler);
    		reader.parse(new InputSource(inputstream));

    		_errCode = handler.getErrorCode();
    		_errMsg = handler.getErrorMessage();
    		// On an error code or a parse exception mListToReturn keeps its previous value, which
    		// is null unless an earlier parse on this object succeeded.
    		if(_errCode == ResponseErrorCodeEnum.Ok.index())
    		{
    			mListToReturn = handler.getAssetLocationList();
    		}
        } 
    	catch (Exception ex) 
    	{
    		_errCode = ResponseErrorCodeEnum.ApplicationError.index();					
    		_errMsg = ex.getMessage();  				
    	}    
    	
    	return new ResponseResult(_errCode, _errMsg);          
    }
	
	public ArrayList<AssetLocation> getAssetLocations()
	{
		// Returns a new empty list rather than null when nothing has been stored.
		if(mListToReturn == null)
		{
			return new ArrayList<AssetLocation>(0);
		}
		else
		{
			return mListToReturn;
		}
	}

	@Override
	protected String webAPI()
	{
		return "fixedasset/locations/get";
	}
}
