/*
 * Holds one work-order setup: lookup lists such as categories, priorities, statuses, properties
 * with their units and buildings, notes, inventory data, assets, templates, user-defined fields
 * and custom tables, plus many feature flags with defaults set in the constructor. Callers fill it
 * through the add and set methods, then query it. Statuses, properties and assets are each kept in
 * a list for ordered display and in a keyed map for lookup by code, and the add methods write to
 * both. The query methods answer picker and validation questions, such as which statuses may
 * follow the current one or which units, notes and assets belong to a property. Unknown keys get a
 * fixed fallback (null, false, "", an empty list or a default colour) instead of an error.
 */
package evremex.Android.WorkOrder.data.setup;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Getters hand out the live collections held in the fields, not copies, so a caller that edits a
 * returned list changes this setup for every other reader.
 */
public class WorkOrderSetup {

    /**
     * Keys the physical-inventory signature caption and required-flag tables, which allow one
     * entry per signer.
     */
    public enum SignerIdentity {
        Signer1,
        Signer2,
        Signer3,
    }

    /**
     * Timestamp and checksum start as empty strings rather than null, and this class only stores
     * and returns them.
     */
    private String mTimestamp = "";
    private String mMD5Sum = "";
    private String mType;
    /**
     * Error code 0 and an empty message are the starting state, kept until a caller sets something
     * else.
     */
    private int mErrorCode = 0;
    private String mErrorMessage = "";
    /**
     * Unlike the other collections this list is created at its declaration. getCategoryList and
     * getSubCategoriesByCategory loop over it with no null check, so setCategories must not be
     * given null.
     */
    private ArrayList<Category> mCategories = new ArrayList<Category>();
    /**
     * The constructor seeds this list with "", so a priority picker starts with a blank choice and
     * addPriority appends after it.
     */
    private ArrayList<String> mPriorities;
    /**
     * Status values in the order addStatus received them; getStatusRestrictionByCurrentStatus
     * filters restriction lists against this list.
     */
    private ArrayList<String> mStatusList;
    /**
     * Rebuilt from scratch on every getOKToEnter call, so it holds nothing before that call.
     */
    private ArrayList<String> mOKToEnter;
    /**
     * Status value to WOStatus, used for reason lookups and for the showCompletedStatus check.
     */
    private Hashtable<String, WOStatus> mStatuses;
    /**
     * Maps a current status value to the list of status values that may be chosen next.
     */
    private Hashtable<String, ArrayList<String>> mStatusRestrictions;
    private ArrayList<Property> mProperties;
    // property code to property
    private TreeMap<String, Property> mPropertyTree;
    private ArrayList<Note> mNotes;
    private ArrayList<InventoryLocation> mInventoryLocations;
    private ArrayList<ItemType> mInventoriedItemTypes;
    private ArrayList<ItemType> mNonInventoriedItemTypes;
    private ArrayList<ItemType> mTrackedItemTypes;
    private ArrayList<EnumType> mLocationTypeEnum;
    private ArrayList<EnumType> mItemTypeTrackingTypeEnum;
    private ArrayList<AssetLookup> mAssets;
    /**
     * Asset code to asset, filled by addAsset and setAssets so that validity checks by code need
     * no scan of mAssets.
     */
    private Hashtable<String, AssetLookup> mAssetHash;
    private ArrayList<WOTemplate> mWOTemplates;
    private ArrayList<UserDefinedField> mUserDefinedFields;
    private ArrayList<CustomTable> mCustomTables;

    /**
     * Priority text to display colour; priorities missing here fall back to the Default colour.
     */
    private Hashtable<String, Common.PriorityDrawableColorEnum> mPriorityColors;
    /**
     * Category value to its image and signature flags; a category with no entry counts as not
     * required.
     */
    private Hashtable<String, Boolean> mCategoryImageRequired;
    private Hashtable<String, Boolean> mCategorySignatureRequired;

    /**
     * Per-signer caption and required flag for physical-inventory signatures, filled by
     * addPhyInvSignatureSetup.
     */
    private Hashtable<SignerIdentity, String> mPhyInvSignatureCaption;
    private Hashtable<SignerIdentity, Boolean> mPhyInvSignatureRequired;

