/*
 * Binds database cursor rows to list rows that pair a UPC with an item type and its description.
 * CursorAdapter calls newView to inflate an empty row and bindView to fill it. bindView wraps the
 * cursor's current row in an ItemTypeAddUPC, shows the error background when that row has an error
 * message, and clears it otherwise. Failures during binding are only logged.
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

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;

public class ITAddUPCCursorAdapter extends CursorAdapter {
	
	// Used to load layout
	private final LayoutInflater mInflater;
	
	// Log cat
	public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.ITAddUPCCursorAdapter"; 
	
	/**
	 * Uses the deprecated CursorAdapter constructor
	 * @param context
	 * @param c
	 */
	public ITAddUPCCursorAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * @param context
	 * @param c
	 * @param flags CursorAdapter flags
	 */
	public ITAddUPCCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private class ViewHolder {
		LinearLayout mContainer;
		TextView mUPC;
		TextView mItemType;
		TextView mDescription;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// A new holder is made on each bind and not kept as a tag, so the view lookups run
			// every time.
			ViewHolder holder = new ViewHolder();
			holder.mContainer = (LinearLayout) view.findViewById(R.id.llMainContainer); 
			holder.mUPC = (TextView) view.findViewById(R.id.tvUPC);
			holder.mItemType = (TextView) view.findViewById(R.id.tvItemType);
			holder.mDescription = (TextView) view.findViewById(R.id.tvDescription);
			
			// Built from the cursor position CursorAdapter has already selected for this row.
			ItemTypeAddUPC itemUPC = new ItemTypeAddUPC(cursor);
			
			if (itemUPC.getErrorMsg() != null && !itemUPC.getErrorMsg().equals("")) {
				holder.mContainer.setBackgroundResource(R.drawable.list_selector_background_error);
			}
			else {
				// Background 0 clears an error marking left on a recycled row.
				holder.mContainer.setBackgroundResource(0);
			}
			
			// Set values
			holder.mUPC.setText(itemUPC.getUPC());
			holder.mItemType.setText(itemUPC.getItemType());
			holder.mDescription.setText(itemUPC.getItemTypeDesc());
		}
		catch (Exception ex) {
			// The exception is logged and swallowed, so the row may keep the text of its previous
			// item.
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Not attached to the parent here; the list view adds the returned row.
		return mInflater.inflate(R.layout.itaddupc_list_item, parent, false);
	}

}
