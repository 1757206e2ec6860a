package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;

/**
 * Builds one WorkOrderSignature. Tags are matched on qName, so a prefixed name such as
 * "a:Signature" does not match.
 */
public class SignatureHandler extends DefaultHandler {
	// variable used by the parser
	boolean mIsBuffering;
	StringBuffer mBuffer;
	
	// Values parsed from the XML stream
	protected WorkOrderSignature mSigature = null;
	
	public SignatureHandler(){
		
	}
	
	/**
	 * Null when the response had no Signature element.
	 */
	public WorkOrderSignature getSignature(){
		return mSigature;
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
		
		if (qName.equals("Signature")){
			// Each Signature element replaces the previous object, so only the last one is
			// returned.
			mSigature = new WorkOrderSignature();
		}
		
		if (qName.equals("SignerName")){
			mBuffer = new StringBuffer();
			
			mIsBuffering = true;
		}
		if (qName.equals("DateSigned")){
			mBuffer = new StringBuffer();
			
			mIsBuffering = true;
		}
		if (qName.equals("WOID")){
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

		if (qName.equals("SignerName")){	
			mIsBuffering = false;
			
			// SignerName, DateSigned and WOID need a Signature start tag before them, or mSigature
			// is null.
			mSigature.setSignerName(mBuffer.toString());
		}
		if (qName.equals("DateSigned")){	
			mIsBuffering = false;
			
			mSigature.setDateSigned(mBuffer.toString());
		}
		if (qName.equals("WOID")){	
			mIsBuffering = false;
			
			// The work order id is kept as text, unparsed.
			mSigature.setWOId(mBuffer.toString());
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
