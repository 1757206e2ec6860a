/*
 * Holds one column of a custom table: its definition (name, type, length, display type, caption,
 * list options, mandatory and read-only flags, display order, number scale) and its current value.
 * buildXML writes only the name, type and value as one Column element; the other fields are kept
 * only for callers to read.
 */
package evremex.Android.WorkOrder.data.workorder;

import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderCustomTableColumnData {

	/**
	 * Declared apart from the other fields, which come after the accessors; the caller sets every
	 * field, and nothing checks them.
	 */
	private String mColumnName;
	public String getColumnName() {
		return mColumnName;
	}

	public void setColumnName(String mColumnName) {
		this.mColumnName = mColumnName;
	}

	public String getColumnType() {
		return mColumnType;
	}

	public void setColumnType(String mColumnType) {
		this.mColumnType = mColumnType;
	}

	public int getColumnLength() {
		return mColumnLength;
	}

	public void setColumnLength(int mColumnLength) {
		this.mColumnLength = mColumnLength;
	}

	public String getDisplayType() {
		return mDisplayType;
	}

	public void setDisplayType(String mDisplayType) {
		this.mDisplayType = mDisplayType;
	}

	public String getColumnCaption() {
		return mColumnCaption;
	}

	public void setColumnCaption(String mColumnCaption) {
		this.mColumnCaption = mColumnCaption;
	}

	public String getListOptions() {
		return mListOptions;
	}

	public void setListOptions(String listOptions) {
		this.mListOptions = listOptions;
	}

	public boolean getColumnIsMandatory() {
		return bMandatory;
	}

	public void setColumnIsMandatory(boolean bMandatory) {
		this.bMandatory = bMandatory;
	}

	public long getDisplayOrder() {
		return iOrder;
	}

	public void setDisplayOrder(long iOrder) {
		this.iOrder = iOrder;
	}
	
	public String getColumnValue() {
		return mColumnValue;
	}

	public void setColumnValue(String mColumnValue) {
		this.mColumnValue = mColumnValue;
	}

	public boolean getIsReadOnly() {
		return bReadOnly;
	}

	public void setIsReadOnly(boolean bReadOnly) {
		this.bReadOnly = bReadOnly;
	}
	
	public int getNumberScale()
	{
		return mNumberScale;
	}
	
	public void setNumberScale(int iNumberScale)
	{
		this.mNumberScale = iNumberScale;
	}

	private String mColumnType;
	private int mColumnLength;
	private String mDisplayType;
	private String mColumnCaption;
	private String mListOptions;
	private boolean bMandatory; 
	private long iOrder;
	private String mColumnValue;
	private boolean bReadOnly;
	private int mNumberScale;
	
	/**
	 * Builds the attribute string first and passes it to the opening tag. Example: name "Notes",
	 * type "Text" gives the string ' ColumnName="Notes" Type="Text"', then the value from
	 * addSingleValue, then the closing Column tag.
	 */
	public String buildXML()
	{
		XMLBuilder xmlBuilder = new XMLBuilder();

		StringBuffer sb = new StringBuffer();
		
		sb.append(" ColumnName=\"" + mColumnName + "\"");
		sb.append(" Type=\"" + mColumnType + "\"");
		
		xmlBuilder.addSingleTagWithInnerString("Column", sb.toString());
		xmlBuilder.addSingleValue(mColumnValue);
		xmlBuilder.addEndTag("Column");
		
		return xmlBuilder.toString();
	}
}
