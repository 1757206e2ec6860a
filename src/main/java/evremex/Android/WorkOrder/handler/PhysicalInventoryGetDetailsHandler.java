/*
 * Parses a physical-inventory detail response with SAX and collects the error fields, the
 * inventory header values and a list of item details, each carrying its own UPCs. startElement
 * does one of two things: for text-valued tags it clears the shared buffer and turns buffering on,
 * and for ItemType and UPCs it creates the container object. characters appends text only while
 * buffering is on. endElement turns buffering off and converts the buffered text into the matching
 * field or setter call. Detail tags write into the current detail, so they must sit inside an
 * ItemType element, and UPC tags must sit inside UPCs.
 */
package evremex.Android.WorkOrder.handler;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.inventory.WorkListDetail;
import evremex.Android.WorkOrder.data.inventory.WorkListDetailUPC;
import evremex.Android.WorkOrder.db.SQLiteUtils;

public class PhysicalInventoryGetDetailsHandler extends DefaultHandler {
	
	public static final String LOG_TAG = "Handler." + PhysicalInventoryGetDetailsHandler.class.getSimpleName();
	
	// variables used by the parser
	private boolean 				mIsBuffering = false;
	/**
	 * A single buffer is reused for every text element and cleared at each buffered start tag, so
	 * a value holds only the text since its own opening tag. Text is appended rather than replaced
	 * because SAX may deliver one element's text across several characters calls.
	 */
	private StringBuffer 			mBuffer = new StringBuffer();
	
	// Values parsed from the XML stream
	private int						mErrorCode;
	
	private String					mErrorMessage;
	private String					mInvLocation;
	private String					mPhysicalInv;
	private String					mNotes;
	private String					mDateInventoriedStr;
	private String					mWorkList;
	
	/**
	 * Receives the location, code, notes and date as those end tags arrive; the header strings are
	 * also kept in the separate fields above.
	 */
	private PhysicalInventory 		mPhysicalInventory = new PhysicalInventory();
	
	/**
	 * Grows by one entry at each closing ItemType, in document order, and stays empty if the
	 * response has no ItemType elements.
	 */
	private ArrayList<WorkListDetail> mDetailList = new ArrayList<WorkListDetail>();
			
	/**
	 * Created at each opening ItemType and filled by the detail tags until the closing ItemType
	 * adds it to the list. Before the first ItemType it is null, so a detail tag outside one
	 * throws NullPointerException.
	 */
	private WorkListDetail 			mCurrentDetail;
	
	/**
	 * Replaced with a new list at each opening UPCs and attached to the current detail at the
	 * closing UPCs, so each detail gets its own list.
	 */
	private ArrayList<WorkListDetailUPC> mCurrentUPCList;
	private WorkListDetailUPC 		mCurrentUPC;
	
