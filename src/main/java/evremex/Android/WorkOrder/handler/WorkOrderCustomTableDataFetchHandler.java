/*
 * Parses a custom-table fetch response with SAX into error fields and a list of column definitions
 * with their values, matching tags by qualified name. Each Column start tag builds a column object
 * from its attributes and starts buffering the element's text. The Column end tag stores that text
 * as the value and appends the column to the list. Callers read the results through the getters
 * once parsing is done.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.workorder.WorkOrderCustomTableColumnData;

public class WorkOrderCustomTableDataFetchHandler extends DefaultHandler {
	// variables used by the parser
	private boolean 							mIsBuffering;
	private StringBuffer 						mBuffer = new StringBuffer();
	
	// Values parsed from the XML stream
	private int									mErrorCode;
	private String								mErrorMessage;
	/**
	 * Holds one entry per Column element, in document order, and is empty if there are none.
	 */
	private ArrayList<WorkOrderCustomTableColumnData> mWOCustomTableData = new ArrayList<WorkOrderCustomTableColumnData>();
	/**
	 * Set at each Column start tag and completed at its end tag.
	 */
	private WorkOrderCustomTableColumnData		mCurrentColumn = null;
	
	public WorkOrderCustomTableDataFetchHandler() {
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public ArrayList<WorkOrderCustomTableColumnData> getCustomTableData(){
		return mWOCustomTableData;
	}

    /**
     * Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">
     */
    @Override
 	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (qName.equals("ErrorCode")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (qName.equals("ErrorMessage")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
		else if (qName.equals("Column")){
			mBuffer.setLength(0);
			mIsBuffering = true;
			
			mCurrentColumn = new WorkOrderCustomTableColumnData();
			mCurrentColumn.setColumnName(atts.getValue("ColumnName"));
			mCurrentColumn.setColumnCaption(atts.getValue("ColumnCaption"));
			mCurrentColumn.setColumnType(atts.getValue("Type"));
			// Size, DisplayOrder and NumberScale must be numeric text. A missing attribute among
			// those dereferenced here makes the parse throw.
			mCurrentColumn.setColumnLength(Integer.parseInt(atts.getValue("Size")));
			// Only "yes" in any letter case, such as "YES", gives true; any other value gives
			// false.
			mCurrentColumn.setColumnIsMandatory((atts.getValue("Required").equalsIgnoreCase("yes") ? true : false));
			mCurrentColumn.setListOptions(atts.getValue("ListOptions"));
			mCurrentColumn.setDisplayOrder(Long.parseLong(atts.getValue("DisplayOrder")));
			mCurrentColumn.setDisplayType(atts.getValue("DisplayType"));
			mCurrentColumn.setIsReadOnly((atts.getValue("ReadOnly").equalsIgnoreCase("yes") ? true : false));
			mCurrentColumn.setNumberScale(Integer.parseInt(atts.getValue("NumberScale")));
		}
	}
	
	/**
	* Gets be called on closing tags like:
	* </tag>
	*/
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (qName.equals("ErrorCode")){			
			// Trimmed before parsing, so " 0 " gives 0.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		}
		else if (qName.equals("ErrorMessage")){			
			mErrorMessage = mBuffer.toString().trim();
		}
		else if (qName.equals("Column")){			
			mIsBuffering = false;
			// The column value is kept untrimmed, unlike the error fields, so its whitespace is
			// preserved.
			mCurrentColumn.setColumnValue(mBuffer.toString());
			
			mWOCustomTableData.add(mCurrentColumn);
		}
	}
	
	/**
	* Gets be called on the following structure:
	* <tag>characters</tag>
	*/
	@Override
	public void characters(char[] buffer, int start, int length) {
		
		if(mIsBuffering)
			mBuffer.append(buffer, start, length);
	}
}
