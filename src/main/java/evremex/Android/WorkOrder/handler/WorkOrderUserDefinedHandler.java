/*
 * Collects the Value elements of a SAX user-defined lookup reply into a list of UserDefinedLookup
 * objects, along with the reply's ErrorCode and ErrorMessage. Each tracked element clears the
 * buffer at its start, characters appends text while buffering is on, and the end tag stores the
 * trimmed text.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.setup.UserDefinedLookup;

public class WorkOrderUserDefinedHandler extends DefaultHandler {
	private int mErrorCode;
	private String mErrorMessage;
	/**
	 * Created in the constructor, so getList never returns null; values keep document order, and
	 * duplicates are kept.
	 */
	private ArrayList<UserDefinedLookup> mUserDefinedList;

	private StringBuffer mBuffer = new StringBuffer();
	private boolean mIsBuffering = false;
	
	public WorkOrderUserDefinedHandler() {
		super();
		mUserDefinedList = new ArrayList<UserDefinedLookup>();
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public ArrayList<UserDefinedLookup> getList() {
		return mUserDefinedList;
	}

	@Override
	public void startElement(String uri, String name, String tag,
			Attributes atts) throws SAXException {
		if (name.equals("ErrorCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("ErrorMessage")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Value")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} 
	}

	@Override
	public void endElement(String uri, String name, String tag)
			throws SAXException {
		if (name.equals("ErrorCode")) {
			mIsBuffering = false;
			// Empty or non-numeric text makes parseInt throw NumberFormatException out of
			// endElement.
			mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (name.equals("ErrorMessage")) {
			mIsBuffering = false;
			mErrorMessage = mBuffer.toString().trim();
		} else if (name.equals("Value")) {
			mIsBuffering = false;
			// Each Value becomes its own lookup built from the trimmed text; a whitespace-only
			// Value still adds an entry.
			mUserDefinedList.add(new UserDefinedLookup(mBuffer.toString().trim()));
		} 
	}

	public void characters(char[] ch, int start, int lenght) {
		if (mIsBuffering) {
			mBuffer.append(ch, start, lenght);
		}
	}

}
