/*
 * Builds a WorkOrder from a SAX stream of a work order template reply, and also keeps the reply's
 * ErrorCode and ErrorMessage. For each leaf field, startElement clears the shared text buffer and
 * turns buffering on. While buffering is on, characters appends the incoming text. endElement then
 * turns buffering off and stores the text into the work order's information, the current Item or
 * the current Timelog. A WorkOrder element must open before any field, Item or TimeLog element,
 * because those steps dereference mWO.
 */
package evremex.Android.WorkOrder.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.workorder.Item;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;

public class WorkOrderTemplateHandler extends DefaultHandler {

	/**
	 * Null until a WorkOrder element starts, so getWO returns null for a reply that has none.
	 */
	private WorkOrder mWO;
	/**
	 * Set when a TimeLog element opens and added to the labor timelogs when it closes; the steps
	 * in between write into it.
	 */
	private Timelog mCurrentTimelog;
	/**
	 * Set when an Item element opens and added to the material items when it closes; ItemTypeCode,
	 * InvLocationCode, ItemTypeDesc and Quantity write into it in between.
	 */
	private Item mCurrentItem;
	/**
	 * Stays 0 when the reply has no ErrorCode element.
	 */
	private int mErrorCode;
	private String mErrorMessage;

	/**
	 * One buffer serves every leaf field; it is emptied at each field's start, so text never
	 * carries over from the previous field.
	 */
	private StringBuffer mBuffer = new StringBuffer();
	private boolean mIsBuffering = false;
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public WorkOrder getWO() {
		return mWO;
	}

	@Override
	/**
	 * this method is used to initialize reading the data element.
	 */
	public void startElement(String uri, String name, String tag,
			Attributes atts) throws SAXException {
		// Leaf elements only reset the buffer; the container elements WorkOrder, Item and TimeLog
		// create objects and leave the buffering flag alone.
		if (name.equals("ErrorCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("ErrorMessage")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("WorkOrder")) {
			mWO = new WorkOrder();
		} else if (name.equals("PropertyCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Asset")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Category")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("SubCategory")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Priority")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("BriefDesc")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("ProblemDesc")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Item")) {
			// The item comes from the material section and is flagged as updated, but it joins
			// getItems() only when its end tag is read.
			mCurrentItem = mWO.getWorkOrderMaterial().getNewItem();
			mCurrentItem.setIsUpdated(true);
		} else if (name.equals("ItemTypeCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("InvLocationCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("ItemTypeDesc")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Quantity")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("TimeLog")) {
			mCurrentTimelog = mWO.getWorkOrderLabor().getNewTimeLog();
			mCurrentTimelog.setIsUpdated(true);
			String pickUp = atts.getValue("IsPickUp");
			// IsPickUp is true only for "yes" in any letter case: "YES" gives true, while "true"
			// or a missing attribute gives false.
			mCurrentTimelog.setIsPickUp(pickUp != null ? pickUp.equalsIgnoreCase("yes") : false);
		}
	}
	
	@Override
	/**
	 * this method is used to finalize reading the data element.
	 */
	public void endElement(String uri, String name, String tag)
			throws SAXException {
		if (name.equals("ErrorCode")) {
			mIsBuffering = false;
			// Empty or non-numeric text makes parseInt throw NumberFormatException out of
			// endElement, which stops the parse.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (name.equals("ErrorMessage")) {
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
		} else if (name.equals("PropertyCode")) {
			mIsBuffering = false;
			// Unlike the error fields, work order fields are stored untrimmed, so surrounding
			// whitespace or line breaks are kept.
			mWO.getWorkOrderInformation().setPropertyCodeNew(mBuffer.toString());
		} else if (name.equals("Asset")) {
			mIsBuffering = false;
			mWO.getWorkOrderInformation().setAssetNew(mBuffer.toString());
		} else if (name.equals("Category")) {
			mIsBuffering = false;
			mWO.getWorkOrderInformation().setCategoryNew(mBuffer.toString());
		} else if (name.equals("SubCategory")) {
			mIsBuffering = false;
			mWO.getWorkOrderInformation().setSubCategoryNew(mBuffer.toString());
		} else if (name.equals("Priority")) {
			mIsBuffering = false;
			mWO.getWorkOrderInformation().setPriorityNew(mBuffer.toString());
		} else if (name.equals("BriefDesc")) {
			mIsBuffering = false;
			mWO.getWorkOrderInformation().setBriefDescNew(mBuffer.toString());
		} else if (name.equals("ProblemDesc")) {
			mIsBuffering = false;
			mWO.getWorkOrderInformation().setProblemDescNew(mBuffer.toString());
		} else if (name.equals("Item")) {
			// Items are appended in document order.
			mWO.getWorkOrderMaterial().getItems().add(mCurrentItem);
		} else if (name.equals("ItemTypeCode")) {
			mIsBuffering = false;
			mCurrentItem.setItemTypeCodeNew(mBuffer.toString());
		} else if (name.equals("InvLocationCode")) {
			mIsBuffering = false;
			mCurrentItem.setInvLocationCodeNew(mBuffer.toString());
		} else if (name.equals("ItemTypeDesc")) {
			mIsBuffering = false;
			mCurrentItem.setItemTypeDescNew(mBuffer.toString());
		} else if (name.equals("Quantity")) {
			mIsBuffering = false;
			// Float.parseFloat ignores surrounding whitespace, so "2.5" gives a quantity of 2.5,
			// but empty text throws NumberFormatException.
			mCurrentItem.setQuantityNew(Float.parseFloat(mBuffer.toString()));
		} else if (name.equals("TimeLog")) {
			mWO.getWorkOrderLabor().getTimelogs().add(mCurrentTimelog);
		}
	}
	
	/**
	 * this method is used to read the actual data from the element
	 */
	public void characters(char[] ch, int start, int lenght) {
		// SAX may split one element's text across several calls, so chunks are appended rather
		// than assigned; text outside leaf fields is dropped because buffering is off there.
		if (mIsBuffering) {
			mBuffer.append(ch, start, lenght);
		}
	}
}
