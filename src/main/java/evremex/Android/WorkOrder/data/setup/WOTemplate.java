/*
 * Work order template lookup holding only a code; its description and note remain null.
 */
package evremex.Android.WorkOrder.data.setup;

public class WOTemplate extends BaseLookupItem {

    public WOTemplate(String code) {
        super(code);
    }
}
