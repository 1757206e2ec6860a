/*
 * Parses the work-order web service's XML setup response with SAX into one WorkOrderSetup, which
 * getWorkOrderSetup returns after the parse. startElement reads attributes and, for elements
 * valued by their text, clears a shared buffer and turns buffering on. characters appends text
 * while buffering is on, and endElement hands the buffered value to the setup or to the record
 * being built. Current-record fields carry state from a start tag to its children and end tag, so
 * document order matters: categories before subcategories, statuses before reasons, and
 * UserDefined0 to UserDefined6 in ascending order. A flag set in startDocument and cleared at
 * LocationTypeEnum decides what Property and Unit elements mean.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.setup.AssetLookup;
import evremex.Android.WorkOrder.data.setup.BuildingLookup;
import evremex.Android.WorkOrder.data.setup.Category;
import evremex.Android.WorkOrder.data.setup.CustomTable;
import evremex.Android.WorkOrder.data.setup.EnumType;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
import evremex.Android.WorkOrder.data.setup.ItemType;
import evremex.Android.WorkOrder.data.setup.Note;
import evremex.Android.WorkOrder.data.setup.Property;
import evremex.Android.WorkOrder.data.setup.Unit;
import evremex.Android.WorkOrder.data.setup.UserDefinedField;
import evremex.Android.WorkOrder.data.setup.WOStatus;
import evremex.Android.WorkOrder.data.setup.WOTemplate;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.utility.Common;

/**
 * SAX callback handler that matches every element by localName in startElement and endElement. SAX
 * fills localName only when the parser does namespace processing.
 */
public class WorkOrderSetupHandler extends DefaultHandler {
    
    /**
     * Gate for characters: set true at the start of each text-valued element, so text after such a
     * start tag is collected into mBuffer.
     */
    private boolean mIsBuffering = false;
    /**
     * Collects element text across calls to characters, because a SAX parser may split one
     * element's text into several chunks. Each text-valued start tag empties it with setLength(0)
     * so a value never starts with the previous one.
     */
    private StringBuffer mBuffer = new StringBuffer();
    
    /**
     * Created once with the handler, and startDocument does not replace it, so parsing a second
     * document with the same handler adds to the same setup object.
     */
    private WorkOrderSetup mWOSetup = new WorkOrderSetup();
    /**
     * Category picked by the last SubCategories element; each SubCategory name is added to it.
     */
    private Category mCurrentSubCategorySet;
    /**
     * Status picked by the last Reasons element; each Reason name is added to it.
     */
    private WOStatus mCurrentReasonSet;
    /**
     * Property built between a Property start and end tag while mAddPropertyOrUnit is true; Unit
     * and Building end tags add to it.
     */
    private Property mCurrentProperty;
    /**
     * Created at each PropertyCode start tag; its Note children add their texts to it, and it
     * joins the setup at the PropertyCode end tag.
     */
    private Note mCurrentNote;
    /**
     * Color read from the Priority start tag and paired with the priority text at its end tag.
     */
    private Common.PriorityDrawableColorEnum mCurrentPriorityDrawableColorEnum;
    /**
     * Last template read; it is added to the setup as soon as its start tag is seen.
     */
    private WOTemplate mCurrentTemplate;
    /**
     * Inventory location whose type comes from the start tag and whose code comes from the element
     * text.
     */
    private InventoryLocation mCurrentLocation;
    /**
     * Item type whose description, type and breakdown flag come from the start tag and whose code
     * comes from the element text.
     */
    private ItemType mCurrentItemType;
    /**
     * FromStatus of the current StatusRestriction, stored as the key for its list of ToStatus
     * values.
     */
    private String mCurrentStatus;
    /**
     * Field opened by the latest UserDefinedN tag; the Label and List elements that follow fill
     * it.
     */
    private UserDefinedField mCurrentUserDefined;
    
    /**
     * Flags read from the Category start tag and stored together with the category name at its end
     * tag.
     */
    private Boolean mCategoryImageRequired;
    private Boolean mCategorySignatureRequired;
    /**
     * Caption and required flag from the last Signer1, Signer2 or Signer3 start tag, used at the
     * matching end tag. One pair of fields serves all three signers, so signer elements must not
     * nest.
     */
    private String mPhyInvSignatureCaption;
    private boolean mPhyInvSignatureRequired;
    /**
     * Fields kept in slot order. 7 is only the starting capacity, so each add(index, ...) needs
     * every lower slot filled already: UserDefined3 arriving before UserDefined0 to UserDefined2
     * throws IndexOutOfBoundsException.
     */
    private ArrayList<UserDefinedField> mUserDefinedList = new ArrayList<UserDefinedField>(7);
    /**
     * Asset whose property, unit, name and warranty date come from the start tag and whose code
     * comes from the element text.
     */
    private AssetLookup mCurrentAsset;
    /**
     * Custom table created at its start tag and added to the setup at its end tag.
     */
    private CustomTable mCurrentCustomTable;
    /**
     * ToStatus values of the current StatusRestriction. A fresh list is made for each restriction,
     * so each FromStatus keeps its own list.
     */
    private ArrayList<String> mRestrictedStatus;

