/*
 * Submits a new item type to the inventorycontrol/itemtype/add endpoint as flat form parameters
 * and keeps the record id the reply returns. setParameters reads each field of the NewItemType,
 * and parse fills the error code, message and record id from ItemTypeAddHandler. Any parse
 * exception is turned into ApplicationError.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.NewItemType;
import evremex.Android.WorkOrder.handler.ItemTypeAddHandler;
import evremex.Android.WorkOrder.utility.Common;

public class ItemTypeAddNewWS extends BaseWebServiceClass {
	public long getRecordId() { return mRecordId; }
	
	/**
	 * Set from the reply on every completed parse, whatever its error code, and left unchanged
	 * when parsing throws.
	 */
	private long mRecordId;
	private NewItemType mNewItemType;
	
	public ItemTypeAddNewWS(Context context, NewItemType newItemType) {
		super(context);
		mNewItemType = newItemType;
	}
	
	@Override
	protected void setParameters() throws Exception {
		
		_params.put("requestType", RequestTypeEnum.ItemTypeAddNew.toString());
		_params.put("code", mNewItemType.getCode());
		_params.put("description", mNewItemType.getDescription());
		_params.put("make", mNewItemType.getMake());
		_params.put("model", mNewItemType.getModel());
		// Prices and quantity are sent through Float.toString, so 12.5f becomes 12.5 and whole
		// values keep a trailing .0, as in 3.0.
		_params.put("billPrice", Float.toString(mNewItemType.getBillPrice()));
		_params.put("costPrice", Float.toString(mNewItemType.getCostPrice()));
		_params.put("upc", mNewItemType.getUPC());
		_params.put("invLocation", mNewItemType.getLocation());
		_params.put("quantity", Float.toString(mNewItemType.getQuantity()));
		// The request date is written with the shared Common.DateTimeWithSecondsFormat pattern, so
		// the server must read that same format.
		_params.put("requestDate", Common.DateTimeWithSecondsFormat.format(mNewItemType.getRequestDate()));
		_params.put("recordId", Long.toString(mNewItemType.getId()));
		_params.put("guid", mNewItemType.getGUID());
	}

	@Override
	protected ResponseResult parse(InputStream stream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ItemTypeAddHandler handler = new ItemTypeAddHandler();
			xr.setContentHandler(handler);
			InputSource source = new InputSource(stream);
			xr.parse(source);

			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			mRecordId = handler.getRecordId();
		}
		catch (Exception ex) {
			_errCode = BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		
		return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI()
	{
		return "inventorycontrol/itemtype/add";
	}

}