    private boolean mCanViewUnassignedWOs;
    private boolean mCanCreateNewWOs;
    private boolean mLaborClockModeEnforced;
    private int mKeepCompletedDays;
    private boolean mDisableImageFromGallery;
    private boolean mShowTimeUntilDueDate;
    private boolean mWarnIfAssetInWarranty;
    private boolean mWorkListDetailNotesRequiredForLostFound;
    private boolean mIsGenesisUser;
    private boolean mIsICFAUser;
    /**
     * Stored as an int: one setCategoryRequired overload stores the index of a
     * Global.RequiredCategorySubCategory value and the other stores the raw number.
     */
    private int mCategoryRequired;
    private boolean mPriorityRequired;
    private boolean mTechNotesRequired;
    private boolean mLaborTimeRequired;
    private boolean mReasonEnabled;
    private boolean mPriorityNotesRequired;
    private boolean mAllowActualFinishDateTimeOnly;
    private boolean mUseMaterials;
    private boolean mBriefDescRequired;
    private boolean mProblemDescRequired;
    private boolean mAccessNotesRequired;
    private boolean mItemTypeSave;
    private boolean mInventoryDistributionSave;
    private boolean mInventoryPhysicalInventory;
    private boolean mPurchaseOrderReceive;
    private boolean mSetDefaultOkToEnter;
    private boolean mShow1to1CustomTables;
    private boolean mEnableMobileWOStatusChangeTracking;
    private boolean mUseStatusRestrictionSetup;
    private boolean mEnableRCEnRouteNotification;

    private boolean mCanEditProperty;
    private boolean mCanEditMaterialDescription;
    private boolean mShowVendorInformation;

    /**
     * Creates every collection empty and sets the flag defaults. Viewing unassigned work orders,
     * creating work orders, the ICFA user flag, actual-finish-date-time-only, materials, editing
     * the property and editing the material description default to true. The other flags default
     * to false and KeepCompletedDays to 0. mDisableImageFromGallery is not assigned here, so it
     * starts at Java's default of false.
     */
    public WorkOrderSetup () {
        mPriorities = new ArrayList<String>();
        mPriorities.add("");
        mStatusList = new ArrayList<String>();
        mStatuses = new Hashtable<String, WOStatus>();
        mStatusRestrictions = new Hashtable<String, ArrayList<String>>();
        mProperties = new ArrayList<Property>();
        mPropertyTree = new TreeMap<String, Property>();
        mNotes = new ArrayList<Note>();
        mInventoryLocations = new ArrayList<InventoryLocation>();
        mInventoriedItemTypes = new ArrayList<ItemType>();
        mNonInventoriedItemTypes = new ArrayList<ItemType>();
        mTrackedItemTypes = new ArrayList<ItemType>();
        mLocationTypeEnum = new ArrayList<EnumType>();
        mItemTypeTrackingTypeEnum = new ArrayList<EnumType>();
        mAssets = new ArrayList<AssetLookup>();
        mAssetHash = new Hashtable<String, AssetLookup>();
        mWOTemplates = new ArrayList<WOTemplate>();

        mUserDefinedFields = new ArrayList<UserDefinedField>();
        mCustomTables = new ArrayList<CustomTable>();

        mPriorityColors = new Hashtable<String, Common.PriorityDrawableColorEnum>();
        mCategoryImageRequired = new Hashtable<String, Boolean>();
        mCategorySignatureRequired = new Hashtable<String, Boolean>();

        mPhyInvSignatureCaption = new Hashtable<SignerIdentity, String>();
        mPhyInvSignatureRequired = new Hashtable<SignerIdentity, Boolean>();

        mCanViewUnassignedWOs = true;
        mCanCreateNewWOs = true;
        mLaborClockModeEnforced = false;
        mKeepCompletedDays = 0;

        mIsGenesisUser = false;
        mIsICFAUser = true;
        mCategoryRequired = 0;
        mPriorityRequired = false;
        mTechNotesRequired = false;
        mLaborTimeRequired = false;
        mReasonEnabled = false;
        mPriorityNotesRequired = false;
        mAllowActualFinishDateTimeOnly = true;
        mUseMaterials = true;
        mBriefDescRequired = false;
        mProblemDescRequired = false;
        mAccessNotesRequired = false;
        mItemTypeSave = false;
        mInventoryDistributionSave = false;
        mInventoryPhysicalInventory = false;
        mPurchaseOrderReceive = false;
        mSetDefaultOkToEnter = false;
        mShowTimeUntilDueDate = false;
        mShow1to1CustomTables = false;
        mWarnIfAssetInWarranty = false;
        mWorkListDetailNotesRequiredForLostFound = false;
        mEnableMobileWOStatusChangeTracking = false;
        mUseStatusRestrictionSetup = false;
        mEnableRCEnRouteNotification = false;
        mCanEditProperty = true;
        mCanEditMaterialDescription = true;
        mShowVendorInformation = false;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String pTimestamp) {
        this.mTimestamp = pTimestamp;
    }

