/*
 * Holds one sub-task's fields and serializes them into a SubTask XML fragment through buildXML.
 * Status and technician notes are each kept as an original and a new value. The display getters
 * prefer the new value, and buildXML nests both under OrigValue/NewValue only when a new value is
 * set. Sync result messages are written inside the fragment, and the update flag becomes an
 * attribute on the root element.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.util.ArrayList;
import java.util.Locale;

import evremex.Android.WorkOrder.utility.XMLBuilder;

/**
 * master object used for full XML serialization of SubTask object.
 */
public class SubTaskItem 
{
	private String mSubTaskId;
	
	/**
	 * Starts as an empty list from the constructor, but the setter accepts any list, including
	 * null, which buildXML tolerates.
	 */
	private ArrayList<SyncResultMessage> mSyncResultMessages;
	/**
	 * When true, buildXML adds IsUpdated="Yes" to the SubTask element; when false the attribute is
	 * left out entirely rather than written as a negative value.
	 */
	private boolean mIsUpdated;
	
	private String mCategory;
	private String mSubCategory;
	private String mPriority;
	private String mBriefDesc;
	private String mAccessNotes;
	
	
	
	private String mProblemDesc;
	
	/**
	 * A null mStatusNew means the status was not changed, and only the original is then
	 * serialized.
	 */
	private String mStatusOrig;
	private String mStatusNew;
	
	
	private String mGMTStatus;
	
	
	private String mTechNotesNew;
	private String mTechNotesOrig;

	public SubTaskItem() 
	{
		setSyncResultMessages(new ArrayList<SyncResultMessage>());
	}

	public String getSubTaskId() 
	{
		return mSubTaskId;
	}

	public void setSubTaskId(String subTaskId) 
	{
		this.mSubTaskId = subTaskId;
	}

	public ArrayList<SyncResultMessage> getSyncResultMessages() 
	{
		return mSyncResultMessages;
	}

	public void setSyncResultMessages(ArrayList<SyncResultMessage> syncResultMessages) 
	{
		this.mSyncResultMessages = syncResultMessages;
	}

	public boolean isIsUpdated() 
	{
		return mIsUpdated;
	}

	public void setIsUpdated(boolean isUpdated) 
	{
		this.mIsUpdated = isUpdated;
	}

	public String getCategory() 
	{
		return mCategory;
	}

	public void setCategory(String category) 
	{
		this.mCategory = category;
	}

	public String getSubCategory() 
	{
		return mSubCategory;
	}

	public void setSubCategory(String subCategory) 
	{
		this.mSubCategory = subCategory;
	}

	public String getPriority() 
	{
		return mPriority;
	}

	public void setPriority(String priority) 
	{
		this.mPriority = priority;
	}

	public String getBriefDesc() 
	{
		return mBriefDesc;
	}

	public void setBriefDesc(String briefDesc) 
	{
		this.mBriefDesc = briefDesc;
	}

	public String getAccessNotes() 
	{
		return mAccessNotes;
	}

	public void setAccessNotes(String accessNotes) 
	{
		this.mAccessNotes = accessNotes;
	}

	public String getProblemDesc() 
	{
		return mProblemDesc;
	}

	public void setProblemDesc(String problemDesc) 
	{
		this.mProblemDesc = problemDesc;
	}

	public String getStatusOrig() 
	{
		return mStatusOrig;
	}

	public void setStatusOrig(String statusOrig) 
	{
		this.mStatusOrig = statusOrig;
	}

	public String getStatusNew() 
	{
		return mStatusNew;
	}

	public void setStatusNew(String statusNew) 
	{
		this.mStatusNew = statusNew;
	}

	/**
	 * Returns the new status when set, else the original, else an empty string, so the result is
	 * never null; for example, original Open with new null gives Open.
	 */
	public String getStatusToDisplay() 
	{
		if (mStatusNew != null)
		{
			return mStatusNew;
		}
		else if (mStatusOrig != null)
		{
			return mStatusOrig;
		}
		return "";
	}
	
	public String getGMTStatus() 
	{
		return mGMTStatus;
	}

	public void setGMTStatus(String gMTStatus) 
	{
		this.mGMTStatus = gMTStatus;
	}

	public String getTechNotesOrig() 
	{
		return mTechNotesOrig;
	}

