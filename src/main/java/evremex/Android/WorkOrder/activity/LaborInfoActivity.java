/*
 * Shows one labor time log of a work order for viewing or editing, or starts a new one, together
 * with the order's technician notes and its completed flag. onCreate builds the screen and starts
 * InitializeLaborTask, which loads the property's labor notes and the last known location in the
 * background and then fills the fields through populateLaborInfo. Setup flags, the order's
 * editability and the list type decide which labels open pickers and which menu items appear.
 * save() validates the entered times, notes and required attachments, then deletes, updates or
 * appends the log and changes the completion status before calling saveWorkOrder() and closing.
 * Progress broadcasts drive the title bar spinner while the screen is in front.
 */
package evremex.Android.WorkOrder.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.workorder.SyncResultMessage;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.data.workorder.WorkOrderInformation;
import evremex.Android.WorkOrder.data.workorder.WorkOrderStatusChange;
import evremex.Android.WorkOrder.fragment.TechNotesFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class LaborInfoActivity extends BaseActivity {
	/**
	 * True only while _receiver is registered by onResume, so onPause unregisters it at most once.
	 */
	private boolean mIsRegistered;
	private LinearLayout _llLabor;
	private ScrollView _svLabor;
	private static final String LOG_TAG = "LaborInfoActivity";
	/**
	 * Set by populateLaborInfo when no WODetailID extra is given; it changes the menu, the delete
	 * path and whether save() appends the log to the list.
	 */
	private boolean bAdd = false;
	private String _woDetailID;
	private EditText etDateIn, etTimeIn, etDateOut, etTimeOut, mTechNotes;
	private Spinner mSpinNotes;
	private TextView mDateInLabel;
	private TextView mTimeInLabel;
	private TextView mDateOutLabel;
	private TextView mTimeOutLabel;
	private TextView mSpinNotesLabel;
	private TextView mTechNotesLabel;
	private CheckBox mComplete;
	private TableRow mDeleteRow;
	private TableRow mCompleteRow;
	private CheckBox mDelete;
	/**
	 * Filled by InitializeLaborTask off the main thread, then read by the spinner adapter and the
	 * notes dialog; it stays null until the task finishes.
	 */
	ArrayList<String> _woLaborNotes;
	/**
	 * The log being edited, or a fresh one from getNewTimeLog in add mode; stays null until
	 * populateLaborInfo runs.
	 */
	private Timelog viewedTimelog = null;
	/**
	 * Last known position from the best enabled fine provider; null without permission or
	 * provider, in which case save() records no location.
	 */
	private Location mLastLocationEntry;
	/**
	 * Device-locale formats; every date and time field is written and parsed through these, so a
	 * picker and a save agree on the text.
	 */
	private DateFormat localDF;
	private DateFormat localTF;
	/**
	 * True between the loading task's pre and post steps, so menu actions are ignored while fields
	 * are still empty.
	 */
	private boolean _isInitializing;
	private WorkOrderTitleBarWidget _woTitleBar;
	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop, separate from
	 * _receiver, which follows onResume and onPause.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(LaborInfoActivity.this);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			int maxWidth = getResources().getDimensionPixelSize(R.dimen.text_max);
			mDateInLabel.setMaxWidth(maxWidth);
			mTimeInLabel.setMaxWidth(maxWidth);
			mDateOutLabel.setMaxWidth(maxWidth);
			mTimeOutLabel.setMaxWidth(maxWidth);
			mSpinNotesLabel.setMaxWidth(maxWidth);
			mTechNotesLabel.setMaxWidth(maxWidth);
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error),e.toString()).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The formats are created before initControls because the pickers and populateLaborInfo
		// parse and format with them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.labor);
		
		if(isReinitGlobal)
			finish();
		
		try {
			localDF = android.text.format.DateFormat.getDateFormat(this);
			localTF = android.text.format.DateFormat.getTimeFormat(this);
			initControls();
		} catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this,getResources().getString(R.string.error),e.getMessage()).show();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		LocalBroadcastManager.getInstance(LaborInfoActivity.this).registerReceiver(
				mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(LaborInfoActivity.this).unregisterReceiver(
				mBroadcastReceiver
		);
		super.onStop();
	}

	/**
	 * Looks up views first, because checkForClockInMode and checkIsEditable work on those
	 * references. checkIsEditable runs second so a partial editability lock overrides any picker
	 * listeners just attached. The loading task starts last.
	 */
	private void initControls() throws Exception {
		mDateInLabel = findViewById(R.id.lblDateIn);
		mTimeInLabel = findViewById(R.id.lblTimeIn);
		mDateOutLabel = findViewById(R.id.lblDateOut);
		mTimeOutLabel = findViewById(R.id.lblTimeOut);
		mSpinNotesLabel = findViewById(R.id.lblSpinNotes);
		mTechNotesLabel = findViewById(R.id.lblTechNotes);

		etDateIn = findViewById(R.id.txtDateIn);
		// The four time fields never take typed input; their text comes only from the pickers,
		// clock out, or the defaults in populateLaborInfo and save.
		etDateIn.setEnabled(false);
		etTimeIn = findViewById(R.id.txtTimeIn);
		etTimeIn.setEnabled(false);
		etDateOut = findViewById(R.id.txtDateOut);
		etDateOut.setEnabled(false);
		etTimeOut = findViewById(R.id.txtTimeOut);
		etTimeOut.setEnabled(false);
		mSpinNotes = findViewById(R.id.spinNotes);
		mTechNotes = findViewById(R.id.txtNotes);

		mCompleteRow = findViewById(R.id.trCompleteRow);
		mComplete = findViewById(R.id.chkComplete);
		mDeleteRow = findViewById(R.id.trDeleteRow);
		mDelete = findViewById(R.id.chkDeleteLogTime);
		_llLabor = findViewById(R.id.llLaborLoading);
		_svLabor = findViewById(R.id.svLabor);

		checkForClockInMode();
		checkIsEditable();

		// With status restriction setup on, the complete row depends on the order's current
		// status; otherwise it depends on a single setup flag.
		if ((Global.WOSetup(this).getUseStatusRestrictionSetup() ?
				Global.WOSetup(this).showCompletedStatus(mWO.getWOStatus()) :
				Global.WOSetup(this).showCompletedStatus()
			)) {
			mCompleteRow.setVisibility(View.VISIBLE);
		} else {
			mCompleteRow.setVisibility(View.GONE);
		}

		// Set title bar options depending on Android version
		if (Build.VERSION.SDK_INT >= 11) {

			// Use native title bar
			View titleBar = findViewById(R.id.woTitleBar);
			titleBar.setVisibility(View.GONE);
			this.setTitle(getResources().getString(R.string.wo_num, mWOCode));

		} else {
			// Use custom title bar
			_woTitleBar = findViewById(R.id.woTitleBar);
			_woTitleBar.setTitle(getResources().getString(R.string.wo_num, mWOCode));
		}

		// Opens the notes dialog seeded with the current text and the property's labor notes;
		// onSave only updates the text field, and nothing is stored until save().
		mTechNotesLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				try {
					// DialogFragment.show() will take care of adding the fragment
					// in this transaction.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					// Create and show the dialog.
					DialogFragment newFragment = TechNotesFragment.newInstance(
							mTechNotes.getText().toString(),
							_woLaborNotes,
							new TechNotesFragment.OnSaveNotesListener() {
								@Override
								public void onSave(String text) {
									mTechNotes.setText(text);
								}
							}
					);
					newFragment.show(ft, "notes_dialog_fragment");

				} catch (Exception e) {
					Log.e(LOG_TAG, getResources().getString(R.string.error), e);
					Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
				}
			}
		});

		new InitializeLaborTask().execute();
	}

	/**
	 * Seeds the picker from the field's date parsed with localDF, or from today when the field is
	 * blank. Text that does not parse throws ParseException, which reaches the caller's alert.
	 */
	private void showDatePicker(final EditText et) throws Exception {
		// DialogFragment.show() will take care of adding the fragment
		// in this transaction.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Calendar calendar = Calendar.getInstance();
		if (!et.getText().toString().trim().equals(""))
			calendar.setTimeInMillis(localDF.parse(et.getText().toString()).getTime());

		Common.DatePickerDialogFragment newFragment =
				Common.DatePickerDialogFragment.newInstance(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)
				);
		newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				Calendar calendar = Calendar.getInstance();
				// clear() drops the time of day, so only year, month and day are in the value that
				// is formatted back.
				calendar.clear();
				calendar.set(year, month, day);
				et.setText(localDF.format(calendar.getTime()));
			}
		});
		newFragment.show(ft, "date_picker");
	}

	/**
	 * Same as showDatePicker but for hour and minute, parsed and formatted with localTF.
	 */
	private void showTimePicker(final EditText et) throws Exception {
		// DialogFragment.show() will take care of adding the fragment
		// in this transaction.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Calendar calendar = Calendar.getInstance();
		if (!et.getText().toString().trim().equals(""))
			calendar.setTimeInMillis(localTF.parse(et.getText().toString()).getTime());

		Common.TimePickerDialogFragment newFragment =
				Common.TimePickerDialogFragment.newInstance(
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE)
				);
		newFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int min) {
				Calendar calendar = Calendar.getInstance();
				// After clear() the date part is the calendar's base date; only the formatted time
				// text is used, so that date does not matter.
				calendar.clear();
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
				et.setText(localTF.format(calendar.getTime()));
			}
		});
		newFragment.show(ft, "time_picker");
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
			this.registerReceiver(this._receiver, intentFilter);
			mIsRegistered = true;

			if (Global.isSyncing) {
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
			}
			else {
				((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
			}
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this,getResources().getString(R.string.error),e.getMessage()).show();
		}
	}
	
	/**
	 * Shows or hides the title bar spinner from the IsSyncing extra ("Yes" shows it), and pops the
	 * invalid login dialog when IsInvalidLogin is true.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
					if (bundle.get("IsSyncing").equals("Yes")) {
						((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).showProgressBar();
					}
					else {
						((WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar)).hideProgressBar();
					}
					boolean isInvalidLogin = bundle.getBoolean("IsInvalidLogin");
					if (isInvalidLogin) {
						Common.getInvalidLoginAlertDialog(LaborInfoActivity.this).show();
					}
				}
			}
		}
	};
	
	@Override
	protected void onPause() {
		if (mIsRegistered) {
			unregisterReceiver(this._receiver);
			mIsRegistered = false;
		}
		
		super.onPause();
	}
	
    @Override
    public void onBackPressed() {
    	    	
    	this.finish();
	    overridePendingTransition (R.anim.no_slide,R.anim.slide_out_bottom);

    	return;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	try {
        	if(mWOType.equals(Global.ListType.Completed.toString())) 
        		return true;
        	
        	if (getWorkOrder().getIsEditable() == Global.EditableType.None) 
        		return true;
        	
        	MenuInflater menuInflater = getMenuInflater();
    		menuInflater.inflate(R.menu.labor_menu, menu);
    		
        	if (Global.WOSetup(this).LaborClockModeEnforced() && getWorkOrder().getIsEditable() == Global.EditableType.Full &&
        	    !bAdd && (viewedTimelog == null || Common.isEmpty(viewedTimelog.getActualFinishDateToDisplay())))
        		return true;	

        	menu.removeItem(R.id.clock_out);
    	}
    	catch (Exception e) {
    		Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();  
    		return false;
    	}
    	
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// Menu actions are skipped while loading, since viewedTimelog and the fields are not yet
    	// set.
    	if (_isInitializing)
			return true;
    	
        switch (item.getItemId()) {
        	case R.id.save:
        		save();
        		break;
        	
        	case R.id.clock_out:
        		endLabor();
        		break;
        }
        
        return true;
    }
    
	/**
	 * Edit mode finds the log by the WODetailID extra; add mode creates a new log and prefills
	 * start with now. Notes and the completed flag are loaded in both modes.
	 */
	private void populateLaborInfo() throws Exception {	
		this.viewedTimelog = null;
		
		if (this.getIntent().getExtras() != null)
			_woDetailID = this.getIntent().getExtras().getString("WODetailID");

		if (!Common.isEmpty(_woDetailID)) {
			for (Timelog tl : this.getWorkOrder().getWorkOrderLabor().getTimelogs()) {
				// A log matches only if it is not deleted, not a pick-up, has at least one start
				// or finish value, and has the requested ID; the first match wins.
				if (!tl.getIsDeleted() && !tl.getIsPickUp() &&
					(!Common.isEmpty(tl.getActualFinishDateToDisplay()) ||
					 !Common.isEmpty(tl.getActualFinishTimeToDisplay()) ||
					 !Common.isEmpty(tl.getActualStartDateToDisplay()) ||
					 !Common.isEmpty(tl.getActualStartTimeToDisplay())
					) &&
					tl.getWODetailId().equals(_woDetailID)) {
					this.viewedTimelog = tl;
					break;
				}
			}

			// No matching log stops loading with an exception, which InitializeLaborTask shows as
			// an error alert.
			if (this.viewedTimelog == null)
				throw new Exception("Timelog not found for ID: " + _woDetailID);

			// Set Date/Time In
			this.etDateIn.setText(this.viewedTimelog.getActualStartDateToDisplay(this.localDF));
			this.etTimeIn.setText(this.viewedTimelog.getActualStartTimeToDisplay(this.localTF));
			
			// Set Date/Time Out
			this.etDateOut.setText(this.viewedTimelog.getActualFinishDateToDisplay(this.localDF));
			this.etTimeOut.setText(this.viewedTimelog.getActualFinishTimeToDisplay(this.localTF));
			
			checkForErrors();
		}
		else {
			this.bAdd = true;
			
			// The new log is not put into the order's list here; save() adds it only after
			// validation passes.
			this.viewedTimelog = this.getWorkOrder().getWorkOrderLabor().getNewTimeLog();
			
			Date now = new Date();
			this.etDateIn.setText(this.localDF.format(now));
			this.etTimeIn.setText(this.localTF.format(now));
		}
		
		// Set Technician Notes
		EditText editText = findViewById(R.id.txtNotes);
		editText.setText(this.getWorkOrder().getWorkOrderInformation().getTechnicianNotesToDisplay());
		
		// Set Complete Checkbox
		CheckBox checkBox = findViewById(R.id.chkComplete);
		checkBox.setChecked(this.getWorkOrder().getIsCompleted());
	}	
	
	/**
	 * Stamps now as date and time out and saves, so all of save's checks apply; for example, a
	 * start later than now makes it fail with the start-before-end message.
	 */
	private void endLabor() {
		Date now = new Date();
		this.etDateOut.setText(this.localDF.format(now));
		this.etTimeOut.setText(this.localTF.format(now));
		
		save();
	}
	
	/**
	 * Reads the fields, validates, then either deletes the log or writes the changes, updates
	 * completion, persists when something changed and closes. Any exception aborts with its
	 * message in an alert and leaves the screen open with nothing written.
	 */
	private void save()
	{
		try {
			// Labor
			String laborDateIn = this.etDateIn.getText().toString().trim();
			String laborTimeIn = this.etTimeIn.getText().toString().trim();
			String laborDateOut = this.etDateOut.getText().toString().trim();
			String laborTimeOut = this.etTimeOut.getText().toString().trim();

			// Technician Notes
			String newNote = mSpinNotes.getSelectedItem() == null ? "" : mSpinNotes.getSelectedItem().toString().trim();
			String technicianNotes = mTechNotes.getText().toString().trim();
			if (!newNote.equals(""))
				technicianNotes += (technicianNotes.equals("") ? "" : ";") + newNote;

			// Validation
			if (laborDateIn.equals("") && !laborTimeIn.equals("") ||
			laborDateOut.equals("") && !laborTimeOut.equals(""))
			throw new Exception(getResources().getString(R.string.time_without_date));

			if (laborDateIn.equals("") && laborDateOut.equals("")) 
				throw new Exception(getResources().getString(R.string.valid_start_end));
			
			if (!Global.WOSetup(this).AllowActualFinishDateTimeOnly())
				if (laborDateIn.equals("") && !laborDateOut.equals("")) 
					throw new Exception(getResources().getString(R.string.start_required));
			
			// Builds today at midnight; only its time part is formatted, giving the localized
			// midnight text used for a date entered without a time.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
			Date startOfDay = calendar.getTime();

			// A date without a time defaults to midnight
			if (!laborDateIn.equals("") && laborTimeIn.equals(""))
				this.etTimeIn.setText(laborTimeIn = this.localTF.format(startOfDay));

			if (!laborDateOut.equals("") && laborTimeOut.equals(""))
				this.etTimeOut.setText(laborTimeOut = this.localTF.format(startOfDay));

			// Validate Start and End labor times
			if (!laborDateIn.equals("") &&
				!laborDateOut.equals("")) {

				// Each moment is the parsed date plus the parsed time of day, both built the same
				// way. Example: in 3/1 at 9:00 and out 3/1 at 8:00 gives a start greater than the
				// end and is rejected; equal values are rejected too.
				long endLng = localDF.parse(laborDateOut).getTime() +
							  localTF.parse(laborTimeOut).getTime();
				long startLng = localDF.parse(laborDateIn).getTime() +
								localTF.parse(laborTimeIn).getTime();
				if (startLng >= endLng)
					throw new Exception(getResources().getString(R.string.start_before_end));
			}

			WorkOrderSetup WOSetup = Global.WOSetup(this);

			// Tech Notes and Labor time are checked only when WO is Completed
			if (mComplete.isChecked() && !mDelete.isChecked()) {
				// Validate TechNotes
				if (WOSetup.TechNotesRequired() &&
					technicianNotes.equals("")) {
					throw new Exception(getResources().getString(R.string.required_technotes));
				}

				// Validate Labor Times
				if (WOSetup.LaborTimeRequired()) {
					// Another active time log missing its start or finish date
					boolean hasIncompleteLog = false;

					// Checks every other active log of the order; one that lacks a start or finish
					// date blocks completion when labor time is required.
					ArrayList<Timelog> timelogs = this.getWorkOrder().getWorkOrderLabor().getTimelogs();
					if (timelogs != null && timelogs.size() > 0) {
						for (Timelog tl : timelogs) {

							// Ignore these time logs, including the one being edited
							if (tl.getIsDeleted() || tl.getIsPickUp() ||
								tl.getWODetailId() == this.viewedTimelog.getWODetailId())
								continue;

							if (tl.getActualStartDateToDisplay().equals("") || tl.getActualFinishDateToDisplay().equals("")) {
								hasIncompleteLog = true;
								break;
							}
						}
					}

					// The current log must also have both dates, so completing with an open log
					// fails here.
					if (laborDateIn.equals("") || laborDateOut.equals("") || hasIncompleteLog)
						throw new Exception(getResources().getString(R.string.required_labor));
				}

				// Only orders with a category are checked. A required image or signature counts as
				// present if any file sits in the NotSynced or Synced folder for this order code,
				// or if the order already has one attached.
				String categoryCode = getWorkOrder().getCategory();
				
				if (!Common.isEmpty(categoryCode)) {
					boolean isImageAttach = false;
					boolean isSignatureAttach = false;
					boolean categoryImageRequired = WOSetup.getCategoryImageRequired(categoryCode);
					boolean categorySignatureRequired = WOSetup.getCategorySignatureRequired(categoryCode);
					
					if (categoryImageRequired) {
						int picCount = 0;
						
						File picFolder = new File(Global.PictureFolderPath(mWOCode, "NotSynced"));
						if (picFolder.exists()) {
							picCount += picFolder.listFiles().length;
						}
						
						picFolder = new File(Global.PictureFolderPath(mWOCode, "Synced"));
						if (picFolder.exists()) {
							picCount += picFolder.listFiles().length;
						}
						
						if(picCount >= 1)
							isImageAttach = true;
						else if(getWorkOrder().getImageAttachments() != null && !getWorkOrder().getImageAttachments().isEmpty())
							isImageAttach = true;
					} else {
						isImageAttach = true;
					}
					
					if (categorySignatureRequired) {
						int sigCount = 0;
						
						File sigFolder = new File(Global.SignatureFolderPath(mWOCode, "NotSynced"));
						if (sigFolder.exists()) {
							sigCount += sigFolder.listFiles().length;
						}
						
						sigFolder = new File(Global.SignatureFolderPath(mWOCode, "Synced"));
						if (sigFolder.exists()) {
							sigCount += sigFolder.listFiles().length;
						}
						
						if (sigCount >= 1)
							isSignatureAttach = true;
						else if (getWorkOrder().getWorkOrderSignature() != null)
							isSignatureAttach = true;
					} else {
						isSignatureAttach = true;
					}
					
					// When both are missing, the combined message is shown instead of the two
					// single ones.
					if (!isSignatureAttach && !isImageAttach)
						throw new Exception(getString(R.string.img_and_sig_required));
					
					if (!isSignatureAttach)
						throw new Exception(getString(R.string.sig_required));
					
					if (!isImageAttach)
						throw new Exception(getString(R.string.img_required));
				}
			}

			// Deleting labor, we don't need to check anything else
			if (mDelete.isChecked()) {
				if (bAdd) {
					// The record wasn't saved yet, so we don't need to delete it.
					finish();
					overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
					return;
				} else {
					// Get Work Order Detail ID
					int woDetailID = Integer.valueOf(_woDetailID).intValue();

					if (woDetailID <= 0) {
						// Not synced yet! Remove from arraylist
						this.getWorkOrder().getWorkOrderLabor().getTimelogs().remove(this.viewedTimelog);
					} else {
						// Already synced, mark as deleted
						if (!this.viewedTimelog.getIsDeleted())
							this.viewedTimelog.setIsDeleted(true);
					}
				}

				saveWorkOrder();
				finish();
				overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
				return;
			}

			// Each field is compared with the log's value formatted the same way, so unchanged
			// text is not written back. A changed start or finish also sets isUpdated.
			boolean isDirty = false;

			// Date/Time Start
			boolean isChangedStart = false;
			if (!laborDateIn.equals(this.viewedTimelog.getActualStartDateToDisplay(this.localDF))) {
				// Set Date
				this.viewedTimelog.setActualStartDateNew(laborDateIn, this.localDF);
				isChangedStart = true;
				isDirty = true;
			}

			if (!laborTimeIn.equals(this.viewedTimelog.getActualStartTimeToDisplay(this.localTF))) {
				// Set Time
				this.viewedTimelog.setActualStartTimeNew(laborTimeIn, this.localTF);
				isChangedStart = true;
				isDirty = true;
			}

			// Date/Time Finish
			boolean isChangedFinish = false;
			if (!laborDateOut.equals(this.viewedTimelog.getActualFinishDateToDisplay(this.localDF))) {
				this.viewedTimelog.setActualFinishDateNew(laborDateOut, this.localDF);
				isChangedFinish = true;
				isDirty = true;
			}

			if (!laborTimeOut.equals(this.viewedTimelog.getActualFinishTimeToDisplay(this.localTF))) {
				this.viewedTimelog.setActualFinishTimeNew(laborTimeOut, this.localTF);
				isChangedFinish = true;
				isDirty = true;
			}


			// One GMT timestamp is shared by the start and finish stamps written in this save.
			String gmtTimeStamp = Common.getGMTDate();

			if (isChangedStart) {
				// Location and its timestamp are attached only when a position was found;
				// isUpdated is set either way.
				if (mLastLocationEntry != null) {
					this.viewedTimelog.setActualStartLocation(new LatLng(mLastLocationEntry.getLatitude(), mLastLocationEntry.getLongitude()));
					this.viewedTimelog.setStartGMTTimestamp(gmtTimeStamp);
				}
				this.viewedTimelog.setIsUpdated(true);
			}

			if (isChangedFinish) {
				if (mLastLocationEntry != null) {
					this.viewedTimelog.setActualFinishLocation(new LatLng(mLastLocationEntry.getLatitude(), mLastLocationEntry.getLongitude()));
					this.viewedTimelog.setFinishGMTTimestamp(gmtTimeStamp);
				}
				this.viewedTimelog.setIsUpdated(true);
			}

			// Work Order Information
			WorkOrderInformation woInfo = this.getWorkOrder().getWorkOrderInformation();

			// Technician Notes
			if (!woInfo.getTechnicianNotesToDisplay().equals(technicianNotes)) {
				isDirty = true;
				woInfo.setTechnicianNotesNew(technicianNotes);
			}

			// Complete Checkbox
			if (mComplete.isChecked() && !this.getWorkOrder().getIsCompleted()) {
				isDirty = true;
				
				this.getWorkOrder().setIsCompleted(true);
				CharSequence cs = android.text.format.DateFormat.format("MM/dd/yyyy h:mm aa", new Date());
				this.getWorkOrder().setCompletedDate(cs.toString());
				
				woInfo.setStatusNew("Work Completed");
				woInfo.setReasonNew("");
				woInfo.setGMTStatus(Common.getGMTDate());
				if (WOSetup.getUseStatusRestrictionSetup() || WOSetup.getEnableMobileWOStatusChangeTracking())
					this.getWorkOrder().getStatusChanges().add(new WorkOrderStatusChange("Work Completed", "", Common.getGMTDate()));
				
			} else if (!mComplete.isChecked() && this.getWorkOrder().getIsCompleted()) {
				isDirty = true;
				
				this.getWorkOrder().setIsCompleted(false);
				this.getWorkOrder().setCompletedDate("");
				woInfo.setStatusNew(woInfo.getStatusOrig());
				woInfo.setGMTStatus("");
				woInfo.setReasonNew(woInfo.getReasonOrig());
			}
			
			// A true result from setStatusToScheduledOnPickUp marks the order dirty so that change
			// is saved as well.
			if (WOSetup.getUseStatusRestrictionSetup() || WOSetup.getEnableMobileWOStatusChangeTracking())
				if (this.getWorkOrder().setStatusToScheduledOnPickUp())
					isDirty = true;
			
			// Appending only here means a cancelled or failed add never leaves a partial log in
			// the list.
			if (bAdd)
				this.getWorkOrder().getWorkOrderLabor().getTimelogs().add(this.viewedTimelog);
			
			// Save work order
			if (isDirty || isChangedStart || isChangedFinish) {
				saveWorkOrder();
			}

			finish();
			overridePendingTransition (R.anim.no_slide,R.anim.slide_out_bottom);
			
		} catch (Exception e) {
			Common.getSimpleAlertDialog(this,getResources().getString(R.string.error),e.getMessage()).show();
		}
	}

	/**
	 * With clock mode enforced, the labels keep their default text and color and are not
	 * clickable, so times come only from the start default and clock out. Otherwise one listener
	 * maps each label's view ID to the matching picker and field.
	 */
	private void checkForClockInMode() throws Exception {
		if (Global.WOSetup(this).LaborClockModeEnforced()) {
			TextView dateIn = findViewById(R.id.lblDateIn);
			dateIn.setClickable(false);
			dateIn.setText(getResources().getString(R.string.DateIn));
			dateIn.setTextColor(getResources().getColor(R.color.defaulttextcolor));

			TextView timeIn = findViewById(R.id.lblTimeIn);
			timeIn.setClickable(false);
			timeIn.setText(getResources().getString(R.string.TimeIn));
			timeIn.setTextColor(getResources().getColor(R.color.defaulttextcolor));

			TextView dateOut =  findViewById(R.id.lblDateOut);
			dateOut.setClickable(false);
			dateOut.setText(getResources().getString(R.string.DateOut));
			dateOut.setTextColor(getResources().getColor(R.color.defaulttextcolor));

			TextView timeOut = findViewById(R.id.lblTimeOut);
			timeOut.setClickable(false);
			timeOut.setText(getResources().getString(R.string.TimeOut));
			timeOut.setTextColor(getResources().getColor(R.color.defaulttextcolor));
		}
		else {
			View.OnClickListener btnClickEvent = view -> {
				try {
					switch (view.getId()) {
						case R.id.lblDateIn:
							showDatePicker(etDateIn);
							break;
						case R.id.lblTimeIn:
							showTimePicker(etTimeIn);
							break;
						case R.id.lblDateOut:
							showDatePicker(etDateOut);
							break;
						case R.id.lblTimeOut:
							showTimePicker(etTimeOut);
							break;
					}
				} catch (Exception e) {
					Common.getSimpleAlertDialog(LaborInfoActivity.this,getResources().getString(R.string.error),e.getMessage()).show();
				}
			};

			findViewById(R.id.lblDateIn).setOnClickListener(btnClickEvent);
			findViewById(R.id.lblTimeIn).setOnClickListener(btnClickEvent);
			findViewById(R.id.lblDateOut).setOnClickListener(btnClickEvent);
			findViewById(R.id.lblTimeOut).setOnClickListener(btnClickEvent);
		}
	}
	
	/**
	 * Partial editability locks the time labels the same way as clock mode and hides the delete
	 * row; no editability makes the whole form read-only. A null order leaves everything as is.
	 */
	private void checkIsEditable() {
		WorkOrder wo = this.getWorkOrder();
		
		if (wo != null) {
			if (wo.getIsEditable() == Global.EditableType.Partial) {
				this.mDateInLabel.setClickable(false);
				this.mDateInLabel.setText(getResources().getString(R.string.DateIn));
				this.mDateInLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));

				mTimeInLabel.setClickable(false);
				mTimeInLabel.setText(getResources().getString(R.string.TimeIn));
				mTimeInLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));

				mDateOutLabel.setClickable(false);
				mDateOutLabel.setText(getResources().getString(R.string.DateOut));
				mDateOutLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));

				mTimeOutLabel.setClickable(false);
				mTimeOutLabel.setText(getResources().getString(R.string.TimeOut));
				mTimeOutLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));
				
				this.mDeleteRow.setVisibility(View.GONE);
			} else if (wo.getIsEditable() == Global.EditableType.None) {
				makeReadOnly();
			}
		}
	}

	/**
	 * The adapter starts empty and is filled from _woLaborNotes, so this has to run after the
	 * loading task has set them.
	 */
	private void initDropDownLists() {
		Spinner notes = findViewById(R.id.spinNotes);
		ArrayAdapter<String> notesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		notesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		notes.setAdapter(notesAdapter);
		
		// Add the property's labor notes
		if (_woLaborNotes != null) {
			for (int i = 0; i< _woLaborNotes.size(); i++) {
				notesAdapter.add(_woLaborNotes.get(i));
			}
		}
	}
	
	/**
	 * Gathers the log's labor sync errors into the error label. A notes sync error colors the
	 * notes field as saved when its IsEdited value is "yes" (any case), and as an error otherwise.
	 */
	private void checkForErrors() {
		StringBuilder errorMsgs = new StringBuilder();
		
		for(SyncResultMessage srm : this.viewedTimelog.getSyncResultMessages()) {
			if(srm.getNodeName().equals("WorkOrderLaborErr")) {
				errorMsgs.append("Labor: " + srm.getNodeValue() + "\n");
			}
		}
		
		for(SyncResultMessage srm : this.getWorkOrder().getWorkOrderInformation().getSyncResultMessages()) {
			if(srm.getNodeName().equals("TechnicianNotesErr")) {
				if(srm.getIsEdited() != null && srm.getIsEdited().equalsIgnoreCase("yes"))
					((EditText)this.findViewById(R.id.txtNotes)).setBackgroundResource(R.drawable.edit_text_saved);
				else ((EditText)this.findViewById(R.id.txtNotes)).setBackgroundResource(R.drawable.edit_text_error);
			}
		}
		
		if(errorMsgs.length() > 0) {
			((TextView)findViewById(R.id.lblLogErrorMessage)).setText(errorMsgs.toString());
		}
	}
	
	/**
	 * Disables the time fields, the notes, the spinner and both checkboxes, and resets the labels
	 * so no picker or dialog opens.
	 */
	private void makeReadOnly() {
		this.etDateIn.setEnabled(false);
		this.etDateIn.setFocusable(false);
		TextView tv = findViewById(R.id.lblDateIn);
		tv.setClickable(false);
		tv.setFocusable(false);
		tv.setText(R.string.DateIn);
		tv.setTextColor(0xFF353434);
		
		this.etTimeIn.setEnabled(false);
		this.etTimeIn.setFocusable(false);
		tv = findViewById(R.id.lblTimeIn);
		tv.setClickable(false);
		tv.setFocusable(false);
		tv.setTextColor(0xFF353434);
		tv.setText(R.string.TimeIn);
		
		this.etDateOut.setEnabled(false);
		this.etDateOut.setFocusable(false);
		tv = findViewById(R.id.lblDateOut);
		tv.setClickable(false);
		tv.setFocusable(false);
		tv.setText(R.string.DateOut);
		tv.setTextColor(0xFF353434);
		
		this.etTimeOut.setEnabled(false);
		this.etTimeOut.setFocusable(false);
		tv = findViewById(R.id.lblTimeOut);
		tv.setClickable(false);
		tv.setFocusable(false);
		tv.setTextColor(0xFF353434);
		tv.setText(R.string.TimeOut);
		
		mTechNotesLabel.setClickable(false);
		mTechNotesLabel.setFocusable(false);
		((EditText)findViewById(R.id.txtNotes)).setEnabled(false);
		((EditText)findViewById(R.id.txtNotes)).setFocusable(false);
		((Spinner)findViewById(R.id.spinNotes)).setEnabled(false);
		((Spinner)findViewById(R.id.spinNotes)).setFocusable(false);

		((CheckBox)findViewById(R.id.chkDeleteLogTime)).setClickable(false);
		((CheckBox)findViewById(R.id.chkDeleteLogTime)).setFocusable(false);
		
		((CheckBox)findViewById(R.id.chkComplete)).setClickable(false);
		((CheckBox)findViewById(R.id.chkComplete)).setFocusable(false);
	}
	
	/**
	 * Loads labor notes and location in the background with the form hidden behind the loading
	 * view. The result is an error message, where an empty string means success, and onPostExecute
	 * then fills the form on the main thread.
	 */
	private class InitializeLaborTask extends AsyncTask<Void, String, String> {
		
		@Override
		protected void onPreExecute() {
			_svLabor.setVisibility(View.GONE);
			_llLabor.setVisibility(View.VISIBLE);
			_isInitializing = true;			
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String message = "";
			
			try {
				// If the order is not found, notes are looked up for an empty property code.
				WorkOrder wo = Global.getWorkOrderByCode(mWOCode);
				String propertyCode = "";
				
				if (wo != null)
					propertyCode = wo.getPropertyCode();
				
				_woLaborNotes = Global.WOSetup(LaborInfoActivity.this).getNotesByProperty(propertyCode);
				
				// Location is read only with permission, from the best enabled provider asking for
				// fine accuracy; if no provider qualifies, mLastLocationEntry stays null.
				if(Common.hasLocationPermission(LaborInfoActivity.this)) {
					LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					String bestProvider = locationManager.getBestProvider(criteria, true);
					if(bestProvider != null) 
						mLastLocationEntry = locationManager.getLastKnownLocation(bestProvider);
				}
				
			} catch (Exception e) {
				message = e.getMessage();
			}
			
			return message;
		}
		
		@Override
	    protected void onPostExecute (String message) {
			_llLabor.setVisibility(View.GONE);
			_svLabor.setVisibility(View.VISIBLE);
			_isInitializing = false;
		
			try {
				// On error the form is shown but not filled, and viewedTimelog stays null.
				if (!message.equals("")) {
					Common.getSimpleAlertDialog(LaborInfoActivity.this,getResources().getString(R.string.error),message).show();
					return;
				} else {
					initDropDownLists();
					populateLaborInfo();
					
					// The completed list forces read-only. On older SDKs the custom title bar
					// button is wired to save().
					if (mWOType.equals(Global.ListType.Completed.toString())) {
						makeReadOnly();
					} else if (Build.VERSION.SDK_INT < 11) {
						_woTitleBar.showButton();
						_woTitleBar.setButtonOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								save();
							}
						});
					}
					// Rebuilds the menu now that bAdd and viewedTimelog are known, so the
					// clock-out rule in onCreateOptionsMenu sees the loaded log.
					ActivityCompat.invalidateOptionsMenu(LaborInfoActivity.this);
				}
			} catch (Exception e) {
				Common.getSimpleAlertDialog(LaborInfoActivity.this,getResources().getString(R.string.error),e.toString()).show();
			}
		}
	}
}
