/*
 * Holds one work order in memory and moves it to and from XML files on disk. buildWOFromXML runs a
 * SAX reader whose WorkOrderHandler fills in a new object. buildXML turns the object back into
 * XML: either a single header element, or a full document whose sections come from the child
 * objects' own buildXML calls. save and saveAndPickUp write that XML into a folder from Global,
 * replacing any existing file for the same code, and rebuild the Global work order cache
 * afterwards. The property, unit, status and similar accessors pass through to
 * WorkOrderInformation: setters store the "New" value and getters read the "ToDisplay" value.
 */
package evremex.Android.WorkOrder.data.workorder;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.handler.WorkOrderHandler;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrder
{
	/**
	 * Codes starting with "New" mark work orders that have no file yet; buildXML, save and
	 * saveAndPickUp each check for that prefix.
	 */
	private String						woCode = "";
	private boolean						isCompleted;
	private String						mCompletedDate = "";
	private String						callDate = "";
	private String						scheduleDate = "";
	/**
	 * Stays null until set; buildXML then writes an empty ScheduleDateTime tag.
	 */
	private ScheduleDateTime			mScheduleDateTime;
	private WorkOrderInformation		mWorkOrderInformation;
	private ArrayList<String>			imageAttachments;
	private ArrayList<String>			voiceAttachments;
	private ArrayList<CallCenterCall>	callCenterCalls;
	private ArrayList<WorkOrderStatusChange>	statusChanges;
	private WorkOrderLabor				mWorkOrderLabor;
	private WorkOrderMaterial			mWorkOrderMaterial;
	/**
	 * Null by default; buildXML writes the XML of a fresh WorkOrderSignature in its place, so the
	 * signature section is always present.
	 */
	private WorkOrderSignature			mWorkOrderSignature;
	private WorkOrderSubTask			mWorkOrderSubTask;
	private String						mMD5Sum;
	private String						mSyncStatus;
	private String						mSyncResult;
	/**
	 * When true, buildXML returns one self-closed WorkOrder element and skips every section.
	 */
	private boolean						mHeaderOnly;
	private String						mIsAssigned;
	/**
	 * Null until set; getUUID reports null as "", and buildXML fills it in for "New" codes.
	 */
	private String						mUUID;
	/**
	 * Must equal the name of Global.ListType Assigned, Unassigned or Completed for save to choose
	 * a folder.
	 */
	private String						mType;
	private Global.EditableType			mIsEditable;
	
	/**
	 * Starts with empty child sections and lists so buildXML can serialize a work order that was
	 * never loaded; isCompleted starts false and the type stays null.
	 */
	public WorkOrder()
	{
		mWorkOrderInformation = new WorkOrderInformation();
		mWorkOrderMaterial = new WorkOrderMaterial();
		mWorkOrderLabor = new WorkOrderLabor();
		setWorkOrderSubTask(new WorkOrderSubTask());
		imageAttachments = new ArrayList<String>();
		voiceAttachments = new ArrayList<String>();
		callCenterCalls = new ArrayList<CallCenterCall>();
		statusChanges = new ArrayList<WorkOrderStatusChange>();
		mWorkOrderSignature = null;
		mMD5Sum = "";
		mSyncStatus = "";
		mSyncResult = "";
		mHeaderOnly = false;
		this.woCode = "";
		mIsEditable = Global.EditableType.Full;
	}
	
	/**
	 * Same setup as the no-argument constructor, except that the code is given.
	 */
	public WorkOrder(String woCode) 
	{
		this.woCode = woCode;
		mWorkOrderInformation = new WorkOrderInformation();
		mWorkOrderMaterial = new WorkOrderMaterial();
		mWorkOrderLabor = new WorkOrderLabor();
		setWorkOrderSubTask(new WorkOrderSubTask());
		imageAttachments = new ArrayList<String>();
		voiceAttachments = new ArrayList<String>();
		callCenterCalls = new ArrayList<CallCenterCall>();
		statusChanges = new ArrayList<WorkOrderStatusChange>();
		mWorkOrderSignature = null;
		mMD5Sum = "";
		mSyncStatus = "";
		mSyncResult = "";
		mHeaderOnly = false;
		mIsEditable = Global.EditableType.Full;
	}
	
	/**
	 * Resets the child sections, lists, sync fields, MD5 and code, but keeps isCompleted, the
	 * completed, call and schedule dates, ScheduleDateTime, the header flag, IsAssigned, UUID and
	 * type.
	 */
	public void clearWorkOrder()
	{
		mWorkOrderInformation = new WorkOrderInformation();
		mWorkOrderMaterial = new WorkOrderMaterial();
		mWorkOrderLabor = new WorkOrderLabor();
		setWorkOrderSubTask(new WorkOrderSubTask());
		imageAttachments = new ArrayList<String>();
		voiceAttachments = new ArrayList<String>();
		callCenterCalls = new ArrayList<CallCenterCall>();
		statusChanges = new ArrayList<WorkOrderStatusChange>();
		mWorkOrderSignature = null;
		mMD5Sum = "";
		mSyncStatus = "";
		mSyncResult = "";
		woCode = "";
		mIsEditable = Global.EditableType.Full;
	}

	public String getMD5Sum() {
		return mMD5Sum;
	}

	public void setMD5Sum(String md5sum) {
		this.mMD5Sum = md5sum;
	}

	public boolean getHeaderOnly() {
		return mHeaderOnly;
	}

	public void setHeaderOnly(boolean headerOnly) {
		this.mHeaderOnly = headerOnly;
	}
	
	public String getIsAssigned()
	{
		return mIsAssigned;
	}
	
	public void setIsAssigned(String isAssigned)
	{
		mIsAssigned = isAssigned;
	}
	
	/**
	 * Returns "" for an unset UUID, so buildXML's equals("") test can tell when a "New" work order
	 * still needs one.
	 */
	public String getUUID()
	{
		if (null == mUUID)
			return "";
		
		return mUUID;
	}
	
	public void setUUID(String uuid)
	{
		mUUID = uuid;
	}
	
	public void setRandomUUID()
	{
		mUUID = UUID.randomUUID().toString();
	}

	public String getSyncStatus() {
		return mSyncStatus;
	}

	public void setSyncStatus(String sync) {
		this.mSyncStatus = sync;
	}

	public String getResult() {
		return mSyncResult;
	}

	public void setResult(String result) {
		this.mSyncResult = result;
	}

	public String getWOCode() {
		return woCode;
	}

	public void setWOCode(String woCode) {
		this.woCode = woCode;
	}
	
	public boolean getIsCompleted()
	{
		return isCompleted;
	}
	
	public void setIsCompleted(boolean isCompleted)
	{
		this.isCompleted = isCompleted;
	}
	
	public String getCompletedDate()
	{
		return mCompletedDate;
	}
	
	public void setCompletedDate(String completedDate)
	{
		mCompletedDate = completedDate;
	}
	
	public String getCallDate() {
		return callDate;
	}

	public void setCallDate(String callDate) {
		this.callDate = callDate;
	}

	public String getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(String scheduleDate) {
		this.scheduleDate = scheduleDate;
	}
	
	public ScheduleDateTime getScheduleDateTime()
	{
		return mScheduleDateTime;
	}
	
	public void setScheduleDateTime(ScheduleDateTime dateTime)
	{
		mScheduleDateTime = dateTime;
	}
	
	public WorkOrderInformation getWorkOrderInformation() {
		return mWorkOrderInformation;
	}

	public void setWorkOrderInformation(WorkOrderInformation wcInfo) {
		this.mWorkOrderInformation = wcInfo;
	}
	
	public WorkOrderLabor getWorkOrderLabor() {
		return mWorkOrderLabor;
	}

	public void setWorkOrderLabor(WorkOrderLabor wcLabor) {
		this.mWorkOrderLabor = wcLabor;
	}
	
	public WorkOrderMaterial getWorkOrderMaterial() {
		return mWorkOrderMaterial;
	}

	public void setWorkOrderMaterial(WorkOrderMaterial mat) {
		this.mWorkOrderMaterial = mat;
	}
	
	public WorkOrderSubTask getWorkOrderSubTask() {
		return mWorkOrderSubTask;
	}

	public void setWorkOrderSubTask(WorkOrderSubTask subtask) {
		mWorkOrderSubTask = subtask;
	}

	public ArrayList<String> getImageAttachments() {
		return imageAttachments;
	}

	public void setImageAttachments(ArrayList<String> bytes) {
		this.imageAttachments = bytes;
	}

	public ArrayList<String> getVoiceAttachments() {
		return voiceAttachments;
	}

	public void setVoiceAttachments(ArrayList<String> bytes) {
		this.voiceAttachments = bytes;
	}
	
	public ArrayList<CallCenterCall> getCallCenterCalls() {
		return callCenterCalls;
	}

	public void setCallCenterCalls(ArrayList<CallCenterCall> calls) {
		this.callCenterCalls = calls;
	}
	
	public ArrayList<WorkOrderStatusChange> getStatusChanges() {
		return statusChanges;
	}

	public void setStatusChanges(ArrayList<WorkOrderStatusChange> changes) {
		this.statusChanges = changes;
	}
	
	public WorkOrderSignature getWorkOrderSignature() {
		return mWorkOrderSignature;
	}
	
	public void setWorkOrderSignature(WorkOrderSignature sig) {
		mWorkOrderSignature = sig;
	}
	
	/**
	 * Returns the display value that WorkOrderInformation chooses; setPropertyCode stores the new
	 * value and setPropertyCodeOrig stores the original one.
	 */
	public String getPropertyCode() {
		return mWorkOrderInformation.getPropertyCodeToDisplay();
	}
	
	public String getPropertyCodeOrig() {
		return mWorkOrderInformation.getPropertyCodeOrig();
	}

	public void setPropertyCode(String pCode) {
		mWorkOrderInformation.setPropertyCodeNew(pCode);
	}
	
	public void setPropertyCodeOrig(String pCode) {
		mWorkOrderInformation.setPropertyCodeOrig(pCode);
	}

	public String getUnitCode() {
		return mWorkOrderInformation.getUnitToDisplay();
	}

	public void setUnitCode(String uCode) {
		mWorkOrderInformation.setUnitNew(uCode);
	}
	
	public String getDescription() {
		return mWorkOrderInformation.getBriefDescToDisplay();
	}

	public void setDescription(String briefDescription) {
		mWorkOrderInformation.setBriefDescNew(briefDescription);
	}
	
	public String getPriority() {
		return mWorkOrderInformation.getPriorityToDisplay();
	}

	public void setPriority(String priority) {
		mWorkOrderInformation.setPriorityNew(priority);
	}
	
	public String getCategory() {
		return mWorkOrderInformation.getCategoryToDisplay();
	}

	public void setCategory(String category) {
		mWorkOrderInformation.setCategoryNew(category);
	}
	
	public String getSubCategory() {
		return mWorkOrderInformation.getSubCategoryToDisplay();
	}

	public void setSubCategory(String subCategory) {
		mWorkOrderInformation.setSubCategoryNew(subCategory);
	}
	
	public String getWOStatus() {
		return mWorkOrderInformation.getStatusToDisplay();
	}

	public void setWOStatus(String status) {
		mWorkOrderInformation.setStatusNew(status);
	}
	
	public String getDueDate() {
		return mWorkOrderInformation.getDueDateToDisplay();
	}

	public void setDueDate(String dueDate) {
		mWorkOrderInformation.setDueDateNew(dueDate);
	}
	
	public String getVendorName() {
		return mWorkOrderInformation.getVendorNameToDisplay();
	}

	public void setVendorName(String vendorName) {
		mWorkOrderInformation.setVendorNameNew(vendorName);
	}
	
	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}
	
	public Global.EditableType getIsEditable()
	{
		return mIsEditable;
	}
	
	public void setIsEditable(Global.EditableType isEditable)
	{
		mIsEditable = isEditable;
	}

    /**
     * Parses the file into a new WorkOrder. Any failure is logged with its cause and rethrown as a
     * plain Exception with a fixed message. The stream is closed in finally.
     */
    public static WorkOrder buildWOFromXML(File xmlFile) throws Exception
    {
    	FileInputStream fis = null;
        try
        {
        	fis = new FileInputStream(xmlFile);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            try
            {
            	// Turns off external entity resolution before parsing; if the parser rejects these
            	// features, parsing goes ahead anyway.
            	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(SAXException e)
            {
            	// Parser does not support these features; it resolves no external entities then
            }

            // The handler builds the WorkOrder from SAX events; the result is read from it only
            // after parse returns.
            WorkOrderHandler woHandler = new WorkOrderHandler();
            xr.setContentHandler(woHandler);
            xr.parse(new InputSource(fis));

            return (woHandler.getWorkOrder());
        }
        catch(Exception e)
        {
        	Log.e("evremex.Android.WorkOrder", "Error", e);
        	throw new Exception("Failed parsing Work Order file");
        }
        finally
        {
        	if(null != fis)
        		fis.close();
        }
    }
    
    /**
     * Same parsing path as the File overload, but opens the stream from a path string.
     */
    public static WorkOrder buildWOFromXML(String filePath) throws Exception
    {
    	FileInputStream fis = null;
        try
        {
        	fis = new FileInputStream(filePath);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            try
            {
            	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(SAXException e)
            {
            	// Parser does not support these features; it resolves no external entities then
            }

            WorkOrderHandler woHandler = new WorkOrderHandler();
            xr.setContentHandler(woHandler);
            xr.parse(new InputSource(fis));

            return (woHandler.getWorkOrder());
        }
        catch(Exception e)
        {
        	Log.e("evremex.Android.WorkOrder", "Error", e);
        	throw new Exception("Failed parsing Work Order file");
        }
        finally
        {
        	if(null != fis)
        		fis.close();
        }
    }
    
    
    /**
     * Serializes this work order. completeXML adds XMLBuilder's initial prefix, as save and
     * saveAndPickUp need for a whole file. Calling this on a "New" work order with no UUID assigns
     * one, so the object changes.
     */
    public String buildXML(boolean completeXML)
    {   
		String woIsEditable;
		
		// A null editable type is written as Full, so the IsEditable attribute always has a value.
		woIsEditable = Global.EditableType.Full.toString();
		if (null != mIsEditable)
		{
			woIsEditable = mIsEditable.toString();
		}
    	
    	// Header-only output holds just MD5, IsAssigned, code and IsEditable as attributes of a
    	// single self-closed element.
    	if (mHeaderOnly)
    	{
    		return "<WorkOrder md5sum=\"" + mMD5Sum + "\" IsAssigned=\"" + mIsAssigned + "\" Code=\"" + woCode + "\"  IsEditable=\"" + woIsEditable + "\" />";
    	}
    	else
    	{
	    	XMLBuilder xmlBuilder = new XMLBuilder();
	    	
	    	if(completeXML)
	    		xmlBuilder.addInitial();
	    	
	    	// With a null or empty code no WorkOrder element is added, so the result is empty or
	    	// only the initial prefix.
	    	if(woCode != null && woCode.length() > 0)
	    	{
	    		// The GUID is created once and stored; later calls find a non-empty UUID and reuse
	    		// it.
	    		if (woCode.startsWith("New") && getUUID().equals(""))
	    			this.setRandomUUID();
	    		
	    		// Each optional attribute is skipped when its field is null, and IsEditable is
	    		// always appended; the string goes inside the opening WorkOrder tag.
	    		StringBuffer sb = new StringBuffer();
	    		if (null != mMD5Sum)
	    			sb.append(" md5sum=\"" + mMD5Sum + "\"");
	    		if (null != mIsAssigned)
	    			sb.append(" IsAssigned=\"" + mIsAssigned + "\"");
	    		if (null != mUUID)
	    			sb.append(" GUID=\"" + mUUID + "\"");
	    		
	    		sb.append(" IsEditable=\"" + woIsEditable + "\"");
				
	        	xmlBuilder.addSingleTagWithInnerString("WorkOrder", sb.toString());
				xmlBuilder.addTagToXMLWithValue("SyncStatus", mSyncStatus);
				xmlBuilder.addTagToXMLWithValue("SyncResult", mSyncResult);
				xmlBuilder.addTagToXMLWithValue("WorkOrderCode", woCode);
				xmlBuilder.addTagToXMLWithValue("Completed", isCompleted ? "Yes" : "No");
		
				// CompletedDate is written only for completed work orders; otherwise the tag is
				// empty even when a date is stored.
				if(mCompletedDate != null && isCompleted)
					xmlBuilder.addTagToXMLWithValue("CompletedDate", getCompletedDate());
				else
					xmlBuilder.addSelfClosedTag("CompletedDate");
		        
				// The fields start as "", so only an explicit set to null gives the self-closed
				// form; "" is written as a tag with an empty value.
				if(callDate != null)
					xmlBuilder.addTagToXMLWithValue("CallDate", callDate);
				else
					xmlBuilder.addSelfClosedTag("CallDate");
		        
				if(scheduleDate != null)
					xmlBuilder.addTagToXMLWithValue("ScheduleDate", scheduleDate);
				else
					xmlBuilder.addSelfClosedTag("ScheduleDate");
				
				if(null != mScheduleDateTime)
					xmlBuilder.addSingleRawValue(mScheduleDateTime.buildXML());
				else
					xmlBuilder.addSelfClosedTag("ScheduleDateTime");
		
				// The information section is inserted as raw XML produced by WorkOrderInformation
				// itself.
				xmlBuilder.addSingleRawValue(mWorkOrderInformation.buildXML());
				xmlBuilder.addSingleTagWithNoInnerString("WorkOrderAttachments");
				
					// Image attachments come first, then voice attachments, and both use the same
					// Attachment element name inside one wrapper.
					for (int i = 0; i < imageAttachments.size(); i++)
					{
						xmlBuilder.addTagToXMLWithValue("Attachment", imageAttachments.get(i));
					}
					
					for (int i = 0; i < voiceAttachments.size(); i++)
					{
						xmlBuilder.addTagToXMLWithValue("Attachment", voiceAttachments.get(i));
					}
					
				xmlBuilder.addEndTag("WorkOrderAttachments");
				xmlBuilder.addSingleTagWithNoInnerString("CallCenterLog");
					// Each call log entry writes its own XML, which is placed inside
					// CallCenterLog.
					for (CallCenterCall cl : callCenterCalls)
					{
							xmlBuilder.addSingleRawValue(cl.buildXML());
					}
					
				xmlBuilder.addEndTag("CallCenterLog");
				xmlBuilder.addSingleRawValue(mWorkOrderMaterial.buildXML());
				xmlBuilder.addSingleRawValue(mWorkOrderLabor.buildXML());
				xmlBuilder.addSingleRawValue(mWorkOrderSubTask.buildXML());
				
				if (null == mWorkOrderSignature)
				{
					xmlBuilder.addSingleRawValue(new WorkOrderSignature().buildXML());
				}
				else
				{
					xmlBuilder.addSingleRawValue(mWorkOrderSignature.buildXML());
				}
				
				xmlBuilder.addSingleTagWithNoInnerString("WorkOrderStatusChanges");
				
					// Status changes are written in list order, including those added by
					// setStatusToScheduledOnPickUp.
					for(int i = 0; i < statusChanges.size(); i++)
					{
						xmlBuilder.addSingleRawValue(statusChanges.get(i).buildXML());
					}
					
				xmlBuilder.addEndTag("WorkOrderStatusChanges");
				xmlBuilder.addEndTag("WorkOrder");
	    	}
	        
			return xmlBuilder.toString();
		}
    }
    
    /**
     * Writes the full XML into the folder for this work order's type. The type must be set first:
     * a null mType makes the first equals call throw NullPointerException, and an unknown type
     * throws before the try, so that error is not wrapped and the cache is not rebuilt.
     */
    public void save(Context context) throws Exception
	{
    	String folderPath;
    	
    	if (mType.equals(Global.ListType.Assigned.toString()) == true)
		{
			folderPath = Global.AssignedFolderPath();
		}
		else if (mType.equals(Global.ListType.Unassigned.toString()) == true)
		{
			folderPath = Global.UnassignedFolderPath();
		}
		else if (mType.equals(Global.ListType.Completed.toString()) == true)
		{
			folderPath = Global.CompletedFolderPath();
		}
		else
		{		
			throw new Exception("No work order type selected for code: " + getWOCode());
		}
    	
    	try
    	{	
    		File f = new File(folderPath);
    		
    		if (f.exists() == false)
    		{
    			throw new Exception("Directory " + folderPath + " does not exist.");
    		}
    		
    		// Finds the current file for this code, that is, the files WorkOrderFileFilter accepts
    		// for the pattern code + "_WOInfo_[01].xml".
    		File[] fileList = f.listFiles(new WorkOrderFileFilter(getWOCode() + "_WOInfo_[01].xml"));
    		
    		// More than one match is an error, because the code could not tell which file to
    		// replace.
    		if (fileList.length > 1)
    		{
    			throw new Exception("Too many files under WO #" + getWOCode());
    		}
    		
    		// If no file exists to be overwritten, and this isn't a new WO, error out.
    		if (fileList.length == 0 && getWOCode().startsWith("New") == false)
    		{
    			throw new Exception("No file exists for WO #" + getWOCode());
    		}
    		
    		// Okay if file doesn't exist and starts with New
    		
    		if (fileList.length == 1)
    			if (fileList[0].exists() == true)
    				fileList[0].delete();
    		
    		File xmlFile = new File(f.getAbsolutePath() + File.separator + getWOCode() + "_WOInfo_1.xml");
    		
    		if (xmlFile.exists() == false)
    			xmlFile.createNewFile();
    		
    		// Opened without append, so any earlier content of the file is replaced.
    		FileOutputStream fos = new FileOutputStream(xmlFile, false);		
    		try
    		{
    			String xml = this.buildXML(true);
    			fos.write((xml).getBytes("UTF-8"));
    			fos.flush();
    		}
    		finally
    		{
    			fos.close();
    		}
    	}
    	catch(Exception e)
    	{
    		// Every failure inside the try, including the directory checks, is rethrown with this
    		// prefix and the inner message; the original exception is not attached.
    		throw new Exception("Build WO from file error: " + e.getMessage());
    	}
    	finally 
        {
    		// Rebuilds the cache whether or not the write worked, so lists read from disk match
    		// what is now there.
    		Global.initWOCache(context);
        }
	}
    
    /**
     * Moves a work order into the Assigned folder: it deletes its file from Unassigned, then
     * writes the full XML to Assigned. mType is left unchanged, so a later save still picks the
     * folder from the old type.
     */
    public void saveAndPickUp(Context context) throws Exception
	{
    	// Rejects the call only when both tests fail; an Unassigned type or a "New" code is
    	// enough. A null mType throws NullPointerException here.
    	if (mType.equals(Global.ListType.Unassigned.toString()) == false && this.woCode.startsWith("New") == false)
    	{
			throw new Exception("Can only pick up WorkOrders that are new or unassigned.");
    	}
    	
    	try
    	{	
    		File unassignedFolder = new File(Global.UnassignedFolderPath());
    		
    		if (unassignedFolder.exists() == false)
    		{
    			throw new Exception("Directory " + Global.UnassignedFolderPath() + " does not exist.");
    		}
    		
    		// Same lookup and count checks as in save, run against the Unassigned folder.
    		File[] fileList = unassignedFolder.listFiles(new WorkOrderFileFilter(getWOCode() + "_WOInfo_[01].xml"));
    		
    		if (fileList.length > 1)
    		{
    			throw new Exception("Too many files under WO #" + getWOCode());
    		}
    		
    		// If no file exists to be overwritten, and this isn't a new WO, error out.
    		if (fileList.length == 0 && getWOCode().startsWith("New") == false)
    		{
    			throw new Exception("No file exists for WO #" + getWOCode());
    		}
    		
    		// Okay if file doesn't exist and starts with New
    		
    		if (fileList.length == 1)
    			if (fileList[0].exists() == true)
    				fileList[0].delete();
    		
    		File assignedFolder = new File(Global.AssignedFolderPath());
    		
    		if (assignedFolder.exists() == false)
    		{
    			throw new Exception("Directory " + Global.AssignedFolderPath() + " does not exist.");
    		}
    		
    		// fileList is reused to look for a file for the same code in the Assigned folder.
    		fileList = assignedFolder.listFiles(new WorkOrderFileFilter(getWOCode() + "_WOInfo_[01].xml"));
    		
    		
    		// Existing codes may not replace a work order already in Assigned; "New" codes skip
    		// this check, and a file with the same name there is overwritten.
    		if (this.woCode.startsWith("New") == false && fileList.length > 0)
    		{
    			throw new Exception("There already exists a WorkOrder: " + getWOCode() + ", in Assigned folder.");
    		}
    		
    		// The target name follows save's rule: code + "_WOInfo_1.xml".
    		File xmlFile = new File(assignedFolder.getAbsolutePath() + File.separator + getWOCode() + "_WOInfo_1.xml");
    		
    		if (xmlFile.exists() == false)
    			xmlFile.createNewFile();
    		
    		FileOutputStream fos = new FileOutputStream(xmlFile, false);		
    		try
    		{
    			String xml = this.buildXML(true);
    			fos.write((xml).getBytes("UTF-8"));
    			fos.flush();
    		}
    		finally
    		{
    			fos.close();
    		}
    	}
    	catch(Exception e)
    	{
    		// As in save, the message is kept and the original exception is dropped.
    		throw new Exception("Build WO from file error: " + e.getMessage());
    	}
    	finally 
        {
    		// Runs even after a failure, after the Unassigned file may already have been deleted.
    		Global.initWOCache(context);
        }
	}
    
	// If a work order's status is Call or Web, upon a user "picking up" a work order, change it's status and log the change
	public boolean setStatusToScheduledOnPickUp() throws Exception
	{
		boolean statusWasChanged = false;
		
		try
		{
			WorkOrderInformation woInfo = getWorkOrderInformation();
			
	        // Only the statuses Call and Web, in any letter case, are changed; any other status
	        // returns false and leaves the work order as it was.
	        if (woInfo.getStatusToDisplay().equalsIgnoreCase("Call") == true || woInfo.getStatusToDisplay().equalsIgnoreCase("Web") == true)
	        {
	        	woInfo.setStatusNew("Scheduled");
	        	woInfo.setReasonNew("");
	        	// The status time and the logged change each call getGMTDate separately, so their
	        	// timestamps can differ slightly.
	        	woInfo.setGMTStatus(Common.getGMTDate());
	        	
	        	statusWasChanged = true;
	        	
	        	// The logged change has an empty reason, matching the cleared reason above, and it
	        	// is written out under WorkOrderStatusChanges by buildXML.
	        	WorkOrderStatusChange wosc = new WorkOrderStatusChange("Scheduled", "", Common.getGMTDate());
	        	
	        	// Log the status change
	        	getStatusChanges().add(wosc);
	        }
		}
		catch(Exception e)
	    {
	    	// Any failure is rethrown with this prefix, and the original exception is dropped.
	    	throw new Exception("Error logging status change : " + e.getMessage());
	    }
		
		return statusWasChanged;
	}
}