    public String getMD5Sum() {
        return mMD5Sum;
    }

    public void setMD5Sum(String pValue) {
        this.mMD5Sum = pValue;
    }

    public String getType() {
        return mType;
    }

    public void setType(String pType) {
        this.mType = pType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int pErrorCode) {
        this.mErrorCode = pErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String pErrorMessage) {
        this.mErrorMessage = pErrorMessage;
    }

    public ArrayList<Category> getCategories() {
        return mCategories;
    }

    public void setCategories(ArrayList<Category> pCategories) {
        this.mCategories = pCategories;
    }

    /**
     * Builds a new list that starts with "" followed by each category value in list order. For
     * example, categories A and B give ["", "A", "B"].
     */
    public ArrayList<String> getCategoryList() {
        ArrayList<String> ret = new ArrayList<String>();
        ret.add("");
        for (Category c : mCategories) {
            ret.add(c.getValue());
        }
        return ret;
    }

    /**
     * Returns the subcategory list of the first category whose value equals pCatValue, or null
     * when none matches. pCatValue must be non-null because equals is called on it.
     */
    public ArrayList<String> getSubCategoriesByCategory(String pCatValue) {
        for (Category c : mCategories) {
            if (pCatValue.equals(c.getValue())) {
                return c.getSubCategories();
            }
        }
        return null;
    }

    public ArrayList<String> getStatusList() {return mStatusList;}

    /**
     * Returns null rather than an empty list when the status is null or has not been added through
     * addStatus or setStatuses.
     */
    public ArrayList<String>  getReasonByStatus(String pStatusValue) {
        if ((pStatusValue != null) && (mStatuses != null) && mStatuses.containsKey(pStatusValue)) return mStatuses.get(pStatusValue).getReasons();
        return null;
    }

    /**
     * An unknown or null status counts as not requiring a reason.
     */
    public boolean isReasonRequired(String pStatusValue) {
        if ((pStatusValue != null) && (mStatuses != null) && mStatuses.containsKey(pStatusValue)) return mStatuses.get(pStatusValue).isRequired();
        return false;
    }

    public ArrayList<String> getPriorities() {
        return mPriorities;
    }

    /**
     * Replaces the whole list, including the blank first entry the constructor added, so the
     * result has a leading "" only if the caller's list has one.
     */
    public void setPriorities(ArrayList<String> mPriorities) {
        this.mPriorities = mPriorities;
    }

    public Hashtable<String, WOStatus> getStatuses() {
        return mStatuses;
    }

    /**
     * Replaces only the map. mStatusList keeps what addStatus put there, so getStatusList and
     * showCompletedStatus() may reflect different sets.
     */
    public void setStatuses(Hashtable<String, WOStatus> pStatuses) {
        this.mStatuses = pStatuses;
    }

    /**
     * pCurrentStatus must be non-null. An empty current status returns the full live status list.
     * For a status with restrictions, the allowed values are kept in restriction order but only if
     * they are also in mStatusList. For example, statuses [Open, Work Completed] with restrictions
     * [Work Completed, Closed] give [Work Completed]. When every restriction is a known status,
     * the stored restriction list itself is returned. An unknown status, or one with a null or
     * empty restriction list, gives a new empty list.
     */
    public ArrayList<String> getStatusRestrictionByCurrentStatus(String pCurrentStatus) {
        if ( pCurrentStatus.equalsIgnoreCase("")) return getStatusList();

        if ((mStatusRestrictions != null) && mStatusRestrictions.containsKey(pCurrentStatus)) {
            ArrayList<String> restrictions = mStatusRestrictions.get(pCurrentStatus);
            if (( restrictions == null) || restrictions.isEmpty()) return new ArrayList<String>();
            ArrayList<String> statusList = getStatusList();
            if (statusList.containsAll(restrictions)) {
                return restrictions;
            } else {
                ArrayList<String> updatedRestrictions = new ArrayList<String>();
                for (String s : restrictions) {
                    if (statusList.contains(s)) {
                        updatedRestrictions.add(s);
                    }
                }

                return updatedRestrictions;
            }
        }
        return new ArrayList<String>();
    }

