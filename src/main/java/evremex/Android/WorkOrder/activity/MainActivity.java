/*
 * Edits the main details of one work order: location, asset, caller, descriptions, priority,
 * category, status, tenant and seven configurable fields. onCreate reads intent extras and the
 * stored web service version, initControls binds views and hides rows that version lacks, and a
 * SetupLoader hands the WorkOrderSetup to onLoadFinished. onLoadFinished must call initAllLists,
 * initDropDownLists and populateWorkOrderInfo in that order, since selections index into those
 * lists. Category and status picks restart the loader to refill subcategories or reasons, and
 * inner AsyncTasks fetch tenants, templates, field lists and scanned assets. save validates,
 * writes changed values into New fields, persists and finishes.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.Global.EditableType;
import evremex.Android.WorkOrder.Global.RequiredCategorySubCategory;
import evremex.Android.WorkOrder.Global.StatusType;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.adapter.LookupAdapter.ValueType;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.data.setup.AssetLookup;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.BuildingLookup;
import evremex.Android.WorkOrder.data.setup.Property;
import evremex.Android.WorkOrder.data.setup.UserDefinedField;
import evremex.Android.WorkOrder.data.setup.UserDefinedLookup;
import evremex.Android.WorkOrder.data.setup.WOTemplate;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.workorder.Item;
import evremex.Android.WorkOrder.data.workorder.SyncResultMessage;
import evremex.Android.WorkOrder.data.workorder.Tenant;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.data.workorder.WorkOrderInformation;
import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;
import evremex.Android.WorkOrder.data.workorder.WorkOrderStatusChange;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment.OnSelectItemListener;
import evremex.Android.WorkOrder.handler.SignatureHandler;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderTemplateWS;
import evremex.Android.WorkOrder.webservice.WorkOrderTenantWS;
import evremex.Android.WorkOrder.webservice.WorkOrderUserDefinedWS;

/**
 * Implements the loader callbacks so one activity receives the WorkOrderSetup for the initial full
 * load and also for the later sub-category and reason reloads. All three kinds run under the same
 * loader id and are told apart by the loader's type.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<WorkOrderSetup> {
    private static final String LOG_TAG = "MainActivity";
    /**
     * The single loader id used for every setup load. restartLoader with this id discards the
     * previous load, so a category reload and a status reload cannot both be pending.
     */
    private static final int LOADER_ID = 7;
    public static int EDIT_MAIN_CODE = 1;
    /**
     * Request code for the in-app barcode activity. Its result arrives as a Barcode parcelable and
     * is judged against CommonStatusCodes rather than RESULT_OK.
     */
    private static final int SCAN_CODE = 1;
    /**
     * Request code for the external scanner intent. Its result arrives as the "SCAN_RESULT" string
     * extra when the result code is RESULT_OK.
     */
    private static final int SCAN_CODE_APP = 2;
    /**
     * Spinner position of the yes answer in both the OK-to-enter and tenant-responsible spinners.
     * save maps this position to "Yes" and any other position to "No".
     */
    private static final int YES_POS = 0;
    /**
     * Position of the no answer in the same two spinners; populateWorkOrderInfo selects position 1
     * whenever the stored value is not "yes".
     */
    private static final int NO_POS = 1;


    private LinearLayout _llMain;
    private ScrollView _svMain;
    private TextView mPropertyLabel;
    private TextView mPropertyNameLabel;
    private EditText _etProperty;
    private EditText _etPropertyName;
    private TextView mBuildingLabel;
    private EditText mBuilding;
    private TableRow mBuildingRow;
    private TextView mUnitLabel;
    private EditText _etUnit;
    private TextView mAddressLabel;
    private EditText _tvAddress;
    private TextView mAssetLabel;
    private EditText mAsset;
    private ImageView mWarranty;
    private TableRow mAssetRow;
    private TextView mTenantLabel;
    private TextView mTenant;
    private TableRow mTenantRow;
    /**
     * Property code that the cached mTenantList was fetched for. It is set by the getTenantsTask
     * constructor before the request runs. goToTenantLookupList reuses the cache only while both
     * this value and mTenantUnitCode match the current fields.
     */
    private String mTenantPropertyCode;
    /**
     * Unit code paired with mTenantPropertyCode as the key of the tenant cache. An empty unit is a
     * valid key and must match an empty unit field.
     */
    private String mTenantUnitCode;
    private TextView mCallerNameLabel;
    private TextView mCallerPhoneLabel;
    private TextView mCallerEmailLabel;
    private EditText _etContactInfo;
    private EditText _etContact;
    private EditText mCallerEmail;
    private TableRow mCallerEmailRow;
    private TableRow mVendorNameRow;
    private TextView mVendorNameLabel;
    private TextView mVendorName;
    private EditText mMaintNotes;
    private TableRow mMaintNotesRow;
    private TextView mOccupantNameLabel;
    private TextView mOccupantName;
    private TableRow mOccupantRow;
    private TextView mTenantResponsibleLabel;
    private Spinner mTenantResponsible;
    private TableRow mTenantResponsibleRow;
    private TextView mPriorityLabel;
    private EditText _etBriefDesc;
    private TextView mBriefDescLabel;
    private CheckBox _cbComplete;
    private TextView mProblemDescLabel;
    private TextView mProblemDesc;
    private TextView mAccessNotesLabel;
    private TextView mAccessNotes;
    private TextView mOkToEnterLabel;
    private TextView mCategoryLabel;
    private TextView mSubcategoryLabel;
    private Spinner _spinPriority;
    private Spinner _spinOKToEnter;
    private Spinner _spinCategory;
    private Spinner _spinSubCategory;
    private EditText _etSignerName;

    private TextView mTemplate;
    private TableRow mTemplateRow;

    private TextView mStatusLabel;
    private Spinner _spinStatus;
    private TextView mReasonLabel;
    private Spinner _spinReason;

    private TextView mUserDefined1Label;
    private EditText mUserDefined1Value;
    private TableRow mUserDefined1Row;
    private TextView mUserDefined2Label;
    private EditText mUserDefined2Value;
    private TableRow mUserDefined2Row;
    private TextView mUserDefined3Label;
    private EditText mUserDefined3Value;
    private TableRow mUserDefined3Row;
    private TextView mUserDefined4Label;
    private EditText mUserDefined4Value;
    private TableRow mUserDefined4Row;
    private TextView mUserDefined5Label;
    private EditText mUserDefined5Value;
    private TableRow mUserDefined5Row;
    private TextView mUserDefined6Label;
    private EditText mUserDefined6Value;
    private TableRow mUserDefined6Row;
    private TextView mUserDefined7Label;
    private EditText mUserDefined7Value;
    private TableRow mUserDefined7Row;

    /**
     * Properties from setup, filled by initAllLists and used as the data of the property lookup
     * dialog.
     */
    ArrayList<Property> _propertyList;
    /**
     * Maps each property code to that property's buildings. It is rebuilt on every full load from
     * the same property list.
     */
    HashMap<String, ArrayList<BuildingLookup>> mPropertyBuildingHash;
    ArrayList<String> _propCodeList;
    /**
     * Assets from setup. The warranty checks search this list by code to find the warranty
     * expiration date.
     */
    ArrayList<AssetLookup> mAssetList;
    ArrayList<String> _priorityList;
    ArrayList<String> _okToEnterList;
    /**
     * Category names in spinner order. Selections are made with indexOf on this list, so it must
     * match the category adapter's contents.
     */
    ArrayList<String> _categoryList;
    /**
     * Subcategory names for the current category, with a single "" placeholder when there are
     * none. The list is replaced each time the subcategory adapter is rebuilt.
     */
    ArrayList<String> _subCategoryList;
    /**
     * Status names in spinner order. Depending on setup, these are either all statuses or only
     * those allowed from the work order's current status.
     */
    ArrayList<String> _statusList;
    /**
     * Reasons for the current status, with a single "" placeholder when there are none.
     * populateWorkOrderInfo selects from it by index.
     */
    ArrayList<String> _reasonList;
    /**
     * Work order templates offered by the load-template lookup.
     */
    ArrayList<WOTemplate> mTemplateList;
    /**
     * Tenants last fetched by getTenantsTask for the cached property and unit.
     */
    ArrayList<Tenant> mTenantList;
    /**
     * The seven user-defined rows in field order 1 to 7. Index i here lines up with
     * UserDefinedField i and with info.getUserDefinedToDisplay(i).
     */
    ArrayList<TableRow> mUserDefinedRowList;
    /**
     * Labels of the seven user-defined rows, in the same index order as mUserDefinedRowList.
     */
    ArrayList<TextView> mUserDefinedLabelList;
    /**
     * User-defined field definitions from setup. The display code runs only when this list has
     * exactly seven entries, and a null entry ends the loop that sets up the rows.
     */
    ArrayList<UserDefinedField> mUserDefinedList;
    /**
     * Value fields of the seven user-defined rows, in the same index order. save reads and
     * validates values by this index.
     */
    ArrayList<EditText> mUserDefinedValueList;

    private WebserviceVersion mVersion;
    /**
     * Collects unresolved sync error messages while populateWorkOrderInfo highlights fields. The
     * highlight helpers append to it, so it must be created before they run.
     */
    private StringBuilder errMsg;
    /**
     * True while a setup load is in progress. onOptionsItemSelected ignores every menu tap during
     * that time.
     */
    private boolean _isInitializing;
    /**
     * Property code passed in the intent. After the full load it overrides the work order's
     * property, together with any unit and asset passed with it.
     */
    private String _startProperty;
    private String _startUnit;
    private String _startAsset;
    /**
     * Intent "IsAdd" flag. When setup asks for it, a new add defaults OK-to-enter to yes.
     */
    private boolean mIsAddNew;
    /**
     * Records whether _receiver is currently registered, so onPause unregisters it only after
     * onResume registered it.
     */
    private boolean mIsRegistered;
    /**
     * Set when a template selects a subcategory. The next category selection event then consumes
     * the flag instead of reloading subcategories, which would reset the template's choice.
     */
    private boolean mTemplateSubcatSet;
    /**
     * Set when a template adds a pick-up timelog. save then persists through
     * saveAndPickUpWorkOrder instead of saveWorkOrder.
     */
    private boolean mTemplatePickUp;
    private WorkOrderTitleBarWidget _woTitleBar;
    /**
     * Kept as a field so populateWorkOrderInfo can insert a status the current list does not
     * contain.
     */
    private ArrayAdapter<CharSequence> adapterStatus;
    /**
     * Kept as a field so a stored reason missing from the reason list can be inserted at the top.
     */
    private ArrayAdapter<CharSequence> adapterReason;
    /**
     * Priority shown before the user opened the spinner. Cancelling the priority notes dialog
     * restores it.
     */
    private String _originalPriority;
    /**
     * Category shown before the user's interaction. mCategorySelect reloads subcategories only
     * when the new selection differs from it.
     */
    private String _originalCategory;
    /**
     * Status shown before the user's interaction. mStatusSelect reloads reasons only when the new
     * selection differs from it.
     */
    private String _originalStatus;

    /**
     * Listens for progress broadcasts between onResume and onPause. An "IsSyncing" extra of "Yes"
     * shows the title bar spinner and any other value hides it. An "IsInvalidLogin" flag opens the
     * invalid login dialog.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle receivedData = intent.getExtras();
            if (receivedData != null && intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                if(receivedData.get("IsSyncing").equals("Yes")) {
                    WorkOrderTitleBarWidget tb = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
                    tb.showProgressBar();
                } else {
                    WorkOrderTitleBarWidget tb = (WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar);
                    tb.hideProgressBar();
                }
                if(receivedData.getBoolean("IsInvalidLogin")) {
                    Common.getInvalidLoginAlertDialog(MainActivity.this).show();
                }
            }
        }
    };

    /**
     * Receives local broadcasts sent to "current_activity_intent_filter" while the activity is
     * started; it is registered in onStart and removed in onStop.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(
            this);

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter")
        );
    }


    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        super.onStop();
    }

    /**
     * Re-reads the label maximum width, since R.dimen.text_max can resolve to a different size in
     * the new configuration. It then applies that width to every fixed label and to all seven
     * user-defined labels.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int maxWidth = (int)this.getResources().getDimensionPixelSize(R.dimen.text_max);
            mPropertyLabel.setMaxWidth(maxWidth);
            mPropertyNameLabel.setMaxWidth(maxWidth);
            mBuildingLabel.setMaxWidth(maxWidth);
            mUnitLabel.setMaxWidth(maxWidth);
            mAddressLabel.setMaxWidth(maxWidth);
            mAssetLabel.setMaxWidth(maxWidth);
            mPriorityLabel.setMaxWidth(maxWidth);
            mCallerNameLabel.setMaxWidth(maxWidth);
            mCallerPhoneLabel.setMaxWidth(maxWidth);
            mCallerEmailLabel.setMaxWidth(maxWidth);
            mVendorNameLabel.setMaxWidth(maxWidth);
            mBriefDescLabel.setMaxWidth(maxWidth);
            mProblemDescLabel.setMaxWidth(maxWidth);
            mOkToEnterLabel.setMaxWidth(maxWidth);
            mAccessNotesLabel.setMaxWidth(maxWidth);
            mCategoryLabel.setMaxWidth(maxWidth);
            mSubcategoryLabel.setMaxWidth(maxWidth);
            mTenantLabel.setMaxWidth(maxWidth);
            mOccupantNameLabel.setMaxWidth(maxWidth);
            mTenantResponsibleLabel.setMaxWidth(maxWidth);
            mStatusLabel.setMaxWidth(maxWidth);
            mReasonLabel.setMaxWidth(maxWidth);
            for(TextView tv : mUserDefinedLabelList) {
                tv.setMaxWidth(maxWidth);
            }
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Reads the start property, unit and asset and the "IsAdd" flag from the intent extras. It
     * then builds mVersion from the stored "WebserviceVersion" preference and calls initControls.
     * Any exception is logged and shown in an error dialog instead of closing the screen.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            setContentView(R.layout.editable_main);
            // finish() only asks for the activity to close. The statements below still run during
            // this call.
            if (isReinitGlobal) {
                finish();
            }

            _startProperty = extras.getString("Property");
            _startUnit = extras.getString("Unit");
            _startAsset = extras.getString("Asset");

            mIsAddNew = extras.getBoolean("IsAdd");
            SecurePreferences prefs = new SecurePreferences(this);
            String version = prefs.getString("WebserviceVersion", "");
            // mVersion must exist before initControls, which reads its major and minor numbers to
            // decide which rows to show.
            mVersion = new WebserviceVersion(version);

            // Both template flags start cleared, so save uses the plain save path until a template
            // adds a pick-up timelog.
            mTemplateSubcatSet = false;
            mTemplatePickUp = false;
            initControls();
        } catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * Binds every view, attaches the priority, category and status listeners, and shows or hides
     * rows by web service version and setup flags. The last step starts the full setup load, whose
     * result continues in onLoadFinished. Exceptions go up to onCreate's handler.
     */
    private void initControls() throws Exception {

        mPropertyLabel = (TextView) findViewById(R.id.lblProperty);
        mPropertyNameLabel = (TextView) findViewById(R.id.lblPropertyName);
        mBuildingRow = (TableRow) findViewById(R.id.trBuilding);
        mBuildingLabel = (TextView) findViewById(R.id.lblBuilding);
        mUnitLabel = (TextView) findViewById(R.id.lblUnit);
        mAddressLabel = (TextView) findViewById(R.id.lblAddress);
        mAssetLabel = (TextView) findViewById(R.id.lblAsset);
        mPriorityLabel = (TextView) findViewById(R.id.lblPriority);
        mCallerNameLabel = (TextView) findViewById(R.id.lblCallerName);
        mCallerPhoneLabel = (TextView) findViewById(R.id.lblCallerPhone);
        mCallerEmailLabel = (TextView) findViewById(R.id.lblCallerEmail);
        mVendorNameRow = (TableRow) findViewById(R.id.trVendorName);
        mVendorNameLabel = (TextView) findViewById(R.id.tvVendorNameLabel);
        mVendorName = (TextView) findViewById(R.id.tvVendorName);
        mBriefDescLabel = (TextView) findViewById(R.id.lkupBriefDesc);
        mProblemDescLabel = (TextView) findViewById(R.id.tvProblemDescLabel);
        mOkToEnterLabel = (TextView) findViewById(R.id.lkupAccessEntry);
        mAccessNotesLabel = (TextView) findViewById(R.id.tvAccessNotesLabel);
        mCategoryLabel = (TextView) findViewById(R.id.lblCategory);
        mSubcategoryLabel = (TextView) findViewById(R.id.lblSubcategory);
        mTenantLabel = (TextView) findViewById(R.id.tvTenantLabel);
        mTenant = (TextView) findViewById(R.id.tvTenant);
        mOccupantNameLabel = (TextView) findViewById(R.id.tvOccupantNameLabel);
        mOccupantName = (TextView) findViewById(R.id.tvOccupantName);
        mTenantResponsibleLabel = (TextView) findViewById(R.id.lblTenantResponsible);
        mStatusLabel = (TextView) findViewById(R.id.lblStatus);
        mReasonLabel = (TextView) findViewById(R.id.lblReason);

        mTemplate = (TextView) findViewById(R.id.txtTemplate);
        _etProperty = (EditText) findViewById(R.id.txtProperty);
        _etPropertyName = (EditText) findViewById(R.id.txtPropertyName);
        mBuilding = (EditText) findViewById(R.id.txtBuilding);
        _etUnit = (EditText) findViewById(R.id.txtUnit);
        mAsset = (EditText) findViewById(R.id.txtAsset);
        mWarranty = (ImageView) findViewById(R.id.ivWarranty);

        _spinCategory = (Spinner) findViewById(R.id.spinCategory);
        // Listeners are attached only when the layout contains the spinner. They record the prior
        // selection on touch or D-pad center so that a selection event can tell a real change from
        // a repeat.
        if(_spinCategory != null) {
            _spinCategory.setOnTouchListener(mCategoryTouch);
            _spinCategory.setOnKeyListener(mCategoryKey);
            _spinCategory.setOnItemSelectedListener(mCategorySelect);
        }
        _spinSubCategory = (Spinner) findViewById(R.id.spinSubCategory);
        _spinOKToEnter = (Spinner) findViewById(R.id.spinOKToEnter);
        mTenantResponsible = (Spinner) findViewById(R.id.spinTenantResponsible);
        mMaintNotes = (EditText) findViewById(R.id.txtMaintNotes);
        _spinPriority = (Spinner) findViewById(R.id.spinPriority);
        if(_spinPriority != null) {
            _spinPriority.setOnTouchListener(mPriorityTouch);
            _spinPriority.setOnKeyListener(mPriorityKey);
            _spinPriority.setOnItemSelectedListener(mPrioritySelect);
        }
        _spinStatus = (Spinner) findViewById(R.id.spinStatus);
        if(_spinStatus != null) {
            _spinStatus.setOnTouchListener(mStatusTouch);
            _spinStatus.setOnKeyListener(mStatusKey);
            _spinStatus.setOnItemSelectedListener(mStatusSelect);
        }
        _spinReason = (Spinner) findViewById(R.id.spinReason);

        _etContactInfo = (EditText) findViewById(R.id.txtCallerPhone);
        // Formats the caller phone number as the user types.
        _etContactInfo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        _etContact = (EditText) findViewById(R.id.txtCallerName);
        mCallerEmail = (EditText) findViewById(R.id.txtCallerEmail);
        _etBriefDesc = (EditText) findViewById(R.id.txtBriefDesc);
        mProblemDesc = (TextView) findViewById(R.id.tvProblemDesc);
        mAccessNotes = (TextView) findViewById(R.id.tvAccessNotes);
        _tvAddress = (EditText) findViewById(R.id.txtAddress);
        _cbComplete = (CheckBox) findViewById(R.id.chkComplete);
        _etSignerName = (EditText) findViewById(R.id.txtSignerName);
        _svMain = (ScrollView) findViewById(R.id.svMain);
        _llMain = (LinearLayout) findViewById(R.id.llMainLoading);

        // On API 11 and later the activity title carries the work order code and the custom title
        // bar is hidden. Only older builds set _woTitleBar, which is why later code checks it for
        // null.
        if (Build.VERSION.SDK_INT >= 11) {
            findViewById(R.id.woTitleBar).setVisibility(View.GONE);
            setTitle(getResources().getString(R.string.sort_by_wo) + mWOCode);
        } else {
            _woTitleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
            _woTitleBar.setTitle(getResources().getString(R.string.sort_by_wo) + mWOCode);
        }

        mAssetRow = (TableRow) findViewById(R.id.trAsset);
        mCallerEmailRow = (TableRow) findViewById(R.id.trCallerEmail);
        mTenantResponsibleRow = (TableRow) findViewById(R.id.trTenantResponsible);
        mMaintNotesRow = (TableRow) findViewById(R.id.trMaintNotes);

        mUserDefined1Row = (TableRow) findViewById(R.id.trUserDefined1);
        mUserDefined2Row = (TableRow) findViewById(R.id.trUserDefined2);
        mUserDefined3Row = (TableRow) findViewById(R.id.trUserDefined3);
        mUserDefined4Row = (TableRow) findViewById(R.id.trUserDefined4);
        mUserDefined5Row = (TableRow) findViewById(R.id.trUserDefined5);
        mUserDefined6Row = (TableRow) findViewById(R.id.trUserDefined6);
        mUserDefined7Row = (TableRow) findViewById(R.id.trUserDefined7);

        mUserDefined1Label = (TextView) findViewById(R.id.tvUserDefined1);
        mUserDefined1Value = (EditText) findViewById(R.id.etUserDefined1);
        mUserDefined2Label = (TextView) findViewById(R.id.tvUserDefined2);
        mUserDefined2Value = (EditText) findViewById(R.id.etUserDefined2);
        mUserDefined3Label = (TextView) findViewById(R.id.tvUserDefined3);
        mUserDefined3Value = (EditText) findViewById(R.id.etUserDefined3);
        mUserDefined4Label = (TextView) findViewById(R.id.tvUserDefined4);
        mUserDefined4Value = (EditText) findViewById(R.id.etUserDefined4);
        mUserDefined5Label = (TextView) findViewById(R.id.tvUserDefined5);
        mUserDefined5Value = (EditText) findViewById(R.id.etUserDefined5);
        mUserDefined6Label = (TextView) findViewById(R.id.tvUserDefined6);
        mUserDefined6Value = (EditText) findViewById(R.id.etUserDefined6);
        mUserDefined7Label = (TextView) findViewById(R.id.tvUserDefined7);
        mUserDefined7Value = (EditText) findViewById(R.id.etUserDefined7);

        // The three parallel lists are filled in field order 1 to 7, so index i addresses the same
        // row, label and value everywhere else.
        mUserDefinedRowList = new ArrayList<>();
        mUserDefinedRowList.add(mUserDefined1Row);
        mUserDefinedRowList.add(mUserDefined2Row);
        mUserDefinedRowList.add(mUserDefined3Row);
        mUserDefinedRowList.add(mUserDefined4Row);
        mUserDefinedRowList.add(mUserDefined5Row);
        mUserDefinedRowList.add(mUserDefined6Row);
        mUserDefinedRowList.add(mUserDefined7Row);
        mUserDefinedLabelList = new ArrayList<>();
        mUserDefinedLabelList.add(mUserDefined1Label);
        mUserDefinedLabelList.add(mUserDefined2Label);
        mUserDefinedLabelList.add(mUserDefined3Label);
        mUserDefinedLabelList.add(mUserDefined4Label);
        mUserDefinedLabelList.add(mUserDefined5Label);
        mUserDefinedLabelList.add(mUserDefined6Label);
        mUserDefinedLabelList.add(mUserDefined7Label);
        mUserDefinedValueList = new ArrayList<>();
        mUserDefinedValueList.add(mUserDefined1Value);
        mUserDefinedValueList.add(mUserDefined2Value);
        mUserDefinedValueList.add(mUserDefined3Value);
        mUserDefinedValueList.add(mUserDefined4Value);
        mUserDefinedValueList.add(mUserDefined5Value);
        mUserDefinedValueList.add(mUserDefined6Value);
        mUserDefinedValueList.add(mUserDefined7Value);

        //Older version has no editable asset component
        if (mVersion.getMajor() >= 3) {
            // Major version 3 and up show the asset, caller email, maintenance notes and
            // tenant-responsible rows. For example, version 2.9 hides all four.
            mAssetRow.setVisibility(View.VISIBLE);
            mCallerEmailRow.setVisibility(View.VISIBLE);
            mMaintNotesRow.setVisibility(View.VISIBLE);
            mTenantResponsibleRow.setVisibility(View.VISIBLE);
        } else {
            mAssetRow.setVisibility(View.GONE);
            mCallerEmailRow.setVisibility(View.GONE);
            mMaintNotesRow.setVisibility(View.GONE);
            mTenantResponsibleRow.setVisibility(View.GONE);
        }

        if(Global.WOSetup(this).IsGenesisUser()) {
            // Applied after the version check, so an IsGenesisUser setup hides the asset row on
            // any version.
            mAssetRow.setVisibility(View.GONE);
        }

        mTemplateRow = (TableRow) findViewById(R.id.trTemplateRow);
        //Version 3.2+ has a template
        if (mVersion.getMajor() > 3 || (mVersion.getMajor() == 3 && mVersion.getMinor() >= 2)) {
            // Template support starts at 3.2. For example, 3.1 fails both tests and hides the row,
            // 3.2 passes on the minor number, and 4.0 passes on the major number alone.
            mTemplateRow.setVisibility(View.VISIBLE);
        } else {
            mTemplateRow.setVisibility(View.GONE);
        }

        mTenantRow = (TableRow) findViewById(R.id.trTenant);
        //Version 4.3+ has tenants
        if (mVersion.getMajor() > 4 || (mVersion.getMajor() == 4 && mVersion.getMinor() >= 3)) {
            // Tenant, building and user-defined rows start at 4.3. Tapping the tenant row opens
            // the tenant lookup, and tapping the building label opens the building lookup. For
            // example, 4.2 hides all of these rows.
            mTenantRow.setVisibility(View.VISIBLE);
            mTenantRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToTenantLookupList();
                }
            });
            mBuildingRow.setVisibility(View.VISIBLE);
            mBuildingLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoBuildingLookupList();
                }
            });
            // This makes all seven user-defined rows visible for now. populateWorkOrderInfo later
            // hides any row whose field is not visible, or hides them all when no seven-field
            // configuration exists.
            for(TableRow tr : mUserDefinedRowList) {
                tr.setVisibility(View.VISIBLE);
            }
        } else {
            mTenantRow.setVisibility(View.GONE);
            mBuildingRow.setVisibility(View.GONE);
            for(TableRow tr : mUserDefinedRowList) {
                tr.setVisibility(View.GONE);
            }
        }

        // The vendor name row follows the setup's vendor information flag, not the version.
        if(Global.WOSetup(this).ShowVendorInformation()){
            mVendorNameRow.setVisibility(View.VISIBLE);
        } else {
            mVendorNameRow.setVisibility(View.GONE);
        }

        // For an existing work order (a code without "New") whose setup forbids property edits,
        // the property label stops acting as a lookup link and both property fields become
        // read-only.
        if (!mWOCode.contains("New") && !Global.WOSetup(this).CanEditProperty()) {
            mPropertyLabel.setEnabled(false);
            mPropertyLabel.setClickable(false);
            mPropertyLabel.setText(getResources().getString(R.string.property));
            mPropertyLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));
            _etProperty.setEnabled(false);
            _etProperty.setFocusable(false);
            _etPropertyName.setEnabled(false);
            _etPropertyName.setFocusable(false);
        }

        mOccupantRow = (TableRow) findViewById(R.id.trOccupant);

        // Starts the full setup load. onCreateLoader shows the loading layout, and onLoadFinished
        // fills the lists and the form.
        Bundle bundle = new Bundle();
        bundle.putString("LoadType", SetupLoader.LoadType.All.name());
        getSupportLoaderManager().initLoader(LOADER_ID, bundle, this);
    }

    /**
     * Registers _receiver for progress updates while the activity is visible. Broadcasts sent
     * while paused were not received, so the title bar spinner is then synced with
     * Global.isSyncing. Exceptions are shown in a dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter filter;
            filter = new IntentFilter();
            filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            registerReceiver(_receiver, filter);
            mIsRegistered = true;
            if(_woTitleBar != null) {
                if(Global.isSyncing) {
                    _woTitleBar.showProgressBar();
                } else {
                    _woTitleBar.hideProgressBar();
                }
            }
        } catch(Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * Unregisters _receiver only when onResume registered it, then clears the flag so a second
     * pause does nothing.
     */
    @Override
    protected void onPause() {
        if(mIsRegistered) {
            unregisterReceiver(_receiver);
            mIsRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back reports the same result as a save (RESULT_OK).
        // The form itself is not saved.
        setResult(RESULT_OK);
        // Uses the same exit animation as a successful save.
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    /**
     * Rebuilds the menu each time it is prepared. Completed list types get the remove menu. Other
     * editable work orders get save_menu below version 3.2, or edit_wo_menu from 3.2 on. A work
     * order with EditableType.None outside the completed list gets no items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            if (mWOType.equals(Global.ListType.Completed.toString())) {
                inflater.inflate(R.menu.main_remove_menu, menu);
            } else if(getWorkOrder().getIsEditable() != Global.EditableType.None) {
                //Older version of web services doesn't have template
                if (mVersion.getMajor() <= 3 && (mVersion.getMajor() != 3 || mVersion.getMinor() < 2)) {
                    // For example, 3.1 makes the condition true and gives the plain save menu, 2.5
                    // does the same on the major number, and 3.2 fails the minor test and gets the
                    // full menu.
                    inflater.inflate(R.menu.save_menu, menu);
                } else {
                    inflater.inflate(R.menu.edit_wo_menu, menu);
                    // Asset scanning stays only for fully editable work orders on setups that are
                    // not IsGenesisUser.
                    if(getWorkOrder().getIsEditable() != Global.EditableType.Full || Global.WOSetup(this).IsGenesisUser()) {
                        menu.removeItem(R.id.scan_asset);
                    }
                    // Loading a template is offered only on a new work order, whose code contains
                    // "New".
                    if (!mWOCode.contains("New")) {
                        menu.removeItem(R.id.load_template);
                    }
                }
            }
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
        return true;
    }

    /**
     * Ignores menu taps while a setup load runs. scan_asset needs a connection, then uses the
     * in-app scanner when Play Services is available and otherwise the external scanner intent.
     * load_template also requires version 3.2 or later. save passes through the warranty check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if(_isInitializing) {
                return true;
            }
            switch (item.getItemId()) {
                case R.id.scan_asset:
                    if(Global.isConnectedToInternet(this)) {
                        if(Common.isPlayServicesAvailable(this)) {
                            // launch barcode activity.
                            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                            // Extra read by BarcodeCaptureActivity to turn on auto focus. The
                            // result comes back to onActivityResult under SCAN_CODE.
                            intent.putExtra("AutoFocus", true);
                            startActivityForResult(intent, SCAN_CODE);
                        } else {
                            // When Play Services is absent, scanning depends on the external
                            // scanner app. If it is not installed, startActivityForResult throws
                            // ActivityNotFoundException, which is handled below.
                            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                            intent.setPackage("com.google.zxing.client.android");
                            startActivityForResult(intent, SCAN_CODE_APP);
                        }
                    } else {
                        Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                    }
                    break;
                case R.id.load_template:
                    if (mVersion.getMajor() > 3 || (mVersion.getMajor() == 3 && mVersion.getMinor() >= 2)) {
                        if(Global.isConnectedToInternet(this)) {
                            goToTemplateLookupList();
                        } else {
                            Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                        }
                    }
                    break;
                case R.id.save:
                    validateAssetUnderWarranty();
                    break;
                default:
                    break;
            }
        } catch (ActivityNotFoundException activityNotFoundException) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(getResources().getString(R.string.barcode_scanner));
            alert.setMessage(getResources().getString(R.string.download_scanner));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.google.zxing.client.android"));
                    startActivity(marketIntent);
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
        } catch (Exception e) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
        }
        return true;
    }

    /**
     * Routes scanner results into getAssetByTagTask, which fills the asset field. A failed in-app
     * scan shows the status code text when data came back and an empty message otherwise. A failed
     * external scan shows a message only when data is present, so a plain cancel with no data is
     * silent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == SCAN_CODE) {
                // The in-app scanner reports success with CommonStatusCodes.SUCCESS rather than
                // RESULT_OK, so the two request codes test different result values.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        getAssetByTagTask task = new getAssetByTagTask(barcode.rawValue);
                        task.execute();
                    }
                } else {
                    if (data != null) {
                        Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                    } else {
                        Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
                    }
                }
            } else if (requestCode == SCAN_CODE_APP) {
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    getAssetByTagTask task = new getAssetByTagTask(contents);
                    task.execute();
                } else {
                    // Handle cancel
                    if (data != null) {
                        Common.getSimpleAlertDialog(this, getResources().getString(R.string.scanner_error), "").show();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * Calls save directly when the warranty warning is off, the asset field is empty, or the asset
     * equals the one already shown on the work order. Otherwise it looks the asset up in
     * mAssetList. An asset still under warranty needs the user to confirm before save; an expired
     * or unknown asset saves at once. Answering no leaves the form open and unsaved.
     */
    private void validateAssetUnderWarranty() {
        try {
            WorkOrderSetup setup = Global.WOSetup(this);
            WorkOrderInformation info = getWorkOrder().getWorkOrderInformation();
            String aCode = mAsset.getText().toString().trim();
            if (!setup.getWarnIfAssetInWarranty() || Common.isEmpty(aCode) || info.getAssetToDisplay().equals(aCode)) {
                save();
            } else {
                // Despite its name, this is midnight at the start of today. For example, at 15:30
                // it becomes 00:00:00.000 of the same day, so a warranty ending at or after that
                // midnight still counts as active today.
                Calendar yesterday = Calendar.getInstance();
                yesterday.set(Calendar.HOUR_OF_DAY, 0);
                yesterday.set(Calendar.MINUTE, 0);
                yesterday.set(Calendar.SECOND, 0);
                yesterday.set(Calendar.MILLISECOND, 0);
                boolean found = false;
                for (AssetLookup a : mAssetList) {
                    if (a.getCode().equals(aCode)) {
                        found = true;
                        if (a.getWarrantyExpirationDate() != null && a.getWarrantyExpirationDate().getTime() >= yesterday.getTime().getTime()) {
                            AlertDialog alert = new AlertDialog.Builder(this).create();
                            alert.setTitle(android.R.string.dialog_alert_title);
                            alert.setMessage(getResources().getString(R.string.asset_under_warranty));
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    save();
                                }
                            });
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                            break;
                        } else {
                            save();
                            break;
                        }
                    }
                }
                // An asset code that is missing from mAssetList skips the warning and saves
                // directly; save's own validation still checks that the asset belongs to the
                // property and unit.
                if (!found) {
                    save();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * Reads every field trimmed and checks them in a fixed order. Each failed rule throws an
     * Exception with a localized message, which the catch at the end shows, so only the first
     * failure is reported and nothing is written. On success it settles completion, checks the
     * image and signature rules, copies changed values into the New fields, records status
     * changes, marks sync messages as edited, persists and finishes with RESULT_OK.
     */
    private void save() {
        try {
            WorkOrderSetup setup = Global.WOSetup(this);
            String templ = mTemplate.getText().toString().trim();
            String pCode = _etProperty.getText().toString().trim();
            String bCode = mBuilding.getText().toString().trim();
            String uCode = _etUnit.getText().toString().trim();
            String aCode = mAsset.getText().toString().trim();
            String priority = _spinPriority.getSelectedItem() == null ? "" : _spinPriority.getSelectedItem().toString();
            String contact = _etContact.getText().toString().trim();
            String cinfo = _etContactInfo.getText().toString().trim();
            String cemail = mCallerEmail.getText().toString().trim();
            String brief = _etBriefDesc.getText().toString().trim();
            String desc = mProblemDesc.getText().toString().trim();
            String access = mAccessNotes.getText().toString().trim();
            String tenant = mTenant.getText().toString().trim();
            // Position YES_POS becomes "Yes" and any other position becomes "No", matching how
            // populateWorkOrderInfo selects position 0 or 1.
            String okEntry = _spinOKToEnter.getSelectedItemPosition() == YES_POS ? "Yes" : "No";
            String tenantResponsible = mTenantResponsible.getSelectedItemPosition() == YES_POS ? "Yes" : "No";
            String category = _spinCategory.getSelectedItem() == null ? "" : _spinCategory.getSelectedItem().toString();

            String status = "";
            String reason = "";
            // With statuses configured, status and reason come from the spinners. Without them the
            // original values are used, so the later status comparison sees no change.
            if(setup.getStatuses().size() > 0) {
                status = _spinStatus.getSelectedItem() == null ? "" : _spinStatus.getSelectedItem().toString();
                reason = _spinReason.getSelectedItem() == null ? "" : _spinReason.getSelectedItem().toString();
            } else {
                status = getWorkOrder().getWorkOrderInformation().getStatusOrig();
                reason = getWorkOrder().getWorkOrderInformation().getReasonOrig();
            }

            String subcategory = _spinSubCategory.getSelectedItem() == null ? "" : _spinSubCategory.getSelectedItem().toString();

            // Only the first failing rule in this chain throws. Building and unit codes are
            // lowercased before the setup lookup, and an asset is valid only for the entered
            // property and unit. Category rules depend on CategoryRequired: CategoryOnly needs a
            // category, and Both needs a category and a subcategory.
            if (pCode.equals("")) {
                throw new Exception(getResources().getString(R.string.required_prop));
            } else if (!setup.getPropertyTree().containsKey(pCode)) {
                throw new Exception(getResources().getString(R.string.invalid_prop));
            } else if (!bCode.equals("") && !setup.propertyContainsBuilding(pCode, bCode.toLowerCase())) {
                throw new Exception(getResources().getString(R.string.invalid_building));
            } else if (!uCode.equals("") && !setup.propertyContainsUnit(pCode, uCode.toLowerCase())) {
                throw new Exception(getResources().getString(R.string.invalid_unit));
            } else if (!aCode.equals("") && !setup.isAssetValidForPropAndUnit(aCode,pCode,uCode)) {
                throw new Exception(getResources().getString(R.string.invalid_asset));
            } else if (priority.equals("") && setup.PriorityRequired()){
                throw new Exception(getResources().getString(R.string.required_priority));
            } else if (category.equals("") && setup.CategoryRequired() == RequiredCategorySubCategory.CategoryOnly.index()) {
                throw new Exception(getResources().getString(R.string.required_category));
            } else if (setup.CategoryRequired() == RequiredCategorySubCategory.Both.index() && (category.equals("") || subcategory.equals(""))) {
                throw new Exception(getResources().getString(R.string.required_catsubcat));
            } else if (setup.isReasonRequired(status) && reason.trim().equals("")) {
                throw new Exception(getResources().getString(R.string.required_reason, status));
            } else if (setup.BriefDescRequired() && brief.trim().equals("")) {
                throw new Exception(getResources().getString(R.string.required_brief_desc));
            } else if (setup.ProblemDescRequired() && desc.trim().equals("")) {
                throw new Exception(getResources().getString(R.string.required_problem_desc));
            } else if (setup.AccessNotesRequired() && access.trim().equals("")) {
                throw new Exception(getResources().getString(R.string.required_access_notes));
            } else if(mUserDefinedList != null && (mUserDefinedList.size() == 7)) {
                for(int i = 0; i < 7; i++) {
                    if(mUserDefinedList.get(i) != null) {
                        if(mUserDefinedList.get(i).getIsRequired()) {
                            if(mUserDefinedValueList.get(i).getText().toString().trim().equals("")) {
                                throw new Exception(getResources().getString(R.string.user_defined_required, mUserDefinedList.get(i).getLabel()));
                            }
                        }
                    }
                }
            }
            // The email check sits outside the chain, so it runs after whichever chain branch was
            // taken. An empty email is accepted; a non-empty one must match Android's email
            // address pattern.
            if(!cemail.equals("") && !Patterns.EMAIL_ADDRESS.matcher(cemail).matches()) {
                throw new Exception(getResources().getString(R.string.invalid_email));
            }

            WorkOrderInformation info = getWorkOrder().getWorkOrderInformation();

            //If there are Statuses use “Work Completed” to determine whether WO is complete
            //otherwise use the complete checkbox
            if(setup.getStatuses().size() == 0){
                //if checkbox is checked and WO is opened, set as completed
                if (_cbComplete.isChecked() && !getWorkOrder().getIsCompleted()) {
                    //Also check WO setup to see if we need Tech Notes and/or Labor time
                    if (setup.TechNotesRequired() && info.getTechnicianNotesToDisplay().equals("")) {
                        // Checking the box on an open work order first requires technician notes
                        // when setup asks for them, then complete labor when labor time is
                        // required.
                        throw new Exception(getResources().getString(R.string.required_technotes));
                    }
                    // Counts timelogs that are neither deleted nor pick-ups, and each counted log
                    // needs both an actual start and an actual finish. For example, one deleted
                    // log plus one log with start and finish gives count 1 and passes. With only a
                    // pick-up log, count stays 0 and the save fails.
                    if (setup.LaborTimeRequired()) {
                        int count = 0;
                        boolean hasAllLabor = true;
                        ArrayList<Timelog> timelogs = getWorkOrder().getWorkOrderLabor().getTimelogs();
                        if (timelogs != null && timelogs.size() > 0) {
                            for (Timelog t : timelogs) {
                                if (!t.getIsDeleted() && !t.getIsPickUp()) {
                                    count++;
                                    if (t.getActualStartDateToDisplay().equals("") || t.getActualFinishDateToDisplay().equals("")) {
                                        hasAllLabor = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!hasAllLabor || count == 0) {
                            throw new Exception(getResources().getString(R.string.required_labor));
                        }
                    }
                    // Completion sets the completed date in local 12-hour form with AM/PM, stamps
                    // a GMT status time and forces StatusNew to "Work Completed" with an empty
                    // reason. This is needed because no status spinner exists in this mode.
                    getWorkOrder().setIsCompleted(true);
                    CharSequence date = DateFormat.format("MM/dd/yyyy h:mm aa", new Date());
                    getWorkOrder().setCompletedDate(date.toString());

                    info.setGMTStatus(Common.getGMTDate());
                    info.setStatusNew("Work Completed");
                    info.setReasonNew("");
                } else if (!_cbComplete.isChecked() && getWorkOrder().getIsCompleted()) {
                    // Unchecking a completed work order clears the completed date and GMT status
                    // time and restores the original status and reason.
                    getWorkOrder().setIsCompleted(false);
                    getWorkOrder().setCompletedDate("");

                    info.setStatusNew(info.getStatusOrig());
                    info.setGMTStatus("");

                    info.setReasonNew(info.getReasonOrig());
                }
            } else {
                //if status is Work Completed and WO is opened, set as completed
                if (_spinStatus.getSelectedItem().equals("Work Completed") && !getWorkOrder().getIsCompleted()) {
                    //Also check WO setup to see if we need Tech Notes and/or Labor time
                    if (setup.TechNotesRequired() && info.getTechnicianNotesToDisplay().equals("")) {
                        // With statuses configured, choosing "Work Completed" on an open work
                        // order applies the same notes and labor checks. The status value itself
                        // is written later by the StatusNew block.
                        throw new Exception(getResources().getString(R.string.required_technotes));
                    }
                    if (setup.LaborTimeRequired()) {
                        int count = 0;
                        boolean hasAllLabor = true;
                        ArrayList<Timelog> timelogs = getWorkOrder().getWorkOrderLabor().getTimelogs();
                        if (timelogs != null && timelogs.size() > 0) {
                            for (Timelog t : timelogs) {
                                if (!t.getIsDeleted() && !t.getIsPickUp()) {
                                    count++;
                                    if (t.getActualStartDateToDisplay().equals("") || t.getActualFinishDateToDisplay().equals("")) {
                                        hasAllLabor = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!hasAllLabor || count == 0) {
                            throw new Exception(getResources().getString(R.string.required_labor));
                        }
                    }

                    // Only the completion flag and date change here. Moving the spinner away from
                    // "Work Completed" on a completed work order clears both.
                    getWorkOrder().setIsCompleted(true);
                    CharSequence date = DateFormat.format("MM/dd/yyyy h:mm aa", new Date());
                    getWorkOrder().setCompletedDate(date.toString());
                }else if (!_spinStatus.getSelectedItem().equals("Work Completed") && getWorkOrder().getIsCompleted()) {
                    getWorkOrder().setIsCompleted(false);
                    getWorkOrder().setCompletedDate("");
                }
            }

            //When the WO is completed, check the category setup for image and signature requirements
            //Images and signatures are looked for in the not synced and synced folders,
            //then among those already linked to the WO
            if ((getWorkOrder().getIsCompleted()) && !Common.isEmpty(category)) {

                // These rules apply only to a completed work order with a category. Image files
                // are counted in the work order's NotSynced and Synced picture folders, and
                // attached images are checked only when both folders are empty. Signatures are
                // counted the same way in the signature folders, falling back to the signature
                // object.
                boolean hasImage = true;
                boolean hasSignature = true;
                boolean imageRequired = setup.getCategoryImageRequired(category);
                boolean signatureRequired = setup.getCategorySignatureRequired(category);

                if(imageRequired) {
                    int imgCount = 0;

                    File img = new File(Global.PictureFolderPath(mWOCode, "NotSynced"));
                    if(img.exists()) {
                        imgCount += img.listFiles().length;
                    }

                    img = new File(Global.PictureFolderPath(mWOCode, "Synced"));
                    if(img.exists()) {
                        imgCount += img.listFiles().length;
                    }

                    if(imgCount < 1) {
                        if(getWorkOrder().getImageAttachments() == null || getWorkOrder().getImageAttachments().isEmpty()) {
                            hasImage = false;
                        }
                    }
                }

                if(signatureRequired) {
                    int sigCount = 0;

                    File sig = new File(Global.SignatureFolderPath(mWOCode, "NotSynced"));
                    if(sig.exists()) {
                        sigCount += sig.listFiles().length;
                    }

                    sig = new File(Global.SignatureFolderPath(mWOCode, "Synced"));
                    if(sig.exists()) {
                        sigCount += sig.listFiles().length;
                    }

                    if(sigCount < 1) {
                        if (getWorkOrder().getWorkOrderSignature() == null) {
                            hasSignature = false;
                        }
                    }
                }

                // Both missing gives the combined message. Otherwise the signature rule is
                // reported before the image rule.
                if(hasImage == false && hasSignature == false) {
                    throw new Exception(getString(R.string.img_and_sig_required));
                } else if(hasSignature == false) {
                    throw new Exception(getString(R.string.sig_required));
                } else if (hasImage == false) {
                    throw new Exception(getString(R.string.img_required));
                }
            }

            // A code starting with "New" marks a newly created work order: the list activity's
            // static flag is set and the creation time is stamped in GMT.
            if(mWOCode.startsWith("New")) {
                WorkOrderListActivity._createdNewWO = true;
                info.setGMTCreated(Common.getGMTDate());
            }

            // Each field follows the same rule. A New value is written when one already exists, so
            // it keeps tracking edits even back to the original, or when the screen value differs
            // from the displayed one. For example, shown "A" and field "A" with no New value
            // leaves it untouched, while field "B" stores New "B".
            if (info.getTemplateNew() != null || (!info.getTemplateToDisplay().equals(templ))) {
                info.setTemplateNew(templ);
            }
            if (info.getPropertyCodeNew() != null || (!info.getPropertyCodeToDisplay().equals(pCode))) {
                info.setPropertyCodeNew(pCode);
            }
            if (info.getBuildingNew() != null || (!info.getBuildingCodeToDisplay().equals(bCode))) {
                info.setBuildingNew(bCode);
            }
            if (info.getUnitNew() != null || (!info.getUnitToDisplay().equals(uCode))) {
                info.setUnitNew(uCode);
            }

            if (info.getAssetNew() != null || (!info.getAssetToDisplay().equals(aCode))) {
                info.setAssetNew(aCode);
            }
            if (info.getPriorityNew() != null || (!info.getPriorityToDisplay().equals(priority))) {
                info.setPriorityNew(priority);
            }
            if (info.getContactNew() != null || (!info.getContactToDisplay().equals(contact))) {
                info.setContactNew(contact);
            }
            if (info.getContactInfoNew() != null || (!info.getContactInfoToDisplay().equals(cinfo))) {
                info.setContactInfoNew(cinfo);
            }

            if (info.getContactEmailNew() != null || (!info.getContactEmailToDisplay().equals(cemail))) {
                info.setContactEmailNew(cemail);
            }

            if (info.getBriefDescNew() != null || (!info.getBriefDescToDisplay().equals(brief))) {
                info.setBriefDescNew(brief);
            }
            if (info.getProblemDescNew() != null || (!info.getProblemDescToDisplay().equals(desc))) {
                info.setProblemDescNew(desc);
            }
            if (info.getOKToEnterNew() != null || (!info.getOKToEnterToDisplay().equals(okEntry))) {
                info.setOKToEnterNew(okEntry);
            }
            if (info.getAccessNotesNew() != null || (!info.getAccessNotesToDisplay().equals(access))) {
                info.setAccessNotesNew(access);
            }
            if (info.getCategoryNew() != null || (!info.getCategoryToDisplay().equals(category))) {
                info.setCategoryNew(category);
            }
            if (info.getSubCategoryNew() != null || (!info.getSubCategoryToDisplay().equals(subcategory))) {
                info.setSubCategoryNew(subcategory);
            }
            if (info.getTenantNew() != null || (!info.getTenantToDisplay().equals(tenant))) {
                info.setTenantNew(tenant);
            }
            if (info.getTenantResponsibleNew() != null || (!info.getTenantResponsibleToDisplay().equals(tenantResponsible))) {
                info.setTenantResponsibleNew(tenantResponsible);
            }

            // A change from an existing non-empty status stamps the GMT status time. It also
            // appends a WorkOrderStatusChange with status, reason and that time when status
            // restriction or change tracking is enabled.
            if (info.getStatusToDisplay() != null && !info.getStatusToDisplay().equals("")) {
                if (!info.getStatusToDisplay().equals(status)) {
                    String gmtDate = Common.getGMTDate();
                    info.setGMTStatus(gmtDate);

                    if(setup.getUseStatusRestrictionSetup() || setup.getEnableMobileWOStatusChangeTracking()) {
                        WorkOrderStatusChange statusChange = new WorkOrderStatusChange(status, reason, gmtDate);
                        getWorkOrder().getStatusChanges().add(statusChange);
                    }
                }
            }

            // A work order that had no status gets its first status recorded under the same setup
            // flags, except when the chosen status is "call" in any letter case.
            if(info.getStatusToDisplay().equals("") && !status.equalsIgnoreCase("call")) {
                if(setup.getUseStatusRestrictionSetup() || setup.getEnableMobileWOStatusChangeTracking()) {
                    String gmtDate = Common.getGMTDate();
                    info.setGMTStatus(gmtDate);

                    WorkOrderStatusChange statusChange = new WorkOrderStatusChange(status, reason, gmtDate);
                    getWorkOrder().getStatusChanges().add(statusChange);
                }
            }

            // Status and reason New values are written only when statuses are configured. Without
            // statuses the checkbox branch above has already set StatusNew.
            if (setup.getStatuses().size() > 0) {
                if (info.getStatusNew() != null || !info.getStatusToDisplay().equals(status)) {
                    info.setStatusNew(status);
                }
                if (info.getReasonNew() != null || !info.getReasonToDisplay().equals(reason)) {
                    info.setReasonNew(reason);
                }
            }

            // All seven user-defined values go through the same New-value rule as the fixed
            // fields, index for index.
            for(int i = 0; i < 7; i++) {
                String value = mUserDefinedValueList.get(i).getText().toString().trim();
                if (info.getUserDefinedNew(i) != null || (!info.getUserDefinedToDisplay(i).equals(value))) {
                    info.setUserDefinedNew(i, value);
                }
            }

            // Every sync result message is marked edited "Yes". This switches the field for that
            // message to the saved background, and the next populateWorkOrderInfo neither shows
            // its error nor adds its text to errMsg. Field numbering is shifted here:
            // UserDefined0Err belongs to the first user-defined field.
            for (SyncResultMessage message : info.getSyncResultMessages()) {
                message.setIsEdited("Yes");
                String nodeName = message.getNodeName();
                if (nodeName.equals("PropertyCodeErr")) {
                    _etProperty.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("BuildingCodeErr")) {
                    mBuilding.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UnitErr")) {
                    _etUnit.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("AssetErr")) {
                    mAsset.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("CategoryErr")) {
                    _spinCategory.setBackgroundResource(R.drawable.dropdown_saved_bg);
                } else if (nodeName.equals("SubCategoryErr")) {
                    _spinSubCategory.setBackgroundResource(R.drawable.dropdown_saved_bg);
                } else if (nodeName.equals("PriorityErr")) {
                    _spinPriority.setBackgroundResource(R.drawable.dropdown_saved_bg);
                } else if (nodeName.equals("StatusErr")) {
                    _spinStatus.setBackgroundResource(R.drawable.dropdown_saved_bg);
                } else if (nodeName.equals("ReasonErr")) {
                    _spinReason.setBackgroundResource(R.drawable.dropdown_saved_bg);
                } else if (nodeName.equals("BriefDescErr")) {
                    _etBriefDesc.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("CallerNameErr")) {
                    _etContact.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("CallerPhoneErr")) {
                    _etContactInfo.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("CallerEmailErr")) {
                    mCallerEmail.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("OkToEnterErr")) {
                    _spinOKToEnter.setBackgroundResource(R.drawable.dropdown_saved_bg);
                } else if (nodeName.equals("ProblemDescErr")) {
                    mProblemDesc.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("AccessNotesErr")) {
                    mAccessNotes.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined0Err")) {
                    mUserDefined1Value.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined1Err")) {
                    mUserDefined2Value.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined2Err")) {
                    mUserDefined3Value.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined3Err")) {
                    mUserDefined4Value.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined4Err")) {
                    mUserDefined5Value.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined5Err")) {
                    mUserDefined6Value.setBackgroundResource(R.drawable.edit_text_saved);
                } else if (nodeName.equals("UserDefined6Err")) {
                    mUserDefined7Value.setBackgroundResource(R.drawable.edit_text_saved);
                }
            }

            // The pick-up path is taken only after a template added a pick-up timelog during this
            // session.
            if (mTemplatePickUp) {
                saveAndPickUpWorkOrder();
            } else {
                saveWorkOrder();
            }
            // The result and finish happen only after persisting succeeds. Any exception above
            // keeps the form open with its values.
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);

        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Does nothing when there is no work order. It queues the work order for sync and moves the
     * status to scheduled when status restriction or tracking is on. Then saveAndPickUp persists
     * it and Global.initWOCache rebuilds the cached work orders.
     */
    private void saveAndPickUpWorkOrder() throws Exception {
        if (getWorkOrder() == null) {
            return;
        }

        getWorkOrder().setSyncStatus("Queued");
        WorkOrderSetup setup = Global.WOSetup(this);
        if(setup.getUseStatusRestrictionSetup() || setup.getEnableMobileWOStatusChangeTracking()) {
            getWorkOrder().setStatusToScheduledOnPickUp();
        }
        getWorkOrder().saveAndPickUp(this);
        Global.initWOCache(this);
    }

    /**
     * Takes a View so it can serve as a click handler; the view only supplies the context for the
     * error dialog. Web services below 2.1 show an update notice: for example, 2.0 fails the minor
     * test and 1.9 fails on the major number. Otherwise a text dialog edits a copy of the problem
     * description.
     */
    public void gotoEditProblemDesc(View view) {

        try {
            if (mVersion.getMajor() <= 2 && (mVersion.getMajor() != 2 || mVersion.getMinor() < 1)) {
                Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_this_field)).show();
            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.problem_desc_label);
                View root = LayoutInflater.from(this).inflate(R.layout.text_area_dialog, null);
                EditText edit = (EditText) root.findViewById(R.id.etTextArea);
                edit.setText(mProblemDesc.getText().toString());
                alert.setView(root);
                alert.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alert.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Dialog diag = (Dialog) dialog;

                        //Retrieve the information from the notes box to save it
                        String desc = ((EditText) diag.findViewById(R.id.etTextArea)).getText().toString().trim();
                        // OK only copies the trimmed text into the form. The work order changes
                        // when save compares it with the stored description.
                        mProblemDesc.setText(desc);
                    }

                });

                alert.create().show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Captures the priority at finger-up, before the dropdown choice is made, so a cancelled notes
     * dialog can restore it. Returning false lets the spinner still handle the touch.
     */
    private View.OnTouchListener mPriorityTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                _originalPriority = (String) _spinPriority.getSelectedItem();
            }
            return false;
        }
    };

    /**
     * Captures the priority on D-pad center for the same reason, covering keyboard navigation.
     */
    private View.OnKeyListener mPriorityKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            if(i == KeyEvent.KEYCODE_DPAD_CENTER) {
                _originalPriority = (String) _spinPriority.getSelectedItem();
            }
            return false;
        }
    };

    /**
     * Active only after priority notes were entered. It reopens the notes dialog, and OK
     * overwrites the priority notes directly on the work order information.
     */
    private View.OnClickListener mPriorityLabelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                openPriorityNotes(R.string.priority_notes, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog diag = (Dialog) dialog;

                        //Retrieve the information from the priority notes box to save it
                        String prioNotes = ((EditText) diag.findViewById(R.id.etTextArea)).getText().toString().trim();
                        getWorkOrder().getWorkOrderInformation().setPriorityNotes(prioNotes);
                    }

                });
            } catch(Exception e) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), e.toString()).show();
            }
        }
    };
    /**
     * One-shot flag that swallows the next priority selection event after a programmatic
     * setSelection. That event resets it, so the following user choice is handled normally.
     */
    private boolean mPrioritySelectBypass = false;
    /**
     * Priority notes are needed only for an existing work order whose priority moved away from its
     * original value on a setup that requires them. Otherwise the label goes back to plain text
     * with no link. When notes are needed, the dialog opens, and OK stores the notes and turns the
     * label into an underlined link that reopens them.
     */
    private OnItemSelectedListener mPrioritySelect = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int arg2, long arg3) {
            try {
                if (!mPrioritySelectBypass) {
                    String priority = (String) _spinPriority.getSelectedItem();
                    //If new WO, or priority not changed, or priority notes not required, clear out notes link
                    if (!Global.WOSetup(MainActivity.this).PriorityNotesRequired() ||
                            mWOCode.startsWith("New") ||
                            priority.equals(getWorkOrder().getWorkOrderInformation().getPriorityOrig())) {
                        //Clear notes link
                        mPriorityLabel.setClickable(false);
                        // This also removes any notes link a previous change created, so going
                        // back to the original priority hides it.
                        mPriorityLabel.setText(getResources().getString(R.string.priority));
                        mPriorityLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));
                        mPriorityLabel.setPaintFlags(mPriorityLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        mPriorityLabel.setOnClickListener(null);
                        mPriorityLabel.invalidate();
                    } else {
                        //Launch dialog if priority notes required
                        openPriorityNotes(R.string.priority_reason, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Dialog diag = (Dialog) dialog;

                                //Retrieve the information from the notes box to save it
                                String priorityNotes = ((EditText) diag.findViewById(R.id.etTextArea)).getText().toString().trim();
                                getWorkOrder().getWorkOrderInformation().setPriorityNotes(priorityNotes);
                                mPriorityLabel.setClickable(true);
                                mPriorityLabel.setTextColor(getResources().getColor(R.color.default_edit_text));
                                mPriorityLabel.setText(getResources().getString(R.string.link_priority));
                                mPriorityLabel.setPaintFlags(mPriorityLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                mPriorityLabel.setOnClickListener(mPriorityLabelClick);
                                mPriorityLabel.invalidate();
                            }

                        });
                    }
                } else {
                    mPrioritySelectBypass = false;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), e.toString()).show();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }

    };

    /**
     * Builds the priority notes dialog with a 500-character limit, prefilled with the current
     * notes. Cancel, back and dismiss all restore _originalPriority with the bypass flag set, so
     * restoring does not reopen this dialog. The caller's listener decides what OK stores.
     */
    public void openPriorityNotes(int title, OnClickListener listener) throws Exception{

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle(title);
        View root = LayoutInflater.from(this).inflate(R.layout.text_area_dialog, null);
        EditText edit = (EditText) root.findViewById(R.id.etTextArea);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(500);
        edit.setFilters(filterArray);
        edit.setText(getWorkOrder().getWorkOrderInformation().getPriorityNotes());
        alert.setView(root);
        alert.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                //Reset priority back to original without triggering the spinner listener
                mPrioritySelectBypass = true;
                // setSelection with animate false. The position comes from indexOf on
                // _priorityList, so the restored value must appear in that list.
                _spinPriority.setSelection(_priorityList.indexOf(_originalPriority), false);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Reset priority back to original without triggering the spinner listener
                mPrioritySelectBypass = true;
                _spinPriority.setSelection(_priorityList.indexOf(_originalPriority), false);
            }
        });
        alert.setPositiveButton(android.R.string.ok, listener);
        alert.create().show();

    }

    /**
     * Same version gate and dialog flow as the problem description, applied to the access notes
     * field. The value reaches the work order only when save runs.
     */
    public void gotoEditAccessNotes(View view) {

        try {
            if (mVersion.getMajor() <= 2 && (mVersion.getMajor() != 2 || mVersion.getMinor() < 1)) {
                Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_this_field)).show();
            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.access_notes_label);
                View root = LayoutInflater.from(this).inflate(R.layout.text_area_dialog, null);
                EditText edit = (EditText) root.findViewById(R.id.etTextArea);
                edit.setText(mAccessNotes.getText().toString());
                alert.setView(root);
                alert.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alert.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Dialog diag = (Dialog) dialog;

                        //Retrieve the information from the notes box to save it
                        String note = ((EditText) diag.findViewById(R.id.etTextArea)).getText().toString().trim();
                        mAccessNotes.setText(note);
                    }

                });

                alert.create().show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Shows all properties with code and description. Selecting one fills both the code and name
     * fields; save later checks that any building, unit and asset still belong to it.
     */
    public void gotoPropertyLookupList(View view) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            LookupDialogFragment dialogFragment = LookupDialogFragment.newInstance(R.string.prop_hdr);
            LookupAdapter<Property> adapterProp = new LookupAdapter<>(this, _propertyList, ValueType.Two, false);
            dialogFragment.setAdapter(adapterProp);
            dialogFragment.setOnSelectItemListener(new OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    _etProperty.setText(item.getValue());
                    _etPropertyName.setText(item.getDesc());
                }

            });

            dialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Needs a property code first, since buildings are listed per property. Selecting one writes
     * only the building code.
     */
    public void gotoBuildingLookupList() {
        try {
            String propertyCode = _etProperty.getText().toString().trim();
            if(propertyCode.equals("")) {
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.property_first)).show();
            } else {
                Global.popBuildingLookupList(this, propertyCode, new OnSelectItemListener() {
                    @Override
                    public void selectItem(BaseLookupItem item) {
                        mBuilding.setText(item.getValue());
                    }

                });
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Needs a property code first, since units are listed per property. Selecting one writes only
     * the unit code.
     */
    public void gotoUnitLookupList(View view) {
        try {
            String propertyCode = _etProperty.getText().toString().trim();
            if(propertyCode.equals("")) {
                Common.getSimpleAlertDialog(view.getContext(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.property_first)).show();
            } else {
                Global.popUnitLookupList(this, propertyCode, new OnSelectItemListener() {
                    @Override
                    public void selectItem(BaseLookupItem item) {
                        _etUnit.setText(item.getValue());
                    }

                });
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Lists assets for the entered property and unit; the unit may be empty. After a choice, the
     * warranty icon is shown if the asset's warranty runs to midnight at the start of today or
     * later, using mAssetList.
     */
    public void goToAssetLookupList(View view) {
        try {
            String prop = _etProperty.getText().toString().trim();
            String unit = _etUnit.getText().toString().trim();

            if(prop.equals("")) {
                Common.getSimpleAlertDialog(view.getContext(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.property_first)).show();
            } else {
                ArrayList<AssetLookup> lookups = Global.WOSetup(this).getAssetsByPropAndUnit(prop, unit);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                LookupDialogFragment dialogFragment = LookupDialogFragment.newInstance(R.string.asset_hdr);
                LookupAdapter<AssetLookup> adapterAsset = new LookupAdapter<>(this, lookups, ValueType.Two, false);
                dialogFragment.setAdapter(adapterAsset);
                dialogFragment.setOnSelectItemListener(new OnSelectItemListener() {
                    @Override
                    public void selectItem(BaseLookupItem item) {
                        mAsset.setText(item.getValue());

                        mWarranty.setVisibility(ImageView.GONE);
                        Calendar yesterday = Calendar.getInstance();
                        yesterday.set(Calendar.HOUR_OF_DAY, 0);
                        yesterday.set(Calendar.MINUTE, 0);
                        yesterday.set(Calendar.SECOND, 0);
                        yesterday.set(Calendar.MILLISECOND, 0);
                        for (AssetLookup a : mAssetList) {
                            if (a.getCode().equals(item.getValue())) {
                                if (a.getWarrantyExpirationDate() != null && a.getWarrantyExpirationDate().getTime() >= yesterday.getTime().getTime()) {
                                    mWarranty.setVisibility(ImageView.VISIBLE);

                                } else {
                                    mWarranty.setVisibility(ImageView.GONE);
                                }
                                break;
                            }
                        }
                    }

                });

                dialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Lists templates by code only. Choosing the template already shown does nothing; any other
     * choice starts loadTemplateTask to fetch and apply it.
     */
    public void goToTemplateLookupList() {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            LookupDialogFragment dialogFragment = LookupDialogFragment.newInstance(R.string.template_hdr);
            LookupAdapter<WOTemplate> adapterTemplate = new LookupAdapter<>(this, mTemplateList, ValueType.One, false);
            dialogFragment.setAdapter(adapterTemplate);
            dialogFragment.setOnSelectItemListener(new OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    String currentTemplate = mTemplate.getText().toString().trim();
                    String selectedTemplate = item.getValue().trim();
                    if(!selectedTemplate.equals(currentTemplate)) {
                        loadTemplateTask task = new loadTemplateTask(selectedTemplate);
                        task.execute();
                    }
                }
            });

            dialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
        }
    }
    /**
     * Uses the cached tenants only when the list is non-empty and was fetched for the same
     * property and unit. Otherwise it needs a connection and starts getTenantsTask, which calls
     * this method again after a successful non-empty fetch, so the second call takes the cached
     * branch. An empty result shows nothing and the next tap fetches again.
     */
    public void goToTenantLookupList() {
        try {
            String propertyCode = _etProperty.getText().toString().trim();
            String unitCode = _etUnit.getText().toString().trim();

            if(mTenantList != null && mTenantList.size() > 0 && propertyCode.equals(mTenantPropertyCode) && unitCode.equals((mTenantUnitCode))) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                LookupDialogFragment dialogFragment = LookupDialogFragment.newInstance(R.string.tenant_hdr);
                LookupAdapter<Tenant> adapterTenant = new LookupAdapter<Tenant>(this, mTenantList, ValueType.Two, false);
                dialogFragment.setAdapter(adapterTenant);
                // Clearing lets the user remove the tenant; the listener then gets a null item and
                // blanks the field.
                dialogFragment.setAllowClear(true);
                dialogFragment.setOnSelectItemListener(new OnSelectItemListener() {
                    @Override
                    public void selectItem(BaseLookupItem item) {
                        if (item != null) {
                            mTenant.setText(item.getValue());
                        } else {
                            mTenant.setText("");
                        }
                    }
                });

                dialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
            } else {
                if(Global.isConnectedToInternet(this)) {
                    getTenantsTask task = new getTenantsTask(propertyCode, unitCode);
                    task.execute();
                } else {
                    Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString()).show();
        }
    }

    /**
     * Does nothing for a null or empty list or a null target field. Otherwise it shows the values
     * by code only and writes the chosen value into the given field.
     */
    public void goToUserDefinedLookupList(ArrayList<UserDefinedLookup> list, String title, EditText valueEt) {
        if (list != null && list.size() > 0) {
            if(valueEt != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                LookupDialogFragment dialogFragment = LookupDialogFragment.newInstance(title);
                LookupAdapter<UserDefinedLookup> adapter = new LookupAdapter<UserDefinedLookup>(this, list, ValueType.One, false);
                dialogFragment.setAdapter(adapter);
                dialogFragment.setOnSelectItemListener(new OnSelectItemListener() {
                    @Override
                    public void selectItem(BaseLookupItem item) {
                        if (item != null) {
                            valueEt.setText(item.getValue());
                        }
                    }
                });

                dialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
            }
        }
    }

    /**
     * A message already marked edited gets the saved background and adds no text. Otherwise its
     * text is appended to errMsg on its own line and the field gets the error background.
     */
    private void highLightError(SyncResultMessage msg, View view ) {
        if (msg.getIsEdited() != null && msg.getIsEdited().equalsIgnoreCase("yes")) {
            view.setBackgroundResource(R.drawable.edit_text_saved);
        } else {
            errMsg.append(msg.getNodeValue() + "\n");
            view.setBackgroundResource(R.drawable.edit_text_error);
        }
    }

    /**
     * Same rule as highLightError, using the dropdown backgrounds.
     */
    private void highLightDropDownError(SyncResultMessage msg, View view ) {
        if (msg.getIsEdited() != null && msg.getIsEdited().equalsIgnoreCase("yes")) {
            view.setBackgroundResource(R.drawable.dropdown_saved_bg);
        } else {
            errMsg.append(msg.getNodeValue() + "\n");
            view.setBackgroundResource(R.drawable.dropdown_error_bg);
        }
    }

    //Set Up the Page with information that exists in the workOrder
    private void populateWorkOrderInfo() throws Exception {

        // Fills the form from the work order and must run after initAllLists and
        // initDropDownLists, because spinner selections are indexes into those lists and adapters.
        // Disabled flags and editability are applied first, then required-field backgrounds, sync
        // error highlights that override them, values, selections, user-defined rows and the
        // signature row.
        if(getWorkOrder() == null) {
            return;
        }

        //An out of sync work order is saved first
        if (getWorkOrder() != null && getWorkOrder().getResult().equalsIgnoreCase(StatusType.OutOfSync.toString())) {
            // The out-of-sync state is checked by comparing the result string with the enum name,
            // ignoring case.
            saveWorkOrder();
        }

        WorkOrderInformation info = getWorkOrder().getWorkOrderInformation();

        //The property comes disabled
        if(info.getIsPropertyDisabled()) {
            // Disabled flags from the work order only ever turn controls off; nothing here turns
            // them back on.
            mPropertyLabel.setClickable(false);
            mPropertyLabel.setFocusable(false);
            _etProperty.setEnabled(false);
            _etProperty.setFocusable(false);
        }

        //The Category dropdown comes disabled
        if(info.getIsCategoryDisabled()) {
            _spinCategory.setEnabled(false);
            _spinCategory.setFocusable(false);
        }

        //The Sub-Category dropdown comes disabled
        if(info.getIsSubcategoryDisabled()) {
            _spinSubCategory.setEnabled(false);
            _spinSubCategory.setFocusable(false);
        }

        // A status that comes disabled locks the status spinner the same way.
        if(info.getIsStatusDisabled()) {
            _spinStatus.setEnabled(false);
            _spinStatus.setFocusable(false);
        }

        // Called after the disabled flags so that both sets of restrictions apply together.
        checkIsEditable();

        // Each populate starts with an empty message list, so errors from an earlier pass are not
        // repeated.
        errMsg = new StringBuilder();

        WorkOrderSetup setup = Global.WOSetup(this);
        // Required backgrounds are set before the sync error loop, so an error or saved highlight
        // on the same field replaces the required look.
        if (setup.PriorityRequired()) {
            _spinPriority.setBackgroundResource(R.drawable.dropdown_required_bg);
        }
        if (setup.CategoryRequired() == RequiredCategorySubCategory.CategoryOnly.index()) {
            _spinCategory.setBackgroundResource(R.drawable.dropdown_required_bg);
        }
        if (setup.CategoryRequired() == RequiredCategorySubCategory.Both.index()) {
            _spinCategory.setBackgroundResource(R.drawable.dropdown_required_bg);
            _spinSubCategory.setBackgroundResource(R.drawable.dropdown_required_bg);
        }
        if(setup.isReasonRequired(info.getStatusToDisplay())) {
            _spinReason.setBackgroundResource(R.drawable.dropdown_required_bg);
        }
        if (setup.BriefDescRequired()) {
            _etBriefDesc.setBackgroundResource(R.drawable.edit_text_mandatory);
        }
        if (setup.ProblemDescRequired()) {
            mProblemDesc.setBackgroundResource(R.drawable.edit_text_mandatory);
        }
        if (setup.AccessNotesRequired()) {
            mAccessNotes.setBackgroundResource(R.drawable.edit_text_mandatory);
        }
        if(mUserDefinedList != null && (mUserDefinedList.size() > 0)) {
            for(int i = 0; i < 7; i++) {
                if(mUserDefinedList.get(i) != null) {
                    if(mUserDefinedList.get(i).getIsRequired()) {
                        mUserDefinedValueList.get(i).setBackgroundResource(R.drawable.edit_text_mandatory);
                    }
                }
            }
        }


        // Maps each server error node to its field. BillToErr highlights the tenant field, and
        // UserDefined{i}Err highlights field i+1. A WorkOrderInformationErr not yet edited is put
        // at the start of the message with a "Work Order: " prefix.
        for (SyncResultMessage msg : getWorkOrder().getWorkOrderInformation().getSyncResultMessages()) {
            String nodeName = msg.getNodeName();
            if (nodeName.equals("PropertyCodeErr")) {
                highLightError(msg, _etProperty);
            } else if (nodeName.equals("BuildingCodeErr")) {
                highLightError(msg, mBuilding);
            } else if (nodeName.equals("UnitErr")) {
                highLightError(msg, _etUnit);
            } else if (nodeName.equals("AssetErr")) {
                highLightError(msg, mAsset);
            } else if (nodeName.equals("PriorityErr")) {
                highLightDropDownError(msg, _spinPriority);
            } else if (nodeName.equals("CategoryErr")) {
                highLightDropDownError(msg, _spinCategory);
            } else if (nodeName.equals("SubCategoryErr")) {
                highLightDropDownError(msg, _spinSubCategory);
            } else if (nodeName.equals("StatusErr")) {
                highLightDropDownError(msg, _spinStatus);
            } else if (nodeName.equals("ReasonErr")) {
                highLightDropDownError(msg, _spinReason);
            } else if (nodeName.equals("BriefDescErr")) {
                highLightError(msg, _etBriefDesc);
            } else if (nodeName.equals("ProblemDescErr")) {
                highLightError(msg, mProblemDesc);
            } else if (nodeName.equals("AccessNotesErr")) {
                highLightError(msg, mAccessNotes);
            } else if (nodeName.equals("CallerNameErr")) {
                highLightError(msg, _etContact);
            } else if (nodeName.equals("CallerPhoneErr")) {
                highLightError(msg, _etContactInfo);
            } else if (nodeName.equals("CallerEmailErr")) {
                highLightError(msg, mCallerEmail);
            } else if (nodeName.equals("OkToEnterErr")) {
                highLightDropDownError(msg, _spinOKToEnter);
            } else if (nodeName.equals("BillToErr")) {
                highLightError(msg, mTenant);
            } else if (nodeName.equals("UserDefined0Err")) {
                highLightError(msg, mUserDefined1Value);
            } else if (nodeName.equals("UserDefined1Err")) {
                highLightError(msg, mUserDefined2Value);
            } else if (nodeName.equals("UserDefined2Err")) {
                highLightError(msg, mUserDefined3Value);
            } else if (nodeName.equals("UserDefined3Err")) {
                highLightError(msg, mUserDefined4Value);
            } else if (nodeName.equals("UserDefined4Err")) {
                highLightError(msg, mUserDefined5Value);
            } else if (nodeName.equals("UserDefined5Err")) {
                highLightError(msg, mUserDefined6Value);
            } else if (nodeName.equals("UserDefined6Err")) {
                highLightError(msg, mUserDefined7Value);
            } else if (nodeName.equals("WorkOrderInformationErr")) {
                if (!(msg.getIsEdited() != null && msg.getIsEdited().equalsIgnoreCase("yes")))
                    errMsg.insert(0, "Work Order: " + msg.getNodeValue() + "\n");
            }
        }

        // Shows the collected messages; the label is empty when there are none.
        TextView tv = (TextView) findViewById(R.id.lblErrorMessage);
        tv.setText(errMsg.toString());

        //Init template
        mTemplate.setText(info.getTemplateToDisplay());

        //Init text fields
        _etProperty.setText(info.getPropertyCodeToDisplay());
        // The property name comes from the setup property tree. It is blank when the code is empty
        // or not found.
        if(!Common.isEmpty(info.getPropertyCodeToDisplay())) {
            Property property = (Property) Global.WOSetup(this).getPropertyTree().get(info.getPropertyCodeToDisplay());
            if (property != null) {
                _etPropertyName.setText(property.getName());
            } else {
                _etPropertyName.setText("");
            }
        } else {
            _etPropertyName.setText("");
        }

        _etContactInfo.setText(info.getContactInfoToDisplay());
        _etContact.setText(info.getContactToDisplay());
        mCallerEmail.setText(info.getContactEmailToDisplay());
        mBuilding.setText(info.getBuildingCodeToDisplay());
        _etUnit.setText(info.getUnitToDisplay());
        mAsset.setText(info.getAssetToDisplay());
        // The icon starts hidden. It turns visible only for a matching asset whose warranty runs
        // to midnight at the start of today or later; setup.getAssets() is the same source
        // initAllLists stores in mAssetList.
        mWarranty.setVisibility(ImageView.GONE);
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        for (AssetLookup a : setup.getAssets()) {
            if (a.getCode().equals(info.getAssetToDisplay())) {
                if (a.getWarrantyExpirationDate() != null && a.getWarrantyExpirationDate().getTime() >= yesterday.getTime().getTime()) {
                    mWarranty.setVisibility(ImageView.VISIBLE);
                } else {
                    mWarranty.setVisibility(ImageView.GONE);
                }
                break;
            }
        }
        _etBriefDesc.setText(info.getBriefDescToDisplay());
        _tvAddress.setText(info.getAddress().getAddressString());
        mProblemDesc.setText(info.getProblemDescToDisplay());
        mAccessNotes.setText(info.getAccessNotesToDisplay());
        mMaintNotes.setText(info.getMaintenanceNotes());
        mTenant.setText(info.getTenantToDisplay());
        mOccupantName.setText(info.getOccupantNameToDisplay());
        // The occupant row appears only when there is an occupant name.
        if(Common.isEmpty(info.getOccupantNameToDisplay())) {
            mOccupantRow.setVisibility(View.GONE);
        } else {
            mOccupantRow.setVisibility(View.VISIBLE);
        }
        mVendorName.setText(info.getVendorNameToDisplay());

        //Init drop down fields

        _originalCategory = info.getCategoryToDisplay();
        // _originalCategory is set just before this selection, so mCategorySelect sees no change.
        // Without it, the subcategories that initAllLists already loaded for this category would
        // be reloaded and their selection reset.
        _spinCategory.setSelection(_categoryList.indexOf(info.getCategoryToDisplay()));
        _spinSubCategory.setSelection(_subCategoryList.indexOf(info.getSubCategoryToDisplay()));

        if (info.getStatusToDisplay() != null && !info.getStatusToDisplay().equals("")) {
            // Setting _originalStatus first keeps mStatusSelect from reloading reasons for the
            // stored status. A status missing from the allowed list is placed first in the status
            // adapter so it can still be shown, together with its reason when reasons are enabled.
            _originalStatus = info.getStatusToDisplay();
            if(_statusList.contains(_originalStatus)) {
                _spinStatus.setSelection(_statusList.indexOf(_originalStatus));
                _spinReason.setSelection(_reasonList.indexOf(info.getReasonToDisplay()));
            } else {
                adapterStatus.insert(_originalStatus, 0);
                if(Global.WOSetup(this).ReasonEnabled() && (info.getReasonToDisplay() != null && !info.getReasonToDisplay().equals(""))) {
                    adapterReason.insert(info.getReasonToDisplay(), 0);
                }
            }
        }

        // With reasons disabled, a stored reason is still placed first and selected. This lets
        // save, which reads the reason spinner whenever statuses are configured, keep it.
        if(!Global.WOSetup(this).ReasonEnabled() && (info.getReasonToDisplay() != null && !info.getReasonToDisplay().equals(""))) {
            adapterReason.insert(info.getReasonToDisplay(), 0);
            _spinReason.setSelection(0);
        }

        // A stored "yes" in any letter case selects position 0; any other value, including empty,
        // selects position 1.
        if (info.getOKToEnterToDisplay().equalsIgnoreCase("yes")) {
            _spinOKToEnter.setSelection(0);
        } else {
            _spinOKToEnter.setSelection(1);
        }

        if (info.getTenantResponsibleToDisplay().equalsIgnoreCase("yes")) {
            mTenantResponsible.setSelection(0);
        } else {
            mTenantResponsible.setSelection(1);
        }

        // The original is recorded and the bypass flag set, so this programmatic selection neither
        // opens the notes dialog nor resets the label.
        _originalPriority = info.getPriorityToDisplay();
        mPrioritySelectBypass = true;
        _spinPriority.setSelection(_priorityList.indexOf(info.getPriorityToDisplay()), false);

        //Priority label links to the notes when notes are required and the priority of an existing WO was changed
        if(Global.WOSetup(this).PriorityNotesRequired() &&
                !getWorkOrder().getWOCode().startsWith("New") &&
                info.getPriorityNew() != null &&
                !info.getPriorityOrig().equals(info.getPriorityNew())) {
            // The label becomes an underlined link to the notes only when an existing work order
            // has a New priority that differs from the original under a notes-required setup.
            mPriorityLabel.setClickable(true);
            mPriorityLabel.setTextColor(getResources().getColor(R.color.default_edit_text));
            mPriorityLabel.setText(getResources().getString(R.string.link_priority));
            mPriorityLabel.setPaintFlags(mPriorityLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mPriorityLabel.setOnClickListener(mPriorityLabelClick);
            mPriorityLabel.invalidate();
        } else {
            mPriorityLabel.setClickable(false);
            mPriorityLabel.setText(getResources().getString(R.string.priority));
            mPriorityLabel.setTextColor(getResources().getColor(R.color.defaulttextcolor));
            mPriorityLabel.setPaintFlags(mPriorityLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mPriorityLabel.setOnClickListener(null);
            mPriorityLabel.invalidate();
        }

        // Without configured statuses, completion is shown as a checkbox. With them, the status
        // row appears and the reason row follows ReasonEnabled.
        if (Global.WOSetup(this).getStatuses().size() == 0) {
            findViewById(R.id.status_row).setVisibility(View.GONE);
            findViewById(R.id.reason_row).setVisibility(View.GONE);
            findViewById(R.id.completed_row).setVisibility(View.VISIBLE);
            _cbComplete.setChecked(getWorkOrder().getIsCompleted());
        } else {
            findViewById(R.id.completed_row).setVisibility(View.GONE);
            findViewById(R.id.status_row).setVisibility(View.VISIBLE);
            if (Global.WOSetup(this).ReasonEnabled()) {
                findViewById(R.id.reason_row).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.reason_row).setVisibility(View.GONE);
            }
        }

        // Runs only when exactly seven fields are configured, and stops at the first null field.
        // Visible fields with a value list or RequiresWS become tappable rows whose value field
        // cannot take focus, so values come only from the lookup. RequiresWS fetches the list over
        // the web service for that index; otherwise the '^'-separated list is split, so
        // "Red^Green" gives two choices.
        if(mUserDefinedList != null && (mUserDefinedList.size() == 7)) {
            for(int i = 0; i < mUserDefinedList.size(); i++) {
                final UserDefinedField udf = mUserDefinedList.get(i);
                if(udf == null) {
                    break;
                }
                final int index = i;
                final TableRow tr = mUserDefinedRowList.get(i);
                final TextView udfLabel = mUserDefinedLabelList.get(i);
                final EditText et = mUserDefinedValueList.get(i);
                udfLabel.setText(udf.getLabel() + ":");
                et.setText(info.getUserDefinedToDisplay(i));
                if(udf.getIsVisible()) {
                    tr.setVisibility(View.VISIBLE);
                    if (!Common.isEmpty(udf.getList()) || udf.getRequiresWS()) {
                        tr.setFocusable(true);
                        tr.setClickable(true);
                        udfLabel.setTextColor(ContextCompat.getColor(this, R.color.default_edit_text));
                        // Adds the underline flag to the label's paint flags to mark the row as a
                        // lookup link.
                        udfLabel.setPaintFlags(mUserDefined1Label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        udfLabel.setClickable(false);
                        udfLabel.setFocusable(false);
                        et.setClickable(false);
                        et.setFocusable(false);

                        if(udf.getRequiresWS()) {
                            tr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(Global.isConnectedToInternet(MainActivity.this)) {
                                        getUserDefinedFieldsTask task = new getUserDefinedFieldsTask(index, mWOCode);
                                        task.execute();
                                    } else {
                                        Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                                    }
                                }
                            });
                        } else {
                            tr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String[] vals = udf.getList().split("\\^");
                                    ArrayList<UserDefinedLookup> data = new ArrayList<>();
                                    for (String val : vals) {
                                        data.add(new UserDefinedLookup(val));
                                    }
                                    goToUserDefinedLookupList(data, udf.getLabel(), et);
                                }
                            });
                        }
                    }
                } else {
                    tr.setVisibility(View.GONE);
                }
            }
        } else {
            // Without a seven-field configuration, all user-defined rows are hidden, overriding
            // the version-based visibility from initControls.
            mUserDefined1Row.setVisibility(View.GONE);
            mUserDefined2Row.setVisibility(View.GONE);
            mUserDefined3Row.setVisibility(View.GONE);
            mUserDefined4Row.setVisibility(View.GONE);
            mUserDefined5Row.setVisibility(View.GONE);
            mUserDefined6Row.setVisibility(View.GONE);
            mUserDefined7Row.setVisibility(View.GONE);
        }

        // When the work order has no signature or an empty signer name, the NotSynced signature
        // folder is searched for files matching "WOSignature.xml". More than one match aborts
        // populate with an exception; exactly one is parsed with SignatureHandler.
        WorkOrderSignature sig = getWorkOrder().getWorkOrderSignature();

        if (sig == null || sig.getSignerName().equals("")) {
            File f = new File(Global.SignatureFolderPath(mWOCode, "NotSynced"));
            if (f.exists()) {
                File[] files = f.listFiles(new WorkOrderFileFilter("WOSignature.xml"));
                if (files.length > 1) {
                    throw new Exception("Too many signature files found for Work Order #" + mWOCode);
                } else if (files.length > 0) {
                    FileInputStream fis = new FileInputStream(files[0]);
                    try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    //External entities are not resolved
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    // Both external entity features are turned off before parsing, so entity
                    // references in the file are not fetched from outside. The stream is closed in
                    // finally even when parsing throws.
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    SignatureHandler sigHandler = new SignatureHandler();

                    reader.setContentHandler(sigHandler);
                    reader.parse(new InputSource(fis));
                    sig = sigHandler.getSignature();
                    } finally {
                        fis.close();
                    }
                }
            }
        }

        // New work orders never show the signature row; existing ones show it with the signer name
        // only when a signature with a name was found.
        if(mWOCode.startsWith("New")) {
            findViewById(R.id.signature_row).setVisibility(View.GONE);
        } else {
            if (sig == null || sig.getSignerName().equals("")) {
                findViewById(R.id.signature_row).setVisibility(View.GONE);
            } else {
                findViewById(R.id.signature_row).setVisibility(View.VISIBLE);
                _etSignerName.setText(sig.getSignerName());
            }
        }

        _etBriefDesc.invalidate();
    }

    //Disables the controls the work order does not allow to edit
    private void checkIsEditable() {

        // EditableType.None disables every input, including the problem and access note labels and
        // the status and reason spinners. Partial disables the same controls except those four, so
        // status, reason and both note fields stay editable. Any other type leaves the controls as
        // they are.
        WorkOrder workOrder = getWorkOrder();
        if (workOrder != null) {
            if (workOrder.getIsEditable() == EditableType.None) {
                mPropertyLabel.setEnabled(false);
                mPropertyLabel.setClickable(false);
                _etProperty.setEnabled(false);
                _etProperty.setFocusable(false);
                _etPropertyName.setEnabled(false);
                _etPropertyName.setFocusable(false);
                mBuildingLabel.setEnabled(false);
                mBuildingLabel.setClickable(false);
                mBuilding.setEnabled(false);
                mBuilding.setFocusable(false);
                mUnitLabel.setEnabled(false);
                mUnitLabel.setClickable(false);
                _etUnit.setEnabled(false);
                _etUnit.setFocusable(false);
                mAssetLabel.setEnabled(false);
                mAssetLabel.setClickable(false);
                mAsset.setEnabled(false);
                mAsset.setFocusable(false);
                _tvAddress.setEnabled(false);
                _tvAddress.setFocusable(false);
                _etContact.setEnabled(false);
                _etContact.setFocusable(false);
                _etContactInfo.setEnabled(false);
                _etContactInfo.setFocusable(false);
                mCallerEmail.setEnabled(false);
                mCallerEmail.setFocusable(false);
                _etBriefDesc.setEnabled(false);
                _etBriefDesc.setFocusable(false);
                mProblemDescLabel.setEnabled(false);
                mProblemDescLabel.setClickable(false);
                mAccessNotesLabel.setEnabled(false);
                mAccessNotesLabel.setClickable(false);
                _spinPriority.setEnabled(false);
                _spinPriority.setFocusable(false);
                _spinCategory.setEnabled(false);
                _spinCategory.setFocusable(false);
                _spinSubCategory.setEnabled(false);
                _spinSubCategory.setFocusable(false);
                _spinStatus.setEnabled(false);
                _spinStatus.setFocusable(false);
                _spinReason.setEnabled(false);
                _spinReason.setFocusable(false);
                _spinOKToEnter.setEnabled(false);
                _spinOKToEnter.setFocusable(false);
                mTenantRow.setEnabled(false);
                mTenantRow.setClickable(false);
                mTenantLabel.setEnabled(false);
                mTenantLabel.setClickable(false);
                mTenant.setEnabled(false);
                mTenant.setClickable(false);
                mTenantResponsible.setEnabled(false);
                mTenantResponsible.setFocusable(false);
                _cbComplete.setClickable(false);
                _cbComplete.setFocusable(false);
                _etSignerName.setEnabled(false);
                _etSignerName.setFocusable(false);

                for(int i = 0; i < mUserDefinedRowList.size(); i++) {
                    mUserDefinedRowList.get(i).setEnabled(false);
                    mUserDefinedRowList.get(i).setClickable(false);
                    mUserDefinedLabelList.get(i).setEnabled(false);
                    mUserDefinedLabelList.get(i).setClickable(false);
                    mUserDefinedValueList.get(i).setEnabled(false);
                    mUserDefinedValueList.get(i).setFocusable(false);
                    mUserDefinedValueList.get(i).setClickable(false);
                }
            } else if (workOrder.getIsEditable() == EditableType.Partial) {
                mPropertyLabel.setEnabled(false);
                mPropertyLabel.setClickable(false);
                _etProperty.setEnabled(false);
                _etProperty.setFocusable(false);
                _etPropertyName.setEnabled(false);
                _etPropertyName.setFocusable(false);
                mBuildingLabel.setEnabled(false);
                mBuildingLabel.setClickable(false);
                mBuilding.setEnabled(false);
                mBuilding.setFocusable(false);
                mUnitLabel.setEnabled(false);
                mUnitLabel.setClickable(false);
                _etUnit.setEnabled(false);
                _etUnit.setFocusable(false);
                mAssetLabel.setEnabled(false);
                mAssetLabel.setClickable(false);
                mAsset.setEnabled(false);
                mAsset.setFocusable(false);
                _tvAddress.setEnabled(false);
                _tvAddress.setFocusable(false);
                _etContact.setEnabled(false);
                _etContact.setFocusable(false);
                _etContactInfo.setEnabled(false);
                _etContactInfo.setFocusable(false);
                mCallerEmail.setEnabled(false);
                mCallerEmail.setFocusable(false);
                _etBriefDesc.setEnabled(false);
                _etBriefDesc.setFocusable(false);
                _spinPriority.setEnabled(false);
                _spinPriority.setFocusable(false);
                _spinCategory.setEnabled(false);
                _spinCategory.setFocusable(false);
                _spinSubCategory.setEnabled(false);
                _spinSubCategory.setFocusable(false);
                _spinOKToEnter.setEnabled(false);
                _spinOKToEnter.setFocusable(false);
                mTenantRow.setEnabled(false);
                mTenantRow.setClickable(false);
                mTenantLabel.setEnabled(false);
                mTenantLabel.setClickable(false);
                mTenant.setEnabled(false);
                mTenant.setClickable(false);
                mTenantResponsible.setEnabled(false);
                mTenantResponsible.setFocusable(false);
                _cbComplete.setClickable(false);
                _cbComplete.setFocusable(false);
                _etSignerName.setEnabled(false);
                _etSignerName.setFocusable(false);

                for(int i = 0; i < mUserDefinedRowList.size(); i++) {
                    mUserDefinedRowList.get(i).setEnabled(false);
                    mUserDefinedRowList.get(i).setClickable(false);
                    mUserDefinedLabelList.get(i).setEnabled(false);
                    mUserDefinedLabelList.get(i).setClickable(false);
                    mUserDefinedValueList.get(i).setEnabled(false);
                    mUserDefinedValueList.get(i).setFocusable(false);
                    mUserDefinedValueList.get(i).setClickable(false);
                }
            }
        }
    }

    /**
     * Records the category at finger-up, before the dropdown choice, so mCategorySelect can tell
     * whether the selection changed. Returning false keeps the spinner's own touch handling.
     */
    private OnTouchListener mCategoryTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                _originalCategory = (String) _spinCategory.getSelectedItem();
            }
            return false;
        }
    };

    /**
     * Records the category on D-pad center for keyboard users, with the same purpose.
     */
    private OnKeyListener mCategoryKey = new OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            if(i == KeyEvent.KEYCODE_DPAD_CENTER) {
                _originalCategory = (String) _spinCategory.getSelectedItem();
            }
            return false;
        }
    };

    /**
     * Ignores selections equal to _originalCategory. An empty category gets a single blank
     * subcategory and a disabled spinner without loading. A pending template flag is consumed once
     * so the template's subcategory stays. Any other category restarts the loader with that
     * category, and onLoadFinished rebuilds the subcategory spinner.
     */
    private OnItemSelectedListener mCategorySelect = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            String selectedCategory = (String) _spinCategory.getSelectedItem();
            if(!selectedCategory.equals(_originalCategory)) {

                if(selectedCategory.equals("")) {
                    //If no category selected, do not need to pull subcategories

                    // Creating adapter for spinner
                    _subCategoryList = new ArrayList<>();
                    // The single blank entry keeps the subcategory spinner non-empty, so save
                    // reads "" instead of a null selection.
                    _subCategoryList.add("");

                    ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(MainActivity.this,
                            android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    _spinSubCategory.setAdapter(dataAdapter);
                    for (int i = 0; i < _subCategoryList.size(); i++) {
                        dataAdapter.add(_subCategoryList.get(i));
                    }
                    _spinSubCategory.setSelection(0);
                    _spinSubCategory.setEnabled(false);
                } else if (mTemplateSubcatSet) {
                    mTemplateSubcatSet = false;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("LoadType", SetupLoader.LoadType.SubCategory.name());
                    bundle.putString("Value", selectedCategory);
                    getSupportLoaderManager().restartLoader(LOADER_ID, bundle, MainActivity.this);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    };

    /**
     * Records the status at finger-up so mStatusSelect only reacts to an actual change.
     */
    private OnTouchListener mStatusTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {
                _originalStatus = (String) _spinStatus.getSelectedItem();
            }
            return false;
        }
    };

    /**
     * Records the status on D-pad center for keyboard users.
     */
    private OnKeyListener mStatusKey = new OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            if(i == KeyEvent.KEYCODE_DPAD_CENTER) {
                _originalStatus = (String) _spinStatus.getSelectedItem();
            }
            return false;
        }
    };

    /**
     * Ignores selections equal to _originalStatus. When reasons are disabled or the status is
     * empty, the reason spinner gets one blank entry and is disabled. Otherwise the loader
     * restarts with that status, and onLoadFinished sets the required background and rebuilds the
     * reason list.
     */
    private OnItemSelectedListener mStatusSelect = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            try {
                String selectedStatus = (String) _spinStatus.getSelectedItem();
                if(selectedStatus.equals(_originalStatus)) {
                    return;
                }
                if(!Global.WOSetup(MainActivity.this).ReasonEnabled() || selectedStatus.equals("")) {
                    //If no status selected, do not need to pull reasons

                    // Creating adapter for spinner
                    _reasonList = new ArrayList<>();
                    // Same placeholder approach as subcategories: one blank reason, so the spinner
                    // always has an item to read.
                    _reasonList.add("");

                    ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(MainActivity.this,
                            android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    _spinReason.setAdapter(dataAdapter);
                    for (int i = 0; i < _reasonList.size(); i++) {
                        dataAdapter.add(_reasonList.get(i));
                    }
                    _spinReason.setSelection(0);
                    _spinReason.setEnabled(false);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("LoadType", SetupLoader.LoadType.Reason.name());
                    bundle.putString("Value", selectedStatus);
                    getSupportLoaderManager().restartLoader(LOADER_ID, bundle, MainActivity.this);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), e.toString()).show();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    };

    /**
     * Copies every list the form needs from setup. Subcategories and reasons are loaded for the
     * work order's current category and status, and a single "" stands in when none exist, so
     * their spinners are never empty. It also builds the property-to-buildings map.
     */
    private void initAllLists(WorkOrderSetup setup) throws Exception {

        _okToEnterList = setup.getOKToEnter(this);
        _categoryList = setup.getCategoryList();

        //Query all the subcategories with the category assigned to the WO
        String cat = getWorkOrder().getWorkOrderInformation().getCategoryToDisplay();
        // An empty or null category has no subcategories to look up, so it goes straight to the
        // placeholder.
        if(cat != null && !cat.equals("")) {
            _subCategoryList = setup.getSubCategoriesByCategory(cat);
            if(_subCategoryList == null || _subCategoryList.size() <= 0) {
                _subCategoryList = new ArrayList<>();
                _subCategoryList.add("");
            }
        } else {
            _subCategoryList = new ArrayList<>();
            _subCategoryList.add("");
        }

        if(setup.getUseStatusRestrictionSetup()) {
            // With status restriction on, only the statuses reachable from the work order's
            // current status are listed.
            _statusList = setup.getStatusRestrictionByCurrentStatus(mWO.getWOStatus());
        } else {
            _statusList = setup.getStatusList();
        }

        //Query all the reasons with the status assigned to the WO
        String status = getWorkOrder().getWorkOrderInformation().getStatusToDisplay();
        if (status != null && !status.equals("")) {
            _reasonList = setup.getReasonByStatus(status);
            if(_reasonList == null || _reasonList.size() <= 0) {
                _reasonList = new ArrayList<>();
                _reasonList.add("");
            }
        } else {
            _reasonList = new ArrayList<>();
            _reasonList.add("");
        }

        _priorityList = setup.getPriorities();

        _propertyList = setup.getProperties();

        //Buildings associated to each property
        mPropertyBuildingHash = new HashMap<>();
        // One entry per property code; a later property with a duplicate code would replace the
        // earlier entry.
        for(Property p : _propertyList) {
            mPropertyBuildingHash.put(p.getCode(), p.getBuildings());
        }

        mAssetList = setup.getAssets();

        mTemplateList = setup.getWOTemplates();

        mUserDefinedList = setup.getUserDefinedFields();
    }

    /**
     * Gives each spinner an ArrayAdapter filled from its list. The OK-to-enter list also fills the
     * tenant-responsible spinner, so both share the yes-first order that YES_POS relies on. The
     * status and reason adapters are kept in fields for later inserts.
     */
    private void initDropDownLists() {
        // Creating adapter for spinner
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        _spinOKToEnter.setAdapter(dataAdapter);
        // A null list leaves the spinner empty instead of failing.
        if (_okToEnterList != null) {
            for (int i = 0; i < _okToEnterList.size(); i++) {
                dataAdapter.add(_okToEnterList.get(i));
            }
        }

        ArrayAdapter<CharSequence> adapterTenantResponsible = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        adapterTenantResponsible.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        mTenantResponsible.setAdapter(adapterTenantResponsible);
        if (_okToEnterList != null) {
            for (int i = 0; i < _okToEnterList.size(); i++) {
                adapterTenantResponsible.add(_okToEnterList.get(i));
            }
        }

        ArrayAdapter<CharSequence> dataAdapterPriority = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        dataAdapterPriority.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        _spinPriority.setAdapter(dataAdapterPriority);
        if (_priorityList != null) {
            for (int i = 0; i < _priorityList.size(); i++) {
                dataAdapterPriority.add(_priorityList.get(i));
            }
        }

        ArrayAdapter<CharSequence> dataAdapterCategory = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        dataAdapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        _spinCategory.setAdapter(dataAdapterCategory);
        if (_categoryList != null) {
            for (int i = 0; i < _categoryList.size(); i++) {
                dataAdapterCategory.add(_categoryList.get(i));
            }
        }

        ArrayAdapter<CharSequence> dataAdapterSubCategory = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        dataAdapterSubCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        _spinSubCategory.setAdapter(dataAdapterSubCategory);
        for (int i = 0; i < _subCategoryList.size(); i++) {
            dataAdapterSubCategory.add(_subCategoryList.get(i));
        }
        // Enabled only when there is more than the placeholder. For example, [""] stays disabled
        // and ["", "Leak"] is enabled.
        _spinSubCategory.setEnabled(_subCategoryList.size() > 1);

        adapterStatus = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        _spinStatus.setAdapter(adapterStatus);

        //If the WO has no status yet and "Call" status doesn't already exist, offer "Call"
        if(getWorkOrder() != null &&
                getWorkOrder().getWorkOrderInformation() != null &&
                getWorkOrder().getWorkOrderInformation().getStatusToDisplay().equals("") &&
                !_statusList.contains("Call")) {
            // "Call" is added before the setup statuses, so it is the first choice for a work
            // order that has no status yet.
            adapterStatus.add("Call");
        }

        if (_statusList != null) {
            for (int i = 0; i < _statusList.size(); i++) {
                adapterStatus.add(_statusList.get(i));
            }
        }

        adapterReason = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);

        // Drop down layout style - list view with radio button
        adapterReason.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        _spinReason.setAdapter(adapterReason);
        if (_spinReason != null) {
            for (int i = 0; i < _reasonList.size(); i++) {
                adapterReason.add(_reasonList.get(i));
            }
        }
    }

    /**
     * Shows the loading layout and blocks the menu until onLoadFinished. It reads the load type,
     * defaulting to All when absent, and passes the optional value (a category or status) to a new
     * SetupLoader. If setup fails, it shows an error and returns null.
     */
    @Override
    public Loader<WorkOrderSetup> onCreateLoader(int id, Bundle args) {
        try {
            _svMain.setVisibility(View.GONE);
            _llMain.setVisibility(View.VISIBLE);
            _isInitializing = true;

            // valueOf needs the exact enum name, which callers provide through LoadType.name().
            SetupLoader.LoadType type = args.getString("LoadType") == null ? SetupLoader.LoadType.All : SetupLoader.LoadType.valueOf(args.getString("LoadType"));
            String value = args.getString("Value");
            return new SetupLoader(this, type, value);
        } catch(Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), ex.toString()).show();
            return null;
        }
    }

    /**
     * Restores the form and clears the initializing flag before anything else, so the screen comes
     * back even when data is null. The type the loader was created with decides which part of the
     * form is refreshed.
     */
    @Override
    public void onLoadFinished(Loader<WorkOrderSetup> loader, WorkOrderSetup data) {
        try {
            _llMain.setVisibility(View.GONE);
            _svMain.setVisibility(View.VISIBLE);
            _isInitializing = false;
            if (data != null) {
                SetupLoader.LoadType type = ((SetupLoader)loader).getType();
                switch(type) {
                    case All: {
                        // Lists come first, then adapters, then values, because
                        // populateWorkOrderInfo selects by index into both.
                        initAllLists(data);
                        // Only pre-API-11 builds have the custom title bar; its button runs the
                        // same warranty check and save as the save menu item.
                        if(_woTitleBar != null) {
                            _woTitleBar.showButton();
                            _woTitleBar.setButtonOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    validateAssetUnderWarranty();
                                }
                            });
                        }
                        initDropDownLists();
                        populateWorkOrderInfo();
                        // Setups that default OK-to-enter select yes, but only for a new add.
                        if (data.DefaultOkToEnter() && mIsAddNew) {
                            _spinOKToEnter.setSelection(0);
                        }

                        // Intent start values override the work order's own location after
                        // populate. Unit and asset are applied only when a start property was
                        // given, and the property name is filled only for a known code.
                        if (_startProperty != null && !_startProperty.equals("")) {
                            _etProperty.setText(_startProperty);
                            Property p = (Property) Global.WOSetup(MainActivity.this).getPropertyTree().get(_startProperty);
                            if(p != null) {
                                _etPropertyName.setText(p.getName());
                            }
                            if (!Common.isEmpty(_startUnit)) {
                                _etUnit.setText(_startUnit);
                            }
                            if (!Common.isEmpty(_startAsset)) {
                                mAsset.setText(_startAsset);
                            }
                        }
                        break;
                    }
                    case SubCategory: {
                        // The loader's value is the category chosen in mCategorySelect, and its
                        // subcategories come from the freshly delivered setup.
                        _subCategoryList = data.getSubCategoriesByCategory(((SetupLoader)loader).getValue());
                        if(_subCategoryList == null || _subCategoryList.size() <= 0) {
                            _subCategoryList = new ArrayList<>();
                            _subCategoryList.add("");
                        }

                        ArrayAdapter<CharSequence> dataAdapterSubCategory = new ArrayAdapter<>(MainActivity.this,
                                android.R.layout.simple_spinner_item);

                        // Drop down layout style - list view with radio button
                        dataAdapterSubCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // attaching data adapter to spinner
                        _spinSubCategory.setAdapter(dataAdapterSubCategory);
                        for (int i = 0; i < _subCategoryList.size(); i++) {
                            dataAdapterSubCategory.add(_subCategoryList.get(i));
                        }
                        // The first subcategory is selected after each reload, so a previous
                        // subcategory never survives a category change.
                        _spinSubCategory.setSelection(0);
                        _spinSubCategory.setEnabled(_subCategoryList.size() > 1);
                        break;
                    }
                    case Reason: {
                        String status = ((SetupLoader)loader).getValue();
                        // The reason spinner's background follows whether the new status requires
                        // a reason. save enforces the same rule through isReasonRequired.
                        if(data.isReasonRequired(status)) {
                            _spinReason.setBackgroundResource(R.drawable.dropdown_required_bg);
                        } else {
                            _spinReason.setBackgroundResource(R.drawable.dropdownbackground);
                        }

                        _reasonList = data.getReasonByStatus(status);
                        if(_reasonList == null || _reasonList.size() <= 0) {
                            _reasonList = new ArrayList<>();
                            _reasonList.add("");
                        }

                        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<>(MainActivity.this,
                                android.R.layout.simple_spinner_item);

                        // Drop down layout style - list view with radio button
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // attaching data adapter to spinner
                        _spinReason.setAdapter(dataAdapter);
                        for (int i = 0; i < _reasonList.size(); i++) {
                            dataAdapter.add(_reasonList.get(i));
                        }
                        _spinReason.setSelection(0);
                        _spinReason.setEnabled(_reasonList.size() > 1);
                        break;
                    }
                }
            }
        } catch(Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<WorkOrderSetup> loader) {

    }

    /**
     * Loads the WorkOrderSetup on a background thread through Global.WOSetup and caches it in the
     * loader. The type and value only tell onLoadFinished which part of the form to refresh; every
     * type loads the same setup.
     */
    private static class SetupLoader extends AsyncTaskLoader<WorkOrderSetup> {
        public enum LoadType {
            All,
            SubCategory,
            Reason
        }

        private Handler mHandler;
        private boolean attemptedLoad;
        private WorkOrderSetup mSetup;
        private LoadType mType;
        private String mValue;

        public SetupLoader(Context context, LoadType type, String value) {
            super(context);
            // Handler() binds to the thread that builds the loader, the main thread from
            // onCreateLoader, so postMessage can show a toast from the background load.
            mHandler = new Handler();
            mType = type;
            mValue = value;
            attemptedLoad = false;
        }

        public LoadType getType() {
            return mType;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public WorkOrderSetup loadInBackground() {
            try {
                // On failure the error is shown as a toast and the cached setup is returned, which
                // is null on a first attempt. onLoadFinished then skips all list work.
                mSetup = Global.WOSetup(getContext());
            } catch(Exception ex) {
                Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), ex);
                postMessage(ex.getMessage());
            }
            attemptedLoad = true;
            return mSetup;
        }

        @Override
        protected void onStartLoading() {
            if(mSetup == null || !attemptedLoad) {
                forceLoad();
            } else {
                deliverResult(mSetup);
            }
        }

        private void postMessage(final String str) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Fetches the value list of one user-defined field over the web service. A non-cancelable
     * progress dialog blocks the form meanwhile. The index chooses which field's label and value
     * box receive the lookup result.
     */
    private class getUserDefinedFieldsTask extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {
        private final ProgressDialog _pd;
        private WorkOrderUserDefinedWS _ws;
        private int mIndex;
        public getUserDefinedFieldsTask(int index, String woCode) {
            _pd = new ProgressDialog(MainActivity.this);
            mIndex = index;
            _ws = new WorkOrderUserDefinedWS(MainActivity.this, mIndex, woCode);
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.retrieve_user_defined));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected BaseWebServiceClass.ResponseResult doInBackground(Void... arg0) {
            BaseWebServiceClass.ResponseResult result = null;
            try {
                // Any exception becomes an ApplicationError result, so onPostExecute always gets a
                // non-null result to sort.
                result = _ws.SendWebServiceRequest();
            } catch (Exception ex) {
                result = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
            }
            return result;
        }

        /**
         * Closes the progress dialog, then handles the result. A login error opens the login
         * dialog. A certificate error offers acceptance and, if accepted, runs a new task for the
         * same field, since an AsyncTask instance executes only once. Other errors show the
         * message. Success with a list opens the lookup for that field.
         */
        @Override
        protected void onPostExecute(BaseWebServiceClass.ResponseResult result) {
            try {
                if (_pd.isShowing()) {
                    _pd.dismiss();
                }
                if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) { // handle a login error
                    Common.getInvalidLoginAlertDialog(MainActivity.this).show();
                } else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                    Common.getInvalidCertificateAlertDialog(MainActivity.this, new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            getUserDefinedFieldsTask task = new getUserDefinedFieldsTask(mIndex, mWOCode);
                            task.execute();
                        }
                    }).show();
                } else if (result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) { // all other errors
                    Common.getSimpleAlertDialog(MainActivity.this, getString(R.string.error), result.getMessage()).show();
                } else {
                    if(_ws != null) {
                        if(_ws.getList() != null) {
                            goToUserDefinedLookupList(_ws.getList(), mUserDefinedList.get(mIndex).getLabel(), mUserDefinedValueList.get(mIndex));
                        }
                    }
                }
            } catch (Exception ex) {
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), ex.toString()).show();
            }
        }
    }
    /**
     * Fetches tenants for a property and unit. The constructor sets the activity's tenant cache
     * key before the request, so the key matches the fields that started the fetch.
     */
    private class getTenantsTask extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {
        private final ProgressDialog _pd;
        private WorkOrderTenantWS _ws;

        public getTenantsTask(String prop, String unit) {
            _pd = new ProgressDialog(MainActivity.this);
            mTenantPropertyCode = prop;
            mTenantUnitCode = unit;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.getting_tenants));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected BaseWebServiceClass.ResponseResult doInBackground(Void... arg0) {
            BaseWebServiceClass.ResponseResult result = null;
            try {
                // The web service object is created on the background thread, using the cache key
                // fields set by the constructor.
                _ws = new WorkOrderTenantWS(MainActivity.this, mTenantPropertyCode, mTenantUnitCode);
                result = _ws.SendWebServiceRequest();
            } catch (Exception ex) {
                result = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(BaseWebServiceClass.ResponseResult result) {
            try {
                if (_pd.isShowing()) {
                    _pd.dismiss();
                }
                if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) { // handle a login error
                    Common.getInvalidLoginAlertDialog(MainActivity.this).show();
                } else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                    Common.getInvalidCertificateAlertDialog(MainActivity.this, new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            getTenantsTask task = new getTenantsTask(mTenantPropertyCode, mTenantUnitCode);
                            task.execute();
                        }
                    }).show();
                } else if (result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) { // all other errors
                    Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), result.getMessage()).show();
                } else {
                    // A successful fetch replaces the cache, and a non-empty list reopens
                    // goToTenantLookupList, which now finds a matching key and shows the dialog.
                    mTenantList = _ws.getTenants();
                    if (mTenantList != null && mTenantList.size() > 0) {
                        goToTenantLookupList();
                    }
                }
            } catch (Exception ex) {
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), ex.toString()).show();
            }
        }
    }

    /**
     * Fetches a template work order and copies its values into the current form and work order.
     * Only non-empty template values overwrite fields. Material items are appended, and a pick-up
     * timelog is added when the work order has no labor yet.
     */
    private class loadTemplateTask extends AsyncTask<Void, String, BaseWebServiceClass.ResponseResult> {
        private final ProgressDialog _pd;
        private String _templateCode;
        private WorkOrderTemplateWS _ws;

        public loadTemplateTask(String template) {
            _pd = new ProgressDialog(MainActivity.this);
            _templateCode = template;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.loading_template));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected BaseWebServiceClass.ResponseResult doInBackground(Void... arg0) {
            BaseWebServiceClass.ResponseResult result = null;
            try {
                _ws = new WorkOrderTemplateWS(MainActivity.this, _templateCode);
                result = _ws.SendWebServiceRequest();
            } catch (Exception ex) {
                result = new BaseWebServiceClass.ResponseResult(BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index(), ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(BaseWebServiceClass.ResponseResult result) {
            try {
                if (_pd.isShowing()) {
                    _pd.dismiss();
                }
                if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) { // handle a login error
                    Common.getInvalidLoginAlertDialog(MainActivity.this).show();
                } else if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                    Common.getInvalidCertificateAlertDialog(MainActivity.this, new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            loadTemplateTask task = new loadTemplateTask(_templateCode);
                            task.execute();
                        }
                    }).show();
                } else if (result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) { // all other errors
                    Common.getSimpleAlertDialog(MainActivity.this, getString(R.string.error), result.getMessage()).show();
                } else {
                    WorkOrderSetup setup = Global.WOSetup(MainActivity.this);
                    WorkOrder o = _ws.getWorkOrder();
                    if(o != null) {
                        mTemplate.setText(_templateCode);
                        WorkOrderInformation wi = o.getWorkOrderInformation();
                        if (!wi.getPropertyCodeToDisplay().equals("")) {
                            _etProperty.setText(wi.getPropertyCodeToDisplay());
                            Property property = (Property) Global.WOSetup(MainActivity.this).getPropertyTree().get(wi.getPropertyCodeToDisplay());
                            if(property != null) {
                                _etPropertyName.setText(property.getName());
                            }
                        }
                        if (!wi.getAssetToDisplay().equals("")) {
                            mAsset.setText(wi.getAssetToDisplay());
                        }
                        if (!wi.getCategoryToDisplay().equals("")) {
                            // The subcategory adapter is rebuilt here straight from setup instead
                            // of through the loader. The template's subcategory can then be
                            // selected at once.
                            _spinCategory.setSelection(_categoryList.indexOf(wi.getCategoryToDisplay()));
                            _subCategoryList = setup.getSubCategoriesByCategory(wi.getCategoryToDisplay());
                            if (_subCategoryList == null || _subCategoryList.size() <= 0) {
                                _subCategoryList = new ArrayList<>();
                                _subCategoryList.add("");
                            }

                            ArrayAdapter<CharSequence> dataAdapterSubCategory = new ArrayAdapter<>(MainActivity.this,
                                    android.R.layout.simple_spinner_item);

                            // Drop down layout style - list view with radio button
                            dataAdapterSubCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            // attaching data adapter to spinner
                            _spinSubCategory.setAdapter(dataAdapterSubCategory);
                            for (int i = 0; i < _subCategoryList.size(); i++) {
                                dataAdapterSubCategory.add(_subCategoryList.get(i));
                            }
                            _spinSubCategory.setSelection(0);
                            _spinSubCategory.setEnabled(_subCategoryList.size() > 1);
                        }
                        if (!wi.getSubCategoryToDisplay().equals("")) {
                            _spinSubCategory.setSelection(_subCategoryList.indexOf(wi.getSubCategoryToDisplay()));
                            // The flag makes the category listener's next event keep this
                            // subcategory. When the template has no subcategory the flag stays
                            // clear, and that event reloads the same list through the loader.
                            mTemplateSubcatSet = true;
                        }
                        if (!wi.getPriorityToDisplay().equals("")) {
                            // The template menu item exists only for "New" work orders, so
                            // mPrioritySelect takes its plain-label branch here and opens no notes
                            // dialog.
                            _spinPriority.setSelection(_priorityList.indexOf(wi.getPriorityToDisplay()));
                        }
                        if (!wi.getBriefDescToDisplay().equals("")) {
                            _etBriefDesc.setText(wi.getBriefDescToDisplay());
                        }
                        if (!wi.getProblemDescToDisplay().equals("")) {
                            mProblemDesc.setText(wi.getProblemDescToDisplay());
                        }

                        WorkOrder currentWO = getWorkOrder();

                        // Each template item becomes a new updated item on the current work order,
                        // copying quantity, item type and inventory location. Existing items are
                        // kept.
                        for (Item i : o.getWorkOrderMaterial().getItems()) {
                            Item item = currentWO.getWorkOrderMaterial().getNewItem();
                            item.setIsUpdated(true);
                            item.setQuantityNew(i.getQuantityNew());
                            item.setItemTypeCodeNew(i.getItemTypeCodeNew());
                            item.setItemTypeDescNew(i.getItemTypeDescNew());
                            item.setInvLocationCodeNew(i.getInvLocationCodeNew());
                            currentWO.getWorkOrderMaterial().getItems().add(item);
                        }

                        // A pick-up timelog is added only when the current work order has no
                        // timelogs and the template has some. It marks the work order assigned and
                        // sends the next save through the pick-up path.
                        if (currentWO.getWorkOrderLabor().getTimelogs().size() == 0 && o.getWorkOrderLabor().getTimelogs().size() > 0) {
                            Timelog log = currentWO.getWorkOrderLabor().getNewTimeLog();
                            log.setIsUpdated(true);
                            log.setIsPickUp(true);
                            currentWO.setIsAssigned("Yes");
                            currentWO.getWorkOrderLabor().getTimelogs().add(log);
                            mTemplatePickUp = true;
                        }
                    }
                }
            } catch (Exception ex) {
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), ex.toString()).show();
            }
        }
    }
    /**
     * Looks up an asset by its scanned tag. WOAssetList reports its outcome through static
     * ErrorCode and ErrorMessage fields read right after the call. A thrown exception becomes an
     * ApplicationError with the exception text.
     */
    private class getAssetByTagTask extends AsyncTask<Void, String, String> {
        private final ProgressDialog _pd;
        private int mReturnCode;
        private Asset _asset;
        private String mTag;

        public getAssetByTagTask(String tag) {
            _pd = new ProgressDialog(MainActivity.this);
            mTag = tag;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.getting_asset));
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String eMessage = null;
            try {
                _asset = WOAssetList.getAsset(MainActivity.this, mTag, WOAssetList.AssetLookupColumn.Tag);
                mReturnCode = WOAssetList.ErrorCode;
                eMessage = WOAssetList.ErrorMessage;
            } catch (Exception ex) {
                mReturnCode = BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index();
                eMessage = ex.toString();
            }
            if (_pd.isShowing()) {
                _pd.dismiss();
            }
            return eMessage;
        }

        /**
         * Errors follow the same login, certificate-retry and message handling as the other tasks.
         * On success a missing asset shows a message naming the tag; a found asset puts its code
         * into the asset field, and save checks it against the property and unit.
         */
        @Override
        protected void onPostExecute(String eMessage) {
            if (mReturnCode == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) { // handle a login error
                Common.getInvalidLoginAlertDialog(MainActivity.this).show();
            } else if (mReturnCode == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                Common.getInvalidCertificateAlertDialog(MainActivity.this, new Common.OnInvalidCertificateAcceptance() {
                    @Override
                    public void accepted() {
                        getAssetByTagTask task = new getAssetByTagTask(mTag);
                        task.execute();
                    }
                }).show();
            } else if (mReturnCode != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) { // all other errors
                Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), eMessage).show();
            } else {
                if (_asset == null) {
                    Common.getSimpleAlertDialog(MainActivity.this, getResources().getString(R.string.error), MainActivity.this.getResources().getString(R.string.no_asset, mTag)).show();
                } else {
                    mAsset.setText(_asset.getCode());
                }
            }
        }
    }
}
