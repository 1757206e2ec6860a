/*
 * Shows one work order in a tabbed screen. onCreate takes the code and type from saved state or
 * the launching intent, loads the order through getWorkOrder, and builds a TabHost whose tabs each
 * host a fragment that onTabChanged swaps in and out of realtabcontent. setTabCounts fills the
 * badges on the tab indicators from the loaded order and from attachment folders on disk. The
 * options menu is rebuilt for the current tab and list type, and each choice is passed to the
 * attached fragment or starts another activity. The sync-progress receiver lives from onResume to
 * onPause, the messaging receiver from onStart to onStop, and Global.WorkOrderCodeInUse tells
 * other screens which code is open.
 */
package evremex.Android.WorkOrder.activity.tabs.v11;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.CustomTableActivity;
import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.MainActivity;
import evremex.Android.WorkOrder.data.setup.CustomTable;
import evremex.Android.WorkOrder.data.workorder.Item;
import evremex.Android.WorkOrder.data.workorder.Timelog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.fragment.ImageGalleryFragment;
import evremex.Android.WorkOrder.fragment.LaborListFragment;
import evremex.Android.WorkOrder.fragment.MainFragment;
import evremex.Android.WorkOrder.fragment.MaterialListFragment;
import evremex.Android.WorkOrder.fragment.SubTaskListFragment;
import evremex.Android.WorkOrder.fragment.VoiceGalleryFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

/**
 * The activity is its own tab listener, so onTabChanged handles both the first fragment attach
 * made directly in initializeTabHost and every later tab switch by the user.
 */
public class MainTabActivity extends FragmentActivity implements TabHost.OnTabChangeListener
{
    private static final String LOG_TAG = "MainTabActivity";
    /**
     * Each tab tag is also the fragment tag given to ft.add and looked up in addTab, and the key
     * in mapTabInfo, so one string ties a tab, its TabInfo and its fragment together.
     */
    private static final String WOINFO_TAB_TAG = "main";
    private static final String LABOR_TAB_TAG = "labor";
    private static final String MATERIALS_TAB_TAG = "materials";
    private static final String IMAGE_TAB_TAG = "image";
    private static final String VOICE_TAB_TAG = "voice";
    private static final String SUBTASK_TAB_TAG = "subtask";
    /**
     * Keys for both the instance-state bundle and the argument bundle given to every tab fragment,
     * so fragments read the code and type under the same names.
     */
    private static final String SAVED_STATE_TAB = "TAB";
    protected static final String SAVED_STATE_WOCODE = "WOCODE";
    protected static final String SAVED_STATE_WOTYPE = "WOTYPE";

    /**
     * Cached order, null until getWorkOrder loads one or whenever a load finds no single info file
     * or throws; getWorkOrder(true) discards the cache and rereads it.
     */
    protected WorkOrder mWO;
    /**
     * A null or empty code makes getWorkOrder generate a NewWO_ code, and codes starting with
     * "New" change which menu items appear.
     */
    protected String mWOCode;
    /**
     * Matched against the Global.ListType names to pick the folder to load from and to decide
     * whether the completed-order menu is used.
     */
    protected String mWOType;
    private TabHost mTabHost;
    /**
     * Filled in initializeTabHost, one entry per tab actually added, so the optional materials and
     * subtask tags are absent when those tabs are not created.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<>();
    /**
     * The tab whose fragment is currently attached; null before the first onTabChanged call, and
     * set to null again if a tag with no entry is selected.
     */
    private TabInfo mLastTab = null;
    /**
     * Stays null unless setup enables one-to-one custom tables; every reader checks for null
     * before using it.
     */
    private ArrayList<CustomTable> mCustomTables;
    /**
     * Set only after registerReceiver returns, so onPause unregisters _receiver only when onResume
     * actually registered it and never unregisters twice.
     */
    private boolean mIsRegistered;

    /**
     * Indicator views kept so the update*TabCount methods can reach each badge; material and
     * subtask stay null when their tabs are not added, while the main tab's indicator is never
     * stored.
     */
    private View labor;
    private View material;
    private View image;
    private View voice;
    private View subtask;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The saved code is the one after getWorkOrder has run, so a recreated screen reuses a
        // generated NewWO_ code rather than counting files again and maybe getting a different
        // number.
        outState.putString(SAVED_STATE_TAB, mTabHost.getCurrentTabTag());
        outState.putString(SAVED_STATE_WOCODE, mWOCode);
        outState.putString(SAVED_STATE_WOTYPE, mWOType);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set first because initializeTabHost and the title code find views in
        // it.
        setContentView(R.layout.main_tab2);

