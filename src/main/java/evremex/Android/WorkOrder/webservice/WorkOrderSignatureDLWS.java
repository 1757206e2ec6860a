/*
 * Downloads one work order signature. setParameters sends the work order code and the signature
 * id. parse then runs a SAX pass over the reply with SignatureHandler, which buffers the ErrorCode
 * and ErrorMessage text and streams the Base64 text of the Signature element into a file in the
 * work order's Synced signature folder. Bytes are decoded and written as the characters arrive, so
 * the whole image is never held in memory. If the parse throws, the partly written file is closed
 * and deleted, and the result is an application error.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.Global;

//************************************************************************************************
// public class WorkOrderSignatureDLWS
//************************************************************************************************
public class WorkOrderSignatureDLWS extends BaseWebServiceClass 
{
	//constants
	private static final String SIGNATURE = "Signature";
	
	//private members
	private String _woCode;
	private String _sigId;
	private String _filename = "";
	/**
	 * Null until a parse finishes without an exception. It then takes the handler's file, which is
	 * still null if the reply had no Signature element.
	 */
	private File _signature;
	
	//public methods
	public File getSignature() { return _signature; }

	public WorkOrderSignatureDLWS(Context context, String wOCode, String sigId, String fileid) //constructor
	{
		super(context);
		_woCode = wOCode;
		_sigId = sigId;
		// The name the signature is saved under, inside the work order's Synced signature folder.
		_filename = fileid;
		_signature = null;
	}
	
	//protected methods
	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderSignatureDL.toString());
		_params.put("WOCode", _woCode);
		_params.put(SIGNATURE, _sigId);
	}

	// Parses the ErrorCode and ErrorMessage and streams the signature into a file, volume may be big
	@Override
	protected ResponseResult parse(InputStream response) 
	{
		SignatureHandler handler = null;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// A new handler is created for each parse, so no buffered text or decode state carries
			// over between calls.
			handler = new SignatureHandler(_woCode, _filename); 
			xr.setContentHandler(handler);
			
			InputSource is = new InputSource(response);
			xr.parse(is);
			
			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			_signature = handler.getFile();
		}
		catch (Exception e)
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.getMessage();
			// The stream may still be open if the exception came from inside the Signature
			// element. Closing it first releases the file, and the delete then removes the partial
			// image from the Synced folder.
			if (handler != null && handler.mOutStream != null)
			{
				try { handler.mOutStream.close(); } catch (IOException ignored) { }
			}
			if (handler != null && handler.mSignature != null) handler.mSignature.delete();
		}
		
		return new ResponseResult(_errCode, _errMsg);
	}
	
	@Override
	protected String webAPI() 
	{
		return "workorders/signature/get";
	}
	
	//************************************************************************************************
	// public static class SignatureHandler extends DefaultHandler
	//************************************************************************************************
	public static class SignatureHandler extends DefaultHandler //inner class extending DefaultHandler
	{
		//members
		protected int mErrorCode;
		protected String mErrorMessage;
		private File mSignature;
		private FileOutputStream mOutStream;
		private boolean mIsFile = false;		
		private boolean mIsBuffering = false;
		/**
		 * Holds a write failure from characters(), whose override declares no checked exceptions.
		 * endElement rethrows it when the Signature element closes.
		 */
		private IOException mWriteError = null;
		
		private String mWOCode;
		private String mFilename;
		/**
		 * Shared by all three kinds of text. Each start tag that buffers clears it, so only the
		 * current element's text is kept.
		 */
		private StringBuffer mBuffer = new StringBuffer();       // used for error code, message and base64 file data
		
		//methods
		public int getErrorCode() { return mErrorCode; }
		public String getErrorMessage() { return mErrorMessage; } 
		public File getFile() { return mSignature; }
		
		public SignatureHandler(String wOCode, String filename) // bind WO code to the handler
		{
			mWOCode = wOCode;
			mFilename = filename;
			mOutStream = null;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException 
		{
			if (localName.equals("ErrorCode") || localName.equals("ErrorMessage"))
			{
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
			else if (localName.equals(SIGNATURE))
			{
				// The target file is opened at the start tag, before any content arrives. Append
				// is false, so an existing file with the same name is overwritten.
				mIsFile = true;
				mBuffer.setLength(0);
				
				// we save the file in the Synced folder
				String pathAndFile = Global.SignatureFolderPath(mWOCode, "Synced");
				
				File fileFolder = new File(pathAndFile);
				// A failure here becomes a SAXException, which parse reports as an application
				// error. mSignature is not set yet, so nothing is deleted.
				if (!fileFolder.exists() && !fileFolder.mkdirs()) throw new SAXException("Failed to create signature directory for work order");
				
				mSignature = new File(pathAndFile,  mFilename);
				try {
					mOutStream = new FileOutputStream(mSignature, false);
				} catch (FileNotFoundException e) {
					throw new SAXException(e);
				}
			}
		}
		
		/**
		 * Base64 turns every 3 bytes into 4 characters, so only a multiple of 4 characters can be
		 * decoded on its own.
		 */
		private static final int BASE64_DIV = 4;
		
		// decodes the complete base64 blocks and returns the leftover characters
	    private StringBuffer decodeAndWriteBuffer(StringBuffer buffer) {
	    	// Example: 10 buffered characters give nDivisible 2. Characters 8 and 9 move into the
	    	// remainder, the first 8 characters decode to 6 bytes, and the 2-character remainder
	    	// is returned to start the next chunk. With exactly 8 characters nothing is split off:
	    	// all of them are written and the same buffer comes back emptied.
	    	StringBuffer mRemainingBuffer = null;
	    	try {
	    		if (buffer.length() % BASE64_DIV > 0) {
	    			int nDivisible = buffer.length() / BASE64_DIV;
	    			mRemainingBuffer = new StringBuffer();
	    			mRemainingBuffer.append(buffer.substring(BASE64_DIV * nDivisible));
	    			buffer.delete(BASE64_DIV * nDivisible, buffer.length());
	    		}
	    		
	    		byte[] decodedBytes = Base64.decode(buffer.toString(), Base64.DEFAULT);
    			mOutStream.write(decodedBytes);

    			if (mRemainingBuffer != null) {
	    			return mRemainingBuffer;
	    		}
			} catch (IOException e) {
				Log.e("AttachmentHandler", "Error", e);
				// The error is stored for endElement instead of being thrown. Execution then falls
				// through to the clearing below.
				mWriteError = e;
			}
	    		
			buffer.setLength(0);
			return buffer;
		}
		
		@Override
	    public void characters(char ch[], int start, int length) 
	    {
			if (mIsFile) {
				mBuffer.append(ch, start, length);
				// SAX may split the text across any number of calls. Each chunk is therefore
				// appended to the previous leftover, and every complete 4-character group is
				// written at once.
				mBuffer = decodeAndWriteBuffer(mBuffer);
			} else if (mIsBuffering) {
				mBuffer.append(ch, start, length);
			}		
	    }
		
		@Override
	    public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	    {
			if (qName.equals("ErrorCode")) 
			{
				mIsBuffering = false;
				// Text that is not an integer throws NumberFormatException out of the parse, and
				// parse reports it as an application error.
				mErrorCode = Integer.parseInt((mBuffer.toString()).trim());
			}
			else if (qName.equals("ErrorMessage")) 
			{
				mIsBuffering = false;
				mErrorMessage = (mBuffer.toString()).trim();
			}
			else if (qName.equals(SIGNATURE)) {
				mIsFile = false;
				if (mWriteError != null) throw new SAXException(mWriteError);
				// Any characters still buffered are the last leftover that no earlier chunk
				// completed, so they are decoded and written before the flush.
				if (mBuffer.length() > 0) {
					try {
						mOutStream.write(Base64.decode(mBuffer.toString(), Base64.DEFAULT));
					} catch (IOException e) {
						Log.e("SignatureHandler", "Error", e);
						throw new SAXException(e);
					}
				}
				
				try
				{
					mOutStream.flush();
				}
				catch (Exception e)
				{
					Log.e("SignatureHandler", "Error", e);
					throw new SAXException(e);
				}
				finally
				{
					// The stream is closed even when the flush fails, so the file handle is
					// released before parse deletes the file.
					if (mOutStream != null)
					{
						try
						{
							mOutStream.close();
						}
						catch (IOException e)
						{
							Log.e("SignatureHandler", "Error", e);
							throw new SAXException(e);
						}
					}
				}
			}
	    }
	}
}
