/*
 * Turns a SAX tenant list reply into Tenant objects, plus the reply's ErrorCode and ErrorMessage.
 * Each Tenant element creates a tenant, which TenantCode and TenantName then fill with trimmed
 * text. The text is gathered by the same cycle as the other handlers: buffer reset on start,
 * append in characters, store on end.
 */
package evremex.Android.WorkOrder.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.WorkOrder.data.workorder.Tenant;

public class WorkOrderTenantHandler extends DefaultHandler {
	private int mErrorCode;
	private String mErrorMessage;
	/**
	 * Created in the constructor, so getTenants never returns null; it is empty when no Tenant
	 * element appears.
	 */
	private ArrayList<Tenant> mTenants;

	private StringBuffer mBuffer = new StringBuffer();
	private boolean mIsBuffering = false;
	private Tenant mCurrentTenant;
	
	public WorkOrderTenantHandler() {
		super();
		mTenants = new ArrayList<Tenant>();
	}

	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public ArrayList<Tenant> getTenants() {
		return mTenants;
	}
	
	@Override
	/**
	 * this method is used to initialize reading the data element.
	 */
	public void startElement(String uri, String name, String tag,
			Attributes atts) throws SAXException {
		if (name.equals("ErrorCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("ErrorMessage")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("Tenant")) {
			mCurrentTenant = new Tenant();
			// The tenant joins the list as soon as it opens, so a Tenant with no code or name
			// still appears, with those setters never called.
			mTenants.add(mCurrentTenant);
		} else if (name.equals("TenantCode")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (name.equals("TenantName")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
	}
	
	@Override
	/**
	 * this method is used to finalize reading the data element.
	 */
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
		} else if (name.equals("TenantCode")) {
			mIsBuffering = false;
			// Requires an enclosing Tenant; a TenantCode before any Tenant dereferences a null
			// mCurrentTenant.
			mCurrentTenant.setCode(mBuffer.toString().trim());
		} else if (name.equals("TenantName")) {
			mIsBuffering = false;
			mCurrentTenant.setName(mBuffer.toString().trim());
		}
	}
	
	/**
	 * this method is used to read the actual data from the element
	 */
	public void characters(char[] ch, int start, int lenght) {
		if (mIsBuffering) {
			mBuffer.append(ch, start, lenght);
		}
	}

}
