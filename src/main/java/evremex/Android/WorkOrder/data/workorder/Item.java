/*
 * Models one work-order line item and keeps each editable value as an original and a new copy, so
 * changes can be reported beside the values they replace. The ToDisplay getters and getQuantity
 * pick the new value when it is set and otherwise fall back to the original. buildXML writes the
 * item with per-field Orig/New pairs, update and delete flags, a GUID and any sync result
 * messages.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class Item {
	private String mWODetailId;
	private String mUUID;
	private String mItemTypeCodeOrig;
	private String mItemTypeCodeNew;
	private String mInvLocationCodeOrig;
	private String mInvLocationCodeNew;
	private String mItemTypeDescOrig;
	private String mItemTypeDescNew;
	private double mQuantityOrig;
	private double mQuantityNew;
	private boolean mIsUpdated;
	private boolean mIsDeleted;
	private ArrayList<SyncResultMessage> mSyncResultMessages = new ArrayList<SyncResultMessage>();

	public String getWODetailId() {
		return mWODetailId;
	}

	public void setWODetailId(String wODetailId) {
		mWODetailId = wODetailId;
	}
	
	public ArrayList<SyncResultMessage> getSyncResultMessages() {
		return mSyncResultMessages;
	}

	public void setSyncResultMessages(
			ArrayList<SyncResultMessage> syncResultMessages) {
		mSyncResultMessages = syncResultMessages;
	}
	
	public boolean getIsDeleted(){
		return mIsDeleted;
	}
	
	public void setIsDeleted(boolean isDeleted) {
		this.mIsDeleted = isDeleted;
	}
	
	public boolean getIsUpdated(){
		return mIsUpdated;
	}

	public void setIsUpdated(boolean isUpdated) {
		this.mIsUpdated = isUpdated;
	}

	/**
	 * Never returns null: a missing UUID reads as an empty string, and buildXML uses that to
	 * decide whether to assign one.
	 */
	public String getUUID() {
		return (mUUID == null ? "" : mUUID);
	}

	public void setUUID(String uUID) {
		mUUID = uUID;
	}

	/**
	 * Stores a newly generated random UUID in its standard 36-character text form.
	 */
	public void setRandomUUID() {
		UUID uuid = java.util.UUID.randomUUID();
	    String uuidString = uuid.toString();
	    mUUID = uuidString;
	}

	public String getItemTypeCodeOrig() {
		return mItemTypeCodeOrig;
	}

	public void setItemTypeCodeOrig(String itemTypeCodeOrig) {
		mItemTypeCodeOrig = itemTypeCodeOrig;
	}

	public String getItemTypeCodeNew() {
		return mItemTypeCodeNew;
	}

	public void setItemTypeCodeNew(String itemTypeCodeNew) {
		mItemTypeCodeNew = itemTypeCodeNew;
	}
	
	/**
	 * A non-null new code wins even when it is empty; when both codes are null the result is an
	 * empty string.
	 */
	public String getItemTypeCodeToDisplay() {
		if (mItemTypeCodeNew != null) {
			return mItemTypeCodeNew;
		} else if (mItemTypeCodeOrig != null) {
			return mItemTypeCodeOrig;
		} else {
			return "";
		}
	}

	public String getInvLocationCodeOrig() {
		return mInvLocationCodeOrig;
	}

	public void setInvLocationCodeOrig(String invLocationCodeOrig) {
		mInvLocationCodeOrig = invLocationCodeOrig;
	}

	public String getInvLocationCodeNew() {
		return mInvLocationCodeNew;
	}

	public void setInvLocationCodeNew(String invLocationCodeNew) {
		mInvLocationCodeNew = invLocationCodeNew;
	}
	
	public String getInvLocationCodeToDisplay() {
		if (mInvLocationCodeNew != null) {
			return mInvLocationCodeNew;
		} else if (mInvLocationCodeOrig != null) {
			return mInvLocationCodeOrig;
		} else {
			return "";
		}
	}

	public String getItemTypeDescOrig() {
		return mItemTypeDescOrig;
	}

	public void setItemTypeDescOrig(String itemTypeDescOrig) {
		mItemTypeDescOrig = itemTypeDescOrig;
	}

	public String getItemTypeDescNew() {
		return mItemTypeDescNew;
	}

	public void setItemTypeDescNew(String itemTypeDescNew) {
		mItemTypeDescNew = itemTypeDescNew;
	}

	/**
	 * Unlike the code getters, this returns null when both descriptions are null.
	 */
	public String getItemTypeDescToDisplay() {
		return (mItemTypeDescNew != null ? mItemTypeDescNew : mItemTypeDescOrig);
	}

	public double getQuantityOrig() {
		return mQuantityOrig;
	}


	public void setQuantityOrig(double quantityOrig) {
		mQuantityOrig = quantityOrig;
	}

	public double getQuantityNew() {
		return mQuantityNew;
	}

	/**
	 * Parses with the caller's format, so the text must use that format's separators. Text the
	 * format cannot parse throws and leaves the old quantity in place.
	 */
	public void setQuantityNew(String quantityNew, DecimalFormat decimalFormat) throws Exception {
		double value = decimalFormat.parse(quantityNew).doubleValue();
		mQuantityNew = value;
	}
	
	public void setQuantityNew(double quantityNew) {
		mQuantityNew = quantityNew;
	}
	
	public String getQuantityToDisplay(DecimalFormat decimalFormat) {
		if (mQuantityNew > 0) {
			return decimalFormat.format(mQuantityNew);
		} else {
			return decimalFormat.format(mQuantityOrig);
		}
	}

	/**
	 * A new quantity counts only when it is above zero, so a new value of 0 or less falls back to
	 * the original: orig 3 and new 0 gives 3.
	 */
	public double getQuantity() {
		if (mQuantityNew > 0) {
			return mQuantityNew;
		} else {
			return mQuantityOrig;
		}
	}
	
	/**
	 * Attributes on the Item element are ID, IsUpdated and IsDeleted as Yes or No, and GUID when a
	 * UUID is set.
	 */
	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		
		StringBuffer parameters = new StringBuffer();
		parameters.append("ID=\"" + mWODetailId + "\" ");
		
		if (mIsUpdated) {
			parameters.append("IsUpdated=\"Yes\" ");
		} else {
			parameters.append("IsUpdated=\"No\" ");
		}
		
		if (mIsDeleted) {
			parameters.append("IsDeleted=\"Yes\" ");
		} else {
			parameters.append("IsDeleted=\"No\" ");
		}

		// A negative detail id with no UUID gets a random UUID here. The UUID stays on the object,
		// so repeated calls reuse the same GUID. The id must be numeric text for parseLong.
		if (Long.parseLong(mWODetailId) < 0 && this.getUUID().equals("")) {
			this.setRandomUUID();
		}
		
		if(mUUID != null) {
			parameters.append("GUID=\"" + mUUID + "\" ");
		}
		
		xml.addSingleTagWithInnerString("Item", parameters.toString());
		
		// Each message becomes a child named by its node name, carrying an IsEdited attribute and
		// its value. With no messages, an empty self-closed SyncResultMessage is written instead.
		if (mSyncResultMessages != null
				&& mSyncResultMessages.size() != 0) {
			xml.addSingleTagWithNoInnerString("SyncResultMessage");
			for (int i = 0; i < mSyncResultMessages.size(); i++) {
				xml.addSingleTagWithInnerString(
						mSyncResultMessages.get(i).getNodeName(),
						String.format(Locale.US, "IsEdited=\"%s\"", 
								mSyncResultMessages.get(i).getIsEdited()));
				xml.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
				xml.addEndTag(mSyncResultMessages.get(i)
						.getNodeName());
			}

			xml.addEndTag("SyncResultMessage");
		} else {
			xml.addSelfClosedTag("SyncResultMessage");
		}
		
		// Uses the same above-zero test as getQuantity, with values written in the server decimal
		// format. Orig 2 and new 5 give an OrigValue and NewValue pair; orig 2 and new 0 give a
		// plain Quantity of 2.
		if (mQuantityNew > 0) {
			xml.addSingleTagWithNoInnerString("Quantity");
			xml.addTagToXMLWithValue("OrigValue", Global.ServerDecimalFormat().format(mQuantityOrig));
			xml.addTagToXMLWithValue("NewValue", Global.ServerDecimalFormat().format(mQuantityNew));
			xml.addEndTag("Quantity");
		} else {
			xml.addTagToXMLWithValue("Quantity", Global.ServerDecimalFormat().format(mQuantityOrig));
		}

		// Each text field switches to an OrigValue/NewValue pair whenever its new value is
		// non-null; otherwise only the original is written.
		if (mInvLocationCodeNew != null) {
			xml.addSingleTagWithNoInnerString("InvLocationCode");
			xml.addTagToXMLWithValue("OrigValue", mInvLocationCodeOrig);
			xml.addTagToXMLWithValue("NewValue", mInvLocationCodeNew);
			xml.addEndTag("InvLocationCode");
		} else {
			xml.addTagToXMLWithValue("InvLocationCode", mInvLocationCodeOrig);
		}

		if (mItemTypeCodeNew != null) {
			xml.addSingleTagWithNoInnerString("ItemTypeCode");
			xml.addTagToXMLWithValue("OrigValue", mItemTypeCodeOrig);
			xml.addTagToXMLWithValue("NewValue", mItemTypeCodeNew);
			xml.addEndTag("ItemTypeCode");
		} else {
			xml.addTagToXMLWithValue("ItemTypeCode", mItemTypeCodeOrig);
		}

		if (mItemTypeDescNew != null) {
			xml.addSingleTagWithNoInnerString("ItemTypeDesc");
			xml.addTagToXMLWithValue("OrigValue", mItemTypeDescOrig);
			xml.addTagToXMLWithValue("NewValue", mItemTypeDescNew);
			xml.addEndTag("ItemTypeDesc");
		} else {
			xml.addTagToXMLWithValue("ItemTypeDesc", mItemTypeDescOrig);
		}

		xml.addEndTag("Item");

		return xml.toString();
	}
}
