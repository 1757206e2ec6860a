/*
 * Pairs a work order status value with an ordered list of reason strings and a required flag.
 * Reasons are appended one at a time through addReasons, or the list is replaced with setReasons.
 */
package evremex.Android.WorkOrder.data.setup;

import java.util.ArrayList;

public class WOStatus {
    private String mValue;
    private ArrayList<String> mReasons;
    private boolean mRequired;

    public WOStatus(String value) {
        mValue = value;
        mReasons = new ArrayList<>();
        // Starts the flag as false explicitly, through the setter rather than by direct
        // assignment.
        setIsRequired(false);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public ArrayList<String> getReasons() {
        return mReasons;
    }

    public void setReasons(ArrayList<String> reasons) {
        mReasons = reasons;
    }

    public void addReasons(String reason) {
        mReasons.add(reason);
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setIsRequired(boolean isRequired) {
        mRequired = isRequired;
    }
}
