/*
 * Lookup entry for a building, keyed by code, optionally with a description; Property indexes it
 * by lowercase code.
 */
package evremex.Android.WorkOrder.data.setup;

public class BuildingLookup extends BaseLookupItem {


    public BuildingLookup(String code) {
        super(code);
    }

    public BuildingLookup(String code, String desc) {
        super(code, desc);
    }

}
