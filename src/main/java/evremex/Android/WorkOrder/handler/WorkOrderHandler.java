/*
 * Builds a WorkOrder object from a SAX stream of work-order XML: header fields, information
 * fields, schedule, attachments, call center log, signature, materials, labor time logs, subtasks,
 * status changes and per-field sync errors. startElement looks at each element's name and either
 * arms the shared mBuffer to collect text or creates the child object or list that later elements
 * fill. characters appends text only while mIsBuffering is on, and endElement turns the collected
 * text into a field value or adds the finished child to its list. State carries context between
 * callbacks: mCurrentMainNode names the section last opened, mCurrentElement names the field whose
 * OrigValue and NewValue children come next, and mEdited records whether such a child was seen.
 * Every branch matches the SAX local name rather than qName, and SAX leaves the local name empty
 * when namespace processing is off, so the parser must run with it on.
 */
package evremex.Android.WorkOrder.handler;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.workorder.CallCenterCall;
import evremex.Android.WorkOrder.data.workorder.Item;
import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.data.workorder.SubTaskItem;
import evremex.Android.WorkOrder.data.workorder.SyncResultMessage;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;
import evremex.Android.WorkOrder.data.workorder.WorkOrderStatusChange;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Extends DefaultHandler and overrides only startElement, endElement and characters, so every
 * other SAX event keeps the inherited default behavior. The fields below carry state from one
 * callback to the next within a parse, which is why the order of elements in the document matters
 * to the results.
 */
public class WorkOrderHandler extends DefaultHandler {

    /**
     * Name of the last field element that can hold OrigValue and NewValue children; the endElement
     * branches for those two children read it to choose which pair of setters receives the text.
     * It is not cleared when the field closes, so it keeps naming that field until another field
     * element opens.
     */
    private String mCurrentElement;
    /**
     * Set when WorkOrder, WorkOrderInformation, WorkOrderSignature, WorkOrderMaterial,
     * WorkOrderLabor or WorkOrderSubTask opens, and never cleared, so after a section closes it
     * still names that section until the next one opens. SyncResult and SyncResultMessage route
     * their data by it and call equals on it, so they must come after one of these section
     * elements has opened.
     */
    private String mCurrentMainNode;	//Parent nodes of detail sections.
    /**
     * Gate for characters: startElement turns it on for each element whose text is wanted, and
     * every endElement turns it off first, so text that follows a child's end tag, and text inside
     * elements that never turn it on, is not collected.
     */
    protected boolean mIsBuffering = false;

    protected WorkOrder mWorkOrder;
    /**
     * Single text collector shared by all elements; each buffered element empties it when it
     * opens, so at any endElement it holds the text of the most recently opened buffered element.
     */
    protected StringBuffer mBuffer;
    /**
     * Created when CallCenterLog opens and handed to the work order when it closes; each
     * CallCenterLogDetail end appends one entry to it.
     */
    private ArrayList<CallCenterCall> mCurrentCallCenterCallList;
    /**
     * Call center entry being filled; created by each CallCenterLogDetail start, and its id and
     * login date are set by the child elements before the detail closes.
     */
    private CallCenterCall mCurrentCallCenterCall;
    /**
     * False when a field element opens and true once an OrigValue child opens inside it. A field's
     * own end stores its buffered text as the original value only while this is false, so a field
     * that carried an OrigValue child is not overwritten by the leftover NewValue text still in
     * the buffer.
     */
    private boolean mEdited;
    /**
     * Created when WorkOrderStatusChanges opens; each StatusChange end appends
     * mCurrentStatusChange, and the list is handed to the work order when the block closes.
     */
    private ArrayList<WorkOrderStatusChange> mCurrentStatusChangeList;
    private WorkOrderStatusChange mCurrentStatusChange;
    /**
     * Created when WorkOrderLabor opens; only time logs that pass isValidLabor are appended, and
     * the list is handed to the labor section when it closes.
     */
    private ArrayList<Timelog> mCurrentTimeLogList;
    private Timelog mCurrentTimeLog;
    /**
     * Created when WorkOrderMaterial opens; only items that pass isValidMaterial are appended.
     * mCurrentItem below is also the target of OrigValue and NewValue for material fields and of a
     * SyncResultMessage in the material section.
     */
    private ArrayList<Item> mCurrentItemList;
    private Item mCurrentItem;
    /**
     * Created when WorkOrderSubTask opens; only subtasks that pass isValidSubTask are appended
     * when each SubTask closes.
     */
    private ArrayList<SubTaskItem> mCurrentSubTaskList;
    private SubTaskItem mCurrentSubTask;
    /**
     * Collects every non-empty attachment name inside one WorkOrderAttachments block, alongside
     * the split lists below.
     */
    private ArrayList<String> mCurrentAttachmentList;
    /**
     * Attachment names ending in .jpg or .jpeg, in any letter case; handed to the work order as
     * its image attachments when the block closes.
     */
    private ArrayList<String> mCurrentImageAttachmentList;   
    /**
     * Attachment names with any other ending; handed to the work order as its voice attachments
     * when the block closes.
     */
    private ArrayList<String> mCurrentVoiceAttachmentList;
    /**
     * Signature being filled; created by each Signature start and set on the work order when that
     * Signature closes, so with several Signature elements the last one remains.
     */
    private WorkOrderSignature mCurrentSignature;
    /**
     * Schedule object created by ScheduleDateTime and attached to the work order at once;
     * FromDate, FromTime, ToDate and ToTime write into it when they close.
     */
    private ScheduleDateTime mCurrentScheduleDateTime;
    /**
     * Created by each SyncResultMessage start; every ...Err element inside adds one message, and
     * the list is attached by section when SyncResultMessage closes.
     */
    private ArrayList<SyncResultMessage> mCurrentSyncResultMessageList;
    /**
     * Message being built by the current ...Err element: its edited flag and node name come from
     * startElement, its text from endElement.
     */
    private SyncResultMessage mCurrentSyncResultMessage;
    /**
     * Set by setWorkOrder and never cleared, so from then on every WorkOrder element handled by
     * this instance clears and refills the same object instead of creating a new one.
     */
    private boolean mIsSingleWorkOrderUpdatedByRef = false;

 
    /**
     * Only the buffer is allocated here; mWorkOrder stays null until setWorkOrder is called or a
     * WorkOrder element opens, and the section lists and current objects stay null until their
     * container elements open.
     */
    public WorkOrderHandler() {
        super();
        mBuffer = new StringBuffer();
    }

    /**
     * Returns the object filled by the last WorkOrder element seen. Without setWorkOrder, each
     * WorkOrder element creates a new object, so earlier ones in the same document are replaced
     * and not returned; null if setWorkOrder was not called and no WorkOrder element was parsed.
     */
    public WorkOrder getWorkOrder() {
        return mWorkOrder;
    }
  
    /**
     * Precondition: call before parsing. The flag set here makes the WorkOrder start clear this
     * object rather than replace it, so any caller already holding the reference sees the parsed
     * data in it.
     */
    public void setWorkOrder(WorkOrder workOrder) {
        mWorkOrder = workOrder;
        
        //Because an existing work order object is used, the work order must be cleared of existing data at the earliest opportunity.
        mIsSingleWorkOrderUpdatedByRef = true;
    }

    /**
     * Dispatches on the element's local name. Leaf elements whose text is wanted empty mBuffer and
     * turn buffering on; field elements that may hold OrigValue and NewValue children also record
     * their name in mCurrentElement and reset mEdited; container elements create the list or
     * object their children fill; each ...Err element starts a SyncResultMessage. A name matched
     * by no branch changes nothing except, through the final check, the header-only flag.
     */
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
    	