	public void setTechNotesOrig(String technNotesOrig) 
	{
		this.mTechNotesOrig = technNotesOrig;
	}

	public String getTechNotesNew() 
	{
		return mTechNotesNew;
	}

	public void setTechNotesNew(String technNotesNew) 
	{
		this.mTechNotesNew = technNotesNew;
	}

	/**
	 * Same fallback as getStatusToDisplay, applied to the technician notes.
	 */
	public String getTechNotesToDisplay() 
	{
		if (mTechNotesNew != null)
		{
			return mTechNotesNew;
		}
		else if (mTechNotesOrig != null)
		{
			return mTechNotesOrig;
		}
		return "";
	}
	
	public String buildXML()
	{
		XMLBuilder xmlBuilder = new XMLBuilder();
		
		StringBuffer  mainNodeParamsBuf = new StringBuffer();
		// With the flag off the buffer stays empty and the element gets no attributes; with it on
		// the text ends in a trailing space.
		if (mIsUpdated)
		{
			mainNodeParamsBuf.append("IsUpdated=\"Yes\" ");
		}
		xmlBuilder.addSingleTagWithInnerString("SubTask", mainNodeParamsBuf.toString());
		
		// A null or empty message list still emits a self-closed SyncResultMessage element, so
		// that element appears either way.
		if (mSyncResultMessages != null && mSyncResultMessages.size() != 0)
		{
			xmlBuilder.addSingleTagWithNoInnerString("SyncResultMessage");
			for (int i = 0; i < mSyncResultMessages.size(); i++)
			{
				// Each message becomes an element named by its own node name, with IsEdited as an
				// attribute and the node value as content; Locale.US keeps the formatting
				// independent of the device locale.
				xmlBuilder.addSingleTagWithInnerString(mSyncResultMessages.get(i).getNodeName(), String.format(Locale.US, "IsEdited=\"%s\"", mSyncResultMessages.get(i).getIsEdited()));
				xmlBuilder.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
				xmlBuilder.addEndTag(mSyncResultMessages.get(i).getNodeName());
			}
			xmlBuilder.addEndTag("SyncResultMessage");
		}
		else
		{
			xmlBuilder.addSelfClosedTag("SyncResultMessage"); 
		}
		
	
		xmlBuilder.addTagToXMLWithValue("SubTaskWOId", mSubTaskId);
		
		xmlBuilder.addTagToXMLWithValue("SubTaskBriefDesc", mBriefDesc);
		xmlBuilder.addTagToXMLWithValue("SubTaskPriority", mPriority);
		xmlBuilder.addTagToXMLWithValue("SubTaskCategory", mCategory);
		xmlBuilder.addTagToXMLWithValue("SubTaskSubCategory", mSubCategory);
		
		xmlBuilder.addTagToXMLWithValue("SubTaskAccessNotes", mAccessNotes);
		xmlBuilder.addTagToXMLWithValue("SubTaskProblemDesc", mProblemDesc);
		
		//if there is a new value then we will use OrigValue/NewValue
		if (mTechNotesNew != null)
		{
			// A non-null new value switches to the nested form, which writes the original as well,
			// even when the original is null.
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskTechNotes");
			
			xmlBuilder.addTagToXMLWithValue("OrigValue", mTechNotesOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mTechNotesNew);
			
			xmlBuilder.addEndTag("SubTaskTechNotes");
		}
		else 
		{
			// Without an edit, only the original notes are written directly as the element's
			// value.
			xmlBuilder.addTagToXMLWithValue("SubTaskTechNotes", mTechNotesOrig);
		}
		
		//if there is a new value then we will use OrigValue/NewValue
		if (mStatusNew != null)
		{
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskStatus");
			
			xmlBuilder.addTagToXMLWithValue("OrigValue", mStatusOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mStatusNew);
			
			xmlBuilder.addEndTag("SubTaskStatus");
		}
		else 
		{
			xmlBuilder.addTagToXMLWithValue("SubTaskStatus", mStatusOrig);
		}
		
		xmlBuilder.addTagToXMLWithValue("SubTaskGMTStatus", mGMTStatus);
		
		// Closes the SubTask element opened at the top, after all child elements.
		xmlBuilder.addEndTag("SubTask");
		
		return xmlBuilder.toString();
	}

	
}
