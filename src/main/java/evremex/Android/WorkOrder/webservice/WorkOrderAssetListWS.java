/*
 * Fetches assets either for a location or by a tag or asset code search, stores every returned
 * asset through the content provider, and keeps a filtered list for the caller. The constructor
 * used decides which fields are filled. setParameters sends exactly one filter, tried in the order
 * tag, asset code, property. parse passes the unit code and a no-tag flag to AssetListHandler, and
 * getAssetList returns an empty list until a successful parse.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.handler.AssetListHandler;

public class WorkOrderAssetListWS extends BaseWebServiceClass 
{
	// Properties
	private ArrayList<Asset> mListToReturn;
	private String mPropertyCode;
	private String mUnitCode;
	private String mTag;
	private String mAssetCode;
	
	// Constructors
	public WorkOrderAssetListWS(Context context, String propertyCode, String unitCode)
	{
		super(context);
		
		mPropertyCode = propertyCode;
		mUnitCode = unitCode;
		
		// No asset tag or code
		mTag = "";
		mAssetCode = "";
	}
	
	public WorkOrderAssetListWS(Context context, String search, WOAssetList.AssetLookupColumn type)
	{
		super(context);
		
		// The property and unit will not be used when searching across all locations
		mPropertyCode = "";
		mUnitCode = "";
		
		// Any lookup column other than Tag is treated as an asset code search.
		if(type == WOAssetList.AssetLookupColumn.Tag)
		{
			mTag = search;
			mAssetCode = "";
		}
		else
		{
			mAssetCode = search;
			mTag = "";
		}
	}
	
	// Web-service override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderAssetList.toString());
		
		if(mTag != null && mTag.length() > 0)
		{
			_params.put("assetTag", mTag);
		}
		else if(mAssetCode != null && mAssetCode.length() > 0) 
		{
			_params.put("assetCode", mAssetCode);
		}
		else
		{
			// Only the property is sent; the unit code is never a request parameter and is only
			// passed to AssetListHandler in parse.
			_params.put("property", mPropertyCode);
		}
	}

	protected ResponseResult parse(InputStream inputstream)  
	{				
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			
			// The second argument is true when no asset tag was given
			AssetListHandler handler = new AssetListHandler(mUnitCode, mTag == null || mTag.length() == 0);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(inputstream));

			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			if(_errCode == ResponseErrorCodeEnum.Ok.index())
			{
				// The caller gets the handler's filtered list while the full list is written to
				// the database; if that write throws, the result becomes ApplicationError even
				// though mListToReturn is already set.
				mListToReturn = handler.getFilteredAssetList();
				storeAssetsToDatabase(handler.getAssetList());
			}
		} 
		catch (Exception ex) 
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();					
			_errMsg = ex.getMessage();  				
		}    
		
		return new ResponseResult(_errCode, _errMsg);          
	}
	
	public ArrayList<Asset> getAssetList()
	{
		// Never returns null: before a successful parse this is a new empty list, afterwards the
		// stored list itself, not a copy.
		if(mListToReturn == null)
		{
			return new ArrayList<Asset>(0);
		}
		else
		{
			return mListToReturn;
		}
	}
	
	private void storeAssetsToDatabase(ArrayList<Asset> assets) throws Exception
	{
		ArrayList<ContentProviderOperation> dbTransaction = new ArrayList<ContentProviderOperation>();
		// The reset runs before any asset's getBatch call, so it precedes every operation gathered
		// into this one applyBatch.
		SQLiteUtils.resetBatchPointer();
		for (Asset asset : assets)
		{
			dbTransaction.addAll(asset.getBatch(mContext, null));
		}
		mContext.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", dbTransaction);
	}

	@Override
	protected String webAPI()
	{
		return "fixedasset/list/get";
	}
}
