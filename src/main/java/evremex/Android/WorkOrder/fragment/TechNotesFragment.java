/*
 * Dialog for adding to a work order's technician notes. The existing text is shown read-only and
 * scrollable, and a new entry is typed below, optionally filled from a list of predefined phrases.
 * On Append it builds the full new notes text with a stamped header and hands it to the
 * OnSaveNotesListener; the dialog itself stores nothing. Notes and phrases travel in the
 * arguments, but the listener is set only by newInstance, so a dialog recreated by the system
 * saves nothing.
 */
package evremex.Android.WorkOrder.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Date;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.utility.Common;

public class TechNotesFragment extends DialogFragment {
	
	private static final String LOG_TAG = "evremex.Android.WorkOrder.fragment.TechNotesFragment";
	
	private OnSaveNotesListener mSaveListener = null;
	public interface OnSaveNotesListener {
		public void onSave(String notes);		
	}
	
	public void setOnSaveClickListener(OnSaveNotesListener listener) {
		mSaveListener = listener;
	}
		
	public static final String TAG = "notes_dialog_fragment";
	
	public TechNotesFragment() {
    }
	
	/**
	 * notes may be null or empty, which leaves the main text blank; a null preDefined hides the
	 * phrases button.
	 */
	public static TechNotesFragment newInstance(String notes, ArrayList<String> preDefined, OnSaveNotesListener listener) {
		TechNotesFragment dialog = new TechNotesFragment();
        Bundle args = new Bundle();
        args.putString("notes", notes);
        args.putStringArrayList("predefined", preDefined);
        dialog.setArguments(args);
        dialog.setOnSaveClickListener(listener);
        return dialog;
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		
		try {
			LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.notes_editor, null);
			
			final TextView txtTechNotes = (TextView) dialogView.findViewById(R.id.txt_main);
			txtTechNotes.setMovementMethod(new ScrollingMovementMethod());
			final EditText txtPersonal = (EditText) dialogView.findViewById(R.id.et_append);
			final Button preDefinedNotes = (Button) dialogView.findViewById(R.id.btn_predefined);
			final Button btnAppend = (Button) dialogView.findViewById(R.id.btn_append);
			final Button btnCancelAppend = (Button) dialogView.findViewById(R.id.btn_cancel_append);
			
			Bundle args = getArguments();
			if (args != null) {
				if (! Common.isEmpty(args.getString("notes"))) {
					txtTechNotes.setText(args.getString("notes"));
				}
			}
			
			btnAppend.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					String technameFull = Global.Username();
					
					String main_notes = txtTechNotes.getText().toString().trim();
					String append_notes = txtPersonal.getText().toString().trim();					
					
					// An empty or whitespace-only entry cancels the dialog without calling the
					// listener.
					if (Common.isEmpty(append_notes)) {
						ad.cancel();
						return;
					}
					
					Date date = new Date();										
					StringBuilder formatted = new StringBuilder();
					
					// Result layout: existing notes, a blank line, then "[user date time]" on its
					// own line, followed by the entry. With no existing notes the stamp starts the
					// text, and date and time follow the device's locale format settings.
					if (! Common.isEmpty(main_notes)) {
						formatted.append(main_notes).append("\n\n"); //$NON-NLS-1$
					}
					formatted.append("[").append(technameFull).append(" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							 .append(DateFormat.getDateFormat(getActivity()).format(date)).append(" ") //$NON-NLS-1$
							 .append(DateFormat.getTimeFormat(getActivity()).format(date)).append("]") //$NON-NLS-1$
							 .append("\n").append(append_notes); //$NON-NLS-1$
					
					// The dialog is dismissed before onSave runs.
					ad.dismiss();
					if (mSaveListener != null)
						mSaveListener.onSave(formatted.toString());
				}
			});
			
			btnCancelAppend.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					ad.cancel();
				}
			});
			
			// Arguments are null only with the bare constructor; then no phrases are offered.
			final ArrayList<String> preDefined = args != null ? args.getStringArrayList("predefined") : null;
			
			if (preDefined != null) {					
				ArrayAdapter<String> predefinedAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
				predefinedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
				for (int i=0; i < preDefined .size(); i++) {
					predefinedAdapter.add(preDefined.get(i));
				}
				
				// The phrase picker is a separate list dialog whose rows follow preDefined's
				// order, so arg1 indexes it directly. A chosen phrase is appended to the entry as
				// is, with no space or line break added.
				final AlertDialog.Builder notesDialog = new AlertDialog.Builder(getActivity())
																	   .setAdapter(predefinedAdapter, new DialogInterface.OnClickListener() {														
																			public void onClick(DialogInterface arg0, int arg1) {
																				String selected = preDefined.get(arg1);
																				if (! Common.isEmpty(selected)){
																					txtPersonal.setText(txtPersonal.getText().toString()+selected);
																				}
																			}
																		});
				
				preDefinedNotes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						notesDialog.show();
					}
				});
			} else {
				preDefinedNotes.setVisibility(View.GONE);
			}
			
			// A tap outside does not close this dialog, so a typed entry is not lost that way;
			// Cancel closes it.
			ad.setCanceledOnTouchOutside(false);
			ad.setView(dialogView);
		} catch (Exception e) {
			// Setup errors are logged and shown, and the dialog is returned regardless.
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}		
		return ad;
	}
}
