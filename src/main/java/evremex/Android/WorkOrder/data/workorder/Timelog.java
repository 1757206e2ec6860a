/*
 * Holds one time-log entry of a work-order detail and turns it into sync XML. Each start and
 * finish date and time is kept twice: the original value and an optional new value. The entry also
 * keeps capture locations, GMT timestamps, three flags and sync result messages. The DateFormat
 * setters reparse input into Global's server date or time format, and the display getters prefer
 * the new value over the original. buildXML writes everything as one TimeLog element and may
 * assign a UUID as a side effect, so calling it can change the object.
 */
package evremex.Android.WorkOrder.data.workorder;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.utility.XMLBuilder;

/**
 * A mutable bean with no validation; fields start null and flags false, except the message list,
 * which starts empty.
 */
public class Timelog {
    private String mWODetailId;
    /**
     * Starts empty, so buildXML emits a self-closed SyncResultMessage tag; the setter accepts
     * null, which buildXML treats the same as empty.
     */
    private ArrayList<SyncResultMessage> mSyncResultMessages = new ArrayList<>();
    /**
     * getUUID hides a null id as "", but buildXML tests this raw field, so a null id produces no
     * GUID attribute.
     */
    private String mUUID;

    /**
     * A null New value means the field is unchanged; this picks both the display fallback and
     * whether buildXML writes an OrigValue/NewValue pair.
     */
    private String mActualStartDateOrig;
    private String mActualStartDateNew;
    private String mActualStartTimeOrig;
    private String mActualStartTimeNew;
    private LatLng mActualStartLocation;
    private String mStartGMTTimestamp;

    private String mActualFinishDateOrig;
    private String mActualFinishDateNew;
    private String mActualFinishTimeOrig;
    private String mActualFinishTimeNew;
    private LatLng mActualFinishLocation;
    private String mFinishGMTTimestamp;

    private boolean mIsDeleted;
    private boolean mIsPickUp;
    private boolean mIsUpdated;

    public String getWODetailId() { return mWODetailId; }
    public void setWODetailId(String value) { mWODetailId = value; }

    public ArrayList<SyncResultMessage> getSyncResultMessages() { return mSyncResultMessages; }
    public void setSyncResultMessages(ArrayList<SyncResultMessage> value) { mSyncResultMessages = value; }

    /**
     * Returns "" instead of null, so callers test for an unset id with equals("").
     */
    public String getUUID() {  return (mUUID == null) ?  "" : mUUID; }
    public void setUUID(String value) { mUUID = value; }
    /**
     * Overwrites any existing id.
     */
    public void setRandomUUID() { mUUID = UUID.randomUUID().toString(); }

    public String getActualStartDateOrig() { return mActualStartDateOrig; }
    public void setActualStartDateOrig(String value) { mActualStartDateOrig = value; }
    public String getActualStartDateNew() { return mActualStartDateNew; }
    public void setActualStartDateNew(String value) { mActualStartDateNew = value; }
    /**
     * Parses value with the given format and stores it re-rendered by Global.ServerDateFormat. An
     * empty string is stored without parsing and still counts as a new value in buildXML. A null
     * value throws from equals, and unparseable input throws before the field changes.
     */
    public void setActualStartDateNew(String value, DateFormat serverFormat) throws Exception {
       mActualStartDateNew = (value.equals("")) ? value : Global.ServerDateFormat().format(serverFormat.parse(value)); }
    /**
     * Prefers the new value, then the original, then "", and returns it without reformatting.
     */
    public String getActualStartDateToDisplay() {
        if (mActualStartDateNew != null) { return mActualStartDateNew; }
        if (mActualStartDateOrig != null) { return mActualStartDateOrig; }
        return "";
    }
    /**
     * Uses the same fallback, then parses the string with Global.ServerDateFormat and renders it
     * with dateFormat. Blank or whitespace-only values return "" rather than failing to parse.
     */
    public String getActualStartDateToDisplay(DateFormat dateFormat) throws Exception {
        String testRaw = ( mActualStartDateNew != null ) ? mActualStartDateNew : ((mActualStartDateOrig == null) ? null : mActualStartDateOrig);
        if (testRaw == null) return "";
        if (testRaw.trim().equals("")) return "";
        return dateFormat.format(Global.ServerDateFormat().parse(testRaw));
    }

    public String getActualStartTimeOrig() { return mActualStartTimeOrig; }
    public void setActualStartTimeOrig(String value) { mActualStartTimeOrig = value; }
    public String getActualStartTimeNew() { return mActualStartTimeNew; }
    public void setActualStartTimeNew(String value) { mActualStartTimeNew = value; }
    /**
     * Time counterpart of the date setter, normalising through Global.ServerTimeFormat; empty
     * input is stored as is.
     */
    public void setActualStartTimeNew(String value, DateFormat serverFormat) throws Exception {
        mActualStartTimeNew = (value.equals("")) ? value : Global.ServerTimeFormat().format(serverFormat.parse(value));
    }
    public String getActualStartTimeToDisplay() {
        if (mActualStartTimeNew != null) { return mActualStartTimeNew; }
        if (mActualStartTimeOrig != null) { return mActualStartTimeOrig; }
        return "";
    }
    /**
     * Stored times must be in Global.ServerTimeFormat, or the parse throws.
     */
    public String getActualStartTimeToDisplay(DateFormat timeFormat) throws Exception {
        String testRaw = ( mActualStartTimeNew != null ) ? mActualStartTimeNew : ((mActualStartTimeOrig == null) ? null : mActualStartTimeOrig);
        if ( testRaw == null) return "";
        if (testRaw.trim().equals("")) return "";
        return timeFormat.format(Global.ServerTimeFormat().parse(testRaw));
    }

