/*
 * A dialog for picking a colour with a ColorSeekBar, starting from the colour given to
 * newInstance. The bar's change listener keeps mSelectedColor current, and OK passes that value to
 * the listener registered with setOnColorSelectedListener.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.ColorSeekBar;

public class ColorPickerDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "ColorPickerDialog";

    private static final String KEY_COLOR = "Color";

    public static final String TAG = "ColorPickerDialogFragment";

    private ColorSeekBar mColorSeekBar;
    private int mSelectedColor;

    /**
     * Set by the host and not kept in the arguments, so a recreated dialog has no listener until
     * the host sets it again.
     */
    private OnColorSelected mOnColorSelectedListener;

    public interface OnColorSelected {
        public void colorSelected(int color);
    }

    public void setOnColorSelectedListener(OnColorSelected listener) {
        mOnColorSelectedListener = listener;
    }

    public static ColorPickerDialogFragment newInstance(int color) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_COLOR, color);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
    	final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    	// Outside touches do not close the dialog, so a stray tap cannot throw away a pick.
    	alertDialog.setCanceledOnTouchOutside(false);
    	
        try {
            Bundle args = getArguments();
            if (args != null) {
                // A missing key starts the bar at 0.
                mSelectedColor = args.getInt(KEY_COLOR, 0);
            }
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.color_picker, null);
            mColorSeekBar = (ColorSeekBar) dialogView.findViewById(R.id.csbColorSlider);
            mColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
                @Override
                public void onColorChangeListener(int thumbPos, int alphaThumbPos, int color) {
                    mSelectedColor = color;
                }
            });

            // Seeds the bar with the starting colour; if the user never moves it, OK reports this
            // same value.
            mColorSeekBar.setColor(mSelectedColor);
            
            alertDialog.setTitle(R.string.pick_a_color);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With no listener set, OK reports nothing.
					if (mOnColorSelectedListener != null) {
						mOnColorSelectedListener.colorSelected(mSelectedColor);
						
						alertDialog.dismiss();
					}
				}
            });
            
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mOnColorSelectedListener != null) {
						alertDialog.dismiss();
					}
				}
            });
            
            alertDialog.setView(dialogView);
        } catch (Exception e) {	
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
        
        return alertDialog;
    }
}
