/*
 * Holds a postal address as eight string fields, each starting empty, and renders it as multi-line
 * text. Both public string getters hand off to one private builder and differ only in whether the
 * first address line is included. Empty or null parts are skipped in either case.
 */
package evremex.Android.WorkOrder.data.workorder;

public class Address {
	private String mAddress1 = "";
	private String mAddress2 = "";
	private String mAddress3 = "";
	private String mAddress4 = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";
	private String mCountry = "";

	public String getAddress1() {
		return mAddress1;
	}

	public void setAddress1(String address1) {
		mAddress1 = address1;
	}

	public String getAddress2() {
		return mAddress2;
	}

	public void setAddress2(String address2) {
		mAddress2 = address2;
	}

	public String getAddress3() {
		return mAddress3;
	}

	public void setAddress3(String address3) {
		mAddress3 = address3;
	}

	public String getAddress4() {
		return mAddress4;
	}

	public void setAddress4(String address4) {
		mAddress4 = address4;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public void setZipCode(String zipCode) {
		mZipCode = zipCode;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public String getAddressString() {
		return this.getAddressWithOrWithoutName(true);
	}

	public String getAddressStringWithoutName() {
		return this.getAddressWithOrWithoutName(false);
	}

	private String getAddressWithOrWithoutName(boolean withName) {
		StringBuilder sb = new StringBuilder();

		// Add address only if there is any	
		if (mAddress1 != null && !mAddress1.equals("") && withName) {
			sb.append(mAddress1 + "\n");
		}
		
		if (mAddress2 != null && !mAddress2.equals("")) {
			sb.append(mAddress2 + "\n");
		}
		
		if (mAddress3 != null && !mAddress3.equals("")) {
			sb.append(mAddress3 + "\n");
		}
		
		if (mAddress4 != null && !mAddress4.equals("")) {
			sb.append(mAddress4 + "\n");
		}
		
		if (mCity != null && !mCity.equals("")) {
			sb.append(mCity + ", ");
		}

		if (mState != null && !mState.equals("")) {
			sb.append(mState + " ");
		}

		if (mZipCode != null && !mZipCode.equals("")) {
			sb.append(mZipCode + " ");
		}

		if (mCountry != null && !mCountry.equals("")) {
			sb.append(mCountry);
		}

		return sb.toString();
	}

}
