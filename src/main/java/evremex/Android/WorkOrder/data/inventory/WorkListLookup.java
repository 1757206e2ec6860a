/*
 * Holds a work-list entry's code for lookup use and sends it between Android components as a
 * Parcelable. Only mCode is written and read back through the CREATOR's private constructor, and
 * getValue hands it out in place of the base code, which both constructors leave empty.
 */
package evremex.Android.WorkOrder.data.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import evremex.Android.WorkOrder.data.setup.BaseLookupItem;

public class WorkListLookup extends BaseLookupItem implements Parcelable {
    private String mCode;

    public WorkListLookup() {
        super("", "");
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getValue() {
        return getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
    }

    public static final Creator<WorkListLookup> CREATOR = new Creator<WorkListLookup>() {
        @Override
        public WorkListLookup createFromParcel(Parcel source) {
            return new WorkListLookup(source);
        }

        @Override
        public WorkListLookup[] newArray(int size) {
            return new WorkListLookup[size];
        }
    };

    /**
     * Reads the single string that writeToParcel wrote, so both methods must keep the same fields
     * in the same order. The base code and description are set to empty strings, as in the public
     * constructor.
     */
    private WorkListLookup(Parcel in) {
        super("", "");
        mCode = in.readString();
    }
}
