/*
 * Looks up an inventory item type by its UPC and keeps the returned item type code and
 * description. parse attaches listeners for the ItemTypeCode and Description elements to the base
 * root element, and each listener stores its element's text. Both values are initialised to empty
 * strings in the constructor. The getters therefore return those initial values rather than null
 * when the reply lacks either element or parsing fails.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

public class WorkOrderItemTypeUPCWS extends BaseWebServiceClass 
{
	private static final String ITEM_TYPE_CODE_NODE = "ItemTypeCode";
	private static final String DESCRIPTION_NODE = "Description";
	private String _itemTypeCode;
	private String _description;
	private String _upc;
	public String getItemTypeCode() { return _itemTypeCode; }
	public String getDescription() { return _description; }
	
	public WorkOrderItemTypeUPCWS(Context context, String upc) 
	{
		super(context);
		_itemTypeCode = _description = "";
		_upc	= upc;
	}
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderItemTypeUPC.toString());
		_params.put("UPC", _upc);
	}
	@Override
	protected ResponseResult parse(InputStream data) 
	{
		try 
		{
			RootElement rootElem = this.getBaseRootElement();
			rootElem.getChild(ITEM_TYPE_CODE_NODE).setEndTextElementListener(
					new EndTextElementListener()
					{
						@Override
						public void end(String body) 
						{
							_itemTypeCode = body;
						}
					});
			rootElem.getChild(DESCRIPTION_NODE).setEndTextElementListener(
					new EndTextElementListener()
					{

						@Override
						public void end(String body) 
						{
							_description = body;
						}
					});
			Xml.parse(data, Xml.Encoding.UTF_8, rootElem.getContentHandler());
		} 
		catch (Exception e) 
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			// The message is e.toString(), so it includes the exception's class name as well as
			// its message text.
			_errMsg = e.toString();
		}
    	return new ResponseResult(_errCode, _errMsg);
	}
	@Override
	protected String webAPI() {
		return "inventorycontrol/itemtype/get";
	}
}
