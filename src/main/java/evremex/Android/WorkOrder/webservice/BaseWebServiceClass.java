/*
 * Base for the app's web service calls. A subclass names its endpoint, adds its own form fields
 * and parses the reply, while this class builds the URL, fills in login and device fields, sends
 * the POST and maps failures to result codes. The constructor fixes the URL and the common
 * parameters. SendWebServiceRequest then opens the connection, optionally checks the server key
 * against stored pins, calls setParameters, writes _params as a form body and hands a 200 reply to
 * parse. Subclass parsers can start from getBaseRootElement, whose listeners fill the shared error
 * code, message and version read through the getters.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.SyncLog;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public abstract class BaseWebServiceClass {

	private static final String LOG_TAG = BaseWebServiceClass.class.getSimpleName();

	/**
	 * Numeric codes placed in a ResponseResult, read through index(). For example, a failed pin
	 * check yields CertificateError, which is 500.
	 */
	public enum ResponseErrorCodeEnum
	{
		Ok(0),
		LoginError(100),
		ApplicationError(200),
		InvalidWorkOrderInformation(300),
		UpdateError(400),
		CertificateError(500);
		
		private final int index;	
		ResponseErrorCodeEnum(int index) {
	        this.index = index;
	    }
		public int index() { return index; }
	};
	
	public enum OperationTypeEnum
	{
		NoOp,
		Update,
		New,
		Remove,
		Complete,
		UnassignedToAssigned
	}

	public enum RequestTypeEnum
	{
		Login,
		WorkOrderSyncAll,
		WorkOrderSetup,
		WorkOrderImages,
		WorkOrderAttachmentDL,
		WorkOrderImageThumbnail,
		WorkOrderItemTypeUPC,
		GPSLocation,
		WorkOrderSignature,
		WorkOrderSignatureDL,
		WorkOrderAssetList,
		WorkOrderMaintenanceHistory,
		WorkOrderUpdateMeterCount,
		WorkOrderAssetLocations,
		WorkOrderUnitAddress,
		WorkOrderUpdateAsset,
		InventoryControlTransfer,
		PurchaseOrderReceive,
		ItemTypeAddUPC,
		ItemTypeAddNew,
		WorkOrderCheckInOut,
		PhysicalInventoryGetCodes,
		PhysicalInventoryGetDetails,
		PhysicalInventoryUpdateWorkList,
		ItemTypeGetTrackingIds,
		CallCenterGetCall,
		WorkOrderTemplate,
		WorkOrderTenant,
		WorkOrderUserDefined,
		WorkOrderBuildingAddress,
		WorkOrderCustomTableDataFetch,
		WorkOrderCustomTableDataPost,
		RentCafeEnRoute,
		FirebaseUserToken
	}
	
	/**
	 * Outcome returned by every send path: an error code and a message, built either here from
	 * ResponseErrorCodeEnum indexes or by a subclass parse.
	 */
	public static class ResponseResult
	{
		private String errorMsg;
		private int errorCode;
		public ResponseResult(int errCode, String msg)
		{
			errorCode = errCode;
			errorMsg = msg;
		}
		public String getMessage() { return errorMsg; }
		public int getErrCode() { return errorCode; }
	}
	
	protected static final String WO_WS_RESPONSE_NODE = "WorkOrderWebServiceResponse";
	protected static final String ERROR_CODE_NODE = "ErrorCode";
	protected static final String ERROR_MESSAGE_NODE = "ErrorMessage";
	protected static final String WEB_SERVICE_VERSION_NODE = "WebServiceVersion";
	/**
	 * Connect and read timeouts, in milliseconds. The default is 60 s, and the 120 s
	 * UPLOAD_TIMEOUT can be passed to SendWebServiceRequest(int).
	 */
	public static final int TIMEOUT = 60000;
	public static final int UPLOAD_TIMEOUT = 120000;

	protected String _wsURL;
	protected int _errCode;
	protected String _errMsg;
	protected String _errorMessage;
	/**
	 * Form fields for the request body. The constructors fill the login and device entries, and
	 * setParameters adds entries before encoding. Equal keys overwrite, so a subclass can replace
	 * a base field.
	 */
	protected HashMap<String, String> _params = new HashMap<String, String>();
	protected String _webServiceVersion = "";
	protected Context mContext;

	/**
	 * The order matters: mContext must be set before getWSURL and addDeviceParams read preferences
	 * and package info. getWSURL calls the abstract webAPI() while the base constructor is still
	 * running, before subclass field initializers run, so webAPI must not rely on instance fields.
	 */
	public BaseWebServiceClass(Context context) {
		mContext = context;
		_wsURL = getWSURL();
		addLoginParams();
		addDeviceParams();
	}
	
	/**
	 * The explicit login values go into _params instead of the values from Global. serverURL is
	 * used only when cloud mode is off and serverURL is non-empty.
	 */
	public BaseWebServiceClass(Context context, String username, String password, String DBServer, String DBName, String platform, String serverAlias, String credentialName, String serverURL) {
		mContext = context;
		_wsURL = getWSURL(serverURL);
		addLoginParams(username, password, DBServer, DBName, platform, serverAlias, credentialName);
		addDeviceParams();
	}	

	protected abstract String webAPI();
	protected abstract void setParameters() throws Exception;
	protected abstract ResponseResult parse(InputStream response);
	
	public int getErrorCode() {
		return _errCode;
	}
	
	public String getErrorMessage() {
		return _errMsg;
	}

	public String getWebServiceVersion() {
		return _webServiceVersion;
	}
	
	public ResponseResult SendWebServiceRequest() {
		return SendWebServiceRequest(TIMEOUT);
	}

	/**
	 * Failures are caught and returned as an ApplicationError result rather than thrown, after
	 * logging. A connect or read timeout gives the message "Connection timed out", and any other
	 * exception gives its toString text.
	 */
	public ResponseResult SendWebServiceRequest(int timeout) {
		HttpURLConnection urlConnection = null;
		InputStream responseIn = null;
		InputStream errResIn = null;
		try {
			ResponseResult ret = null;
			SecurePreferences pref = new SecurePreferences(mContext);
			urlConnection = (HttpURLConnection)new URL(_wsURL).openConnection();
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size, so the body is streamed without
			// a Content-Length header.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("User-Agent", String.format("YSI.%s+%s+(%s+%s;Android+OS+%s;+%s)",
					mContext.getResources().getString(R.string.app_name),
					Global.VERSION_NAME,
					Build.BRAND,
					Build.MODEL,
					Build.VERSION.RELEASE,
					Locale.getDefault().toString()));
			// In cloud mode, the access token is decrypted from preferences and sent as a bearer
			// token.
			if (pref.getBoolean("UseEvremexCloud", false)) {
				urlConnection.setRequestProperty("Authorization", String.format("Bearer %s", pref.getDecryptedString("AccessToken", "")));
			}

			// The pin check runs only over HTTPS and only while Global.RootCertPKWarned is false.
			// connect() must come first so the server certificate chain is available. On a
			// mismatch the request ends before any body is sent, returning CertificateError.
			if (!Global.RootCertPKWarned && urlConnection instanceof HttpsURLConnection) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore)null);
				X509TrustManager x509tm = null;
				// The first X509TrustManager from the platform default trust store (the null
				// KeyStore) is used to build the verified chain.
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						x509tm = (X509TrustManager)tm;
						break;
					}
				}
				X509TrustManagerExtensions chainChecker = new X509TrustManagerExtensions(x509tm);
				urlConnection.connect();
				if (!validatePinning(chainChecker, (HttpsURLConnection)urlConnection))
					return new ResponseResult(ResponseErrorCodeEnum.CertificateError.index(), "Invalid Certificate");
			}

			// setParameters runs after the pin check and before the body is written, so the
			// entries it adds are included by getPostDataString.
			setParameters();

			OutputStream out = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.write(getPostDataString());
			writer.flush();
			writer.close();
			out.close();

			// In cloud mode, a 403 is read from the error stream and passed to parseJsonError,
			// which by default reports LoginError. In classic mode, a 403 is thrown like any other
			// non-200 status.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				if (pref.getBoolean("UseEvremexCloud", false)) {
					errResIn = urlConnection.getErrorStream();
					ret = parseJsonError(errResIn);
				}
				else {
					throw(new Exception("Server Error: " + urlConnection.getResponseMessage()));
				}
			}
			else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Only a 200 response reaches the subclass parse.
				responseIn = urlConnection.getInputStream();
				if (responseIn == null)
					throw(new Exception("Invalid input stream"));
				ret = parse(responseIn);
			}
			else
				throw(new Exception("Server Error: " + urlConnection.getResponseMessage()));

			return ret;
		} catch (SocketTimeoutException e) {
			ResponseResult rs = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), "Connection timed out");
			LogError(e, urlConnection != null ? urlConnection.getURL().toString() : _wsURL);
			return rs;

		} catch (Exception e) {
			ResponseResult rs = new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), e.toString());
			LogError(e, urlConnection != null ? urlConnection.getURL().toString() : _wsURL);
			e.printStackTrace();
			return rs;
		}
		finally {
			// Streams are closed and the connection is disconnected on every path, including the
			// early CertificateError return.
			try {
				if (responseIn != null) {
					responseIn.close();
				}
				if (errResIn != null) {
					errResIn.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a SyncLog entry with the exception text, the URL and the stack trace, joined one
	 * frame per line. A failure while logging is caught here, so it cannot replace the result
	 * being returned.
	 */
	private void LogError(Exception ex, String URL) {
		//Logging for WebServiceFailed
		try{
			String sTrace = "";
			for(StackTraceElement trace : ex.getStackTrace()){
				sTrace = sTrace + trace + " \n";
			}
			
			SyncLog log = new SyncLog();
			log.setLogType("Request Failed");
			log.setSyncResult(ex.toString());
			log.setURL(URL);
			log.setStackTrace(sTrace);
			log.setLogDate(Calendar.getInstance().getTime());
			log.write(mContext);
		}
		catch(Exception e1){
			e1.getMessage();
		}
	}
	
	private String getWSURL() {
		return getWSURL(null);
	}
	
	private String getWSURL(String serverURL) {
		//Check for Evremex cloud
		SecurePreferences pref = new SecurePreferences(mContext);
		if (pref.getBoolean("UseEvremexCloud", false)) {
			String cloudUrl = pref.getString("Server", "");
			String webshare = pref.getString("Webshare", "");
			String credentialName = pref.getString("CredentialName", "");
			String regionBaseUrl;
	
			if (cloudUrl.startsWith("http://") || cloudUrl.startsWith("https://"))
				regionBaseUrl = String.format(Locale.US, "%s/%s", cloudUrl, webshare);
			else
				regionBaseUrl = String.format(Locale.US, "https://%s/%s", cloudUrl, webshare);
	
			return String.format("%s/api/workorder/mobile/%s?loginalias=%s", regionBaseUrl, webAPI(), credentialName);
		}
	
		//Classic login
		return Common.isEmpty(serverURL) ? Global.WebServiceUrl() : serverURL;
	}

	private void addLoginParams() {
		_params.put("UserName", Global.Username());
		_params.put("Password", Global.Password());
		_params.put("DBServer", Global.DBServer());
		_params.put("DBName", Global.DBName());
		_params.put("Platform", Global.Platform());
		_params.put("serverAlias", Global.Alias());
		_params.put("CredentialName", Global.CredentialName());
	}
	
	private void addLoginParams(String username, String password, String DBServer, String DBName, String platform, String serverAlias, String credentialName) {
		_params.put("UserName", username);
		_params.put("Password", password);
		_params.put("DBServer",DBServer);
		_params.put("DBName", DBName);
		_params.put("Platform", platform);
		_params.put("serverAlias", serverAlias);
		_params.put("CredentialName", credentialName);
	}

	/**
	 * versionCode and versionName come from the package info. If that lookup throws, both fields
	 * fall back to Global.VERSION_NAME.
	 */
	private void addDeviceParams() {
		_params.put("mobilePlatform", "android");
		_params.put("mobilePlatformVersion", String.valueOf(Build.VERSION.SDK_INT));
		_params.put("device", Build.BRAND + " " + Build.MODEL);
		
		_params.put("deviceId", Common.getDeviceId(mContext));

		try {	
			_params.put("clientVersion", String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode));
			_params.put("clientVersionName", String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName));
		} catch (Exception e) {
			_params.put("clientVersion", Global.VERSION_NAME);
			_params.put("clientVersionName", Global.VERSION_NAME);
		}
	}

	/**
	 * Subclasses attach their own child elements to this root before parsing. ErrorCode text goes
	 * through Integer.parseInt, so a non-numeric value throws NumberFormatException from the
	 * listener.
	 */
	protected RootElement getBaseRootElement() {
		RootElement root = new RootElement(WO_WS_RESPONSE_NODE);
		root.getChild(ERROR_CODE_NODE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				_errCode = Integer.parseInt(body);
			}
		});
		root.getChild(ERROR_MESSAGE_NODE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				_errMsg = body;
			}
		});
		root.getChild(WEB_SERVICE_VERSION_NODE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				_webServiceVersion = body;
			}
		});
		return root;
	}

	/**
	 * Encodes _params as a form body of UTF-8 URL-encoded key=value pairs joined by "&"; for
	 * example, key a with value "x y" gives a=x+y. HashMap iteration order is unspecified, so
	 * field order can differ between requests. A null value makes URLEncoder throw, which
	 * SendWebServiceRequest reports as ApplicationError.
	 */
	protected String getPostDataString() throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(Map.Entry<String, String> entry : _params.entrySet()){
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Default handling for a cloud-mode 403: ignores the stream and returns LoginError (100) with
	 * "Invalid Login". Subclasses can override it to read the body.
	 */
	protected ResponseResult parseJsonError(InputStream inError) throws Exception {
		return new ResponseResult(ResponseErrorCodeEnum.LoginError.index(), "Invalid Login");
	}

	/**
	 * Hashes each certificate's public key in the verified chain with SHA-256 and encodes it in
	 * Base64, starting from the first element. digest() resets the MessageDigest, so each pin
	 * covers one key only. If any pin is in the stored set, the first element's pin is added to
	 * the stored set and true is returned. Otherwise that pin is recorded in
	 * Global.RejectedCertPK. Any exception, including a failed chain check, returns false without
	 * recording anything.
	 */
	private boolean validatePinning(X509TrustManagerExtensions chainChecker, HttpsURLConnection urlConnection) {
		try {
			List<X509Certificate> pinnedChain = trustedChain(chainChecker, urlConnection);

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			String leafKey = null;
			for (X509Certificate cert : pinnedChain) {
				byte[] publicKey = cert.getPublicKey().getEncoded();
				digest.update(publicKey, 0, publicKey.length);
				String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

				//Set leaf of main chain to check against
				if (leafKey == null)
					leafKey = pin;

				if (Global.GetCertPKHash(mContext).contains(pin)) {
					//A pin in the chain matched, so add the leaf to our stored pins
					Global.AddCertPK(leafKey);
					return true;
				}
			}
			Global.RejectedCertPK = leafKey;
		}
		catch (Exception e) {
			//continue
		}
		return false;
	}

	/**
	 * Asks the platform for the chain it trusts for this host via checkServerTrusted, with auth
	 * type RSA. A CertificateException is rethrown as an SSLException, which validatePinning
	 * treats as a failed pin.
	 */
	private List<X509Certificate> trustedChain(X509TrustManagerExtensions chainChecker, HttpsURLConnection urlConnection) throws SSLException {
		Certificate[] serverCerts = urlConnection.getServerCertificates();
		X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
		String host = urlConnection.getURL().getHost();
		try {
			return chainChecker.checkServerTrusted(untrustedCerts, "RSA", host);
		} catch (CertificateException e) {
			throw new SSLException(e);
		}
	}
}