        try
        {
            Common.checkGlobalStructure(this);

            // Defaults give the main tab and an empty code and type, so a launch with no extras
            // and no saved state leads getWorkOrder to create a new unassigned order.
            String tab = WOINFO_TAB_TAG;
            mWOCode = "";
            mWOType = "";

            if(savedInstanceState != null)
            {
                // Each saved value replaces the default only when present, so a missing key keeps
                // the empty code or the main tab.
                String savedString = savedInstanceState.getString(SAVED_STATE_WOCODE);
                if (savedString != null)
                    mWOCode = savedInstanceState.getString(SAVED_STATE_WOCODE);

                savedString = savedInstanceState.getString(SAVED_STATE_WOTYPE);
                if (savedString != null)
                    mWOType = savedInstanceState.getString(SAVED_STATE_WOTYPE);

                savedString = savedInstanceState.getString(SAVED_STATE_TAB);
                if (savedString != null)
                    tab = savedInstanceState.getString(SAVED_STATE_TAB);
            }

            // Property, unit and asset are read from the intent on every create, recreation
            // included, and are later passed to the fragments as empty strings when absent.
            String property = null;
            String unit = null;
            String assetId = null;
            // Intent extras, when present, set the code and type on a first start, and a restored
            // code and type are kept. A missing WOID gives a null code, which getWorkOrder handles
            // like an empty one.
            if(getIntent().getExtras() != null)
            {
                if (savedInstanceState == null)
                {
                    mWOCode = getIntent().getExtras().getString("WOID");
                    mWOType = getIntent().getExtras().getString("WorkOrderType");
                }

                property = getIntent().getExtras().getString("Property");
                unit = getIntent().getExtras().getString("Unit");
                assetId = getIntent().getExtras().getString("Asset");
            }

            //Load WO and set static variable to pass to Activities.
            getWorkOrder(false);
            // Set after getWorkOrder so that other screens see the generated NewWO_ code and not
            // the empty code the screen was started with.
            Global.WorkOrderCodeInUse = mWOCode;

            // One bundle instance is shared by every TabInfo, so all tab fragments receive the
            // same code, type, prefill values and initial tab tag.
            Bundle args = new Bundle();
            args.putBoolean("NewWO", false);
            args.putString("Property", property != null ? property : "");
            args.putString("Unit", unit != null ? unit : "");
            args.putString("Asset", assetId != null ? assetId : "");
            args.putString(SAVED_STATE_TAB, tab);
            args.putString(SAVED_STATE_WOCODE, mWOCode);
            args.putString(SAVED_STATE_WOTYPE, mWOType);

            // Initialize the TabHost
            initializeTabHost(args);

            // Update attachments counts for each tab.
            setTabCounts();

            // From API 11 the custom title bar is hidden and the activity title shows the
            // formatted code; on older versions the title goes on the custom widget instead.
            if (Build.VERSION.SDK_INT >= 11)
            {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.wo_num, mWOCode));
            }
            else
            {
                ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.wo_num, mWOCode));
            }

            // Custom Table list.
            if (Global.WOSetup(this).getShow1to1CustomTables())
                mCustomTables = Global.WOSetup(this).getCustomTables();
        }
        catch (Exception e)
        {
            // Any exception during setup is logged and shown as a dialog, and the activity stays
            // open with whatever tabs and state were built before the failure.
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);

            AlertDialog dialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
            dialog.show();
        }
    }

    /**
     * Loads at most once per cache: the work happens only when mWO is null or reset is true. With
     * no code it only assigns a new code and type and leaves mWO as it was, so the next call with
     * mWO still null finds the new code and searches the unassigned folder for its info file.
     * Callers must accept null, since a missing file, a duplicate or any exception all give null.
     */
    public WorkOrder getWorkOrder(boolean reset)
    {
        // Stays empty when the type matches none of the three list types, and the listing then
        // runs against an empty path.
        String folderPath = "";

        if ((mWO == null) || reset)
        {
            try
            {
                // A new code is built only from an empty or null code, so an existing code is
                // never replaced here.
                if ((mWOCode == null) || (mWOCode.equals("")))
                {
                    //Get count of number of new work orders in folder plus one for new work order id.

                    File[] files = new File(Global.UnassignedFolderPath()).listFiles(new WorkOrderFileFilter("NewWO_[0-9]+_WOInfo_[01].xml"));
                    // Both folders are counted because new orders can sit in either. For example,
                    // two matching files in unassigned and one in assigned give NewWO_4; if one
                    // code has both the _0 and _1 files, it is counted twice.
                    File[] files2 = new File(Global.AssignedFolderPath()).listFiles(new WorkOrderFileFilter("NewWO_[0-9]+_WOInfo_[01].xml"));

                    mWOCode = "NewWO_"+ String.valueOf(files.length + files2.length + 1);
                    // New orders always start as unassigned, which points later loads at the
                    // unassigned folder.
                    mWOType =  Global.ListType.Unassigned.toString();
                }
                else
                {
                    // The comparison here ignores case, while onPrepareOptionsMenu compares the
                    // type with exact equals.
                    if (mWOType.equalsIgnoreCase(Global.ListType.Assigned.toString()))
                        folderPath = Global.AssignedFolderPath();
                    else if (mWOType.equalsIgnoreCase(Global.ListType.Unassigned.toString()))
                        folderPath = Global.UnassignedFolderPath();
                    else if(mWOType.equalsIgnoreCase(Global.ListType.Completed.toString()))
                        folderPath = Global.CompletedFolderPath();

                    // The filter pattern is the code followed by _WOInfo_ and a 0 or 1, so it
                    // matches the info file for this code in either variant.
                    File[] files = new File(folderPath).listFiles(new WorkOrderFileFilter(mWOCode + "_WOInfo_[01].xml"));
                    // A load needs exactly one matching info file. With none, or with both the _0
                    // and _1 variants, mWO is cleared.
                    if(files.length == 1)
                    {
                        mWO = WorkOrder.buildWOFromXML(files[0]);
                        // The type that chose the folder is copied onto the loaded order.
                        mWO.setType(mWOType);
                    }
                    else
                        mWO = null;
                }
            }
            catch(Exception e)
            {
                // Any exception here, including a null array from listFiles when a folder does not
                // exist, leaves mWO null instead of reaching the caller.
                mWO = null;
            }
        }

        return mWO;
    }

    /** Initialize the TabHost */
    private void initializeTabHost(Bundle args)
    {
        try
        {
            mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            // setup must run before any addTab when the TabHost is taken from the layout by id
            // rather than from a TabActivity.
            mTabHost.setup();

            // Tabs are added in a fixed order: main, labor, materials if enabled, image, voice,
            // and subtask if the order has subtasks.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(WOINFO_TAB_TAG).setIndicator(getTabView(this, R.string.wo_info, R.drawable.tab_main_selector));
            // Passing the shared args bundle means each fragment created in onTabChanged gets the
            // same code, type and initial tab tag.
            TabInfo tabInfo = new TabInfo(WOINFO_TAB_TAG, MainFragment.class, args);

            MainTabActivity.addTab(this, this.mTabHost, tabSpec, tabInfo);
            this.mapTabInfo.put(tabInfo.tag, tabInfo);

            tabSpec = mTabHost.newTabSpec(LABOR_TAB_TAG).setIndicator(labor = getTabView(this, R.string.labor, R.drawable.tab_labor_selector));
            tabInfo = new TabInfo(LABOR_TAB_TAG, LaborListFragment.class, args);

            MainTabActivity.addTab(this, this.mTabHost, tabSpec, tabInfo);
            this.mapTabInfo.put(tabInfo.tag, tabInfo);

            // Without materials the tab, its map entry and the material indicator are never
            // created, so menu position 2 can never be reached and updateMaterialTabCount returns
            // early.
            if (Global.WOSetup(this).UseMaterials())
            {
                tabSpec = mTabHost.newTabSpec(MATERIALS_TAB_TAG).setIndicator(material = getTabView(this, R.string.material, R.drawable.tab_material_selector));
                tabInfo = new TabInfo(MATERIALS_TAB_TAG, MaterialListFragment.class, args);

                MainTabActivity.addTab(this, this.mTabHost, tabSpec, tabInfo);
                this.mapTabInfo.put(tabInfo.tag, tabInfo);
            }

            // The image and voice indicators are always created here, which the count methods for
            // those tabs depend on because they do not check for null.
            tabSpec = mTabHost.newTabSpec(IMAGE_TAB_TAG).setIndicator(image = getTabView(this, R.string.image, R.drawable.tab_image_selector));
            tabInfo = new TabInfo(IMAGE_TAB_TAG, ImageGalleryFragment.class, args);

            MainTabActivity.addTab(this, mTabHost, tabSpec, tabInfo);
            this.mapTabInfo.put(tabInfo.tag, tabInfo);

            tabSpec = mTabHost.newTabSpec(VOICE_TAB_TAG).setIndicator(voice = getTabView(this, R.string.voice, R.drawable.tab_voice_selector));
            tabInfo = new TabInfo(VOICE_TAB_TAG, VoiceGalleryFragment.class, args);

            MainTabActivity.addTab(this, mTabHost, tabSpec, tabInfo);
            this.mapTabInfo.put(tabInfo.tag, tabInfo);

            // Add sub tasks tab if there are/is a subtask attached.
            if (getWorkOrder(false) != null && (getWorkOrder(false).getWorkOrderSubTask().getItems().size() > 0))
            {
                // The tab exists only when a loaded order has at least one subtask; with no order
                // or no subtasks, subtask stays null and its badge update does nothing.
                tabSpec = mTabHost.newTabSpec(SUBTASK_TAB_TAG).setIndicator(subtask = getTabView(this, R.string.sub_task, R.drawable.tab_subtask_selector));
                tabInfo = new TabInfo(SUBTASK_TAB_TAG, SubTaskListFragment.class, args);

                MainTabActivity.addTab(this, mTabHost, tabSpec, tabInfo);
                this.mapTabInfo.put(tabInfo.tag, tabInfo);
            }

            // Select the initial tab
            onTabChanged(args.getString(SAVED_STATE_TAB));
            // onTabChanged was called directly just above because the listener is not yet set; it
            // attaches the fragment for the saved or default tag. If that tag belongs to a tab not
            // added this time, the map has no entry and no fragment is attached.
            mTabHost.setCurrentTabByTag(args.getString(SAVED_STATE_TAB));
            // Setting the listener only now keeps setCurrentTabByTag above from firing a second
            // onTabChanged for the same tab.
            mTabHost.setOnTabChangedListener(this);

            mTabHost.getTabWidget().setStripEnabled(true);
            mTabHost.getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
            mTabHost.getTabWidget().setRightStripDrawable(R.drawable.tab_strip);
        }
        catch (Exception e)
        {
            // A failure here leaves a partly built TabHost; tabs added before the exception stay
            // usable.
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);

            AlertDialog dialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
            dialog.show();
        }
    }

    /**
     * A static helper that gives each tab a blank content view and first makes sure any fragment
     * the FragmentManager restored under the tab's tag starts out detached.
     */
    private static void addTab(MainTabActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
    {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(activity.new TabFactory(activity));
        // The spec tag equals TabInfo.tag, and it is also the tag used when onTabChanged adds the
        // fragment, which is what lets this lookup find it after recreation.
        String tag = tabSpec.getTag();

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state. If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

        if(tabInfo.fragment != null && !tabInfo.fragment.isDetached())
        {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            // Running the detach immediately means the fragment is already detached when
            // onTabChanged attaches the selected one later in the same onCreate.
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        // Adding the spec makes TabHost ask TabFactory for this tab's placeholder content view.
        tabHost.addTab(tabSpec);
    }

    /** Tab Info to help keep track of tabs. */
    private class TabInfo
    {
        private String tag;
        /**
         * Only the class name is used, by Fragment.instantiate in onTabChanged.
         */
        private Class clss;
        private Bundle args;
        /**
         * Null until the tab is first shown, unless addTab recovered a restored fragment; once set
         * it is reused and only ever detached and attached again, never replaced.
         */
        private Fragment fragment;

        TabInfo(String tag, Class clazz, Bundle args)
        {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }
    }

    /** Tab factory to help with tab content. */
    class TabFactory implements TabHost.TabContentFactory
    {
        /**
         * The context used to build the placeholder views.
         */
        private final Context mContext;

        /** @param context the current context. */
        public TabFactory(Context context)
        {
            this.mContext = context;
        }

        @Override
        public View createTabContent(String tag)
        {
            // TabHost needs a content view for each tab, but the visible content is the fragment
            // in realtabcontent, so a zero-size blank view is enough.
            View view = new View(this.mContext);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);

            return view;
        }
    }

    private View getTabView(Context context, int rStringId, int rDrawableId)
    {
        // The inflated custom_tab view is the tab indicator; it also holds the attachment_count
        // badge that the update*TabCount methods show and hide.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        Common.CompatSetBackground(this, view, R.drawable.tab_bg_selector);

        TextView tv = (TextView)view.findViewById(R.id.tabText);
        ImageView iv = (ImageView)view.findViewById(R.id.tabImage);

        // Label and icon both come from resources of the given context, while the inflation and
        // the background use this activity.
        tv.setText(context.getResources().getString(rStringId));
        iv.setImageDrawable(context.getResources().getDrawable(rDrawableId));

        return view;
    }

    public void setTabCounts()
    {
        // Must run after initializeTabHost, because updateImageTabCount and updateVoiceTabCount
        // use the indicator views without a null check. The order is read from cache and not
        // reloaded here.
        WorkOrder wo = getWorkOrder(false);

        try
        {
            // The labor and material counts share one try block, so an exception in either skips
            // the remaining updates in that block, while the image, voice and subtask counts below
            // still run.
            int count = 0;

            if (wo != null)
            {
                for (Timelog time : wo.getWorkOrderLabor().getTimelogs())
                {
                    if (time.getIsDeleted())
                        continue;

                    if (time.getIsPickUp())
                        continue;

                    // A time log with all four actual start and finish date and time strings empty
                    // is not counted. For example, one deleted log, one with only a start date and
                    // one with nothing filled in give a count of 1.
                    if (Common.isEmpty(time.getActualFinishDateToDisplay()) && Common.isEmpty(time.getActualFinishTimeToDisplay())
                            && Common.isEmpty(time.getActualStartDateToDisplay()) && Common.isEmpty(time.getActualStartTimeToDisplay()))
                        continue;

                    count = count + 1;
                }
            }

            updateLaborTabCount(count);

            // Materials are counted only when the materials tab can exist, since otherwise there
            // is no badge to update.
            if (Global.WOSetup(this).UseMaterials())
            {
                count = 0;

                if (wo != null)
                {
                    for (Item item : wo.getWorkOrderMaterial().getItems())
                    {
                        // Every non-deleted material item counts once, whatever its other fields
                        // hold.
                        if (item.getIsDeleted())
                            continue;

                        count = count + 1;
                    }
                }

                updateMaterialTabCount(count);
            }
        }
        catch (Exception e)
        {

        }

        int imageCount = 0;
        int voiceCount = 0;

        if (wo != null)
        {
            // The counts start from the attachments listed in the order; call-center calls are
            // added to the voice count at the end.
            imageCount = wo.getImageAttachments().size();
            voiceCount = wo.getVoiceAttachments().size();

            File file = new File(Global.PictureFolderPath(mWOCode, "Synced"));
            String[] childFiles = file.list();
            if (childFiles != null)
            {
                // Extra synced files are looked for only when the file count differs from the list
                // size. For example, two listed names and three files in the folder, two of them
                // matching, give 2 + 1 = 3; if the counts are equal, nothing is added even when
                // names differ.
                if (childFiles.length != wo.getImageAttachments().size())
                {
                    for (int i = 0; i < childFiles.length; i++)
                    {
                        if (!wo.getImageAttachments().contains(childFiles[i]))
                            imageCount = imageCount + 1;
                    }
                }
            }

            file = new File(Global.VoiceFolderPath(mWOCode, "Synced"));
            childFiles = file.list();
            if (childFiles != null)
            {
                // Uses the same rule as the synced images: unlisted voice files add to the count
                // only when the folder size and the list size differ.
                if (childFiles.length != wo.getVoiceAttachments().size())
                {
                    for (int i = 0; i < childFiles.length; i++)
                    {
                        if (!wo.getVoiceAttachments().contains(childFiles[i]))
                            voiceCount = voiceCount + 1;
                    }
                }
            }

            file = new File(Global.PictureFolderPath(mWOCode, "NotSynced"));
            childFiles = file.list();
            // Every file in the not-synced folder counts, since none of them is in the order's
            // attachment lists; the directory check stands in for a null check on the listing.
            if (file.isDirectory())
                imageCount = imageCount + childFiles.length;

            file = new File(Global.VoiceFolderPath(mWOCode, "NotSynced"));
            childFiles = file.list();
            if (file.isDirectory())
                voiceCount = voiceCount + childFiles.length;

            // Call-center calls are shown on the voice tab, so the badge counts recordings plus
            // calls.
            voiceCount = voiceCount + wo.getCallCenterCalls().size();
        }

        updateImageTabCount(imageCount);
        updateVoiceTabCount(voiceCount);

        int subtaskCount = 0;
        // The subtask count is worked out even when the tab was not created; updateSubTaskTabCount
        // then ignores it.
        if (wo != null && (wo.getWorkOrderSubTask().getItems() != null))
        {
            subtaskCount = wo.getWorkOrderSubTask().getItems().size();
        }

        updateSubTaskTabCount(subtaskCount);
    }

    /**
     * Zero or a negative count hides the badge, and a positive one shows it as a decimal number.
     */
    public void updateLaborTabCount(int count)
    {
        // Guards the case where the indicator has not been created yet.
        if (labor == null)
            return;

        if (count > 0)
        {
            ((TextView)labor.findViewById(R.id.attachment_count)).setText(String.format("%d", count));
            labor.findViewById(R.id.attachment_count).setVisibility(View.VISIBLE);
        }
        else
        {
            labor.findViewById(R.id.attachment_count).setVisibility(View.GONE);
        }
    }

    public void updateMaterialTabCount(int count)
    {
        // material is null when setup disables materials, so this returns without touching any
        // view.
        if (material == null)
            return;

        if (count > 0)
        {
            ((TextView)material.findViewById(R.id.attachment_count)).setText(String.format("%d", count));
            material.findViewById(R.id.attachment_count).setVisibility(View.VISIBLE);
        }
        else
        {
            material.findViewById(R.id.attachment_count).setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the labor and material versions there is no null check, so this may only be called
     * after initializeTabHost has created the image indicator.
     */
    public void updateImageTabCount(int count)
    {
        if (count > 0)
        {
            ((TextView)image.findViewById(R.id.attachment_count)).setText(String.format("%d", count));
            image.findViewById(R.id.attachment_count).setVisibility(View.VISIBLE);
        }
        else
        {
            image.findViewById(R.id.attachment_count).setVisibility(View.GONE);
        }
    }

    /**
     * Has the same precondition as the image badge: the voice indicator must already exist.
     */
    public void updateVoiceTabCount(int count)
    {
        if (count > 0)
        {
            ((TextView)voice.findViewById(R.id.attachment_count)).setText(String.format("%d", count));
            voice.findViewById(R.id.attachment_count).setVisibility(View.VISIBLE);
        }
        else
        {
            voice.findViewById(R.id.attachment_count).setVisibility(View.GONE);
        }
    }

    public void updateSubTaskTabCount(int count)
    {
        // subtask is null unless the order had subtasks when the tabs were built, so a count for a
        // missing tab changes nothing.
        if (subtask != null)
        {
            if (count > 0)
            {
                ((TextView)subtask.findViewById(R.id.attachment_count)).setText(String.format("%d", count));
                subtask.findViewById(R.id.attachment_count).setVisibility(View.VISIBLE);
            } else
            {
                subtask.findViewById(R.id.attachment_count).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // The local receiver is paired with the unregister in onStop, so it is active only while
        // the screen is started.
        super.onStart();

        //Register for messaging broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onResume()
    {
        // The menu is rebuilt on each resume so it reflects any change made while another activity
        // was in front.
        super.onResume();

        try
        {
            // Refresh the options menu.
            ActivityCompat.invalidateOptionsMenu(this);

            // Listen for sync progress updates.
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            // Registered on the context rather than on the local manager, with the same action
            // that _receiver checks before it reacts.
            registerReceiver(_receiver, mIntentFilter);
            mIsRegistered = true;

            Common.checkLoginAuthenticationOnResume(this);
            // Progress broadcasts sent while the screen was paused were not received, so a sync
            // already running is shown as soon as the screen resumes.
            if (Global.isSyncing)
                ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
        }
        catch (Exception e)
        {
            // An exception here may come before mIsRegistered is set, and onPause then skips the
            // unregister.
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);

            AlertDialog dialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
            dialog.show();
        }
    }

    @Override
    protected void onPause()
    {
        // Pairs with the registration in onResume; clearing the flag keeps a second pause without
        // a resume from unregistering again.
        if (mIsRegistered)
        {
            unregisterReceiver(_receiver);
            mIsRegistered = false;
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        //Unregister messaging broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        // The receiver is removed before super so no message is handled by a stopped activity.
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            // The menu is cleared and fully rebuilt on every call, which is what makes
            // invalidateOptionsMenu in onResume and onTabChanged give a menu for each tab.
            menu.clear();

            MenuInflater inflater = getMenuInflater();

            // Completed orders get the same remove menu on every tab, so the per-tab switch below
            // applies only to assigned, unassigned or new orders.
            if (mWOType.equals(Global.ListType.Completed.toString()))
            {
                inflater.inflate(R.menu.main_remove_menu, menu);

                // Starting a new order for the same unit needs a loaded order with a non-blank
                // unit.
                if ((getWorkOrder(false) == null) || getWorkOrder(false).getWorkOrderInformation().getUnitToDisplay().trim().equals(""))
                {
                    menu.removeItem(R.id.main_new_wo_unit);
                }

                // The same-asset shortcut also needs a non-blank asset and is always removed for
                // users the setup marks as Genesis users.
                if ((getWorkOrder(false) == null) || (getWorkOrder(false).getWorkOrderInformation().getAssetToDisplay().trim().equals("")) || Global.WOSetup(this).IsGenesisUser())
                {
                    menu.removeItem(R.id.main_new_wo_asset);
                }

                // Add custom tables to option menu.
                try
                {
                    // Custom tables are listed for completed orders without the check for new
                    // codes that the main tab uses.
                    if ((mCustomTables != null) && (!mCustomTables.isEmpty()))
                    {
                        for (CustomTable table : mCustomTables)
                        {
                            menu.add(table.getTableCaption());
                        }
                    }
                }
                catch (Exception ex) {ex.printStackTrace();}
            }
            else
            {
                // Stays -1 for the subtask tab or any other tag, which reaches the default case
                // below and shows no menu.
                int position = -1;
                String curTab = mTabHost.getCurrentTabTag();

                switch(curTab)
                {
                    case MainTabActivity.WOINFO_TAB_TAG:
                    {
                        position = 0;
                        break;
                    }
                    case MainTabActivity.LABOR_TAB_TAG:
                    {
                        position = 1;
                        break;
                    }
                    case MainTabActivity.MATERIALS_TAB_TAG:
                    {
                        position = 2;
                        break;
                    }
                    case MainTabActivity.IMAGE_TAB_TAG:
                    {
                        position = 3;
                        break;
                    }
                    case MainTabActivity.VOICE_TAB_TAG:
                    {
                        position = 4;
                        break;
                    }
                }

                switch (position)
                {
                    case 0:
                    {
                        inflater.inflate(R.menu.main_menu, menu);

                        // Without a loaded order, signing, pick-up, discard and the whole add
                        // group are removed.
                        if (getWorkOrder(false) == null)
                        {
                            menu.removeItem(R.id.sign);
                            menu.removeItem(R.id.main_pick_up);
                            menu.removeItem(R.id.main_discard);
                            menu.removeGroup(R.id.add_group);
                        }

                        if ((getWorkOrder(false) == null) || getWorkOrder(false).getWorkOrderInformation().getUnitToDisplay().trim().equals(""))
                        {
                            menu.removeItem(R.id.main_new_wo_unit);
                        }

                        if ((getWorkOrder(false) == null) || (getWorkOrder(false).getWorkOrderInformation().getAssetToDisplay().trim().equals("")) || Global.WOSetup(this).IsGenesisUser())
                        {
                            menu.removeItem(R.id.main_new_wo_asset);
                        }

                        // Pick-up is kept only for a new or unassigned order that is loaded and
                        // has no non-deleted time logs; otherwise it is removed. For example, an
                        // unassigned order with one non-deleted time log loses pick-up.
                        if ((mWOCode.startsWith("New") || mWOType.equals(Global.ListType.Unassigned.toString())) &&
                                (getWorkOrder(false) != null) &&
                                (getWorkOrder(false).getWorkOrderLabor().countNonDeletedTimeLogs() <= 0))
                        {

                        }
                        else
                        {
                            menu.removeItem(R.id.main_pick_up);
                        }

                        // A new order cannot be signed, whether or not a signature exists.
                        if (mWOCode.startsWith("New"))
                            menu.removeItem(R.id.sign);

                        // Hide signature menu if there is a signature attached.
                        if (getWorkOrder(false) != null && getWorkOrder(false).getWorkOrderSignature() != null)
                        {
                            // A signature with a non-empty id counts as attached and hides the
                            // sign item; a null or empty id keeps it.
                            String imgId = getWorkOrder(false).getWorkOrderSignature().getId();
                            if (imgId != null && !imgId.equals(""))
                                menu.removeItem(R.id.sign);
                        }

                        // Add custom tables to option menu.
                        try
                        {
                            // Tables are added with their caption as the only identity, which is
                            // what the default case of onOptionsItemSelected compares when an item
                            // is picked.
                            if (!mWOCode.startsWith("New") && (mCustomTables != null) && (!mCustomTables.isEmpty()))
                            {
                                for (CustomTable table : mCustomTables)
                                {
                                    menu.add(table.getTableCaption());
                                }
                            }
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        try
                        {
                            // The add group is removed when setup does not allow new orders, even
                            // for an order that kept it above.
                            boolean canCreate = Global.WOSetup(this).CanCreateNewWOs();
                            if (!canCreate)
                                menu.removeGroup(R.id.add_group);
                        }
                        catch (Exception ex)
                        {
                            Log.e(LOG_TAG, getResources().getString(R.string.error), ex);

                            AlertDialog dialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
                            dialog.show();
                        }

                        break;
                    }
                    case 1:
                    {
                        // Labor actions appear only for orders that are not completed and are
                        // fully editable. When clock mode is enforced, only clock-in is kept;
                        // otherwise only the plain new-labor item is.
                        if (!mWOType.equals(Global.ListType.Completed.toString()) && (getWorkOrder(false) != null) && (getWorkOrder(false).getIsEditable() == Global.EditableType.Full))
                        {
                            inflater.inflate(R.menu.labor_list_menu, menu);
                            if (Global.WOSetup(this).LaborClockModeEnforced())
                            {
                                menu.removeItem(R.id.menu_new_labor);
                            } else {
                                menu.removeItem(R.id.clock_in);
                            }
                        }

                        break;
                    }
                    case 2:
                    {
                        if (!mWOType.equals(Global.ListType.Completed.toString()) && (getWorkOrder(false) != null) && (getWorkOrder(false).getIsEditable() == Global.EditableType.Full))
                        {
                            // Adding material has the same conditions as labor: not completed and
                            // fully editable.
                            inflater.inflate(R.menu.material_list_menu, menu);
                        }

                        break;
                    }
                    case 3:
                    {
                        if (!mWOType.equals(Global.ListType.Completed.toString()))
                        {
                            // The camera and import menu depends only on the order not being
                            // completed, not on how editable it is.
                            inflater.inflate(R.menu.camera_menu, menu);

                            // If no cameras on device then remove option to go to camera.
                            if (Build.VERSION.SDK_INT >= 9)
                            {
                                // The camera count is queried only from API 9, where
                                // Camera.getNumberOfCameras is available; on older devices the
                                // camera item always stays.
                                int cams = Camera.getNumberOfCameras();
                                if (cams == 0)
                                    menu.removeItem(R.id.menu_camera);
                            }

                            // The setup flag can remove gallery import while keeping the camera.
                            if (Global.WOSetup(this).getDisableImageFromGallery())
                                menu.removeItem(R.id.menu_import);
                        }

                        break;
                    }
                    case 4:
                    {
                        // The record menu needs both a non-completed order and a device that
                        // reports a microphone.
                        if (!mWOType.equals(Global.ListType.Completed.toString()) && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)))
                            inflater.inflate(R.menu.voice_menu, menu);

                        break;
                    }
                    default:
                        // Returning false tells the framework not to show a menu, here for the
                        // subtask tab or an unknown tab.
                        return false;
                }
            }
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), e);

            // The exception's toString is shown here, which includes its class name, unlike the
            // getMessage used in the other dialogs.
            AlertDialog dialog = Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.toString());
            dialog.show();
        }

        // Every path except the default case returns true, even after a caught exception with a
        // partly built menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are handled per tab because each tab's fragment is the only one attached to
        // realtabcontent at any time, which makes findFragmentById return that tab's fragment.
        String tag = mTabHost.getCurrentTabTag();

        switch (tag)
        {
            case WOINFO_TAB_TAG:
                // The cast relies on onTabChanged having attached the main fragment while the main
                // tab is current.
                MainFragment fragment = (MainFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

                switch (item.getItemId())
                {
                    case R.id.edit:
                    {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("editable", true);
                        intent.putExtra("WOCODE", mWOCode);
                        intent.putExtra("WOTYPE", mWOType);

                        // The result comes back to onActivityResult, which reloads the order from
                        // disk and leaves the screen if it can no longer be loaded.
                        startActivityForResult(intent, MainActivity.EDIT_MAIN_CODE);
                        break;
                    }
                    case R.id.sign:
                    {
                        try
                        {
                            // Signatures need a web service whose stored version has a major part
                            // of 2 or more; for a major part of 1 a notice is shown and
                            // gotoSignature is not called.
                            SecurePreferences pref = new SecurePreferences(this);
                            String version = pref.getString("WebserviceVersion", "");
                            WebserviceVersion wVersion = new WebserviceVersion(version);

                            if (wVersion.getMajor() < 2) //No Signature Version
                            {
                                AlertDialog dia = Common.getSimpleAlertDialog(this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_signatures));
                                dia.show();
                                // Leaves the case early so the signature screen is not opened.
                                break;
                            }

                            fragment.gotoSignature();
                        }
                        catch (Exception e)
                        {
                            Log.e(LOG_TAG, getResources().getString(R.string.error), e);

                            AlertDialog dialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.toString());
                            dialog.show();
                        }
                        break;
                    }
                    case R.id.main_pick_up:
                    {
                        fragment.pickUpWO();
                        break;
                    }
                    case R.id.main_new_wo_unit:
                    {
                        // Opens a fresh copy of this screen with an empty WOID, so getWorkOrder
                        // generates a new code, while Property and Unit are copied from the
                        // current order to prefill the new one. The item only remains in the menu
                        // when the order is loaded.
                        Intent intent = new Intent(this, MainTabActivity.class);
                        intent.putExtra("WOID", "");
                        intent.putExtra("Property", getWorkOrder(false).getWorkOrderInformation().getPropertyCodeToDisplay().trim());
                        intent.putExtra("Unit", getWorkOrder(false).getWorkOrderInformation().getUnitToDisplay().trim());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    }
                    case R.id.main_new_wo_asset:
                    {
                        Intent intent = new Intent(this, MainTabActivity.class);
                        intent.putExtra("WOID", "");
                        intent.putExtra("Property", getWorkOrder(false).getWorkOrderInformation().getPropertyCodeToDisplay().trim());
                        intent.putExtra("Unit", getWorkOrder(false).getWorkOrderInformation().getUnitToDisplay().trim());
                        // Adds the asset to the same prefill as the unit shortcut; the item only
                        // remains when the order has a non-blank asset.
                        intent.putExtra("Asset", getWorkOrder(false).getWorkOrderInformation().getAssetToDisplay().trim());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    }
                    case R.id.main_new_wo_prop:
                    {
                        Intent intent = new Intent(this, MainTabActivity.class);
                        intent.putExtra("WOID", "");
                        // Only the property is carried over, so the new order starts with no unit
                        // or asset.
                        intent.putExtra("Property", getWorkOrder(false).getWorkOrderInformation().getPropertyCodeToDisplay().trim());
                        intent.putExtra("NewList", new ArrayList<String>());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    }
                    case R.id.main_discard:
                    {
                        // Discard and remove both delete the document through the main fragment
                        // and differ only in the confirmation message.
                        fragment.deleteDocument(getResources().getString(R.string.discard_msg));
                        break;
                    }
                    case R.id.main_remove:
                    {
                        fragment.deleteDocument(getResources().getString(R.string.remove_msg));
                        break;
                    }
                    default:
                    {
                        // Custom table click.
                        try
                        {
                            // Items without a known id are the custom-table entries added in
                            // onPrepareOptionsMenu. A matching table opens CustomTableActivity
                            // with the code, type and table details only when online; otherwise a
                            // no-connection alert is shown.
                            if ((mCustomTables != null) && (!mCustomTables.isEmpty()))
                            {
                                for (CustomTable table : mCustomTables)
                                {
                                    if (table.getTableCaption() == item.getTitle())
                                    {
                                        if (Global.isConnectedToInternet(getApplicationContext()))
                                        {
                                            Intent intent = new Intent(this, CustomTableActivity.class);
                                            intent.putExtra("WOCODE", mWOCode);
                                            intent.putExtra("WOTYPE", mWOType);
                                            intent.putExtra("TableName", table.getTableName());
                                            intent.putExtra("TableCaption", table.getTableCaption());
                                            intent.putExtra("ReadWriteAccess", table.getReadWriteAccess());
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            break;
                                        }
                                        else
                                        {
                                            Common.getSimpleAlertDialog(this, getResources().getString(R.string.no_connection), "").show();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        return false;
                    }
                }
                break;
            case LABOR_TAB_TAG:
            {
                if(item.getItemId() == R.id.menu_new_labor)
                {
                    // The new-labor item only exists when clock mode is not enforced, so this path
                    // and clock-in below never both appear.
                    LaborListFragment laborFragment = (LaborListFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
                    laborFragment.gotoNewLaborDetail();
                }
                else if (item.getItemId() == R.id.clock_in)
                {
                    try {
                        // Collects the codes of other cached assigned orders that have a time log
                        // with a start date and no finish date. An order is listed once for each
                        // such log, so one code can appear more than once.
                        ArrayList<String> openPunches = new ArrayList<String>();
                        ArrayList<WorkOrder> workOrders = Global.getWOCache(this).getAssignedWorkorders();
                        for(WorkOrder wo : workOrders) {
                            // The current order is skipped so that its own open punch never
                            // triggers the warning.
                            if (wo.getWOCode().equals(mWOCode)) {
                                continue;
                            }
                            for(Timelog timelog : wo.getWorkOrderLabor().getTimelogs()) {
                                if (!Common.isEmpty(timelog.getActualStartDateToDisplay()) && Common.isEmpty(timelog.getActualFinishDateToDisplay())) {
                                    openPunches.add(wo.getWOCode());
                                }
                            }
                        }

                        if (!openPunches.isEmpty()) {
                            // Sorted so the message lists codes in a stable order; for example,
                            // open punches on B and A read as "A, B".
                            Collections.sort(openPunches);
                            AlertDialog dialog = new AlertDialog.Builder(this).create();
                            dialog.setTitle(getString(android.R.string.dialog_alert_title));
                            dialog.setMessage(getString(R.string.running_punch_clock, TextUtils.join(", ", openPunches)));
                            // Confirming still opens the new labor detail, so open punches
                            // elsewhere only warn and never block.
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LaborListFragment laborFragment = (LaborListFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
                                    laborFragment.gotoNewLaborDetail();
                                }
                            });
                            // Declining just dismisses the dialog and starts nothing.
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            dialog.show();
                        }
                        else
                        {
                            // With no open punches elsewhere, the labor detail opens without
                            // asking.
                            LaborListFragment laborFragment = (LaborListFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
                            laborFragment.gotoNewLaborDetail();
                        }
                    } catch (Exception e)
                    {
                        Log.e(LOG_TAG, getResources().getString(R.string.error), e);

                        AlertDialog dialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
                        dialog.show();
                    }
                }
                break;
            }
            case MATERIALS_TAB_TAG:
            {
                if(item.getItemId() == R.id.menu_new_material)
                {
                    // Only the new-material item is handled; any other id on this tab falls
                    // through and still returns true.
                    MaterialListFragment materialFragment = (MaterialListFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
                    materialFragment.gotoNewMaterialDetail();
                }

                break;
            }
            case IMAGE_TAB_TAG:
            {
                // Both camera and import go through the gallery fragment attached for the image
                // tab.
                ImageGalleryFragment imageFragment = (ImageGalleryFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

                if(item.getItemId() == R.id.menu_camera)
                {
                    imageFragment.gotoCamera();
                }
                else if(item.getItemId() == R.id.menu_import)
                {
                    imageFragment.gotoImport();
                }

                break;
            }
            case VOICE_TAB_TAG:
            {
                VoiceGalleryFragment voiceFragment = (VoiceGalleryFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

                if(item.getItemId() == R.id.menu_voice)
                {
                    // Recording is started by the voice fragment, and the item exists only when a
                    // microphone is present.
                    voiceFragment.addVoice();
                }

                break;
            }
            default:
                // Tabs with no handler, such as subtasks, report the item as unhandled.
                return false;
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Clears the in-use code that onCreate set, unless another screen has set its own since.
        if (TextUtils.equals(Global.WorkOrderCodeInUse, mWOCode))
            Global.WorkOrderCodeInUse = "";
        // The static code is cleared before super so no later code sees this screen's code while
        // it is being destroyed.
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tag)
    {
        // The lookup gives null for a tag with no TabInfo; the previous fragment is then detached,
        // nothing is attached and mLastTab becomes null.
        TabInfo newTab = mapTabInfo.get(tag);
        // Selecting the tab that is already shown skips the fragment transaction but still hides
        // the keyboard and rebuilds the menu.
        if (mLastTab != newTab)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (mLastTab != null)
            {
                if (mLastTab.fragment != null)
                {
                    ft.detach(mLastTab.fragment);
                }
            }
            if (newTab != null)
            {
                if (newTab.fragment == null)
                {
                    // The fragment is created once with the shared args and added under the tab
                    // tag, which is how addTab finds it again after recreation; later visits only
                    // attach it.
                    newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                }
                else
                {
                    ft.attach(newTab.fragment);
                }
            }

            mLastTab = newTab;
            ft.commit();

            // Running the transaction now means the menu code and onOptionsItemSelected find the
            // new tab's fragment in realtabcontent straight away.
            getSupportFragmentManager().executePendingTransactions();
        }

        //Hide keyboard if displayed
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard left open by the previous tab's fragment.
        imm.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);

        // Forces onPrepareOptionsMenu to build the menu for the new tab.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly without calling super, so the reverse slide animation is always used
        // when leaving.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads from disk after any returning activity, whatever the request or result code. If
        // the order can no longer be loaded, the dashboard is started and the in-use code is
        // cleared; when a dashboard is already in the task, CLEAR_TOP also closes this screen.
        if(getWorkOrder(true) == null)
        {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Global.WorkOrderCodeInUse = "";
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private BroadcastReceiver _receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();

            // Broadcasts without extras are ignored, since every field read below comes from them.
            if (extras == null)
                return;

            String action = intent.getAction();
            if(action.equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION"))
            {
                // Only the exact value "Yes" shows the progress bar; any other value hides it.
                if (extras.get("IsSyncing").equals("Yes"))
                    ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
                else
                    ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();

                // An invalid-login flag shows its alert on top of the progress update; a missing
                // flag counts as false.
                if (extras.getBoolean("IsInvalidLogin", false))
                {
                    Common.getInvalidLoginAlertDialog(MainTabActivity.this).show();
                }
            }
        }
    };

    /**
     * Built with this activity when the activity is constructed, then registered on the local
     * manager in onStart and removed in onStop.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
}