    /**
     * Returns a fresh two-entry list, yes then no, using the device's localised strings. Each call
     * replaces the mOKToEnter field.
     */
    public ArrayList<String> getOKToEnter(Context pContext) {
        mOKToEnter = new ArrayList<String>();
        mOKToEnter.add(pContext.getResources().getString(R.string.yes));
        mOKToEnter.add(pContext.getResources().getString(R.string.no));
        return mOKToEnter;
    }

    public ArrayList<Property> getProperties() {
        return mProperties;
    }

    public TreeMap<String, Property> getPropertyTree() {
        return mPropertyTree;
    }

    /**
     * Property codes in list order. Unlike getCategoryList, no blank entry is added in front.
     */
    public ArrayList<String> getPropertyList() {
        ArrayList<String> ret = new ArrayList<String>();
        for (Property p : mProperties) {
            ret.add(p.getCode());
        }
        return ret;
    }

    /**
     * Scans the list rather than mPropertyTree and returns the units of the first property whose
     * code matches, or null when none matches or the list is null.
     */
    public ArrayList<Unit> getUnitList(String pPropertyCode) {
        if (mProperties != null) {
            for (Property p : mProperties) {
                if (p.getCode().equals(pPropertyCode)) {
                    return p.getUnits();
                }
            }
        }
        return null;
    }

    /**
     * Looks up the property in the tree by code. It returns false when the property is unknown or
     * has no unit tree. pProCode must be non-null because a TreeMap with natural ordering rejects
     * null keys.
     */
    public boolean propertyContainsUnit(String pProCode, String pUnitCode) {
        if (mPropertyTree != null) {
            Property p = mPropertyTree.get(pProCode);
            if (p != null && p.getUnitTree() != null) return p.containsUnit(pUnitCode);
        }
        return false;
    }

    /**
     * Same linear scan as getUnitList, returning the buildings of the first matching property, or
     * null.
     */
    public ArrayList<BuildingLookup> getBuildingList(String pPropertyCode) {
        if (mProperties != null) {
            for (Property p : mProperties) {
                if (p.getCode().equals(pPropertyCode)) {
                    return p.getBuildings();
                }
            }
        }
        return null;
    }

    /**
     * Same check as propertyContainsUnit, but against the property's building tree.
     */
    public boolean propertyContainsBuilding(String pProCode, String pBuildCode) {
        if (mPropertyTree != null) {
            Property p = mPropertyTree.get(pProCode);
            if (p != null && p.getBuildingTree() != null) return p.containsBuilding(pBuildCode);
        }
        return false;
    }

    /**
     * The tree is cleared and rebuilt from the new list so that code lookups match the list. When
     * two properties share a code, both stay in the list but the later one wins in the tree. A
     * null list leaves the tree empty.
     */
    public void setProperties(ArrayList<Property> pProperties) {
        this.mProperties = pProperties;
        mPropertyTree.clear();
        if (pProperties != null) {
            for (Property p : pProperties) {
                mPropertyTree.put(p.getCode(), p);
            }
        }
    }

    public ArrayList<Note> getNotes() {
        return mNotes;
    }

    public void setNotes(ArrayList<Note> pNotes) {
        this.mNotes = pNotes;
    }

    public ArrayList<InventoryLocation> getInventoryLocations() {return mInventoryLocations;}
    public void setInventoryLocations(ArrayList<InventoryLocation> pLocations) {this.mInventoryLocations = pLocations;}

    public ArrayList<ItemType> getInventoriedItemTypes() {return mInventoriedItemTypes;}
    public void setInventoriedItemTypes(ArrayList<ItemType> pInventoriedItemTypes) {this.mInventoriedItemTypes = pInventoriedItemTypes;}

    public ArrayList<ItemType> getNonInventoriedItemTypes() {return mNonInventoriedItemTypes;}
    public void setNonInventoriedItemTypes(ArrayList<ItemType> pNonInventoriedItemTypes) {this.mNonInventoriedItemTypes = pNonInventoriedItemTypes;}

    public ArrayList<ItemType> getTrackedItemTypes() { return mTrackedItemTypes; }
    public void setTrackedItemTypes(ArrayList<ItemType> pTrackedItemTypes) { this.mTrackedItemTypes = pTrackedItemTypes; }

    public ArrayList<EnumType> getLocationTypeEnum() {return mLocationTypeEnum;}
    public void setLocationTypeEnum(ArrayList<EnumType> pInventoryLocationTypeEnum) {this.mLocationTypeEnum = pInventoryLocationTypeEnum;}

