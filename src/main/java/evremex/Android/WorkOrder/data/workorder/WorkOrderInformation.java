/*
 * Holds one work order's fields and serializes them to XML. Most fields come as a pair: an
 * original value and an edited value. The `*ToDisplay` getters prefer the edited value, fall back
 * to the original, and return an empty string when both are null. Contact info is normalized to
 * digits when stored. The parsing due-date setter and the formatted due-date getter both go
 * through `Global.ServerDateFormat()`. `buildXML` reads every field in one fixed sequence between
 * the opening and closing `WorkOrderInformation` tags. Property, category, subcategory and status
 * also carry a Yes/No disabled flag, which is written as an `IsDisabled` attribute.
 */
package evremex.Android.WorkOrder.data.workorder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderInformation {
	/**
	 * Package-visible, unlike the other fields, so classes in this package can read or write it
	 * without the accessors; `buildXML` writes it as the first child element.
	 */
	String mSyncResult;
	/**
	 * `buildXML` treats a null list the same as an empty one and emits a self-closed
	 * `SyncResultMessage` tag, so `setSyncResultMessages(null)` is tolerated.
	 */
	private ArrayList<SyncResultMessage> mSyncResultMessages = new ArrayList<>();

	/**
	 * Defaults to false, which `buildXML` writes as `IsDisabled="No"` on the `PropertyCode`
	 * element.
	 */
	private boolean mPropertyDisabled;
	/**
	 * In each Orig/New pair, a null New value means the field was not edited, and the display
	 * getters then fall back to Orig.
	 */
	private String mPropertyCodeOrig;
	private String mPropertyCodeNew;

	private String mBuildingOrig;
	private String mBuildingNew;

	private String mUnitOrig;
	private String mUnitNew;

	/**
	 * Starts as an empty `Address` rather than null, because `buildXML` calls its getters
	 * directly; anything passed to `setAddress` must stay non-null for serialization to work.
	 */
	private Address mAddress = new Address();

	private String mPriorityNew;
	private String mPriorityOrig;
	/**
	 * A single value with no original/edited pair; it is written as its own `PriorityNotes`
	 * element right after `Priority`.
	 */
	private String mPriorityNotes;

	private boolean mCategoryDisabled;
	private String mCategoryOrig;
	private String mCategoryNew;

	private boolean mSubcategoryDisabled;
	private String mSubCategoryOrig;
	private String mSubCategoryNew;

	private String mContactOrig;
	private String mContactNew;

	private String mContactInfoOrig;
	private String mContactInfoNew;

	private String mContactEmailOrig;
	private String mContactEmailNew;

	private String mBriefDescOrig;
	private String mBriefDescNew;

	private String mProblemDescOrig;
	private String mProblemDescNew;

	private String mOKToEnterOrig;
	private String mOKToEnterNew;

	private String mAccessNotesOrig;
	private String mAccessNotesNew;

	private String mTechnicianNotesOrig;
	private String mTechnicianNotesNew;

	private String mTenantResponsibleOrig;
	private String mTenantResponsibleNew;

	/**
	 * Like the priority notes, a single value with no pair; it is written as-is into
	 * `MaintenanceNotes`.
	 */
	private String mMaintenanceNotes;

	private boolean mStatusDisabled;
	private String mStatusOrig;
	private String mStatusNew;

	/**
	 * Both GMT fields are written as self-closed tags while null. The created value can only be
	 * filled once through its setter, while the status value can be replaced at any time.
	 */
	private String mGMTStatus;
	private String mGMTCreated;

	private String mReasonOrig;
	private String mReasonNew;

	private String mTemplateOrig;
	private String mTemplateNew;

	private String mAssetOrig;
	private String mAssetNew;

	private String mVendorNameOrig;
	private String mVendorNameNew;

	private String mTenantOrig;
	private String mTenantNew;

	private String mOccupantNameOrig;
	private String mOccupantNameNew;

	/**
	 * Both lists always hold exactly seven slots, one per user-defined field. No code here adds to
	 * or removes from them, so index i in one list always lines up with index i in the other.
	 */
	private ArrayList<String> mUserDefinedOrigList = new ArrayList<>();
	private ArrayList<String> mUserDefinedNewList = new ArrayList<>();

	private String mDueDateOrig;
	private String mDueDateNew;

	private boolean mDueDateDisabled;

	public WorkOrderInformation() {
		// Initialize the userDefined data
		for (int i=0; i<7; i++) {
			// Pre-filling seven nulls is needed because `ArrayList.set` and `get` throw for an
			// index at or past the size. Without this, every `setUserDefined*` call and the
			// `buildXML` loop would fail on a fresh object.
			mUserDefinedOrigList.add(null);
			mUserDefinedNewList.add(null);
		}
	}

    public String getSyncResult() {
        return mSyncResult;
    }
    public void setSyncResult(String syncResult) {
        mSyncResult = syncResult;
    }

    public String getPropertyCodeOrig() {
        return mPropertyCodeOrig;
    }
    public void setPropertyCodeOrig(String propertyCodeOrig) {
		mPropertyCodeOrig = propertyCodeOrig;
	}

	public String getPropertyCodeNew() {
        return mPropertyCodeNew;
    }
    public void setPropertyCodeNew(String propertyCodeNew) {
		mPropertyCodeNew = propertyCodeNew;
	}

	/**
	 * An edited value wins even when it is an empty string. For example, New "" with Orig "P1"
	 * returns "", whereas `buildXML` treats that same empty New value as unedited.
	 */
	public String getPropertyCodeToDisplay() {
		if (mPropertyCodeNew != null) {
			return mPropertyCodeNew;
		}

		if (mPropertyCodeOrig != null) {
			return mPropertyCodeOrig;
		}

		return "";
	}

	/**
	 * Read only by `buildXML`, which turns true into `Yes` and false into `No` for the
	 * `PropertyCode` attribute.
	 */
	public boolean getIsPropertyDisabled() { return mPropertyDisabled; }
	public void setIsPropertyDisabled(boolean propertyDisabled) { mPropertyDisabled = propertyDisabled; }

	public String getBuildingOrig() {
		return mBuildingOrig;
	}
	public void setBuildingOrig(String buildingOrig) {
		mBuildingOrig = buildingOrig;
	}

	public String getBuildingNew() {
		return mBuildingNew;
	}
    public void setBuildingNew(String buildingNew) {
		mBuildingNew = buildingNew;
	}

	/**
	 * Same New-then-Orig-then-empty fallback as the property code. `buildXML` writes this pair
	 * under the tag `BuildingCode`.
	 */
	public String getBuildingCodeToDisplay() {
		if (mBuildingNew != null) {
			return mBuildingNew;
		}

		if (mBuildingOrig != null) {
			return mBuildingOrig;
		}

		return "";
	}

    public String getUnitOrig() {
        return mUnitOrig;
    }
    public void setUnitOrig(String unitOrig) {
		mUnitOrig = unitOrig;
	}

	public String getUnitNew() {
        return mUnitNew;
    }
    public void setUnitNew(String unitNew) {
		mUnitNew = unitNew;
	}
	public String getUnitToDisplay() {
		if (mUnitNew != null) {
			return mUnitNew;
		}

		if (mUnitOrig != null) {
			return mUnitOrig;
		}

		return "";
	}

    public String getAssetOrig() {
        return mAssetOrig;
    }
    public void setAssetOrig(String assetOrig) {
		mAssetOrig = assetOrig;
	}

	public String getAssetNew() {
        return mAssetNew;
    }
    public void setAssetNew(String assetNew) {
		mAssetNew = assetNew;
	}

	public String getAssetToDisplay() {
		if (mAssetNew != null) {
			return mAssetNew;
		}

		if (mAssetOrig != null) {
			return mAssetOrig;
		}

		return "";
	}

    public String getVendorNameOrig() {
        return mVendorNameOrig;
    }
    public void setVendorNameOrig(String vendorNameOrig) {
		mVendorNameOrig = vendorNameOrig;
	}

	public String getVendorNameNew() {
        return mVendorNameNew;
    }
    public void setVendorNameNew(String vendorNameNew) {
		mVendorNameNew = vendorNameNew;
	}

	public String getVendorNameToDisplay() {
		if (mVendorNameNew != null) {
			return mVendorNameNew;
		}

		if (mVendorNameOrig != null) {
			return mVendorNameOrig;
		}

		return "";
	}

    public String getBriefDescOrig() {
        return mBriefDescOrig;
    }
    public void setBriefDescOrig(String briefDescOrig) {
		mBriefDescOrig = briefDescOrig;
	}

	public String getBriefDescNew() {
        return mBriefDescNew;
    }
    public void setBriefDescNew(String briefDescNew) {
		mBriefDescNew = briefDescNew;
	}

	public String getBriefDescToDisplay() {
		if (mBriefDescNew != null) {
			return mBriefDescNew;
		}

		if (mBriefDescOrig != null) {
			return mBriefDescOrig;
		}

		return "";
	}

    public String getProblemDescOrig() {
        return mProblemDescOrig;
    }
    public void setProblemDescOrig(String problemDescOrig) {
		mProblemDescOrig = problemDescOrig;
	}

	public String getProblemDescNew() {
        return mProblemDescNew;
    }
    public void setProblemDescNew(String problemDescNew) {
		mProblemDescNew = problemDescNew;
	}

	/**
	 * Unlike `buildXML`, this never returns null, so UI code can bind it directly without a null
	 * check.
	 */
	public String getProblemDescToDisplay() {
		if (mProblemDescNew != null) {
			return mProblemDescNew;
		}

		if (mProblemDescOrig != null) {
			return mProblemDescOrig;
		}

		return "";
	}

    public String getPriorityOrig() {
        return mPriorityOrig;
    }
    public void setPriorityOrig(String priorityOrig) {
		mPriorityOrig = priorityOrig;
	}

	public String getPriorityNew() {
        return mPriorityNew;
    }
    public void setPriorityNew(String priorityNew) {
		mPriorityNew = priorityNew;
	}

	public String getPriorityToDisplay() {
		if (mPriorityNew != null) {
			return mPriorityNew;
		}

		if (mPriorityOrig != null) {
			return mPriorityOrig;
		}

		return "";
	}

    public String getPriorityNotes() {
        return mPriorityNotes;
    }
    public void setPriorityNotes(String priorityNotes) {
		mPriorityNotes = priorityNotes;
	}

    public String getCategoryOrig() {
        return mCategoryOrig;
    }
    public void setCategoryOrig(String categoryOrig) {
		mCategoryOrig = categoryOrig;
	}

	public String getCategoryNew() {
        return mCategoryNew;
    }
    public void setCategoryNew(String categoryNew) {
		mCategoryNew = categoryNew;
	}

	/**
	 * The edited category wins here even if empty. `buildXML` instead emits only the original
	 * category when the edited value is null or empty.
	 */
	public String getCategoryToDisplay() {
		if (mCategoryNew != null) {
			return mCategoryNew;
		}

		if (mCategoryOrig != null) {
			return mCategoryOrig;
		}

		return "";
	}

	/**
	 * Serialized as the `IsDisabled` attribute of the `Category` element.
	 */
	public boolean getIsCategoryDisabled() { return mCategoryDisabled; }
	public void setIsCategoryDisabled(boolean categoryDisabled) { mCategoryDisabled = categoryDisabled; }

    public String getSubCategoryOrig() {
        return mSubCategoryOrig;
    }
    public void setSubCategoryOrig(String subCategoryOrig) {
		mSubCategoryOrig = subCategoryOrig;
	}

	public String getSubCategoryNew() {
		return mSubCategoryNew;
	}
	public void setSubCategoryNew(String subCategoryNew) {
		mSubCategoryNew = subCategoryNew;
	}

	public String getSubCategoryToDisplay() {
		if (mSubCategoryNew != null) {
			return mSubCategoryNew;
		}

		if (mSubCategoryOrig != null) {
			return mSubCategoryOrig;
		}

		return "";
	}

	/**
	 * Serialized as the `IsDisabled` attribute of the `SubCategory` element.
	 */
	public boolean getIsSubcategoryDisabled() { return mSubcategoryDisabled; }
	public void setIsSubcategoryDisabled(boolean subcategoryDisabled) { mSubcategoryDisabled = subcategoryDisabled; }

    public String getContactOrig() {
        return mContactOrig;
    }
    public void setContactOrig(String contactOrig) {
		mContactOrig = contactOrig;
	}

	public String getContactNew() {
        return mContactNew;
    }
    public void setContactNew(String contactNew) {
		mContactNew = contactNew;
	}

	public String getContactToDisplay() {
		if (mContactNew != null) {
			return mContactNew;
		}

		if (mContactOrig != null) {
			return mContactOrig;
		}

		return "";
	}

    public String getContactInfoOrig() {
        return mContactInfoOrig;
    }
    /**
     * Keeps only digits, plus a leading plus sign if the raw text began with one. For example, "+1
     * (555) 010-2000" becomes "+15550102000" and "555.0102" becomes "5550102". A plus anywhere but
     * the first position is dropped. Input with no digits becomes "" (or "+" if it began with a
     * plus). Null and empty strings are stored unchanged.
     */
    public void setContactInfoOrig(String contactInfoOrig) {
		if (contactInfoOrig != null && contactInfoOrig.length() > 0) {
			// The plus sign must be detected before stripping, because the regex removes the '+'
			// along with every other non-digit.
			boolean hasPlus = (contactInfoOrig.charAt(0) == '+');

			contactInfoOrig = contactInfoOrig.replaceAll("[^\\d]", "");

			if (hasPlus)
				contactInfoOrig = "+" + contactInfoOrig;
		}

		mContactInfoOrig = contactInfoOrig;
	}

	public String getContactInfoNew() {
        return mContactInfoNew;
    }
    /**
     * Applies the same normalization as `setContactInfoOrig`. For example, "+44 20-7946" becomes
     * "+44207946". Null or empty input is stored as given.
     */
    public void setContactInfoNew(String contactInfoNew) {
		if (contactInfoNew != null && contactInfoNew.length() > 0) {
			boolean hasPlus = (contactInfoNew.charAt(0) == '+');

			contactInfoNew = contactInfoNew.replaceAll("[^\\d]", "");

			if (hasPlus)
				contactInfoNew = "+" + contactInfoNew;
		}

		mContactInfoNew = contactInfoNew;
	}

	/**
	 * Both contact-info setters normalize before storing, so whatever this returns is already
	 * digits with an optional leading plus.
	 */
	public String getContactInfoToDisplay() {
		if (mContactInfoNew != null) {
			return mContactInfoNew;
		}

		if (mContactInfoOrig != null) {
			return mContactInfoOrig;
		}

		return "";
	}

    public String getContactEmailOrig() {
        return mContactEmailOrig;
    }
    public void setContactEmailOrig(String contactEmailOrig) {
		mContactEmailOrig = contactEmailOrig;
	}

	public String getContactEmailNew() {
        return mContactEmailNew;
    }
    public void setContactEmailNew(String contactEmailNew) {
		mContactEmailNew = contactEmailNew;
	}

	public String getContactEmailToDisplay() {
		if (mContactEmailNew != null) {
			return mContactEmailNew;
		}

		if (mContactEmailOrig != null) {
			return mContactEmailOrig;
		}

		return "";
	}

    /**
     * Returns the stored object itself. Edits made through it change what `buildXML` writes,
     * because the address parts are read only at serialization time.
     */
    public Address getAddress() {
        return mAddress;
    }
    public void setAddress(Address address) {
		mAddress = address;
	}

	public String getOKToEnterOrig() {
        return mOKToEnterOrig;
    }
    public void setOKToEnterOrig(String okToEnterOrig) {
		mOKToEnterOrig = okToEnterOrig;
	}

	public String getOKToEnterNew() {
        return mOKToEnterNew;
    }
    public void setOKToEnterNew(String okToEnterNew) {
		mOKToEnterNew = okToEnterNew;
	}

	public String getOKToEnterToDisplay() {
		if (mOKToEnterNew != null) {
			return mOKToEnterNew;
		}

		if (mOKToEnterOrig != null) {
			return mOKToEnterOrig;
		}

		return "";
	}

    public String getAccessNotesOrig() {
        return mAccessNotesOrig;
    }
    public void setAccessNotesOrig(String accessNotesOrig) {
		mAccessNotesOrig = accessNotesOrig;
	}

	public String getAccessNotesNew() {
        return mAccessNotesNew;
    }
    public void setAccessNotesNew(String accessNotesNew) {
		mAccessNotesNew = accessNotesNew;
	}

	public String getAccessNotesToDisplay() {
		if (mAccessNotesNew != null) {
			return mAccessNotesNew;
		}

		if (mAccessNotesOrig != null) {
			return mAccessNotesOrig;
		}

		return "";
	}

    public String getTechnicianNotesOrig() {
        return mTechnicianNotesOrig;
    }
    public void setTechnicianNotesOrig(String technicianNotesOrig) {
		mTechnicianNotesOrig = technicianNotesOrig;
	}

	public String getTechnicianNotesNew() {
        return mTechnicianNotesNew;
    }
    public void setTechnicianNotesNew(String technicianNotesNew) {
		mTechnicianNotesNew = technicianNotesNew;
	}

	public String getTechnicianNotesToDisplay() {
		if (mTechnicianNotesNew != null) {
			return mTechnicianNotesNew;
		}

		if (mTechnicianNotesOrig != null) {
			return mTechnicianNotesOrig;
		}

		return "";
	}

    public String getTenantResponsibleOrig() {
        return mTenantResponsibleOrig;
    }
    public void setTenantResponsibleOrig(String tenantResponsibleOrig) {
		mTenantResponsibleOrig = tenantResponsibleOrig;
	}

	public String getTenantResponsibleNew() {
        return mTenantResponsibleNew;
    }
    public void setTenantResponsibleNew(String tenantResponsibleNew) {
		mTenantResponsibleNew = tenantResponsibleNew;
	}

	public String getTenantResponsibleToDisplay() {
		if (mTenantResponsibleNew != null) {
			return mTenantResponsibleNew;
		}

		if (mTenantResponsibleOrig != null) {
			return mTenantResponsibleOrig;
		}

		return "";
	}

    public void setMaintenanceNotes(String maintenanceNotes) {
        mMaintenanceNotes = maintenanceNotes;
    }

    public String getMaintenanceNotes() {
        return mMaintenanceNotes;
    }

    public String getStatusOrig() {
        return mStatusOrig;
    }
    public void setStatusOrig(String statusOrig) {
		mStatusOrig = statusOrig;
	}

	public String getStatusNew() {
        return mStatusNew;
    }
    public void setStatusNew(String statusNew) {
		mStatusNew = statusNew;
	}

	public String getStatusToDisplay() {
		if (mStatusNew != null) {
			return mStatusNew;
		}

		if (mStatusOrig != null) {
			return mStatusOrig;
		}

		return "";
	}

    /**
     * Serialized as the `IsDisabled` attribute of the `Status` element.
     */
    public boolean getIsStatusDisabled() { return mStatusDisabled; }
	public void setIsStatusDisabled(boolean statusDisabled) { mStatusDisabled = statusDisabled; }

	public String getReasonOrig() {
        return mReasonOrig;
    }
    public void setReasonOrig(String reasonOrig) {
		mReasonOrig = reasonOrig;
	}

	public String getReasonNew() {
        return mReasonNew;
    }
    public void setReasonNew(String reasonNew) {
		mReasonNew = reasonNew;
	}

	public String getReasonToDisplay() {
		if (mReasonNew != null) {
			return mReasonNew;
		}

		if (mReasonOrig != null) {
			return mReasonOrig;
		}

		return "";
	}

    public String getTemplateOrig() {
        return mTemplateOrig;
    }
    public void setTemplateOrig(String templateOrig) {
		mTemplateOrig = templateOrig;
	}

	public String getTemplateNew() {
        return mTemplateNew;
    }
    public void setTemplateNew(String templateNew) {
		mTemplateNew = templateNew;
	}

	public String getTemplateToDisplay() {
		if (mTemplateNew != null) {
			return mTemplateNew;
		}

		if (mTemplateOrig != null) {
			return mTemplateOrig;
		}

		return "";
	}

    public String getTenantOrig() {
        return mTenantOrig;
    }
    public void setTenantOrig(String tenantOrig) {
		mTenantOrig = tenantOrig;
	}

	public String getTenantNew() {
        return mTenantNew;
    }
    public void setTenantNew(String tenantNew) {
		mTenantNew = tenantNew;
	}

	public String getTenantToDisplay() {
		if (mTenantNew != null) {
			return mTenantNew;
		}

		if (mTenantOrig != null) {
			return mTenantOrig;
		}

		return "";
	}

    public String getOccupantNameOrig() {
        return mOccupantNameOrig;
    }
    public void setOccupantNameOrig(String occupantNameOrig) {
		mOccupantNameOrig = occupantNameOrig;
	}

	public String getOccupantNameNew() {
        return mOccupantNameNew;
    }
    public void setOccupantNameNew(String occupantNameNew) {
		mOccupantNameNew = occupantNameNew;
	}

	public String getOccupantNameToDisplay() {
		if (mOccupantNameNew != null) {
			return mOccupantNameNew;
		}

		if (mOccupantNameOrig != null) {
			return mOccupantNameOrig;
		}

		return "";
	}

    /**
     * The original due date is stored exactly as given. `getDueDateToDisplay(DateFormat)` later
     * parses it with the server format, so it must already be in that format or be blank.
     */
    public String getDueDateOrig() { return mDueDateOrig; }
    public void setDueDateOrig(String dueDateOrig) {
		mDueDateOrig = dueDateOrig;
	}



	public String getDueDateNew() { return mDueDateNew; }
    /**
     * Stores the text with no conversion, unlike the two-argument overload that re-formats into
     * the server format.
     */
    public void setDueDateNew(String dueDateNew) {
		mDueDateNew = dueDateNew;
	}

	/**
	 * Parses the text with the caller's format and stores it re-formatted with
	 * `Global.ServerDateFormat()`. An empty string is stored as-is, meaning the due date was
	 * edited to blank. A `ParseException` from `DateFormat.parse` propagates, and null input
	 * throws `NullPointerException` at the `equals` call.
	 */
	public void setDueDateNew(String dueDateNew, DateFormat inputDateFormat) throws Exception {
		if (!dueDateNew.equals(""))
		{
			Date date = inputDateFormat.parse(dueDateNew);
			mDueDateNew = Global.ServerDateFormat().format(date);
		}
		else
		{
			mDueDateNew = dueDateNew;
		}
	}

	/**
	 * Returns the raw stored text, in whatever format it was stored. Use the `DateFormat` overload
	 * to get a formatted date.
	 */
	public String getDueDateToDisplay() {
		if (mDueDateNew != null) { return mDueDateNew; }
		if (mDueDateOrig != null) { return mDueDateOrig; }

		return "";
	}

	/**
	 * Picks New, then Orig, and returns "" if both are null or the chosen value is blank or
	 * whitespace-only. Otherwise it parses the value with the server format and formats it with
	 * the given display format. For example, New null and Orig "   " gives "". A value not in the
	 * server format makes `parse` throw.
	 */
	public String getDueDateToDisplay(DateFormat displayDateFormat) throws Exception {
		String dueDate = mDueDateNew;

		if (dueDate == null) {
			dueDate = mDueDateOrig;

			if (dueDate == null) {
				return "";
			}
		}

		// The blank check comes before parsing, because parsing an empty string with a
		// `DateFormat` throws.
		if (dueDate.trim().equals("")) {
			return "";
		} else {
			return displayDateFormat.format(Global.ServerDateFormat().parse(dueDate));
		}
	}

    /**
     * Not read by `buildXML`; the due date element carries no `IsDisabled` attribute.
     */
    public boolean getIsDueDateDisabled() { return mDueDateDisabled; }
	public void setIsDueDateDisabled(boolean dueDateDisabled) { mDueDateDisabled = dueDateDisabled; }

    /**
     * Valid indexes are 0 to 6, matching the seven pre-filled slots. Any other index returns null
     * instead of throwing.
     */
    public String getUserDefinedOrig(int index) {
        if (mUserDefinedOrigList != null && index >= 0 && index <= 6) {
            return mUserDefinedOrigList.get(index);
        }
        return null;
    }
    /**
     * An out-of-range index, such as 7 or -1, is silently ignored. Only existing slots are
     * overwritten, so the list size stays at seven.
     */
    public void setUserDefinedOrig(int index, String value) {
        if (mUserDefinedOrigList != null && index >= 0 && index <= 6) {
            mUserDefinedOrigList.set(index, value);
        }
    }

    public String getUserDefinedNew(int index) {
        if (mUserDefinedNewList != null && index >= 0 && index <= 6) {
            return mUserDefinedNewList.get(index);
        }
        return null;
    }
    /**
     * Applies the same 0 to 6 bounds as the original-value setter. Slots are replaced, never
     * appended, which keeps both lists the same length for `buildXML`.
     */
    public void setUserDefinedNew(int index, String value) {
        if (mUserDefinedNewList != null && index >= 0 && index <= 6) {
            mUserDefinedNewList.set(index, value);
        }
    }

	/**
	 * Out-of-range indexes return "" here, while the raw getters return null. A null edited slot
	 * falls back to the original. For example, index 3 with New null and Orig "X" returns "X".
	 */
	public String getUserDefinedToDisplay(int index) {

		if (index < 0 || index > 6) { return ""; }

		if (mUserDefinedNewList != null && mUserDefinedNewList.get(index) != null) {
			return mUserDefinedNewList.get(index);
		}

		if (mUserDefinedOrigList != null && mUserDefinedOrigList.get(index) != null) {
			return mUserDefinedOrigList.get(index);
		}

		return "";
	}

    public String getGMTStatus() { return  mGMTStatus; }

    /**
     * Can be overwritten at any time, unlike the created value.
     */
    public void setGMTStatus(String GMTStatus) {
        mGMTStatus = GMTStatus;
    }

    public String getGMTCreatedDate() { return  mGMTCreated; }
    /**
     * The first non-empty value sticks. `setGMTCreated("A")` followed by `setGMTCreated("B")`
     * keeps "A". A stored "" or null is still replaceable, and passing null while nothing is
     * stored leaves it null.
     */
    public void setGMTCreated(String GMTCreated) {
        // Only set when no creation time is stored yet
        if (mGMTCreated == null || mGMTCreated.equals("")) {
            mGMTCreated = GMTCreated;
        }
    }

    /**
     * Returns the live list. Items added by a caller appear in the next `buildXML` output.
     */
    public ArrayList<SyncResultMessage> getSyncResultMessages() {
        return mSyncResultMessages;
    }

    public void setSyncResultMessages(ArrayList<SyncResultMessage> syncResultMessages) {
        mSyncResultMessages = syncResultMessages;
    }

	/**
	 * Each call appends to one builder, opening with the root tag and closing it just before
	 * `toString`. Field values are read at call time, so the output reflects the object's state at
	 * that moment.
	 */
	public String buildXML() {
		XMLBuilder builder = new XMLBuilder();

		builder.addSingleTagWithNoInnerString("WorkOrderInformation");
        builder.addTagToXMLWithValue("SyncResult", mSyncResult);
        // With no messages, a self-closed placeholder tag is written. Otherwise a wrapper element
        // holds one child per message.
        if (mSyncResultMessages == null || mSyncResultMessages.size() == 0) {
            builder.addSelfClosedTag("SyncResultMessage");
        }
        else {
            builder.addSingleTagWithNoInnerString("SyncResultMessage");
            // Each message becomes an element named after its node name, with its edited flag as
            // the `IsEdited` attribute and its node value as inner text.
            for (int i = 0; i < mSyncResultMessages.size(); ++i) {
                // Pass the field's name.
                builder.addSingleTagWithInnerString(mSyncResultMessages.get(i).getNodeName(), String.format(Locale.US, "IsEdited=\"%s\"", mSyncResultMessages.get(i).getIsEdited()));
                builder.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
                // Pass the field's name.
                builder.addEndTag(mSyncResultMessages.get(i).getNodeName());
            }
            builder.addEndTag("SyncResultMessage");
        }

		// The boolean flag is turned into the literal text `Yes` or `No` for the `IsDisabled`
		// attribute.
		String propertyDisabled = "No";
		if (mPropertyDisabled)
			propertyDisabled = "Yes";

		// A non-null, non-empty edited value produces `OrigValue` and `NewValue` children.
		// Otherwise only the original is written as the inner value. So New "" with Orig "P1"
		// serializes as unedited "P1".
		if (mPropertyCodeNew != null && !mPropertyCodeNew.equals("")) {
			builder.addSingleTagWithInnerString("PropertyCode", String.format(Locale.US, "IsDisabled=\"%s\"", propertyDisabled));
			builder.addTagToXMLWithValue("OrigValue", mPropertyCodeOrig);
			builder.addTagToXMLWithValue("NewValue", mPropertyCodeNew);
			builder.addEndTag("PropertyCode");
		} else {
			builder.addSingleTagWithInnerString("PropertyCode", String.format(Locale.US, "IsDisabled=\"%s\"", propertyDisabled));
			builder.addSingleValue(mPropertyCodeOrig);
			builder.addEndTag("PropertyCode");
		}

		// `writeValue` takes the tag name, then the edited value, then the original value. Fields
		// written this way carry no `IsDisabled` attribute.
		builder.writeValue("BuildingCode", mBuildingNew, mBuildingOrig);
		builder.writeValue("Unit", mUnitNew, mUnitOrig);

		// Address parts are always written, even when null. This relies on `mAddress` being
		// non-null.
		builder.addSingleTagWithNoInnerString("Address");
		builder.addTagToXMLWithValue("Address1", mAddress.getAddress1());
		builder.addTagToXMLWithValue("Address2", mAddress.getAddress2());
		builder.addTagToXMLWithValue("Address3", mAddress.getAddress3());
		builder.addTagToXMLWithValue("Address4", mAddress.getAddress4());
		builder.addTagToXMLWithValue("City", mAddress.getCity());
		builder.addTagToXMLWithValue("State", mAddress.getState());
		builder.addTagToXMLWithValue("ZipCode", mAddress.getZipCode());
		builder.addTagToXMLWithValue("Country", mAddress.getCountry());
		builder.addEndTag("Address");

		builder.writeValue("Priority", mPriorityNew, mPriorityOrig);
		// `PriorityNotes` has no original/edited pair, so it is written directly rather than
		// through `writeValue`.
		builder.addTagToXMLWithValue("PriorityNotes", mPriorityNotes);

		// Same pattern as `PropertyCode`, driven by the category's own disabled flag.
		String categoryDisabled = "No";
		if (mCategoryDisabled)
			categoryDisabled = "Yes";

		if (mCategoryNew != null && !mCategoryNew.equals("")) {
			builder.addSingleTagWithInnerString("Category", String.format(Locale.US, "IsDisabled=\"%s\"", categoryDisabled));
			builder.addTagToXMLWithValue("OrigValue", mCategoryOrig);
			builder.addTagToXMLWithValue("NewValue", mCategoryNew);
			builder.addEndTag("Category");
		} else {
			builder.addSingleTagWithInnerString("Category", String.format(Locale.US, "IsDisabled=\"%s\"", categoryDisabled));
			builder.addSingleValue(mCategoryOrig);
			builder.addEndTag("Category");
		}

		// Same pattern again for the subcategory. The flag, the edited value and the original
		// value are all subcategory-specific, so they must not be mixed up with the category
		// fields.
		String subcategoryDisabled = "No";
		if (mSubcategoryDisabled)
			subcategoryDisabled = "Yes";

		if (mSubCategoryNew != null && !mSubCategoryNew.equals("")) {
			builder.addSingleTagWithInnerString("SubCategory", String.format(Locale.US, "IsDisabled=\"%s\"", subcategoryDisabled));
			builder.addTagToXMLWithValue("OrigValue", mSubCategoryOrig);
			builder.addTagToXMLWithValue("NewValue", mSubCategoryNew);
			builder.addEndTag("SubCategory");
		} else {
			builder.addSingleTagWithInnerString("SubCategory", String.format(Locale.US, "IsDisabled=\"%s\"", subcategoryDisabled));
			builder.addSingleValue(mSubCategoryOrig);
			builder.addEndTag("SubCategory");
		}

		builder.writeValue("Contact", mContactNew, mContactOrig);
		// Both values passed here are already digit-normalized by their setters.
		builder.writeValue("ContactInfo", mContactInfoNew, mContactInfoOrig);
		builder.writeValue("ContactEmail", mContactEmailNew, mContactEmailOrig);

		builder.writeValue("BriefDesc", mBriefDescNew, mBriefDescOrig);
		builder.writeValue("ProblemDesc", mProblemDescNew, mProblemDescOrig);
		builder.writeValue("OKToEnter", mOKToEnterNew, mOKToEnterOrig);
		builder.writeValue("AccessNotes", mAccessNotesNew, mAccessNotesOrig);
		builder.writeValue("TechnicianNotes", mTechnicianNotesNew, mTechnicianNotesOrig);
		builder.writeValue("TenantResponsible", mTenantResponsibleNew, mTenantResponsibleOrig);

		// `MaintenanceNotes` is written directly, since it has no original/edited pair.
		builder.addTagToXMLWithValue("MaintenanceNotes", mMaintenanceNotes);

		// Status follows the same disabled-flag and OrigValue/NewValue rule as the property code,
		// category and subcategory.
		String statusDisabled = "No";
		if (mStatusDisabled)
			statusDisabled = "Yes";

		if (mStatusNew != null && !mStatusNew.equals("")) {
			builder.addSingleTagWithInnerString("Status", String.format(Locale.US, "IsDisabled=\"%s\"", statusDisabled));
			builder.addTagToXMLWithValue("OrigValue", mStatusOrig);
			builder.addTagToXMLWithValue("NewValue", mStatusNew);
			builder.addEndTag("Status");
		} else {
			builder.addSingleTagWithInnerString("Status", String.format(Locale.US, "IsDisabled=\"%s\"", statusDisabled));
			builder.addSingleValue(mStatusOrig);
			builder.addEndTag("Status");
		}

        // Only null produces a self-closed tag. An empty string goes through
        // `addTagToXMLWithValue` like any other value.
        if (mGMTStatus != null)
            builder.addTagToXMLWithValue("GMTStatus", mGMTStatus);
        else
            builder.addSelfClosedTag("GMTStatus");

        // Holds whatever the first non-empty `setGMTCreated` call stored.
        if (mGMTCreated != null)
            builder.addTagToXMLWithValue("GMTCreated", mGMTCreated);
        else
            builder.addSelfClosedTag("GMTCreated");

		builder.writeValue("Reason", mReasonNew, mReasonOrig);
		builder.writeValue("Asset", mAssetNew, mAssetOrig);
		builder.writeValue("VendorName", mVendorNameNew, mVendorNameOrig);
		builder.writeValue("TemplateCode", mTemplateNew, mTemplateOrig);
		// The tenant pair is written under the tag `BillTo`, and the template pair above under
		// `TemplateCode`. Renaming these fields does not change the tags.
		builder.writeValue("BillTo", mTenantNew, mTenantOrig);
		builder.writeValue("OccupantName", mOccupantNameNew, mOccupantNameOrig);

		// Writes the tags `UserDefined0` through `UserDefined6`. Reading the original list with
		// the same index is possible because both lists keep the seven slots created in the
		// constructor.
		for (int i=0; i < mUserDefinedNewList.size(); i++) {
			builder.writeValue("UserDefined" + i, mUserDefinedNewList.get(i), mUserDefinedOrigList.get(i));
		}

		// When set through the parsing setter, the edited due date is in the server format. The
		// original value and the plain setter's value are written exactly as stored.
		builder.writeValue("DueDate", mDueDateNew, mDueDateOrig);

		builder.addEndTag("WorkOrderInformation");
		// Returns the accumulated builder text. Nothing is cached, so each call rebuilds the XML
		// from the current field values.
		return builder.toString();
	}
}
