/*
 * Binds database cursor rows of transaction detail lines to list rows showing quantity, item type
 * code and description. CursorAdapter calls newView for a fresh row and bindView to fill it.
 * bindView wraps the cursor's current row in a TransactionDetail and sets the three texts. No
 * background is set, so a row keeps what its layout defines.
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
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;

public class ITDetailCursorAdapter extends CursorAdapter {
	
	/**
	 * Default-locale number format capped at four fraction digits, for example 3.0 shows as 3 and
	 * 0.123456 as 0.1235.
	 */
	private DecimalFormat mDecFormat;
	
	// Used to load layout
	private final LayoutInflater mInflater;
	
	// Log cat
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.ITDetailCursorAdapter"; 
	
	/**
	 * Uses the deprecated CursorAdapter constructor
	 * @param context
	 * @param c
	 */
	public ITDetailCursorAdapter(Context context, Cursor c) {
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
	public ITDetailCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance(); 
		mDecFormat.setMaximumFractionDigits(4);
	}
	
	private class ViewHolder {
		LinearLayout mContainer;
		TextView mQuantity;
		TextView mItemType;
		TextView mDescription;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// The holder is local to this call; views are looked up again on every bind.
			ViewHolder holder = new ViewHolder();
			holder.mContainer = (LinearLayout) view.findViewById(R.id.llMainContainer); 
			holder.mQuantity = (TextView) view.findViewById(R.id.tvQuantity);
			holder.mItemType = (TextView) view.findViewById(R.id.tvItemType);
			holder.mDescription = (TextView) view.findViewById(R.id.tvDescription);
			
			
			// Takes its values from the row the cursor is already positioned on.
			TransactionDetail newItem = new TransactionDetail(cursor);
			
			// Set values
			holder.mQuantity.setText(mDecFormat.format(newItem.getQuantity()));
			holder.mItemType.setText(newItem.getItemTypeCode());
			holder.mDescription.setText(newItem.getItemTypeDesc());
		}
		catch (Exception ex) {
			// Errors are only logged; a failed bind leaves the row's earlier text in place.
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without attaching to the parent, which the list view handles.
		return mInflater.inflate(R.layout.it_detail_item, parent, false);
	}

}
