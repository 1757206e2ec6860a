/*
 * Models one work-order signature: signer name, work order id, signing time and a server-side id.
 * buildXML writes it to XML, and the two buildSignatureFromXML overloads read it back from a file
 * with a SAX handler that collects element text. The id is never read back, so a parsed signature
 * keeps its empty id and getSynced reports false until setId is called.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderSignature 
{
	private String mId;
	private String mWOId;
	private String mSignerName;
	private String mDateSigned;
	
	/**
	 * mDateSigned stays null here; buildXML treats null the same as empty.
	 */
	public WorkOrderSignature()
	{
		mId = "";
		mWOId = "";
		mSignerName = "";
	}
	
	public WorkOrderSignature(String id, String woid, String signerName, String dateSigned)
	{
		mId = id;
		mWOId = woid;
		mSignerName = signerName;
		mDateSigned = dateSigned;
	}
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getWOId() {
		return mWOId;
	}

	public void setWOId(String workOrderId) {
		this.mWOId = workOrderId;
	}
	
	public String getSignerName() {
		return mSignerName;
	}

	public void setSignerName(String signerName) {
		this.mSignerName = signerName;
	}
	
	public String getDateSigned() {
		return mDateSigned;
	}

	public void setDateSigned() 
	{
		// Formats the current instant on a 12-hour clock with an AM/PM marker. The US locale and
		// UTC zone keep the text the same on any device.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		
		TimeZone z = TimeZone.getTimeZone("UTC");
		dateFormat.setTimeZone(z);
		
		mDateSigned = dateFormat.format(new Date());
	}
	
	public void setDateSigned(String dateSigned) {
		mDateSigned = dateSigned; 
	}
	
	/**
	 * A signature counts as synced once it has a non-empty id.
	 */
	public boolean getSynced() 
	{
		return !mId.equals("");
	}
	
	public String buildXML()
	{
		XMLBuilder xb = new XMLBuilder();
		xb.addSingleTagWithNoInnerString("WorkOrderSignature");
		// Without both a signer name and a date, only the empty WorkOrderSignature wrapper is
		// produced.
		if(!mSignerName.equals("") && !(mDateSigned == null) && !mDateSigned.equals(""))
		{
		// The id goes out as an ID attribute, even when it is empty.
		xb.addSingleTagWithInnerString("Signature", "ID=\"" + mId + "\" ");
			xb.addTagToXMLWithValue("SignerName", mSignerName);
			xb.addTagToXMLWithValue("WOID", mWOId);
			xb.addTagToXMLWithValue("DateSigned", mDateSigned);
		xb.addEndTag("Signature");
		}
		xb.addEndTag("WorkOrderSignature");
		return xb.toString();
	}

    // Resolves every external entity to empty content so the parser never loads outside resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
    {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new StringReader(""));
        }
    };
	
    /**
     * dataString is opened as a file path, not parsed as XML text.
     */
    public static WorkOrderSignature buildSignatureFromXML(String dataString) throws Exception
    {
        FileInputStream istream = null;
        try
        {
            istream = new FileInputStream(dataString);

            //parse through the file
            SAXParserFactory spfactory = SAXParserFactory.newInstance();
            SAXParser spparser = spfactory.newSAXParser();
            XMLReader spreader = spparser.getXMLReader();
            spreader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            WorkOrderSignatureParser WOSParser = new WorkOrderSignatureParser();
            spreader.setContentHandler(WOSParser);
            spreader.parse(new InputSource(istream));

            WorkOrderSignature WOSig = WOSParser.getSignature();

            return WOSig;
        }
        catch(Exception ex)
        {
            // Any failure, including a missing file, is replaced by this generic exception, and
            // the original cause is not attached.
            throw new Exception("Failed parsing Work Order Signature file");
        }
        finally
        {
               // An IOException from close is not caught here and propagates to the caller.
               if(istream != null)  istream.close();
        }
    }
    
    /**
     * This does the same as the path overload but opens an existing File object.
     */
    public static WorkOrderSignature buildSignatureFromXML(File sigFile) throws Exception
    {
        FileInputStream istream = null;
        try
        {
            istream = new FileInputStream(sigFile);
            
            //parse through the file
            SAXParserFactory spfactory = SAXParserFactory.newInstance();
            SAXParser spparser = spfactory.newSAXParser();
            XMLReader spreader = spparser.getXMLReader();
            spreader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            WorkOrderSignatureParser WOSParser = new WorkOrderSignatureParser();
            spreader.setContentHandler(WOSParser);
            spreader.parse(new InputSource(istream));

            WorkOrderSignature WOSig = WOSParser.getSignature();

            return WOSig;
        }
        catch(Exception ex)
        {
            throw new Exception("Failed parsing Work Order Signature file");
        }
        finally
        {
               if(istream != null)  istream.close();
        }
    }
    
    /**
     * Builds at most one signature per parse. A Signature start tag creates the object, and
     * SignerName, DateSigned and WOID fill it in. A later Signature element replaces the earlier
     * one.
     */
    public static class WorkOrderSignatureParser extends DefaultHandler
    {
        /**
         * Stays null when the document has no Signature element, so callers can receive null.
         */
        protected WorkOrderSignature mSig = null;
        /**
         * A fresh buffer is made at each tracked start tag so that text from one field never leaks
         * into the next.
         */
        StringBuffer mBuffer;
        boolean mIsBuffering;

        public WorkOrderSignature getSignature()
        {
            return mSig;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if(qName.equals("Signature"))
            {
            	mSig = new WorkOrderSignature();
            }
            
            if(qName.equals("SignerName"))
            {
            	mBuffer = new StringBuffer();
                mIsBuffering = true;
            }
            
            if(qName.equals("DateSigned"))
            {
            	mBuffer = new StringBuffer();
                mIsBuffering = true;
            }
            
            if(qName.equals("WOID"))
            {
            	mBuffer = new StringBuffer();
            	mIsBuffering = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Each end tag stops buffering before storing the text, so whitespace between elements
            // is not collected.
            if(qName.equals("SignerName"))
            {
            	mIsBuffering = false;
            	mSig.setSignerName(mBuffer.toString());
            }
            
            if(qName.equals("DateSigned"))
            {
            	mIsBuffering = false;
            	mSig.setDateSigned(mBuffer.toString());
            }
            
            if(qName.equals("WOID"))
            {
            	mIsBuffering = false;
            	mSig.setWOId(mBuffer.toString());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
             // SAX may deliver one element's text in several chunks, so chunks are appended rather
             // than assigned.
             if (mIsBuffering)
             {
                 mBuffer.append(ch, start, length);
             }
        }
    }
}
