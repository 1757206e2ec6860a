/*
 * Reads a call-record response over SAX: the ErrorCode and ErrorMessage texts are stored trimmed,
 * and the Call element's text is Base64-decoded into the raw bytes returned by getCallData.
 */
package evremex.Android.WorkOrder.handler;

import android.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallCenterGetCallHandler extends DefaultHandler {
  
  // Variables
  protected int mErrorCode;
  protected String mErrorMessage;
  private byte[] mCallData;
  
  // Utility Variables
  StringBuffer mBuffer;
  boolean mIsBuffering;
  
  public int getErrorCode() { return mErrorCode; }
  
  public String getErrorMessage() { return mErrorMessage; }
  
  /**
   * Null until a Call element has closed.
   */
  public byte[] getCallData() { return mCallData; }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    
    if (localName.equals("ErrorCode")) {
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    } else if (localName.equals("ErrorMessage")) {
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    } else if (localName.equals("Call")) {
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    
    if (localName.equals("ErrorCode")) {
      mIsBuffering = false;
      mErrorCode = Integer.parseInt(mBuffer.toString().trim());
    } else if (localName.equals("ErrorMessage")) {
      mIsBuffering = false;
      mErrorMessage = mBuffer.toString().trim();
    } else if (localName.equals("Call")) {
      mIsBuffering = false;
      // Decodes the whole collected text at once, since it may arrive across several characters
      // calls; Android's Base64.decode throws IllegalArgumentException on malformed input.
      mCallData = Base64.decode(mBuffer.toString(), Base64.DEFAULT);
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length) {
    if (mIsBuffering) {
      mBuffer.append(ch, start, length);
    }
  }

}
