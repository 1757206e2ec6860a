/*
 * Builds AssetLocation records from a SAX stream of an asset-location XML response, together with
 * its ErrorCode and ErrorMessage. Property and Unit start tags set codes that startElement copies
 * into every Asset created after them. Each Asset is built entirely from its start-tag attributes
 * and added to the list at its end tag, and only the error elements capture text.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.asset.AssetLocation;

public class AssetLocationHandler extends DefaultHandler {
  
  // Variables
  protected int mErrorCode;
  protected String mErrorMessage;
  /**
   * Filled in document order, so it is complete only after parsing ends.
   */
  protected ArrayList<AssetLocation> mAssetLocationList;
  
  // Operational Variables
  protected AssetLocation mCurrentAssetLoc;
  protected String mPropertyCode;
  protected String mUnitCode;
  
  // Utility Variables
  StringBuffer mBuffer;
  boolean mIsBuffering;
  
  public int getErrorCode() { return mErrorCode; }
  
  public String getErrorMessage() { return mErrorMessage; }
  
  public ArrayList<AssetLocation> getAssetLocationList() { return mAssetLocationList; }
  
  public AssetLocationHandler() {
    mAssetLocationList = new ArrayList<AssetLocation>();
    mBuffer = new StringBuffer();
    
    mCurrentAssetLoc = null;
    mPropertyCode = null;
    mUnitCode = null;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    if (localName.equals("ErrorCode")) {
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    } else if (localName.equals("ErrorMessage")) {
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    } else if (qName.equals("Property")) {
      mPropertyCode = attributes.getValue("sCode");
    } else if (qName.equals("Unit")) {
      mUnitCode = attributes.getValue("sCode");
    } else if (qName.equals("Asset")) {
      // Id, Lat, Lng and Alt must be present and numeric, or the parse methods throw and parsing
      // stops.
      mCurrentAssetLoc = new AssetLocation(
          Long.parseLong(attributes.getValue("Id")),
          attributes.getValue("sCode"),
          attributes.getValue("Name"),
          Double.parseDouble(attributes.getValue("Lat")),
          Double.parseDouble(attributes.getValue("Lng")),
          Double.parseDouble(attributes.getValue("Alt")));
      // Codes come from the last Property and Unit start tags and stay in effect across assets
      // until replaced.
      mCurrentAssetLoc.setProperty(mPropertyCode);
      mCurrentAssetLoc.setUnit(mUnitCode);
    }
  }

  
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    
    if (qName.equals("ErrorCode")) {
      // Trimmed so whitespace around the number doesn't break Integer.parseInt.
      mErrorCode = Integer.parseInt(mBuffer.toString().trim());
    } else if (qName.equals("ErrorMessage")) {
      mErrorMessage = mBuffer.toString().trim();
    } else if (qName.equals("Asset")) {
      
      mAssetLocationList.add(mCurrentAssetLoc);
      
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length) {
    if (mIsBuffering) {
      mBuffer.append(ch, start, length);
    }
  }

}
