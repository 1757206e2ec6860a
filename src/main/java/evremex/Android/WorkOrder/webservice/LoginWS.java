package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

/**
 * Class used when calling the web service requestType = Login
 */
public class LoginWS extends BaseWebServiceClass {

	/**
	 * Dummy constructor needed to call root class.
	 * @param c
	 */
	public LoginWS(Context c) { super(c); }

	/**
	 * Constructor.
	 * @param c             - Context
	 * @param wsurl
	 * @param dbName        - Database name
	 * @param userName		- User Name
	 * @param passKey       - Password
	 * @param company       - Company
	 * @param building      - Building
	 * @param unit          - unit
	 * @param person        - person
	 */
	public LoginWS(Context c, String wsurl, String dbName, String userName,
			String passKey, String company, String building, String unit,
			String person) {
		super(c, wsurl, dbName, userName, passKey, company, building, unit, person);
	}

	/**
	 * Sync interval returned by the web service
	 */
	private String _autoSyncInterval = "0";
	/**
	 * Kept as text; stays "0" when the response has no AutoSyncInterval element.
	 */
	public String getAutoSyncInterval() { return _autoSyncInterval; }

	/**
	 * Class member variable denoting whether the server base64 encodes its messages (vs plain text messages)
	 */
	private boolean _updatesInBase64 = false;

	/**
	 * Accessor returning if the server returns base64 messages as opposed to plain text messages
	 * @return
	 */
	public boolean checkIfServerUpdatesInBase64() { return _updatesInBase64; }

	/**
	 * String denoting the user name of the current user
	 */
	private String mUserName = "";

	/**
	 * Accessor method for the user name of the current user
	 * @return mUserName
	 */
	public String getUserName() { return mUserName; }

	private String mDBName = "";

	/**
	 * Accessor method for the DB name of the current user
	 * @return mDBName
	 */
	public String getDBName() { return mDBName; }
	
	private static final boolean UPDATES_XML = true;			// Defines whether updates should be in XML
	private static final boolean UPDATES_BASE64 = true;		// Defines whether updates should be Base64 encoded

	private static final String AUTO_SYNC_INTERVAL_NODE = "AutoSyncInterval";
	private static final String DB_NAME_NODE = "DBName";
	private static final String REQUIRES_BASE64_NODE = "Base64Updates";
	private static final String USER_NAME_NODE = "UserName";
	
	@Override
	protected void setParameters() throws Exception {
		_params.put("requestType", RequestTypeEnum.Login.toString());
		// Both constants are true, so every login sends XMLUpdates=true and Base64Updates=true.
		// Base64Updates is only ever sent together with XMLUpdates.
		if (UPDATES_XML) {
			_params.put("XMLUpdates", String.valueOf(UPDATES_XML));
			if (UPDATES_BASE64) {
				_params.put("Base64Updates", String.valueOf(UPDATES_BASE64));
			}
		}
	}
	
	@Override
	protected ResponseResult parse(InputStream istream) {
		try {
			// All listeners must be attached before Xml.parse runs; each fires when its element's
			// closing tag is read.
			RootElement root = this.getBaseRootElement();
			
			Element syncinterval = root.getChild(AUTO_SYNC_INTERVAL_NODE);
			syncinterval.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					_autoSyncInterval = body;
				}
			});
			Element requires_base64 = root.getChild(REQUIRES_BASE64_NODE);
			requires_base64.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// Only "true" in any letter case sets the flag; values such as "1" or "yes"
					// leave it false.
					_updatesInBase64 = body != null && body.equalsIgnoreCase("true") ? true : false;
				}
			});

			Element username = root.getChild(USER_NAME_NODE);
			username.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// Without a UserName element this stays the empty string.
					mUserName = body;
				}
			});

			Element dbname = root.getChild(DB_NAME_NODE);
			dbname.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mDBName = body;
				}
			});
			// The stream is decoded as UTF-8.
			Xml.parse(istream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			// This stores toString(), so the message carries the exception class name as well as
			// its text.
			_errMsg = e.toString();
		}
		return new ResponseResult(_errCode, _errMsg);
	}
	
	@Override
	protected String webAPI() { return "login"; }
}
