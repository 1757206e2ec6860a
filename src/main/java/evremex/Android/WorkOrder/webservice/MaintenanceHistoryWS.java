package evremex.Android.WorkOrder.webservice;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.MaintenanceHistory;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.handler.MaintenanceHistoryHandler;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Fetches maintenance history either for a set of assets or for a property and unit. Only the
 * asset form writes the results to the database.
 */
public class MaintenanceHistoryWS extends BaseWebServiceClass {
	
	/*
	 * Class member variables.
	 */
	private Hashtable<Long, Asset> mAssetIds;		// List of asset ids being requested
	private String				mProperty;			// Fixed asset property code
	private String				mUnit;				// Unit code for asset
	private ArrayList<MaintenanceHistory>		mHistoryList;	// Array of history objects
	public ArrayList<MaintenanceHistory> getMaintenanceList() {
		// Never returns null; gives a fresh empty list if none is stored.
		return (mHistoryList==null) ? new ArrayList<MaintenanceHistory>(0) : mHistoryList;
	}

	/**
	 * Constructor.
	 * @param c
	 * @param assets - List of assets to get history for
	 */
	public MaintenanceHistoryWS(Context c, Asset... assets) throws Exception {
		super(c);
		mAssetIds = new Hashtable<Long, Asset>();
		// Null or empty varargs are rejected here, so the asset form always has at least one id.
		if(assets==null || assets.length==0) {
			throw new Exception("Must pass at least one asset");
		}
		for(Asset asset : assets) {
			// Keyed by server id, so two assets with the same server id keep only the later one,
			// and that id is sent once.
			mAssetIds.put(asset.getServerId(), asset);
		}
		mHistoryList = new ArrayList<MaintenanceHistory>();
	}
	/**
	 * Constructor.
	 * @param c
	 * @param property - Fixed asset property code
	 * @param unit - Unit code for asset
	 */
	public MaintenanceHistoryWS(Context c, String property, String unit) {
		super(c);
		mAssetIds = null;
		mProperty = property;
		mUnit = unit;
		mHistoryList = new ArrayList<MaintenanceHistory>();
	}

	@Override
	protected String webAPI() { return "fixedasset/history/get"; }

	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.WorkOrderMaintenanceHistory.toString());
		// Assets take precedence. Otherwise property and unit must both be non-empty, or no
		// request parameters are set and this throws.
		if(mAssetIds!=null && mAssetIds.size()>0) {
			_params.put("assetIds", getAssetIdClause());
		} else if(!Common.isEmpty(mProperty) && !Common.isEmpty(mUnit)) {
			_params.put("property", mProperty);
			_params.put("unit", mUnit);
		} else {
			throw new Exception("Must pass valid arguments: Asset list or Property & unit code");
		}
	}
	
	/**
	 * Create comma-separated list of asset ids
	 * @return
	 */
	private String getAssetIdClause() {
		if(mAssetIds == null || mAssetIds.size() == 0) {
			return "";
		}
		// Hashtable key order is unspecified, so ids can come out in any order, e.g. "17,5,9".
		Enumeration<Long> keys = mAssetIds.keys();
		StringBuilder idclause = new StringBuilder();
		// The size check above guarantees one key, so this first nextElement cannot fail.
		idclause.append(keys.nextElement());
		while(keys.hasMoreElements()) {
			idclause.append(",").append(keys.nextElement());
		}
		return idclause.toString();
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
			MaintenanceHistoryHandler handler = new MaintenanceHistoryHandler(mAssetIds);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(inStream));
			// Store error code and message
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// On success, store list of history
			if(_errCode == ResponseErrorCodeEnum.Ok.index()) {
				mHistoryList = handler.getMaintenanceHistory();
				// Only when requested by assets
				if(mAssetIds!=null && mAssetIds.size()>0) {
					// Store new data to database
					storeHistoryToDatabase(mHistoryList);
				}
			}
		} catch (Exception ex) {
			// Store error code/msg
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
	
	/**
	 * Stores a list of maintenance history items to the database.
	 * @param maintHistory      - ArrayList
	 */
    private void storeHistoryToDatabase(ArrayList<MaintenanceHistory> maintHistory) throws Exception {
    	ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    	// Start the sqlite batch pointer at 0
    	SQLiteUtils.resetBatchPointer();
    	// For each history item add to batch
    	for(MaintenanceHistory historyItem : maintHistory) {
    		batch.addAll(historyItem.getBatch(mContext, null));
    	}
        // All operations go to the "evremex.Android.WorkOrder.provider" authority in a single
        // applyBatch call.
        mContext.getContentResolver().applyBatch("evremex.Android.WorkOrder.provider", batch);
    }
}
