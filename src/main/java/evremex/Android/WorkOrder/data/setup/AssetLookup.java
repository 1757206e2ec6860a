/*
 * Describes an asset by name, code, property, unit and warranty expiry date for use as a lookup
 * item. Its own fields shadow the base class, so getValue returns mCode and getDesc returns mName,
 * while the base code and description stay null.
 */
package evremex.Android.WorkOrder.data.setup;

import java.util.Date;

public class AssetLookup extends BaseLookupItem {
    protected String mName;
    protected String mCode;
    protected String mProperty;
    protected String mUnit;
    protected Date mWarrantyExpirationDate;

    /**
     * The no-argument form starts every text field as an empty string, whereas the four-argument
     * form stores its arguments as given. The warranty date stays null until it is set.
     */
    public AssetLookup() {
        super(null, null);
        this.mCode = "";
        this.mProperty = "";
        this.mUnit = "";
        this.mName = "";
    }

    public AssetLookup(String name, String code, String property, String unit) {
        super(null, null);
        this.mName = name;
        this.mCode = code;
        this.mProperty = property;
        this.mUnit = unit;
    }

    // Getters and Setters
    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    public void setProperty(String property) {
        mProperty = property;
    }

    public String getProperty() {
        return mProperty;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public String getUnit() {
        return mUnit;
    }

    public Date getWarrantyExpirationDate() {
        return mWarrantyExpirationDate;
    }

    public void setWarrantyExpirationDate(Date warrantyExpirationDate) {
        this.mWarrantyExpirationDate = warrantyExpirationDate;
    }

    public String getValue() {
        return getCode();
    }

    /**
     * Supplies the name as the description, because the base description passed to super is null.
     */
    public String getDesc() {
        return getName();
    }
}
