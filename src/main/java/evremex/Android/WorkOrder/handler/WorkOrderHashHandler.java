/*
 * Builds one WorkOrder from the SAX events of a work order XML document. startElement uses the
 * element name and the current section in mNodeLevel to do one of two things: start collecting
 * text into mBuffer, or move into a section (information, address, schedule, labor). characters
 * appends text while collecting, and endElement passes the collected text to the matching setter
 * and returns to the enclosing section. A field may hold NewValue and OrigValue children, which
 * are kept in mNewValue and mOrigValue and used in place of the field's own text. Each required
 * field sets a flag, and once all sixteen flags are set, later start and end tags no longer change
 * the result.
 */
package evremex.Android.WorkOrder.handler;

import com.google.android.gms.maps.model.LatLng;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;

public class WorkOrderHashHandler extends DefaultHandler {
	
	/**
	 * Section levels for mNodeLevel. Only one level is held, with no stack, so each section's end
	 * tag returns to a fixed parent: information, schedule and labor return to WOROOT, and address
	 * returns to WOINFO.
	 */
	private static final int WOROOT = 1;
	private static final int WOINFO = 2;
	private static final int SCHEDULEDATETIME = 3;
	private static final int ADDRESS = 4;
	private static final int WOLABOR = 5;
	private int mNodeLevel = 1;
	
	/**
	 * Text of the last NewValue and OrigValue children. endElement clears both after every other
	 * end tag, so these children must sit directly inside the field that reads them.
	 */
	private String mNewValue = null;
	private String mOrigValue = null;
	/**
	 * NewValue and OrigValue starts set this to true, and most field starts set it to false; a
	 * field's end tag reads it to choose mNewValue over its own text.
	 */
	private boolean mIsEdited = true;
	
	WorkOrder mWOListItem = null;
	
	/**
	 * Completion flags, one per required field or section, checked together by isFilled. None is
	 * ever reset, so one instance fills one work order.
	 */
	private boolean bSyncResult = false;
	private boolean bProp = false;
	private boolean bUnit = false;
	private boolean bSyncStatus = false;
	private boolean bWOCode = false;
	private boolean bDesc = false;
	private boolean bPriority = false;
	private boolean bCategory = false;
	private boolean bSubCategory =false;
	private boolean bStatus = false;
	private boolean bCallDate = false;
	private boolean bSchedDate = false;
	private boolean bDueDate = false;
	private boolean bCompletedDate = false;
	private boolean bAddress = false;
	private boolean bLabor = false;
	
	/**
	 * Text of the element being collected. The start tag of each collected element resets it, and
	 * characters fills it only while mIsBuffering is true.
	 */
	StringBuffer mBuffer = new StringBuffer();
	boolean mIsBuffering;
	private ScheduleDateTime mCurrentScheduleDateTime;
    private Timelog mCurrentTimelog;
	
	/**
	 * Returns null until a WorkOrder start tag has been seen; a later WorkOrder tag that arrives
	 * before completion replaces the object.
	 */
	public WorkOrder getWorkOrderHash()
	{
		return mWOListItem;
	}
	
