/*
 * Parses a list of physical inventory records, each with its work lists, from a SAX response, and
 * exposes the list with the error code and message. Start tags create the current record,
 * work-list collection and work list. End tags fill fields from one shared text buffer and then
 * attach each child to its parent. A WorkList joins the collection, WorkLists puts the collection
 * on the record, and PhysicalInventory adds the record to the result.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.data.inventory.WorkListLookup;

public class PhysicalInventoryGetCodesHandler extends DefaultHandler {

	// Used to parse the xml file
	private boolean mIsBuffering = false;
	private StringBuffer mBuffer = new StringBuffer();
	
	// Used to store the xml data
	private int mErrorCode;
	private String mErrorMessage;
	/**
	 * Set at each PhysicalInventory start. Its fields are filled by end tags that come before the
	 * record's own end tag, which then adds it to the list.
	 */
	private PhysicalInventoryLookup mCurrentPhysInv;
	/**
	 * Records appear in document order; the getter returns this same list object.
	 */
	private ArrayList<PhysicalInventoryLookup> mPhysInvList = new ArrayList<PhysicalInventoryLookup>();
	private WorkListLookup mCurrentWorkListLookup;
	/**
	 * Replaced at each WorkLists start and attached only at the WorkLists end, so a record without
	 * a WorkLists element gets no collection from this handler.
	 */
	private ArrayList<WorkListLookup> mCurrentWorkListListLookup;
	
	/**
	 * Returns the xml error code parsed to an int
	 * @return int - the xml error code parsed to an int 
	 */
	public int getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Returns the xml error message in string form
	 * @return String - the xml error message in string form 
	 */
	public String getErrorMessage(){
		return mErrorMessage;
	}
	
	/**
	 * Returns the list of physical inventory objects
	 * @return ArrayList<PhysicalInventoryLookup> - the list of physical inventory objects 
	 */
	public ArrayList<PhysicalInventoryLookup> getPhysicalInventoryList(){
		return mPhysInvList;
	}
	
	// overrides DefaultHandler
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Each tracked text element empties the shared buffer at its start, so text from earlier
        // elements never leaks into its value.
        if ( localName.equals("ErrorCode") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if ( localName.equals("ErrorMessage") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if ( localName.equals("PhysicalInventory") ) {
        	mCurrentPhysInv = new PhysicalInventoryLookup();
        }
        else if ( localName.equals("InventoryLocation") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if ( localName.equals("PhysInvCode") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if ( localName.equals("PhysInvNotes") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if ( localName.equals("DateInventoried") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if ( localName.equals("WorkLists") ) {
        	mCurrentWorkListListLookup = new ArrayList<WorkListLookup>();
        }
        else if ( localName.equals("WorkList") ) {
        	mCurrentWorkListLookup = new WorkListLookup();
        }
        else if ( localName.equals("WorkListCode") ) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
    }
    
    // overrides DefaultHandler
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ( localName.equals("ErrorCode") ) {
        	mIsBuffering = false;
            // Trimmed, so " 3 " gives 3; the error code and message are the only trimmed values,
            // and every record field keeps its whitespace.
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
        }
        else if ( localName.equals("ErrorMessage") ) {
        	mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
        }
        else if ( localName.equals("PhysicalInventory") ) {
        	mPhysInvList.add(mCurrentPhysInv);
        }
        else if ( localName.equals("InventoryLocation") ) {
        	mIsBuffering = false;
            mCurrentPhysInv.setInventoryLocation(mBuffer.toString());
        }
        else if ( localName.equals("PhysInvCode") ) {
        	mIsBuffering = false;
            mCurrentPhysInv.setCode(mBuffer.toString());
        }
        else if ( localName.equals("PhysInvNotes") ) {
        	mIsBuffering = false;
            mCurrentPhysInv.setNotes(mBuffer.toString());
        }
        else if ( localName.equals("DateInventoried") ) {
        	mIsBuffering = false;
            mCurrentPhysInv.setDateInventoried(mBuffer.toString());
        }
        else if ( localName.equals("WorkLists") ) {
        	mCurrentPhysInv.setWorkLists(mCurrentWorkListListLookup);
        }
        else if ( localName.equals("WorkList") ) {
        	// A WorkList outside a WorkLists element would go into the last collection created, or
        	// throw NullPointerException if no WorkLists start has been seen.
        	mCurrentWorkListListLookup.add(mCurrentWorkListLookup);
        }
        else if ( localName.equals("WorkListCode") ) {
        	mIsBuffering = false;
            mCurrentWorkListLookup.setCode(mBuffer.toString());
        }
    }
    
    // overrides DefaultHandler
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is appended only between a tracked start tag and its end tag, so whitespace between
        // structural tags is dropped.
        if(mIsBuffering){
            mBuffer.append(ch, start, length);
        }
    }
}
