/*
 * Shows a searchable single-choice list dialog over an adapter the caller supplies. The caller
 * must call setAdapter, and optionally setOnSelectItemListener, before the dialog is created.
 * Typing in the search box filters the adapter and rewrites the title with the shown and total
 * counts. Tapping a row marks it, passes the item to the listener and closes the dialog.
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.PhysicalInventoryLookupAdapter;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.utility.Common;

public class PhysicalInventoryLookupDialogFragment extends DialogFragment {

    public static final String TAG = "evremex.Android.WorkOrder.fragment.PhysicalInventoryLookupDialogFragment";
    private PhysicalInventoryLookupAdapter mAdapter;
    private OnSelectItemListener mOnSelectItemListener;

    public PhysicalInventoryLookupDialogFragment() {
    }

    public void setAdapter(PhysicalInventoryLookupAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    public void setOnSelectItemListener(OnSelectItemListener mOnSelectItemListener) {
        this.mOnSelectItemListener = mOnSelectItemListener;
    }

    /**
     * The title is stored as a string resource id, and onCreateDialog formats it with two
     * integers: the shown count and the total count.
     */
    public static PhysicalInventoryLookupDialogFragment newInstance(int title) {
        PhysicalInventoryLookupDialogFragment frag = new PhysicalInventoryLookupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();

        try {
            //get root view for the dialog
            LayoutInflater inflate = (LayoutInflater) getActivity().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflate.inflate(R.layout.lookuplist, null);

            //sets up the list and hides the clear button
            ListView lv = layout.findViewById(R.id.lvlookup);

            // With no adapter, the throw jumps to the catch block, which shows an error alert and
            // returns the dialog without a layout.
            if (mAdapter != null) {
                lv.setAdapter(mAdapter);
            } else
                throw new Exception("No Lookup List to load.");

            layout.findViewById(R.id.clearBtn).setVisibility(View.GONE);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Selection is reset before the tapped position is toggled. The item goes to
                    // the listener only if one is set, and the dialog closes either way.
                    mAdapter.clearItems();
                    mAdapter.toggleItem(position);
                    if (mOnSelectItemListener != null)
                        mOnSelectItemListener.selectItem(mAdapter.getItem(position));
                    ad.dismiss();
                }
            });

            Bundle args = getArguments();
            final int title = args.getInt("title");

            //sets the title
            final TextView tvTitle = layout.findViewById(R.id.tvLookupTitle);


            final EditText etSearch = layout.findViewById(R.id.txtLookupSearch);
            etSearch.setText("");
            // The count is captured once, before any filtering, so it stays the unfiltered total
            // for every later title update.
            final int itemCount = mAdapter.getCount();

            // For example, 12 items give a title formatted with 12 and 12. After filtering down to
            // 3 rows, the same format gets 3 and 12.
            tvTitle.setText(getResources().getString(title, itemCount, itemCount));


            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filtering runs asynchronously, so the title is refreshed in the completion
                    // callback, once the adapter count reflects the filtered rows.
                    mAdapter.getFilter().filter(s, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int i) {
                            tvTitle.setText(getResources().getString(title, mAdapter.getCount(), itemCount));
                        }
                    });

                }
            });

            ad.setCanceledOnTouchOutside(true);
            ad.setView(layout);
        } catch (Exception ex) {
            // Errors are reported in a separate alert, and the dialog returned below has no
            // content view.
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
        }

        return ad;
    }

    public interface OnSelectItemListener {
        void selectItem(PhysicalInventoryLookup item);
    }

}
