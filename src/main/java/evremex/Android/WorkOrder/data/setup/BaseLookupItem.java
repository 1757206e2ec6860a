/*
 * Gives lookup entries a code, a description and a note. Subclasses read them through getValue,
 * getDesc and getNote, and several subclasses override these to return their own fields instead.
 */
package evremex.Android.WorkOrder.data.setup;

public abstract class BaseLookupItem {

    private String mCode;
    private String mDesc;
    private String mNote;

    /**
     * Description and note start as null here. The longer constructors fill them from their
     * arguments.
     */
    public BaseLookupItem(String code) {
        mCode = code;
        mDesc = null;
        mNote = null;
    }

    public BaseLookupItem(String code, String desc) {
        mCode = code;
        mDesc = desc;
        mNote = null;
    }

    public BaseLookupItem(String code, String desc, String note) {
        mCode = code;
        mDesc = desc;
        mNote = note;
    }

    /**
     * Subclasses that override this ignore setValue, since setValue writes only this class's
     * mCode.
     */
    public String getValue() {
        return mCode;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getNote() {
        return mNote;
    }

    public void setValue(String aCode) {
        mCode = aCode;
    }

    public void setDesc(String aDesc) {
        mDesc = aDesc;
    }

    public void setNote(String aNote) {
        mNote = aNote;
    }
}
