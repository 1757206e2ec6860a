/*
 * Asks the Google Distance Matrix service for the travel distance and duration between every
 * origin and every destination, and turns the XML reply into a DistanceMatrix keyed by
 * origin/destination pair. The base class drives the request: setParameters turns both point lists
 * into pipe-separated query values, and parse feeds the response stream to the nested SAX handler.
 * The handler counts row and element tags to map each cell back to the point lists passed in. The
 * cell order of the reply must therefore match those lists. The matrix is kept only when the
 * top-level status is OK.
 */
package evremex.Android.WorkOrder.webservice;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.DistanceMatrix;
import evremex.Android.WorkOrder.data.DistanceMatrixItem;

public class DistanceMatrixWS extends GoogleBaseWebServiceClass {
	/**
	 * Filled only by a parse whose top-level status is OK. It stays null before that, and a failed
	 * reply leaves its previous value in place.
	 */
	private DistanceMatrix mDistanceMatrix;
	private ArrayList<LatLng> mOrigins;
	private ArrayList<LatLng> mDestinations;

	public DistanceMatrixWS(ArrayList<LatLng> origins, ArrayList<LatLng> destinations) {
		mURL = "https://maps.googleapis.com/maps/api/distancematrix/xml";

		mOrigins = origins;
		mDestinations = destinations;
	}

	@Override
	protected String setParameters() throws Exception {
		mParams.put("origins", getFormattedParameters(mOrigins));
		mParams.put("destinations", getFormattedParameters(mDestinations));
		mParams.put("sensor", "false");
		return super.setParameters();
	}

	/**
	 * Joins the points as lat,lng pairs separated by a pipe that is already URL-encoded, because
	 * the base class appends values to the query without encoding them. Locale.US keeps a dot as
	 * the decimal separator, and %f gives six decimals, so (1.5, -2.25) and (3, 4) become
	 * 1.500000,-2.250000%7C3.000000,4.000000. The list must hold at least one point, or get(0)
	 * throws.
	 */
	private String getFormattedParameters(ArrayList<LatLng> points) throws Exception {
		StringBuilder builder = new StringBuilder();
		
		builder.append(String.format(Locale.US, "%f,%f", points.get(0).latitude, points.get(0).longitude));
		for (int x = 1; x < points.size(); x++) {
			builder.append(URLEncoder.encode("|", "UTF-8"));
			builder.append(String.format(Locale.US, "%f,%f", points.get(x).latitude, points.get(x).longitude));
		}
		
		return builder.toString();
	}
	
	@Override
	protected ResponseResult parse(InputStream stream) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		ResponseHandler handler = new ResponseHandler(mOrigins, mDestinations);
		xr.setContentHandler(handler);
		InputSource source = new InputSource(stream);
		xr.parse(source);
		
		// A non-OK reply returns ApplicationError with text such as REQUEST_DENIED -
		// <error_message>. If the reply had no error_message, the text ends in null.
		if (handler.getResponseStatus() != Status.OK)
			return new ResponseResult(ResponseErrorCodeEnum.ApplicationError.index(), handler.getResponseStatus().toString() + " - " + handler.getResponseMessage());

		mDistanceMatrix = handler.getDistanceMatrix();
		