    //Property Or Units are in same section of XML. Therefore the flag.
    private boolean mAddPropertyOrUnit;
    
    /**
     * Returns the same object the callbacks fill, so read it after the parse has finished.
     */
    public WorkOrderSetup getWorkOrderSetup() {
    	return mWOSetup;
    }
    
    @Override
    public  void startDocument() {
        // Starts in property mode: Property, Unit and Building elements build properties until a
        // LocationTypeEnum element turns the mode off.
        mAddPropertyOrUnit = true;
    }
    
    /**
     * Dispatches on localName. Each branch either reads attributes into the current record now or
     * prepares the buffer for text that endElement reads. Names not listed here change no state.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
      throws SAXException {
    	  
        // Root element: timestamp, md5sum and type are copied as strings, and getValue yields null
        // for any that is absent.
        if (localName.equals("WorkOrderWebServiceResponse")) {
        	mWOSetup.setTimestamp(attributes.getValue("timestamp"));
        	mWOSetup.setMD5Sum(attributes.getValue("md5sum"));
        	mWOSetup.setType(attributes.getValue("type"));
        } 
        else if (localName.equals("ErrorCode")) {
        	// Error code and message are text-valued; their end tags read the buffer.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if (localName.equals("ErrorMessage")) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }
        else if (localName.equals("PropertyCode")) {
        	// Opens a note for one property code; sCode identifies it and the nested Note elements
        	// supply its values.
        	mCurrentNote = new Note(attributes.getValue("sCode"));
        } 
        else if (localName.equals("Note")) {
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } 
        else if (localName.equals("Code")) {   
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } 
        else if (localName.equals("Categories")) {
        	//Categories
        } 
        else if (localName.equals("Category")) {
        	// The category name is the element text. The two attributes are read here because the
        	// end tag carries no attributes.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        	// Both flags default to false when the attribute is missing; otherwise only yes in any
        	// letter case sets them. For example, ImageRequired="YES" becomes true and "1" stays
        	// false.
        	mCategoryImageRequired = false;
        	String temp1 = attributes.getValue("ImageRequired"); 
        	if (temp1 != null) {
        		mCategoryImageRequired = temp1.toLowerCase().equals("yes");
        	}
        	
        	mCategorySignatureRequired = false;
        	String temp2 = attributes.getValue("SignatureRequired"); 
        	if (temp2 != null) {
        		mCategorySignatureRequired = temp2.toLowerCase().equals("yes");
        	}
        }
        else if (localName.equals("SubCategories")) {
        	
        	// Categories are matched by value, so their Category elements must have ended before
        	// this point. A missing CategoryName makes catValue null, and calling equals on it
        	// throws NullPointerException.
        	String catValue = attributes.getValue("CategoryName");
        	
        	//FIND CATEGORY & create a subcategory
        	Category cat;
        	// Linear search where the first match wins. When no category matches,
        	// mCurrentSubCategorySet keeps its previous value and the following SubCategory names
        	// go there.
        	Iterator<Category> iterator = mWOSetup.getCategories().iterator();
        	while (iterator.hasNext()) {
        		cat = iterator.next();
        		if (catValue.equals(cat.getValue())) {
        			mCurrentSubCategorySet = cat;
        			//Add at least one element. Otherwise you can never return an empty set of subcatgories for the currently selected category
        			cat.addSubCategory("");
        			break;
        		}
        	}
        }
        else if (localName.equals("SubCategory")) {
        	//Setup the current mSubCategorySet...
        	mCurrentSubCategorySet.addSubCategory(attributes.getValue("Name"));
        } 
        else if (localName.equals("Priorities")) {
        	//Priorities
        } 
        else if (localName.equals("Priority")) {
        	
        	// The priority name is the element text, paired at the end tag with the color chosen
        	// here.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        	// A missing or empty Color falls back to Default. Any other value must match an enum
        	// constant name exactly, or Enum.valueOf throws IllegalArgumentException out of the
        	// parse.
        	String value = attributes.getValue("Color");
        	if (value != null && !value.equals("")) {
        		mCurrentPriorityDrawableColorEnum = Common.PriorityDrawableColorEnum.valueOf(value);
        	} else {
        		mCurrentPriorityDrawableColorEnum = Common.PriorityDrawableColorEnum.Default;
        	}

        } 
        else if (localName.equals("Status")) {
        
        	// The status name is the element text. The WOStatus is created at the end tag, and
        	// later Reasons elements look it up by this name.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
        else if (localName.equals("Reasons")) {
        
        	// StatusName picks a status added by an earlier Status element; IsRequired counts only
        	// when it equals yes ignoring case.
        	String value = attributes.getValue("StatusName");
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	// The lookup result is cast to WOStatus and used at once, so StatusName must match the
        	// name as trimmed at the Status end tag.
        	mCurrentReasonSet = (WOStatus) mWOSetup.getStatuses().get(value);
        	mCurrentReasonSet.setIsRequired(mandatory);
        	
        	//Add at least one element. Otherwise you can never return an empty set of reasons for the currently selected status
        	mCurrentReasonSet.addReasons("");
        } 
        else if (localName.equals("Reason")) {
        	// Each Reason adds its Name attribute to the status picked by the enclosing Reasons
        	// element.
        	mCurrentReasonSet.addReasons(attributes.getValue("Name"));
        } else if (localName.equals("EnableMobileWOStatusChangeTracking")) {
            	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } else if (localName.equals("UseAdvancedStatusRestrictionSetup")) {
            
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } else if (localName.equals("StatusRestriction")) {
            
        	// Starts a new restriction: FromStatus is kept until the end tag, and the ToStatus
        	// children fill the fresh list.
        	mCurrentStatus = attributes.getValue("FromStatus");
        	mRestrictedStatus = new ArrayList<String>();
        
        } else if (localName.equals("ToStatus")) {
            
        	// Each ToStatus text is appended to mRestrictedStatus at its end tag.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
    	else if (localName.equals("Property")) {
    		
        	// In property mode, Property carries its data in attributes and its units and
        	// buildings as children. After LocationTypeEnum the same element name is a text-valued
        	// location type entry.
        	if (mAddPropertyOrUnit) {
        		//If this is property, create a new property. The next elements in the XMl file are the units
            	mCurrentProperty = new Property(attributes.getValue("sCode"), attributes.getValue("Name"));
        	} else {
        		mBuffer.setLength(0);
        		mIsBuffering = true;
        	}
        	
        } 
        else if (localName.equals("Unit")) {
        	
        	// Unit text is read at the end tag, either as a unit of mCurrentProperty or, after
        	// LocationTypeEnum, as a location type entry.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
        else if (localName.equals("Building")) {
        	
        	// Building text is used only in property mode, where it is added to mCurrentProperty.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
        else if (localName.equals("Location")) {
        	
        	// The location code is the element text; the type is parsed here because attributes
        	// exist only at the start tag.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        	mCurrentLocation = new InventoryLocation();
        	// A missing or non-numeric type attribute makes Integer.valueOf throw
        	// NumberFormatException.
        	mCurrentLocation.setType(Integer.valueOf(attributes.getValue("type")));
        
        } 
        else if (localName.equals("ItemType")) {
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        	// The numeric type set here decides at the end tag which list the item type joins.
        	mCurrentItemType = new ItemType();
        	mCurrentItemType.setDesc(attributes.getValue("Description"));
        	mCurrentItemType.setType(Integer.valueOf(attributes.getValue("type")));
        	
        	// isBreakdown is true only for yes in any letter case; a missing attribute or any
        	// other value gives false.
        	boolean isBreakdown = false;
        	if (attributes.getValue("isBreakdown") != null) {
        		String temp = attributes.getValue("isBreakdown");
        		if (temp.equalsIgnoreCase("yes")) {
        			isBreakdown = true;
        		}
        	} 
        	mCurrentItemType.setIsBreakdown(isBreakdown);
        } 
        else if (localName.equals("Asset")) {
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        	// Property, Unit and Name are copied as given, null when absent.
        	mCurrentAsset = new AssetLookup();
        	
        	mCurrentAsset.setProperty(attributes.getValue("Property"));
        	mCurrentAsset.setUnit(attributes.getValue("Unit"));
        	mCurrentAsset.setName(attributes.getValue("Name"));

        	// The warranty date is parsed with the server date format. An empty value, or one that
        	// fails to parse, leaves the date unset instead of stopping the parse.
        	String wed = attributes.getValue("WarrantyExpirationDate");
        	if (!Common.isEmpty(wed)) {
        		try {
        			mCurrentAsset.setWarrantyExpirationDate(Global.ServerDateFormat().parse(wed));
        		} catch (Exception e) {
        			//An unparseable warranty expiration date is ignored
        		}
        	}
        } 
        else if (localName.equals("Template")) {
        	// A template is complete in its start tag: the Code attribute builds it, it is added
        	// at once, and no end-tag handling follows.
        	mCurrentTemplate = new WOTemplate(attributes.getValue("Code"));
        	mWOSetup.addWOTemplate(mCurrentTemplate);
        } 
        else if (localName.equals("UserDefined0")) {
        	
        	// UserDefined0 to UserDefined6 share the same steps: a new field, IsVisible and
        	// IsRequired true only for yes ignoring case, then insertion at the slot named by the
        	// digit. Label and List children fill the field afterwards.
        	mCurrentUserDefined = new UserDefinedField();
        	
        	boolean visible = false;
        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
        		visible = true;
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	mCurrentUserDefined.setIsVisible(visible);
        	mCurrentUserDefined.setIsRequired(mandatory);
        	
        	// Index 0 works on an empty list. If other slots were already present they would shift
        	// up, so every slot index relies on the tags arriving in ascending order.
        	mUserDefinedList.add(0, mCurrentUserDefined);
        } 
        else if (localName.equals("UserDefined1")) {
        	mCurrentUserDefined = new UserDefinedField();
        	
        	boolean visible = false;
        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
        		visible = true;
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	mCurrentUserDefined.setIsVisible(visible);
        	mCurrentUserDefined.setIsRequired(mandatory);
        	
        	// Slot 1 needs slot 0 present; add(1, ...) on an empty list throws
        	// IndexOutOfBoundsException.
        	mUserDefinedList.add(1, mCurrentUserDefined);
        	
        } 
        else if (localName.equals("UserDefined2")) {
	        	mCurrentUserDefined = new UserDefinedField();
	        	
	        	boolean visible = false;
	        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
	        		visible = true;
	        	
	        	boolean mandatory = false;
	        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
	        		mandatory = true;
	        	
	        	mCurrentUserDefined.setIsVisible(visible);
	        	mCurrentUserDefined.setIsRequired(mandatory);
	        	
	        	mUserDefinedList.add(2, mCurrentUserDefined);
	        	
	    } 
        else if (localName.equals("UserDefined3")) {
        	
        	mCurrentUserDefined = new UserDefinedField();
        	
        	boolean visible = false;
        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
        		visible = true;
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	mCurrentUserDefined.setIsVisible(visible);
        	mCurrentUserDefined.setIsRequired(mandatory);
        	
        	mUserDefinedList.add(3, mCurrentUserDefined);
        } 
        else if (localName.equals("UserDefined4")) {
        	
        	mCurrentUserDefined = new UserDefinedField();
        	
        	boolean visible = false;
        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
        		visible = true;
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	mCurrentUserDefined.setIsVisible(visible);
        	mCurrentUserDefined.setIsRequired(mandatory);
        	
        	mUserDefinedList.add(4, mCurrentUserDefined);
        	
        } 
        else if (localName.equals("UserDefined5")) {
        	
        	mCurrentUserDefined = new UserDefinedField();
        	
        	boolean visible = false;
        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
        		visible = true;
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	mCurrentUserDefined.setIsVisible(visible);
        	mCurrentUserDefined.setIsRequired(mandatory);
        	
        	mUserDefinedList.add(5, mCurrentUserDefined);
        	
        } else if (localName.equals("UserDefined6")) {
        	
        	mCurrentUserDefined = new UserDefinedField();
        	
        	boolean visible = false;
        	if ((attributes.getValue("IsVisible") != null) && (attributes.getValue("IsVisible").equalsIgnoreCase("yes")))
        		visible = true;
        	
        	boolean mandatory = false;
        	if ((attributes.getValue("IsRequired") != null) && (attributes.getValue("IsRequired").equalsIgnoreCase("yes")))
        		mandatory = true;
        	
        	mCurrentUserDefined.setIsVisible(visible);
        	mCurrentUserDefined.setIsRequired(mandatory);
        	
        	// Slot 6 is the last of the seven; the whole list is stored in the setup at the
        	// UserDefinedFields end tag.
        	mUserDefinedList.add(6, mCurrentUserDefined);
        	
        } else if (localName.equals("Label")) {
        	
        	// The label text belongs to the field opened by the latest UserDefinedN tag.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        

        } else if (localName.equals("List")) {
        	// The List text and its RequiresWS attribute both apply to the latest user-defined
        	// field, so List must sit inside a UserDefinedN element.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
     
        	boolean reqwebservice = false;
        	if ((attributes.getValue("RequiresWS") != null) && (attributes.getValue("RequiresWS").equalsIgnoreCase("yes")))
        		reqwebservice = true;
        	
        	// RequiresWS is true only for yes ignoring case; absent or other values give false.
        	mCurrentUserDefined.setRequiresWS(reqwebservice);
        } 
        else if (localName.equals("LocationTypeEnum")) {
        	//stop getting the Property - units
        	mAddPropertyOrUnit = false;
        } 
        else if (localName.equals("Warehouse")) {
        	
        	// From LocationTypeEnum on, Warehouse, Unit, Property, Truck, Person and Room texts
        	// become location type entries tagged with their element name.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
        else if (localName.equals("Unit")) {
    	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
	    } 
        else if (localName.equals("Truck")) {
	    	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
	    } 
        else if (localName.equals("Person")) {
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
	    } 
        else if (localName.equals("Room")) {
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
	    
        } 
        else if (localName.equals("NotInventory")) {
	    	
	    	// NotInventory, Lot and Tracked texts become item tracking type entries at their end
	    	// tags.
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    
	    } 
        else if (localName.equals("Lot")) {
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
	    
        } 
        else if (localName.equals("Tracked")) {
            
        	mBuffer.setLength(0);
            mIsBuffering = true;
        
            
        } 
        else if (localName.equals("CreateNew")) {
        	// The remaining text-valued settings are read at their end tags, mostly as yes/no
        	// flags.
        	mBuffer.setLength(0);
            mIsBuffering = true;
            
        } else if (localName.equals("ViewUnassigned")) {
        
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
        else if (localName.equals("LaborPunchClock")) {
	        
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } 
        else if (localName.equals("DisableImageFromGallery")) {
	        
        	mBuffer.setLength(0);
        	mIsBuffering = true;
	    
        }
        else if (localName.equals("ShowTimeUntilDueDate")) {
	        
        	mBuffer.setLength(0);
        	mIsBuffering = true;
	    
        }
        else if (localName.equals("WarnIfAssetInWarranty")) {
	        
        	mBuffer.setLength(0);
        	mIsBuffering = true;
	    
        }
        else if (localName.equals("WorkListDetailNotesRequiredForLostFound")) {
            
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        }
        else if (localName.equals("KeepCompletedDays")) { 
        	
        	// KeepCompletedDays is parsed as an int at the end tag, without trimming.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
            
        } else if (localName.equals("IsGenesisUser")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } else if (localName.equals("IsICFAUser")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        
        } else if (localName.equals("CategorySubcategoryRequired")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("PriorityRequired")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("TechNotesRequiredOnCompletion")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("LaborTimeRequiredOnCompletion")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("SetOKToEnter")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("EnableReason")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("RequirePriorityNotes")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("AllowActualFinishDateTimeOnly")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("UseMaterials")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("BriefDescRequired")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("ProblemDescRequired")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("AccessNotesRequired")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        } else if (localName.equals("ItemTypeSave")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }  else if (localName.equals("InventoryDistributionSave")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }  else if (localName.equals("InventoryPhysicalInventory")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }  else if (localName.equals("PurchaseOrderReceive")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        }  else if (localName.equals("Signer1") || localName.equals("Signer2") || localName.equals("Signer3")) { 
        	
        	// The three signer elements share one set of fields; the end tag decides which signer
        	// the values belong to.
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        	// Caption is null when absent. Required counts only when it is non-empty and equals
        	// yes ignoring case; otherwise it is false.
        	mPhyInvSignatureCaption = attributes.getValue("Caption");
        	
        	mPhyInvSignatureRequired = false;
        	String temp1 = attributes.getValue("Required"); 
        	if (temp1 != null && !temp1.equals("")) {
        		mPhyInvSignatureRequired = temp1.equalsIgnoreCase("yes");
        	}
        	
        	
        } else if (localName.equals("Show1to1CustomTables")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        } else if (localName.equals("CustomTable")) { 
        	
        	// ReadWriteAccess yes in any case passes true as the third constructor argument;
        	// anything else passes false.
        	boolean read = false;
        	if ((attributes.getValue("ReadWriteAccess") != null) && (attributes.getValue("ReadWriteAccess").equalsIgnoreCase("yes")))
        		read = true;
        	// Table name and caption come from attributes, and the table joins the setup at its
        	// end tag.
        	mCurrentCustomTable = new CustomTable(attributes.getValue("TableName"), attributes.getValue("TableCaption"), read);
        	
        } else if (localName.equals("EnableRCEnRouteNotification")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        } else if (localName.equals("EditProperty")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        } else if (localName.equals("EditMaterialDescription")) { 
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        }  else if (localName.equals("ShowVendorInformation")) {
        	
        	mBuffer.setLength(0);
        	mIsBuffering = true;
        	
        } 
        
        
    }
    
    /**
     * Consumes what startElement prepared: it reads the buffer text, trimmed or raw, and stores it
     * in the setup or in the current record. Yes/no flags compare the raw text, so only yes in any
     * case, with no surrounding whitespace, sets a flag.
     */
    @Override
    public void endElement(String uri, String localName, String name)
      throws SAXException {
        
    	if (localName.equals("ErrorCode")) {
        	// The text is trimmed before parsing, so surrounding whitespace is allowed;
        	// non-numeric text throws NumberFormatException.
        	mWOSetup.setErrorCode(Integer.parseInt(mBuffer.toString().trim()));
        } else if (localName.equals("ErrorMessage")) {
            mWOSetup.setErrorMessage(mBuffer.toString().trim());
        } else if (localName.equals("PropertyCode")) {
            // The note is added only after its Note children have filled it.
            mWOSetup.addNote(mCurrentNote);
        } else if (localName.equals("Note")) {
        	mIsBuffering = false;
            // Each Note element adds one trimmed value to the open note, so one property code can
            // carry several values.
            mCurrentNote.addValueToProperty(mBuffer.toString().trim());
        } else if (localName.equals("Category")) {
        	mIsBuffering = false;
            // The same trimmed name keys both the category and its image and signature flags; for
            // example, text " Plumbing " is stored as "Plumbing" in both.
            mWOSetup.addCategory(new Category(mBuffer.toString().trim()));
            mWOSetup.addCategorySetup(mBuffer.toString().trim(), mCategoryImageRequired, mCategorySignatureRequired);
        } else if (localName.equals("Priority")) { 
        	mIsBuffering = false; 
            // The priority name and its color are stored under the same trimmed name.
            mWOSetup.addPriority(mBuffer.toString().trim());
            mWOSetup.addPriorityDrawableColorEnum(mBuffer.toString().trim(), mCurrentPriorityDrawableColorEnum);
        } else if (localName.equals("Status")) {
        	mIsBuffering = false;
        	// Creating the status here is what lets later Reasons elements find it by name.
        	mWOSetup.addStatus(new WOStatus(mBuffer.toString().trim()));
        } else if (localName.equals("StatusRestriction")) {
        	mIsBuffering = false;
        	// The list is handed over after the ToStatus children have filled it.
        	mWOSetup.addStatusRestriction(mCurrentStatus, mRestrictedStatus);
        } else if (localName.equals("ToStatus")) {
        	mIsBuffering = false;
        	// The trimmed ToStatus text goes into the list of the enclosing restriction.
        	mRestrictedStatus.add(mBuffer.toString().trim());
        } else if (localName.equals("EnableMobileWOStatusChangeTracking")) {
        	mIsBuffering = false;
        	// The comparison is untrimmed: "yes" or "YES" enables tracking, while " yes" or "true"
        	// does not.
        	mWOSetup.setEnableMobileWOStatusChangeTracking(mBuffer.toString().equalsIgnoreCase("yes"));
        } else if (localName.equals("UseAdvancedStatusRestrictionSetup")) {
        	mIsBuffering = false;
        	mWOSetup.setUseStatusRestrictionSetup(mBuffer.toString().equalsIgnoreCase("yes"));
        } else if (localName.equals("Property") && (mAddPropertyOrUnit)) {
        	//only do this for property, not units
        	mWOSetup.addProperty(mCurrentProperty);
        } else if (localName.equals("Unit") && (mAddPropertyOrUnit)) {
        	mIsBuffering = false;
            // Units and buildings attach to the property opened by the enclosing Property element,
            // and only in property mode.
            mCurrentProperty.addUnit(new Unit(mBuffer.toString().trim()));
        } else if (localName.equals("Building") && (mAddPropertyOrUnit)) {
        	mIsBuffering = false;
            mCurrentProperty.addBuilding(new BuildingLookup(mBuffer.toString().trim()));
        } else if (localName.equals("Location")) {
        	mIsBuffering = false;
        	// The code is the trimmed text, and the location is stored whatever its type.
        	mCurrentLocation.setCode(mBuffer.toString().trim());
            mWOSetup.addInventoryLocation(mCurrentLocation);
        } else if (localName.equals("ItemType")) {
        	mIsBuffering = false;
            //Based on the type we get the right data-struc to store the data
        	mCurrentItemType.setCode(mBuffer.toString().trim());
        	// The type selects the list: the Lot, NotInventoried and Tracked indexes each go to
        	// their own list, and any other type value is read but not stored.
        	if (mCurrentItemType.getType() == Global.ItemTypeTrackingType.Lot.index()) {
        		mWOSetup.addLotItemType(mCurrentItemType);
        	} else if (mCurrentItemType.getType() == Global.ItemTypeTrackingType.NotInventoried.index()) {
        		mWOSetup.addNonInventoryItemType(mCurrentItemType);
            } else if (mCurrentItemType.getType() == Global.ItemTypeTrackingType.Tracked.index()) {
            	mWOSetup.addTrackedItemType(mCurrentItemType);
            }
        } else if (localName.equals("Asset")) {
        	mIsBuffering = false;
        	// The asset code is the trimmed text, set just before the asset is stored.
        	mCurrentAsset.setCode(mBuffer.toString().trim());
        	mWOSetup.addAsset(mCurrentAsset);
        } 
        else if (localName.equals("Warehouse")) {
	    	// A location type entry pairs the element name with its trimmed text; for example, a
	    	// Truck element with text Van gives name Truck and text Van.
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addLocationTypeEnum(item);
	    } 
        else if (localName.equals("Unit")) {
	    	// Reached only after LocationTypeEnum, because in property mode the earlier Unit
	    	// branch takes this element.
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addLocationTypeEnum(item);
	    } 
        else if (localName.equals("Property")) {
	    	// Reached only after LocationTypeEnum, because the earlier Property branch handles
	    	// property mode.
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addLocationTypeEnum(item);
	    } 
        else if (localName.equals("Truck")) {
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addLocationTypeEnum(item);
	    } 
        else if (localName.equals("Person")) {
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addLocationTypeEnum(item);
	    } 
        else if (localName.equals("Room")) {
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addLocationTypeEnum(item);
	    } 
        else if (localName.equals("NotInventory")) {
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	// An item tracking type entry pairs the element name with its trimmed text, like the
	    	// location type entries.
	    	mWOSetup.addItemTypeTrackingTypeEnum(item);
	    } 
        else if (localName.equals("Lot")) {
	    	EnumType item = new EnumType(localName, mBuffer.toString().trim());
	    	mWOSetup.addItemTypeTrackingTypeEnum(item);
	    } 
        else if (localName.equals("Tracked")) {
            EnumType item = new EnumType(localName, mBuffer.toString().trim());
            mWOSetup.addItemTypeTrackingTypeEnum(item);
        } 
        else if (localName.equals("CreateNew")) {
	    	mIsBuffering = false;
	    	// The permission flags from here on follow one pattern: stop buffering and store
	    	// whether the untrimmed text equals yes ignoring case.
	    	mWOSetup.setCanCreateNewWOs(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    } else if (localName.equals("ViewUnassigned")) {
	        mIsBuffering = false;
	        mWOSetup.setCanViewUnassignedWOs(mBuffer.toString().equalsIgnoreCase("yes"));
        } 
        else if (localName.equals("LaborPunchClock")) {
	    	mIsBuffering = false;
	    	mWOSetup.setLaborClockModeEnforced(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        else if (localName.equals("KeepCompletedDays")) {
	    	mIsBuffering = false;
	    	// Untrimmed parse: "30" gives 30, but text with surrounding whitespace or a non-number
	    	// throws NumberFormatException.
	    	mWOSetup.setKeepCompletedDays(Integer.parseInt(mBuffer.toString()));
	    } 
        else if (localName.equals("DisableImageFromGallery")) {
	    	mIsBuffering = false;
	    	mWOSetup.setDisableImageFromGallery(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        else if (localName.equals("ShowTimeUntilDueDate")) {
        	mIsBuffering = false;
	    	mWOSetup.setShowTimeUntilDueDate(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        else if (localName.equals("WarnIfAssetInWarranty")) {
        	mIsBuffering = false;
	    	mWOSetup.setWarnIfAssetInWarranty(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        else if (localName.equals("WorkListDetailNotesRequiredForLostFound")) {
            mIsBuffering = false;
            mWOSetup.setWorkListDetailNotesRequiredForLostFound(mBuffer.toString().equalsIgnoreCase("yes"));
        } 
        else if (localName.equals("IsGenesisUser")) {
	    	mIsBuffering = false;
	    	mWOSetup.setIsGenesisUser(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        else if (localName.equals("IsICFAUser")) {
	    	mIsBuffering = false;
	    	mWOSetup.setIsICFAUser(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        else if (localName.equals("CategorySubcategoryRequired")) {
	    	mIsBuffering = false;
	    	// Unlike its neighbors, this setting is an int, parsed from the untrimmed text.
	    	mWOSetup.setCategoryRequired(Integer.parseInt(mBuffer.toString()));
	    } else if (localName.equals("PriorityRequired")) {
	    	mIsBuffering = false;
	    	mWOSetup.setPriorityRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("TechNotesRequiredOnCompletion")) {
	    	mIsBuffering = false;
	    	mWOSetup.setTechNotesRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("LaborTimeRequiredOnCompletion")) {
	    	mIsBuffering = false;
	    	mWOSetup.setLaborTimeRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("SetOKToEnter")) {
	    	mIsBuffering = false;
	    	mWOSetup.setDefaultOkToEnter(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("EnableReason")) {
	    	mIsBuffering = false;
	    	mWOSetup.setReasonEnabled(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("RequirePriorityNotes")) {
	    	mIsBuffering = false;
	    	mWOSetup.setPriorityNotesRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("AllowActualFinishDateTimeOnly")) {
	    	mIsBuffering = false;
	    	mWOSetup.setAllowActualFinishDateTimeOnly(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("UseMaterials")) {
	    	mIsBuffering = false;
	    	mWOSetup.setUseMaterials(mBuffer.toString().equalsIgnoreCase("yes"));
	    } else if (localName.equals("BriefDescRequired")) {
	    	mIsBuffering = false;
	    	mWOSetup.setBriefDescRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    } else if (localName.equals("ProblemDescRequired")) {
	    	mIsBuffering = false;
	    	mWOSetup.setProblemDescRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    } else if (localName.equals("AccessNotesRequired")) {
	    	mIsBuffering = false;
	    	mWOSetup.setAccessNotesRequired(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    } else if (localName.equals("ItemTypeSave")) {
	    	mIsBuffering = false;
	    	mWOSetup.setItemTypeSave(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    }  else if (localName.equals("InventoryDistributionSave")) {
	    	mIsBuffering = false;
	    	mWOSetup.setInventoryDistributionSave(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    }  else if (localName.equals("InventoryPhysicalInventory")) {
	    	mIsBuffering = false;
	    	mWOSetup.setInventoryPhysicalInventory(mBuffer.toString().equalsIgnoreCase("yes"));
	    	
	    }  else if (localName.equals("PurchaseOrderReceive")) {
	    	mIsBuffering = false;
	    	mWOSetup.setPurchaseOrderReceive(mBuffer.toString().equalsIgnoreCase("yes"));
	    } 
        
        //User Defined fields
        else if (localName.equals("Label")) {

        	mIsBuffering = false;
        	// Label and List texts go to the field opened by the latest UserDefinedN tag.
        	mCurrentUserDefined.setLabel(mBuffer.toString().trim());
        	
        } else if (localName.equals("List")) {
        	mIsBuffering = false;
        	mCurrentUserDefined.setList(mBuffer.toString().trim());
        } 
        
        else if (localName.equals("UserDefinedFields")) {
        	mIsBuffering = false;
        	// Hands over the list filled slot by slot by the UserDefinedN start tags.
        	mWOSetup.setUserDefinedFields(mUserDefinedList);
        } 
        
        else if (localName.equals("Signer1")) {
        	mIsBuffering = false;
        	// The signer values come from the shared fields set at the matching start tag.
        	mWOSetup.addPhyInvSignatureSetup(WorkOrderSetup.SignerIdentity.Signer1, mPhyInvSignatureCaption, mPhyInvSignatureRequired);
        	
        } else if (localName.equals("Signer2")) {
        	mIsBuffering = false;
        	mWOSetup.addPhyInvSignatureSetup(WorkOrderSetup.SignerIdentity.Signer2, mPhyInvSignatureCaption, mPhyInvSignatureRequired);
        	
        	
        } else if (localName.equals("Signer3")) {
        	mIsBuffering = false;
        	mWOSetup.addPhyInvSignatureSetup(WorkOrderSetup.SignerIdentity.Signer3, mPhyInvSignatureCaption, mPhyInvSignatureRequired);
        	
        	
        } else if (localName.equals("Show1to1CustomTables")) {
        	mIsBuffering = false;
        	mWOSetup.setShow1to1CustomTables(mBuffer.toString().equalsIgnoreCase("yes"));
        } else if (localName.equals("CustomTable")) {
        	// Stores the table built at the start tag; this element has no text of its own.
        	mWOSetup.addCustomTable(mCurrentCustomTable);
        
        } else if (localName.equals("EnableRCEnRouteNotification")) {
        	mIsBuffering = false;
        	mWOSetup.setEnableRCEnRouteNotification(mBuffer.toString().equalsIgnoreCase("yes"));
        } else if (localName.equals("EditProperty")) {
        	mIsBuffering = false;
        	mWOSetup.setCanEditProperty(mBuffer.toString().equalsIgnoreCase("yes"));

        } else if (localName.equals("EditMaterialDescription")) {
        	mIsBuffering = false;
        	mWOSetup.setCanEditMaterialDescription(mBuffer.toString().equalsIgnoreCase("yes"));
        
        } else if (localName.equals("ShowVendorInformation")) {
        	mIsBuffering = false;
        	mWOSetup.setShowVendorInformation(mBuffer.toString().equalsIgnoreCase("yes"));
        }
    }
    
    @Override
    public void characters(char ch[], int start, int length) {
    	
    	// Appends only the slice of ch from start to start+length. StringBuffer.append copies
    	// those chars, so the buffer stays valid if the parser reuses the array.
    	if (mIsBuffering) mBuffer.append(ch,start, length);
        
    }
}
