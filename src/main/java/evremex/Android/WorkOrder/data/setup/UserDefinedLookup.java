/*
 * Lookup entry built from a code alone, so its description and note stay null.
 */
package evremex.Android.WorkOrder.data.setup;

public class UserDefinedLookup extends BaseLookupItem{

    public UserDefinedLookup(String code) {
        super(code);
    }
}
