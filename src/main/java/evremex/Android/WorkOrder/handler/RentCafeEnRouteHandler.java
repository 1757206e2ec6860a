package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads only ErrorCode and ErrorMessage from the response; all other elements are ignored.
 */
public class RentCafeEnRouteHandler extends DefaultHandler {
	// variables used by the parser
	boolean 		mIsBuffering;
	StringBuffer 	mBuffer;
	
	// Values parsed from the XML stream
	protected int 		mErrorCode;
	protected String 	mErrorMessage;
	
	public RentCafeEnRouteHandler() {
	}
	
	/**
	 * Stays 0 when no ErrorCode element was seen.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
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
			// A new buffer per element. characters writes to it only while mIsBuffering is true,
			// so it is never touched before this tag.
			mBuffer = new StringBuffer();
			
			mIsBuffering = true;
		}
		else if (localName.equals("ErrorMessage")){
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
			// Trimmed first, so whitespace around the number is accepted; an empty element throws.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if (localName.equals("ErrorMessage")){			
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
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