	//Returns true if all data has been populated.
	private boolean isFilled()
	{
		// VendorName sets no flag, so a work order without it can still complete.
		if(bProp && bUnit && bWOCode && bSyncStatus && bSyncResult && bDesc &&
				bPriority && bCategory && bSubCategory && bStatus && bCallDate &&
				bSchedDate && bDueDate && bCompletedDate && bAddress && bLabor)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		// After completion, every further element is ignored, which also keeps a later WorkOrder
		// tag from replacing the finished object.
		if(isFilled())
			return;
		
		// Every field handled below writes into mWOListItem, so the WorkOrder element must enclose
		// all of them.
		if (qName.equals("WorkOrder")) {
			mWOListItem = new WorkOrder();
			mNodeLevel = WOROOT;
		}
		else if(qName.equals("SyncResult"))
		{
			// NewValue, OrigValue and SyncResult are matched before the section switch, so they
			// are collected at any level.
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if(qName.equals("NewValue"))    
		{
  			mBuffer.setLength(0);
			mIsBuffering = true;  
			// The enclosing field's start tag has already cleared this flag, so order matters: for
			// <Priority><NewValue>2</NewValue><OrigValue>1</OrigValue></Priority>, Priority sets
			// false, NewValue sets true, and endElement stores 2.
			mIsEdited = true;
		}
		else if(qName.equals("OrigValue"))
		{
			mBuffer.setLength(0);
			mIsBuffering = true;   
			mIsEdited = true;
		}
		else
		{
			// All other names are read relative to the current section, so a name such as Status
			// is ignored outside WOINFO.
			switch(mNodeLevel)
			{
				case WOROOT:
				{
					// Root-level fields are stored as plain text and never read mIsEdited.
					if (qName.equals("SyncStatus")) {
						mBuffer.setLength(0);
						mIsBuffering = true;
					}
					else if(qName.equals("WorkOrderCode"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
					}
					else if(qName.equals("CallDate"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
					}
					else if(qName.equals("ScheduleDate"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
					}
					else if(qName.equals("CompletedDate"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
					}
					else if(qName.equals("WorkOrderInformation"))
					{
						mNodeLevel = WOINFO;
					}
					else if(qName.equals("ScheduleDateTime"))
					{
						mNodeLevel = SCHEDULEDATETIME;
						mCurrentScheduleDateTime = new ScheduleDateTime();
						// The schedule object is attached before its children are read; FromDate,
						// FromTime, ToDate and ToTime then write into mCurrentScheduleDateTime.
						mWOListItem.setScheduleDateTime(mCurrentScheduleDateTime);
					}
					else if(localName.equals("WorkOrderLabor"))
					{
						mNodeLevel = WOLABOR;
					}
					
				}
				break;
				case WOINFO:
				{
					if (qName.equals("PropertyCode")) {
						mBuffer.setLength(0);
						mIsBuffering = true;  
						// Clearing mIsEdited here makes the field count as unedited unless a
						// NewValue or OrigValue child follows.
						mIsEdited = false;
					}
					else if(qName.equals("Unit"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("BriefDesc"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("Priority"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("Category"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("SubCategory"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("Status"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("DueDate"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(qName.equals("Address"))
					{
						// Address has no text of its own; its children are collected at the
						// ADDRESS level until </Address>.
						mNodeLevel = ADDRESS;
					}
					else if(qName.equals("VendorName"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					
				}
				break;
				case SCHEDULEDATETIME:
				{
					if(localName.equals("FromDate"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("FromTime"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("ToDate"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("ToTime"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
				}
				break;
				case ADDRESS:
				{
					if(localName.equals("Address1"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("Address2"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("Address3"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("Address4"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("City"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("State"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("ZipCode"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
					else if(localName.equals("Country"))
					{
						mIsBuffering = true;
						mBuffer.setLength(0);
						mIsEdited = false;
					}
				}
				break;
				case WOLABOR:
				{
					//Labor timesheet information
					if(localName.equals("TimeLog"))
					{
						//Create timelog
						mCurrentTimelog = new Timelog(); 
						// Each flag is true only for the text Yes in any letter case:
						// IsDeleted="yes" gives true, while "1" or a missing attribute gives
						// false.
						if(atts.getValue("IsUpdated")!=null)
							mCurrentTimelog.setIsUpdated(atts.getValue("IsUpdated").equalsIgnoreCase("Yes")? true:false); 
						else
							mCurrentTimelog.setIsUpdated(false);
						
						if(atts.getValue("IsDeleted")!=null)
							mCurrentTimelog.setIsDeleted(atts.getValue("IsDeleted").equalsIgnoreCase("Yes")? true:false); 
						else
							mCurrentTimelog.setIsDeleted(false);
						if(atts.getValue("IsPickUp")!=null)
							mCurrentTimelog.setIsPickUp(atts.getValue("IsPickUp").equalsIgnoreCase("Yes")? true:false); 
						else
							mCurrentTimelog.setIsPickUp(false);
						// SAX returns null for an absent attribute, so a TimeLog without GUID
						// passes null here.
						mCurrentTimelog.setUUID(atts.getValue("GUID"));
						
					}
					else if(localName.equals("ActStartDate"))
					{
						// The location is recorded only when Lat, Lng and GMTTimestamp are all
						// present, e.g. Lat="40.5" Lng="-73.9" gives LatLng(40.5, -73.9). A
						// non-numeric value makes Double.parseDouble throw NumberFormatException
						// out of startElement.
						if(atts.getValue("Lat")!=null&&atts.getValue("Lng")!=null&&atts.getValue("GMTTimestamp")!=null)
						{
							double lat = Double.parseDouble(atts.getValue("Lat"));
							double lng = Double.parseDouble(atts.getValue("Lng"));
							mCurrentTimelog.setActualStartLocation(new LatLng(lat, lng));
							mCurrentTimelog.setStartGMTTimestamp(atts.getValue("GMTTimestamp"));
						}
						// The date text is collected whether or not the location attributes were
						// present.
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(localName.equals("ActStartTime"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(localName.equals("ActFinishDate"))
					{
						// Same attribute rule as ActStartDate, applied to the finish location.
						if(atts.getValue("Lat")!=null&&atts.getValue("Lng")!=null&&atts.getValue("GMTTimestamp")!=null)
						{
							double lat = Double.parseDouble(atts.getValue("Lat"));
							double lng = Double.parseDouble(atts.getValue("Lng"));
							mCurrentTimelog.setActualFinishLocation(new LatLng(lat, lng));
							mCurrentTimelog.setFinishGMTTimestamp(atts.getValue("GMTTimestamp"));
						}
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
					else if(localName.equals("ActFinishTime"))
					{
						mBuffer.setLength(0);
						mIsBuffering = true;
						mIsEdited = false;
					}
				}
			break;
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		// Skipped after completion, just as startElement is.
		if(isFilled())
			return;
		
		if (qName.equals("NewValue"))
		{
			mIsBuffering = false;
			// Kept for the enclosing field's end tag, which runs after this and after any
			// OrigValue.
			mNewValue = mBuffer.toString();
		}
		else if (qName.equals("OrigValue"))
		{
			mIsBuffering = false;
			mOrigValue = mBuffer.toString();
		}
		else if(qName.equals("SyncResult"))
		{
			mIsBuffering = false;
			//Only the root-level SyncResult is stored
			if(mNodeLevel == WOROOT)
			{
				// bSyncResult is set only here, so a SyncResult inside a section is neither stored
				// nor counted toward completion.
				mWOListItem.setResult(mBuffer.toString());
				bSyncResult = true;
			}
		}
		else
		{
			switch(mNodeLevel)
			{
				case WOROOT:
				{
					if(qName.equals("SyncStatus"))
					{
						mIsBuffering = false;
						mWOListItem.setSyncStatus (mBuffer.toString());
						bSyncStatus = true;
					}
					else if(qName.equals("WorkOrderCode"))
					{
						mIsBuffering = false;
						mWOListItem.setWOCode(mBuffer.toString());
						bWOCode = true;
					}
					else if(qName.equals("CallDate"))
					{
						mIsBuffering = false;
						mWOListItem.setCallDate(mBuffer.toString());
						bCallDate = true;
					}
					else if(qName.equals("ScheduleDate"))
					{
						mIsBuffering = false;
						mWOListItem.setScheduleDate(mBuffer.toString());
						bSchedDate = true;
					}
					else if(qName.equals("CompletedDate"))
					{
						mIsBuffering = false;
						mWOListItem.setCompletedDate(mBuffer.toString());
						bCompletedDate = true;
					}
					
				}break;
				case WOINFO:
				{
					if(qName.equals("WorkOrderInformation"))
					{
						// Closing the information section sets no flag; its completion rests on
						// the flags of its fields.
						mNodeLevel = WOROOT;
					}
					else if(qName.equals("PropertyCode"))
					{
						mIsBuffering = false;
						
						// An edited property code keeps both sides, and an unedited one stores the
						// same text as both current and original.
						if(mIsEdited)
						{
							// If only OrigValue was present, mNewValue is still null and null
							// becomes the current value.
							mWOListItem.setPropertyCode(mNewValue);
							mWOListItem.setPropertyCodeOrig(mOrigValue);
						}
						else
						{
							mWOListItem.setPropertyCode(mBuffer.toString());
							mWOListItem.setPropertyCodeOrig(mBuffer.toString());
						}
						
						bProp = true;
					}
					else if(qName.equals("Unit"))
					{
						mIsBuffering = false;
						
						// For Unit and the fields after it, only the new value is kept; an
						// OrigValue child is read but dropped.
						if(mIsEdited)
							mWOListItem.setUnitCode(mNewValue);
						else
							mWOListItem.setUnitCode(mBuffer.toString());
						
						bUnit = true;
					}
					else if(qName.equals("BriefDesc"))
					{
						mIsBuffering = false;
						
						if(mIsEdited)
							mWOListItem.setDescription(mNewValue);
						else
							mWOListItem.setDescription(mBuffer.toString());
						
						bDesc = true;
					}
					else if(qName.equals("Priority"))
					{
						mIsBuffering = false;
						
						if(mIsEdited)
							mWOListItem.setPriority(mNewValue);
						else
							mWOListItem.setPriority(mBuffer.toString());
						
						bPriority = true;
					}
					else if(qName.equals("Category"))
					{
						mIsBuffering = false;
						
						if(mIsEdited)
							mWOListItem.setCategory(mNewValue);
						else
							mWOListItem.setCategory(mBuffer.toString());
						
						bCategory = true;
					}
					else if(qName.equals("SubCategory"))
					{
						mIsBuffering = false;
						
						if(mIsEdited)
							mWOListItem.setSubCategory(mNewValue);
						else
							mWOListItem.setSubCategory(mBuffer.toString());
						
						bSubCategory = true;
					}
					else if(qName.equals("Status"))
					{
						mIsBuffering = false;
						if(mIsEdited)
							mWOListItem.setWOStatus(mNewValue);
						else
							mWOListItem.setWOStatus(mBuffer.toString());
						bStatus = true;
					}
					else if(qName.equals("DueDate"))
					{
						mIsBuffering = false;
						if(mIsEdited)
							mWOListItem.setDueDate(mNewValue);
						else
							mWOListItem.setDueDate(mBuffer.toString());
						bDueDate = true;
					}
					else if(qName.equals("VendorName"))
					{
						mIsBuffering = false;
						
						if(mIsEdited)
							mWOListItem.setVendorName(mNewValue);
						else
							mWOListItem.setVendorName(mBuffer.toString());
					}
				}break;
				case SCHEDULEDATETIME:
				{
					// Closing the schedule section returns to the root; ScheduleDate is a separate
					// root-level field.
					if(qName.equals("ScheduleDateTime"))
					{
						mNodeLevel = WOROOT;
					}
					else if(qName.equals("FromDate"))
					{
						mIsBuffering = false;
						// Schedule fields take the collected text directly, without reading
						// mIsEdited.
						mCurrentScheduleDateTime.setFromDate(mBuffer.toString());
					
					}
					else if(qName.equals("FromTime"))
					{
						mIsBuffering = false;
						mCurrentScheduleDateTime.setFromTime(mBuffer.toString());
					}
					else if(qName.equals("ToDate"))
					{
						mIsBuffering = false;
						mCurrentScheduleDateTime.setToDate(mBuffer.toString());
					}
					else if(qName.equals("ToTime"))
					{
						mIsBuffering = false;
						mCurrentScheduleDateTime.setToTime(mBuffer.toString());
					}
				}break;
				case ADDRESS:
				{
					if(qName.equals("Address"))
					{
						// Address counts as complete when its section closes, whichever children
						// it had, even none.
						mNodeLevel = WOINFO;
						bAddress = true;
					}
					else if(localName.equals("Address1"))
					{
						// Address children take the buffered text directly and ignore mIsEdited.
						mWOListItem.getWorkOrderInformation().getAddress().setAddress1(mBuffer.toString());
					}
					else if(localName.equals("Address2"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setAddress2(mBuffer.toString());
					}
					else if(localName.equals("Address3"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setAddress3(mBuffer.toString());
					}
					else if(localName.equals("Address4"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setAddress4(mBuffer.toString());
					}
					else if(localName.equals("City"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setCity(mBuffer.toString());
					}
					else if(localName.equals("State"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setState(mBuffer.toString());
					}
					else if(localName.equals("ZipCode"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setZipCode(mBuffer.toString());
					}
					else if(localName.equals("Country"))
					{
						mWOListItem.getWorkOrderInformation().getAddress().setCountry(mBuffer.toString());
					}
				}break;
				case WOLABOR:
				{
					if(qName.equals("WorkOrderLabor"))
					{
						mNodeLevel = WOROOT;
						// Labor counts as complete when its section closes, with any number of
						// TimeLog entries, including zero.
						bLabor = true;
					}
					//Labor timesheet information
					else if(localName.equals("TimeLog"))
					{
						// The time log is added only when it closes, after its children have
						// filled it. Those children must sit inside a TimeLog, because only its
						// start tag creates mCurrentTimelog.
						mWOListItem.getWorkOrderLabor().getTimelogs().add(mCurrentTimelog);
					}
					else if(localName.equals("ActStartDate"))
					{
						mIsBuffering = false;
						// An edited time value keeps both new and original text, and an unedited
						// one stores the same text in both.
						if(mIsEdited){
							mCurrentTimelog.setActualStartDateNew(mNewValue);
							mCurrentTimelog.setActualStartDateOrig(mOrigValue);
						}
						else{
							mCurrentTimelog.setActualStartDateNew(mBuffer.toString());
							mCurrentTimelog.setActualStartDateOrig(mBuffer.toString());
						}
					}
					else if(localName.equals("ActStartTime"))
					{
						mIsBuffering = false;
						if(mIsEdited){
							mCurrentTimelog.setActualStartTimeNew(mNewValue);
							mCurrentTimelog.setActualStartTimeOrig(mOrigValue);
						}
						else{
							mCurrentTimelog.setActualStartTimeNew(mBuffer.toString());
							mCurrentTimelog.setActualStartTimeOrig(mBuffer.toString());
						}
					}
					else if(localName.equals("ActFinishDate"))
					{
						mIsBuffering = false;
						if(mIsEdited){
							mCurrentTimelog.setActualFinishDateNew(mNewValue);
							mCurrentTimelog.setActualFinishDateOrig(mOrigValue);
						}
						else{
							mCurrentTimelog.setActualFinishDateNew(mBuffer.toString());
							mCurrentTimelog.setActualFinishDateOrig(mBuffer.toString());
						}
					}
					else if(localName.equals("ActFinishTime"))
					{
						mIsBuffering = false;
						if(mIsEdited){
							mCurrentTimelog.setActualFinishTimeNew(mNewValue);
							mCurrentTimelog.setActualFinishTimeOrig(mOrigValue);
						}
						else{
							mCurrentTimelog.setActualFinishTimeNew(mBuffer.toString());
							mCurrentTimelog.setActualFinishTimeOrig(mBuffer.toString());
						}
					}
				}
				break;
			}
			// Cleared after every field or section end, so an edited value cannot carry over into
			// the next field.
			mNewValue = null;
			mOrigValue = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several calls, so text is appended instead of assigned.
		if(mIsBuffering)
		{
			mBuffer.append(ch, start, length);
		}	
	}

}
