/*
 * Lets a user view, add, edit or mark for deletion one material line of the current work order,
 * then writes the result into the work order's material item list and saves the work order.
 * onCreate builds the form through initControls, which either loads the existing Item matching the
 * "WODetailID" extra and highlights its sync errors, or starts a new item prefilled with the last
 * saved inventory location. When the order is fully editable, InitializeMaterialListsTask loads
 * item-type and location lists in the background; those lists feed both the lookup dialogs and the
 * validation in saveMaterial, and _isInitializing makes menu taps do nothing until loading ends. A
 * scan chosen from the menu comes back through onActivityResult into ItemTypeUPCTask, which asks a
 * web service for the matching item type and fills the code and description fields.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.InventoryLocation;
import evremex.Android.WorkOrder.data.setup.ItemType;
import evremex.Android.WorkOrder.data.workorder.Item;
import evremex.Android.WorkOrder.data.workorder.SyncResultMessage;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderItemTypeUPCWS;

public class MaterialInfoActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: SCAN_CODE
     * for the in-app BarcodeCaptureActivity, SCAN_CODE_APP for the external ZXing scanner app.
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;
    /**
     * The Item on screen: either the existing material item whose WODetailId equals _woDetailID,
     * or a fresh item from getNewItem(); saveMaterial writes the edited values into it through its
     * *New setters.
     */
    private Item viewedItem;
    /**
     * Only assigned on SDK levels below 11, where this widget replaces the action bar title and
     * later carries the save button.
     */
    private WorkOrderTitleBarWidget _woTitleBar;
    private TextView mQuantityLbl, mInvLocationLbl, mItemTypeLbl, mDescriptionLbl;
    private TextView mDecrement, mIncrement;
    private CheckBox _chkDelete;
    private EditText _etItemTypeCode, _etInvLocationCode, _etQuantity, _etItemTypeDesc;
    /**
     * Filled by InitializeMaterialListsTask with breakdown item types left out; the three code
     * lists below are rebuilt from these object lists in onPostExecute, in the same order, and
     * start out empty.
     */
    private ArrayList<ItemType> _invItemTypeObjList;//Inventory Material Item Type List
    private ArrayList<ItemType> _nonInvItemTypeObjList;//Non-Inventory Material Item Type List
    private ArrayList<InventoryLocation> _locationObjList;
    private ArrayList<String> _invItemTypeCodeList = new ArrayList<String>();
    private ArrayList<String> _nonInvItemTypeCodeList = new ArrayList<String>();
    private ArrayList<String> _locationCodeList = new ArrayList<String>();
    /**
     * Inventory item types followed by non-inventory ones; used for lookup and validation when the
     * user is not an ICFA user, so inventory location plays no part.
     */
    private ArrayList<ItemType> mAllItemTypeObjList;
    private ArrayList<String> mAllItemTypeCodeList = new ArrayList<>();
    private TableRow mDeleteRow;
    private LinearLayout _llMaterial;
    private ScrollView _svMaterial;
    private DecimalFormat decFormat;
    /**
     * Built fresh by parseDocumentForErrors and appended to by highLightError; one line per sync
     * message that has not yet been edited.
     */
    private StringBuilder errMsg;
    /**
     * Taken from the "WODetailID" intent extra; when empty the screen works in add mode (bAdd).
     */
    private String _woDetailID;
    /**
     * Set in onResume after registering _receiver so onPause unregisters it only when registration
     * actually happened.
     */
    private boolean mIsRegistered;
    private SecurePreferences mSettings;
    /**
     * True from InitializeMaterialListsTask.onPreExecute until onPostExecute;
     * onOptionsItemSelected returns early while it is set.
     */
    private boolean _isInitializing;
    /**
     * Reacts to the global progress-update broadcast: an "IsSyncing" extra of "Yes" shows the
     * title bar's progress bar, any other value hides it, and a true "IsInvalidLogin" extra also
     * opens the invalid-login dialog.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                    if (extras.get("IsSyncing").equals("Yes")) {
                        WorkOrderTitleBarWidget titleBar = findViewById(R.id.woTitleBar);
                        titleBar.showProgressBar();
                    } else {
                        WorkOrderTitleBarWidget titleBar= findViewById(R.id.woTitleBar);
                        titleBar.hideProgressBar();
                    }

                    if(extras.getBoolean("IsInvalidLogin")) {
                        Common.getInvalidLoginAlertDialog(MaterialInfoActivity.this).show();
                    }
                }
            }
        }
    };
    /**
     * Chosen in initControls: true when no WODetailID was passed, which sends saveMaterial down
     * the new-item branch instead of the edit branch.
     */
    private boolean bAdd = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try
        {
            // The dimension is read again because resource values can differ per configuration, so
            // labels get the width that fits the new orientation or screen size.
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.text_max);

            mQuantityLbl.setMaxWidth(maxWidth);
            mInvLocationLbl.setMaxWidth(maxWidth);
            mItemTypeLbl.setMaxWidth(maxWidth);
            mDescriptionLbl.setMaxWidth(maxWidth);
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.material);

            // isReinitGlobal comes from BaseActivity; when set, the activity asks to close itself.
            if(isReinitGlobal)
                finish();

            mSettings = new SecurePreferences(this);

            // getNumberInstance returns the default locale's format, cast to DecimalFormat to cap
            // fractions at four digits; the same instance parses and formats every quantity, so
            // 1.23456 displays as 1.2346 and the decimal separator follows the locale.
            decFormat = (DecimalFormat)(NumberFormat.getNumberInstance());
            decFormat.setMaximumFractionDigits(4);

            initControls();
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the local receiver only gets
        // "current_activity_intent_filter" broadcasts while this activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        super.onStop();
    }

    private void initControls() throws Exception {
        // From SDK 11 the action bar shows the work order number and the custom title bar is
        // hidden; below that the title bar widget shows it and, once lists load, a save button.
        if (Build.VERSION.SDK_INT >= 11) {
            findViewById(R.id.woTitleBar).setVisibility(View.GONE);
            setTitle(getResources().getString(R.string.wo_num, mWOCode));
        }
        else {
            _woTitleBar = findViewById(R.id.woTitleBar);
            _woTitleBar.setTitle(getResources().getString(R.string.wo_num, mWOCode));
        }

        mQuantityLbl = findViewById(R.id.lblQuantity);
        mInvLocationLbl = findViewById(R.id.lblInvLocation);
        mItemTypeLbl = findViewById(R.id.lblItemType);
        mDescriptionLbl = findViewById(R.id.lblDescription);
        _etItemTypeCode = findViewById(R.id.txtItemType);
        _etInvLocationCode = findViewById(R.id.txtInvLocation);
        mDecrement = findViewById(R.id.tvDecrement);
        _etQuantity = findViewById(R.id.txtQuantity);
        mIncrement = findViewById(R.id.tvIncrement);
        _etItemTypeDesc = findViewById(R.id.txtDescription);
        _chkDelete = findViewById(R.id.chkDeleteMaterial);
        _llMaterial = findViewById(R.id.llMaterialLoading);
        _svMaterial = findViewById(R.id.svMaterial);

        // Non-ICFA users never see the inventory location, and saveMaterial then checks item types
        // against the combined list only.
        if(!Global.WOSetup(MaterialInfoActivity.this).IsICFAUser()) {
            mInvLocationLbl.setVisibility(View.GONE);
            _etInvLocationCode.setVisibility(View.GONE);
        }

        mDecrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String sQuantity = _etQuantity.getText().toString().trim();
                    // An empty field counts as 0 and the result is clamped at zero: "3" becomes
                    // "2", "0.5" becomes "0". Text the format cannot parse raises an exception
                    // that ends up in the error dialog.
                    double quantity = sQuantity.equals("") ? 0 : (decFormat.parse(sQuantity)).doubleValue();
                    quantity--;

                    if(quantity < 0) {
                        _etQuantity.setText("0");
                    }
                    else {
                        _etQuantity.setText(decFormat.format(quantity));
                    }
                } catch (Exception ex) {
                    Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                }
            }
        });

        mIncrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String sQuantity = _etQuantity.getText().toString().trim();
                    // No upper bound on increments: "2.5" becomes "3.5", and an empty field
                    // becomes "1".
                    double quantity = sQuantity.equals("") ? 0 : ((decFormat.parse(sQuantity)).doubleValue());
                    quantity++;
                    _etQuantity.setText(decFormat.format(quantity));
                } catch (Exception ex) {
                    Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                }
            }
        });

        if (getIntent().getExtras() != null) {
            _woDetailID = getIntent().getExtras().getString("WODetailID");
        }
        // A non-empty detail ID means an existing item is being viewed or edited; otherwise a new
        // item is prepared.
        if (!Common.isEmpty(_woDetailID)) {
            //Item type desc is read-only unless they are allowed to edit it
            if(!Global._woSetup.CanEditMaterialDescription()) {
                _etItemTypeDesc.setEnabled(false);
                _etItemTypeDesc.setFocusable(false);
            }

            ArrayList<Item> listItems = getWorkOrder().getWorkOrderMaterial().getItems();

            // Linear search; the first item with a matching WODetailId wins.
            for (Item i : listItems)
            {
                if (i.getWODetailId().equals(_woDetailID))
                {
                    viewedItem = i;
                    break;
                }
            }

            _etItemTypeCode.setText(viewedItem.getItemTypeCodeToDisplay());
            _etInvLocationCode.setText(viewedItem.getInvLocationCodeToDisplay());
            _etQuantity.setText(viewedItem.getQuantityToDisplay(decFormat));
            _etItemTypeDesc.setText(viewedItem.getItemTypeDescToDisplay());

            // Only existing items carry sync result messages, so error highlighting runs in this
            // branch alone.
            parseDocumentForErrors();
        } else {
            bAdd = true;
            viewedItem = getWorkOrder().getWorkOrderMaterial().getNewItem();

            // saveMaterial stores the last used location under this key whenever a save changes
            // something, so consecutive new items share a location without retyping.
            String sInvLoc = mSettings.getString(Global.uniquePrefKey("InvLoc"), "");
            if(!sInvLoc.equals("")) {
                _etInvLocationCode.setText(sInvLoc.trim());
            }
        }

        // The same condition gates the options menu in onCreateOptionsMenu; when it fails the
        // lookup lists are never loaded, the form appears at once and every input is disabled.
        if (!mWOType.equals(Global.ListType.Completed.toString()) && getWorkOrder().getIsEditable() == Global.EditableType.Full) {
            InitializeMaterialListsTask mlTask = new InitializeMaterialListsTask();
            mlTask.execute();
        } else {
            _llMaterial.setVisibility(View.GONE);
            _svMaterial.setVisibility(View.VISIBLE);

            makeReadOnly();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            IntentFilter progressUpdateFilter = new IntentFilter();
            progressUpdateFilter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            // Paired with unregisterReceiver in onPause, so progress broadcasts are only handled
            // while the activity is in the foreground.
            registerReceiver(_receiver, progressUpdateFilter);
            mIsRegistered = true;

            // Sets the progress bar from the current global flag, since broadcasts sent while the
            // receiver was unregistered were not received.
            if(Global.isSyncing) {
                WorkOrderTitleBarWidget titleBar = findViewById(R.id.woTitleBar);
                titleBar.showProgressBar();
            }
            else {
                WorkOrderTitleBarWidget titleBar= findViewById(R.id.woTitleBar);
                titleBar.hideProgressBar();
            }
        }
        catch(Exception ex) {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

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
        // Back closes the screen without saving, using the same slide-out animation as a save.
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            // Completed or not fully editable orders get no menu, so neither save nor scan can be
            // reached.
            if (!mWOType.equals(Global.ListType.Completed.toString()) && getWorkOrder().getIsEditable() == Global.EditableType.Full) {
                MenuInflater inflater = getMenuInflater();
                // The inflated menu has items with IDs save and material_scan, both handled in
                // onOptionsItemSelected.
                inflater.inflate(R.menu.material_menu, menu);
            }

            return true;
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            // Scan is removed for Genesis users and for non-ICFA users, so only ICFA users who are
            // not Genesis users can scan.
            if(Global.WOSetup(MaterialInfoActivity.this).IsGenesisUser() || !Global.WOSetup(this).IsICFAUser()) {
                menu.removeItem(R.id.material_scan);
            }
        }
        catch(Exception ex)
        {
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.toString()).show();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Until the lookup lists are loaded the code lists are empty, so saving now would
            // reject any entered item type; taps are swallowed instead.
            if(_isInitializing) {
                return true;
            }

            switch (item.getItemId()) {
                case R.id.save:
                    saveMaterial();
                    break;
                case R.id.material_scan:
                    // Scanning needs a connection because the scanned code is resolved by
                    // ItemTypeUPCTask through a web service.
                    if(Global.isConnectedToInternet(MaterialInfoActivity.this)) {
                        if (Common.isPlayServicesAvailable(MaterialInfoActivity.this)) {
                            // With Play services available the in-app capture screen is used;
                            // otherwise the ZXing app is targeted by package, and if it is not
                            // installed startActivityForResult throws ActivityNotFoundException,
                            // caught below.
                            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                            intent.putExtra("AutoFocus", true);
                            startActivityForResult(intent, SCAN_CODE);
                        } else {
                            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                            intent.setPackage("com.google.zxing.client.android");
                            startActivityForResult(intent, SCAN_CODE_APP);
                        }
                    } else {
                        Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.no_connection)).show();
                    }
                    break;
            }
        } catch (ActivityNotFoundException e) {
            //Barcode Scanner not found, notify the user and provide a way to get it
            AlertDialog ad = new AlertDialog.Builder(MaterialInfoActivity.this).create();
            ad.setTitle(getResources().getString(R.string.barcode_scanner));
            ad.setMessage(getResources().getString(R.string.download_scanner));
            ad.setButton(DialogInterface.BUTTON_POSITIVE, (getResources().getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // The market URI opens the store page of the ZXing scanner so the user can
                    // install it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                    startActivity(intent);
                }
            });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, (getResources().getString(android.R.string.no)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {}
            });
            ad.show();
        } catch (Exception e) {
            Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), e.toString()).show();
        }
        // Returns true on every path, including unhandled item IDs and errors.
        return true;
    }

    /**
     * Validates the quantity, location and item type, fills a missing description from the loaded
     * lists, then applies the form to viewedItem in add, delete or edit mode. Validation failures
     * are thrown as Exception with a user message and shown by the final catch, leaving the screen
     * open.
     */
    private void saveMaterial() {
        try
        {
            String quantity_str = _etQuantity.getText().toString().trim();
            String itemTypeCode_str = _etItemTypeCode.getText().toString().trim();
            String invLocationCode_str = _etInvLocationCode.getText().toString().trim();
            String itemTypeDesc_str = _etItemTypeDesc.getText().toString().trim();

            // Empty quantity is rejected before parsing, since parse would fail on empty text.
            if (quantity_str.equals("")) {
                throw new Exception(getResources().getString(R.string.quantity_required));
            }
            // DecimalFormat.parse reads the number using the locale's separators, so "2,5" under a
            // locale with comma decimals gives 2.5.
            double quantity = (decFormat.parse(quantity_str)).doubleValue();
            if(quantity == 0) {
                throw new Exception(getResources().getString(R.string.quantiy_value_error));
            }

            // ICFA rules: with no location an item type is optional but must be non-inventory; a
            // location must be one of the loaded codes; with a valid location an inventory item
            // type is required. Example: location "A1" not in _locationCodeList fails with
            // invalid_inv_loc before the item type is checked.
            if(Global.WOSetup(MaterialInfoActivity.this).IsICFAUser()) {
                if (invLocationCode_str.equals("")) {//No Inventory Location
                    if (!itemTypeCode_str.equals("") && !_nonInvItemTypeCodeList.contains(itemTypeCode_str)) {//if Item Type code not empty then check for valid Non-Inventory item Type, if Item Type is empty then it is not required
                        throw new Exception(getResources().getString(R.string.invalid_item_type));
                    }
                } else if (!_locationCodeList.contains(invLocationCode_str)) {//Invalid Inventory Location
                    throw new Exception(getResources().getString(R.string.invalid_inv_loc));
                }
                else {//Inventory Location
                    if (itemTypeCode_str.equals("")) {
                        throw new Exception(getResources().getString(R.string.missing_item_type));
                    }
                    else if (!_invItemTypeCodeList.contains(itemTypeCode_str)) {//Invalid Inventory item Type
                        throw new Exception(getResources().getString(R.string.invalid_item_type));
                    }
                }
            }
            else {
                // Non-ICFA users may leave the item type empty; a given code must be in the
                // combined list.
                if (!itemTypeCode_str.equals("") && !mAllItemTypeCodeList.contains(itemTypeCode_str)) {//Invalid Item Type
                    throw new Exception(getResources().getString(R.string.invalid_item_type));
                }
            }

            if(itemTypeDesc_str.equals("")) {//Set the item type desc if description is not entered
                // Descriptions come from the list that matched the validation path; an empty item
                // type code returns "", so the description stays empty.
                if(Global.WOSetup(MaterialInfoActivity.this).IsICFAUser()) {
                    if(invLocationCode_str.equals("")) {
                        itemTypeDesc_str = getNonInventoryItemTypeDescriptionByCode(itemTypeCode_str);
                    }
                    else {
                        itemTypeDesc_str = getInventoryItemTypeDescriptionByCode(itemTypeCode_str);
                    }
                }
                else {
                    itemTypeDesc_str = getItemTypeDescriptionByCode(itemTypeCode_str);
                }

                // The derived description is written back into the field so the screen matches
                // what gets saved.
                _etItemTypeDesc.setText(itemTypeDesc_str);
            }

            boolean isChanged = false;
            ArrayList<Item> listItems = null;

            if (bAdd) {//************************************NEW ITEM
                if(_chkDelete.isChecked()) {//Added Item and checked delete, just destroy object
                    finish();
                    overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
                    return;
                }
                else {//Create new Item and store in WOL Object
                    // A new item is flagged updated, gets all four values through the *New setters
                    // and is appended to the work order's material list; isChanged then triggers
                    // saveWorkOrder below.
                    viewedItem.setIsUpdated(true);
                    isChanged = true;

                    viewedItem.setQuantityNew(quantity_str, decFormat);
                    viewedItem.setInvLocationCodeNew(invLocationCode_str);
                    viewedItem.setItemTypeCodeNew(itemTypeCode_str);
                    viewedItem.setItemTypeDescNew(itemTypeDesc_str);

                    listItems = getWorkOrder().getWorkOrderMaterial().getItems();

                    listItems.add(viewedItem);
                }
            } else {//************************************VIEW ITEM
                if(_chkDelete.isChecked()) {//Edit Item and checked delete
                    // A non-numeric detail ID makes Integer.valueOf throw NumberFormatException,
                    // handled by the catch at the end.
                    Integer id = Integer.valueOf(_woDetailID);
                    // Non-positive IDs are removed from the list outright; positive IDs stay in
                    // the list flagged IsDeleted, so the deletion is kept with the work order.
                    if(id <= 0) {//Just a viewed Item, remove from WOL materials
                        listItems = getWorkOrder().getWorkOrderMaterial().getItems();

                        listItems.remove(viewedItem);
                    }
                    else {//Edited Item, set IsDeleted = true
                        if(viewedItem.getIsDeleted() == false) {
                            viewedItem.setIsDeleted(true);
                        }
                    }

                    // The delete path saves and closes at once, skipping change detection and the
                    // stored-location update.
                    saveWorkOrder();
                    finish();
                    overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
                    return;
                } else {//Just viewing and saving

                    //Remove the error message highlighting from fields when saving
                    for(SyncResultMessage error : viewedItem.getSyncResultMessages()) {
                        // Marking each message edited means parseDocumentForErrors and
                        // highLightError later show a saved background and drop its text.
                        error.setIsEdited("Yes");
                        String errNode = error.getNodeName();

                        if (errNode.equals("ItemTypeCodeErr")) {
                            _etItemTypeCode.setBackgroundResource(R.drawable.edit_text_saved);
                        } else if (errNode.equals("InvLocationCodeErr")) {
                            _etInvLocationCode.setBackgroundResource(R.drawable.edit_text_saved);
                        } else if (errNode.equals("QuantityErr")) {
                            _etQuantity.setBackgroundResource(R.drawable.edit_text_saved);
                        } else if (errNode.equals("ItemTypeDescErr")) {
                            _etItemTypeDesc.setBackgroundResource(R.drawable.edit_text_saved);
                        }
                    }

                    // Once a new quantity above zero exists it is always rewritten; otherwise it
                    // is set only when different from the original. Example: original 5, typed "5"
                    // with no prior new value leaves the item unchanged; typed "6" stores 6 and
                    // marks it changed.
                    if (viewedItem.getQuantityNew() > 0 || (quantity != viewedItem.getQuantityOrig()))//If we've previously set a new quantity OR the quantity is different from VM original
                    {
                        isChanged = true;
                        viewedItem.setQuantityNew(quantity_str, decFormat);
                    }

                    // A null *New value means the field was never changed; once set, it is
                    // rewritten on every save even if it returns to the original.
                    if((viewedItem.getInvLocationCodeNew() != null) || (!invLocationCode_str.equals(viewedItem.getInvLocationCodeOrig())))
                    {//If we've previously set a new item inv location OR the assigned Inv Location is different from VM original
                        isChanged = true;
                        viewedItem.setInvLocationCodeNew(invLocationCode_str);
                    }

                    if((viewedItem.getItemTypeCodeNew() != null) || (!itemTypeCode_str.equals(viewedItem.getItemTypeCodeOrig())))
                    {//If we've previously set a new item type code OR the assigned Item Type Code is different from VM original
                        isChanged = true;
                        viewedItem.setItemTypeCodeNew(itemTypeCode_str);
                    }

                    if((viewedItem.getItemTypeDescNew() != null) || (!itemTypeDesc_str.equals(viewedItem.getItemTypeDescOrig())))
                    {//If we've previously set a new item type Description OR the assigned Item Type Description is different from VM original
                        isChanged = true;
                        viewedItem.setItemTypeDescNew(itemTypeDesc_str);
                    }

                    // IsUpdated is only raised when at least one field differs, so an unchanged
                    // save does not flag the item.
                    if(isChanged) {
                        viewedItem.setIsUpdated(true);
                    }
                }
            }

            // Saving the work order and remembering the location happen only after a change; the
            // stored location, even an empty one, feeds the prefill in initControls.
            if(isChanged) {
                saveWorkOrder();
                SecurePreferences.Editor editor = mSettings.edit();

                editor.putString(Global.uniquePrefKey("InvLoc"), invLocationCode_str);
                editor.commit();
            }

            // The screen closes after a successful save whether or not anything changed.
            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        }
        catch (NumberFormatException e) {
            // NumberFormatException is reported as an invalid quantity; every other exception
            // shows its own message, which includes the validation messages thrown above.
            Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.invalid_quantity)).show();
        }
        catch (Exception e) {
            Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Linear search of the inventory item types; returns "" for an empty code, an unloaded list or
     * no match, otherwise the first matching description.
     */
    private String getInventoryItemTypeDescriptionByCode(String code) {
        if(code.equals("")) {
            return "";
        }

        String description = "";

        if(_invItemTypeObjList == null)
            return description;

        for(int i = 0; i < _invItemTypeObjList.size(); i++) {
            if(_invItemTypeObjList.get(i).getCode().equals(code)) {
                description = _invItemTypeObjList.get(i).getDesc();
                break;
            }
        }

        return description;
    }

    /**
     * Same lookup over the non-inventory item types, used when an ICFA user leaves the inventory
     * location empty.
     */
    private String getNonInventoryItemTypeDescriptionByCode(String code) {
        if(code.equals("")) {
            return "";
        }

        String description = "";

        if(_nonInvItemTypeObjList == null)
            return description;

        for(int i = 0; i < _nonInvItemTypeObjList.size(); i++) {
            if(_nonInvItemTypeObjList.get(i).getCode().equals(code)) {
                description = _nonInvItemTypeObjList.get(i).getDesc();
                break;
            }
        }

        return description;
    }

    /**
     * Same lookup over the combined list for non-ICFA users; inventory types come first, so a code
     * present in both returns the inventory description.
     */
    private String getItemTypeDescriptionByCode(String code) {
        if(code.equals("")) {
            return "";
        }

        String description = "";

        if(mAllItemTypeObjList == null)
            return description;

        for(int i = 0; i < mAllItemTypeObjList.size(); i++) {
            if(mAllItemTypeObjList.get(i).getCode().equals(code)) {
                description = mAllItemTypeObjList.get(i).getDesc();
                break;
            }
        }

        return description;
    }

    /**
     * Opens a single-value lookup over the loaded inventory locations; the chosen item's value
     * replaces the location field, and errors are shown in a dialog.
     */
    public void gotoInvLocationLookupList(View view) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            LookupDialogFragment lookupDialogFragment = LookupDialogFragment.newInstance(R.string.location_title);
            LookupAdapter<InventoryLocation> adapter = new LookupAdapter<InventoryLocation>(this, _locationObjList, LookupAdapter.ValueType.One, false);
            lookupDialogFragment.setAdapter(adapter);
            lookupDialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    _etInvLocationCode.setText(item.getValue());
                }
            });

            // The fragment is added under this tag through the transaction started above.
            lookupDialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        }
        catch(Exception ex) {
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    public void gotoItemTypeLookupList(View view) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            LookupDialogFragment lookupDialogFragment = LookupDialogFragment.newInstance(R.string.item_type_title);
            LookupAdapter<ItemType> adapter = null;
            // The list follows the location field at the moment the dialog opens, matching the
            // rules in saveMaterial: no location shows non-inventory types, any location shows
            // inventory types.
            if(Global.WOSetup(MaterialInfoActivity.this).IsICFAUser()) {
                String sInvLoc = _etInvLocationCode.getText().toString().trim();

                if(sInvLoc.equals("")) {//No Inventory Location
                    adapter = new LookupAdapter<ItemType>(this, _nonInvItemTypeObjList, LookupAdapter.ValueType.Two, false);
                }
                else {//Inventory Location
                    adapter = new LookupAdapter<ItemType>(this, _invItemTypeObjList, LookupAdapter.ValueType.Two, false);
                }
            }
            else {
                adapter = new LookupAdapter<ItemType>(this, mAllItemTypeObjList, LookupAdapter.ValueType.Two, false);
            }

            lookupDialogFragment.setAdapter(adapter);
            lookupDialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                @Override
                public void selectItem(BaseLookupItem item) {
                    // Choosing an item type fills both the code and the description, replacing any
                    // description typed earlier.
                    _etItemTypeCode.setText(item.getValue());
                    _etItemTypeDesc.setText(item.getDesc());
                }
            });

            lookupDialogFragment.show(ft, "evremex.Android.WorkOrder.fragment.LookupDialogFragment");
        }
        catch(Exception ex) {
            Common.getSimpleAlertDialog(view.getContext(), getResources().getString(R.string.error), ex.toString()).show();
        }
    }

    /**
     * Handles both scanner paths: the in-app capture returns a Barcode parcelable whose rawValue
     * is looked up, while the ZXing app returns the code as the "SCAN_RESULT" string extra. Either
     * way the code is resolved through ItemTypeUPCTask.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent intent){
        if (requestCode == SCAN_CODE) {
            // The in-app capture activity reports success with CommonStatusCodes.SUCCESS rather
            // than RESULT_OK.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    ItemTypeUPCTask itemTask = new ItemTypeUPCTask(barcode.rawValue);
                    itemTask.execute();
                }
            } else {
                if(intent != null) {
                    // When an intent came back with a failure, the status code is turned into a
                    // readable name for the dialog.
                    Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.scanner_error), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                }
                else {
                    Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.scanner_error), "").show();
                }
            }
        } else if(requestCode == SCAN_CODE_APP) {
            if(resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                ItemTypeUPCTask itemTask = new ItemTypeUPCTask(contents);
                itemTask.execute();
            } else if(intent != null) {
                Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.scanner_error), "").show();
            }
        }
    }

    /**
     * Loads item types and inventory locations off the UI thread, showing the loading layout
     * meanwhile. The background step returns an empty string on success or the exception message;
     * onPostExecute, on the UI thread, builds the code lists only on success.
     */
    private class InitializeMaterialListsTask extends AsyncTask<Void, String, String> {

        protected void onPreExecute() {
            _svMaterial.setVisibility(View.GONE);
            _llMaterial.setVisibility(View.VISIBLE);

            _isInitializing = true;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String errorMsg = "";

            try {
                ArrayList<ItemType> invObjList = Global.WOSetup(MaterialInfoActivity.this).getInventoriedItemTypes();
                _invItemTypeObjList = new ArrayList<>();

                for(ItemType it : invObjList) {
                    // Breakdown item types are left out of both lists, so they can be neither
                    // looked up nor entered.
                    if(!it.getIsBreakdown()) {
                        _invItemTypeObjList.add(it);
                    }
                }

                ArrayList<ItemType> nonInvObjList = Global.WOSetup(MaterialInfoActivity.this).getNonInventoriedItemTypes();
                _nonInvItemTypeObjList = new ArrayList<>();

                for(ItemType it : nonInvObjList) {
                    if(!it.getIsBreakdown()) {
                        _nonInvItemTypeObjList.add(it);
                    }
                }

                _locationObjList = Global.WOSetup(MaterialInfoActivity.this).getInventoryLocations();
                mAllItemTypeObjList = new ArrayList<>();
                // Inventory types are added before non-inventory ones, which decides the
                // combined-list lookup order.
                mAllItemTypeObjList.addAll(_invItemTypeObjList);
                mAllItemTypeObjList.addAll(_nonInvItemTypeObjList);
            }
            catch (Exception e) {
                errorMsg = e.getMessage();
            }

            return errorMsg;
        }

        protected void onPostExecute(String errorMsg) {
            _llMaterial.setVisibility(View.GONE);
            _svMaterial.setVisibility(View.VISIBLE);

            // Cleared before the lists are processed, so menu actions resume even when loading
            // failed.
            _isInitializing = false;

            try {
                if (!errorMsg.equals("")) {
                    Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), errorMsg).show();
                } else {
                    //Obtains the item type codes & adds it to the list
                    _invItemTypeCodeList = new ArrayList<String>();
                    // Code lists keep the order of their object lists and are what saveMaterial
                    // checks with contains.
                    for(int i = 0; i < _invItemTypeObjList.size(); i++) {
                        _invItemTypeCodeList.add(_invItemTypeObjList.get(i).getCode());
                    }

                    //Obtains the item type codes & adds it to the list
                    _nonInvItemTypeCodeList = new ArrayList<String>();
                    for(int i = 0; i < _nonInvItemTypeObjList.size(); i++) {
                        _nonInvItemTypeCodeList.add(_nonInvItemTypeObjList.get(i).getCode());
                    }

                    //Obtains the inventory location codes & adds them to the list
                    _locationCodeList = new ArrayList<String>();
                    for(int i = 0; i < _locationObjList.size(); i++) {
                        _locationCodeList.add(_locationObjList.get(i).getCode());
                    }

                    mAllItemTypeCodeList = new ArrayList<>();

                    for(int i = 0; i < mAllItemTypeObjList.size(); i++) {
                        mAllItemTypeCodeList.add(mAllItemTypeObjList.get(i).getCode());
                    }

                    // Below SDK 11 saving goes through the title bar button, attached only after
                    // the lists exist.
                    if (Build.VERSION.SDK_INT < 11) {
                        _woTitleBar.showButton();

                        _woTitleBar.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                saveMaterial();
                            }
                        });
                    }
                }
            } catch(Exception ex) {
                Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), ex.toString()).show();
            }
        }
    }

    /**
     * An edited message (IsEdited "yes", any case) gets the saved background and adds no text; any
     * other message adds its text to errMsg and marks the field with the error background.
     */
    private void highLightError(SyncResultMessage error, View view) {
        if (error.getIsEdited() != null && error.getIsEdited().equalsIgnoreCase("yes")) {
            view.setBackgroundResource(R.drawable.edit_text_saved);
        } else {
            errMsg.append(error.getNodeValue() + "\n");

            view.setBackgroundResource(R.drawable.edit_text_error);
        }
    }

    /**
     * Maps each sync message to its field by node name; "ItemErr" has no field and only adds its
     * text when not yet edited, and other node names are ignored. Example: an unedited QuantityErr
     * "Bad qty" plus an edited ItemErr leaves the label reading "Bad qty" followed by a newline.
     */
    private void parseDocumentForErrors() throws Exception {
        errMsg = new StringBuilder();

        for (SyncResultMessage error : viewedItem.getSyncResultMessages()) {
            String errNode = error.getNodeName();

            if (errNode.equals("ItemTypeCodeErr")) {
                highLightError(error, _etItemTypeCode);
            } else if (errNode.equals("InvLocationCodeErr")) {
                highLightError(error, _etInvLocationCode);
            } else if (errNode.equals("QuantityErr")) {
                highLightError(error, _etQuantity);
            } else if (errNode.equals("ItemTypeDescErr")) {
                highLightError(error, _etItemTypeDesc);
            } else if (errNode.equals("ItemErr")) {
                if (error.getIsEdited() == null || !error.getIsEdited().equalsIgnoreCase("yes")) {
                    errMsg.append(error.getNodeValue() + "\n");
                }
            }
        }

        TextView errorView = findViewById(R.id.lblItemErrorMessage);
        errorView.setText(errMsg.toString());
    }

    /**
     * Method for making the fields read only if the work order is completed or not fully editable
     */
    private void makeReadOnly() {
        // The minus and plus controls stop responding, so the quantity cannot change even through
        // them.
        mDecrement.setClickable(false);
        mDecrement.setFocusable(false);

        _etQuantity.setEnabled(false);
        _etQuantity.setFocusable(false);

        mIncrement.setClickable(false);
        mIncrement.setFocusable(false);

        _etInvLocationCode.setEnabled(false);
        _etInvLocationCode.setFocusable(false);

        // Labels lose click and focus, get their text reloaded from resources and a fixed text
        // color.
        mInvLocationLbl.setClickable(false);
        mInvLocationLbl.setFocusable(false);
        mInvLocationLbl.setText(R.string.InvLocation);
        mInvLocationLbl.setTextColor(0xFF353434);

        _etItemTypeCode.setEnabled(false);
        _etItemTypeCode.setFocusable( false);

        mItemTypeLbl.setClickable(false);
        mItemTypeLbl.setFocusable(false);
        mItemTypeLbl.setText(R.string.ItemType);
        mItemTypeLbl.setTextColor(0xFF353434);

        _etItemTypeDesc.setEnabled(false);
        _etItemTypeDesc.setFocusable(false);

        // The delete checkbox is made non-clickable, so its state cannot be changed.
        _chkDelete.setClickable(false);
        _chkDelete.setFocusable(false);
    }

    /**
     * Resolves a scanned code through WorkOrderItemTypeUPCWS behind a non-cancelable progress
     * dialog. doInBackground leaves _ws null after an exception, and onPostExecute branches on
     * that and on _ws.getErrorCode to fill the fields, show an error, re-run after a certificate
     * is accepted, or offer to add the code as a new item type.
     */
    private class ItemTypeUPCTask extends AsyncTask<Void, String, String> {
        private final ProgressDialog _pd;

        String _upc;

        WorkOrderItemTypeUPCWS _ws;

        public ItemTypeUPCTask(String upc) {
            _pd = new ProgressDialog(MaterialInfoActivity.this);
            _upc = upc;
        }

        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.retrieve_item_type));
            _pd.setCancelable(false);
            _pd.show();
        }

        protected String doInBackground(Void... args) {
            String errMsg = "";
            try {
                _ws = new WorkOrderItemTypeUPCWS(MaterialInfoActivity.this, _upc);
                BaseWebServiceClass.ResponseResult result = _ws.SendWebServiceRequest();
                // The returned message is only displayed when _ws is null; the other branches read
                // the message from _ws itself.
                if (result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                    errMsg = result.getMessage();
                }
            } catch (Exception e) {
                // Clearing _ws tells onPostExecute that the request itself failed, so it shows the
                // exception text.
                errMsg = e.toString();
                _ws = null;
            }

            if (_pd.isShowing())
                _pd.dismiss();

            return errMsg;
        }

        protected void onPostExecute(String errorMsg) {
            if (_ws == null) {
                Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), errorMsg).show();
            } else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
                Common.getInvalidLoginAlertDialog(MaterialInfoActivity.this).show();
            } else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
                Common.getInvalidCertificateAlertDialog(MaterialInfoActivity.this, new Common.OnInvalidCertificateAcceptance() {
                    @Override
                    public void accepted() {
                        // An AsyncTask instance can execute only once, so the retry after
                        // accepting the certificate uses a new task with the same code.
                        ItemTypeUPCTask itemTask = new ItemTypeUPCTask(_upc);
                        itemTask.execute();
                    }
                }).show();
            } else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()) {
                try
                {
                    SecurePreferences settings = new SecurePreferences(MaterialInfoActivity.this);
                    String strWebServiceVersion = settings.getString("WebserviceVersion", "");
                    WebserviceVersion wsVersion = new WebserviceVersion(strWebServiceVersion);

                    // Services below version 3.2 just show the error: major 2, or major 3 with
                    // minor 1, take this branch; 3.2 and 4.0 go on to the item-type-save check.
                    if((wsVersion.getMajor() < 3) || (((wsVersion.getMajor() == 3) && (wsVersion.getMinor() < 2))))
                    {
                        Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage()).show();
                    }
                    else
                    {
                        // Offering to add the unknown code needs the ItemTypeSave setting and an
                        // ICFA user; otherwise the service error is shown.
                        if ((Global.WOSetup(MaterialInfoActivity.this).ItemTypeSave() == false) || !Global.WOSetup(MaterialInfoActivity.this).IsICFAUser())
                        {
                            Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage()).show();
                        }
                        else
                        {
                            AlertDialog ad = new AlertDialog.Builder(MaterialInfoActivity.this).create();
                            ad.setTitle(getResources().getString(R.string.item_type_not_found));
                            ad.setMessage(getResources().getString(R.string.add_upc_item, _upc));
                            ad.setButton(DialogInterface.BUTTON_POSITIVE, (getResources().getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    // The scanned code is handed to ItemTypeAddUPCActivity as the
                                    // "UPC" extra.
                                    Intent intent = new Intent(MaterialInfoActivity.this, ItemTypeAddUPCActivity.class);
                                    intent.putExtra("UPC", _upc);

                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                }
                            });
                            ad.setButton(DialogInterface.BUTTON_NEGATIVE, (getResources().getString(android.R.string.no)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {}
                            });
                            ad.show();
                        }
                    }

                }
                catch(Exception ex)
                {
                    Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                }
            }
            else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                // A found item type fills code and description only; the location is not touched,
                // and the pair is validated later by saveMaterial.
                _etItemTypeCode.setText(_ws.getItemTypeCode());
                _etItemTypeDesc.setText(_ws.getDescription());
            } else {
                Common.getSimpleAlertDialog(MaterialInfoActivity.this, getResources().getString(R.string.error), _ws.getErrorMessage()).show();
            }
        }
    }

    /**
     * Built with this activity and registered with LocalBroadcastManager only between onStart and
     * onStop.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
}
