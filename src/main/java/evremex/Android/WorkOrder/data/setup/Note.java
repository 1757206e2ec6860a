/*
 * Collects an ordered list of string values under a property code. Values are appended one at a
 * time, or the whole list is swapped with setNotes.
 */
package evremex.Android.WorkOrder.data.setup;

import java.util.ArrayList;

public class Note {

    private String mPropertyCode;
    private ArrayList<String> mValues;

    public Note(String propertyCode) {
        mPropertyCode = propertyCode;
        mValues = new ArrayList<>();
    }

    public String getPropertyCode() {
        return mPropertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        mPropertyCode = propertyCode;
    }

    public ArrayList<String> getValues() {
        return mValues;
    }

    /**
     * Replaces the list itself, so later calls to addValueToProperty add to the list that was
     * passed in.
     */
    public void setNotes(ArrayList<String> values) {
        mValues = values;
    }

    public void addValueToProperty(String value) {
        mValues.add(value);
    }
}
