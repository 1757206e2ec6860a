/*
 * Binds database cursor rows describing new item types to list rows showing quantity, code,
 * location and description. CursorAdapter calls newView when it needs a fresh row and bindView to
 * fill a row from the cursor's current position. bindView wraps that position in a NewItemType and
 * switches the row to an error background when it carries an error message.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.NewItemType;

public class ITAddNewCursorAdapter extends CursorAdapter {
	
	/**
	 * Default-locale number format limited to four fraction digits; with the default half-even
	 * rounding, 2.123456 shows as 2.1235 and 5.0 shows as 5.
	 */
	private DecimalFormat mDecFormat;
	
	// Used to load layout
	private final LayoutInflater mInflater;
	
	// Log cat
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.ITAddNewCursorAdapter"; 
	
	/**
	 * Uses the deprecated CursorAdapter constructor
	 * @param context
	 * @param c
	 */
	public ITAddNewCursorAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance(); 
		mDecFormat.setMaximumFractionDigits(4);
	}
	
	/**
	 * @param context
	 * @param c
	 * @param flags CursorAdapter flags
	 */
	public ITAddNewCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance(); 
		mDecFormat.setMaximumFractionDigits(4);
	}
	
	private class ViewHolder {
		LinearLayout mContainer;
		TextView mQuantity;
		TextView mItemType;
		TextView mLocation;
		TextView mDescription;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// The holder is rebuilt on every bind and never stored as a tag, so each call repeats
			// the view lookups.
			ViewHolder holder = new ViewHolder();
			holder.mContainer = (LinearLayout) view.findViewById(R.id.llMainContainer); 
			holder.mQuantity = (TextView) view.findViewById(R.id.tvQuantity);
			holder.mItemType = (TextView) view.findViewById(R.id.tvItemType);
			holder.mLocation = (TextView) view.findViewById(R.id.tvInvLocation);
			holder.mDescription = (TextView) view.findViewById(R.id.tvDescription);
			
			// Reads its fields from the row CursorAdapter has already moved the cursor to.
			NewItemType newItem = new NewItemType(cursor);
			
			if (newItem.getErrorMsg() != null && !newItem.getErrorMsg().equals("")) {
				holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_error);
			}
			else {
				// Clears an error background that a recycled row may still carry from an earlier
				// item.
				holder.mContainer.setBackgroundResource(0);
			}
			
			// Set values
			holder.mQuantity.setText(mDecFormat.format(newItem.getQuantity()));
			holder.mItemType.setText(newItem.getCode());
			holder.mLocation.setText(newItem.getLocation());
			holder.mDescription.setText(newItem.getDescription());
		}
		catch (Exception ex) {
			// Any failure while reading or binding is only logged, and the row keeps whatever text
			// it showed before; String.valueOf turns a null message into the text "null".
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated against the parent for layout parameters but not attached; the list view adds
		// the row itself.
		return mInflater.inflate(R.layout.itaddnew_list_item, parent, false);
	}

}
