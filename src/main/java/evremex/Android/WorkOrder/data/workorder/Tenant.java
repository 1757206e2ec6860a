/*
 * Tenant lookup item that maps the tenant code onto the base item's value and the tenant name onto
 * its description; the no-argument constructor passes a null id.
 */
package evremex.Android.WorkOrder.data.workorder;

import evremex.Android.WorkOrder.data.setup.BaseLookupItem;

public class Tenant extends BaseLookupItem
{
	public Tenant()
	{
		super(null);
	}
	
	public Tenant(String id)
	{
		super(id);
	}
	
	public Tenant(String tenantCode, String tenantName)
	{
		super(tenantCode, tenantName);
	}
	
	public void setCode(String tenantCode)
	{
		super.setValue(tenantCode);
	}
	
	public void setName(String tenantName)
	{
		super.setDesc(tenantName);
	}
}
