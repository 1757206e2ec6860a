/*
 * Reads an error code and an error message from a SAX response stream and exposes them through two
 * getters.
 */
package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FirebaseUserTokenHandler extends DefaultHandler {
	/* xml parsing variables */
	private StringBuffer mBuffer = new StringBuffer();

	private boolean mIsBuffering = false;

	private int mErrorCode;
	private String mErrorMessage;

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Every start tag, listed or not, clears the buffer and turns buffering on. So at a
		// closing ErrorCode or ErrorMessage, the buffer holds only the text read since the latest
		// start tag.
		if(localName.equals("ErrorCode")) {
			/* if <ErrorCode>, then get data */
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if(localName.equals("ErrorMessage")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("ErrorCode")) {
			mIsBuffering = false;
			// Surrounding whitespace is trimmed, so " 0 " gives 0, and empty text throws
			// NumberFormatException. If the element never appears, the code stays 0.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if(localName.equals("ErrorMessage")) {
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
		}
	}
	
	// overrides DefaultHandler
	@Override
	public void characters(char[] ch, int start, int length) {
		if(mIsBuffering) {
			mBuffer.append(ch, start, length);
		}
	}
}