    /**
     * buildXML writes this as attributes only when the start date has a new value.
     */
    public LatLng getActualStartLocation() { return mActualStartLocation; }
    public void setActualStartLocation(LatLng value) { mActualStartLocation = value; }
    public String getStartGMTTimestamp() { return mStartGMTTimestamp; }
    public void setStartGMTTimestamp(String value) { mStartGMTTimestamp = value; }

    public String getActualFinishDateOrig() { return mActualFinishDateOrig; }
    public void setActualFinishDateOrig(String value) { mActualFinishDateOrig = value; }
    public String getActualFinishDateNew() { return mActualFinishDateNew; }
    public void setActualFinishDateNew(String value) { mActualFinishDateNew = value; }
    /**
     * Same conversion and empty-string rule as the start date setter.
     */
    public void setActualFinishDateNew(String value, DateFormat serverFormat) throws Exception {
       mActualFinishDateNew = (value.equals("")) ? value : Global.ServerDateFormat().format(serverFormat.parse(value));
    }
    public String getActualFinishDateToDisplay() {
        if (mActualFinishDateNew != null) { return mActualFinishDateNew; }
        if (mActualFinishDateOrig != null) { return mActualFinishDateOrig; }
        return "";
    }
    /**
     * Blank values return "" and anything else must parse with Global.ServerDateFormat.
     */
    public String getActualFinishDateToDisplay(DateFormat dateFormat) throws Exception {
        String testRaw = (mActualFinishDateNew != null) ? mActualFinishDateNew : ((mActualFinishDateOrig == null) ? null : mActualFinishDateOrig);
        if (testRaw == null) return "";
        if (testRaw.trim().equals("")) return "";
        return dateFormat.format(Global.ServerDateFormat().parse(testRaw));
    }

    public String getActualFinishTimeOrig() { return mActualFinishTimeOrig; }
    public void setActualFinishTimeOrig(String value) { mActualFinishTimeOrig = value; }
    public String getActualFinishTimeNew() { return mActualFinishTimeNew; }
    public void setActualFinishTimeNew(String value) { mActualFinishTimeNew = value; }
    /**
     * Normalises through Global.ServerTimeFormat like the start time setter.
     */
    public void setActualFinishTimeNew(String value, DateFormat serverFormat) throws Exception {
        mActualFinishTimeNew = (value.equals("")) ? value : Global.ServerTimeFormat().format(serverFormat.parse(value));
    }

    public String getActualFinishTimeToDisplay() {
        if (mActualFinishTimeNew != null) return mActualFinishTimeNew;
        if (mActualFinishTimeOrig != null) return mActualFinishTimeOrig;
        return "";
    }
    /**
     * Falls back from new to original, then reformats from the server time format.
     */
    public String getActualFinishTimeToDisplay(DateFormat timeFormat) throws  Exception {
        String testRaw = (mActualFinishTimeNew != null ) ? mActualFinishTimeNew : ((mActualFinishTimeOrig == null) ? null : mActualFinishTimeOrig);
        if ( testRaw == null) return "";
        if ( testRaw.trim().equals("") ) return "";
        return timeFormat.format(Global.ServerTimeFormat().parse(testRaw));
    }

    public LatLng getActualFinishLocation() { return mActualFinishLocation; }
    public void setActualFinishLocation(LatLng value) { mActualFinishLocation = value; }
    public String getFinishGMTTimestamp() { return mFinishGMTTimestamp; }
    public void setFinishGMTTimestamp(String value) { mFinishGMTTimestamp = value; }

    /**
     * buildXML writes each flag as a Yes or No attribute on TimeLog.
     */
    public boolean getIsDeleted() { return mIsDeleted; }
    public void setIsDeleted(boolean value) { mIsDeleted = value; }
    public boolean getIsPickUp() { return mIsPickUp; }
    public void setIsPickUp(boolean value) { mIsPickUp = value; }
    public boolean getIsUpdated() { return mIsUpdated; }
    public void setIsUpdated(boolean value) { mIsUpdated = value; }

