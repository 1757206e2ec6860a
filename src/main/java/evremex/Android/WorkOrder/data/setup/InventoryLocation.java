package evremex.Android.WorkOrder.data.setup;

/**
 * An inventory location from the setup: its code, which is also the lookup value, and its
 * location type.
 */
public class InventoryLocation extends BaseLookupItem {

	private int mType;

	public InventoryLocation() {
		super(null);
	}

	public String getCode() {
		return getValue();
	}

	public void setCode(String code) {
		setValue(code);
	}

	public void setType(int type) {
		mType = type;
	}
}
