package evremex.Android.WorkOrder.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's web service version, "major.minor" as the login reports it (e.g. "6.0"). Anything
 * after the minor number is ignored; "" or text that does not start with a number gives 0.0.
 */
public class WebserviceVersion {

	private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");

	private int mMajor;
	private int mMinor;

	public WebserviceVersion(String version) {
		Matcher m = VERSION.matcher(version.trim());
		if (m.lookingAt()) {
			mMajor = Integer.parseInt(m.group(1));
			if (m.group(2) != null)
				mMinor = Integer.parseInt(m.group(2));
		}
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}
}
