/*
 * Lookup entry that adds nothing to the base type beyond its name.
 */
package evremex.Android.WorkOrder.data.inventory;

import evremex.Android.WorkOrder.data.setup.BaseLookupItem;

public class AisleBinLookup extends BaseLookupItem 
{
	public AisleBinLookup(String name)
	{
		super(name);
	}
}
