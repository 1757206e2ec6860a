/*
 * Reports one location to the gps endpoint of the server as a small XML document. The constructors
 * copy latitude, longitude and altitude. setParameters builds the XML and Base64-encodes it when
 * the Base64Updates preference is on. parse runs the reply through the base class root element and
 * returns the resulting _errCode and _errMsg.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.location.Location;
import android.sax.RootElement;
import android.util.Base64;
import android.util.Xml;

import java.io.InputStream;

import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;

public class GPSLocationWS extends BaseWebServiceClass {
	private double mLatitude;
	private double mLongitude;
	private double mAltitude;
	/**
	 * Zero means no asset, and only a positive id adds an AssetId tag to the XML.
	 */
	private long mAssetId;
	
	private static  String LocationType_GPS = "0";

	public GPSLocationWS(Context context, Location location) {
		super(context);
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mAltitude = location.getAltitude();
		mAssetId = 0;
	}
	
	public GPSLocationWS(Context context, double latitude, double longitude, double altitude) {
		super(context);
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mAssetId = 0;
	}
	
	public void setAssetServerId(long assetId) {
		mAssetId = assetId;
	}
	
	@Override
	protected void setParameters() throws Exception {
		
		_params.put("requestType", RequestTypeEnum.GPSLocation.toString());
		SecurePreferences pref = new SecurePreferences(mContext);
		// getBytes uses the platform default charset before encoding. With the preference off, the
		// XML is sent as text.
		if (pref.getBoolean("Base64Updates", false))
			_params.put("XmlString", Base64.encodeToString(getLocations().getBytes(), Base64.DEFAULT));
		else
			_params.put("XmlString", getLocations());
	}

	@Override
	protected ResponseResult parse(InputStream stream) {
		try {
			RootElement root = getBaseRootElement();
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			// Check for Error Code
			if (_errCode != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
			}
			else {
			}
		}
		catch (Exception ex) {
			_errCode = BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = ex.getMessage();
		}
		
		return new ResponseResult(_errCode, _errMsg);
	}
	
	private String getLocations() throws Exception{
		try {
			StringBuffer xml = new StringBuffer();

			xml.append(Common.XML_HEADER);
			xml.append("<Locations>");
	
			xml.append(getGPSLocation());
	
			xml.append("</Locations>");
			return xml.toString();
		} catch (Exception ex) {
			// Rewraps any failure so that its message is the class name and message of the
			// original exception.
			throw new Exception(ex.toString()); 
		}
	}
	
	private String getGPSLocation() {
		StringBuffer xml = new StringBuffer();
		
		// The timestamp is taken when the XML is built, which happens when parameters are set, not
		// when the location was captured.
		String formattedDate = Common.getGMTDate();
		
		xml.append("<Location>");
		// Doubles are concatenated through Double.toString, which ignores locale. So 45.5 is
		// written as 45.5, and very small values may use exponent form, such as 1.0E-4.
		xml.append("<Latitude>" + mLatitude + "</Latitude>");
		xml.append("<Longitude>" + mLongitude + "</Longitude>");
		xml.append("<Altitude>" + mAltitude + "</Altitude>");
		if (mAssetId > 0)
			xml.append("<AssetId>" + mAssetId + "</AssetId>");
		xml.append("<Timestamp>" + formattedDate + "</Timestamp>");
		xml.append("<LocationType>" + LocationType_GPS + "</LocationType>");
		xml.append("</Location>");
		
		return xml.toString();
	}

	@Override
	protected String webAPI()
	{
		return "gps";
	}
}
