/*
 * Keeps the local work order setup file in step with the server. setParameters reads the timestamp
 * and md5sum attributes from the root element of the stored WOSetup.xml and sends them, or sends
 * an empty timestamp when that file is missing or unreadable. parse copies the whole reply to
 * TEMP.xml and reads only its ErrorCode and ErrorMessage. When the code is Ok, parse renames
 * TEMP.xml to WOSetup.xml and marks the setup as updated. Both inner parsers stop early by
 * throwing ForceTerminateSAXException, which their callers catch and ignore.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.Global;

public class WorkOrderSetupWS extends BaseWebServiceClass 
{
	/**
	 * Stays false when the reply is empty or carries an error, so callers can tell whether
	 * WOSetup.xml was replaced.
	 */
	private boolean	_isSetupUpdated;

	public WorkOrderSetupWS(Context context) 
	{
		super(context);
		_isSetupUpdated = false;
	}
	
	public boolean getIsSetupUpdated() { return _isSetupUpdated; }

	@Override
	protected void setParameters() throws Exception 
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderSetup.toString());
		getTimeStampAndMD5SumFromWOSetup();
	}
	@Override
	public ResponseResult SendWebServiceRequest() 
	{
		return SendWebServiceRequest(120000);	// 2 minute timeout
	}
	@Override
	protected ResponseResult parse(InputStream data) 
	{
		OutputStream output;
		// Reset to Ok first, so an empty reply, which skips the validation parse, returns Ok with
		// no update.
		_errCode = ResponseErrorCodeEnum.Ok.index();
		_errMsg = "";
		try 
		{
			File assignedDir = new File(Global.AssignedFolderPath());
			if (!assignedDir.exists())
				if (!assignedDir.mkdirs())
					throw new IOException("Failed to make directory " + assignedDir.getName());
			// The reply goes to a temporary file first, so WOSetup.xml is left untouched until the
			// new content's error code has been checked.
			File assignedFile = new File(assignedDir.getAbsolutePath() + File.separator + "TEMP.xml");
			output = new BufferedOutputStream(new FileOutputStream(assignedFile));
			try
			{
				int b;
				// Copies one byte at a time; the BufferedOutputStream groups these writes before
				// they reach the file.
				b = data.read();
				while (b != -1)
				{
					output.write(b);
					b = data.read();
				}
			}
			finally
			{
				output.close();
			}

			// A zero-length reply is neither parsed nor renamed, and the result stays Ok with
			// _isSetupUpdated false.
			if (assignedFile.length() > 0)
			{
				FileInputStream fin = null;
				try
				{
					fin = new FileInputStream(assignedFile);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// The validation parser throws ForceTerminateSAXException after ErrorMessage
					// to skip the rest of the file, so that exception is ignored here. Other parse
					// failures are rethrown with their toString text and become ApplicationError
					// in the outer catch.
					xr.setContentHandler(new WorkOrderValidateSetupParser());
					xr.parse(new InputSource(fin));
				}
				catch (ForceTerminateSAXException e) {}
				catch (Exception e) { throw new Exception(e.toString()); }
				finally
				{
					if (fin != null) fin.close();
				}

				if (_errCode == ResponseErrorCodeEnum.Ok.index())
				{
					File assignedXML = new File(assignedDir.getAbsolutePath() + File.separator + "WOSetup.xml");
					// If WOSetup.xml does not exist, an empty one is created first, and renameTo
					// then moves TEMP.xml onto that name.
					if (!assignedXML.exists())
						if (!assignedXML.createNewFile())
							throw new IOException("Failed to create file " + assignedXML.getName());
					assignedFile.renameTo(assignedXML);
					_isSetupUpdated = true;
				}
			}
		} 
		catch (Exception e) 
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.toString();
		}
    	return new ResponseResult(_errCode, _errMsg);		
	}
	/**
	 * Adds the stored setup's timestamp and, when present, its md5sum to _params. A missing folder
	 * or file, or any parse error other than the early-stop exception, puts an empty timestamp and
	 * no md5sum.
	 */
	private void getTimeStampAndMD5SumFromWOSetup()
	{
		WorkOrderSetupParser handler = new WorkOrderSetupParser();
		FileInputStream fin = null;
		try 
		{
			File woSetupDir = new File(Global.AssignedFolderPath());
			if (!woSetupDir.exists())
			{
				_params.put("timestamp", "");
				return;
			}
			File woSetupFile = new File(woSetupDir.getAbsolutePath() + File.separator + "WOSetup.xml");
			if (!woSetupFile.exists())
			{
				_params.put("timestamp", "");
				return;
			}
			fin = new FileInputStream(new File(Global.AssignedFolderPath() + File.separator + "WOSetup.xml"));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			// ForceTerminateSAXException is thrown once the root element's attributes have been
			// read, which is the normal way this parse ends.
			xr.parse(new InputSource(fin));
		}
		catch (ForceTerminateSAXException e) {}
		catch (Exception e) 
		{
			e.printStackTrace();
			_params.put("timestamp", "");
			return;
		}
		finally
		{
			if (fin != null)
			{
				try { fin.close(); } catch (IOException e) {}
			}
		}
		// If no element named WorkOrderWebServiceResponse was seen, getTimeStamp returns null and
		// null is put here.
		_params.put("timestamp", handler.getTimeStamp());
		// md5sum is added only when the attribute exists, whereas timestamp is always put.
		if (handler.getMD5Sum() != null) _params.put("md5sum", handler.getMD5Sum());
	}
	@Override
	protected String webAPI() {
		return "setup";
	}

	private class WorkOrderSetupParser extends DefaultHandler
	{
		private String _timeStamp;
		private String _md5sum;

		public String getTimeStamp() { return (_timeStamp); }
		public String getMD5Sum() { return _md5sum; }
		
		public WorkOrderSetupParser()
		{
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				                 Attributes attributes) throws SAXException 
		{

			// Matched by qName, and any other element is passed over, so a file without this
			// element is read to its end.
			if (qName.equals("WorkOrderWebServiceResponse"))
			{
				_timeStamp = attributes.getValue("timestamp");
				_md5sum = attributes.getValue("md5sum");
				// Stops at this element because only its attributes are needed.
				throw new ForceTerminateSAXException();
			}
		}
	}
	private class WorkOrderValidateSetupParser extends DefaultHandler
	{
		boolean _isBuffering;
		StringBuffer _buff;

		public WorkOrderValidateSetupParser()
		{
		}
		@Override
		public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException 
		{
			// _buff is replaced at each start, so the text of ErrorCode and ErrorMessage never
			// runs together.
			if (qName.equals("ErrorCode"))
			{
				_buff = new StringBuffer();
				_isBuffering = true;
			}
			if (qName.equals("ErrorMessage"))
			{
				_buff = new StringBuffer();
				_isBuffering = true;
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			if (localName.equals("ErrorCode"))
			{
				_isBuffering = false;
				// Integer.valueOf does not trim, so whitespace around the code throws
				// NumberFormatException, which parse reports as ApplicationError.
				_errCode = Integer.valueOf(_buff.toString());
			}
			if (localName.equals("ErrorMessage"))
			{
				_isBuffering = false;
				_errMsg = _buff.toString();
				// Parsing stops at the end of ErrorMessage, so the setup data after it is not read
				// here, and ErrorCode must come before ErrorMessage for both to be captured.
				throw new ForceTerminateSAXException();
			}
		}
		@Override
		public void characters(char ch[], int start, int length)
		{
			if (_isBuffering)
			{
				_buff.append(ch, start, length);
			}
		}
	}
	/**
	 * Used only to end a SAX parse early; both places that parse with these handlers catch it and
	 * carry on.
	 */
	private class ForceTerminateSAXException extends SAXException {}
}