    /**
     * Long.parseLong needs mWODetailId to be numeric; a null or non-numeric id throws
     * NumberFormatException. Child order is fixed: SyncResultMessage, WODetailId, then start date,
     * start time, finish date and finish time.
     */
    public String buildXML(){
        XMLBuilder builder = new XMLBuilder();
        StringBuffer attrSb = new StringBuffer();
        // Each attribute ends in a space so the next one stays separated.
        if (mIsUpdated) { attrSb.append("IsUpdated=\"Yes\" "); } else { attrSb.append("IsUpdated=\"No\" "); }
        if (mIsDeleted) { attrSb.append("IsDeleted=\"Yes\" "); } else { attrSb.append("IsDeleted=\"No\" "); }
        if (mIsPickUp) { attrSb.append("IsPickUp=\"Yes\" "); } else { attrSb.append("IsPickUp=\"No\" "); }

        // Locally created entries (negative id) need a GUID to be matched on sync
        if (Long.parseLong(mWODetailId) < 0 ) {
            // Once generated, the id is reused on later builds because getUUID then returns it.
            if (getUUID().equals("")) { setRandomUUID(); }
        }
        // A positive id with no UUID gets no GUID attribute at all.
        if (mUUID != null) attrSb.append(" GUID=\"" + mUUID + "\"");
        // TimeLog stays open here and is closed at the end of the method, so every child below is
        // nested inside it.
        builder.addSingleTagWithInnerString("TimeLog", attrSb.toString());

        // Each message becomes a child named by its node name, with an IsEdited attribute and its
        // node value as text, all wrapped in one SyncResultMessage element.
        if (mSyncResultMessages != null && mSyncResultMessages.size() != 0) {
            builder.addSingleTagWithNoInnerString("SyncResultMessage");
            for (int i = 0; i < mSyncResultMessages.size(); i++) {
                // Locale.US fixes how the IsEdited value is formatted.
                builder.addSingleTagWithInnerString(mSyncResultMessages.get(i).getNodeName(), String.format(Locale.US,"IsEdited=\"%s\"", mSyncResultMessages.get(i).getIsEdited()));
                builder.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
                builder.addEndTag(mSyncResultMessages.get(i).getNodeName());
            }
            builder.addEndTag("SyncResultMessage");
        } else {
            builder.addSelfClosedTag("SyncResultMessage");
        }
        builder.addTagToXMLWithValue("WODetailId", mWODetailId);
        // A new start date produces a nested element holding both values. With a location, %f
        // prints six decimals, so latitude 12.5 becomes 12.500000, and Locale.US keeps a period as
        // the decimal mark. A null timestamp prints as the text null.
        if (mActualStartDateNew != null) {
            if (mActualStartLocation != null) {
                builder.addSingleTagWithInnerString("ActStartDate", String.format(Locale.US, " Lat=\"%f\" Lng=\"%f\" GMTTimestamp=\"%s\" ",mActualStartLocation.latitude, mActualStartLocation.longitude, mStartGMTTimestamp));
            } else {
                builder.addSingleTagWithNoInnerString("ActStartDate");
            }
            builder.addTagToXMLWithValue("OrigValue", mActualStartDateOrig);
            builder.addTagToXMLWithValue("NewValue", mActualStartDateNew);
            builder.addEndTag("ActStartDate");
        } else {
            // Without a new value, only the original is written as plain text; the location and
            // timestamp are dropped even if set.
            builder.addTagToXMLWithValue("ActStartDate", mActualStartDateOrig);
        }

        // Times never carry location attributes, only the OrigValue/NewValue pair.
        if (mActualStartTimeNew != null) {
            builder.addSingleTagWithNoInnerString("ActStartTime");
            builder.addTagToXMLWithValue("OrigValue", mActualStartTimeOrig);
            builder.addTagToXMLWithValue("NewValue", mActualStartTimeNew);
            builder.addEndTag("ActStartTime");
        } else {
            builder.addTagToXMLWithValue("ActStartTime", mActualStartTimeOrig);
        }

        // Same rules as the start date, using the finish location and finish timestamp.
        if (mActualFinishDateNew != null) {
            if (mActualFinishLocation != null) {
                builder.addSingleTagWithInnerString("ActFinishDate", String.format(Locale.US, " Lat=\"%f\" Lng=\"%f\" GMTTimestamp=\"%s\" ",mActualFinishLocation.latitude, mActualFinishLocation.longitude, mFinishGMTTimestamp));
            } else {
                builder.addSingleTagWithNoInnerString("ActFinishDate");
            }
            builder.addTagToXMLWithValue("OrigValue", mActualFinishDateOrig);
            builder.addTagToXMLWithValue("NewValue", mActualFinishDateNew);
            builder.addEndTag("ActFinishDate");
        } else {
            // The finish location is dropped when there is no new finish date.
            builder.addTagToXMLWithValue("ActFinishDate", mActualFinishDateOrig);
        }
        // Mirrors the start time block.
        if (mActualFinishTimeNew != null) {
            builder.addSingleTagWithNoInnerString("ActFinishTime");
            builder.addTagToXMLWithValue("OrigValue", mActualFinishTimeOrig);
            builder.addTagToXMLWithValue("NewValue", mActualFinishTimeNew);
            builder.addEndTag("ActFinishTime");
        } else {
            builder.addTagToXMLWithValue("ActFinishTime", mActualFinishTimeOrig);
        }
        builder.addEndTag("TimeLog");

        // Returns the accumulated XML string.
        return builder.toString();
    }
}
