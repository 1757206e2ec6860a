/*
 * Reads an error code, an error message, an item type and a repeated list of tracking ids from a
 * SAX response. One buffer is reused for all of them. Each tracked start tag empties the buffer
 * and turns buffering on. The matching end tag turns buffering off and stores the trimmed text,
 * appending it to the list for each TrackingId.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ItemTypeGetTrackingIdsHandler extends DefaultHandler {
	StringBuffer mBuffer = new StringBuffer();
	
	boolean mIsBuffering;
	protected int mErrorCode;
	protected String mErrorMessage;
	private String mItemType;
	/**
	 * Keeps ids in document order, duplicates and empty strings included. The getter hands out
	 * this same list, so changes made by a caller show up here.
	 */
	private ArrayList<String> mTrackingIds = new ArrayList<String>();
	    
    public int getErrorCode() {
    	return mErrorCode;
    }
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public String getItemType() {
    	return mItemType;
    }
    
    public ArrayList<String> getTrackingIds() {
    	return mTrackingIds;
    }
    
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("ErrorCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("ErrorMessage")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("ItemType")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(localName.equals("TrackingId")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("ErrorCode")) {
			mIsBuffering = false;
			// An empty or non-numeric code throws NumberFormatException.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if(localName.equals("ErrorMessage")) {
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
		}
		else if(localName.equals("ItemType")) {
			mIsBuffering = false;
			mItemType = mBuffer.toString().trim();
		}
		else if(localName.equals("TrackingId")) {
			mIsBuffering = false;
			// Example: <TrackingId> A1 </TrackingId> followed by <TrackingId>A1</TrackingId>
			// leaves two "A1" entries.
			mTrackingIds.add(mBuffer.toString().trim());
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
