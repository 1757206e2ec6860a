/*
 * Holds a work order's time logs and a sync result string. buildXML returns one WorkOrderLabor
 * block: the sync result first, then each log's own XML in list order. getNewTimeLog hands out a
 * log with an unused temporary detail id, and countNonDeletedTimeLogs counts the logs not flagged
 * deleted.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.util.ArrayList;

import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderLabor
{
	private ArrayList<Timelog> mTimelogs = new ArrayList<Timelog>(); 
	private String mSyncResult = "";
	
	public ArrayList<Timelog> getTimelogs() {
		return mTimelogs;
	}

	public void setTimelogs(ArrayList<Timelog> timelogs) {
		this.mTimelogs = timelogs;
	}
	
	public String getSyncResult() {
		return mSyncResult;
	}

	public void setSyncResult(String syncResult) {
		this.mSyncResult = syncResult;
	}
	public String buildXML(){ 
		XMLBuilder xb = new XMLBuilder();
		xb.addSingleTagWithNoInnerString("WorkOrderLabor");
			xb.addTagToXMLWithValue("SyncResult", mSyncResult);
			for(int i=0; i<mTimelogs.size(); i++){
				xb.addSingleRawValue(mTimelogs.get(i).buildXML());
			}
		xb.addEndTag("WorkOrderLabor");
		return xb.toString();
	}
	
	public Timelog getNewTimeLog()
	{
		// Starts at 0, so the new id is always at most -1. For example, ids 5, -2 and -7 give -7,
		// and the new log gets -8; an empty list gives -1. The log is not added to mTimelogs, and
		// a non-numeric id makes parseLong throw NumberFormatException.
		long linechange = 0;
		
		for(Timelog tl : mTimelogs)
		{
			long id = Long.parseLong(tl.getWODetailId());
			if(id < linechange) linechange = id;
		}
	
		Timelog l = new Timelog();
		l.setWODetailId((linechange-1) + "");
		
		return l;
	}
	
	public int countNonDeletedTimeLogs()
	{
		int count = 0;
		
		for(Timelog tl : mTimelogs)
		{
			if(!tl.getIsDeleted())
			{
				count++;
			}
		}
		
		return count;
	}
}
