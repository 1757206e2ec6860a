/*
 * Downloads one attachment and writes it to local storage while the reply is still being parsed.
 * setParameters sends the code, attachment name and record type. The XML reply carries ErrorCode,
 * ErrorMessage, Type and an Attachment element whose text is Base64 data. AttachmentHandler picks
 * a folder from the record type and Type, opens the file when Attachment starts, decodes and
 * writes the text as it arrives, and closes the file when the element ends. parse copies the
 * handler's error fields and file, and on any exception deletes a half-written file.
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

public class WorkOrderAttachmentDLWS extends BaseWebServiceClass
{
	private static final String TYPE = "Type";
    private static final String ATTACHMENT = "Attachment";

    /**
     * Request inputs kept for setParameters and the handler; _file stays null until a parse
     * finishes without an exception.
     */
    private String _code;
	private String _attachment;
	private File _file;
	private String _recordType;

	public File getAttachment()
	{
		return _file;
	}

	public WorkOrderAttachmentDLWS(Context context, String code, String attachment, String recordType) 
	{
		super(context);
		_code = code;
		_attachment = attachment;
		_file = null;
		_recordType = recordType;
	}

	@Override
	protected void setParameters() throws Exception
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderAttachmentDL.toString());	
		_params.put("Code", _code);
		_params.put("Attachment", _attachment);
		_params.put("RecordType", _recordType);
	}

	@Override
	protected ResponseResult parse(InputStream inputstream) 
	{
		AttachmentHandler handler = null;
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			handler = new AttachmentHandler(_code, _recordType);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(inputstream));

			_errCode = handler.getErrorCode();
			_errMsg = handler.getErrorMessage();
			_file = handler.getFile();

		} catch (Exception ex) {
			// Only a file whose stream is still open is deleted, meaning its Attachment element
			// never reached its end tag; a finished file is kept.
			if (handler != null) handler.discardPartialFile();
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();					
			_errMsg = ex.getMessage();  				
		}    

		return new ResponseResult(_errCode, _errMsg);  
	}
	
	public static class AttachmentHandler extends DefaultHandler
	{
		protected int mErrorCode;
		protected String mErrorMessage;
		private File mAttachment ;
		/**
		 * Base64 turns each group of four characters into three bytes, so text is decoded only in
		 * multiples of four.
		 */
		private static final int BASE64_DIV = 4;

        // parser state
        private boolean mIsFile = false;
        /**
         * mIsFile sends characters to the decoder and mIsBuffering collects short text values;
         * both share mBuffer, which each matching start tag clears.
         */
        private boolean mIsBuffering = false;
        private StringBuffer mBuffer = new StringBuffer();

        private String mCode;
        private String mFilename;
        private String mType;
        private String mRecordType;
        private FileOutputStream mOutStream;
        /**
         * Write failures in characters, which cannot throw a checked exception here, are kept
         * until the Attachment end tag rethrows them.
         */
        private IOException mWriteError;

        public int getErrorCode() 
		{
			return mErrorCode;
		}

		public String getErrorMessage() 
		{
			return mErrorMessage;
		}
		
		public File getFile()
		{
			return mAttachment;
		}

		/**
		 * Closes an open output stream and deletes the file behind it; it does nothing once
		 * endElement has closed the stream and set it to null.
		 */
		private void discardPartialFile()
		{
			if (mOutStream != null)
			{
				try { mOutStream.close(); }
				catch (IOException io)
				{
					Log.e("AttachmentHandler", "Error", io);
				}
				mOutStream = null;
				mAttachment.delete();
			}
		}
		
		public AttachmentHandler(String code, String recordType)
		{
			mCode = code;
            mRecordType = recordType;
			mOutStream = null;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
                				 Attributes attributes) throws SAXException 
		{
			if(localName.equals("ErrorCode") || localName.equals("ErrorMessage") || localName.equals(TYPE))
			{
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
			else if(localName.equals(ATTACHMENT))
			{
				mFilename = attributes.getValue("filename");				
				mBuffer.setLength(0);
				String path = "";
				mIsFile = true;
				// For record type "25" the folder depends on the Type value read earlier, so Type
				// must come before Attachment in the reply. A missing Type leaves mType null, so
				// the equals call fails and parse reports ApplicationError. A Type other than
				// Image or Audio leaves path empty.
				if (mRecordType.equals("25"))
                {
                    if (mType.equals("Image"))
                        path = Global.PictureFolderPath(mCode, "Synced");
                    else if (mType.equals("Audio"))
                        path = Global.VoiceFolderPath(mCode, "Synced");

                    File folder = new File(path);
                    if (!folder.exists()) 
                    {
                        if (!folder.mkdirs()) 
                        {
                            throw new SAXException("Failed to create attachment directory for work order");
                        }
                    }
                }
                else if (mRecordType.equals("28"))
                {
                	path = Global.AttachmentFolderPath(mCode);

                    File folder = new File(path);
                    if (!folder.exists()) 
                    {
                        if (!folder.mkdirs()) 
                        {
                            throw new SAXException("Failed to create attachment directory for asset");
                        }
                    }
                }

				mAttachment = new File(path, mFilename);

                try
                {
                    // The canonical parent of the new file must equal the target folder: a name
                    // like "a.jpg" passes, while "sub/a.jpg" or "../a.jpg" resolves elsewhere and
                    // is rejected before any file is opened.
                    File baseFolder = new File(path, "").getCanonicalFile();
                    File parentFolder = mAttachment.getCanonicalFile().getParentFile();
                    if (!baseFolder.equals(parentFolder))
                    {
                        throw new SAXException("Invalid attachment file name");
                    }
                    // false truncates an existing file of the same name instead of appending to
                    // it.
                    mOutStream = new FileOutputStream(mAttachment, false);
                }
                catch (FileNotFoundException e)
                {
                    throw new SAXException(e);
                }
                catch (IOException e)
                {
                    throw new SAXException(e);
                }
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{				
			if (qName.equals("ErrorCode")) 
			{
				mIsBuffering = false;

				// A non-numeric code throws NumberFormatException, which ends the parse and
				// becomes ApplicationError in parse.
				mErrorCode = Integer.parseInt(mBuffer.toString().trim());                			   
			}
			else if (qName.equals("ErrorMessage")) 
			{
				mIsBuffering = false;
				mErrorMessage = mBuffer.toString().trim();
			}
			else if (qName.equals(TYPE))
			{
				// save it for later retrieval
				mType = mBuffer.toString().trim();
			}
			else if (qName.equals(ATTACHMENT)) 
			{
				mIsBuffering = false;
				mIsFile = false;
				// A write failure stored by decodeAndWriteBuffer is raised here, before the
				// leftover characters are decoded.
				if (mWriteError != null) throw new SAXException(mWriteError);
				 // decode the final chunk (multiple of four)
                if (mBuffer.length() > 0)
                {
                    // The remainder of fewer than four characters that decodeAndWriteBuffer held
                    // back is decoded and written last.
                    try { mOutStream.write(Base64.decode(mBuffer.toString(), Base64.DEFAULT)); }
                    catch(IOException io)
                    {
                        Log.e("AttachmentHandler", "Error", io);
                        throw new SAXException(io);
                    }
                }
                try
                {
                    mOutStream.flush();
                }
                catch(Exception ex)
                {
                    Log.e("AttachmentHandler", "Error", ex);
                    throw new SAXException(ex);
                }
                finally
                {
                	if(mOutStream != null)
                	{
                		try { mOutStream.close(); }
                        catch(IOException io)
                        {
                            Log.e("AttachmentHandler", "Error", io);
                            throw new SAXException(io);
                        }
                	}
                }
                // Clearing the stream marks the file complete, so a later discardPartialFile call
                // leaves it in place.
                mOutStream = null;
			}

		}

		@Override
		public void characters(char ch[], int start, int length) 
		{
			if(mIsFile)
			{
				// problem: looks like parser will not necessarily break strings of arrays at multiples of four,
				//          so we won't know beforehand when we reach the end of the individual XML elemented array
				//          for the attachment (on some attachments it works out to be like this, but on others). So
				//          we'll buffer just the inside of these elements till it's multiple of four can be 
				//          decoded and written out.
				mBuffer.append(ch, start, length);
				// The returned buffer may be a new object holding only the leftover characters, so
				// the field must be reassigned.
				mBuffer = decodeAndWriteBuffer(mBuffer);
			}
			else if(mIsBuffering)
			{
				mBuffer.append(ch, start, length);
			}
		}
		
		private StringBuffer decodeAndWriteBuffer(StringBuffer incomingBuffer)
		{
			StringBuffer bytesMayNotBeComplete = null;

            try
            {
                // Example: 10 buffered characters give two groups and a roundEnd of 8. The first 8
                // decode to 6 bytes and are written, and the last 2 are returned in a new buffer
                // to be joined with the next chunk. With 12, all are written and the emptied
                // buffer is returned.
                int multGroupSize = incomingBuffer.length() / BASE64_DIV;
                // problem: looks like parser will not necessarily break strings of arrays at multiples of four,
                //          so we won't know beforehand when we reach the end of the individual XML elemented array
                //          for the attachment (on some attachments it might work out to be like this, but on others it
                //          won't), so we'll buffer just the inside of these elements till it's multiple of four can be
                //          decoded and written out.
                int roundEnd = BASE64_DIV * multGroupSize;
                if (incomingBuffer.length() % BASE64_DIV > 0)
                {
                    bytesMayNotBeComplete = new StringBuffer();
                    bytesMayNotBeComplete.append(incomingBuffer.substring(roundEnd));
                    incomingBuffer.delete(roundEnd, incomingBuffer.length());
                }

                // With fewer than four characters roundEnd is 0, so an empty string is decoded and
                // nothing is written.
                mOutStream.write(Base64.decode(incomingBuffer.toString(), Base64.DEFAULT));

                if(bytesMayNotBeComplete != null) return bytesMayNotBeComplete;
            }
            catch(IOException io)
            {
                Log.e("AttachmentHandler", "Error", io);
                // After a failed write, the reset below drops the pending characters, leftover
                // included; the stored error surfaces at the Attachment end tag.
                mWriteError = io;
            }

            incomingBuffer.setLength(0);
			return incomingBuffer;
		}
	}

	@Override
	protected String webAPI()
	{
		return "workorders/attachment/get";
	}
}
