/*
 * Collects an error code, error message and record id from a SAX response. Each of these three
 * start tags swaps in a fresh buffer and turns buffering on, and the matching end tag parses the
 * trimmed text.
 */
package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ItemTypeAddHandler extends DefaultHandler {
	StringBuffer mBuffer;
	
	/**
	 * Never switched off once set, so text after a closing tag lands in the old buffer. Values
	 * already parsed are unaffected, because the next tracked start tag replaces the buffer.
	 */
	boolean mIsBuffering;
	protected int mErrorCode;
	protected String mErrorMessage;
	private long mRecordId;
	    
    public int getErrorCode() {
    	return mErrorCode;
    }
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public long getRecordId() {
    	return mRecordId;
    }
    
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(localName.equals("ErrorCode")) {
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else if(localName.equals("ErrorMessage")) {
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
		else if(localName.equals("RecordId")) {
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("ErrorCode")) {
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if(localName.equals("ErrorMessage")) {
			mErrorMessage = mBuffer.toString().trim();
		}
		else if(localName.equals("RecordId")) {
			// Example: " 17 " trims to 17; empty text throws NumberFormatException.
			mRecordId = Long.parseLong(mBuffer.toString().trim());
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
