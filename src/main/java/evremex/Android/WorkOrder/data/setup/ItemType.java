/*
 * Item type lookup with a code, description, integer type and breakdown flag. Its private code and
 * description fields replace the base ones, which the constructor sets to null.
 */
package evremex.Android.WorkOrder.data.setup;

public class ItemType extends BaseLookupItem {

    private String _code;
    private String _desc;
    private int _type;
    private boolean mIsBreakdown;

    public ItemType() {
        super(null, null);
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }

    public String getDesc() {
        return _desc;
    }

    public void setDesc(String desc) {
        _desc = desc;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    /**
     * Returns _code, so the value comes from setCode rather than from the base setValue.
     */
    public String getValue() {
        return getCode();
    }

    public boolean getIsBreakdown() {
        return mIsBreakdown;
    }

    public void setIsBreakdown(boolean breakdown) {
        mIsBreakdown = breakdown;
    }
}
