/*
 * Fetches the units of a property together with their addresses. The private UnitAddressHandler
 * writes straight into this object. ErrorCode and ErrorMessage text goes into _errCode and
 * _errMsg. The code and address attributes of each Unit element become a Unit appended to mUnits.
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

import evremex.Android.WorkOrder.data.setup.Unit;
import evremex.Android.WorkOrder.utility.Common;

public class WorkOrderUnitAddressWS extends BaseWebServiceClass
{
	private ArrayList<Unit> mUnits;
	private String mProperty;
	
	public WorkOrderUnitAddressWS(Context context, String property)
	{
		super(context);
		
		mProperty = property;
		// Starts as an empty list, so getUnits never returns null, and it is not cleared between
		// parses.
		mUnits = new ArrayList<Unit>();
	}

	@Override
	protected void setParameters() throws Exception
	{
		_params.put("requestType", RequestTypeEnum.WorkOrderUnitAddress.toString());
		
		// A property code that Common.isEmpty rejects stops the request here, after requestType is
		// already in the map.
		if (Common.isEmpty(mProperty)) throw new Exception("Must pass a valid property code.");
		_params.put("property", mProperty);
	}

	@Override
	protected ResponseResult parse(InputStream response)
	{
		try
   	 	{
    		SAXParserFactory spf = SAXParserFactory.newInstance();
        	SAXParser sp = spf.newSAXParser();
        	XMLReader xr = sp.getXMLReader();
        	
        	UnitAddressHandler handler = new UnitAddressHandler(); 
        	xr.setContentHandler(handler);
        	
        	InputSource is = new InputSource(response);
        	// Nothing is copied after the parse, because the handler sets the codes and fills the
        	// list during the pass.
        	xr.parse(is);
   	 	}
		catch (Exception e) 
	    {
			_errCode = ResponseErrorCodeEnum.ApplicationError.index();
	    	_errMsg = e.getMessage();
	    }

		return new ResponseResult(_errCode, _errMsg);
	}
	
	//public methods
	public ArrayList<Unit> getUnits() { return mUnits; }

	@Override
	protected String webAPI()
	{
		return "workorders/unitaddress/get";
	}
	
	//private classes
	private class UnitAddressHandler extends DefaultHandler
	{
		private Unit mUnit;
		
		StringBuffer mBuffer;
		/**
		 * False by default, so text that comes before the first error element is ignored while
		 * mBuffer is still null.
		 */
		boolean mIsBuffering;
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException
		{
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
			else if (qName.equals("Unit"))
			{
				// The Unit is built from its attributes at the start tag and added to the list
				// only at the end tag.
				mUnit = new Unit(atts.getValue("code"), atts.getValue("address"));
			}
		}
		
		@Override
        public void characters(char ch[], int start, int length) 
        {
			if (mIsBuffering) mBuffer.append(ch, start, length);
        }
		
		@Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
        {
			if (qName.equals("ErrorCode")) 
			{
				// Text that is not an integer throws NumberFormatException, which parse catches
				// and reports as an application error.
				_errCode = Integer.parseInt((mBuffer.toString()).trim());
			}
			else if (qName.equals("ErrorMessage"))
			{
				_errMsg = (mBuffer.toString()).trim();
			}
			else if (qName.equals("Unit")) 
			{
				mUnits.add(mUnit);
			}
        }
	};
}