    public ArrayList<EnumType> getItemTypeTrackingTypeEnum() {return mItemTypeTrackingTypeEnum;}
    public void setItemTypeTrackingTypeEnum(ArrayList<EnumType> pItemTypeTrackingTypeEnum) {this.mItemTypeTrackingTypeEnum = pItemTypeTrackingTypeEnum;}

    public ArrayList<AssetLookup> getAssets() { return  mAssets; }
    /**
     * Adds each asset to mAssetHash without clearing it first, so codes from earlier assets stay
     * valid for isAssetValid after the list is replaced. When codes repeat, the later asset wins.
     */
    public void setAssets(ArrayList<AssetLookup> pAssets) {
        this.mAssets = pAssets;
        if (pAssets != null) {
            for ( int i=0; i<pAssets.size(); i++ ) {
                AssetLookup al = pAssets.get(i);
                mAssetHash.put(al.getCode(), al);
            }
        }
    }

    public ArrayList<WOTemplate> getWOTemplates() { return  mWOTemplates; }
    public void setWOTemplates(ArrayList<WOTemplate> pWOTemplates) {this.mWOTemplates = pWOTemplates;}

    public java.util.ArrayList<UserDefinedField> getUserDefinedFields() {return mUserDefinedFields ; }
    public void setUserDefinedFields(java.util.ArrayList<UserDefinedField> pUserDefinedFields) {this.mUserDefinedFields = pUserDefinedFields; }

    /**
     * Falls back to the Default colour for a null priority or one with no colour registered.
     */
    public Common.PriorityDrawableColorEnum getPriorityDrawableColorEnumByPriority(String pPriority) {
        if ((pPriority != null) && mPriorityColors.containsKey(pPriority)) return mPriorityColors.get(pPriority);
        return Common.PriorityDrawableColorEnum.Default;
    }

    /**
     * Returns the stored flag for a known category, or false for a null or unknown one.
     */
    public Boolean getCategoryImageRequired(String pCat) {
        if ((pCat != null) && mCategoryImageRequired.containsKey(pCat)) return mCategoryImageRequired.get(pCat);
        return false;
    }

    public Boolean getCategorySignatureRequired(String pCat) {
        if ((pCat != null) && mCategorySignatureRequired.containsKey(pCat)) return mCategorySignatureRequired.get(pCat);
        return false;
    }

    /**
     * An unknown or null signer gets an empty caption.
     */
    public String getPhyInvSignatureCaption(SignerIdentity pIdentity) {
        if ((pIdentity != null) && mPhyInvSignatureCaption.containsKey(pIdentity)) return mPhyInvSignatureCaption.get(pIdentity);
        return "";
    }

    public Boolean getPhyInvSignatureRequired(SignerIdentity pIdentity) {
        if ((pIdentity != null) && mPhyInvSignatureRequired.containsKey(pIdentity)) return mPhyInvSignatureRequired.get(pIdentity);
        return false;
    }

    public boolean CanViewUnassignedWOs() {return mCanViewUnassignedWOs;}
    public void setCanViewUnassignedWOs(boolean pCanViewUnassignedWOs) {this.mCanViewUnassignedWOs = pCanViewUnassignedWOs;}

    public boolean CanCreateNewWOs() {return mCanCreateNewWOs;}
    public void setCanCreateNewWOs(boolean pCanCreateNewWOs) {this.mCanCreateNewWOs = pCanCreateNewWOs;}

    public boolean LaborClockModeEnforced() {return mLaborClockModeEnforced;}
    public void setLaborClockModeEnforced(boolean pLaborClockModeEnforced) {this.mLaborClockModeEnforced = pLaborClockModeEnforced;}

    public int KeepCompletedDays() {
        return mKeepCompletedDays;
    }
    public void setKeepCompletedDays(int pKeepCompletedDays) {this.mKeepCompletedDays = pKeepCompletedDays;};

    public boolean getDisableImageFromGallery() {
        return mDisableImageFromGallery;
    }
    public void setDisableImageFromGallery(boolean pDisableImageFromGallery) {this.mDisableImageFromGallery = pDisableImageFromGallery;};

    public boolean getShowTimeUntilDueDate() {return mShowTimeUntilDueDate;}
    public void setShowTimeUntilDueDate(boolean pShowTimeUntilDueDate) {this.mShowTimeUntilDueDate = pShowTimeUntilDueDate;}

