/*
 * Fills the distance matrix passed to the constructor from a SAX stream of point-pair entries.
 * Each Item start tag builds a coordinate-pair key and an empty entry. Its Status, Distance and
 * Duration children fill that entry through one shared text buffer. The Item end tag then stores
 * the entry in the table that the DistanceMatrixData start tag installed.
 */
package evremex.Android.WorkOrder.handler;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.DistanceMatrix;
import evremex.Android.WorkOrder.data.DistanceMatrixItem;

public class DistanceMatrixHandler extends DefaultHandler {

	private DistanceMatrix mData;

	/* xml parsing variables */
	private StringBuffer mBuffer;
	private boolean mIsBuffering;

	private DistanceMatrixItem mItem;
	private Pair<LatLng,LatLng> mKey;

	public DistanceMatrixHandler(DistanceMatrix data) throws IOException {
		mData = data;
		mBuffer = new StringBuffer();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("DistanceMatrixData")) {
			String sizeString = attributes.getValue("size");
			if(sizeString != null) {
				// The size attribute only sets the table's initial capacity; without it the
				// default capacity is used.
				int size = Integer.parseInt(sizeString);
				mData.setDistanceMatrix(new Hashtable<Pair<LatLng,LatLng>,DistanceMatrixItem>(size));
			} else {
				mData.setDistanceMatrix(new Hashtable<Pair<LatLng,LatLng>,DistanceMatrixItem>());				
			}
		}
		else if(localName.equals("Item")) {
			// A missing coordinate attribute makes Double.parseDouble throw. Example: lat1="1.5"
			// lng1="2" lat2="3" lng2="4" gives the key ((1.5, 2.0), (3.0, 4.0)).
			LatLng val1 = new LatLng(Double.parseDouble(attributes.getValue("lat1")), Double.parseDouble(attributes.getValue("lng1")));
			LatLng val2 = new LatLng(Double.parseDouble(attributes.getValue("lat2")), Double.parseDouble(attributes.getValue("lng2")));
			mKey = new Pair<LatLng, LatLng>(val1, val2);
			mItem = new DistanceMatrixItem();
		}
		else if(localName.equals("Status")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("Distance")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("Duration")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("Item")) {
			// A later Item with an equal coordinate pair replaces the earlier entry.
			mData.getDistanceMatrix().put(mKey, mItem);
		}
		else if(localName.equals("Status")) {
			// The text is not trimmed, so it must match an enum constant name exactly or valueOf
			// throws IllegalArgumentException.
			mItem.setStatus(DistanceMatrixItem.Status.valueOf(mBuffer.toString()));
			mIsBuffering = false;
		}
		else if(localName.equals("Distance")) {
			// Not trimmed, here and for Duration, so whitespace around the digits throws
			// NumberFormatException.
			mItem.setDistance(Long.valueOf(mBuffer.toString()));
			mIsBuffering = false;
		}
		else if(localName.equals("Duration")) {
			mItem.setDuration(Long.valueOf(mBuffer.toString()));
			mIsBuffering = false;
		}
	}
	
	// overrides DefaultHandler
	@Override
    public void characters(char[] ch, int start, int length) {
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
}
