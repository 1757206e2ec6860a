/*
 * Builds Asset objects from a SAX stream of an asset-list XML response, and also captures any
 * ErrorCode and ErrorMessage the response carries. startElement opens a record or turns on text
 * capture, characters appends text into the shared mBuffer while mIsBuffering is set, and
 * endElement turns the collected text into a field of the asset being built. Property and unit
 * codes come from the enclosing Assets and Unit elements and are copied onto every Asset that
 * follows them. Each finished asset goes into the full list, and also into the filtered list when
 * it matches the unit code given to the constructor, so read both lists only after parsing ends.
 */
package evremex.Android.WorkOrder.handler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.Attachment;
import evremex.Android.WorkOrder.data.asset.Info;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Use one instance per document, because lists, codes and the buffer carry over between callbacks
 * and are never reset after construction.
 */
public class AssetListHandler extends DefaultHandler {
  
  // Variables
  protected int mErrorCode;
  /**
   * Trimmed text of the ErrorMessage element; stays null when the response has none.
   */
  protected String mErrorMessage;
  /**
   * Every asset parsed, whatever the unit filter; returned by getAssetList.
   */
  protected ArrayList<Asset> mAssetListToStore;
  /**
   * Subset of mAssetListToStore whose unit matches mUnitCodeFilter; both lists hold references to
   * the same Asset objects.
   */
  protected ArrayList<Asset> mAssetListToReturn;
  /**
   * Info entries of the asset now open; a fresh list is made at each Asset start and handed to
   * that asset at its end, so it is null until the first Asset element.
   */
  protected ArrayList<Info> mAssetInfoList;
  /**
   * Attachments of the asset now open, created and handed over at the same points as
   * mAssetInfoList.
   */
  protected ArrayList<Attachment> mAssetAttachmentList;
  
  // Operational Variables
  protected Asset mCurrentAsset;
  /**
   * Info started from a Value element's attributes and completed with its text at the Value end
   * tag.
   */
  protected Info mCurrentAssetInfo;
  protected Attachment mCurrentAttachment;
  /**
   * property attribute of the last Assets element seen; copied into each later Asset.
   */
  protected String mPropertyCode;
  /**
   * sCode of the last Unit element; it is not cleared, so an Asset after a Unit has closed still
   * takes that unit's code, and one before any Unit gets null.
   */
  protected String mUnitCode;
  /**
   * Empty string disables filtering; it must not be null, because endElement calls equals on it.
   */
  protected String mUnitCodeFilter;
  /**
   * When true, each new Asset is stamped with the time it was parsed as its date pulled.
   */
  private boolean mSetDatePulled;
  
  // Utility Variables
  StringBuffer mBuffer;
  boolean mIsBuffering;
  
  /**
   * Zero when the response had no ErrorCode element, since the field is never set otherwise.
   */
  public int getErrorCode() { return mErrorCode; }
  
  public String getErrorMessage() { return mErrorMessage; }
  
  /**
   * All assets parsed; filled during parsing, so it is complete only after the document ends.
   */
  public ArrayList<Asset> getAssetList() { return mAssetListToStore; }
  
  /**
   * Assets whose enclosing unit matched the filter, or all of them when the filter was the empty
   * string.
   */
  public ArrayList<Asset> getFilteredAssetList() { return mAssetListToReturn; }
  
  /**
   * Date-pulled stamping is on; unitCode "" keeps every asset in the filtered list, and any other
   * value keeps only assets whose enclosing Unit sCode equals it exactly.
   */
  public AssetListHandler(String unitCode) {
    mUnitCodeFilter = unitCode;
    mAssetListToStore = new ArrayList<Asset>();
    mAssetListToReturn = new ArrayList<Asset>();
    mAssetInfoList = null;
    mBuffer = new StringBuffer();
    
    mCurrentAsset = null;
    mPropertyCode = null;
    mUnitCode = null;
    mSetDatePulled = true;
  }
  
