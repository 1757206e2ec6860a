/*
 * Runs a lookup screen for assets or property units: a property/unit form above one fragment
 * container whose page is swapped as the user drills down. onCreate reads the "type" extra to pick
 * asset or unit mode, installs the matching list page and, for assets, can open one asset's info
 * page at once. Each resume with no setup data restarts a background loader, and only its result
 * reveals the form controls and wires the property and unit label lookups. The pull button checks
 * the form and replaces the list, while the public push and pop methods add and remove named
 * back-stack entries whose topmost name drives the breadcrumb text.
 */
package evremex.Android.WorkOrder.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.LookupAdapter;
import evremex.Android.WorkOrder.data.asset.MaintenanceHistory;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.data.setup.WorkOrderSetup;
import evremex.Android.WorkOrder.fragment.AssetAttributeFragment;
import evremex.Android.WorkOrder.fragment.AssetInfoFragment;
import evremex.Android.WorkOrder.fragment.AssetListFragment;
import evremex.Android.WorkOrder.fragment.AttachmentListFragment;
import evremex.Android.WorkOrder.fragment.HistoryInfoFragment;
import evremex.Android.WorkOrder.fragment.HistoryListFragment;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;

/**
 * Also serves as the loader callback for the setup data, so onCreateLoader, onLoadFinished and
 * onLoaderReset are driven by the restartLoader call in onResume.
 */
public class EntityLookupActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<WorkOrderSetup>
{
    //Constants
    private static final int LOADER_ID = 3;
    /**
     * Static so that the nested static SetupLoader can log under the same tag.
     */
    private static final String LOG_TAG = "EntityLookupActivity";

    /**
     * Null until onLoadFinished stores a result; onResume restarts the loader while it stays null,
     * and the property lookup reads its property list.
     */
    private WorkOrderSetup mWOSetup;
    private TextView mLblProperty, mLblUnit;
    private EditText mTxtProperty, mTxtUnit;
    private LinearLayout mAssetLoading, mAssetControls;

    //asset/property unit
    private String mAssetTitle = "", mHistoryTitle = "";
    /**
     * Replaced in onCreate by the "type" extra through valueOf, so the extra must match an enum
     * constant name exactly; any other text throws and lands in onCreate's catch, which shows an
     * error alert.
     */
    private Global.EntityType mType = Global.EntityType.Asset; //Default to Asset on lookup page load

