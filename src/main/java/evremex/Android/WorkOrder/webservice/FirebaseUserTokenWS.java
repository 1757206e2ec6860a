/*
 * Sends a Firebase user token to the workorders/firebaseusertoken endpoint and reports through
 * getSuccess whether the reply carried the Ok error code.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.handler.FirebaseUserTokenHandler;

public class FirebaseUserTokenWS extends BaseWebServiceClass {
	
	public boolean getSuccess() { return isSuccess; }
	
	private String mToken;	
	/**
	 * False until a parse sees the Ok code. A parse that fails before that check leaves it as it
	 * was.
	 */
	private boolean isSuccess;

	public FirebaseUserTokenWS(Context context, String token) {
		super(context);
		this.mToken = token;
	}
	
	@Override
	protected void setParameters() throws Exception {
		
		_params.put("requestType", RequestTypeEnum.FirebaseUserToken.toString());
		_params.put("Token", mToken);
	}

	@Override
	protected ResponseResult parse(InputStream stream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			FirebaseUserTokenHandler handler = new FirebaseUserTokenHandler();
			xr.setContentHandler(handler);
			InputSource source = new InputSource(stream);
			xr.parse(source);

			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			// A non-Ok code is rethrown into the catch below, so it ends as ApplicationError with
			// the server's message. For example, a reply with code 5 and text x returns (100, x),
			// and getSuccess returns false.
			if(_errCode != ResponseErrorCodeEnum.Ok.index()) {
				isSuccess = false;
				throw new Exception(_errMsg);
			}
			isSuccess = true;
		}
		catch (Exception ex) {
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		
		return new ResponseResult(_errCode, _errMsg);
	}

	@Override
	protected String webAPI()
	{
		return "workorders/firebaseusertoken";
	}

}
