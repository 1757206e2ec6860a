/*
 * Holds the settings of a user-defined field: its label, its list, and its visible, required and
 * requires-WS flags. Each value is set and read independently.
 */
package evremex.Android.WorkOrder.data.setup;

public class UserDefinedField {
    private String mLabel;
    private String mList;
    private boolean mIsVisible;
    private boolean mIsRequired;
    private boolean mRequiresWS;

    /**
     * Leaves the strings null and every flag false until the setters are called.
     */
    public UserDefinedField() {

    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getList() {
        return mList;
    }

    public void setList(String list) {
        mList = list;
    }

    public boolean getIsVisible() {
        return mIsVisible;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    public boolean getIsRequired() {
        return mIsRequired;
    }

    public void setIsRequired(boolean isRequired) {
        mIsRequired = isRequired;
    }

    public boolean getRequiresWS() {
        return mRequiresWS;
    }

    public void setRequiresWS(boolean requiresWS) {
        mRequiresWS = requiresWS;
    }
}