    public boolean getWarnIfAssetInWarranty() {return mWarnIfAssetInWarranty;}
    public void setWarnIfAssetInWarranty(boolean pWarnIfAssetInWarranty) {this.mWarnIfAssetInWarranty = pWarnIfAssetInWarranty;}

    public boolean getWorkListDetailNotesRequiredForLostFound() {return mWorkListDetailNotesRequiredForLostFound;}
    public void setWorkListDetailNotesRequiredForLostFound(boolean pWorkListDetailNotesRequiredForLostFound) {this.mWorkListDetailNotesRequiredForLostFound = pWorkListDetailNotesRequiredForLostFound;}

    public boolean IsGenesisUser() {return mIsGenesisUser;}
    public void setIsGenesisUser(boolean pGenesisUser) {this.mIsGenesisUser = pGenesisUser;}

    public boolean IsICFAUser() {return mIsICFAUser;}
    public void setIsICFAUser(boolean pIsICFAUser) {this.mIsICFAUser = pIsICFAUser;}

    public int CategoryRequired() {return mCategoryRequired;}
    /**
     * Stores the enum's index, so CategoryRequired returns that number rather than the enum.
     */
    public void setCategoryRequired(Global.RequiredCategorySubCategory pValue) {this.mCategoryRequired = pValue.index();}
    public void setCategoryRequired(int pValue) {this.mCategoryRequired = pValue;}

    public boolean PriorityRequired() {return mPriorityRequired;}
    public void setPriorityRequired(boolean pIsRequired) { this.mPriorityRequired = pIsRequired;}

    public boolean TechNotesRequired() {return mTechNotesRequired;}
    public void setTechNotesRequired(boolean pIsRequired) { this.mTechNotesRequired = pIsRequired;}

    public boolean LaborTimeRequired() {return mLaborTimeRequired;}
    public void setLaborTimeRequired(boolean pIsRequired) { this.mLaborTimeRequired = pIsRequired;}

    public boolean ReasonEnabled() {return mReasonEnabled;}
    public void setReasonEnabled(boolean pEnabled) { this.mReasonEnabled = pEnabled;}

    public boolean PriorityNotesRequired() {return mPriorityNotesRequired;}
    public void setPriorityNotesRequired(boolean pValue) { this.mPriorityNotesRequired = pValue;}

    public boolean AllowActualFinishDateTimeOnly() {return mAllowActualFinishDateTimeOnly;}
    public void setAllowActualFinishDateTimeOnly(boolean pAllowActualFinishDateTimeOnly) { this.mAllowActualFinishDateTimeOnly = pAllowActualFinishDateTimeOnly;}

    public boolean UseMaterials() {return mUseMaterials;}
    public void setUseMaterials(boolean pUseMaterials) { this.mUseMaterials = pUseMaterials;}

    public boolean BriefDescRequired() {return mBriefDescRequired;}
    public void setBriefDescRequired(boolean pIsRequired) { this.mBriefDescRequired = pIsRequired;}

    public boolean ProblemDescRequired() {return mProblemDescRequired;}
    public void setProblemDescRequired(boolean pIsRequired) { this.mProblemDescRequired = pIsRequired;}

    public boolean AccessNotesRequired() {return mAccessNotesRequired;}
    public void setAccessNotesRequired(boolean pIsRequired) { this.mAccessNotesRequired = pIsRequired;}

    public boolean ItemTypeSave() {return mItemTypeSave;}
    public void setItemTypeSave(boolean pItemTypeSave) {this.mItemTypeSave = pItemTypeSave;}

    public boolean InventoryDistributionSave() {return mInventoryDistributionSave;}
    public void setInventoryDistributionSave(boolean pInvenDisSave) {this.mInventoryDistributionSave = pInvenDisSave;}

    public boolean InventoryPhysicalInventory() {return mInventoryPhysicalInventory;}
    public void setInventoryPhysicalInventory(boolean pPhyInv) {this.mInventoryPhysicalInventory = pPhyInv;}

    public boolean PurchaseOrderReceive() {return mPurchaseOrderReceive;}
    public void setPurchaseOrderReceive(boolean pPurReceive) {this.mPurchaseOrderReceive = pPurReceive;}

    public boolean DefaultOkToEnter() {return mSetDefaultOkToEnter;}
    public void setDefaultOkToEnter(boolean pSetOkToEnter) {this.mSetDefaultOkToEnter = pSetOkToEnter;}

    /**
     * Appends after the leading blank entry, so the first real priority sits at index 1.
     */
    public void addPriority(String pPriority) {
        mPriorities.add(pPriority);
    }

