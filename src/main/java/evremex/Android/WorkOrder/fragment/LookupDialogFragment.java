/*
 * Presents a searchable list from a LookupAdapter supplied by the caller and reports the user's
 * choice through one of two listener interfaces. The caller creates the fragment with either a
 * title resource id or a title string. Before the dialog is built, it must set the adapter, the
 * select mode, whether clearing is allowed, and the matching listener. In single mode a tap
 * reports one item and closes the dialog. In multi mode each tap toggles a row and reports every
 * checked entry while the dialog stays open. Typing in the search box filters the adapter and
 * refreshes the title with the filtered count.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.utility.Common;

public class LookupDialogFragment extends DialogFragment {

	public static final String TAG = "evremex.Android.WorkOrder.fragment.LookupDialogFragment";

	public static interface OnSelectItemListener {
		void selectItem(BaseLookupItem item);
	}

	public static interface OnMultiSelectItemsListener {
		void selectItems(ArrayList<String> items);
	}

	/**
	 * This flag is read when the dialog is built, to choose what the clear button does, and again
	 * on every row tap.
	 */
	private boolean mIsMulti = false;
	private boolean mAllowClear = false;
	private OnSelectItemListener mOnSelectItemListener;
	private OnMultiSelectItemsListener mOnMultiSelectItemsListener;
	private LookupAdapter<? extends BaseLookupItem> mAdapter;

	public void setAdapter(LookupAdapter<? extends BaseLookupItem> adapter) {
		mAdapter = adapter;
	}

	public void setIsMultiSelect(boolean isMulti) {
		mIsMulti = isMulti;
	}

	public void setAllowClear(boolean allowClear) {
		mAllowClear = allowClear;
	}

	public void setOnSelectItemListener(OnSelectItemListener listener) {
		mOnSelectItemListener = listener;
	}

	public void setOnMultiSelectItemsListener(OnMultiSelectItemsListener listener) {
		mOnMultiSelectItemsListener = listener;
	}

	/**
	 * Only the "title" key is set, so the title string is null; onCreateDialog tells the two cases
	 * apart by the -1 default of the int lookup.
	 */
	public static LookupDialogFragment newInstance(int titleResId) {
		final LookupDialogFragment fragment = new LookupDialogFragment();
		final Bundle args = new Bundle();
		args.putInt("title", titleResId);
		fragment.setArguments(args);
		return fragment;
	}

	public static LookupDialogFragment newInstance(String titleString) {
		final LookupDialogFragment fragment = new LookupDialogFragment();
		final Bundle args = new Bundle();
		args.putString("titleString", titleString);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		try {
			final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View lookuplist = inflater.inflate(R.layout.lookuplist, null);
			final ListView lv = (ListView)lookuplist.findViewById(R.id.lvlookup);
			// Without an adapter the exception skips the rest of the setup and an error alert is
			// shown. The empty AlertDialog is still returned.
			if (mAdapter != null) {
				lv.setAdapter(mAdapter);}
			else {
				throw new Exception("No Lookup List to load.");}
			final Button clearBtn = (Button)lookuplist.findViewById(R.id.clearBtn);
			if ( mIsMulti ) {
				lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				// In multi mode the clear button unchecks every row and reports an empty list,
				// leaving the dialog open for new choices.
				clearBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAdapter.clearItems();
						if ( mOnMultiSelectItemsListener != null ) {
							mOnMultiSelectItemsListener.selectItems(new ArrayList<String>());
						}
					}
				});
				clearBtn.setVisibility(View.VISIBLE);
			} else if (mAllowClear) {
				clearBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A null item reports a cleared selection. The dialog is dismissed only
						// when a listener is set, so with no listener the button does nothing.
						if ( mOnSelectItemListener != null) {		
							mOnSelectItemListener.selectItem(null);
							ad.dismiss();
						}
					}
				});
				clearBtn.setVisibility(View.VISIBLE);				
			} else {
				clearBtn.setVisibility(View.GONE);				
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if ( mIsMulti ) {
						mAdapter.toggleItem(position);
						final ArrayList<String> items = mAdapter.getCheckedItems();
						if ( mOnMultiSelectItemsListener != null) {		
							mOnMultiSelectItemsListener.selectItems(items);
						}
					} else {
						// Clearing before toggling keeps at most one row checked in single mode.
						mAdapter.clearItems();
						mAdapter.toggleItem(position);

						if ( mOnSelectItemListener != null) {		
							mOnSelectItemListener.selectItem(mAdapter.getItem(position));
						}

						ad.dismiss();
					}
				}
			});

			final Bundle args = getArguments();
			// -1 marks the string-titled case, because newInstance(String) never sets this key.
			final int titleId = args.getInt("title", -1);
			final String titleString = args.getString("titleString");

			final TextView title = (TextView)lookuplist.findViewById(R.id.tvLookupTitle);
			final EditText txtLookupSearch = (EditText)lookuplist.findViewById(R.id.txtLookupSearch);
      		// The search box starts empty, so the first filter pass runs only once the user types.
      		txtLookupSearch.setText("");
			// The total is taken before any filtering and then kept fixed. The title therefore
			// pairs each filtered count with this original total; for example, 3 matches out of 40
			// rows passes count 3 and itemCount 40.
			final int itemCount = mAdapter.getCount();
 			if (titleId != -1) {
 				// The title resource receives itemCount as both format arguments. After each filter
 				// pass the first argument becomes the filtered count.
 				title.setText(getResources().getString(titleId, itemCount, itemCount));}
 			else {
 				title.setText(titleString);}
			txtLookupSearch.addTextChangedListener(new TextWatcher() {    
				public void onTextChanged(CharSequence s, int start, int before,  int count)    {
					// Filtering runs asynchronously, so the title is updated in the completion
					// callback, using the number of rows that passed the filter.
					mAdapter.getFilter().filter(s, new Filter.FilterListener() {
						@Override
						public void onFilterComplete(int count) {
							if (titleId != -1) {
				 				title.setText(getResources().getString(titleId, count, itemCount));}
				 			else {
				 				title.setText(titleString);}
						}
					});
				}    

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,        int arg2, int arg3) {
				}    

				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
			ad.setCanceledOnTouchOutside(true);
			ad.setView(lookuplist);
		} catch ( final Exception e ) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();			
		}
		return ad;
	}

}
