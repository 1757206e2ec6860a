package evremex.Android.WorkOrder.utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts file names that match the whole regular expression, e.g. code + "_WOInfo_[01].xml".
 */
public class WorkOrderFileFilter implements FilenameFilter {

	private final Pattern mPattern;

	public WorkOrderFileFilter(String regex) {
		mPattern = Pattern.compile(regex);
	}

	@Override
	public boolean accept(File dir, String name) {
		return mPattern.matcher(name).matches();
	}
}
