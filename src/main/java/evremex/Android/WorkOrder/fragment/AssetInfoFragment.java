/*
 * Shows one asset, loaded by the id in the fragment arguments, and lets the user switch into an
 * edit mode to enter a new meter count and asset tag, which saveAsset writes back through the
 * asset's own write call. onActivityCreated starts a background load of inventory locations and
 * tracked item types, sets up formats, loads the asset and the stored webservice version, then
 * populate finds the views and bindAssetInfo fills them. Which rows and menu items appear depends
 * on that version and on the asset's fields. The options menu drives edit, save, barcode scan, new
 * work order and inventory transfer, and the popup menu hands attachments, attributes and history
 * to whichever of the two known host activities holds the fragment. Location editing runs through
 * a permission check to AssetLocationActivity, and its result reloads the asset's coordinates.
 */
package evremex.Android.WorkOrder.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.AssetActivity;
import evremex.Android.WorkOrder.activity.AssetLocationActivity;
import evremex.Android.WorkOrder.activity.EntityLookupActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.Info;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.data.inventory.TrackingInfo;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
import evremex.Android.WorkOrder.data.setup.ItemType;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;

public class AssetInfoFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

	private static final String LOG_TAG = "AssetInfoFragment";

	public final static String TAG = "asset_info";
	/**
	 * Request code for AssetLocationActivity; onActivityResult uses it to know the asset's
	 * location may have changed.
	 */
	private static final int REQUEST_CODE = 15;
	/**
	 * Shares the value 1 with SCAN_CODE without clashing, because permission results and activity
	 * results arrive through separate callbacks.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	/**
	 * Request code for the external barcode scanner started from the scan menu item.
	 */
	private static final int SCAN_CODE = 1;
	
	private Asset mAsset;
	private ArrayList<ItemType> mItemTypeList;
	private ArrayList<InventoryLocation> mLocationList;
	/**
	 * Maps item type code to item type so a transfer can carry the type's description; filled by
	 * InitializeListTask on a background thread and may still be null when a transfer is built.
	 */
	private Hashtable<String, ItemType> mItemTypeHash;

	/**
	 * Edit mode flag: bindAssetInfo and onPrepareOptionsMenu read it to choose editable fields and
	 * which menu items stay.
	 */
	private boolean mEditing;

    private DecimalFormat mDecFormat;
    private DecimalFormat mDegreeFormat;
    
    /**
     * Device short date format, used for both the as-of date and date-typed info values.
     */
    private DateFormat mLocalDF;
    /**
     * Parses date-typed info values as they come from the server, in a fixed US pattern so AM/PM
     * text parses the same on every device locale.
     */
    private SimpleDateFormat mServerDTF;
    
	private LayoutInflater inflater;
	
    private TextView mErrorMessage;
    private LinearLayout mHeaderContainer;
	private TextView mCode;
	private ImageButton mOptionsBtn;
	private TextView mName;
	private TextView mProp;
	private TextView mUnit;
	private TextView mTag;
	private EditText mNewTag;
	private LinearLayout mTagRow;
	
	private TextView mCurrentMeterCountLbl;
	private TextView mCurrentMeterCount;
	private TextView mDateAsOfLbl;
	private TextView mDateAsOf;
	private TextView mNewMeterCountLbl;
	private EditText mNewMeterCount;

	private LinearLayout mInfoTable;
	private LinearLayout mLocationEdit;
	
	private TextView mLatitude;
	private TextView mLongitude;
	private TextView mAltitude;
	
    private LinearLayout mItemTypeRow;
	private TextView mItemType;
	private LinearLayout mInvLocationRow;
	private TextView mInvLocation;
	private LinearLayout mTrackingIdRow;
	private TextView mTrackingId;
	
	private WebserviceVersion mWSVersion;
	
	public boolean getIsEditing() {
		return mEditing;
	}
	
	/**
	 * Rebinds with reload false so the info rows already added to the table are not appended a
	 * second time.
	 */
	public void setIsEditing(boolean newEditing) {
		try {
			mEditing = newEditing;
			
			bindAssetInfo(false);
		} catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	/**
	 * Needs populate to have run first, since mNewTag is only assigned there.
	 */
	public void setNewTag(String newTag) {
		try {
			mNewTag.setText(newTag);
		} catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	/**
	 * Returns 0 when no asset is loaded, so the menu gate treats a missing asset the same as an
	 * asset with no PPM item.
	 */
	public long getPPMItemIdFromAsset() {
		if (mAsset == null)
			return 0;
		else
			return mAsset.getPPMItemId();
	}
	
	public void saveAsset() {
		try {
			if (mAsset != null) {
				// A blank field clears any pending meter reading: count 0 with a null date, which
				// bindAssetInfo reads as nothing to show.
				if (mNewMeterCount.getText().toString().trim().equals("")) {
					mAsset.setNewMeterCount(0);
					mAsset.setNewDateAsOf(null);
				}
				else {
					// Non-numeric text makes parseInt throw; the catch below logs it and shows it
					// in a dialog, and nothing is written.
					mAsset.setNewMeterCount(Integer.parseInt(mNewMeterCount.getText().toString()));
					
					// The as-of stamp is the current moment; Calendar.getTime returns the same
					// instant whatever time zone the calendar uses.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
					mAsset.setNewDateAsOf(cal.getTime());
				}
				
				String newTag = mNewTag.getText().toString().trim();
				// A tag is recorded as new only if it differs from the displayed tag or a new tag
				// is already pending, so a pending tag can be overwritten, even with the displayed
				// value, while an untouched tag is not recorded.
				if (!newTag.equals(mAsset.getAssetTagToDisplay()) || mAsset.getAssetTagNew() != null)
					mAsset.setAssetTagNew(newTag);
				
				// Any earlier error message is cleared before the write.
				mAsset.setErrorMessage(null);
				mAsset.write(getActivity());
			}
		} catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	public AssetInfoFragment() { }
	
	/**
	 * The "assetid" key must match the one read back in onActivityCreated.
	 */
	public static AssetInfoFragment getInstance(long assetId) {
		AssetInfoFragment fragment = new AssetInfoFragment();
		Bundle args = new Bundle();
		args.putLong("assetid", assetId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for addInfoRow, which inflates one row per info item.
		this.inflater = inflater;

		return inflater.inflate(R.layout.asset_info, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The list task runs alongside the rest of this method; only the transfer lookup reads
			// its results.
			new InitializeListTask().execute();
            mServerDTF = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
			mLocalDF = android.text.format.DateFormat.getDateFormat(getActivity());
			
			mEditing = false;
            mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mDecFormat.setMaximumFractionDigits(2);
            mDegreeFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mDegreeFormat.setMaximumFractionDigits(6);
	
			// Steps run in this order because populate calls bindAssetInfo, which reads the
			// formats, the asset and mWSVersion.
			long assetId = getArguments().getLong("assetid");

			mAsset = Asset.getAsset(getActivity(), assetId);

            SecurePreferences securePrefs = new SecurePreferences(getActivity());
            String strVersion = securePrefs.getString("WebserviceVersion", "");
            mWSVersion = new WebserviceVersion(strVersion);

			populate();
		} catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	private void populate() throws Exception {
        // getView must already exist, which holds here because this runs from onActivityCreated
        // after onCreateView.
        mErrorMessage = (TextView) getView().findViewById(R.id.tvErrorMessage);
        mHeaderContainer = (LinearLayout) getView().findViewById(R.id.headerContainer);
		mCode = (TextView) getView().findViewById(R.id.txtAssetCode);
		mOptionsBtn = (ImageButton) getView().findViewById(R.id.btnOptions);
		mName = (TextView) getView().findViewById(R.id.txtAssetName);
		mProp = (TextView) getView().findViewById(R.id.txtProp);
		mUnit = (TextView) getView().findViewById(R.id.txtUnit);
		mTagRow = (LinearLayout) getView().findViewById(R.id.llTagRow);
		mTag = (TextView) getView().findViewById(R.id.txtAssetTag);
		mNewTag = (EditText) getView().findViewById(R.id.etAssetTag);
		
		mCurrentMeterCountLbl = (TextView) getView().findViewById(R.id.lblMeteredCount);
		mCurrentMeterCount = (TextView) getView().findViewById(R.id.txtMeteredCount);
		mDateAsOfLbl = (TextView) getView().findViewById(R.id.lblDateAsOf);
		mDateAsOf = (TextView) getView().findViewById(R.id.txtDateAsOf);
		mNewMeterCountLbl = (TextView) getView().findViewById(R.id.lblNewMeterCount);
		mNewMeterCount = (EditText) getView().findViewById(R.id.etNewMeterCount);
		
		mInfoTable = (LinearLayout) getView().findViewById(R.id.info_table);
		mLocationEdit = (LinearLayout) getView().findViewById(R.id.asset_location_edit);
		
		mLatitude = (TextView) getView().findViewById(R.id.txtLatitude);
		mLongitude = (TextView) getView().findViewById(R.id.txtLongitude);
		mAltitude = (TextView) getView().findViewById(R.id.txtAltitude);
		
        mItemTypeRow = (LinearLayout) getView().findViewById(R.id.llItemType);
		mItemType = (TextView) getView().findViewById(R.id.txtItemType);
		mInvLocationRow = (LinearLayout) getView().findViewById(R.id.llInvLoc);
		mInvLocation = (TextView) getView().findViewById(R.id.txtInvLocation);
		mTrackingIdRow = (LinearLayout) getView().findViewById(R.id.llTracking);
		mTrackingId = (TextView) getView().findViewById(R.id.txtTrackingId);

		initButton();
		// Info rows are added only on this first bind; when no asset was found the views stay
		// empty and onResume backs out.
		if (mAsset != null)
			bindAssetInfo(true);
	}
	
	@Override
	public void onResume () {
		super.onResume();
		
		try {
			// No asset loaded: go back to the prior list.
			if (mAsset == null) {
				FragmentActivity parent = getActivity();
				if (parent instanceof EntityLookupActivity) {
					((EntityLookupActivity)parent).popAssetInfo();
				}
				else if (parent instanceof AssetActivity) {
					((AssetActivity)parent).popAssetInfo();
				}
			}
		} catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	private void initButton() {
        mHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

		mOptionsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPopup(v);
            }
        });
		
		mLocationEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	goToAssetLocation();
            }
        });
	}
	
	/**
	 * reload true appends one row per info item to the table and never removes old rows, so only
	 * the first bind passes true.
	 */
	private void bindAssetInfo(boolean reload) throws Exception {
    	if (mAsset.getErrorMessage() != null && !mAsset.getErrorMessage().equals("")) {
    		mErrorMessage.setVisibility(View.VISIBLE);
    		mErrorMessage.setText(mAsset.getErrorMessage());
    	}
    	else
    		mErrorMessage.setVisibility(View.GONE);

		mCode.setText(mAsset.getCode());
		mName.setText(mAsset.getName());
		mProp.setText(mAsset.getPropertyCode());
		mUnit.setText(mAsset.getUnitCode());
		
		// Meter fields appear only for assets with a PPM item id above zero.
		if (mAsset.getPPMItemId() > 0) {
			mCurrentMeterCountLbl.setVisibility(View.VISIBLE);
			mCurrentMeterCount.setVisibility(View.VISIBLE);
			mDateAsOfLbl.setVisibility(View.VISIBLE);
			mDateAsOf.setVisibility(View.VISIBLE);
			
			mCurrentMeterCount.setText(Integer.toString(mAsset.getCurrentMeterCount()));
			
			if (mAsset.getDateAsOf() != null) {
				mDateAsOf.setText(mLocalDF.format(mAsset.getDateAsOf()));
			}
		
			if (mEditing) {
				mNewMeterCountLbl.setVisibility(View.VISIBLE);
				mNewMeterCount.setVisibility(View.VISIBLE);
				
				// A null new date marks "no new reading" (see saveAsset), so a pending count of 0
				// is shown only when a date was stamped with it.
				if (mAsset.getNewMeterCount() >= 0 && mAsset.getNewDateAsOf() != null) {
					mNewMeterCount.setText(Integer.toString(mAsset.getNewMeterCount()));
				}
			}
			else {
				mNewMeterCountLbl.setVisibility(View.GONE);
				mNewMeterCount.setVisibility(View.GONE);
			}
		}
		else {
			mCurrentMeterCountLbl.setVisibility(View.GONE);
			mCurrentMeterCount.setVisibility(View.GONE);
			mDateAsOfLbl.setVisibility(View.GONE);
			mDateAsOf.setVisibility(View.GONE);
	
			mNewMeterCountLbl.setVisibility(View.GONE);
			mNewMeterCount.setVisibility(View.GONE);
		}
		
		// Both branches together mean any major version of 3 or higher shows the location row.
		if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 0)) {
			
			float latitude;
			float longitude;
			float altitude;
			String strLatitude = "";
			String strLongitude = "";
			String strAltitude = "";
			
			// New coordinates win only when both latitude and longitude are non-zero, so a new
			// latitude of 0 with a new longitude of 12.5 falls through to the current coordinates;
			// if neither pair qualifies the fields are blank.
			if (mAsset.getNewLatitude() != 0 && mAsset.getNewLongitude() != 0) {
				latitude = mAsset.getNewLatitude();
				longitude = mAsset.getNewLongitude();
				altitude = mAsset.getNewAltitude();
				
				// Degrees keep up to six fraction digits and altitude two, in the device locale,
				// so 40.7127753 shows as 40.712775 where the period is the decimal separator.
				strLatitude = mDegreeFormat.format(latitude);
				strLongitude = mDegreeFormat.format(longitude);
				strAltitude = mDecFormat.format(altitude);
			}
			else if (mAsset.getCurrentLatitude() != 0 && mAsset.getCurrentLongitude() != 0) {
				latitude = mAsset.getCurrentLatitude();
				longitude = mAsset.getCurrentLongitude();
				altitude = mAsset.getCurrentAltitude();
				
				strLatitude = mDegreeFormat.format(latitude);
				strLongitude = mDegreeFormat.format(longitude);
				strAltitude = mDecFormat.format(altitude);
			}
			
			mLatitude.setText(strLatitude);
			mLongitude.setText(strLongitude);
			mAltitude.setText(strAltitude);
		}
		else {
			getView().findViewById(R.id.location_row).setVisibility(View.GONE);
		}

		// Tag, item type, inventory location and tracking rows need version 3.2 or higher; below
		// that all four are hidden.
		if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2)) {
			mTagRow.setVisibility(View.VISIBLE);
            mItemTypeRow.setVisibility(View.VISIBLE);
            mInvLocationRow.setVisibility(View.VISIBLE);
            mTrackingIdRow.setVisibility(View.VISIBLE);
			 
			if (mEditing) {
				mNewTag.setVisibility(View.VISIBLE);
				mTag.setVisibility(View.GONE);
			}
			else {
				mNewTag.setVisibility(View.GONE);
				mTag.setVisibility(View.VISIBLE);
			}
			
			mTag.setText(mAsset.getAssetTagToDisplay());
			// The edit box is reset to the displayed tag on every bind, so text typed before a
			// rebind is replaced.
			mNewTag.setText(mAsset.getAssetTagToDisplay());
		}
        else {
            mTagRow.setVisibility(View.GONE);
            mItemTypeRow.setVisibility(View.GONE);
            mInvLocationRow.setVisibility(View.GONE);
            mTrackingIdRow.setVisibility(View.GONE);
        }

		// These texts are set even when their rows are hidden, so a later version change needs no
		// rebind of the values.
		mItemType.setText(mAsset.getItemType());
		mInvLocation.setText(mAsset.getInventoryLocation());
        mTrackingId.setText(mAsset.getTrackingId());
		
		if (reload) {
	    	if (mAsset.getInfo() != null && mAsset.getInfo().size() > 0) {
				
				for (Info item : mAsset.getInfo())
				{
					mInfoTable.addView(addInfoRow(item));
				}
			}
		}
	}
	
	/**
	 * Builds one name/value row: type 1 values are server dates shown in the device date format,
	 * type 2 are server decimals shown with up to two fraction digits, and any other type is shown
	 * unchanged.
	 */
	private LinearLayout addInfoRow(Info newInfo) throws Exception {
		// Inflated without a parent so the caller can add it to the info table.
		LinearLayout detailrow = (LinearLayout) inflater.inflate(R.layout.info_pair, null);
		
		TextView name = (TextView) detailrow.findViewById(R.id.lblName);
		name.setText(newInfo.getLocalizedName(getActivity()));
		
		TextView value = (TextView) detailrow.findViewById(R.id.lblValue);
        String strValue = "";
        // An empty value skips parsing and leaves the value blank.
        if (!Common.isEmpty(newInfo.getValue())) {
            switch (newInfo.getType()) {
                case 1:
                    // A value that does not match the server pattern throws ParseException, which
                    // leaves this method and the rest of the bind.
                    Date strtDate = mServerDTF.parse(newInfo.getValue());
                    strValue = mLocalDF.format(strtDate);
                    break;
                case 2:
                    Double doubleVal = Global.ServerDecimalFormat().parse(newInfo.getValue()).doubleValue();
                    strValue = mDecFormat.format(doubleVal);
                    break;
                default:
                    strValue = newInfo.getValue();
                    break;
            }
        }
		value.setText(strValue);
		
		return detailrow;
	}
	
	@Override
	public void onDestroy() {
		// Dropping the asset reference means later callbacks see no asset loaded.
		mAsset = null;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {		
			// The location screen saved new coordinates to storage, so the asset is reloaded by id
			// and its new coordinates are shown directly.
			if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				long assetID = mAsset.getId();
				
				mAsset = Asset.getAsset(getActivity(), assetID);
				mLatitude.setText(mDegreeFormat.format(mAsset.getNewLatitude()));
				mLongitude.setText(mDegreeFormat.format(mAsset.getNewLongitude()));
				mAltitude.setText(mDecFormat.format(mAsset.getNewAltitude()));
			}
			
			// A successful scan puts the barcode text into the new-tag field; a cancelled scan
			// with no data shows no dialog.
			if (requestCode == SCAN_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");			
					mNewTag.setText(contents);
				} else {
					if (intent != null)
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.scanner_error), "").show();
				}
			}
		} catch (Exception ex) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	public Asset getAsset() {
		return mAsset;
	}
	
	/**
	 * Rebuilds the menu from scratch each time so items removed earlier can come back after
	 * invalidateOptionsMenu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		try {			
	        SecurePreferences securePrefs = new SecurePreferences(getActivity());
	        String strVersion = securePrefs.getString("WebserviceVersion", "");
	        WebserviceVersion webserviceVersion = new WebserviceVersion(strVersion);
	
			menu.clear();
			getActivity().getMenuInflater().inflate(R.menu.asset_info, menu);
			
			boolean isAllowed = true;
			// Edit is kept on version 3.2 or higher, or on older versions when the asset has a PPM
			// item; for example version 3.1 with PPM item 7 keeps edit.
			if ((webserviceVersion.getMajor() < 3 || 
						(webserviceVersion.getMajor() == 3 && webserviceVersion.getMinor() < 2)) &&
					getPPMItemIdFromAsset() <= 0) {
				isAllowed = false;
			}
	        if (!isAllowed) {
	        	menu.removeItem(R.id.edit_asset);
	        }
	        
	        isAllowed = true;
			// Transfer needs version 3.2 or higher plus an asset with a tracking id, inventory
			// location and item type all non-empty.
			if (webserviceVersion.getMajor() < 3 || 
					(webserviceVersion.getMajor() == 3 && webserviceVersion.getMinor() < 2)) {
				isAllowed = false;
			}
			else if (mAsset == null || 
					Common.isEmpty(mAsset.getTrackingId()) || 
					Common.isEmpty(mAsset.getInventoryLocation()) ||
					Common.isEmpty(mAsset.getItemType())) {
				isAllowed = false;
			}
	        if (!isAllowed) {
	        	menu.removeItem(R.id.transfer);
	        }
	    	   
	        // Edit mode swaps the items: editing offers save and scan, otherwise edit and new work
	        // order.
	        if (getIsEditing()) {
	        	menu.removeItem(R.id.edit_asset);
	        	menu.removeItem(R.id.add_wo);
	        } else {
	        	menu.removeItem(R.id.save_asset);
	        	menu.removeItem(R.id.scan_asset);
	        }
		} catch (Exception ex) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		try {
	        SecurePreferences securePrefs = new SecurePreferences(getActivity());
	        String strVersion = securePrefs.getString("WebserviceVersion", "");
	        WebserviceVersion webserviceVersion = new WebserviceVersion(strVersion);

	        switch (item.getItemId()) {
	        	// Opens the work order tabs prefilled with this asset, property and unit, with an
	        	// empty work order id.
	        	case R.id.add_wo:
	        		if (mAsset != null) 
	        		{
	                    Intent intent = new Intent(getActivity(), MainTabActivity.class);
	                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.putExtra("Asset", mAsset.getCode());
	                    intent.putExtra("Property", mAsset.getPropertyCode());
	                    intent.putExtra("Unit", mAsset.getUnitCode());
	                    intent.putExtra("WOID", "");
	                    startActivity(intent);
	                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	        		}
	
	        		break;
	        	case R.id.edit_asset:
	        		setIsEditing(true);
	        	    // Invalidating makes onPrepareOptionsMenu run again, so the menu switches to
	        	    // the editing set.
	        	    ActivityCompat.invalidateOptionsMenu(getActivity());
	        		break;
	        	case R.id.save_asset:
	        		// Saves before leaving edit mode, because the rebind in setIsEditing resets
	        		// the tag box from the asset.
	        		saveAsset();
		        	setIsEditing(false);
		        	ActivityCompat.invalidateOptionsMenu(getActivity());
	        		break;
	        	case R.id.scan_asset:
	        		// True for any version below 3.2, such as 2.9 or 3.1.
	        		if (webserviceVersion.getMajor() <= 3 && (webserviceVersion.getMajor() != 3 || webserviceVersion.getMinor() < 2)) {
	        			Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_scan_assets)).show();
	        			break;
	        		}
	
			        boolean isOnline = Global.isConnectedToInternet(getActivity());
	
			        if(isOnline)
			        {
			        	// Starts the barcode scanner by action and package; the result comes back
			        	// to onActivityResult under SCAN_CODE.
			        	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.setPackage("com.google.zxing.client.android");
			        	startActivityForResult(intent, SCAN_CODE);
			        }
			        else
			            Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
	        		break;
	        	case R.id.transfer:
	        		// Transfer also needs both setup flags, checked again here at click time.
	        		if (mAsset != null && Global.WOSetup(getActivity()).InventoryDistributionSave()
	        				&& Global.WOSetup(getActivity()).IsICFAUser()) {
	        			gotoLocationLookup();
	        		}
	        		break;
	        	default:
					// Unknown items return false so other handlers can take them.
					return false;
	        }
	    
			return true;
		} catch (Exception ex) {
        	Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
		}
		
		// Reached only after an exception, which still counts as handled.
		return true;
	}
	
	private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.asset_popup, popup.getMenu());

        // Attachments need major version 4 or higher and attributes need 5 or higher; history is
        // always offered.
        if(mWSVersion.getMajor() < 4)
            popup.getMenu().removeItem(R.id.attachments);

        if(mWSVersion.getMajor() < 5)
            popup.getMenu().removeItem(R.id.attributes);
        
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Each choice is passed to the host activity by asset id; any other host does nothing, yet
		// the click still counts as handled.
		FragmentActivity parent = getActivity();
		switch (item.getItemId()) {
			case R.id.attachments:
				if (parent instanceof EntityLookupActivity) {
					((EntityLookupActivity)parent).pushAttachmentList(mAsset.getId());
				}
				else if (parent instanceof AssetActivity) {
					((AssetActivity)parent).pushAttachmentList(mAsset.getId());
				}
				break;
			case R.id.attributes:
				if (parent instanceof EntityLookupActivity) {
					((EntityLookupActivity)parent).showAssetAttribute(mAsset.getId());
				}
				else if (parent instanceof AssetActivity) {
					((AssetActivity)parent).showAssetAttribute(mAsset.getId());
				}

				break;
			case R.id.history:
				if (parent instanceof EntityLookupActivity) {
					((EntityLookupActivity)parent).pushHistoryList(mAsset.getId());
				}
				else if (parent instanceof AssetActivity) {
					((AssetActivity)parent).pushHistoryList(mAsset.getId());
				}
				break;
			default:
				return false;
		}
		
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant retries the location screen; a denial or empty result does nothing.
		if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission granted
				goToAssetLocation();
			}
		}
	}

	/**
	 * Loads inventory locations and tracked item types for the transfer lookup, returning an error
	 * message, or an empty string on success.
	 */
	private class InitializeListTask extends AsyncTask<Void, String, String> {
		/**
		 * Created with the fragment's activity when the task object is built, so the task must
		 * start after the fragment is attached.
		 */
		private final ProgressDialog _pd = new ProgressDialog(getActivity());

		protected void onPreExecute() {
			_pd.setMessage(getResources().getString(R.string.loading));
			// Not cancelable, so the user waits for the load.
			_pd.setCancelable(false);
			_pd.show();
		}

		@Override
    	protected String doInBackground(Void... params) {
			String errMsg = "";
			try {
				mLocationList = Global.WOSetup(getActivity()).getInventoryLocations();
				mItemTypeList = Global.WOSetup(getActivity()).getTrackedItemTypes();
				
				mItemTypeHash = new Hashtable<String, ItemType>();
				// A repeated item type code keeps the last item read.
				for (ItemType item : mItemTypeList) {
					mItemTypeHash.put(item.getCode(), item);
				}
			} catch (Exception ex) {
				errMsg = ex.getMessage();
			}
			
			// The dialog is closed here, before returning, on both the success and the failure
			// path.
			if (_pd.isShowing()) _pd.dismiss();
			
			return errMsg;
    	}
		
		@Override
		protected void onPostExecute(String errMsg) {
			try {				
				if (!errMsg.equals("")) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), errMsg).show();
				}
			}
			catch(Exception ex) {
				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
			}
		}
    }
	
	/**
	 * Shows a location lookup and, on selection, queues an inventory transfer of this asset to the
	 * chosen location.
	 */
	private void gotoLocationLookup() {
		try {			
			FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
	        LookupDialogFragment newFragment = LookupDialogFragment.newInstance(R.string.location_title);
	        newFragment.setAdapter(new LookupAdapter<>(getActivity(), mLocationList, LookupAdapter.ValueType.One, false));
	        newFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener(){

	            public void selectItem(BaseLookupItem item) {
	            	try {
	            		// Picking the asset's current location throws an exception with a message,
	            		// which the catch below shows in place of queuing a transfer.
	            		if (mAsset.getInventoryLocation().equals(item.getValue())) {
	            			throw new Exception(getResources().getString(R.string.duplicate_inv_loc));
	            		}
	            		
	            		TrackingInfo newTracking = new TrackingInfo();
	            		newTracking.setTrackingId(mAsset.getTrackingId());
	            		
	            		ArrayList<TrackingInfo> trackingList = new ArrayList<TrackingInfo>();
	            		trackingList.add(newTracking);
	            		
	            		TransactionDetail detail = new TransactionDetail();
						// One unit, identified by the asset's single tracking id.
						detail.setQuantity(1.0);
	            		detail.setItemTypeCode(mAsset.getItemType());
	            		// The description is added only when the type list has loaded and contains
	            		// this code; otherwise the detail carries the code alone.
	            		if (mItemTypeHash != null && mItemTypeHash.containsKey(mAsset.getItemType()))
	            			detail.setItemTypeDesc(mItemTypeHash.get(mAsset.getItemType()).getDesc());
	            		detail.setTrackingIds(trackingList);
	            		
	            		ArrayList<TransactionDetail> detailList = new ArrayList<TransactionDetail>();
	            		detailList.add(detail);
	            		
	            		ICTransfer newTransfer = new ICTransfer();
	            		newTransfer.setFromLocation(mAsset.getInventoryLocation());
	            		newTransfer.setToLocation(item.getValue());
	            		newTransfer.setTransferDetails(detailList);
	            		// Stored locally with Queued status, and the user is told the transfer is
	            		// queued.
	            		newTransfer.setStatus(Global.ICTransactionStatusType.Queued.index());
	            		newTransfer.write(getActivity());
	            		
	            		Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.transfer_queued)).show();
	            	} 
	            	catch (Exception e) {
	            		Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
	            	}
	            }
	        });
	        
	        newFragment.show(trans, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
		} catch (Exception ex) {
    		Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
		}
	}

	/**
	 * Opens the map screen only when location permission is held, Play services check out and the
	 * major version is at least 3; a failed Play services check does nothing here.
	 */
	private void goToAssetLocation() {
		if (Common.hasLocationPermission(getActivity())) {
			if(Common.checkPlayServices(getActivity())) {
				if (mWSVersion.getMajor() >= 3) {
					Intent intent = new Intent(getActivity(), AssetLocationActivity.class);
					intent.putExtra("assetid", mAsset.getId());
	
					// Same preference as bindAssetInfo: new coordinates when both are non-zero,
					// otherwise current ones, widened to double for the extras.
					if(mAsset.getNewLatitude() != 0 && mAsset.getNewLongitude() != 0) {
						intent.putExtra("lat", (double)mAsset.getNewLatitude());
						intent.putExtra("lng", (double)mAsset.getNewLongitude());
						intent.putExtra("alt", (double)mAsset.getNewAltitude());
					}
					else {
						intent.putExtra("lat", (double)mAsset.getCurrentLatitude());
						intent.putExtra("lng", (double)mAsset.getCurrentLongitude());
						intent.putExtra("alt", (double)mAsset.getCurrentAltitude());
					}
					
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, REQUEST_CODE);
					getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				else {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_asset_map)).show();
				}
			}
		}
		else {
			// request for location access
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and up the result returns to onRequestPermissionsResult, which calls
                // this method again; older versions do nothing here.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
            }
		}
	}
}