    /**
     * Writes the value to both the ordered list and the map. Adding the same value twice gives two
     * list entries, but only the later WOStatus in the map. The value must be non-null because
     * Hashtable rejects null keys.
     */
    public void addStatus(WOStatus pStatus) {
        mStatusList.add(pStatus.getValue());
        mStatuses.put(pStatus.getValue(), pStatus);
    }

    /**
     * Stores the caller's list as given; a later call for the same status replaces it.
     */
    public void addStatusRestriction(String pStatusValue, ArrayList<String> pStatusList) {
        mStatusRestrictions.put(pStatusValue, pStatusList);
    }

    public void addCategory(Category pCat) {
        mCategories.add(pCat);
    }

    /**
     * The first setup given for a category wins, and later calls for the same category are
     * ignored. Each flag table is checked on its own. Hashtable rejects null keys and values, so
     * none of the arguments may be null.
     */
    public void addCategorySetup(String pCategory, Boolean pImageRequired, Boolean pSignatureRequired) {
        if (!mCategoryImageRequired.containsKey(pCategory))
            mCategoryImageRequired.put(pCategory, pImageRequired);
        if (!mCategorySignatureRequired.containsKey(pCategory))
            mCategorySignatureRequired.put(pCategory, pSignatureRequired);
    }

    /**
     * Unlike addCategorySetup, a later call for the same signer overwrites both the caption and
     * the flag.
     */
    public void addPhyInvSignatureSetup(SignerIdentity pIdentity, String pCaption, Boolean pIsRequired) {
        mPhyInvSignatureCaption.put(pIdentity, pCaption);
        mPhyInvSignatureRequired.put(pIdentity, pIsRequired);
    }

    public void addNote(Note pNote) {
        mNotes.add(pNote);
    }

    /**
     * Keeps the list and the code tree in step, so the property's code must be non-null.
     */
    public void addProperty(Property pProperty) {
        mProperties.add(pProperty);
        mPropertyTree.put(pProperty.getCode(), pProperty);
    }

    public void addInventoryLocation(InventoryLocation pInvLoc) {mInventoryLocations.add(pInvLoc);}
    /**
     * Appends to the inventoried item type list, the one getInventoriedItemTypes returns.
     */
    public void addLotItemType(ItemType pItemtype) { mInventoriedItemTypes.add(pItemtype);}
    public void addNonInventoryItemType(ItemType pItemType) { mNonInventoriedItemTypes.add(pItemType);}
    public void addTrackedItemType(ItemType pItemType) { mTrackedItemTypes.add(pItemType);}
    public void addLocationTypeEnum(EnumType pTypeEnum) {mLocationTypeEnum.add(pTypeEnum);}
    public void addItemTypeTrackingTypeEnum(EnumType pTypeEnum) {mItemTypeTrackingTypeEnum.add(pTypeEnum);}

    /**
     * Keeps the asset list and the code table in step; a repeated code adds a second list entry
     * but replaces the table entry.
     */
    public void addAsset(AssetLookup pAssetLoopkup) {
        mAssets.add(pAssetLoopkup);
        mAssetHash.put(pAssetLoopkup.getCode(), pAssetLoopkup);
    }

    public void addWOTemplate(WOTemplate pWOTemplate) { mWOTemplates.add(pWOTemplate);}

    public void addPriorityDrawableColorEnum(String pPriority, Common.PriorityDrawableColorEnum pColorEnum) {
        mPriorityColors.put(pPriority, pColorEnum);
    }

    /**
     * Returns "" followed by the values of the first note whose property code matches. The loop
     * stops at that note, so other notes for the same property add nothing. With no match the
     * result is just [""]. pPropertyCode must be non-null.
     */
    public ArrayList<String> getNotesByProperty(String pPropertyCode) {
        ArrayList<String> ret = new ArrayList<String>();
        ret.add("");

        for (Note n : mNotes) {
            if (pPropertyCode.equals(n.getPropertyCode())) {
                ret.addAll(n.getValues());
                break;
            }
        }
        return ret;
    }

