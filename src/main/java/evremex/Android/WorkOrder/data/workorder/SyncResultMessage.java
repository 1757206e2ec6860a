/*
 * Holds a node name, value and edit flag, each defaulting to an empty string; SubTaskItem.buildXML
 * writes each message as an element named by its node name.
 */
package evremex.Android.WorkOrder.data.workorder;

public class SyncResultMessage 
{
	private String mNodeName = "";
	private String mNodeValue = "";
	private String mIsEdited = "";
	
	
	public String getNodeName() 
	{
		return mNodeName;
	}
	public void setNodeName(String nodeName) 
	{
		this.mNodeName = nodeName;
	}
	public String getNodeValue() 
	{
		return mNodeValue;
	}
	public void setNodeValue(String nodeValue) 
	{
		this.mNodeValue = nodeValue;
	}
	public String getIsEdited() 
	{
		return mIsEdited;
	}
	public void setIsEdited(String isEdited) 
	{
		this.mIsEdited = isEdited;
	}
	
}