    private TextView mBreadCrumb;
    private Button mBtnPull;
    /**
     * Start empty and are filled either from the intent extras or from the trimmed text fields on
     * pull; in Unit mode the breadcrumb shows them as "property:unit".
     */
    private String mProperty, mUnit;
    /**
     * Each page field is non-null while its page was pushed and not yet popped through the
     * matching pop method; the pull button tests these to decide which pages to pop first.
     */
    private AssetListFragment mAssetListFragment;
    private AssetInfoFragment mAssetInfoFragment;
    private HistoryListFragment mHistoryListFragment;
    private HistoryInfoFragment mHistoryInfoFragment;
    private AttachmentListFragment mAttachmentListFragment;
    private AssetAttributeFragment mAssetAttributeFragment;
    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * screen is visible.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver =
            new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.entity_lookup);

            //Layout lookup elements
            mLblProperty = (TextView) findViewById(R.id.lblProperty);
            mTxtProperty = (EditText) findViewById(R.id.txtProperty);

            mLblUnit = (TextView) findViewById(R.id.lblUnit);
            mTxtUnit = (EditText) findViewById(R.id.txtUnit);

            mAssetLoading = (LinearLayout) findViewById(R.id.llEntityLoading);
            mAssetControls = (LinearLayout) findViewById(R.id.llEntityControls);

            mBtnPull = (Button) findViewById(R.id.get_data_btn);

            mBreadCrumb = (TextView) findViewById(R.id.bread_crumb);

            //Asset - unit
            mProperty = "";
            mUnit = "";

            if(getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null)
                mType = Global.EntityType.valueOf(getIntent().getExtras().getString("type"));

            // On recreation the FragmentManager restores its own fragments, so adding the list
            // again would stack a duplicate; the page fields of the new instance stay null in that
            // case.
            if(savedInstanceState == null) // create fragment on page load
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                switch(mType)
                {
                case Asset:
                    mAssetListFragment = AssetListFragment.newInstance();
                    transaction.replace(R.id.fragment_holder, mAssetListFragment, "asset_list");
                    transaction.commit();

                    // getLong returns 0 for a missing key, so with no "asset_id" extra, or a value
                    // of 0 or below, only the plain asset list is shown.
                    if(getIntent().getExtras() != null && getIntent().getExtras().getLong("asset_id") > 0)
                    {
                        long assetId = getIntent().getExtras().getLong("asset_id");
                        String assetCode = getIntent().getExtras().getString("asset_code");

                        mProperty = getIntent().getExtras().getString("prop_code");
                        mUnit = getIntent().getExtras().getString("unit_code");

                        mTxtProperty.setText(mProperty);
                        mTxtUnit.setText(mUnit);

                        // The title is set before the push, and the push is applied at once: the
                        // header built at the end of onCreate clears the titles while the back
                        // stack is still empty.
                        setAssetTitle(assetCode);
                        pushAssetInfo(assetId);
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    break;
                // Unit mode starts with a history list that has only the entity type and no
                // property or unit yet; the pull button supplies those later.
                case Unit:
                    mHistoryListFragment = HistoryListFragment.getInstance(mType);
                    transaction.replace(R.id.fragment_holder, mHistoryListFragment, "history_list");
                    transaction.commit();
                    break;
                }
            }

            /*
             * Cause the action/options menu to be redrawn whenever a fragment is pushed onto or popped off of the FragmentManager's stack
             */
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
            {
                @Override
                public void onBackStackChanged()
                {
                    // Runs after every push and pop, so returning to an empty back stack also
                    // clears the stored titles.
                    updateBreadCrumbHeader();

                    ActivityCompat.invalidateOptionsMenu(EntityLookupActivity.this);
                }
            });
            // The pull button is wired at once, whereas the label lookups wait for the setup data
            // in onLoadFinished.
            initButtons();

            // From API level 11 on the custom title bar in the layout is hidden.
            if(Build.VERSION.SDK_INT >= 11)
            {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
            }

            // Builds the first header; in the asset_id case above the back stack already holds the
            // info entry, so the asset title appears.
            updateBreadCrumbHeader();
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        //Register broadcast to receive asynchronous events
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop()
    {
        //Unregister broadcast when activity is not active
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    /**
     * Builds the text from a root label for the mode, then the asset title when anything is
     * stacked, then a label for the topmost entry only. Example: Asset mode with entries
     * [asset_info, history_list] gives "<assets> > <asset title> > <maintenance history>"; the
     * asset_info level adds no label of its own.
     */
    private void updateBreadCrumbHeader()
    {
        StringBuilder sb = new StringBuilder();

        if(mType == Global.EntityType.Asset)
        {
            sb.append(getResources().getString(R.string.assets));
        }
        else if(mType == Global.EntityType.Unit)
        {
            sb.append(getResources().getString(R.string.sort_by_unit));

            // Both values must be non-empty; with only a property entered the header shows just
            // the unit-mode label.
            if(!Common.isEmpty(mProperty) && !Common.isEmpty(mUnit))
            {
                sb.append(" > ").append(mProperty + ":" + mUnit);
            }
        }

        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            //Asset title is common at top level from stack
            if(mType == Global.EntityType.Asset)
            {
                sb.append(" > ").append(mAssetTitle);
            }
            // Only the last entry is inspected, so deeper levels are never listed; its name is the
            // one each push method passed to addToBackStack.
            FragmentManager.BackStackEntry bse =
                    getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            if(bse != null)
            {
                if(bse.getName().equalsIgnoreCase("history_list"))
                {
                    sb.append(" > ");
                    sb.append(getResources().getString(R.string.maint_history));
                }
                else if(bse.getName().equalsIgnoreCase("history_info"))
                {
                    sb.append(" > ");
                    sb.append(getResources().getString(R.string.maint_history));
                    sb.append(" > ");
                    sb.append(mHistoryTitle);
                }
                else if(bse.getName().equalsIgnoreCase("attachment_list"))
                {
                    sb.append(" > ");
                    sb.append(getResources().getString(R.string.attachments));
                }
                else if(bse.getName().equalsIgnoreCase("asset_attribute"))
                {
                    sb.append(" > ");
                    sb.append(getResources().getString(R.string.attributes));
                }
            }
        }
        else
        {
            // An empty stack means the root list is showing, so titles are reset; a caller must
            // set a title again before its next push for the header to show it.
            mAssetTitle = "";
            mHistoryTitle = "";
        }

        mBreadCrumb.setText(sb.toString());
    }

    /**
     * The click checks the form for the mode, clears any stacked pages in asset mode, and replaces
     * the root list with one that pulls data for the entered property and unit.
     */
    private void initButtons()
    {
        mBtnPull.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Trimmed first, so a property of only spaces counts as empty and is rejected
                    // in asset mode.
                    mProperty = mTxtProperty.getText().toString().trim();
                    if(mType == Global.EntityType.Asset && mProperty.equals(""))
                    {
                        Common.getSimpleAlertDialog(v.getContext(),
                                getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.property_required))
                                .show();
                        return;
                    }

                    // In asset mode the unit may stay empty and is passed to the list as such;
                    // unit mode rejects the click when either value is empty.
                    mUnit = mTxtUnit.getText().toString().trim();
                    if(mType == Global.EntityType.Unit && (mProperty.equals("") || mUnit.equals("")))
                    {
                        Common.getSimpleAlertDialog(v.getContext(),
                                getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.prop_unit_req))
                                .show();
                        return;
                    }

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    switch(mType)
                    {
                    case Asset:

                        // Each pop queues popBackStack inclusive for its entry and clears its
                        // field; popping history info before history list keeps the deeper page
                        // from outliving the page below it.
                        if(mHistoryInfoFragment != null)
                            popHistoryInfo();

                        if(mHistoryListFragment != null)
                            popHistoryList();

                        if(mAttachmentListFragment != null)
                            popAttachmentList();

                        if(mAssetInfoFragment != null)
                            popAssetInfo();

                        // The new list loads with the Pull type and reports through
                        // mLoadingListener, which disables this button until loading ends.
                        mAssetListFragment = AssetListFragment.newInstance(mProperty, mUnit,
                                AssetListFragment.AssetLoader.LoadType.Pull.name());
                        mAssetListFragment.setLoadListener(mLoadingListener);
                        transaction.replace(R.id.fragment_holder, mAssetListFragment, "asset_list");
                        break;
                    case Unit:
                        // Only unit mode checks connectivity; when offline an alert is shown and
                        // the empty transaction is still committed below, leaving the current page
                        // in place.
                        if(Global.isConnectedToInternet(EntityLookupActivity.this))
                        {
                            if(mHistoryInfoFragment != null)
                                popHistoryInfo();

                            mHistoryListFragment = HistoryListFragment.getInstance(mProperty, mUnit, mType);
                            mHistoryListFragment.setLoadListener(mLoadingListener);
                            transaction.replace(R.id.fragment_holder, mHistoryListFragment, "history_list");
                        }
                        else
                        {
                            Common.getSimpleAlertDialog(EntityLookupActivity.this,
                                    getResources().getString(android.R.string.dialog_alert_title),
                                    getResources().getString(R.string.no_connection))
                                    .show();
                        }
                        break;
                    }
                    // Rebuilt before commit so the new property and unit appear at once; the
                    // back-stack listener rebuilds it again once the queued pops run.
                    updateBreadCrumbHeader();

                    transaction.commit();
                }
                catch(Exception e)
                {
                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);

                    Common.getSimpleAlertDialog(v.getContext(), getResources().getString(R.string.error), e.toString())
                            .show();
                }
            }
        });
    }

    /**
     * Disabling alone still lets the button take focus, so focus is toggled together with the
     * enabled state.
     */
    private void toggleButton(boolean enable)
    {
        mBtnPull.setEnabled(enable);
        mBtnPull.setFocusable(enable);
    }

    /**
     * Given to each list the pull button creates: the button is disabled when loading starts and
     * re-enabled when it ends, whether or not it succeeded, and the options menu is redrawn.
     */
    private Common.OnLoadingListener mLoadingListener = new Common.OnLoadingListener()
    {

        @Override
        public void onLoadStart()
        {
            toggleButton(false);
        }

        @Override
        public void onLoadFinish(boolean success)
        {
            toggleButton(true);
            ActivityCompat.invalidateOptionsMenu(EntityLookupActivity.this);
        }
    };

    /**
     * Called from onLoadFinished, so mWOSetup has been assigned before either label can be tapped;
     * each call sets new listeners that replace any earlier ones.
     */
    private void initLookups()
    {
        mLblProperty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    // The dialog lists the properties from the setup data, and a chosen item's
                    // value is written into the property field, not into mProperty, which is only
                    // read on pull.
                    LookupDialogFragment ldf = LookupDialogFragment.newInstance(R.string.prop_hdr);
                    ldf.setAdapter(new LookupAdapter<>(EntityLookupActivity.this, mWOSetup.getProperties(),
                            LookupAdapter.ValueType.Two, false));
                    ldf.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener()
                    {
                        @Override
                        public void selectItem(BaseLookupItem item)
                        {
                            mTxtProperty.setText(item.getValue());
                        }
                    });
                    // Shown through a fresh transaction tagged with the dialog's class name.
                    ldf.show(transaction, LookupDialogFragment.class.getName());
                }
                catch(Exception e)
                {
                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);

                    Common.getSimpleAlertDialog(v.getContext(), getResources().getString(R.string.error), e.toString())
                            .show();
                }
            }
        });

        mLblUnit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String property = mTxtProperty.getText().toString().trim();
                    // The unit list depends on the property, so a unit lookup without a property
                    // shows an alert instead.
                    if(property.equals(""))
                    {
                        Common.getSimpleAlertDialog(v.getContext(),
                                getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.property_first))
                                .show();
                    }
                    else
                    {
                        // The unit dialog is built by Global from the typed property, and a chosen
                        // item's value fills the unit field.
                        Global.popUnitLookupList(EntityLookupActivity.this, property, new LookupDialogFragment.OnSelectItemListener()
                        {
                            @Override
                            public void selectItem(BaseLookupItem item)
                            {
                                mTxtUnit.setText(item.getValue());
                            }
                        });
                    }
                }
                catch(Exception e)
                {
                    Log.e(LOG_TAG, getResources().getString(R.string.error), e);

                    Common.getSimpleAlertDialog(v.getContext(), getResources().getString(R.string.error), e.toString())
                            .show();
                }
            }
        });
    }

    /**
     * Loading is retried on every resume until setup data is held, so a failed load is retried the
     * next time the screen returns.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // restartLoader discards any existing loader with this id, so onCreateLoader always
            // runs and a new SetupLoader fetches fresh data.
            if(mWOSetup == null)
                getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public Loader<WorkOrderSetup> onCreateLoader(int id, Bundle args)
    {
        // The form stays hidden behind the loading panel until onLoadFinished swaps them back.
        mAssetLoading.setVisibility(View.VISIBLE);
        mAssetControls.setVisibility(View.GONE);
        return new SetupLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<WorkOrderSetup> loader, WorkOrderSetup wos)
    {
        // wos is null when Global.WOSetup threw; the controls are still shown and wired, and since
        // mWOSetup stays null the next resume reloads.
        mWOSetup = wos;

        mAssetLoading.setVisibility(View.GONE);
        mAssetControls.setVisibility(View.VISIBLE);
        initLookups();
    }

    @Override
    public void onLoaderReset(Loader<WorkOrderSetup> loader)
    {
    }

    /**
     * Load the setup information about this user
     */
    public static class SetupLoader extends AsyncTaskLoader<WorkOrderSetup>
    {
        //Members
        private WorkOrderSetup mSetup = null;
        /**
         * Set after every background run, successful or not; onStartLoading only reuses a cached
         * result when this is set and mSetup is non-null.
         */
        private boolean attemptedLoad;
        /**
         * A Handler made with no arguments binds to the Looper of the thread that constructs it,
         * here the main thread in onCreateLoader, so postMessage can show a Toast from the
         * background thread.
         */
        private Handler mHandler = new Handler();

        //Constructors
        public SetupLoader(Context context)
        {
            super(context);
        }

        @Override
        public WorkOrderSetup loadInBackground()
        {
            try
            {
                // On failure mSetup keeps its previous value, which is null on the first run, so
                // the result delivered to onLoadFinished is null.
                mSetup = Global.WOSetup(getContext());
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
                postMessage(e.getMessage());
            }
            attemptedLoad = true;

            return mSetup;
        }

        @Override
        protected void onStartLoading()
        {
            // After a failed load mSetup is null, so starting again forces a new background load
            // rather than delivering nothing.
            if(mSetup != null && attemptedLoad)
            {
                // If we've previously tried loading and have a result return it now
                deliverResult(mSetup);
            }
            else
            {
                // Otherwise call forceLoad again
                forceLoad();
            }
        }

        /**
         * Toasts must be shown on the main thread, so the message is posted to mHandler instead of
         * shown inside loadInBackground.
         */
        private void postMessage(final String message)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //Push and pop for asset info page
    public void pushAssetInfo(long mAssetId)
    {
        // Replaces the container and records the step as "asset_info", so Back restores the
        // previous page and the listener rebuilds the header with the asset title.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mAssetInfoFragment = AssetInfoFragment.getInstance(mAssetId);
        transaction.replace(R.id.fragment_holder, mAssetInfoFragment, "asset_info");
        transaction.addToBackStack("asset_info");
        transaction.commit();
    }

    /**
     * Queues a pop of the "asset_info" entry and every entry above it, then commits a removal of
     * the held fragment; clearing the field keeps the pull button from popping it again.
     */
    public void popAssetInfo()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        getSupportFragmentManager().popBackStack("asset_info", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.remove(mAssetInfoFragment);
        transaction.commit();
        mAssetInfoFragment = null;
    }

    //Push and pop for history list page
    public void pushHistoryList(long mWorkOrderId)
    {
        // Loads history for a work order id and stacks it as "history_list", which makes the
        // breadcrumb show the maintenance history label.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mHistoryListFragment = HistoryListFragment.getInstance(mWorkOrderId);
        transaction.replace(R.id.fragment_holder, mHistoryListFragment, "history_list");
        transaction.addToBackStack("history_list");
        transaction.commit();
    }

    /**
     * Same pop-and-remove sequence as popAssetInfo, for the "history_list" entry and anything
     * stacked above it.
     */
    public void popHistoryList()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        getSupportFragmentManager().popBackStack("history_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.remove(mHistoryListFragment);
        transaction.commit();
        mHistoryListFragment = null;
    }

    //Push and pop for information about specific maintenance history object
    public void pushHistoryInfo(long workOrderId)
    {
        // Both overloads pass the current mode to the page and stack it as "history_info"; the
        // breadcrumb then shows mHistoryTitle, so setHistoryTitle should run before the push.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mHistoryInfoFragment = HistoryInfoFragment.getInstance(workOrderId, mType);
        transaction.replace(R.id.fragment_holder, mHistoryInfoFragment, "history_info");
        transaction.addToBackStack("history_info");
        transaction.commit();
    }

    /**
     * Builds the page from an already loaded history object instead of an id.
     */
    public void pushHistoryInfo(MaintenanceHistory mh)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mHistoryInfoFragment = HistoryInfoFragment.getInstance(mh, mType);
        transaction.replace(R.id.fragment_holder, mHistoryInfoFragment, "history_info");
        transaction.addToBackStack("history_info");
        transaction.commit();
    }

    /**
     * Pops "history_info" and anything above it, then removes the held fragment and clears the
     * field.
     */
    public void popHistoryInfo()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        getSupportFragmentManager().popBackStack("history_info", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.remove(mHistoryInfoFragment);
        transaction.commit();
        mHistoryInfoFragment = null;
    }

    /**
     * Stacked as "attachment_list", which the breadcrumb shows with the attachments label.
     */
    public void pushAttachmentList(long assetId)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mAttachmentListFragment = AttachmentListFragment.getInstance(assetId);
        transaction.replace(R.id.fragment_holder, mAttachmentListFragment, "attachment_list");
        transaction.addToBackStack("attachment_list");
        transaction.commit();
    }

    /**
     * Pops "attachment_list" and anything above it, then removes the held fragment and clears the
     * field.
     */
    public void popAttachmentList()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        getSupportFragmentManager().popBackStack("attachment_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.remove(mAttachmentListFragment);
        transaction.commit();
        mAttachmentListFragment = null;
    }

    /**
     * Stacked as "asset_attribute", matching the breadcrumb's attributes case; the pull button
     * does not check this field before replacing the list.
     */
    public void showAssetAttribute(long mAssetId)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mAssetAttributeFragment = AssetAttributeFragment.getInstance(mAssetId);
        transaction.replace(R.id.fragment_holder, mAssetAttributeFragment, "asset_attribute");
        transaction.addToBackStack("asset_attribute");
        transaction.commit();
    }

    /**
     * Only stored; the header shows it at the next rebuild, which a push triggers through the
     * back-stack listener.
     */
    public void setAssetTitle(String title)
    {
        mAssetTitle = title;
    }

    /**
     * Read by the breadcrumb only when the topmost entry is "history_info", and cleared when the
     * back stack empties.
     */
    public void setHistoryTitle(String title)
    {
        mHistoryTitle = title;
    }
}
