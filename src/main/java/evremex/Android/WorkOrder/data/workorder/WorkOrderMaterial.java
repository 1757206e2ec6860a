/*
 * Holds a work order's material items and a sync result. buildXML emits them as one
 * WorkOrderMaterial block, wrapping each item's own XML, and getNewItem creates an item with an
 * unused negative detail id.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.util.ArrayList;

import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderMaterial
{
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private String mSyncResult = "";
	
	public ArrayList<Item> getItems() {
		return mItems;
	}

	public void setItems(ArrayList<Item> items) {
		this.mItems = items;
	}

	public String getSyncResult() {
		return mSyncResult;
	}

	public void setSyncResult(String syncResult) {
		this.mSyncResult = syncResult;
	}

	public String buildXML(){
		XMLBuilder xb = new XMLBuilder();
		xb.addSingleTagWithNoInnerString("WorkOrderMaterial");
			xb.addTagToXMLWithValue("SyncResult", mSyncResult);
			for (int i = 0; i < mItems.size(); i++)
			{
				xb.addSingleRawValue(mItems.get(i).buildXML());
			}
		xb.addEndTag("WorkOrderMaterial");
		
		return xb.toString();
	}
	
	public Item getNewItem()
	{
		// This uses the same scheme as for time logs: one below the lowest negative id, or -1 if
		// there is none, so ids 3 and -4 give -5. The item is not stored in mItems here.
		long linechange = 0;
		
		for(Item i : mItems)
		{
			long id = Long.parseLong(i.getWODetailId());
			if(id < linechange) linechange = id;
		}
	
		Item l = new Item();
		l.setWODetailId((linechange-1) + "");

		return l;
	}
}
