/*
 * Asks the server for the buildings of one property and collects them as BuildingLookup entries.
 * setParameters refuses a blank property code. parse streams the XML reply through the inner SAX
 * handler, which writes the reply's error code and message into the inherited fields and appends
 * each building to mBuildings as it closes. Any exception raised while parsing becomes an
 * ApplicationError result carrying that exception's message.
 */
package evremex.Android.WorkOrder.webservice;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.setup.BuildingLookup;
import evremex.Android.WorkOrder.utility.Common;

public class WorkOrderBuildingAddressWS extends BaseWebServiceClass
{
	private String mProperty;
	/**
	 * Created once in the constructor and filled only by the handler, so getBuildings returns an
	 * empty list, not null, before a reply has been parsed.
	 */
	private ArrayList<BuildingLookup> mBuildings;
	
	public WorkOrderBuildingAddressWS(Context context, String property)
	{
		super(context);
		mProperty = property;
		mBuildings = new ArrayList<BuildingLookup>();
	}
	@Override
	protected void setParameters() throws Exception
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderBuildingAddress.toString());
		if (Common.isEmpty(mProperty)) throw new Exception("Must pass a valid property code.");
		_params.put("property", mProperty);
	}

	@Override
	protected ResponseResult parse(InputStream data) 
	{
		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			BuildingAddressHandler handler = new BuildingAddressHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(data));
		}
		catch (Exception e)
		{
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
			_errMsg = e.getMessage();
		}
    	return new ResponseResult(_errCode, _errMsg);
	}
	
	public ArrayList<BuildingLookup> getBuildings() { return mBuildings; }
	
	private class BuildingAddressHandler extends DefaultHandler
	{
		StringBuffer mBuffer; 
		boolean mIsBuffering;
		private BuildingLookup mBuilding;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException 
		{
			// Only ErrorCode and ErrorMessage text is buffered, and each start replaces the buffer
			// so the two values never run together; building data comes from attributes instead.
			if (localName.equals("ErrorCode"))
			{
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			}
			else if (localName.equals("ErrorMessage"))
			{
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			}
			else if (localName.equals("Building"))
			{
				// Code and address are read from attributes, and a missing attribute gives null
				// from getValue rather than an error.
				mBuilding = new BuildingLookup(attributes.getValue("code"), attributes.getValue("address"));
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			// ErrorCode text is trimmed before parsing, so " 0 " reads as 0; non-numeric text
			// throws NumberFormatException, which ends the parse and becomes ApplicationError. A
			// building is added only at its closing tag, using the object made at the matching
			// start tag.
			if (localName.equals("ErrorCode"))
				_errCode = Integer.parseInt(mBuffer.toString().trim());
			else if (localName.equals("ErrorMessage"))
				_errMsg = mBuffer.toString().trim();
			else if (localName.equals("Building"))
				mBuildings.add(mBuilding);
		}
		public void characters(char[] ch, int start, int length)
		{
			if (mIsBuffering)
				mBuffer.append(ch, start, length);
		}
	}

	@Override
	protected String webAPI() {
		return "workorders/buildingaddress/get";
	}
}
