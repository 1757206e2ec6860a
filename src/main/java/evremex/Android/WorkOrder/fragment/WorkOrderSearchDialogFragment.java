/*
 * Lists work-order items in a dialog, with an optional search box and an optional header made of
 * an icon and an address, and reports the tapped item to a listener. Callers set everything
 * through setters between newInstance and show: setWorkOrderList builds the adapter, and the other
 * setters choose filter, header and listener. That state lives only in fields, not in arguments or
 * saved state, so a recreated instance has no adapter and closes itself in onCreate.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter.WorkOrderListItem;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.WorkOrderListComparator;

public class WorkOrderSearchDialogFragment extends DialogFragment {
    /**
     * Called with the adapter's item at the tapped position, after the dialog has been dismissed.
     */
    public interface OnSelectItemListener {
        void selectItem(WorkOrderListItem item);
    }

    public static final String TAG = "wo_search_dialog";
    private WorkOrderListAdapter mAdapter;
    /**
     * By default the search box shows and the header stays hidden until setAddressHeader is
     * called.
     */
    private boolean mShowSearchFilter = true;
    private boolean mShowAddressHeader = false;
    private OnSelectItemListener mOnSelectItemListener;
    private Bitmap mIcon = null;
    private String mAddressHdr = null;

    public void setOnSelectItemListener(OnSelectItemListener onSelectItemListener) {
        this.mOnSelectItemListener = onSelectItemListener;
    }

    public static WorkOrderSearchDialogFragment newInstance() {
        return new WorkOrderSearchDialogFragment();
    }

    public void setSearchFilterVisible(boolean visible) {
        this.mShowSearchFilter = visible;
    }

    /**
     * The header appears only if the header text is non-null; a null icon leaves the layout's own
     * image in place.
     */
    public void setAddressHeader(Bitmap icon, String header) {
        this.mShowAddressHeader = true;
        this.mIcon = icon;
        this.mAddressHdr = header;
    }

    public void setAddressHeader(String header) {
        setAddressHeader(null, header);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated with its activity, the dialog has lost its list and listener, so it closes
        // instead of showing an error and an empty dialog.
        if (mAdapter == null && savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The adapter's timers are cancelled when the fragment is destroyed.
        if (mAdapter != null)
            mAdapter.cancelTimers();
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An AlertDialog is always returned; with no adapter the thrown exception skips all view
        // setup, an error alert is shown and the bare dialog is still returned.
        final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();

        try {
            // inflate lookuplist.xml
            LayoutInflater adbInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View eulaLayout = adbInflater.inflate(R.layout.lookuplist, null);

            ListView listview = (ListView) eulaLayout.findViewById(R.id.lvlookup);

            if (mAdapter != null)
                listview.setAdapter(mAdapter);
            else
                throw new Exception("No Work Order List to load.");

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Dismissed before the listener runs, so a listener that starts another screen
                    // leaves no dialog open.
                    ad.dismiss();

                    if (mOnSelectItemListener != null)
                        mOnSelectItemListener.selectItem(mAdapter.getItem(position));
                }
            });

            eulaLayout.findViewById(R.id.clearBtn).setVisibility(View.GONE);
            eulaLayout.findViewById(R.id.tvLookupTitle).setVisibility(View.GONE);

            // SearchFilter
            if (mShowSearchFilter) {
                eulaLayout.findViewById(R.id.lookupFilter).setVisibility(View.VISIBLE);
                EditText search = (EditText) eulaLayout.findViewById(R.id.txtLookupSearch);
                search.setText("");
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each text change refilters the adapter with the full current text; the
                        // completion callback does nothing.
                        mAdapter.getFilter().filter(s, new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {

                            }});
                    }});
                search.requestFocus();
            } else
                eulaLayout.findViewById(R.id.lookupFilter).setVisibility(View.GONE);

            if (mShowAddressHeader && mAddressHdr != null) {
                eulaLayout.findViewById(R.id.ll_address_title).setVisibility(View.VISIBLE);
                if (mIcon != null)
                    ((ImageView)eulaLayout.findViewById(R.id.iv_marker)).setImageBitmap(mIcon);
                ((TextView)eulaLayout.findViewById(R.id.tv_address_hdr)).setText(mAddressHdr);
            } else
                eulaLayout.findViewById(R.id.ll_address_title).setVisibility(View.GONE);

            // Touching outside the dialog closes it without notifying the listener.
            ad.setCanceledOnTouchOutside(true);
            ad.setView(eulaLayout);
        } catch (Exception e) {
            Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), e.getMessage()).show();
        }

        return ad;
    }

    /**
     * Copies the list, sorts the copy by code ascending, builds the adapter and starts one filter
     * pass with empty text.
     */
    public void setWorkOrderList(Context context, ArrayList<WorkOrderListItem> list) {
        list = cloneList(list);
        // sort list
        Collections.sort(list, new WorkOrderListComparator(Global.SortBy.CODE, Global.SortByOrder.Ascend));
        mAdapter = new WorkOrderListAdapter(context, list, true);
        mAdapter.getFilter().filter("");
    }

    private ArrayList<WorkOrderListItem> cloneList(ArrayList<WorkOrderListItem> list) {
        // Shallow copy: sorting reorders only this list, while the items themselves stay shared
        // with the caller.
        ArrayList<WorkOrderListItem> items = new ArrayList<WorkOrderListItem>(list.size());
        Iterator<WorkOrderListItem> iter = list.iterator();

        while (iter.hasNext())
            items.add(iter.next());

        return items;
    }
}