		return new ResponseResult(ResponseErrorCodeEnum.Ok.index(), "");
	}

	public DistanceMatrix getDistanceMatrix() {
		return mDistanceMatrix;
	}

	/**
	 * Rebuilds the grid while the reply streams in. mRow and mColumn start at -1 and step up on
	 * each row and element tag. The third element of the second row therefore becomes the cell
	 * (origins[1], destinations[2]).
	 */
	private static class ResponseHandler extends DefaultHandler {
		public enum ElementType {Duration, Distance, None};
		
		private int mRow;
		private int mColumn;
		private DistanceMatrix mData = new DistanceMatrix();
		private DistanceMatrixItem mCurrentItem;
		/**
		 * Text is collected only between the start and end of status, error_message, address and
		 * value tags, and every other text node is dropped.
		 */
		private boolean mIsBuffering;
		private StringBuffer mBuffer = new StringBuffer();
		
		private ArrayList<String> mOriginAddresses = new ArrayList<String>();
		private ArrayList<String> mDestinationAddresses = new ArrayList<String>();
		private Status mResponseStatus;
		private String mResponseMessage;
		/**
		 * True only between the start and end of an element, which tells a cell status apart from
		 * the top-level response status.
		 */
		private boolean mIsElementStatus = false;
		/**
		 * Set by the last duration or distance tag and never reset, so it decides which field a
		 * following value tag fills.
		 */
		private ElementType mType = ElementType.None;
		private ArrayList<LatLng> mOrigins;
		private ArrayList<LatLng> mDestinations;

		
		public ResponseHandler(ArrayList<LatLng> origins, ArrayList<LatLng> destinations) throws IOException {
			mOrigins = origins;
			mDestinations = destinations;
			mData.setDistanceMatrix(new Hashtable<Pair<LatLng, LatLng>, DistanceMatrixItem>(mOrigins.size() * mDestinations.size()));
			mRow = -1;
		}
		
		public Status getResponseStatus() {
			return mResponseStatus;
		}

		public String getResponseMessage() {
			return mResponseMessage;
		}
		
		public DistanceMatrix getDistanceMatrix() {
			return mData;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
			if (localName.equals("status")) {
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
			else if (localName.equals("error_message")) {
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
			else if (localName.equals("origin_address")) {
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
			else if (localName.equals("destination_address")) {
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
			else if (localName.equals("row")) {
				mRow++;
				mColumn = -1;
			}
			else if (localName.equals("element")) {
				mColumn++;
				mIsElementStatus = true;
				mCurrentItem = new DistanceMatrixItem();
			}
			else if (localName.equals("duration")) {
				mType = ElementType.Duration;
			}
			else if (localName.equals("distance")) {
				mType = ElementType.Distance;
			}
			else if (localName.equals("value")) {
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if (localName.equals("status")) {
				// Status text goes through valueOf, so a status name missing from the matching
				// enum throws IllegalArgumentException and ends the parse.
				if (mIsElementStatus)
					mCurrentItem.setStatus(DistanceMatrixItem.Status.valueOf(mBuffer.toString()));
				else
					mResponseStatus = Status.valueOf(mBuffer.toString());
				mIsBuffering = false;
			}
			else if (localName.equals("error_message")) {
				mResponseMessage = mBuffer.toString();
				mIsBuffering = false;
			}
			else if (localName.equals("origin_address")) {
				mOriginAddresses.add(mBuffer.toString());
				mIsBuffering = false;
			}
			else if (localName.equals("destination_address")) {
				mDestinationAddresses.add(mBuffer.toString());
				mIsBuffering = false;
			}
			else if (localName.equals("element")) {
				mIsElementStatus = false;
				
				// Pair and LatLng compare by value, so repeated coordinates in the input lists
				// produce the same key. When that happens, the later cell overwrites the fields of
				// the stored item instead of putting in a new object.
				Pair<LatLng, LatLng> key = new Pair<LatLng, LatLng>(mOrigins.get(mRow), mDestinations.get(mColumn));
				if (mData.getDistanceMatrix().containsKey(key))
				{
					mData.getDistanceMatrix().get(key).setStatus(mCurrentItem.getStatus());
					mData.getDistanceMatrix().get(key).setDistance(mCurrentItem.getDistance());
					mData.getDistanceMatrix().get(key).setDuration(mCurrentItem.getDuration());
				}
				else
					mData.getDistanceMatrix().put(key, mCurrentItem);
			}
			else if (localName.equals("value")) {
				switch (mType) {
				case Duration:
					// Values are read as plain numbers with Double.parseDouble, so non-numeric
					// text throws NumberFormatException.
					mCurrentItem.setDuration(Double.parseDouble(mBuffer.toString()));
					break;
				case Distance:
					mCurrentItem.setDistance(Double.parseDouble(mBuffer.toString()));
					break;
				case None:
				default:
					break;
				}
			}
			else if (localName.equals("DistanceMatrixResponse")) {
				// The timestamp is set at the close of the root element, and only for an OK
				// response.
				if (mResponseStatus == Status.OK)
					mData.setTimestamp(Calendar.getInstance().getTimeInMillis());
			}
		}
		
		@Override
		public void characters(char ch[], int start, int length) {
			// SAX may split one text node across several calls, so each chunk is appended rather
			// than assigned.
			if (mIsBuffering)
				mBuffer.append(ch, start, length);
		}
	}
	
	public enum Status { 
		OK,
		INVALID_REQUEST,
		MAX_ELEMENTS_EXCEEDED,
		OVER_QUERY_LIMIT,
		REQUEST_DENIED,
		UNKNOWN_ERROR;

	}
}
