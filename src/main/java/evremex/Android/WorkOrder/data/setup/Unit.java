/*
 * Lookup entry for a unit, keyed by code with an optional description.
 */
package evremex.Android.WorkOrder.data.setup;

public class Unit extends BaseLookupItem{
    public Unit(String code) {
        super(code);
    }

    public Unit(String code, String desc) {
        super(code, desc);
    }
}
