/*
 * Reads only the ErrorCode and ErrorMessage of an asset update reply over SAX; all other elements
 * are ignored.
 */
package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderUpdateAssetHandler extends DefaultHandler {
	StringBuffer mBuffer;
	boolean mIsBuffering;
	protected int mErrorCode;
	protected String mErrorMessage;
	
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public void startElement(String uri, String name, String tag,
			Attributes atts) throws SAXException {
		if (name.equals("ErrorCode")) {
			// A fresh buffer is made for each field and buffering is never switched off, so later
			// text lands in the latest buffer. Each value is fixed when its end tag is read, so
			// that later text does not change it.
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		} else if (name.equals("ErrorMessage")) {
			mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
	}
	
	@Override
	public void endElement(String uri, String name, String tag)
			throws SAXException {
		if (name.equals("ErrorCode")) {
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (name.equals("ErrorMessage")) {
			mErrorMessage = mBuffer.toString().trim();
		}
	}
	
	public void characters(char[] ch, int start, int lenght) {
		if (mIsBuffering) {
			mBuffer.append(ch, start, lenght);
		}
	}
}
