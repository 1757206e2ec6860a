package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads ErrorCode and ErrorMessage from the post response.
 */
public class WorkOrderCustomTableDataPostHandler extends DefaultHandler {
	// variables used by the parser
	private boolean 		mIsBuffering = false;
	private StringBuffer 	mBuffer = new StringBuffer();
	
	// Values parsed from the XML stream
	private int				mErrorCode;
	private String			mErrorMessage;
	
	public WorkOrderCustomTableDataPostHandler() {
	}
	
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
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("ErrorMessage")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else {
			// Every other start tag also clears and buffers. ErrorCode therefore holds only its
			// own text when it has no child elements.
			mBuffer.setLength(0);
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
			// Trimmed first, so " 0 " parses as 0; empty text throws NumberFormatException.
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