        // Root of one work order. Which object this branch picks, the reused one or a fresh one,
        // is the object every later setter in this handler writes into.
        if (name.equals("WorkOrder")) {
        	if (mIsSingleWorkOrderUpdatedByRef) {
        		// Cleared before any attribute is copied, so values left from the object's earlier
        		// contents do not mix with the ones parsed now.
        		mWorkOrder.clearWorkOrder();
        	}
        	else {
        		// A fresh object replaces any work order built from an earlier WorkOrder element
        		// in the same stream.
        		mWorkOrder = new WorkOrder();
        	}
        	
        	// Routes SyncResult text to the work order itself until a detail section opens.
        	mCurrentMainNode = "WorkOrder";
        	
        	// Attributes.getValue returns null for an attribute that is absent, so missing md5sum,
        	// IsAssigned or GUID attributes are passed on as null.
        	mWorkOrder.setMD5Sum(atts.getValue("md5sum"));
        	mWorkOrder.setIsAssigned(atts.getValue("IsAssigned"));
        	mWorkOrder.setUUID(atts.getValue("GUID"));
        	
        	// Compared case-sensitively with the toString of None and Partial; an absent attribute
        	// and any other text both fall back to Full. Example: a value equal to
        	// Global.EditableType.Partial.toString() selects Partial, while an empty string
        	// selects Full.
        	String editable = atts.getValue("IsEditable");
          if (null != editable) {
            if (editable.equals(Global.EditableType.None.toString()))
              mWorkOrder.setIsEditable(Global.EditableType.None);
            else if (editable.equals(Global.EditableType.Partial.toString()))
              mWorkOrder.setIsEditable(Global.EditableType.Partial);
            else
              mWorkOrder.setIsEditable(Global.EditableType.Full);
          }
          else {
              mWorkOrder.setIsEditable(Global.EditableType.Full);
          }
        }
        // Main Node - Parsing Begins//
        else if (name.equals("SyncStatus")) {
            // SyncStatus and the other plain leaf elements that follow only arm the buffer; the
            // matching endElement branch stores their text.
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("SyncResult")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("WorkOrderCode")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Completed")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("CallDate")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("ScheduleDate")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("CompletedDate")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("ScheduleDateTime")) {
            // The buffer is armed here too, but endElement has no ScheduleDateTime branch, so only
            // its four child elements produce values.
            mIsBuffering = true;
            mBuffer.setLength(0);
            
            // Created and attached right away so FromDate, FromTime, ToDate and ToTime fill it in
            // place as they close; those children must sit after this element, since they write
            // into the object held in mCurrentScheduleDateTime.
            mCurrentScheduleDateTime = new ScheduleDateTime();
            mWorkOrder.setScheduleDateTime(mCurrentScheduleDateTime);
        }
        else if (name.equals("FromDate")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("FromTime")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("ToDate")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("ToTime")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("Attachment")) {
        	// Each Attachment holds one file name; endElement sorts it by extension into the image
        	// or voice list of the enclosing WorkOrderAttachments block.
        	mIsBuffering = true;
        	mBuffer.setLength(0);
        }
        //WorkOrderInformation Details//
        else if (name.equals("WorkOrderInformation")) {
        	// Only switches the routing context for SyncResult and SyncResultMessage; the
        	// information fields below write into the work order's information object whatever
        	// section is current.
        	mCurrentMainNode = "WorkOrderInformation";
        }
        else if (name.equals("TemplateCode")) {
        	// Field elements like this one record their name so a nested OrigValue or NewValue
        	// knows which pair of setters to call, and reset mEdited so that a plain value with no
        	// such children is stored as the original when the field closes.
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("PropertyCode")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
            
            // Only the text "yes", in any letter case, disables the field; an absent attribute or
            // any other value leaves it enabled. Example: IsDisabled="YES" gives true,
            // IsDisabled="1" gives false.
            if (atts.getValue("IsDisabled") != null) {
            	mWorkOrder.getWorkOrderInformation().setIsPropertyDisabled(atts.getValue("IsDisabled").equalsIgnoreCase("yes"));
            }
            else {
            	mWorkOrder.getWorkOrderInformation().setIsPropertyDisabled(false);
            }
        }
        else if (name.equals("BuildingCode")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("Unit")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("Address1")) {
            // Address lines, city, state, zip code and country neither set mCurrentElement nor
            // reset mEdited; their endElement branches store the text directly, and an OrigValue
            // or NewValue inside them would be routed by whatever field last set mCurrentElement.
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Address2")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Address3")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Address4")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("City")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("State")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("ZipCode")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Country")) {
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Asset")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("VendorName")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("Priority")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("PriorityNotes")) {
            // PriorityNotes is stored as-is on close, with no original and new value pair.
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
        else if (name.equals("Category")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
            
            // Same rule as PropertyCode: "yes" in any case disables the category, anything else or
            // a missing attribute enables it.
            if (atts.getValue("IsDisabled") != null) {
            	mWorkOrder.getWorkOrderInformation().setIsCategoryDisabled(atts.getValue("IsDisabled").equalsIgnoreCase("yes"));
            }
            else {
            	mWorkOrder.getWorkOrderInformation().setIsCategoryDisabled(false);
            }
        }
        else if (name.equals("SubCategory")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
            
            // Same IsDisabled rule, applied to the subcategory.
            if (atts.getValue("IsDisabled") != null) {
            	mWorkOrder.getWorkOrderInformation().setIsSubcategoryDisabled(atts.getValue("IsDisabled").equalsIgnoreCase("yes"));
            }
            else {
            	mWorkOrder.getWorkOrderInformation().setIsSubcategoryDisabled(false);
            }
        }
        else if (name.equals("Contact")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("ContactInfo")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("ContactEmail")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("BriefDesc")) {
        	mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
        else if (name.equals("ProblemDesc")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
        }
		else if (name.equals("TechnicianNotes")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
		}
		else if (name.equals("BillTo")) {
		  // BillTo follows the field pattern; on close its text goes through the Tenant setters of
		  // the information object.
		  mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
		}
		else if (name.equals("OccupantName")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
		}
		else if (name.equals("DueDate")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
    		// Unlike the other IsDisabled flags, a missing attribute here leaves the due date
    		// disabled; only an explicit value other than "yes" enables it.
    		if (atts.getValue("IsDisabled") != null) {
    			mWorkOrder.getWorkOrderInformation().setIsDueDateDisabled(atts.getValue("IsDisabled").equalsIgnoreCase("yes"));
    		}
    		else {
    			mWorkOrder.getWorkOrderInformation().setIsDueDateDisabled(true);
    		}
		}
		else if (name.equals("TenantResponsible")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
		}
        else if (name.equals("MaintenanceNotes")) {
			// Sets mCurrentElement but does not reset mEdited, and no OrigValue or NewValue branch
			// matches MaintenanceNotes; its end stores the text unconditionally.
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
        }
		else if (name.equals("OKToEnter")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
		}
		else if (name.equals("AccessNotes")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
		}
		else if (name.equals("Status")) {
			// Status opens a field that can hold OrigValue and NewValue children, so
			// mCurrentElement and mEdited are both set here.
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
    		// Status uses the same IsDisabled rule as category: a missing attribute leaves it
    		// enabled.
    		if (atts.getValue("IsDisabled") != null) {
    			mWorkOrder.getWorkOrderInformation().setIsStatusDisabled(atts.getValue("IsDisabled").equalsIgnoreCase("yes"));
    		}
    		else {
    			mWorkOrder.getWorkOrderInformation().setIsStatusDisabled(false);
    		}
		}
		else if (name.equals("Reason")) {
			mCurrentElement = name;
            mIsBuffering = true;
            mBuffer.setLength(0);
            mEdited = false;
		}
		else if (name.equals("GMTStatus")) {
			// GMTStatus and GMTCreated buffer their text without resetting mEdited; endElement
			// trims the text and keeps the earlier value when it is blank.
			mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
		}
    else if (name.equals("GMTCreated")) {
			mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
    }
    else if (name.equals("UserDefined0")) {
      // The seven UserDefined fields map by the digit in their name to indexes 0 to 6 of
      // setUserDefinedOrig and setUserDefinedNew.
      mCurrentElement = name;
  		 mIsBuffering = true;
         mBuffer.setLength(0);
         mEdited = false;
    }
    else if (name.equals("UserDefined1")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("UserDefined2")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("UserDefined3")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("UserDefined4")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("UserDefined5")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("UserDefined6")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    //Attachment Details//
    else if (name.equals("WorkOrderAttachments")) {
    	// Three fresh lists per attachments block: all names, images and others. Attachment
    	// elements must sit inside this block, because their end adds to lists created here.
    	mCurrentAttachmentList = new ArrayList<String>();
        mCurrentImageAttachmentList = new ArrayList<String>();
        mCurrentVoiceAttachmentList = new ArrayList<String>();
    }

    //Call Center Details//
    else if (name.equals("CallCenterLog")) {
    	// A new list per log block; it reaches the work order only when CallCenterLog closes.
    	mCurrentCallCenterCallList = new ArrayList<CallCenterCall>();
    }
    else if (name.equals("CallCenterLogDetail")) {
    	// A new entry per detail; it is added to the list when CallCenterLogDetail closes, after
    	// its id and login time have been read.
    	mCurrentCallCenterCall = new CallCenterCall();
    }
    else if (name.equals("CallCenterLogId")) {
    	// CallCenterLogId and LoginTime only arm the buffer; their ends write into the current
    	// call center entry.
    	mIsBuffering = true;
        mBuffer.setLength(0);
    }
    else if (name.equals("LoginTime")) {
    	mIsBuffering = true;
        mBuffer.setLength(0);
    }
    
    //Signature Details//
    else if (name.equals("WorkOrderSignature")) {
    	// Makes the signature block the current section; SyncResult and SyncResultMessage have no
    	// branch for it, so their data is dropped while it is current.
    	mCurrentMainNode = "WorkOrderSignature";
    }
    else if (name.equals("Signature")) {
    	// A new signature per Signature element; the optional ID attribute is copied only when
    	// present.
    	mCurrentSignature = new WorkOrderSignature();
    	if (atts.getValue("ID") != null) {
    		mCurrentSignature.setId(atts.getValue("ID"));
    	}
    }
    else if (name.equals("SignerName")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("DateSigned")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    //Material Details//
    else if (name.equals("WorkOrderMaterial")) {
    	// Opens the materials section: SyncResult and SyncResultMessage now route to materials,
    	// and a fresh item list starts, handed to the work order when the section closes.
    	mCurrentMainNode = "WorkOrderMaterial";
    	mCurrentItemList = new ArrayList<Item>();
    }
    else if (name.equals("Item")) {
    	// A new Item per element. The ID attribute becomes its detail id, which isValidMaterial
    	// later checks; IsUpdated and IsDeleted are set only when present, true for "Yes" in any
    	// case, and otherwise left at whatever Item holds by default.
    	mCurrentItem = new Item();
    	if (atts.getValue("ID") != null) {
    		mCurrentItem.setWODetailId(atts.getValue("ID"));
    	}
    	if (atts.getValue("IsUpdated") != null) {
    		mCurrentItem.setIsUpdated(atts.getValue("IsUpdated").equalsIgnoreCase("Yes"));
    	}
    	if (atts.getValue("IsDeleted") != null) {
    		mCurrentItem.setIsDeleted(atts.getValue("IsDeleted").equalsIgnoreCase("Yes"));
    	}    	
		// GUID is copied even when the attribute is missing, which passes null.
		mCurrentItem.setUUID(atts.getValue("GUID"));    	
    }
    else if (name.equals("ItemTypeCode")) {
    	// Material fields follow the field pattern so OrigValue and NewValue children route to the
    	// current item.
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("InvLocationCode")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("ItemTypeDesc")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("Quantity")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    //TimeLog Details//
    else if (name.equals("WorkOrderLabor")) {
    	// Opens the labor section: SyncResult and SyncResultMessage now route to labor, and a
    	// fresh time log list starts.
    	mCurrentMainNode = "WorkOrderLabor";
    	mCurrentTimeLogList = new ArrayList<Timelog>();
    }
    else if (name.equals("TimeLog")) {
    	// A new time log per element. Unlike Item, missing IsUpdated, IsDeleted and IsPickUp
    	// attributes are written as false explicitly; the time log's detail id comes from a
    	// WODetailId child, not an attribute.
    	mCurrentTimeLog = new Timelog();
    	if (atts.getValue("IsUpdated") != null) {
    		mCurrentTimeLog.setIsUpdated(atts.getValue("IsUpdated").equalsIgnoreCase("Yes"));
    	}
    	else {
    		mCurrentTimeLog.setIsUpdated(false);
    	}
    	if (atts.getValue("IsDeleted") != null) {
    		mCurrentTimeLog.setIsDeleted(atts.getValue("IsDeleted").equalsIgnoreCase("Yes"));
    	}
    	else {
    		mCurrentTimeLog.setIsDeleted(false);
    	}
    	if (atts.getValue("IsPickUp") != null) {
    		mCurrentTimeLog.setIsPickUp(atts.getValue("IsPickUp").equalsIgnoreCase("Yes"));
    	}
    	else {
    		mCurrentTimeLog.setIsPickUp(false);
    	}
		mCurrentTimeLog.setUUID(atts.getValue("GUID"));    	
    }
    else if (name.equals("ActStartDate")) {
    	// The start location and timestamp are recorded only when Lat, Lng and GMTTimestamp are
    	// all present. Example: Lat="40.5" and Lng="-74.25" give LatLng(40.5, -74.25); text that
    	// Double.parseDouble cannot read throws NumberFormatException, which is unchecked and ends
    	// the parse.
    	if ((atts.getValue("Lat") != null) && (atts.getValue("Lng") != null) && (atts.getValue("GMTTimestamp") != null)) {
    		double lat = Double.parseDouble(atts.getValue("Lat"));
    		double lng = Double.parseDouble(atts.getValue("Lng"));
    		mCurrentTimeLog.setActualStartLocation(new LatLng(lat, lng));
    		mCurrentTimeLog.setStartGMTTimestamp(atts.getValue("GMTTimestamp"));
    	}
    	
    	// After the attributes, the date text itself is buffered like any other field and may
    	// carry OrigValue and NewValue children.
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("ActStartTime")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("ActFinishDate")) {
    	// Same rule as ActStartDate, writing the finish location and finish timestamp instead.
    	if ((atts.getValue("Lat") != null) && (atts.getValue("Lng") != null) && (atts.getValue("GMTTimestamp") != null)) {
    		double lat = Double.parseDouble(atts.getValue("Lat"));
    		double lng = Double.parseDouble(atts.getValue("Lng"));
    		mCurrentTimeLog.setActualFinishLocation(new LatLng(lat, lng));
    		mCurrentTimeLog.setFinishGMTTimestamp(atts.getValue("GMTTimestamp"));
    	}

    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("ActFinishTime")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    //Subtask Details//
    else if (name.equals("WorkOrderSubTask")) {
    	// Opens the subtask section: SyncResult and SyncResultMessage now route to subtasks, and a
    	// fresh subtask list starts.
    	mCurrentMainNode = "WorkOrderSubTask";
    	mCurrentSubTaskList = new ArrayList<SubTaskItem>();
    }
    else if (name.equals("SubTask")) {
    	// A new subtask per element; a missing IsUpdated attribute is written as false, and only
    	// "Yes" in any case gives true.
    	mCurrentSubTask = new SubTaskItem();
        if (atts.getValue("IsUpdated") != null) {
        	mCurrentSubTask.setIsUpdated(atts.getValue("IsUpdated").equalsIgnoreCase("Yes"));
        } else {
            mCurrentSubTask.setIsUpdated(false);
        }
    }
    else if (name.equals("SubTaskWOId")) {
    	// Subtask fields follow the field pattern, but OrigValue and NewValue branches exist only
    	// for SubTaskStatus and SubTaskTechNotes; the other subtask fields are stored directly
    	// when they close.
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("SubTaskBriefDesc")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("SubTaskPriority")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("SubTaskTechNotes")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("SubTaskCategory")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("SubTaskSubCategory")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("SubTaskAccessNotes")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    
    else if (name.equals("SubTaskProblemDesc")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    else if (name.equals("SubTaskStatus")) {
    	mCurrentElement = name;
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = false;
    }
    else if (name.equals("SubTaskGMTStatus")) {
      mCurrentElement = name;
      mIsBuffering = true;
      mBuffer.setLength(0);
      mEdited = false;
    }
    //change data details//
    else if (name.equals("WODetailId")) {
        // Buffered in any section, but endElement writes it only to the current time log.
        mIsBuffering = true;
        mBuffer.setLength(0);
    }
    else if (name.equals("OrigValue")) {
        // Marks the enclosing field as edited so the field's own end does not overwrite what this
        // child stores; which field it belongs to comes from mCurrentElement.
        mIsBuffering = true;
        mBuffer.setLength(0);
        mEdited = true;
    }
    else if (name.equals("NewValue")) {
        // Leaves mEdited alone. Example: Priority containing only NewValue "2" stores "2" as the
        // new value, and because mEdited is still false the Priority end then stores the same
        // leftover "2" as the original too.
        mIsBuffering = true;
        mBuffer.setLength(0);
    }
    else if (name.equals("WorkOrderStatusChanges")) {
    	// A new list per block; each StatusChange end appends to it.
    	mCurrentStatusChangeList = new ArrayList<WorkOrderStatusChange>();
    }
    else if (name.equals("StatusChange")) {
    	// A new status change per element, filled by StatusValue, ReasonValue and UTCTimestamp.
    	mCurrentStatusChange = new WorkOrderStatusChange();
    }
    else if (name.equals("StatusValue")) {
    	mIsBuffering = true;
        mBuffer.setLength(0);
    }
    else if (name.equals("ReasonValue")) {
        mIsBuffering = true;
        mBuffer.setLength(0);
    }
    else if (name.equals("UTCTimestamp")) {
        mIsBuffering = true;
        mBuffer.setLength(0);
    }
    else if (name.equals("SyncResultMessage")) {
    	// A new list per SyncResultMessage element, so each section's messages are kept apart; the
    	// ...Err elements inside append to it.
    	mCurrentSyncResultMessageList = new ArrayList<SyncResultMessage>();
    }
    
    //errors//
    else if (name.equals("WorkOrderInformationErr")) {
        // Each ...Err element starts one message and buffers its text, which becomes the message
        // value when the element closes.
        mIsBuffering = true;
        mBuffer.setLength(0);
        mCurrentSyncResultMessage = new SyncResultMessage();
        
        // IsEdited defaults to the text "No" when the attribute is absent; otherwise the attribute
        // text is copied unchanged.
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
        
        // The node name is the element's own name, recording which field the error text belongs
        // to.
        mCurrentSyncResultMessage.setNodeName("WorkOrderInformationErr");
    }
    else if (name.equals("TemplateCodeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("TemplateCodeErr");
    }
    else if (name.equals("PropertyCodeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("PropertyCodeErr");
    }
    else if (name.equals("BuildingCodeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("BuildingCodeErr");
    }
    else if (name.equals("UnitErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("UnitErr");
    }
    else if (name.equals("AssetErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("AssetErr");
    }
    else if (name.equals("BillToErr")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      
      mCurrentSyncResultMessage.setNodeName("BillToErr");
    } 
    else if (name.equals("UserDefined0Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined0Err");
    }
    else if (name.equals("UserDefined1Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined1Err");
    }
    else if (name.equals("UserDefined2Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined2Err");
    }
    else if (name.equals("UserDefined3Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined3Err");
    }
    else if (name.equals("UserDefined4Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined4Err");
    }
    else if (name.equals("UserDefined5Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined5Err");
    }
    else if (name.equals("UserDefined6Err")) {
      mIsBuffering = true;
      mBuffer.setLength(0);
      mCurrentSyncResultMessage = new SyncResultMessage();
      
      if (atts.getValue("IsEdited") == null) {
        mCurrentSyncResultMessage.setIsEdited("No");
      }
      else {
        mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
      }
      mCurrentSyncResultMessage.setNodeName("UserDefined6Err");
    }     
    else if (name.equals("PriorityErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("PriorityErr");
    }
    else if (name.equals("CategoryErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("CategoryErr");
    }
    else if (name.equals("SubCategoryErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("SubCategoryErr");
    }
    else if (name.equals("CallerNameErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("CallerNameErr");
    }
    else if (name.equals("CallerPhoneErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("CallerPhoneErr");
    }
    else if (name.equals("CallerEmailErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("CallerEmailErr");
    }
    else if (name.equals("OkToEnterErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("OkToEnterErr");
    }
    else if (name.equals("StatusErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("StatusErr");
    }
    else if (name.equals("ReasonErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ReasonErr");
    }
    else if (name.equals("BriefDescErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("BriefDescErr");
    }
    else if (name.equals("ProblemDescErr")) {
		mIsBuffering = true;
		mBuffer.setLength(0);
		mCurrentSyncResultMessage = new SyncResultMessage();
    
		if (atts.getValue("IsEdited") == null) {
			mCurrentSyncResultMessage.setIsEdited("No");
		}
		else {
			mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
		}
	
    	mCurrentSyncResultMessage.setNodeName("ProblemDescErr");
    }
    else if (name.equals("AccessNotesErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("AccessNotesErr");
    }
    else if (name.equals("TechnicianNotesErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("TechnicianNotesErr");
    }    
    else if (name.equals("ItemErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ItemErr");
    }
    else if (name.equals("ItemTypeCodeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ItemTypeCodeErr");
    }
    else if (name.equals("InvLocationCodeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("InvLocationCodeErr");
    }
    else if (name.equals("ItemTypeDescErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ItemTypeDescErr");
    }
    else if (name.equals("QuantityErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("QuantityErr");
    }
    else if (name.equals("WorkOrderLaborErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("WorkOrderLaborErr");
    }
    else if (name.equals("ScheduledStartDateErr") || name.equals("ScheduledStartTimeErr")
            || name.equals("ScheduledFinishDateErr") || name.equals("ScheduledFinishTimeErr")) {
    	// These four scheduled-date errors share one branch and take the node name from name
    	// itself, which gives the same result as the separate branches around it.
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName(name);
    }
    else if (name.equals("ActStartDateErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ActStartDateErr");
    }
    else if (name.equals("ActStartTimeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ActStartTimeErr");
    }
    else if (name.equals("ActFinishDateErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ActFinishDateErr");
    }
    else if (name.equals("ActFinishTimeErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("ActFinishTimeErr");
    }
    else if (name.equals("SubTaskErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("SubTaskErr");
    }
    else if (name.equals("SubTaskStatusErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("SubTaskStatusErr");
    }
    else if (name.equals("SubTaskTechNotesErr")) {
    	mIsBuffering = true;
    	mBuffer.setLength(0);
    	mCurrentSyncResultMessage = new SyncResultMessage();
        
        if (atts.getValue("IsEdited") == null) {
        	mCurrentSyncResultMessage.setIsEdited("No");
        }
        else {
        	mCurrentSyncResultMessage.setIsEdited(atts.getValue("IsEdited"));
        }
    	
    	mCurrentSyncResultMessage.setNodeName("SubTaskTechNotesErr");
    }
    
    // Runs after the dispatch for every element except WorkOrder, so a work order whose element
    // has any child at all, even one matched by no branch above, loses the header-only flag, while
    // an empty WorkOrder element keeps it. The null check covers elements seen before any work
    // order exists when setWorkOrder was not called.
    if ((mWorkOrder != null) && (mWorkOrder.getHeaderOnly()) && (!name.equals("WorkOrder"))) {
    	//Set the header only flag to false as soon as possible. 
    	mWorkOrder.setHeaderOnly(false);
    }
 }

    /**
     * Stops buffering first, so mBuffer holds the text of the closing element if that element
     * armed it, or otherwise whatever the last buffered element left behind. Each branch then
     * stores that text on the current object, or, for containers and child objects, hands the
     * finished list or object to its owner.
     */
    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        mIsBuffering = false;
    	//Main Node Ending
        if (name.equals("SyncStatus")) {
         	// The text is stored as delivered, with any surrounding whitespace kept.
         	mWorkOrder.setSyncStatus(mBuffer.toString());
        }
        else if (name.equals("SyncResult")) {
        	// Routed by the section last opened. Example: a SyncResult read after
        	// WorkOrderMaterial opened goes to the material section even if that element already
        	// closed; while WorkOrderSignature is current no branch matches and the text is
        	// dropped.
        	if (mCurrentMainNode.equals("WorkOrder")) {
        		mWorkOrder.setResult(mBuffer.toString());
        	}
        	else if (mCurrentMainNode.equals("WorkOrderInformation")) {
        		mWorkOrder.getWorkOrderInformation().setSyncResult(mBuffer.toString());
        	}
        	else if (mCurrentMainNode.equals("WorkOrderMaterial")) {
        		mWorkOrder.getWorkOrderMaterial().setSyncResult(mBuffer.toString());
        	}
        	else if (mCurrentMainNode.equals("WorkOrderLabor")) {
        		mWorkOrder.getWorkOrderLabor().setSyncResult(mBuffer.toString());
        	}
        	else if (mCurrentMainNode.equals("WorkOrderSubTask")) {
        		mWorkOrder.getWorkOrderSubTask().setSyncResult(mBuffer.toString());
        	}
        }
        else if (name.equals("WorkOrderCode")) {
            // The code stored here is read back later when each CallCenterLogDetail closes.
            mWorkOrder.setWOCode(mBuffer.toString());
        }
        else if (name.equals("CallDate")) {
            mWorkOrder.setCallDate(mBuffer.toString());
        }
        else if (name.equals("ScheduleDate")) {
            mWorkOrder.setScheduleDate(mBuffer.toString());
        }
        else if (name.equals("Completed")) {
        	// Only "Yes", in any letter case, counts as completed; empty text or any other word
        	// gives false.
        	mWorkOrder.setIsCompleted(mBuffer.toString().equalsIgnoreCase("Yes"));
        }
        else if (name.equals("CompletedDate")) {
            mWorkOrder.setCompletedDate(mBuffer.toString());
        }
        //WorkOrderInformation Ending
        else if (name.equals("TemplateCode")) {
        	// When mEdited is true an OrigValue child already stored the original and the buffer
        	// now holds NewValue text, so it must not be written as the original; the same test
        	// guards every field end below.
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setTemplateOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("PropertyCode")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setPropertyCodeOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("BuildingCode")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setBuildingOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("Unit")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUnitOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("Address1")) {
			// Address parts are stored unconditionally into the information object's address.
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress1(mBuffer.toString());
        }
        else if (name.equals("Address2")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress2(mBuffer.toString());
        }
        else if (name.equals("Address3")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress3(mBuffer.toString());
        }
        else if (name.equals("Address4")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress4(mBuffer.toString());
        }
        else if (name.equals("City")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setCity(mBuffer.toString());
        }
        else if (name.equals("State")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setState(mBuffer.toString());
        }
        else if (name.equals("ZipCode")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setZipCode(mBuffer.toString());
        }
        else if (name.equals("Country")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setCountry(mBuffer.toString());
        }
        else if (name.equals("Asset")) {
    		if (!mEdited) {
    			mWorkOrder.getWorkOrderInformation().setAssetOrig(mBuffer.toString());
    		}
        }
        else if (name.equals("VendorName")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setVendorNameOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("Priority")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setPriorityOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("PriorityNotes")) {
        	// Stored as-is; there is no edited check for PriorityNotes.
        	mWorkOrder.getWorkOrderInformation().setPriorityNotes(mBuffer.toString());
        }
        else if (name.equals("Contact")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setContactOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("ContactInfo")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setContactInfoOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("ContactEmail")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setContactEmailOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("BriefDesc")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setBriefDescOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("ProblemDesc")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setProblemDescOrig(mBuffer.toString());
        	}
        }  
        else if (name.equals("OKToEnter")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setOKToEnterOrig(mBuffer.toString());
        	}
        }
		else if (name.equals("AccessNotes")) {
			if (!mEdited) {
				mWorkOrder.getWorkOrderInformation().setAccessNotesOrig(mBuffer.toString());
			}
		}        
        else if (name.equals("Category")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setCategoryOrig(mBuffer.toString());
        	}
        }
        else if (name.equals("SubCategory")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setSubCategoryOrig(mBuffer.toString());
        	}
        }
		else if (name.equals("TechnicianNotes")) {
			if (!mEdited) {
				mWorkOrder.getWorkOrderInformation().setTechnicianNotesOrig(mBuffer.toString());
			}
		}
		else if (name.equals("BillTo")) {
		  if (!mEdited) {
      	// BillTo text is written through setTenantOrig, the same setter OrigValue uses for it.
      	mWorkOrder.getWorkOrderInformation().setTenantOrig(mBuffer.toString());
      }   
		}
		else if (name.equals("OccupantName")) {
			if (!mEdited) {
				mWorkOrder.getWorkOrderInformation().setOccupantNameOrig(mBuffer.toString());
			}
		}
		else if (name.equals("DueDate")) {
			if (!mEdited) {
				// The due date text is stored even when the IsDisabled attribute marked the field
				// disabled; the two are recorded separately.
				mWorkOrder.getWorkOrderInformation().setDueDateOrig(mBuffer.toString());
			}
		}
		else if (name.equals("TenantResponsible")) {
			if (!mEdited) {
				mWorkOrder.getWorkOrderInformation().setTenantResponsibleOrig(mBuffer.toString());
			}
		}
        else if (name.equals("MaintenanceNotes")) {
      	// MaintenanceNotes is stored whatever mEdited holds.
      	mWorkOrder.getWorkOrderInformation().setMaintenanceNotes(mBuffer.toString());
      }
		else if (name.equals("Status")) {
			if (!mEdited) {
				mWorkOrder.getWorkOrderInformation().setStatusOrig(mBuffer.toString());
			}
		}
		else if (name.equals("Reason")) {
			if (!mEdited) {
				mWorkOrder.getWorkOrderInformation().setReasonOrig(mBuffer.toString());
			}
		}
        else if (name.equals("UserDefined0")) {
        	if (!mEdited) {
        		// Index 0 matches UserDefined0; each of the six branches that follow uses the
        		// digit from its own element name.
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(0, mBuffer.toString());
        	}
        }
        else if (name.equals("UserDefined1")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(1, mBuffer.toString());
        	}
        }
        else if (name.equals("UserDefined2")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(2, mBuffer.toString());
        	}
        }
        else if (name.equals("UserDefined3")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(3, mBuffer.toString());
        	}
        }
        else if (name.equals("UserDefined4")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(4, mBuffer.toString());
        	}
        }
        else if (name.equals("UserDefined5")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(5, mBuffer.toString());
        	}
        }
        else if (name.equals("UserDefined6")) {
        	if (!mEdited) {
        		mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(6, mBuffer.toString());
        	}
        }
    	else if (name.equals("GMTStatus")) {
      	// Trimmed before storing; blank text leaves any GMTStatus already on the information
      	// object unchanged rather than clearing it. Example: "  " is skipped and " X " is stored
      	// as "X".
      	String gmtstatus = mBuffer.toString().trim();
            if (!gmtstatus.trim().equals("")) {
                mWorkOrder.getWorkOrderInformation().setGMTStatus(gmtstatus);
            }
      }
      else if (name.equals("GMTCreated")) {
      	// Same blank-skipping and trimming rule as GMTStatus, for the created timestamp.
      	String gmtcreated = mBuffer.toString().trim();
        if (!gmtcreated.trim().equals("")) {
        	mWorkOrder.getWorkOrderInformation().setGMTCreated(gmtcreated);
        }
      }
        //Attachment Ending//
        else if (name.equals("Attachment")) {
            String strFileName = mBuffer.toString();
            // Names that Common.isEmpty reports as empty are skipped entirely and reach none of
            // the three lists.
            if (!Common.isEmpty(strFileName)) {
                //add image files to the image attachment list
                if (strFileName.toLowerCase(Locale.US).endsWith(".jpg") || strFileName.toLowerCase(Locale.US).endsWith(".jpeg")) {
                    // Lower-casing with Locale.US makes the test case-insensitive without
                    // depending on the device locale. Example: "Photo.JPG" and "a.jpeg" land here.
                    mCurrentImageAttachmentList.add(strFileName);
                }
                //add any other files to the voice attachment list
                else {
                    // Every other extension goes here, for example "note.png" or "clip.amr".
                    mCurrentVoiceAttachmentList.add(strFileName);
                }
                // Each kept name is also added to the combined list, after its image or voice
                // list.
                mCurrentAttachmentList.add(strFileName);
            }
        }
        //call center logs//
        else if (name.equals("CallCenterLogId")) {
        	// Parsed with Long.parseLong, so whitespace or any non-digit text throws
        	// NumberFormatException, which is unchecked and ends the parse.
        	mCurrentCallCenterCall.setCallLogId(Long.parseLong(mBuffer.toString()));
        }
        else if (name.equals("LoginTime")) {
            // A conversion failure is logged and the login date is left unset, so one bad
            // timestamp does not stop the parse.
            try {
                mCurrentCallCenterCall.setLoginDate(SQLiteUtils.toSQLiteCompatibleDateFromString(mBuffer.toString()));
            }
            catch (Exception ex) {
                Log.e("", "", ex);
            }
        }
        else if (name.equals("CallCenterLogDetail")) {
        	// The call's work order id is read back from the code set by WorkOrderCode, so that
        	// element must close before any CallCenterLogDetail does; a code that is not a whole
        	// number throws NumberFormatException.
        	mCurrentCallCenterCall.setWOId(Long.parseLong(mWorkOrder.getWOCode()));
        	mCurrentCallCenterCallList.add(mCurrentCallCenterCall);
        }
        //signature//
    	else if (name.equals("SignerName")) {
			// Signature fields honor mEdited like the information fields, but no OrigValue or
			// NewValue branch exists for them, so a signature field written as an original and new
			// pair keeps no value.
			if (!mEdited) {
				mCurrentSignature.setSignerName(mBuffer.toString());
			}
        }
    	else if (name.equals("DateSigned")) {
			if (!mEdited) {
				mCurrentSignature.setDateSigned(mBuffer.toString());
			}
        }
    	//item//
    	else if (name.equals("ItemTypeCode")) {
    		// Material field ends fill the current item's original values when no OrigValue child
    		// was seen.
    		if (!mEdited) {
                mCurrentItem.setItemTypeCodeOrig(mBuffer.toString());
            }
    	}
    	else if (name.equals("InvLocationCode")) {
    		if (!mEdited) {
                mCurrentItem.setInvLocationCodeOrig(mBuffer.toString());
            }
    	}
    	else if (name.equals("ItemTypeDesc")) {
    		if (!mEdited) {
                mCurrentItem.setItemTypeDescOrig(mBuffer.toString());
            }
    	}
    	else if (name.equals("Quantity")) {
    		if (!mEdited) {
                try {
                    String quantity = mBuffer.toString();
                    // Blank text becomes "0.00" before parsing with the server decimal format, so
                    // an empty Quantity stores 0.0 rather than failing.
                    if (quantity.trim().equals("")) {
                        quantity = "0.00";
                    }
                    mCurrentItem.setQuantityOrig(Global.ServerDecimalFormat().parse(quantity).floatValue());
                } 
            	catch (ParseException e) {
                    // Text the format cannot parse stores 0 instead of stopping the parse.
                    mCurrentItem.setQuantityOrig(0);
                }
            }
    	}
        else if (name.equals("Item")) {
        	// Items failing isValidMaterial are dropped here, so an item with a missing,
        	// non-numeric or zero ID, or a quantity of zero or less, never reaches the material
        	// list.
        	if (isValidMaterial(mCurrentItem)) {
        		mCurrentItemList.add(mCurrentItem);
        	}
        }
        //timelog//
    	else if (name.equals("WODetailId")) {
    		// Written to the time log last opened, whichever section is current.
    		mCurrentTimeLog.setWODetailId(mBuffer.toString());
    	}
    	else if (name.equals("ActStartDate")) {
    		// Time log date and time ends fill the original values unless an OrigValue child
    		// already did.
    		if (!mEdited) {
    			mCurrentTimeLog.setActualStartDateOrig(mBuffer.toString());
    		}
    	}
    	else if (name.equals("ActStartTime")) {
			if (!mEdited) {
				mCurrentTimeLog.setActualStartTimeOrig(mBuffer.toString());
			}
    	}
    	else if (name.equals("ActFinishDate")) {
    		if (!mEdited) {
				mCurrentTimeLog.setActualFinishDateOrig(mBuffer.toString());
			}
    	}
    	else if (name.equals("ActFinishTime")) {
			if (!mEdited) {
				mCurrentTimeLog.setActualFinishTimeOrig(mBuffer.toString());
			}
    	}
        else if (name.equals("TimeLog")) {
        	// Time logs failing isValidLabor are dropped here, so one whose WODetailId is missing,
        	// non-numeric or zero never reaches the labor list.
        	if (isValidLabor(mCurrentTimeLog)) {
            	mCurrentTimeLogList.add(mCurrentTimeLog);
        	}
        }
        //subtask//
        else if (name.equals("SubTaskWOId")) {
        	// The subtask id stored here is what isValidSubTask checks when the SubTask closes.
        	mCurrentSubTask.setSubTaskId(mBuffer.toString());
		}
		else if (name.equals("SubTaskBriefDesc")) {
			mCurrentSubTask.setBriefDesc(mBuffer.toString());
		}
		else if (name.equals("SubTaskPriority")) {
			mCurrentSubTask.setPriority(mBuffer.toString());
		}
    else if (name.equals("SubTaskCategory")) {
      mCurrentSubTask.setCategory(mBuffer.toString()); 
    }
    else if (name.equals("SubTaskSubCategory")) {
      mCurrentSubTask.setSubCategory(mBuffer.toString()); 
    }
    else if (name.equals("SubTaskAccessNotes")) {
      mCurrentSubTask.setAccessNotes(mBuffer.toString()); 
    }
    else if (name.equals("SubTaskProblemDesc")) {
      mCurrentSubTask.setProblemDesc(mBuffer.toString()); 
    }
    
		else if (name.equals("SubTaskGMTStatus")) {
	        // Stored untrimmed, even when empty, unlike the work order's GMTStatus.
	        mCurrentSubTask.setGMTStatus(mBuffer.toString());
		}
		else if (name.equals("SubTaskTechNotes")) {
			// Only this and SubTaskStatus follow the edited rule among the subtask fields,
			// matching the two subtask branches under OrigValue and NewValue.
			if (!mEdited) {
				mCurrentSubTask.setTechNotesOrig(mBuffer.toString());
			}
		}
		else if (name.equals("SubTaskStatus")) {
			if (!mEdited) {
				mCurrentSubTask.setStatusOrig(mBuffer.toString());
			}
		}
		else if (name.equals("SubTask")) {
        	// Subtasks failing isValidSubTask are dropped, including any with a blank display
        	// status.
        	if (isValidSubTask(mCurrentSubTask)) {
        		mCurrentSubTaskList.add(mCurrentSubTask);
        	}
		}
        //signature//
        else if (name.equals("Signature")) {
        	// Each closing Signature replaces the work order's signature, so the last one in the
        	// document remains.
        	mWorkOrder.setWorkOrderSignature(mCurrentSignature);
        }
        //labor//
        else if (name.equals("WorkOrderLabor")) {
        	// The list is the same object the TimeLog ends appended to; if the section held no
        	// valid time log, the labor section receives an empty list.
        	mWorkOrder.getWorkOrderLabor().setTimelogs(mCurrentTimeLogList);
        }
        //material//
        else if (name.equals("WorkOrderMaterial")) {
        	// Hands over the item list, holding only items that passed isValidMaterial.
        	mWorkOrder.getWorkOrderMaterial().setItems(mCurrentItemList);
        }
        //subtask//
        else if (name.equals("WorkOrderSubTask")) {
        	// Hands over the subtask list, holding only subtasks that passed isValidSubTask.
        	mWorkOrder.getWorkOrderSubTask().setItems(mCurrentSubTaskList);
        }
        //attachment//
        else if (name.equals("WorkOrderAttachments")) {
            // Only the image and voice lists are set on the work order here.
            mWorkOrder.setImageAttachments(mCurrentImageAttachmentList);
            mWorkOrder.setVoiceAttachments(mCurrentVoiceAttachmentList);
        }
        else if (name.equals("CallCenterLog")) {
            // Hands over every call center entry parsed in this log block.
            mWorkOrder.setCallCenterCalls(mCurrentCallCenterCallList);
        }
        //status changes//
        else if (name.equals("WorkOrderStatusChanges")) {
		  	// The list already holds every StatusChange closed inside the block.
		  	mWorkOrder.setStatusChanges(mCurrentStatusChangeList);
		}
		else if (name.equals("StatusChange")) {
			// Status changes are appended without any validity check, unlike items, time logs and
			// subtasks.
			mCurrentStatusChangeList.add(mCurrentStatusChange);
		}
    	else if (name.equals("StatusValue")) {
			mIsBuffering = false;
			mCurrentStatusChange.setStatus(mBuffer.toString());
        }
    	else if (name.equals("ReasonValue")) {
			mIsBuffering = false;
			mCurrentStatusChange.setReason(mBuffer.toString());
        }
        else if (name.equals("UTCTimestamp")) {
			mIsBuffering = false;
			mCurrentStatusChange.setUTCTimestamp(mBuffer.toString());
        }
    	//sync result message//
        else if (name.equals("SyncResultMessage")) {
        	// Attached by section: to the information object, or to the item, time log or subtask
        	// that opened last in that section. Example: a SyncResultMessage that follows a closed
        	// Item still attaches to that item; under the WorkOrder or WorkOrderSignature section
        	// it is not attached anywhere.
        	if (mCurrentMainNode.equals("WorkOrderInformation")) {
        		mWorkOrder.getWorkOrderInformation().setSyncResultMessages(mCurrentSyncResultMessageList);
        	}
        	else if (mCurrentMainNode.equals("WorkOrderMaterial")) {
        		mCurrentItem.setSyncResultMessages(mCurrentSyncResultMessageList);
        	}
        	else if (mCurrentMainNode.equals("WorkOrderLabor")) {
        		mCurrentTimeLog.setSyncResultMessages(mCurrentSyncResultMessageList);
        	}
        	else if (mCurrentMainNode.equals("WorkOrderSubTask")) {
        		mCurrentSubTask.setSyncResultMessages(mCurrentSyncResultMessageList);
        	}
        }
        //change data orig and new values//
		else if (name.equals("OrigValue")) {
			// mCurrentElement picks the setter: information fields go to the information object,
			// ItemTypeCode through Quantity to the current item, the Act fields to the current
			// time log, and SubTaskStatus and SubTaskTechNotes to the current subtask. For any
			// other mCurrentElement the text is not stored, although mEdited has already been set.
			if (mCurrentElement.equals("TemplateCode")) {
				mWorkOrder.getWorkOrderInformation().setTemplateOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("PropertyCode")) {
				mWorkOrder.getWorkOrderInformation().setPropertyCodeOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("BuildingCode")) {
				mWorkOrder.getWorkOrderInformation().setBuildingOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Unit")) {
				mWorkOrder.getWorkOrderInformation().setUnitOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Asset")) {
				mWorkOrder.getWorkOrderInformation().setAssetOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("VendorName")) {
				mWorkOrder.getWorkOrderInformation().setVendorNameOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Priority")) {
				mWorkOrder.getWorkOrderInformation().setPriorityOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Contact")) {
				mWorkOrder.getWorkOrderInformation().setContactOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("ContactInfo")) {
				mWorkOrder.getWorkOrderInformation().setContactInfoOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("ContactEmail")) {
				mWorkOrder.getWorkOrderInformation().setContactEmailOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("BriefDesc")) {
				mWorkOrder.getWorkOrderInformation().setBriefDescOrig(mBuffer.toString());
			}
            else if (mCurrentElement.equals("OKToEnter")) {
                mWorkOrder.getWorkOrderInformation().setOKToEnterOrig(mBuffer.toString());
            }
			else if (mCurrentElement.equals("Category")) {
				mWorkOrder.getWorkOrderInformation().setCategoryOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("SubCategory")) {
				mWorkOrder.getWorkOrderInformation().setSubCategoryOrig(mBuffer.toString());
			}
        	else if (mCurrentElement.equals("ProblemDesc")) {
                mWorkOrder.getWorkOrderInformation().setProblemDescOrig(mBuffer.toString());
            }
            else if (mCurrentElement.equals("AccessNotes")) {
                mWorkOrder.getWorkOrderInformation().setAccessNotesOrig(mBuffer.toString());
            }
			else if (mCurrentElement.equals("TechnicianNotes")) {
				mWorkOrder.getWorkOrderInformation().setTechnicianNotesOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("BillTo")) {
			  // BillTo maps to the Tenant original value here, as in the plain BillTo end.
			  mWorkOrder.getWorkOrderInformation().setTenantOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("OccupantName")) {
				mWorkOrder.getWorkOrderInformation().setOccupantNameOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("DueDate")) {
				mWorkOrder.getWorkOrderInformation().setDueDateOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("TenantResponsible")) {
				mWorkOrder.getWorkOrderInformation().setTenantResponsibleOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Status")) {
				mWorkOrder.getWorkOrderInformation().setStatusOrig(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Reason")) {
				mWorkOrder.getWorkOrderInformation().setReasonOrig(mBuffer.toString());
			}
            else if (mCurrentElement.equals("UserDefined0")) {
            	// The index again comes from the UserDefined digit, 0 to 6.
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(0, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined1")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(1, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined2")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(2, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined3")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(3, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined4")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(4, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined5")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(5, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined6")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(6, mBuffer.toString());
            }
        	else if (mCurrentElement.equals("ItemTypeCode")) {
        		mCurrentItem.setItemTypeCodeOrig(mBuffer.toString());
        	}
        	else if (mCurrentElement.equals("InvLocationCode")) {
        		mCurrentItem.setInvLocationCodeOrig(mBuffer.toString());
        	}
        	else if (mCurrentElement.equals("ItemTypeDesc")) {
        		mCurrentItem.setItemTypeDescOrig(mBuffer.toString());
        	}
            else if (mCurrentElement.equals("Quantity")) {
                // Same blank-to-"0.00" and parse-failure-to-0 rules as a plain Quantity end.
                try {
                    String quantity = mBuffer.toString();
                    if (quantity.trim().equals("")) {
                        quantity = "0.00";
                    }
                    mCurrentItem.setQuantityOrig(Global.ServerDecimalFormat().parse(quantity).floatValue());
                } 
            	catch (ParseException e) {
                    mCurrentItem.setQuantityOrig(0);
                }
            }
            else if (mCurrentElement.equals("ActStartDate")) {
            	// Written to the time log last opened, so an OrigValue for these fields must sit
            	// inside its TimeLog.
            	mCurrentTimeLog.setActualStartDateOrig(mBuffer.toString());
            }
            else if (mCurrentElement.equals("ActStartTime")) {
            	mCurrentTimeLog.setActualStartTimeOrig(mBuffer.toString());
            }
            else if (mCurrentElement.equals("ActFinishDate")) {
            	mCurrentTimeLog.setActualFinishDateOrig(mBuffer.toString());
            }
            else if (mCurrentElement.equals("ActFinishTime")) {
            	mCurrentTimeLog.setActualFinishTimeOrig(mBuffer.toString());
            }
            else if (mCurrentElement.equals("SubTaskStatus")) {
            	// Written to the subtask last opened.
            	mCurrentSubTask.setStatusOrig(mBuffer.toString());
            }
            else if (mCurrentElement.equals("SubTaskTechNotes")) {
            	mCurrentSubTask.setTechNotesOrig(mBuffer.toString());
            }
        }
		else if (name.equals("NewValue")) {
			// Mirrors the OrigValue branches with the matching New setters; field names without a
			// branch here drop the new value.
			if (mCurrentElement.equals("TemplateCode")) {
				mWorkOrder.getWorkOrderInformation().setTemplateNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("PropertyCode")) {
				mWorkOrder.getWorkOrderInformation().setPropertyCodeNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("BuildingCode")) {
				mWorkOrder.getWorkOrderInformation().setBuildingNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Unit")) {
				mWorkOrder.getWorkOrderInformation().setUnitNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Asset")) {
				mWorkOrder.getWorkOrderInformation().setAssetNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("VendorName")) {
				mWorkOrder.getWorkOrderInformation().setVendorNameNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Priority")) {
				mWorkOrder.getWorkOrderInformation().setPriorityNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Contact")) {
				mWorkOrder.getWorkOrderInformation().setContactNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("ContactInfo")) {
				mWorkOrder.getWorkOrderInformation().setContactInfoNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("ContactEmail")) {
				mWorkOrder.getWorkOrderInformation().setContactEmailNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("BriefDesc")) {
				mWorkOrder.getWorkOrderInformation().setBriefDescNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("OKToEnter")) {
				mWorkOrder.getWorkOrderInformation().setOKToEnterNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Category")) {
				mWorkOrder.getWorkOrderInformation().setCategoryNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("SubCategory")) {
				mWorkOrder.getWorkOrderInformation().setSubCategoryNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("ProblemDesc")) {
                mWorkOrder.getWorkOrderInformation().setProblemDescNew(mBuffer.toString());
            }
            else if (mCurrentElement.equals("AccessNotes")) {
                mWorkOrder.getWorkOrderInformation().setAccessNotesNew(mBuffer.toString());
            }           
			else if (mCurrentElement.equals("TechnicianNotes")) {
				mWorkOrder.getWorkOrderInformation().setTechnicianNotesNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("BillTo")) {
			  // BillTo maps to the Tenant new value.
			  mWorkOrder.getWorkOrderInformation().setTenantNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("OccupantName")) {
				mWorkOrder.getWorkOrderInformation().setOccupantNameNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("DueDate")) {
				mWorkOrder.getWorkOrderInformation().setDueDateNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("TenantResponsible")) {
				mWorkOrder.getWorkOrderInformation().setTenantResponsibleNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Status")) {
				mWorkOrder.getWorkOrderInformation().setStatusNew(mBuffer.toString());
			}
			else if (mCurrentElement.equals("Reason")) {
				mWorkOrder.getWorkOrderInformation().setReasonNew(mBuffer.toString());
			}
            else if (mCurrentElement.equals("UserDefined0")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(0, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined1")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(1, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined2")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(2, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined3")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(3, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined4")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(4, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined5")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(5, mBuffer.toString());
            }
            else if (mCurrentElement.equals("UserDefined6")) {
            	mWorkOrder.getWorkOrderInformation().setUserDefinedNew(6, mBuffer.toString());
            }
        	else if (mCurrentElement.equals("ItemTypeCode")) {
        		mCurrentItem.setItemTypeCodeNew(mBuffer.toString());
        	}
        	else if (mCurrentElement.equals("InvLocationCode")) {
        		mCurrentItem.setInvLocationCodeNew(mBuffer.toString());
        	}
        	else if (mCurrentElement.equals("ItemTypeDesc")) {
        		mCurrentItem.setItemTypeDescNew(mBuffer.toString());
        	}
            else if (mCurrentElement.equals("Quantity")) {
                // Same blank-to-"0.00" rule, with a parse failure storing 0 as the new quantity.
                try {
                    String quantity = mBuffer.toString();
                    if (quantity.trim().equals("")) {
                        quantity = "0.00";
                    }
                    mCurrentItem.setQuantityNew(Global.ServerDecimalFormat().parse(quantity).floatValue());
                } 
            	catch (ParseException e) {
                    mCurrentItem.setQuantityNew(0);
                }
            }
            else if (mCurrentElement.equals("ActStartDate")) {
            	mCurrentTimeLog.setActualStartDateNew(mBuffer.toString());
            }
            else if (mCurrentElement.equals("ActStartTime")) {
            	mCurrentTimeLog.setActualStartTimeNew(mBuffer.toString());
            }
            else if (mCurrentElement.equals("ActFinishDate")) {
            	mCurrentTimeLog.setActualFinishDateNew(mBuffer.toString());
            }
            else if (mCurrentElement.equals("ActFinishTime")) {
            	mCurrentTimeLog.setActualFinishTimeNew(mBuffer.toString());
            }
            else if (mCurrentElement.equals("SubTaskStatus")) {
            	mCurrentSubTask.setStatusNew(mBuffer.toString());
            }
            else if (mCurrentElement.equals("SubTaskTechNotes")) {
            	mCurrentSubTask.setTechNotesNew(mBuffer.toString());
            }
        }
        //sync result errors//
    	else if (name.equals("WorkOrderInformationErr")) {
        	// Each error element closes by saving its text as the message value and appending the
        	// message to the list of the enclosing SyncResultMessage; error elements must sit
        	// inside one, since that is where the list is created.
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("TemplateCodeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("PropertyCodeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("BuildingCodeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("UnitErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("AssetErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("BillToErr")) {
            mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
            mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("PriorityErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("CategoryErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("SubCategoryErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("CallerNameErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("CallerPhoneErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("CallerEmailErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("StatusErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ReasonErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("BriefDescErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("ProblemDescErr")) {
            mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
            mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("OkToEnterErr")) {
            mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
            mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
		else if (name.equals("AccessNotesErr")) {
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}
       	else if (name.equals("TechnicianNotesErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined0Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined1Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined2Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined3Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined4Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined5Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("UserDefined6Err")) {
          mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
          mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }        
        else if (name.equals("ItemErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("ItemTypeCodeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("InvLocationCodeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("ItemTypeDescErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("QuantityErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        else if (name.equals("WorkOrderLaborErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ScheduledStartDateErr")) {
        	// The four scheduled-date errors close through separate branches that do the same
        	// thing as the rest.
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ScheduledStartTimeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ScheduledFinishDateErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ScheduledFinishTimeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ActStartDateErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ActStartTimeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ActFinishDateErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("ActFinishTimeErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("SubTaskErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("SubTaskStatusErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
    	else if (name.equals("SubTaskTechNotesErr")) {
        	mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
        	mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
        }
        //scheduledatetime//
        else if (name.equals("FromDate")) {
        	// These four write into the object created by the last ScheduleDateTime start.
        	mCurrentScheduleDateTime.setFromDate(mBuffer.toString());
        }
        else if (name.equals("FromTime")) {
        	mCurrentScheduleDateTime.setFromTime(mBuffer.toString());
        }
        else if (name.equals("ToDate")) {
        	mCurrentScheduleDateTime.setToDate(mBuffer.toString());
        }
        else if (name.equals("ToTime")) {
        	// ToTime completes the schedule object; there is no end branch for ScheduleDateTime
        	// itself.
        	mCurrentScheduleDateTime.setToTime(mBuffer.toString());
        }
    }


    /**
     * SAX may deliver one text node in several calls, so chunks are appended rather than assigned.
     * Text is kept exactly as delivered; only GMTStatus, GMTCreated and the blank-quantity check
     * trim it.
     */
    @Override
    public void characters(char ch[], int start, int length) {
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
    
    /**
     * Accepts an item only when its detail id is non-empty, numeric and not zero, and getQuantity
     * is above zero. Example: ID "57" with quantity 2 passes, while ID "0", ID "abc" or quantity 0
     * fails.
     */
    public boolean isValidMaterial(Item item) {
    	if (Common.isEmpty(item.getWODetailId())) {
    		return false;
    	}
    	// The numeric test runs before Long.parseLong so that only ids Common.isNumeric accepts
    	// are parsed.
    	if (!Common.isNumeric(item.getWODetailId())) {
    		return false;
    	}
    	// An id of zero is rejected even though it is numeric; for example "0" and "000" both
    	// parse to 0.
    	if (Long.parseLong(item.getWODetailId()) == 0) {
    		return false;
    	}
    	// Zero and negative quantities are both rejected.
    	if (item.getQuantity() <= 0) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Same three id checks as isValidMaterial with no quantity test; the id here comes from the
     * WODetailId child rather than an attribute.
     */
    public boolean isValidLabor(Timelog timelog) {
    	if (Common.isEmpty(timelog.getWODetailId())) {
    		return false;
    	}
    	if (!Common.isNumeric(timelog.getWODetailId())) {
    		return false;
    	}
    	// Rejects a zero id, for example "0", after the emptiness and numeric checks have passed.
    	if (Long.parseLong(timelog.getWODetailId()) == 0) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Applies the same id rules to the subtask id from SubTaskWOId, then one more check on the
     * status shown for display.
     */
    public boolean isValidSubTask(SubTaskItem subTaskItem) {
    	if (Common.isEmpty(subTaskItem.getSubTaskId())) {
    		return false;
    	}
    	if (!Common.isNumeric(subTaskItem.getSubTaskId())) {
    		return false;
    	}
    	if (Long.parseLong(subTaskItem.getSubTaskId()) == 0) {
    		return false;
    	}
    	// A display status that is empty or only whitespace rejects the subtask. Example: id "8"
    	// with display status "   " fails here.
    	if (subTaskItem.getStatusToDisplay().trim().equals("")) {
            return false;
        }
    	
    	return true;
    }
}
