/*
 * Collects an error code, error message and transfer id from a SAX response. Each is read from its
 * own element's text into a fresh buffer. The getters return 0 or null when an element never
 * appears.
 */
package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InventoryControlTransferHandler extends DefaultHandler {
	/**
	 * Stays null until the first tracked start tag; characters only touches it while buffering is
	 * on, which also starts out false.
	 */
	StringBuffer mBuffer;
	
	boolean mIsBuffering;
	protected int mErrorCode;
	protected String mErrorMessage;
	protected long mTransferId;
	    
    public int getErrorCode() {
    	return mErrorCode;
    }
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public long getTransferId() {
    	return mTransferId;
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
		else if(localName.equals("TransferId")) {
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("ErrorCode")) {
			mIsBuffering = false;
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if(localName.equals("ErrorMessage")) {
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
		}
		else if(localName.equals("TransferId")) {
			mIsBuffering = false;
			// The text is trimmed first, so " 42 " gives 42; non-numeric or empty text throws
			// NumberFormatException.
			mTransferId = Long.parseLong(mBuffer.toString().trim());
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
