/*
 * Accepts an edit only when the resulting text parses, in the default locale, to a number between
 * the two bounds. filter returns null to keep the typed input and "" to drop it.
 */
package evremex.Android.WorkOrder.utility;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.NumberFormat;
import java.text.ParseException;

public class InputFilterMinMax implements InputFilter {
    private double min;
    private double max;
    private NumberFormat mFormat;

    public InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
        this.mFormat = NumberFormat.getInstance();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // A lone minus sign is accepted so that a negative number can be started.
            if((dest.toString() + source.toString()).equals("-")){
                return null;
            }

            // Build the text as it would look after the edit
            String leftText = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // The whole source is inserted, not just start to end. For example, dest "12" with
            // source "5" at position 1 gives "152".
            String newVal = leftText.substring(0, dstart) + source.toString() + leftText.substring(dstart, leftText.length());

            // Text that does not parse as a number throws ParseException and falls through to "".
            double input = mFormat.parse(newVal).doubleValue();
            if (isInRange(min, max, input)){
                return null;
            }
        } catch (ParseException nfe) { }
        return "";
    }

    // Bounds may be given in either order
    private boolean isInRange(double a, double b, double c) {
        // For example, bounds 10 and 1 accept 1 through 10, the same as bounds 1 and 10.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
