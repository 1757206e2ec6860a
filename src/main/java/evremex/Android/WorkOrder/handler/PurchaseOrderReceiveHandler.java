package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads ErrorCode, ErrorMessage and ReceiveId from a purchase order receive response and ignores
 * every other element.
 */
public class PurchaseOrderReceiveHandler extends DefaultHandler {
	// variables used by the parser
	boolean 		mIsBuffering;
	StringBuffer 	mBuffer;
	
	// Values parsed from the XML stream
	protected int 		mErrorCode;
	protected String 	mErrorMessage;
	protected long		mRecordId;
		
	public PurchaseOrderReceiveHandler() {
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Stays 0 when the response has no ReceiveId element.
	 */
	public long getReceiveId() {
		return mRecordId;
	}
	
    /**
     * Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">
     */
    @Override
 	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (localName.equals("ErrorCode")){
			// A new buffer per element. mBuffer is null until the first of these tags, and
			// characters only touches it while mIsBuffering is true.
			mBuffer = new StringBuffer();
			
			mIsBuffering = true;
		}
		else if (localName.equals("ErrorMessage")){
			mBuffer = new StringBuffer();
			
			mIsBuffering = true;
		}
		else if (localName.equals("ReceiveId")){
			mBuffer = new StringBuffer();
			
			mIsBuffering = true;
		}
	}
	
	/**
	* Gets be called on closing tags like:
	* </tag>
	*/
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("ErrorCode")){			
			mIsBuffering = false;
			// Trimmed before parsing, so " 12 " gives 12. Empty text still throws
			// NumberFormatException.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if (localName.equals("ErrorMessage")){			
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
		}
		else if (localName.equals("ReceiveId")){			
			mIsBuffering = false;
			mRecordId = Long.parseLong(mBuffer.toString().trim());
		}
	}
	
	/**
	* Gets be called on the following structure:
	* <tag>characters</tag>
	*/
	@Override
	public void characters(char[] buffer, int start, int length) {
		
		if(mIsBuffering)
			mBuffer.append(buffer, start, length);
	}
}
