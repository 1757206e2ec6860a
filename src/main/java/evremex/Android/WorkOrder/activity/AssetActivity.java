/*
 * Hosts a stack of asset screens in one container and keeps a breadcrumb line in step with it. The
 * asset detail view goes in first and stays at the bottom without a back-stack entry. The history
 * list, history detail, attachment list and attribute views are each placed on top with a
 * back-stack entry named like its tag. Every back-stack change rebuilds the breadcrumb from the
 * top entry's name plus the titles held here, which the public setters change. A local broadcast
 * receiver listens only between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.fragment.AssetAttributeFragment;
import evremex.Android.WorkOrder.fragment.AssetInfoFragment;
import evremex.Android.WorkOrder.fragment.AttachmentListFragment;
import evremex.Android.WorkOrder.fragment.HistoryInfoFragment;
import evremex.Android.WorkOrder.fragment.HistoryListFragment;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;

public class AssetActivity extends FragmentActivity {

	// CONSTANTS
	private static final String LOG_TAG = AssetActivity.class.getSimpleName();
	
	/**
	 * Titles shown in the breadcrumb: mAssetTitle starts from the assetCode extra, and
	 * mHistoryTitle is shown only while a history detail entry is on top.
	 */
	private String mAssetTitle  	   = "", mHistoryTitle = "";
	private TextView mBreadCrumb;
	
	// FRAGMENTS
	private AssetInfoFragment mAssetInfoFragment;
	private HistoryListFragment mHistoryListFragment;
	private HistoryInfoFragment mHistoryInfoFragment;
	private AttachmentListFragment mAttachmentListFragment;
	private AssetAttributeFragment mAssetAttributeFragment;

	/**
	 * One instance for the activity's whole life, so the receiver registered in onStart is the
	 * same object unregistered in onStop.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.scan_asset);
			
			mBreadCrumb = (TextView) findViewById(R.id.bread_crumb);
			
			if (Build.VERSION.SDK_INT >= 11) {
				View title = findViewById(R.id.woTitleBar);
				title.setVisibility(View.GONE);
			}
			
			mAssetTitle = "";
			long assetId = 0;
			
			if (getIntent().getExtras() != null) {
				assetId = getIntent().getExtras().getLong("assetId", 0);
				mAssetTitle = getIntent().getExtras().getString("assetCode");
			}
			
	        // Without a positive assetId the container stays empty, while the breadcrumb still
	        // shows the assets label and the code.
	        if (assetId > 0)
	        	pushAssetInfo(assetId);
	        
	        // The listener fires after each push and each pop, including back navigation; the
	        // direct call below covers the first draw, when no change has happened yet.
	        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
	            public void onBackStackChanged() {
	            	updateBreadCrumbHeader();
	            }
	        });
	        
	        updateBreadCrumbHeader();
	        
		} catch (Exception e) {
			// A setup failure is logged and shown in a dialog rather than closing the activity, so
			// the screen may be only partly set up.
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}
	
	/**
	 * Builds the path from the assets label, the asset title and a suffix chosen by the top
	 * back-stack entry's name. Example: with entries history_list then history_info and
	 * mHistoryTitle "WO-7", the text is assets > code > maintenance history > WO-7; with only
	 * history_list it ends at maintenance history. Unknown names add nothing.
	 */
	private void updateBreadCrumbHeader() {
		
		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.assets));
		
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        builder.append(" > ").append(mAssetTitle);
		
        if (backStackCount > 0) {
        	FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1);
	        if (backStackEntry != null) {
		        if (backStackEntry.getName().equalsIgnoreCase("history_list")) {
		        	builder.append(" > ").append(getResources().getString(R.string.maint_history));
		        } 
		        else if (backStackEntry.getName().equalsIgnoreCase("history_info")) {
		        	builder.append(" > ").append(getResources().getString(R.string.maint_history)).append(" > ").append(mHistoryTitle);
		        }
		        else if (backStackEntry.getName().equalsIgnoreCase("attachment_list")) {
		        	builder.append(" > ").append(getResources().getString(R.string.attachments));
		        }
		        else if (backStackEntry.getName().equalsIgnoreCase("asset_attribute")) {
		        	builder.append(" > ").append(getResources().getString(R.string.attributes));
		        }
	        }
        }
        
        mBreadCrumb.setText(builder.toString());
	}
	
	/**
	 * Uses replace without addToBackStack, so the asset view is the base layer: the back stack is
	 * empty while it shows, and the breadcrumb has no suffix.
	 */
	public void pushAssetInfo(long assetId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mAssetInfoFragment = AssetInfoFragment.getInstance(assetId);
		ft.replace(R.id.fragment_holder, mAssetInfoFragment, "asset_info");
		ft.commit();
	}
	
	/**
	 * pushAssetInfo gives this view no back-stack entry, so it is the remove transaction that
	 * takes it off screen.
	 */
	public void popAssetInfo() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		getSupportFragmentManager().popBackStack("asset_info", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ft.remove(mAssetInfoFragment);
		ft.commit();
		mAssetInfoFragment = null;
	}	

	public void pushHistoryList(long assetId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mHistoryListFragment = HistoryListFragment.getInstance(assetId);
		ft.replace(R.id.fragment_holder, mHistoryListFragment, "history_list");
		// The entry name equals the tag; updateBreadCrumbHeader and popHistoryList both look it up
		// by this name.
		ft.addToBackStack("history_list");
		ft.commit();
	}

	public void popHistoryList() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The inclusive flag pops the named entry and every entry above it; the pop is queued
		// before the remove transaction is committed, and the field is cleared last.
		getSupportFragmentManager().popBackStack("history_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ft.remove(mHistoryListFragment);
		ft.commit();
		mHistoryListFragment = null;
	}

	public void pushHistoryInfo(long historyId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mHistoryInfoFragment = HistoryInfoFragment.getInstance(historyId, Global.EntityType.Asset);
		ft.replace(R.id.fragment_holder, mHistoryInfoFragment , "history_info");
		ft.addToBackStack("history_info");
		ft.commit();
	}

	public void popHistoryInfo() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		getSupportFragmentManager().popBackStack("history_info", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ft.remove(mHistoryInfoFragment);
		ft.commit();
		mHistoryInfoFragment = null;		
	}

	public void pushAttachmentList(long assetId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mAttachmentListFragment = AttachmentListFragment.getInstance(assetId);
		ft.replace(R.id.fragment_holder, mAttachmentListFragment, "attachment_list");
		ft.addToBackStack("attachment_list");
		ft.commit();
	}

	public void popAttachmentList() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		getSupportFragmentManager().popBackStack("attachment_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ft.remove(mAttachmentListFragment);
		ft.commit();
		mAttachmentListFragment = null;
	}

	/**
	 * Pushed like the other views; the breadcrumb maps asset_attribute to the attributes label.
	 */
	public void showAssetAttribute(long assetId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mAssetAttributeFragment = AssetAttributeFragment.getInstance(assetId);
		ft.replace(R.id.fragment_holder, mAssetAttributeFragment, "asset_attribute");
		ft.addToBackStack("asset_attribute");
		ft.commit();
	}
	
	/**
	 * Stores the title only; the breadcrumb picks it up on the next back-stack change.
	 */
	public void setAssetTitle(String title) {
		mAssetTitle = title;
	}
	
	public void setHistoryTitle(String title) {
		mHistoryTitle = title;
	}

}
