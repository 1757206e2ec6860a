/*
 * Shows one work order's main details read-only inside the tabbed work order screen, taking the
 * work order from the hosting MainTabActivity. The lifecycle drives it: onActivityCreated reads
 * the start arguments and binds controls through initControls, each onResume refills them through
 * populateWorkOrderInfo, and onPause stops the due-date countdown. Row visibility depends on the
 * stored web service version and on the work order setup. Sync error messages from the last sync
 * tint the matching fields. Link labels and buttons open maps, the dialer, email, signature and
 * asset screens, and two AsyncTasks load an asset by code and refill the sub-category spinner off
 * the UI thread.
 */
package evremex.Android.WorkOrder.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.AssetActivity;
import evremex.Android.WorkOrder.activity.MainActivity;
import evremex.Android.WorkOrder.activity.SignatureActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.alarm.AlarmUtility;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.data.setup.AssetLookup;
import evremex.Android.WorkOrder.data.setup.Property;
import evremex.Android.WorkOrder.data.setup.UserDefinedField;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.data.workorder.SyncResultMessage;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.data.workorder.WorkOrderInformation;
import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;
import evremex.Android.WorkOrder.handler.SignatureHandler;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;

/**
 * Needs the hosting activity to be a MainTabActivity: onActivityCreated casts getActivity() to it,
 * and every later step reads the work order through that reference.
 */
public class MainFragment extends BaseFragment {
	private static final String LOG_TAG = "MainFragment";
	/**
	 * Request code passed to requestPermissions in gotoPhone; onRequestPermissionsResult acts only
	 * on results that carry this code.
	 */
	private static final int CALL_PERMISSIONS_REQUEST = 1;

	/**
	 * Request code used to start MainActivity in add mode when the tab opens without a work order.
	 */
	public static final int EDIT_MAIN_CODE = 1;
	
	private TextView
			mCallDate,
			mTimeRemaining,
			mDueStatus,
			mAssetLabel,
			mUserDefined1Label,
			mUserDefined1Value,
			mUserDefined2Label,
			mUserDefined2Value,
			mUserDefined3Label,
			mUserDefined3Value,
			mUserDefined4Label,
			mUserDefined4Value,
			mUserDefined5Label,
			mUserDefined5Value,
			mUserDefined6Label,
			mUserDefined6Value,
			mUserDefined7Label,
			mUserDefined7Value,
			mOccupantName,
			mVendorName;
	
	private EditText
			mAsset,
			mBuilding,
			mTenant,
			mTenantResponsible,
			mCallerEmail,
			mMaintNotes,
			mTemplate;
	
	private TableRow 
			mAssetRow,
			mCallerEmailRow,
			mMaintNotesRow,
			mTenantResponsibleRow,
			mTemplateRow,
			mBuildingRow,
			mUserDefined1Row,
			mUserDefined2Row,
			mUserDefined3Row,
			mUserDefined4Row,
			mUserDefined5Row,
			mUserDefined6Row,
			mUserDefined7Row,
			mTenantRow,
			mOccupantRow,
			mVendorNameRow;
	
	private LinearLayout mCountdownLayout;

	private ImageView mWarranty;
	
	/**
	 * Parallel lists built in initControls. Index i in each list holds the row, label and value
	 * views of user-defined field i+1, so index 0 is field 1 and index 6 is field 7.
	 */
	ArrayList<TextView> mUserDefinedLabelList, mUserDefinedValueList;
	ArrayList<TableRow> mUserDefinedRowList;

	/**
	 * Timer for the due-date countdown, kept so that a new countdown or onPause can cancel the one
	 * that is running.
	 */
	private CountDownTimer mCountDown;
	
	private Button mEnRouteBtn;

	private MainTabActivity myParent;
	
	private ScrollView _svMain;
	private LinearLayout _llMain; 
	/**
	 * Set true while InitializeSubCategoryOnSpinnerChange shows the loading layout, and false when
	 * it finishes.
	 */
	private boolean _isInitializing;
	
	private EditText
			_etProperty,
			_etPropertyName,
			_etUnit,
			_etContactInfo,
			_etContact,
			_etBriefDesc,
			_tvAddress,
			_etPriority,
			_etCategory,
			_etSubCategory,
			_etOKToEnter,
			_etStatus,
			_etReason,
			_etSignerName;

	private CheckBox _cbComplete; 
	private Spinner _spinCategory;
	private Spinner _spinSubCategory;
	/**
	 * Collects sync error text while populateWorkOrderInfo walks the sync messages. highLightError
	 * appends to it, so it must be created before that loop runs.
	 */
	private StringBuilder errMsg;	
	/**
	 * Sub-category choices for the selected category. The loaders never leave it empty: they fall
	 * back to a single blank entry.
	 */
	ArrayList<String> _subCategoryList;
	/**
	 * Full problem description and access notes of the current work order. populateWorkOrderInfo
	 * caches them and initControls clears them. Their link labels open dialogs only when these are
	 * non-empty.
	 */
	private String _problemDesc;
	private String _accessNotes;
	/**
	 * Property, unit and asset from the fragment arguments, forwarded to MainActivity when a new
	 * work order has to be created.
	 */
	private String _startProperty;
	private String _startUnit;
	private String _startAsset;
	/**
	 * Category that was selected when the user began to touch or press the category spinner. The
	 * selection listener skips reloading sub-categories if the new choice equals it.
	 */
	private String _originalCategory;
	/**
	 * Built lazily by WSVersion(); read it through that method rather than through this field.
	 */
	private WebserviceVersion mWSVersion;

