/*
 * Records one status change of a work order, with a status value, a reason and a UTC timestamp
 * kept as strings. buildXML always emits all three children in a fixed order.
 */
package evremex.Android.WorkOrder.data.workorder;

import evremex.Android.WorkOrder.utility.XMLBuilder;

public class WorkOrderStatusChange
{
    private String mStatus;
    private String mReason;
    private String mUTCTimestamp;

    /**
     * All fields stay null, so buildXML yields three self-closed tags.
     */
    public WorkOrderStatusChange()
    {
    }

    public WorkOrderStatusChange(String status, String reason, String timeStamp)
    {
        mStatus = status;
        mReason = reason;
        mUTCTimestamp = timeStamp;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }
    public String getUTCTimestamp() { return mUTCTimestamp; }

    public void setUTCTimestamp(String mUTCTimestamp) { this.mUTCTimestamp = mUTCTimestamp; }

    public String buildXML(){
        XMLBuilder b = new XMLBuilder();
        b.addSingleTagWithNoInnerString("StatusChange");
            // A null field becomes a self-closed tag rather than being omitted, so the output
            // always holds UTCTimestamp, StatusValue and ReasonValue in that order. An empty
            // string still goes through the value form.
            if (mUTCTimestamp != null) {
                b.addTagToXMLWithValue("UTCTimestamp", mUTCTimestamp);
            } else {
                b.addSelfClosedTag("UTCTimestamp");
            }

            if (mStatus != null) {
                b.addTagToXMLWithValue("StatusValue", mStatus);
            } else {
                b.addSelfClosedTag("StatusValue");
            }

            if (mReason != null) {
                b.addTagToXMLWithValue("ReasonValue", mReason);
            } else {
                b.addSelfClosedTag("ReasonValue");
            }

        b.addEndTag("StatusChange");
        return b.toString();
    }
}
