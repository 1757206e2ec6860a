/*
 * Offers a one-tap choice of work-order sort order as an AlertDialog built from a lookup layout
 * with its search box and clear button hidden. The labels come from a string array, and the
 * due-date label is dropped when the stored web service major version is below 5. newInstance
 * stores a title string resource id in the arguments. A tap hands the chosen label to the listener
 * set through setOnSelectItemListener and closes the dialog.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;

public class SortSelectDialogFragment extends DialogFragment {	
		
	public interface OnSelectItemListener {
		public void selectItem(String item);		
	}
	
	ArrayAdapter<String> mAdapter = null; 
	WebserviceVersion mWSVersion = null;
	private OnSelectItemListener mOnSelectItemListener = null;
	public static final String TAG = "evremex.Android.WorkOrder.fragment.SortSelectDialogFragment";
	
	public void setOnSelectItemListener(OnSelectItemListener listener) {
		mOnSelectItemListener = listener;
	}
	
	public SortSelectDialogFragment() {
    }
	
	/**
	 * title is a string resource id, not text; onCreateDialog resolves it with getString.
	 */
	public static SortSelectDialogFragment newInstance(int title) {
		SortSelectDialogFragment dialog = new SortSelectDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        dialog.setArguments(args);
        return dialog;
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		
		try {
			LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.lookuplist, null);
			
			/*
			 * Web service versions below 5 do not offer the due date sort option
			 */			
			String wsVersion = new SecurePreferences(getActivity()).getString("WebserviceVersion", ""); //$NON-NLS-1$
			mWSVersion = new WebserviceVersion(wsVersion);			
			String[] sortType = getResources().getStringArray(R.array.search_wo_sort_by);
			if (mWSVersion.getMajor() < 5) {
				// Arrays.asList is fixed-size, so the labels are copied into an ArrayList before
				// removal; remove(Object) drops the first entry equal to the due-date label and
				// leaves the list unchanged if there is none.
				List<String> list = new ArrayList<String>(Arrays.asList(sortType));  
				list.remove(getString(R.string.sort_by_due_date));
				sortType = list.toArray(new String[0]);
			}			
					
			mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.lookup_item_simple, sortType);
			ListView listView = (ListView)view.findViewById(R.id.lvlookup);			
			
			if(mAdapter != null)
				listView.setAdapter(mAdapter);
			else
				throw new Exception("No Sort List to load."); //$NON-NLS-1$
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// The listener receives the label text, not the position. A dialog recreated
					// with its activity has no listener, so a tap only closes it.
					if (mOnSelectItemListener != null)
						mOnSelectItemListener.selectItem(mAdapter.getItem(position));
					ad.dismiss();
				}
			});
			
			listView.setTextFilterEnabled(false);
			
			view.findViewById(R.id.clearBtn).setVisibility(View.GONE);
			view.findViewById(R.id.lookupFilter).setVisibility(View.GONE);
			
			// Arguments exist only when built through newInstance; with the bare constructor this
			// throws, and the catch reports it.
			int title = getArguments().getInt("title");
			TextView tv = (TextView)view.findViewById(R.id.tvLookupTitle);
			EditText et = (EditText)view.findViewById(R.id.txtLookupSearch);
			et.setText(""); //$NON-NLS-1$
			tv.setText(getResources().getString(title));
					
			// A tap outside the dialog closes it without calling the listener.
			ad.setCanceledOnTouchOutside(true);
			ad.setView(view);
						
		} catch (Exception e) {
			// On any setup error an error alert is shown, yet the partly built dialog is still
			// returned.
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
		
		return ad;
	}
}