	public PhysicalInventoryGetDetailsHandler() {
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public ArrayList<WorkListDetail> getDetailList() {
		return mDetailList;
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

		if (localName.equals("ErrorCode")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("ErrorMessage")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("InventoryLocation")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("Code")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("Notes")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("DateInventoried")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("WorkList")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("ItemType")){
			// Starts a new detail without buffering; the item's values come from its child tags.
			mCurrentDetail = new WorkListDetail();
		}
		else if (localName.equals("ServerId")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("ItemTypeCode")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("ItemTypeDescription")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("AisleBin")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("Category")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("Quantity")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("SystemQuantity")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("TrackingType")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("Make")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("Model")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("DetailNotes")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (localName.equals("UPCs")){
			mCurrentUPCList = new ArrayList<WorkListDetailUPC>();
		}
		else if (localName.equals("UPC")){
			mBuffer.setLength(0);
			mIsBuffering = true;
			
			// Besides buffering, a new UPC object is created here, and it receives the text at the
			// closing tag.
			mCurrentUPC = new WorkListDetailUPC();
		}
	}
	
	/**
	* Gets be called on closing tags like:
	* </tag>
	*/
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("ErrorCode")){			
			mIsBuffering = false;
			// Parsed from the untrimmed text, so the element must hold only the number: "0" gives
			// 0, while surrounding whitespace or an empty element throws NumberFormatException out
			// of the parse.
			mErrorCode = Integer.parseInt(mBuffer.toString());
		}
		else if (localName.equals("ErrorMessage")){			
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString();
		}
		else if (localName.equals("InventoryLocation")){			
			mIsBuffering = false;
			mInvLocation = mBuffer.toString();
			mPhysicalInventory.setInvLocation(mInvLocation);
		}
		else if (localName.equals("Code")){			
			mIsBuffering = false;
			mPhysicalInv = mBuffer.toString();
			mPhysicalInventory.setPhysInvCode(mPhysicalInv);
		}
		else if (localName.equals("Notes")){			
			mIsBuffering = false;
			mNotes = mBuffer.toString();
			mPhysicalInventory.setPhysInvNotes(mNotes);
		}
		else if (localName.equals("DateInventoried")){			
			mIsBuffering = false;
			mDateInventoriedStr = mBuffer.toString();
			
			// The date conversion is wrapped so that a malformed date is logged and skipped. The
			// inventory date is then left unset, and parsing of the remaining elements continues.
			try {
				mPhysicalInventory.setDateInventoried(SQLiteUtils.toSQLiteCompatibleDateFromString(mDateInventoriedStr));
			}
			catch (Exception e) {
				Log.e("", "", e);
			}
		}		
		else if (localName.equals("WorkList")){			
			mIsBuffering = false;
			mWorkList = mBuffer.toString();
		}
		else if (localName.equals("ItemType")){
			// The detail is added only when its closing tag is reached, after all its child values
			// have been set.
			mDetailList.add(mCurrentDetail);
		}
		else if (localName.equals("ServerId")){			
			mIsBuffering = false;
			// ServerId text such as "42" becomes 42L. As with the other numeric tags, non-numeric
			// text throws and stops the parse.
			mCurrentDetail.setServerId(Long.parseLong(mBuffer.toString()));
		}
		else if (localName.equals("ItemTypeCode")){			
			mIsBuffering = false;
			mCurrentDetail.setItemTypeCode(mBuffer.toString());
		}
		else if (localName.equals("ItemTypeDescription")){			
			mIsBuffering = false;
			mCurrentDetail.setItemTypeDescription(mBuffer.toString());
		}
		else if (localName.equals("AisleBin")){			
			mIsBuffering = false;
			mCurrentDetail.setAisleBin(mBuffer.toString());
		}
		else if (localName.equals("Category")){			
			mIsBuffering = false;
			mCurrentDetail.setCategory(mBuffer.toString());
		}
		else if (localName.equals("Quantity")){			
			mIsBuffering = false;
			// Quantities are floats, so text like "2.5" is kept as 2.5.
			mCurrentDetail.setQuantity(Float.parseFloat(mBuffer.toString()));
		}
		else if (localName.equals("SystemQuantity")){			
			mIsBuffering = false;
			mCurrentDetail.setSystemQuantity(Float.parseFloat(mBuffer.toString()));
		}
		else if (localName.equals("TrackingType")){			
			mIsBuffering = false;
			mCurrentDetail.setTrackingType(Integer.parseInt(mBuffer.toString()));
		}
		else if (localName.equals("Make")){			
			mIsBuffering = false;
			mCurrentDetail.setMake(mBuffer.toString());
		}
		else if (localName.equals("Model")){			
			mIsBuffering = false;
			mCurrentDetail.setModel(mBuffer.toString());
		}
		else if (localName.equals("DetailNotes")){			
			mIsBuffering = false;
			mCurrentDetail.setDetailNotes(mBuffer.toString());
		}
		else if (localName.equals("UPCs")){
			// Attaches the list filled by the UPC elements; a UPCs element with no children gives
			// an empty list rather than null.
			mCurrentDetail.setUPCs(mCurrentUPCList);
		}
		else if (localName.equals("UPC")){
			mIsBuffering = false;
			mCurrentUPC.setUPC(mBuffer.toString());
			
			// Each UPC is appended to the list created at the enclosing UPCs tag.
			mCurrentUPCList.add(mCurrentUPC);
		}
	}
	
	/**
	* Gets be called on the following structure:
	* <tag>characters</tag>
	*/
	@Override
	public void characters(char[] buffer, int start, int length) {
		
		// Text outside the buffered elements, such as whitespace between container tags, is
		// ignored.
		if(mIsBuffering)
			mBuffer.append(buffer, start, length);
	}
}
