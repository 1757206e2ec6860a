/*
 * Posts an inventory transfer to the inventorycontrol/transfer endpoint and returns the transfer
 * id the server assigns. The buildXML method of the transfer supplies the payload, Base64-encoded
 * when the Base64Updates preference is set. parse reads the error code, the message and the id
 * through InventoryControlTransferHandler.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.handler.InventoryControlTransferHandler;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class InventoryControlTransferWS extends BaseWebServiceClass {
	public long getTransferId() { return mTransferId; }
	
	/**
	 * Zero until a parse completes. If parsing throws, it keeps whatever value it had.
	 */
	private long mTransferId;
	private ICTransfer mICTransfer;
	
	public InventoryControlTransferWS(Context context, ICTransfer transfer) {
		super(context);
		mICTransfer = transfer;
	}
	
	@Override
	protected void setParameters() throws Exception {
		
		_params.put("requestType", RequestTypeEnum.InventoryControlTransfer.toString());
		SecurePreferences pref = new SecurePreferences(mContext);
		// The preference is read on every call, so a change takes effect on the next request.
		// Encoding works on the XML's bytes in the platform default charset.
		if (pref.getBoolean("Base64Updates", false))
			_params.put("XmlString", Base64.encodeToString(mICTransfer.buildXML().getBytes(), Base64.DEFAULT));
		else
			_params.put("XmlString", mICTransfer.buildXML());
	}

	@Override
	protected ResponseResult parse(InputStream stream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			InventoryControlTransferHandler handler = new InventoryControlTransferHandler();
			xr.setContentHandler(handler);
			InputSource source = new InputSource(stream);
			xr.parse(source);

			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// The id is copied whatever error code the reply carries, and only a thrown exception
			// skips it.
			mTransferId = handler.getTransferId();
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
		return "inventorycontrol/transfer";
	}

}