    /**
     * An empty property code gives an empty list. Otherwise an asset must belong to the property,
     * and it matches every unit when either the requested unit or the asset's own unit is empty.
     * For example, with unit "101", assets with unit "" or "101" are returned and an asset with
     * unit "102" is not.
     */
    public ArrayList<AssetLookup> getAssetsByPropAndUnit(String pPropertyCode, String pUnitCode) {
        ArrayList<AssetLookup> ret = new ArrayList<AssetLookup>();
        if (Common.isEmpty(pPropertyCode)) return ret;

        // First get all assets by property code
        for (AssetLookup al : mAssets) {
            // Property match is exact and case-sensitive; unit matching below only runs for assets
            // on this property.
            if (pPropertyCode.equals(al.getProperty())) {
                if (Common.isEmpty(pUnitCode) || Common.isEmpty(al.getUnit())) {
                    ret.add(al);
                }
                else if (al.getUnit().equals(pUnitCode)) {
                    ret.add(al);
                }
            }
        }
        return ret;
    }

    /**
     * Applies the same property and unit rule as getAssetsByPropAndUnit to a single asset found by
     * code, and returns false for an unknown asset or an empty property code. pAssetCode must be
     * non-null because Hashtable.get rejects null keys.
     */
    public boolean isAssetValidForPropAndUnit(String pAssetCode, String pPropCode, String pUnitCode) {
        if (mAssetHash != null) {
            AssetLookup al = mAssetHash.get(pAssetCode);
            if (al != null && !Common.isEmpty(pPropCode) && pPropCode.equals(al.getProperty())) {
                if (Common.isEmpty(pUnitCode) || Common.isEmpty(al.getUnit())) {
                    return true;
                }
                else if (al.getUnit().equals(pUnitCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the code was ever added through addAsset or setAssets. A null code is not allowed,
     * for the same Hashtable reason.
     */
    public boolean isAssetValid(String pAssetCode) {
        if (mAssetHash != null) {
            return mAssetHash.containsKey(pAssetCode);
        }
        return false;
    }

    /**
     * With no statuses configured this returns true. Otherwise it returns whether "Work Completed"
     * is one of the status values in the map.
     */
    public boolean showCompletedStatus() {
        if (mStatuses != null && mStatuses.size() > 0) {
            return mStatuses.containsKey("Work Completed");
        } else {
            return true;
        }
    }

    /**
     * Uses the statuses allowed after pCurrentStatus, or all statuses when it is empty, and
     * returns true only when that set includes "Work Completed". An empty set gives false, unlike
     * showCompletedStatus().
     */
    public boolean showCompletedStatus(String pCurrentStatus) {
        ArrayList<String> statusList = this.getStatusRestrictionByCurrentStatus(pCurrentStatus);
        if (statusList != null && statusList.size() > 0) {
            return statusList.contains("Work Completed");
        } else {
            return false;
        }
    }

    /**
     * Custom tables are only appended here and returned as the live list; this class has no setter
     * to replace that list.
     */
    public void addCustomTable(CustomTable pCT){mCustomTables.add(pCT);}
    public ArrayList<CustomTable> getCustomTables(){return mCustomTables;}

    public boolean getShow1to1CustomTables() {return mShow1to1CustomTables;}
    public void setShow1to1CustomTables(boolean pShow1to1CustomTables) {this.mShow1to1CustomTables = pShow1to1CustomTables;}

    public boolean getEnableMobileWOStatusChangeTracking() {return mEnableMobileWOStatusChangeTracking;}
    public void setEnableMobileWOStatusChangeTracking(boolean pEnableMobileWOStatusChangeTracking) {this.mEnableMobileWOStatusChangeTracking = pEnableMobileWOStatusChangeTracking;}

    public boolean getUseStatusRestrictionSetup() {return mUseStatusRestrictionSetup;}
    public void setUseStatusRestrictionSetup(boolean pUseStatusRestrictionSetup) {this.mUseStatusRestrictionSetup = pUseStatusRestrictionSetup;}

    public boolean getEnableRCEnRouteNotification() {return mEnableRCEnRouteNotification;}
    public void setEnableRCEnRouteNotification(boolean pEnableRCEnRouteNotification) {this.mEnableRCEnRouteNotification = pEnableRCEnRouteNotification;}


    public boolean CanEditProperty() {return mCanEditProperty;}
    public void setCanEditProperty(boolean pValue) {
        mCanEditProperty = pValue;
    }

    public boolean CanEditMaterialDescription() {return mCanEditMaterialDescription;}
    public void setCanEditMaterialDescription(boolean pValue) {
        mCanEditMaterialDescription = pValue;
    }

    public boolean ShowVendorInformation() {return mShowVendorInformation;}
    public void setShowVendorInformation(boolean pValue) { mShowVendorInformation = pValue; }
}
