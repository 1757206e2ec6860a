/*
 * Holds a work order's subtask items and a sync result. buildXML wraps the sync result and each
 * item's XML, in list order, in a WorkOrderSubTask block.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.util.ArrayList;

import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderSubTask
{
	private ArrayList<SubTaskItem> mItems;
	private String mSyncResult;
	
	/**
	 * Starting with an empty list and an empty result lets buildXML run on a fresh object.
	 */
	public WorkOrderSubTask(){
		setItems(new ArrayList<SubTaskItem>());
		setSyncResult("");
	}

	public ArrayList<SubTaskItem> getItems() {
		return mItems;
	}

	public void setItems(ArrayList<SubTaskItem> items) {
		this.mItems = items;
	}
	
	public String getSyncResult() {
		return mSyncResult;
	}

	public void setSyncResult(String SyncResult) {
		this.mSyncResult = SyncResult;
	}
	
	public String buildXML()
	{
		XMLBuilder xb = new XMLBuilder();
		xb.addSingleTagWithNoInnerString("WorkOrderSubTask");
			xb.addTagToXMLWithValue("SyncResult", mSyncResult);
			for (int i = 0; i < mItems.size(); i++)
			{
				xb.addSingleRawValue(mItems.get(i).buildXML());
			}
		xb.addEndTag("WorkOrderSubTask");
		return xb.toString();
	}
}