  /**
   * Same as the one-argument constructor, except that pSetDatePulled false leaves each asset's
   * date pulled unset.
   */
  public AssetListHandler(String unitCode, boolean pSetDatePulled) {
    mUnitCodeFilter = unitCode;
    mAssetListToStore = new ArrayList<Asset>();
    mAssetListToReturn = new ArrayList<Asset>();
    mAssetInfoList = null;
    mBuffer = new StringBuffer();
    
    mCurrentAsset = null;
    mPropertyCode = null;
    mUnitCode = null;
    mSetDatePulled = pSetDatePulled;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    
    if (localName.equals("ErrorCode")) {
      // Error elements get a new buffer and are matched on localName, whereas the asset elements
      // below are matched on qName.
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    } else if (localName.equals("ErrorMessage")) {
      mBuffer = new StringBuffer();
      mIsBuffering = true;
    } else if (qName.equals("Assets")) {
      // This property code applies to every Asset parsed until another Assets element replaces it.
      mPropertyCode = attributes.getValue("property");
    } else if (qName.equals("Unit")) {
      mUnitCode = attributes.getValue("sCode");
    } else if (qName.equals("Asset")) {
      // Starting an asset also starts fresh info and attachment lists, so nested Value and
      // Attachment elements attach to this asset.
      mCurrentAsset = new Asset();
      mAssetInfoList = new ArrayList<Info>();
      mAssetAttachmentList = new ArrayList<Attachment>();
      // Id must be present and a valid long; otherwise Long.parseLong throws NumberFormatException
      // and the parse stops.
      mCurrentAsset.setServerId(Long.parseLong(attributes.getValue("Id")));
      mCurrentAsset.setCode(attributes.getValue("sCode"));
      mCurrentAsset.setName(attributes.getValue("Name"));
      // Codes come from attributes already read, so Assets and Unit must start before the Asset
      // elements they contain.
      mCurrentAsset.setPropertyCode(mPropertyCode);
      mCurrentAsset.setUnitCode(mUnitCode);
      if (mSetDatePulled) {
        // The time of parsing, not a value taken from the XML.
        mCurrentAsset.setDatePulled(new Date());
      }
    } else if (qName.equals("PpmItemId")) {
      // Each simple field element clears the shared buffer and turns capture on; its end tag in
      // endElement reads the text and turns capture off.
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("LastMeterCount")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("LastMeterDate")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("Latitude")){
    	mBuffer.setLength(0);
    	mIsBuffering = true;
    } else if (qName.equals("Longitude")){
    	mBuffer.setLength(0);
    	mIsBuffering = true;
    } else if (qName.equals("Altitude")){
    	mBuffer.setLength(0);
    	mIsBuffering = true;
    } else if (qName.equals("Tag")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("ItemType")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("InventoryLocation")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("TrackingId")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel1")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel2")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel3")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel4")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel5")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel6")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel7")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel8")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel9")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel10")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel11")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel12")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel13")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel14")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel15")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfoLabel16")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo1")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo2")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo3")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo4")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo5")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo6")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo7")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo8")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo9")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo10")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo11")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo12")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo13")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo14")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo15")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("AssetInfo16")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
    } else if (qName.equals("Value")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
      // Name and Type come from attributes and the text becomes the value at the end tag; Type
      // must parse as an int, or Integer.parseInt throws.
      mCurrentAssetInfo = new Info();
      mCurrentAssetInfo.setName(attributes.getValue("Name"));
      mCurrentAssetInfo.setType(Integer.parseInt(attributes.getValue("Type")));
    } else if (localName.equals("Attachment")) {
      mBuffer.setLength(0);
      mIsBuffering = true;
      // The element text is the file name; the type is decided from it at the end tag.
      mCurrentAttachment = new Attachment();
    }
  }

  
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    
    if (qName.equals("ErrorCode")) {
      // Trimmed so whitespace or newlines around the number don't break Integer.parseInt;
      // non-numeric text still throws NumberFormatException.
      mErrorCode = Integer.parseInt(mBuffer.toString().trim());
    } else if (qName.equals("ErrorMessage")) {
      mErrorMessage = mBuffer.toString().trim();
    } else if (qName.equals("Asset")) {
      // Hands over the lists collected since this asset's start tag; the next Asset start replaces
      // the fields with new lists, so these stay with this asset.
      mCurrentAsset.setInfo(mAssetInfoList);
      mCurrentAsset.setAttachments(mAssetAttachmentList);
      mAssetListToStore.add(mCurrentAsset);
      
      // Example: filter "U1" keeps an asset whose enclosing Unit has sCode "U1" and leaves out one
      // under "U2", though both were added to the stored list above; filter "" keeps both.
      if (mUnitCodeFilter.equals("") || mUnitCodeFilter.equals(mUnitCode)) {
        mAssetListToReturn.add(mCurrentAsset);
      }
    } else if (qName.equals("PpmItemId")) {
      mIsBuffering = false;
      // The text is not trimmed, so surrounding whitespace or empty content makes Long.parseLong
      // throw NumberFormatException.
      mCurrentAsset.setPPMItemId(Long.parseLong(mBuffer.toString()));
    } else if (qName.equals("LastMeterCount")) {
      mIsBuffering = false;
      // Also untrimmed and parsed as an int; empty or non-integer text throws
      // NumberFormatException.
      mCurrentAsset.setCurrentMeterCount(Integer.parseInt(mBuffer.toString()));
    } else if (qName.equals("LastMeterDate")) {
      mIsBuffering = false;
      String dateString = mBuffer.toString();
      // Blank dates are skipped, leaving the asset's as-of date unset.
      if (!dateString.trim().equals("")) {
        try {
          mCurrentAsset.setDateAsOf(Common.DateTimeWithSecondsFormat.parse(dateString));
        } catch (ParseException e) {
          // A malformed date is only logged; parsing goes on and the as-of date stays unset.
          android.util.Log.e("AssetListHandler", "Error", e);
        }
      }
    } else if (qName.equals("Latitude")){
    	mIsBuffering = false;
    	String latitude = mBuffer.toString();
    	// The value is set only when Common.isEmpty and Common.isNumeric accept the text;
    	// otherwise the asset's latitude is left as it was, and longitude and altitude below
    	// follow the same rule.
    	if (!Common.isEmpty(latitude) && Common.isNumeric(latitude))
    		mCurrentAsset.setCurrentLatitude(Float.parseFloat(latitude));
    } else if (qName.equals("Longitude")){
    	mIsBuffering = false;
    	String longitude = mBuffer.toString();
    	if (!Common.isEmpty(longitude) && Common.isNumeric(longitude))
    		mCurrentAsset.setCurrentLongitude(Float.parseFloat(longitude));
    } else if (qName.equals("Altitude")){
    	mIsBuffering = false;
    	String altitude = mBuffer.toString();
    	if (!Common.isEmpty(altitude) && Common.isNumeric(altitude))
    		mCurrentAsset.setCurrentAltitude(Float.parseFloat(altitude));
    } else if (qName.equals("Tag")) {
      mIsBuffering = false;
      // Text fields such as the tag are stored exactly as received, without trimming.
      mCurrentAsset.setAssetTagOrig(mBuffer.toString());
    } else if (qName.equals("ItemType")) {
      mIsBuffering = false;
      mCurrentAsset.setItemType(mBuffer.toString());
    }  else if (qName.equals("InventoryLocation")) {
      mIsBuffering = false;
      mCurrentAsset.setInventoryLocation(mBuffer.toString());
    } else if (qName.equals("TrackingId")) {
      mIsBuffering = false;
      mCurrentAsset.setTrackingId(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel1")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel1(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel2")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel2(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel3")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel3(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel4")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel4(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel5")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel5(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel6")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel6(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel7")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel7(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel8")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel8(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel9")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel9(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel10")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel10(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel11")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel11(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel12")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel12(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel13")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel13(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel14")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel14(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel15")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel15(mBuffer.toString());
    } else if (qName.equals("AssetInfoLabel16")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfoLabel16(mBuffer.toString());
    } else if (qName.equals("AssetInfo1")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo1(mBuffer.toString());
    } else if (qName.equals("AssetInfo2")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo2(mBuffer.toString());
    } else if (qName.equals("AssetInfo3")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo3(mBuffer.toString());
    } else if (qName.equals("AssetInfo4")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo4(mBuffer.toString());
    } else if (qName.equals("AssetInfo5")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo5(mBuffer.toString());
    } else if (qName.equals("AssetInfo6")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo6(mBuffer.toString());
    } else if (qName.equals("AssetInfo7")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo7(mBuffer.toString());
    } else if (qName.equals("AssetInfo8")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo8(mBuffer.toString());
    } else if (qName.equals("AssetInfo9")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo9(mBuffer.toString());
    } else if (qName.equals("AssetInfo10")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo10(mBuffer.toString());
    } else if (qName.equals("AssetInfo11")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo11(mBuffer.toString());
    } else if (qName.equals("AssetInfo12")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo12(mBuffer.toString());
    } else if (qName.equals("AssetInfo13")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo13(mBuffer.toString());
    } else if (qName.equals("AssetInfo14")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo14(mBuffer.toString());
    } else if (qName.equals("AssetInfo15")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo15(mBuffer.toString());
    } else if (qName.equals("AssetInfo16")) {
      mIsBuffering = false;
      mCurrentAsset.setAssetInfo16(mBuffer.toString());
    } else if (qName.equals("Value")) {
      mIsBuffering = false;
      // Completes the info begun at the Value start tag and adds it to the current asset's list;
      // Value must sit inside an Asset, since mAssetInfoList is only created at an Asset start.
      mCurrentAssetInfo.setValue(mBuffer.toString());
      mAssetInfoList.add(mCurrentAssetInfo);
    } else if (localName.equals("Attachment")) {
      mIsBuffering = false;
      mCurrentAttachment.setFileName(mBuffer.toString());
      // Case-insensitive suffix test: "Manual.PDF" becomes PDF, while "photo.jpg" or any other
      // name becomes Image.
      if (mCurrentAttachment.getFileName().toLowerCase().endsWith("pdf")) {
        mCurrentAttachment.setType(Global.AttachmentType.PDF.toString());
      } else {
        mCurrentAttachment.setType(Global.AttachmentType.Image.toString());
      }
      mAssetAttachmentList.add(mCurrentAttachment);
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length) {
    // Text outside the captured elements is dropped; only chunks arriving while mIsBuffering is
    // set reach the buffer.
    if (mIsBuffering) {
      mBuffer.append(ch, start, length);
    }
  }

}
