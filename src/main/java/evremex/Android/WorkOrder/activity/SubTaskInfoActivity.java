/*
 * Shows one subtask of the current work order and lets the user change its status and technician
 * notes. onCreate finds the subtask by the "SubTaskID" extra through getWorkOrder and decides
 * read-only mode. It then wires the problem-description and access-notes links and starts
 * InitializeSubTask. That task loads the status and notes lists off the UI thread, then fills the
 * drop-downs, the fields and the sync error highlights. saveSubTask merges a chosen preset note
 * into the notes text and takes the new status from either the status spinner or the completed
 * checkbox. It calls saveWorkOrder only when something changed, and progress broadcasts toggle the
 * title-bar progress bar while the screen is resumed.
 */
package evremex.Android.WorkOrder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.SubTaskItem;
import evremex.Android.WorkOrder.data.workorder.SyncResultMessage;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class SubTaskInfoActivity extends BaseActivity {

    // Variables
    private static final String LOG_TAG = "SubTaskInfoActivity";
    /**
     * Status text for a finished subtask: an original status equal to it makes the screen
     * read-only, and the checkbox path in saveSubTask writes it as the new status.
     */
    private static final String COMPLETED = "Work Completed";
    /**
     * Subtask taken from myWO by getSubTaskItem; saveSubTask writes edits straight into this
     * object before calling saveWorkOrder.
     */
    private SubTaskItem mItem;
    private TextView mTxtPriority;
    private TextView mTxtBriefDesc;
    private TextView mTxtCategory;
    private TextView mTxtSubcategory;
    private TextView mTxtProblemDesc;
    private TextView mTxtAccessNotes;
    private Spinner mSpinStatus;
    private BroadcastReceiver mReceiver;
    /**
     * Set only after registerReceiver succeeds in onResume, so onPause never unregisters a
     * receiver that was not registered, which would throw.
     */
    private boolean mIsRegistered;
    private WorkOrderTitleBarWidget mWOTitleBar;
    private Spinner mSpinTechNotes;
    private EditText mEditTechNotes;
    /**
     * Status names from setup; when null or empty, the completed checkbox is used in place of the
     * status spinner.
     */
    private ArrayList<String> mStatusList;
    private ArrayList<String> mNotes;
    /**
     * Created only when mStatusList has entries; populateSubTask may insert the current status at
     * position 0.
     */
    private ArrayAdapter<CharSequence> mAdapterStatus;
    private StringBuilder mErrMessage;
    /**
     * True when the list type is Completed or the original status is COMPLETED; it hides the save
     * menu and disables the inputs.
     */
    private boolean mReadOnly;
    /**
     * Work order that holds mItem, set in getSubTaskItem and read by the background task for its
     * property code.
     */
    private WorkOrder myWO;
    private CheckBox mChkComplete;
    /**
     * True while InitializeSubTask runs, so onOptionsItemSelected ignores save until the spinners
     * have been filled.
     */
    private boolean mIsInitializing;
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
    private ScrollView mScrollMain;
    private LinearLayout mLayoutMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subtask);

        // finish() only schedules the close, so the rest of onCreate still runs after it.
        if (isReinitGlobal) {
            finish();
        }

        // Initialize the broadcast receiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Get message from the Intent
                    String strIntent = intent.getAction();
                    // Only this action reaches the receiver, because onResume registers it alone;
                    // any "IsSyncing" value other than "Yes" hides the progress bar.
                    if (strIntent.equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                        Object isSyncing = bundle.get("IsSyncing");
                        if (isSyncing.equals("Yes")) {
                            WorkOrderTitleBarWidget wot = ((WorkOrderTitleBarWidget) findViewById(
                                    R.id.woTitleBar));
                            wot.showProgressBar();
                        } else {
                            WorkOrderTitleBarWidget wot = ((WorkOrderTitleBarWidget) findViewById(
                                    R.id.woTitleBar));
                            wot.hideProgressBar();
                        }

                        // getBoolean returns false when the key is missing, so the alert shows
                        // only when the sender set the flag.
                        if (bundle.getBoolean("IsInvalidLogin")) {
                            Common.getInvalidLoginAlertDialog(SubTaskInfoActivity.this).show();
                        }
                    }
                }
            }
        };

        try {
            mScrollMain = (ScrollView) findViewById(R.id.svSubTask);
            mLayoutMain = (LinearLayout) findViewById(R.id.llSubTaskLoading);
            mTxtPriority = (TextView) findViewById(R.id.txtPriority);
            mTxtBriefDesc = (TextView) findViewById(R.id.txtBriefDesc);
            mTxtCategory = (TextView) findViewById(R.id.txtCategory);
            mTxtSubcategory = (TextView) findViewById(R.id.txtSubCategory);
            mTxtProblemDesc = (TextView) findViewById(R.id.txtProblemDesc);
            mTxtAccessNotes = (TextView) findViewById(R.id.txtAccessNotes);
            mSpinStatus = (Spinner) findViewById(R.id.spinStatus);
            mChkComplete = (CheckBox) findViewById(R.id.chkComplete);
            mSpinTechNotes = (Spinner) findViewById(R.id.spinNotes);
            mEditTechNotes = (EditText) findViewById(R.id.txtNotes);
            mErrMessage = new StringBuilder();

            // Set the Title Bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                this.setTitle(getResources().getString(R.string.sort_by_wo) + mWOCode);
            } else {
                // Set the WO Title Bar - BEGIN
                mWOTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                mWOTitleBar.setTitle(getResources().getString(R.string.wo_num, mWOCode));
                // Set the WO Title Bar - END
            }

            if (getIntent().getExtras() != null) {
                // Get the Subtask Code
                String strSubTaskCode = getIntent().getExtras().getString("SubTaskID");
                // getSubTaskItem throws when no subtask matches; the catch below shows the
                // message, and the rest of setup is skipped.
                mItem = getSubTaskItem(strSubTaskCode);
                mReadOnly = mWOType.equals(Global.ListType.Completed.toString()) || COMPLETED.equals(
                        mItem.getStatusOrig());

                // Show the Problem Description
                TextView txtProblemDesc = (TextView) findViewById(R.id.lnkProblemDesc);
                // A null, empty or whitespace-only description leaves the link inert and shows the
                // plain label in the default text colour.
                if (mItem.getProblemDesc() != null && !mItem.getProblemDesc().trim().equals("")) {
                    txtProblemDesc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            if (mItem.getProblemDesc() == null
                                    || mItem.getProblemDesc().equals("")) {
                                return;
                            } else {
                                Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                                        getResources().getString(
                                                R.string.problem_desc_hdr, mWOCode),
                                        mItem.getProblemDesc()).show();
                            }
                        }
                    });
                } else {
                    txtProblemDesc.setClickable(false);
                    txtProblemDesc.setText(getResources().getString(R.string.problem_desc));
                    txtProblemDesc.setTextColor(getResources().getColor(R.color.defaulttextcolor));
                }

                // Show the Access Notes
                TextView txtAccessNotes = (TextView) findViewById(R.id.lnkAccessNotes);
                if (mItem.getAccessNotes() != null && !mItem.getAccessNotes().trim().equals("")) {
                    txtAccessNotes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            if ((mItem.getAccessNotes() != null) & !mItem.getAccessNotes()
                                    .equals("")) {
                                Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                                        getResources().getString(
                                                R.string.access_notes_hdr, mWOCode),
                                        mItem.getAccessNotes()).show();
                            }
                        }
                    });
                } else {
                    txtAccessNotes.setClickable(false);
                    txtAccessNotes.setText(getResources().getString(R.string.access_notes));
                    txtAccessNotes.setTextColor(
                            getResources().getColor(R.color.defaulttextcolor));
                }

                // Load the subtask details
                (new InitializeSubTask()).execute();
            } else
                finish();
        } catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop on the "current_activity_intent_filter" action.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mBroadcastReceiver,
                        new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Register the IntentFilter to BroadcastReceiver - BEGIN
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            registerReceiver(mReceiver, intentFilter);
            mIsRegistered = true;
            // Register the IntentFilter to BroadcastReceiver - END

            if (mWOTitleBar != null) {
                if (Global.isSyncing) {
                    WorkOrderTitleBarWidget wot = ((WorkOrderTitleBarWidget) findViewById(
                            R.id.woTitleBar));
                    wot.showProgressBar();
                } else {
                    WorkOrderTitleBarWidget wot = ((WorkOrderTitleBarWidget) findViewById(
                            R.id.woTitleBar));
                    wot.hideProgressBar();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onPause() {
        if (mIsRegistered) {
            unregisterReceiver(mReceiver);
            mIsRegistered = false;
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Read-only screens get no save item; this reads mReadOnly as onCreate left it.
            if (!mReadOnly) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.save_menu, menu);
            }

            return true;
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                    getResources().getString(R.string.error), ex.toString()).show();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // A save tapped during loading is dropped but still reported as handled.
            if (mIsInitializing)
                return true;

            // Handle menu item selection
            switch (item.getItemId()) {
                case R.id.save:
                    saveSubTask();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }

        return true;
    }

    /**
     * Shows the loading layout in place of the scroll view while the setup lists load, then fills
     * the screen on the UI thread.
     */
    private class InitializeSubTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            mScrollMain.setVisibility(View.GONE);
            mLayoutMain.setVisibility(View.VISIBLE);
            mIsInitializing = true;
        }

        @Override
        protected String doInBackground(Void... unused) {
            String strResult = "";

            try {
                // Load the Status and Tech Notes lists
                mStatusList = Global.WOSetup(SubTaskInfoActivity.this).getStatusList();
                mNotes = Global.WOSetup(SubTaskInfoActivity.this).getNotesByProperty(
                        myWO.getWorkOrderInformation().getPropertyCodeToDisplay());
            } catch (Exception ex) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
                strResult = ex.getMessage();
            }

            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            mScrollMain.setVisibility(View.VISIBLE);
            mLayoutMain.setVisibility(View.GONE);
            mIsInitializing = false;

            // After an error the screen is still filled with whatever lists loaded; null lists are
            // treated as having no statuses or notes.
            if (!"".equals(result)) {
                Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                        getResources().getString(R.string.error), result).show();
            }

            try {
                // Populate the Tech Notes and Status drop-down box
                initDropDown();

                populateSubTask();
                checkErrorMessages();
                if (mReadOnly) {
                    makeReadOnly();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mWOTitleBar.showButton();
                    mWOTitleBar.setButtonOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                saveSubTask();
                            } catch (Exception ex) {
                                Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
                                Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                                        getResources().getString(R.string.error),
                                        ex.getMessage()).show();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
                Common.getSimpleAlertDialog(SubTaskInfoActivity.this,
                        getResources().getString(R.string.error), ex.getMessage()).show();
            }
        }
    }

    public void saveSubTask() throws Exception {
        // Takes the selected preset note, then resets the spinner to its first entry.
        String strTechNotes = mSpinTechNotes.getSelectedItem() == null ? "" : mSpinTechNotes.getSelectedItem().toString().trim();
        mSpinTechNotes.setSelection(0);
        String strNotes = mEditTechNotes.getText().toString().trim();
        boolean isDataChanged = false;
        String strNewStatus = "";

        // Example: typed "Checked pump" with preset "Replaced seal" gives "Checked pump;Replaced
        // seal"; with nothing typed, it gives just "Replaced seal".
        if (strTechNotes.equals("")) {
            mEditTechNotes.setText(strNotes);
        } else {
            mEditTechNotes.setText(
                    strNotes + (strNotes.equals("") ? "" : ";") + strTechNotes);
        }

        // Check SubTask Tech Notes
        if (!mEditTechNotes.getText().toString().equals(mItem.getTechNotesToDisplay())) {
            mItem.setTechNotesNew(mEditTechNotes.getText().toString());
            isDataChanged = true;
        }

        // With statuses configured, the spinner gives the new status; otherwise the original
        // status is used, and only the checkbox branches below can change it.
        if (Global.WOSetup(this).getStatuses().size() > 0) {
            if (mSpinStatus.getSelectedItem() != null)
                strNewStatus = mSpinStatus.getSelectedItem().toString();
        } else
            strNewStatus = mItem.getStatusOrig();

        // Check the status change
        if (!mItem.getStatusToDisplay().equals(strNewStatus)) {
            mItem.setGMTStatus(Common.getGMTDate());
        }
        // With statuses configured, the spinner value is stored when it differs or a pending new
        // status already exists. Otherwise an unchecked box reverts a displayed COMPLETED to the
        // original status without counting as a change. A checked box sets COMPLETED. Example: no
        // status list, original "Open", box checked gives new status COMPLETED, and the subtask is
        // saved.
        if (Global.WOSetup(this).getStatuses().size() > 0
                && (mItem.getStatusNew() != null || !mItem.getStatusToDisplay()
                .equals(strNewStatus))) {
            mItem.setStatusNew(strNewStatus);
            isDataChanged = true;
        } else if (!mChkComplete.isChecked()
                && (COMPLETED.equals(mItem.getStatusToDisplay()))) {
            mItem.setStatusNew(mItem.getStatusOrig());
        } else if (mChkComplete.isChecked()) {
            mItem.setStatusNew(COMPLETED);
            isDataChanged = true;
        }

        // saveWorkOrder is called only for real changes, but finish() always runs, so an unchanged
        // save just closes the screen.
        if (isDataChanged) {
            mItem.setIsUpdated(true);
            saveWorkOrder();
        }

        finish();
    }

    // Helper Functions
    private SubTaskItem getSubTaskItem(String strSubTaskID) throws Exception {
        myWO = getWorkOrder();

        for (SubTaskItem item : myWO.getWorkOrderSubTask().getItems()) {
            if (item.getSubTaskId().equals(strSubTaskID))
                return item;
        }

        throw new Exception("Invalid Subtask ID");
    }

    private void populateSubTask() {
        // Display SubTask Details
        mTxtPriority.setText(mItem.getPriority());
        mTxtBriefDesc.setText(mItem.getBriefDesc());
        mTxtCategory.setText(mItem.getCategory());
        mTxtSubcategory.setText(mItem.getSubCategory());
        mTxtProblemDesc.setText(mItem.getProblemDesc());
        mTxtAccessNotes.setText(mItem.getAccessNotes());
        String strStatus = mItem.getStatusToDisplay();
        // With no status list, the checkbox mirrors whether the displayed status is COMPLETED,
        // overriding the value initDropDown set.
        if (mStatusList == null || mStatusList.size() == 0) {
            mChkComplete.setChecked(COMPLETED.equals(strStatus));
        } else {
            if (mStatusList.contains(strStatus)) {
                mSpinStatus.setSelection(mStatusList.indexOf(strStatus));
            } else {
                // A status missing from setup is inserted as the first entry so it can still be
                // shown.
                mAdapterStatus.insert(strStatus, 0);
            }
        }
        mEditTechNotes.setText(mItem.getTechNotesToDisplay());
    }

    /**
     * Disables every editable control so nothing can be changed on a completed subtask.
     */
    private void makeReadOnly() {
        mSpinStatus.setEnabled(false);
        mSpinStatus.setFocusable(false);
        mSpinTechNotes.setEnabled(false);
        mSpinTechNotes.setFocusable(false);
        mEditTechNotes.setEnabled(false);
        mEditTechNotes.setFocusable(false);
        mChkComplete.setClickable(false);
        mChkComplete.setFocusable(false);
    }

    /**
     * The notes adapter is set even when mNotes is null, so saveSubTask then gets a null selection
     * and treats it as no note. Without statuses, the checkbox row is shown, except when mWOCode
     * starts with "New". With statuses, the status row is shown, with the same "New" exception.
     */
    private void initDropDown() throws Exception {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                SubTaskInfoActivity.this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinTechNotes.setAdapter(adapter);
        if (mNotes != null) {
            for (int i = 0; i < mNotes.size(); i++)
                adapter.add(mNotes.get(i));
        }

        if (mStatusList == null || mStatusList.size() == 0) {
            findViewById(R.id.status_row).setVisibility(View.GONE);
            if (mWOCode.startsWith("New")) {
                findViewById(R.id.completed_row).setVisibility(View.GONE);
            } else {
                findViewById(R.id.completed_row).setVisibility(View.VISIBLE);
                // Starts from the whole work order's completed flag; populateSubTask later
                // replaces this with the subtask's own status.
                mChkComplete.setChecked(getWorkOrder().getIsCompleted());
            }
        } else {
            findViewById(R.id.completed_row).setVisibility(View.GONE);
            if (mWOCode.startsWith("New")) {
                findViewById(R.id.status_row).setVisibility(View.GONE);
            } else {
                findViewById(R.id.status_row).setVisibility(View.VISIBLE);
            }

            mAdapterStatus = new ArrayAdapter<CharSequence>(SubTaskInfoActivity.this,
                    android.R.layout.simple_spinner_item);
            mAdapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinStatus.setAdapter(mAdapterStatus);
            if (mStatusList != null) {
                for (int i = 0; i < mStatusList.size(); i++)
                    mAdapterStatus.add(mStatusList.get(i));
            }
        }
    }

    /**
     * An IsEdited value of "yes", in any case, gives the saved background and adds no text. Any
     * other or missing value appends the node value as a line and gives the error background.
     */
    private void highLightError(SyncResultMessage srm, View v) {
        if (srm.getIsEdited() != null && srm.getIsEdited().equalsIgnoreCase("yes")) {
            v.setBackgroundResource(R.drawable.edit_text_saved);
        } else {
            mErrMessage.append(srm.getNodeValue() + "\n");
            v.setBackgroundResource(R.drawable.edit_text_error);
        }
    }

    /**
     * Same rule as highLightError, using the spinner's background drawables.
     */
    private void highLightDropDownError(SyncResultMessage srm, View v) {
        if (srm.getIsEdited() != null && srm.getIsEdited().equalsIgnoreCase("yes")) {
            v.setBackgroundResource(R.drawable.dropdown_saved_bg);
        } else {
            mErrMessage.append(srm.getNodeValue() + "\n");
            v.setBackgroundResource(R.drawable.dropdown_error_bg);
        }
    }

    private void checkErrorMessages() throws Exception {
        // Rebuilt on each call so messages from an earlier pass do not pile up.
        mErrMessage = new StringBuilder();
        for (SyncResultMessage srm : mItem.getSyncResultMessages()) {
            String strNodeName = srm.getNodeName();
            // Status errors mark the status spinner and tech-notes errors mark the notes field.
            // General subtask errors add text only, and other node names are ignored.
            if (strNodeName.equals("SubTaskStatusErr")) {
                highLightDropDownError(srm, mSpinStatus);
            } else if (strNodeName.equals("SubTaskTechNotesErr")) {
                highLightError(srm, mEditTechNotes);
            } else if (strNodeName.equals("SubTaskErr")) {
                if (srm.getIsEdited() == null || !srm.getIsEdited().equalsIgnoreCase("yes"))
                    mErrMessage.append(srm.getNodeValue() + "\n");
            }
        }
        ((TextView) findViewById(R.id.lblSubTaskErrorMessage)).setText(mErrMessage.toString());
    }
}