	//------------------------------------------------------------------------------------------------
	private WebserviceVersion WSVersion() {
		// Reads the stored web service version string once and caches the parsed object, so every
		// version check in initControls and populateWorkOrderInfo reuses it.
		if (mWSVersion == null) {
			SecurePreferences sp = new SecurePreferences(getActivity());
			String verStr = sp.getString("WebserviceVersion",  "");
			mWSVersion = new WebserviceVersion(verStr);
		}
		return mWSVersion;
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Only inflates here. Controls are bound later in onActivityCreated, because initControls
	    // looks them up through getView(), which returns this view only after this method has
	    // returned.
	    View v = inflater.inflate(R.layout.main, container, false);	    	    
		return v;
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		try {
			//re-inflate the layout and re-populate the controls
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// The existing root view is reused: its children are removed and the layout is
			// inflated back into it, so the fragment keeps the same root.
			ViewGroup vg = (ViewGroup)getView();
			vg.removeAllViewsInLayout();
			inflater.inflate(R.layout.main,vg);
			// initControls must run before populateWorkOrderInfo. The latter writes into the
			// control fields, and initControls is what points them at the new views; the old
			// references still point at the removed views.
			initControls();
			populateWorkOrderInfo();
		} catch(Exception e) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), e);
        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
	}
	
	//------------------------------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// If the host is not a MainTabActivity, this cast throws a ClassCastException, and the
			// catch below shows it in an error dialog.
			myParent = (MainTabActivity) getActivity();
			// The arguments bundle must be present. The WO code is read here before initControls
			// runs, because initControls uses it to decide on the en route button.
			Bundle bundle = getArguments();
			_startProperty = bundle.getString("Property");
			_startUnit = bundle.getString("Unit");
			_startAsset = bundle.getString("Asset");
	        mWOCode = bundle.getString("WOCODE");
			mWOType = bundle.getString("WOTYPE");
			initControls();
			
			// A null work order means there is nothing to show yet, so the user is sent to create
			// one.
			if (myParent.getWorkOrder(false) == null) {
				/**
				 * No work order yet: go to the Edit Main screen to add one
				 */
				Intent intent = new Intent(myParent, MainActivity.class);
				intent.putExtra("editable", true);
				intent.putExtra("Property", _startProperty);
				intent.putExtra("Unit", _startUnit);
				intent.putExtra("Asset", _startAsset);
				intent.putExtra("IsAdd", true);
				intent.putExtra("WOCODE", mWOCode);
				intent.putExtra("WOTYPE", mWOType);
				// Opens the edit screen in add mode with the start values, under request code
				// EDIT_MAIN_CODE.
				startActivityForResult(intent, EDIT_MAIN_CODE);
			} 
		} catch(Exception e) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), e);
        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
	}
	
	/**
	 * Binds every control of the current layout, wires the click and spinner listeners, sets row
	 * visibility from the web service version and the setup, and ends by making the fields
	 * read-only. It is called from onActivityCreated and again after a configuration change, so
	 * each call must rebind every field to the new views. Any exception is shown in an alert
	 * rather than thrown.
	 */
	private void initControls() {
		try
		{
			mEnRouteBtn = getView().findViewById(R.id.btnEnRoute);
			mCallDate = getView().findViewById(R.id.tvCallDate);
			mCountdownLayout = getView().findViewById(R.id.lyCountDown);
			mTimeRemaining = getView().findViewById(R.id.tvDueDate);
			mDueStatus = getView().findViewById(R.id.tvDueStatus);

			mTemplateRow = getView().findViewById(R.id.trTemplateRow);
			mTemplate = getView().findViewById(R.id.txtTemplate);
			mTenantRow = getView().findViewById(R.id.trTenant);
			mTenant = getView().findViewById(R.id.txtTenant);
			_etProperty = getView().findViewById(R.id.txtProperty);
			_etPropertyName = getView().findViewById(R.id.txtPropertyName);
			_etPropertyName.setEnabled(false);
			_etPropertyName.setFocusable(false);
			mBuildingRow = getView().findViewById(R.id.trBuilding);
			mBuilding = getView().findViewById(R.id.txtBuilding);
			_etUnit = getView().findViewById(R.id.txtUnit);
			mAssetRow = getView().findViewById(R.id.trAsset);
			mCallerEmailRow = getView().findViewById(R.id.trCallerEmail);
			mMaintNotesRow = getView().findViewById(R.id.trMaintNotes);
			mTenantResponsibleRow = getView().findViewById(R.id.trTenantResponsible);
			mUserDefined1Row = getView().findViewById(R.id.trUserDefined1Row);
			mUserDefined2Row = getView().findViewById(R.id.trUserDefined2Row);
			mUserDefined3Row = getView().findViewById(R.id.trUserDefined3Row);
			mUserDefined4Row = getView().findViewById(R.id.trUserDefined4Row);
			mUserDefined5Row = getView().findViewById(R.id.trUserDefined5Row);
			mUserDefined6Row = getView().findViewById(R.id.trUserDefined6Row);
			mUserDefined7Row = getView().findViewById(R.id.trUserDefined7Row);
			mOccupantRow = getView().findViewById(R.id.trOccupant);
			mOccupantName = getView().findViewById(R.id.tvOccupantName);
			mVendorNameRow = getView().findViewById(R.id.trVendorName);
			mVendorName = getView().findViewById(R.id.tvVendorName);


			mAssetLabel = getView().findViewById(R.id.lblAsset);
			mAsset = getView().findViewById(R.id.txtAsset);
			mWarranty = getView().findViewById(R.id.ivWarranty);

			_spinCategory = getView().findViewById(R.id.spinCategory);

			if (_spinCategory != null) {
				// The touch and key listeners record the current selection before the spinner
				// opens. Both return false, so the spinner still handles the event and shows its
				// list.
				_spinCategory.setOnTouchListener(new View.OnTouchListener() {
	
					public boolean onTouch(View v, MotionEvent event) {
						// Only the finger lift is recorded, and it comes before the user picks a
						// new item from the opened list.
						if (event.getAction() == MotionEvent.ACTION_UP) 
							_originalCategory = (String)_spinCategory.getSelectedItem();
						return false;
					}
					
				});
	
				_spinCategory.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Covers selection with hardware keys, where the center key opens the
						// spinner.
						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
							_originalCategory = (String)_spinCategory.getSelectedItem();
						return false;
					}
				});
				
				_spinCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// This also fires when the spinner first lays out its selection. At that
						// point _originalCategory may still be null, so equals returns false and
						// the sub-categories are loaded.
						String category = (String) _spinCategory.getSelectedItem();
						// Choosing the same category again keeps the current sub-category list and
						// selection.
						if (category.equals(_originalCategory)) return;
						
						// A blank category needs no lookup. The sub-category spinner gets a single
						// blank entry and is disabled, all on the UI thread.
						if (category.equals("")) {							
							_subCategoryList = new ArrayList<String>();
							_subCategoryList.add("");
							
							// Creating adapter for spinner
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
	
							// Drop down layout style - list view with radio button
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
							// attaching data adapter to spinner
							_spinSubCategory.setAdapter(dataAdapter);
							dataAdapter.add( _subCategoryList.get(0));
							_spinSubCategory.setSelection(0);
							_spinSubCategory.setEnabled(false);
							
						}
						else {
							// Any other category loads its sub-categories off the UI thread, and
							// the task hides the form while it runs.
							new InitializeSubCategoryOnSpinnerChange(category).execute();
						}						
					}
					public void onNothingSelected(AdapterView<?> parent) {}
				});
	
			}
			
			_etCategory = getView().findViewById(R.id.txtCategory);
			// _spinSubCategory is bound after the category listener is set. This works because the
			// listener only reads it when a selection event fires later.
			_spinSubCategory = getView().findViewById(R.id.spinSubCategory);
			_etSubCategory = getView().findViewById(R.id.txtSubCategory);
			_etOKToEnter = getView().findViewById(R.id.txtOKToEnter);
			_etPriority = getView().findViewById(R.id.txtPriority);
			mTenantResponsible = getView().findViewById(R.id.txtTenantResponsible);
			_etStatus = getView().findViewById(R.id.txtStatus);
			_etReason = getView().findViewById(R.id.txtReason);
			_etContactInfo = getView().findViewById(R.id.txtCallerPhone);
			_etContact = getView().findViewById(R.id.txtCallerName);
			mCallerEmail = getView().findViewById(R.id.txtCallerEmail);
			_etBriefDesc = getView().findViewById(R.id.txtBriefDesc);
			_tvAddress = getView().findViewById(R.id.txtAddress);
			_cbComplete = getView().findViewById(R.id.chkComplete);

			// Cleared so that the description and access-notes links do nothing until
			// populateWorkOrderInfo fills them again.
			_problemDesc = null;
			_accessNotes = null;
			mMaintNotes = getView().findViewById(R.id.txtMaintNotes);
			_etSignerName = getView().findViewById(R.id.txtSignerName);

			mUserDefined1Label = getView().findViewById(R.id.tvUserDefined1Label);
			mUserDefined1Value = getView().findViewById(R.id.tvUserDefined1Value);
			mUserDefined2Label = getView().findViewById(R.id.tvUserDefined2Label);
			mUserDefined2Value = getView().findViewById(R.id.tvUserDefined2Value);
			mUserDefined3Label = getView().findViewById(R.id.tvUserDefined3Label);
			mUserDefined3Value = getView().findViewById(R.id.tvUserDefined3Value);
			mUserDefined4Label = getView().findViewById(R.id.tvUserDefined4Label);
			mUserDefined4Value = getView().findViewById(R.id.tvUserDefined4Value);
			mUserDefined5Label = getView().findViewById(R.id.tvUserDefined5Label);
			mUserDefined5Value = getView().findViewById(R.id.tvUserDefined5Value);
			mUserDefined6Label = getView().findViewById(R.id.tvUserDefined6Label);
			mUserDefined6Value = getView().findViewById(R.id.tvUserDefined6Value);
			mUserDefined7Label = getView().findViewById(R.id.tvUserDefined7Label);
			mUserDefined7Value = getView().findViewById(R.id.tvUserDefined7Value);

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

			// Version 3 and later show the asset, caller email, maintenance notes and
			// tenant-responsible rows; older versions hide all four.
			if (WSVersion().getMajor() >= 3) {
				mAssetRow.setVisibility(View.VISIBLE);
				mCallerEmailRow.setVisibility(View.VISIBLE);
				mMaintNotesRow.setVisibility(View.VISIBLE);
				mTenantResponsibleRow.setVisibility(View.VISIBLE);
			}
			else {
				mAssetRow.setVisibility(View.GONE);
				mCallerEmailRow.setVisibility(View.GONE);
				mMaintNotesRow.setVisibility(View.GONE);
				mTenantResponsibleRow.setVisibility(View.GONE);
			}
			
			// Runs after the version check, so for this user type the asset row stays hidden even
			// on version 3 or later.
			if(Global.WOSetup(getActivity()).IsGenesisUser()) {
				mAssetRow.setVisibility(View.GONE);
			}
			
			// True for versions below 3.2. For 3.1, major 3 <= 3, major equals 3 and minor 1 < 2,
			// so the template row is hidden. 3.2 fails minor < 2 and 4.0 fails major <= 3, so both
			// show it.
			if (WSVersion().getMajor() <= 3 && (WSVersion().getMajor() != 3 || WSVersion().getMinor() < 2)) {
				mTemplateRow.setVisibility(View.GONE);
			}
			else {
				mTemplateRow.setVisibility(View.VISIBLE);
			}
			// Same test with 4.3 as the threshold: versions before 4.3 hide the tenant row, the
			// building row and all seven user-defined rows. populateWorkOrderInfo may hide the
			// building and user-defined rows again for an individual work order.
			if (WSVersion().getMajor() <= 4 && (WSVersion().getMajor() != 4 || WSVersion().getMinor() < 3)) {
				mTenantRow.setVisibility(View.GONE);
				mBuildingRow.setVisibility(View.GONE);
				for (TableRow tr:  mUserDefinedRowList)
					tr.setVisibility(View.GONE);
			}
			else {
				mTenantRow.setVisibility(View.VISIBLE);
				mBuildingRow.setVisibility(View.VISIBLE);
				for (TableRow tr:  mUserDefinedRowList)
					tr.setVisibility(View.VISIBLE);
			}			

			// Codes starting with "New" never get the en route button, even when the setup enables
			// it.
			if (Global.WOSetup(getActivity()).getEnableRCEnRouteNotification() && !mWOCode.startsWith("New")) {
				mEnRouteBtn.setVisibility(View.VISIBLE);
				mEnRouteBtn.setEnabled(true);
				mEnRouteBtn.setClickable(true);
				mEnRouteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Connectivity is checked at click time. The button stays visible offline
						// and reports the missing connection instead.
						if (Global.isConnectedToInternet(getActivity())) {
							WorkOrder wo = myParent.getWorkOrder(false);
							// Nothing happens if the work order is gone since the button was
							// shown.
							if (wo == null) return;

							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							RCEnRouteDialogFragment editNameDialog = RCEnRouteDialogFragment.newInstance(mWOCode);
							// Shown through a fragment transaction under the tag
							// "RCEnRouteDialogFragment", with the WO code as its only argument.
							editNameDialog.show(ft, "RCEnRouteDialogFragment");
						} else {
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
									getResources().getString(R.string.no_connection)).show();
						}
					}
				});
			}
			else {
				mEnRouteBtn.setVisibility(View.GONE);
				mEnRouteBtn.setEnabled(false);
				mEnRouteBtn.setClickable(false);
			}

			if (Global.WOSetup(getActivity()).ShowVendorInformation()) {
				mVendorNameRow.setVisibility(View.VISIBLE);
			}
			else {
				 mVendorNameRow.setVisibility(View.GONE);
			}
			
			// _svMain and _llMain are the form and the loading layout that the sub-category task
			// swaps. The lookup labels bound below act as links to the matching action.
			_svMain = getView().findViewById(R.id.svMain);
			_llMain = getView().findViewById(R.id.llMainLoading);
			
			((TextView)getView().findViewById(R.id.lkupAddress)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gotoMap();
				}
			});
			
			((TextView)getView().findViewById(R.id.lkupCallerPhone)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gotoPhone();
				}
			});
			
			((TextView)getView().findViewById(R.id.lkupCallerEmail)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goToEmail();
				}
			});
			
			((TextView)getView().findViewById(R.id.lkupBriefDesc)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog shows the full text from the work order rather than the cached
					// copy, and only when the cached text is non-empty.
					if (_problemDesc != null && !_problemDesc.equals(""))
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.problem_desc_hdr, mWOCode), myParent.getWorkOrder(false).getWorkOrderInformation().getProblemDescToDisplay()).show();
				}
			});
			
			((TextView)getView().findViewById(R.id.lkupAccessEntry)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					if (_accessNotes != null && !_accessNotes.equals(""))
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.access_notes_hdr, mWOCode), myParent.getWorkOrder(false).getWorkOrderInformation().getAccessNotesToDisplay()).show();
				}
			});
			
			((TextView)getView().findViewById(R.id.lkupSignature)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(getActivity(), SignatureActivity.class);
						// Reads the signer name from the fragment now in the tab content
						// container, which is expected to be of this type. The cast fails
						// otherwise, and the catch shows the error.
						MainFragment mf = (MainFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
						String signerName = mf.getSignerName();
						boolean isSynced = false;

						WorkOrderSignature wos = myParent.getWorkOrder(false).getWorkOrderSignature();
						if (wos != null) {
							// A signature counts as synced only when it has a non-empty id, and
							// only then is that id passed on as SigID.
							if (wos.getId() != null && !wos.getId().equals("")) {
								isSynced = true;
							}
							if (isSynced) {
								intent.putExtra("SigID", wos.getId());
							}
						}

						// The signature screen opens read-only here; new signatures are captured
						// through gotoSignature instead.
						intent.putExtra("isEditable", false);
						intent.putExtra("SignerName", signerName);
						intent.putExtra("isSynced", isSynced);
						intent.putExtra("WOCODE", mWOCode);
						intent.putExtra("WOTYPE", mWOType);
						startActivity(intent);
					}
					catch(Exception e) {
			        	Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
			        }
				}
			});
			
			mAssetLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)  {
					try {
						// Uses whatever asset code the field shows. populateWorkOrderInfo makes
						// this label clickable only when that code is non-empty and the web
						// service is version 5 or later.
						new getAssetByCodeTask(mAsset.getText().toString()).execute();
					}
					catch(Exception e) {
			        	Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
			        }
				}
			});

			// Runs last, so every field bound above is disabled, including after a configuration
			// change.
			makeReadOnly();
			
		} catch(Exception e) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Refills the controls on every resume, so changes saved from the other screens of the
			// work order appear when the user returns.
			populateWorkOrderInfo();
		}
		catch (Exception e) {
			// Only the exception message is shown here.
			Common.getSimpleAlertDialog(myParent, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void onPause() {
		// Stops the countdown so the timer no longer updates the view while the fragment is
		// paused. onResume starts a fresh one through populateWorkOrderInfo when the setup asks
		// for it.
		stopCountDown();
		super.onPause();
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The call flow is retried only when the first result is a grant. A denial, or an empty
		// result array such as an interrupted request gives, leaves the fragment as it is.
		if (requestCode == CALL_PERMISSIONS_REQUEST) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				gotoPhone();
		}
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * This method sets all fields to read only on all rows
	 */
	private void makeReadOnly() {
		// Each text field is both disabled and made non-focusable, so it neither accepts input nor
		// takes the cursor. The checkbox and the maintenance notes are made non-clickable instead.
		_etProperty.setEnabled(false);
		_etProperty.setFocusable(false);
		_etPropertyName.setEnabled(false);
		_etPropertyName.setFocusable(false);
		mBuilding.setEnabled(false);
		mBuilding.setFocusable(false);
		_etUnit.setEnabled(false);
		_etUnit.setFocusable(false);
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
		_etPriority.setEnabled(false);
		_etPriority.setFocusable(false);
		_etCategory.setEnabled(false);
		_etCategory.setFocusable(false);
		_etSubCategory.setEnabled(false);
		_etSubCategory.setFocusable(false);
		_etStatus.setEnabled(false);
		_etStatus.setFocusable(false);
		_etReason.setEnabled(false);
		_etReason.setFocusable(false);
		_etOKToEnter.setEnabled(false);
		_etOKToEnter.setFocusable(false);
		mTenant.setEnabled(false);
		mTenant.setFocusable(false);
		mOccupantName.setEnabled(false);
		mOccupantName.setFocusable(false);
		mTenantResponsible.setEnabled(false);
		mTenantResponsible.setFocusable(false);
		_cbComplete.setClickable(false);
		_cbComplete.setFocusable(false);
		mMaintNotes.setClickable(false);
		mMaintNotes.setFocusable(false);		
		_etSignerName.setEnabled(false);
		_etSignerName.setFocusable(false);
		mVendorName.setEnabled(false);
		mVendorName.setFocusable(false);
	}
	
	//------------------------------------------------------------------------------------------------
	private void checkAndPopulateScheduleDateTime() throws ParseException {
		// Hides the schedule row when there is no schedule or its from-date is empty. Otherwise
		// the schedule object formats its own two output lines, which fill the row.
		ScheduleDateTime sdt = myParent.getWorkOrder(false).getScheduleDateTime();
		if (sdt == null) {
			getView().findViewById(R.id.trScheduled).setVisibility(View.GONE);
			return;
		} else {
			if (sdt.getFromDate().equals("")) {
				getView().findViewById(R.id.trScheduled).setVisibility(View.GONE);
				return;
			}
		}

		getView().findViewById(R.id.trScheduled).setVisibility(View.VISIBLE);
		TextView lblOutput1 = getView().findViewById(R.id.lblOutput1);
		TextView lblOutput2 = getView().findViewById(R.id.lblOutput2);

		// Formatting must happen before the getters below, because they return the strings it
		// produces.
		sdt.formatOutputStrings(myParent);
		lblOutput1.setText(sdt.getDateOutput1());
		lblOutput2.setText(sdt.getDateOutput2());

	}

	//------------------------------------------------------------------------------------------------
	private void populateWorkOrderInfo() throws Exception {
		// Fills every control from the current work order and its setup, and returns at once when
		// there is no work order. Order matters: first the schedule row and the countdown; then
		// the sync errors, which reset errMsg and tint fields; then field text and row visibility;
		// last the link styling, which depends on the texts just loaded. It may throw on date
		// parsing or on reading an unsynced signature file, and callers show the error.
		DateFormat dtformat, tdformat;
		boolean showTime;
		Date callDate;

		WorkOrder wo = myParent.getWorkOrder(false);

		if (wo == null) {
        	return;
        }

		checkAndPopulateScheduleDateTime();

		WorkOrderSetup woSetup = Global.WOSetup(getActivity());

		// startDueDateCountDown cancels any running timer first, so calling this on each resume
		// does not stack timers.
		if (woSetup.getShowTimeUntilDueDate()) {
			startDueDateCountDown();
		}
		
		final int fieldColor = getResources().getColor(R.color.default_edit_text);
		final int defColor = getResources().getColor(R.color.defaulttextcolor);
 
		// A work order whose last result is out of sync is re-queued and saved each time it is
		// displayed.
		if (wo != null && wo.getResult().equalsIgnoreCase(Global.StatusType.OutOfSync.toString())) {
			wo.setSyncStatus("Queued");
			wo.save(getActivity());
		}
        // A fresh builder on each call, so messages from an earlier population are not repeated.
        errMsg = new StringBuilder();
        
        
        // Highlight all fields on which error occurred
        for (SyncResultMessage msg : myParent.getWorkOrder(false).getWorkOrderInformation().getSyncResultMessages()) {
			// Each message's node name picks the field to tint. Messages marked as edited turn
			// that field to the saved style and add no text.
			String nodeName = msg.getNodeName();
        	// User-defined node names count from 0 while the views count from 1: UserDefined0Err
        	// tints field 1 and UserDefined6Err tints field 7. Names that match no branch are
        	// ignored.
        	if (nodeName.equals("PropertyCodeErr"))
				highLightError(msg, _etProperty);
        	else if (nodeName.equals("BuildingCodeErr"))
				highLightError(msg, mBuilding);
        	else if (nodeName.equals("UnitErr"))
				highLightError(msg, _etUnit);
        	else if (nodeName.equals("AssetErr"))
				highLightError(msg, mAsset);
        	else if (nodeName.equals("PriorityErr"))
        		highLightError(msg, _etPriority);
        	else if (nodeName.equals("CategoryErr"))
        		highLightError(msg, _etCategory);
        	else if (nodeName.equals("SubCategoryErr"))
        		highLightError(msg, _etSubCategory);
        	else if (nodeName.equals("StatusErr"))
        		highLightError(msg, _etStatus);
        	else if (nodeName.equals("ReasonErr"))
        		highLightError(msg, _etReason);
        	else if (nodeName.equals("BriefDescErr"))
        		highLightError(msg, _etBriefDesc);
        	else if (nodeName.equals("CallerNameErr"))
        		highLightError(msg, _etContact);
        	else if (nodeName.equals("CallerPhoneErr"))
        		highLightError(msg, _etContactInfo);
        	else if (nodeName.equals("CallerEmailErr"))
        		highLightError(msg, mCallerEmail);
        	else if (nodeName.equals("OkToEnterErr"))
        		highLightError(msg, _etOKToEnter);
        	else if (nodeName.equals("BillToErr"))
				highLightError(msg, mTenant);
        	else if (nodeName.equals("UserDefined0Err"))
				highLightError(msg, mUserDefined1Value);
        	else if (nodeName.equals("UserDefined1Err"))
				highLightError(msg, mUserDefined2Value);
        	else if (nodeName.equals("UserDefined2Err"))
				highLightError(msg, mUserDefined3Value);
        	else if (nodeName.equals("UserDefined3Err"))
				highLightError(msg, mUserDefined4Value);
        	else if (nodeName.equals("UserDefined4Err"))
				highLightError(msg, mUserDefined5Value);
        	else if (nodeName.equals("UserDefined5Err"))
				highLightError(msg, mUserDefined6Value);
        	else if (nodeName.equals("UserDefined6Err"))
				highLightError(msg, mUserDefined7Value);
        	else if (nodeName.equals("TechnicianNotesErr")) {
				// Technician-notes errors have no field on this screen, so unedited ones only add
				// their text to the end of the message.
				if ((msg.getIsEdited() == null) || !(msg.getIsEdited().equalsIgnoreCase("yes")))
					errMsg.append(msg.getNodeValue() + "\n");
			}
        	else if (nodeName.equals("WorkOrderInformationErr")) {
				// The general work order error goes first, with a "Work Order: " prefix, ahead of
				// field errors already added. For example, "Bad unit\n" becomes "Work Order:
				// X\nBad unit\n".
				if ((msg.getIsEdited() == null) || !(msg.getIsEdited().equalsIgnoreCase("yes")))
					errMsg.insert(0, "Work Order: " + msg.getNodeValue() + "\n");
			}
        }
        
        ((TextView) getView().findViewById(R.id.lblErrorMessage)).setText(errMsg.toString());

        WorkOrderInformation woInfo = myParent.getWorkOrder(false).getWorkOrderInformation();
        
        // An empty call date leaves the call date text unchanged.
        if (myParent.getWorkOrder(false).getCallDate() != null && !myParent.getWorkOrder(false).getCallDate().equals("")) {
        	try {
        		// Tries the full date-time format first. If that fails, the value is read as a
        		// date only and shown without a time. A value that fits neither format throws out
        		// of this method.
        		callDate = Global.ServerDateTimeFormat().parse(myParent.getWorkOrder(false).getCallDate());
        		showTime = true;
        	}
        	catch (Exception pe) {
        		callDate = Global.ServerDateFormat().parse(myParent.getWorkOrder(false).getCallDate());
        		showTime = false;
        	}
    		// The formats follow the device's locale and its 12/24-hour setting.
    		dtformat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
    		tdformat = android.text.format.DateFormat.getTimeFormat(getActivity());
    		if (showTime)
                mCallDate.setText(dtformat.format(callDate) + " " +  tdformat.format(callDate));				
    		else
                mCallDate.setText(dtformat.format(callDate));
        }
        
        mTemplate.setText(woInfo.getTemplateToDisplay());
        _etProperty.setText(woInfo.getPropertyCodeToDisplay());
		// The name comes from the setup's property tree, keyed by property code. An empty or
		// unknown code clears the name field.
		if (!Common.isEmpty(woInfo.getPropertyCodeToDisplay())) {
			Property property = (Property)woSetup.getPropertyTree().get(woInfo.getPropertyCodeToDisplay());
			if (property != null)
				_etPropertyName.setText(property.getName());
			else
				_etPropertyName.setText("");
		} else
			_etPropertyName.setText("");
        // Before Lollipop the single-argument formatter is used; later versions format for the
        // country of the default locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	_etContactInfo.setText(PhoneNumberUtils.formatNumber(woInfo.getContactInfoToDisplay()));
        }
		else {
        	_etContactInfo.setText(PhoneNumberUtils.formatNumber(woInfo.getContactInfoToDisplay(), Locale.getDefault().getCountry()));
        }
        _etContact.setText(woInfo.getContactToDisplay());
        mCallerEmail.setText(woInfo.getContactEmailToDisplay());
        // An empty building code hides the row. This method never shows it again; only
        // initControls resets it.
        if (!Common.isEmpty(woInfo.getBuildingCodeToDisplay()))
        	mBuilding.setText(woInfo.getBuildingCodeToDisplay());
        else
        	mBuildingRow.setVisibility(View.GONE);
        
        _etUnit.setText(woInfo.getUnitToDisplay());
        mAsset.setText(woInfo.getAssetToDisplay());
        mWarranty.setVisibility(View.GONE);
		// Today's date at local midnight, so a warranty that expires at any time today still
		// counts. An expiration of 00:00 today equals this value and passes the >= test.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Only the first asset whose code equals the displayed asset decides the warranty icon.
		// With no match, the icon stays hidden from the line above.
		for (AssetLookup assetLookup : woSetup.getAssets()) {
			if (assetLookup.getCode().equals(woInfo.getAssetToDisplay())) {
				if ((assetLookup.getWarrantyExpirationDate() != null) &&
						(assetLookup.getWarrantyExpirationDate().getTime() >= today.getTime().getTime())) {
					mWarranty.setVisibility(View.VISIBLE);
				}
				else {
					mWarranty.setVisibility(View.GONE);
				}
				break;
			}
		}
        _etBriefDesc.setText(woInfo.getBriefDescToDisplay());
        _tvAddress.setText(woInfo.getAddress().getAddressString());
        _problemDesc = woInfo.getProblemDescToDisplay();
        _accessNotes = woInfo.getAccessNotesToDisplay();
		_etCategory.setText(woInfo.getCategoryToDisplay());
        _etSubCategory.setText(woInfo.getSubCategoryToDisplay());
        _etStatus.setText(woInfo.getStatusToDisplay());
        _etReason.setText(woInfo.getReasonToDisplay());
        // Any value other than "yes", compared without regard to case, shows the localised "no".
        if (woInfo.getOKToEnterToDisplay().equalsIgnoreCase("yes")) {
            _etOKToEnter.setText(getResources().getString(R.string.yes));
        }
        else {
            _etOKToEnter.setText(getResources().getString(R.string.no));
        }
        mTenant.setText(woInfo.getTenantToDisplay());

        if (woInfo.getTenantResponsibleToDisplay().equalsIgnoreCase("yes")) {
            mTenantResponsible.setText(getResources().getString(R.string.yes));
        }
        else {
        	mTenantResponsible.setText(getResources().getString(R.string.no));
        }

        mOccupantName.setText(woInfo.getOccupantNameToDisplay());
        // The occupant row is shown only when an occupant name is present.
        if (Common.isEmpty(woInfo.getOccupantNameToDisplay())) {
			mOccupantRow.setVisibility(View.GONE);
		} else {
        	mOccupantRow.setVisibility(View.VISIBLE);
		}

        mVendorName.setText(woInfo.getVendorNameToDisplay());
        
        
        _etPriority.setText(woInfo.getPriorityToDisplay());

        // A setup without statuses shows a plain completion checkbox instead of the status and
        // reason rows.
        if (Global.WOSetup(myParent).getStatuses().size() == 0) {
        	getView().findViewById(R.id.status_row).setVisibility(View.GONE);
        	getView().findViewById(R.id.reason_row).setVisibility(View.GONE);
        	getView().findViewById(R.id.completed_row).setVisibility(View.VISIBLE);
        	_cbComplete.setChecked(myParent.getWorkOrder(false).getIsCompleted());
        } else {
        	getView().findViewById(R.id.completed_row).setVisibility(View.GONE);
        	getView().findViewById(R.id.status_row).setVisibility(View.VISIBLE);
        	if (Global.WOSetup(getActivity()).ReasonEnabled())
        		getView().findViewById(R.id.reason_row).setVisibility(View.VISIBLE);
        	else
            	getView().findViewById(R.id.reason_row).setVisibility(View.GONE);

			// User-defined rows are set only when the setup defines exactly seven fields, which
			// match the seven row, label and value views by index; any other count hides them all.
			// When the setup has no statuses this block is skipped, and the rows keep what
			// initControls set.
			ArrayList<UserDefinedField> userDefinedFields = Global.WOSetup(myParent).getUserDefinedFields();
			if (userDefinedFields != null && userDefinedFields.size() == 7) {
				for (int i=0; i < userDefinedFields.size(); i++) {
					if (userDefinedFields.get(i).getIsVisible()) {
						mUserDefinedRowList.get(i).setVisibility(View.VISIBLE);
						mUserDefinedLabelList.get(i).setText(userDefinedFields.get(i).getLabel());
						mUserDefinedValueList.get(i).setText(woInfo.getUserDefinedToDisplay(i));
					}
					else
						mUserDefinedRowList.get(i).setVisibility(View.GONE);
				}
			}
			else {
				for (TableRow  tr: mUserDefinedRowList) {
					tr.setVisibility(View.GONE);
				}
			}


		}

        mMaintNotes.setText(woInfo.getMaintenanceNotes());
        
        WorkOrderSignature wos = myParent.getWorkOrder(false).getWorkOrderSignature();
        // With no signer in the work order, the code looks in the work order's NotSynced folder
        // for an unsynced signature saved on the device.
        if (wos == null || wos.getSignerName().equals("")) {
	        File Signaturefile = new File(Global.SignatureFolderPath(mWOCode, "NotSynced"));
	
	        if(Signaturefile.exists()) {
	        	WorkOrderFileFilter sigFilter = new WorkOrderFileFilter("WOSignature.xml");
	        	File files[] = Signaturefile.listFiles(sigFilter);
	        	// More than one matching file stops population with an exception that names the WO
	        	// code.
	        	if (files.length > 1)
	        		throw new Exception("Too many signature files found for Work Order #" + mWOCode);
	        	if (files.length > 0) {
					FileInputStream dis = new FileInputStream(files[0]);
					try {
	
		            //Parsing signature xml
	                SAXParserFactory spf = SAXParserFactory.newInstance();
	                SAXParser sp = spf.newSAXParser();
	                XMLReader xr = sp.getXMLReader();
	                // external entities are never resolved
	                xr.setEntityResolver(new EntityResolver() {
	                	public InputSource resolveEntity(String publicId, String systemId) {
	                		return new InputSource(new StringReader(""));
	                	}
	                });
	                // The handler collects the signature while the parse runs.
	                SignatureHandler sh = new SignatureHandler();
	                xr.setContentHandler(sh);
	                xr.parse(new InputSource(dis));
	        		// The parsed signature replaces wos and decides the signature row below.
	        		wos = sh.getSignature();					
					} finally {
						// Closed in finally, so the stream is released even when parsing fails.
						dis.close();
					}
	        	}
	        }
        }
        // Codes starting with "New" never show the signature row. Other codes show it only with a
        // non-empty signer name.
        if (mWOCode.startsWith("New")) {
            getView().findViewById(R.id.signature_row).setVisibility(View.GONE);        	
        }
        else {
            if (wos != null && !wos.getSignerName().equals("")) {
                getView().findViewById(R.id.signature_row).setVisibility(View.VISIBLE);
                _etSignerName.setText(wos.getSignerName());        	 
            }
            else {
                getView().findViewById(R.id.signature_row).setVisibility(View.GONE);        	
            }
        }
        //---- if Problem Desc is not blank, make the label an underlined link.  if it is blank, change it back to the plain label. ----
        
        if (_problemDesc != null && !_problemDesc.trim().equals("")) {
            // Blank or whitespace-only text leaves the plain label; otherwise the label becomes an
            // underlined link in the field colour.
            TextView tv = (TextView)getView().findViewById(R.id.lkupBriefDesc);
            tv.setClickable(true);
            tv.setTextColor(fieldColor);
            tv.setText(getResources().getString(R.string.link_brief_desc));
            // OR adds the underline flag and keeps the paint's other flags; the else branch clears
            // only that flag with AND NOT.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);	    	
        }
        else {
            TextView tv = (TextView)getView().findViewById(R.id.lkupBriefDesc);
            tv.setClickable(false);
            tv.setText(getResources().getString(R.string.brief_desc));
            tv.setTextColor(defColor);
            tv.setPaintFlags(tv.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
        //---- if Access Notes are not blank, make the label an underlined link.  if it is blank, change it back to the plain label. ----
        if (_accessNotes != null && !_accessNotes.trim().equals("")) {
            TextView tv = (TextView)getView().findViewById(R.id.lkupAccessEntry);
            tv.setClickable(true);
            tv.setText(getResources().getString(R.string.link_ok_to_enter));
            tv.setTextColor(fieldColor);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
            TextView tv = (TextView)getView().findViewById(R.id.lkupAccessEntry);
            tv.setClickable(false);
            tv.setTextColor(defColor);
            tv.setText(getResources().getString(R.string.ok_to_enter));
            tv.setPaintFlags(tv.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
        
        EditText et = (EditText)getView().findViewById(R.id.txtBriefDesc);
        et.invalidate();

        // True for major version 5 with a non-negative minor, or for any later major: 5.0 and 6.1
        // pass, 4.9 does not. An empty asset code also leaves the plain label.
        if ((WSVersion().getMajor() > 5 || (WSVersion().getMajor() == 5 && WSVersion().getMinor() >= 0)) && !Common.isEmpty(woInfo.getAssetToDisplay())) {
			mAssetLabel.setClickable(true);
			mAssetLabel.setText(getResources().getString(R.string.link_asset));
			mAssetLabel.setTextColor(fieldColor);
			mAssetLabel.setPaintFlags(mAssetLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		else {
			mAssetLabel.setClickable(false);
			mAssetLabel.setTextColor(defColor);
			mAssetLabel.setText(getResources().getString(R.string.asset));
			mAssetLabel.setPaintFlags(mAssetLabel.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
		}


    }
	
	/**
	 * Marks one field from a sync message. Edited messages give the saved background and no text.
	 * All others append their text to errMsg and give the error background, so errMsg must be
	 * initialised first.
	 */
	private void highLightError(SyncResultMessage msg, View control) {
		if ((msg.getIsEdited() != null) && msg.getIsEdited().equalsIgnoreCase("yes")) {
			control.setBackgroundResource(R.drawable.edit_text_saved);
		}
		else {
			errMsg.append(msg.getNodeValue() + "\n");
			control.setBackgroundResource(R.drawable.edit_text_error);
		}
	}
		//------------------------------------------------------------------------------------------------
    public void pickUpWO() {
        // Takes the work order into the user's assigned list. It adds a new pick-up timelog, marks
        // the work order assigned and queued, may move its status to scheduled, saves and picks it
        // up, refreshes the cache and closes the screen. Every change is made before
        // saveAndPickUp, so all are stored with it. Without a saved work order it only asks the
        // user to save.
        try {
			if (myParent.getWorkOrder(false) == null)
				Common.getSimpleAlertDialog(myParent, getResources().getString(R.string.must_save), "").show();
			else {
			    Timelog tl = myParent.getWorkOrder(false).getWorkOrderLabor().getNewTimeLog();
			    tl.setIsPickUp(true);
			    tl.setIsUpdated(true);
			    myParent.getWorkOrder(false).setIsAssigned("Yes");
			    myParent.getWorkOrder(false).getWorkOrderLabor().getTimelogs().add(tl);
			    myParent.getWorkOrder(false).setSyncStatus("Queued");
			    WorkOrderSetup woSetup = Global.WOSetup(getActivity());
				// The status moves to scheduled only when the setup enables status restrictions or
				// mobile status tracking.
				if (woSetup.getUseStatusRestrictionSetup() ||
						woSetup.getEnableMobileWOStatusChangeTracking()) {
					myParent.getWorkOrder(false).setStatusToScheduledOnPickUp();
				}

				myParent.getWorkOrder(false).saveAndPickUp(getActivity());
				// The cache is rebuilt before finishing, so the list screen reflects the pick-up.
				Global.initWOCache(getActivity());
				myParent.finish();
			}
		}
        catch(Exception e) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), e);
        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
        }
    }
  
    //------------------------------------------------------------------------------------------------
    public void deleteDocument(String msg) {
		// Asks for confirmation with the given message. On yes it deletes the files, clears alarms
		// and call records for the code, and closes the screen. A failed delete leaves the screen
		// open with an error.
		AlertDialog dialog = new AlertDialog.Builder(myParent).create();
		dialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!removeDocument())
					Common.getSimpleAlertDialog(myParent, getResources().getString(R.string.error), "Failed to remove Work Order").show();
				else  {
					// Alarms are cancelled only for assigned work orders with a numeric code; the
					// numeric check keeps Long.parseLong from throwing.
					if (mWOType.equals(Global.ListType.Assigned.toString()) && Common.isNumeric(mWOCode))
						AlarmUtility.cancelAlarmForWorkOrder(getActivity(), Long.parseLong(mWOCode));
					if (Common.isNumeric(mWOCode))
						Common.removeCalls(getActivity(), mWOCode);
					myParent.finish();
				}
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
	   });
		dialog.show();
    }
    
    //------------------------------------------------------------------------------------------------
	public boolean removeDocument() {
		// Deletes this work order's files from the folder of its list type, then its attachments,
		// and rebuilds the cache. Returns false if any step throws, including a file that cannot
		// be deleted. Files removed before such a failure stay removed.
		Boolean success = true;
		try {
			String strFolderPath = "";
		    // The folder is chosen from the list type without regard to case.
		    if(mWOType.equalsIgnoreCase(Global.ListType.Assigned.toString()))
		        strFolderPath = Global.AssignedFolderPath();
		    else if(mWOType.equalsIgnoreCase(Global.ListType.Unassigned.toString()))
		        strFolderPath = Global.UnassignedFolderPath();
		    else if(mWOType.equalsIgnoreCase(Global.ListType.Completed.toString()))
		        strFolderPath = Global.CompletedFolderPath();

	        // The pattern given is the WO code followed by one or more non-whitespace characters.
	        // For code 1234, a name such as 1234.xml fits it.
	        WorkOrderFileFilter wof = new WorkOrderFileFilter(mWOCode + "[^\\s]+");
	        File dir = new File(strFolderPath);
	        File[] files = dir.listFiles(wof);
	        // listFiles returns null when the folder does not exist or cannot be read; in that
	        // case no file is deleted.
	        if (files != null)
		        for(int i = 0; i < files.length; i++) {
		        	if (!files[i].delete()) 
		        		throw new Exception("Failed to delete " + files[i].getName());
		        }
			Common.removeAttachments(mWOCode);
			Global.initWOCache(getActivity());
		}
		catch (Exception ex) {
			success = false;
		}
		return success;
    }

    //------------------------------------------------------------------------------------------------
    public String getSignerName() {
    	// Read by the signature link, which finds this fragment in the tab container and passes
    	// the name on.
    	return _etSignerName.getText().toString();
    }

    //------------------------------------------------------------------------------------------------
    public void gotoMap() {
    	// An empty address shows a notice. Otherwise a confirmation opens a map search for the
    	// address.
    	try
    	{
	        // Captured as final so the confirmation callback can use it.
	        final String addr = _tvAddress.getText().toString();
	        if (addr.equals(""))
	    		Common.getSimpleAlertDialog(myParent, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_address)).show();
	        else {
	    		AlertDialog dialog = new AlertDialog.Builder(myParent).create();
	    		dialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
	    		dialog.setMessage(getResources().getString(R.string.go_to_maps));
	    		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
			    	    // Builds a geo search URI with spaces turned into plus signs, so "12 Main
			    	    // St" becomes geo:0,0?q=12+Main+St. The 0,0 gives no position, and q holds
			    	    // the search.
			    	    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + addr.replace(' ', '+'));
			    	    Intent intent = new Intent(Intent.ACTION_VIEW,  gmmIntentUri);
			    	    startActivity(intent);
			        }
	    		});
	    		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				return;
	    			}
	    	   });
	    		dialog.show();
	        }
    	}
	    catch (Exception ex) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
	    	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
	    }
    }

    //------------------------------------------------------------------------------------------------
    public void gotoPhone() {
    	// When CALL_PHONE is granted, calls the caller's phone number after a confirmation. When
    	// it is denied, API level M and later request it, and onRequestPermissionsResult re-enters
    	// this method on a grant. On older levels a denial does nothing.
    	try
    	{
	    	int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.CALL_PHONE);

			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				final String phoneNumber = _etContactInfo.getText().toString();
				// A blank number gives no dialog.
				if (phoneNumber.trim().equals(""))
					return;

				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.setTitle(getResources().getString(R.string.call_number, phoneNumber));
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL places the call directly, so this dialog is the only
						// confirmation the user sees.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(intent);
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				dialog.show();
			}
			else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] permissionRequest = {Manifest.permission.CALL_PHONE};
					requestPermissions(permissionRequest, CALL_PERMISSIONS_REQUEST);
				}
			}
    	}
	    catch (Exception ex) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
	    	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
	    }
    }

    //------------------------------------------------------------------------------------------------
    public void goToEmail() {
    	// Opens a chooser to send an email to the caller's address; a blank address does nothing.
    	try {
			String email = mCallerEmail.getText().toString();
	        if (email.trim().equals(""))
	    		return;
	    		
    		Intent i = new Intent(Intent.ACTION_SEND);
    		// The address goes into EXTRA_EMAIL as a one-element array, the form that extra takes.
    		i.setType("plain/text");
    		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
    		startActivity(Intent.createChooser(i, "Send email"));
	    }
    	catch (Exception ex) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
	    	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
	    }
    }
    
   //------------------------------------------------------------------------------------------------
    public void gotoSignature() {
    	// Asks for the signer's name before opening the signature pad in editable, unsynced mode.
    	// A blank name shows a warning and opens nothing.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.enterSignerName);
    	View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.signer_dialog, null);
    	builder.setView(promptView);
    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				

			}
		});
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Dialog dialogView = (Dialog)dialog;
				// The name is trimmed, so whitespace alone counts as blank. The field is cleared
				// after either outcome.
				String signer = ((EditText)dialogView.findViewById(R.id.signerName)).getText().toString().trim();
				if (signer.equals("")) 
		    		Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.signer_blank)).show();
				else {
			    	Intent intent = new Intent(getActivity(), SignatureActivity.class);
					intent.putExtra("isEditable", true);
					intent.putExtra("isSynced", false);
					intent.putExtra("SignerName", signer);
					intent.putExtra("WOCODE", mWOCode);
					intent.putExtra("WOTYPE", mWOType);
					startActivity(intent);
				}
				((EditText)dialogView.findViewById(R.id.signerName)).setText("");
			}
		});
    	AlertDialog dialog = builder.create();
    	// Tapping outside does not dismiss the prompt; the user must choose OK or Cancel.
    	dialog.setCanceledOnTouchOutside(false);
		dialog.show();
    }

	/**
	 * Shows the time left until the due date, updated every minute. The countdown is hidden when
	 * there is no due date or the status is "Work Completed".
	 */
	private void startDueDateCountDown() throws ParseException {
		// Any earlier timer is cancelled first, so only one countdown updates the view.
		if (mCountDown != null)
			mCountDown.cancel();

		WorkOrder wo = myParent.getWorkOrder(false);
        if (wo == null) {
        	return;
        }

		if (Common.isEmpty(wo.getDueDate()) || wo.getWOStatus().equalsIgnoreCase("Work Completed")) {
			mCountdownLayout.setVisibility(View.GONE);
			return;
		}
		mCountdownLayout.setVisibility(View.VISIBLE);
		mDueStatus.setText(myParent.getWorkOrder(false).getWOStatus());

		Date dueDate;
		try {
			// Same fallback as the call date: the date-time format first, then the date-only
			// format.
			dueDate = Global.ServerDateTimeFormat().parse(myParent.getWorkOrder(false).getDueDate());
		}
		catch (Exception ex) {
			dueDate = Global.ServerDateFormat().parse(myParent.getWorkOrder(false).getDueDate());
		}

		Calendar tempCal = Calendar.getInstance();
		// Milliseconds from now to the due time. A due time in the past gives zero or a negative
		// value, and CountDownTimer then goes straight to onFinish and shows the overdue state.
		long timeMillis = dueDate.getTime() - tempCal.getTimeInMillis();
		// Ticks every 60000 ms, one minute, which matches the minute precision of the text.
		mCountDown = new CountDownTimer(timeMillis, 60000) {

			public void onTick(long millisUntilFinished) {
				String timeLeft;
				// More than 86400000 ms, one day, shows whole days. For example, 2.5 days is
				// 216000000 ms, which toDays truncates to 2 before it is formatted with the plural
				// resource.
				if (millisUntilFinished > 86400000) {
					int tmpDaysRemaining = (int) TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
					timeLeft = getResources().getQuantityString(
							R.plurals.days_remaining,
							tmpDaysRemaining,
							String.format("%d", tmpDaysRemaining)
					);
				}
				else {
					// Up to a day shows hours and minutes. 5400000 ms gives 1 hour and 90 % 60 =
					// 30 minutes, so "1:30". Exactly one day shows "24:00".
					long timeRemaining = millisUntilFinished;
					timeLeft = String.format(Locale.getDefault(), "%d:%02d",
							TimeUnit.MILLISECONDS.toHours(timeRemaining),
							TimeUnit.MILLISECONDS.toMinutes(timeRemaining) % 60
					);
				}
				mTimeRemaining.setText(timeLeft);
			}

			// At zero the layout background turns red and the text shows the overdue label.
			public void onFinish() {
				mCountdownLayout.setBackgroundColor(getResources().getColor(R.color.red));
				mTimeRemaining.setText(R.string.overdue_label);
			}
		};

		mCountDown.start();
	}

	private void stopCountDown() {
		if (mCountDown != null)
			mCountDown.cancel();
	}

	/**
	 * Looks up an asset by code behind a progress dialog, then opens AssetActivity for it or
	 * reports why it could not.
	 */
	private class getAssetByCodeTask extends AsyncTask<Void, String, String> {
		/**
		 * Created along with the task and shown in onPreExecute. It cannot be cancelled, so the
		 * user waits for the lookup.
		 */
		private final ProgressDialog _pd = new ProgressDialog(getContext());

		private int mReturnCode;
		private Asset _asset;
		private String mCode;

		public getAssetByCodeTask(String code) {
			mCode = code;
		}

		@Override
		protected void onPreExecute () {
			_pd.setMessage(getResources().getString(R.string.getting_asset));
			_pd.setCancelable(false);
			_pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String rtrnStr = "";
			try {
				// WOAssetList reports its outcome through its static ErrorCode and ErrorMessage,
				// which are read right after the call.
				_asset = WOAssetList.getAsset(MainFragment.this.getContext(), mCode, WOAssetList.AssetLookupColumn.Code);
				mReturnCode = WOAssetList.ErrorCode;
				rtrnStr = WOAssetList.ErrorMessage;
			} catch (Exception ex) {
				// An exception is reported as an application error, with the exception's text as
				// the message.
				mReturnCode = BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index();
				rtrnStr = ex.toString();
			} finally {
				if (_pd.isShowing())
					_pd.dismiss();
			}
			return rtrnStr;
		}

		@Override
		protected void onPostExecute(String errMsg) {
			// Login errors show the login alert. Certificate errors offer acceptance and, once
			// accepted, run a new lookup for the same code.
			if (mReturnCode == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
				Common.getInvalidLoginAlertDialog(MainFragment.this.getContext()).show();
			} else if (mReturnCode == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
				Common.getInvalidCertificateAlertDialog(MainFragment.this.getActivity(), new Common.OnInvalidCertificateAcceptance() {
					public void accepted() {
						new getAssetByCodeTask(mCode).execute();
					}
				}).show();
			} else if (mReturnCode != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
				// Any other code that is not Ok shows the returned error text.
				Common.getSimpleAlertDialog(getContext(), getResources().getString(R.string.error), errMsg).show();
			} else if (_asset == null) {
				// An Ok result with no asset means the code matched nothing.
				Common.getSimpleAlertDialog(getContext(), getResources().getString(R.string.error), getResources().getString(R.string.no_asset_for_code, mCode)).show();
			} else {
				// Launch the Asset activity
				Intent intent = new Intent(getActivity(), AssetActivity.class);
				// CLEAR_TOP reuses an AssetActivity already in the task stack by clearing the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("assetId", _asset.getId());
				intent.putExtra("assetCode", _asset.getCode());
				startActivity(intent);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------

	 private class InitializeSubCategoryOnSpinnerChange extends AsyncTask<Void, String, String> {
		/**
		 * Category whose sub-categories this task loads.
		 */
		private String mCategory;

		 public InitializeSubCategoryOnSpinnerChange(String category)
		{
			mCategory = category;
		}
		
        protected void onPreExecute () {
        	// The form is swapped for the loading layout while the list loads.
        	_svMain.setVisibility(View.GONE);
        	_llMain.setVisibility(View.VISIBLE);
        	_isInitializing = true;
        }
        
        protected String doInBackground(Void... params) {
        	String rtnStr = "";
        	try
        	{
                // A null or empty result becomes a single blank entry, so the adapter below always
                // has an item to select.
                _subCategoryList = Global.WOSetup(myParent).getSubCategoriesByCategory(mCategory);
                if (_subCategoryList == null || _subCategoryList.size() <= 0) {
                	_subCategoryList = new ArrayList<String>();
                	_subCategoryList.add("");
                }
        	}
        	catch (Exception ex) {
        		Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
        		// The error text is returned and shown after the form is restored.
        		rtnStr = ex.getMessage();
        	}
			return rtnStr;
        }

        protected void onPostExecute(String errMessage) {
        	// The form comes back before any error is shown, so a failure never leaves the loading
        	// layout on screen.
        	_llMain.setVisibility(View.GONE);
        	_svMain.setVisibility(View.VISIBLE);
        	_isInitializing = false;
        	try {
        		if (!errMessage.equals("")) {
        			Common.getSimpleAlertDialog(myParent, getResources().getString(R.string.error), errMessage).show();
        		}
        		else {
        			// Creating adapter for spinner
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(myParent, android.R.layout.simple_spinner_item);

			        // Drop down layout style - list view with radio button
			        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 
			        // attaching data adapter to spinner
					_spinSubCategory.setAdapter(dataAdapter);
	                for (int i = 0; i < _subCategoryList.size(); i++)
	                {
	                    dataAdapter.add( _subCategoryList.get(i));
	                }						
					// The first entry is selected. The spinner is enabled only with two or more
					// entries, so a lone blank entry leaves it disabled.
					_spinSubCategory.setSelection(0);
					_spinSubCategory.setEnabled(_subCategoryList.size() > 1);
        		}

					
            } catch(Exception e) {
            	Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
            }
        }

	}

}
