/*
 * Lists maintenance history entries for either one asset or a property/unit pair, with a search
 * box that filters the adapter as the user types. onActivityCreated builds the adapter, wires up
 * the search box, reads the arguments and starts a load. updateHistoryList restarts the loader,
 * passing a LoadType. onCreateLoader shows the loading panel and builds a HistoryLoader. Asset
 * loads read local or refreshed history; unit loads call a web service. onLoadFinished hands the
 * list to the adapter and tells the optional listener whether any rows came back. Tapping an entry
 * asks the host activity to show details, and the refresh menu item reloads with LoadType.Refresh.
 */
package evremex.Android.WorkOrder.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.AssetActivity;
import evremex.Android.WorkOrder.activity.EntityLookupActivity;
import evremex.Android.WorkOrder.adapter.HistoryAdapter;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.MaintenanceHistory;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.MaintenanceHistoryWS;

public class HistoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<MaintenanceHistory>> {
	public static final String LOG_TAG = "HistoryListFragment";
	public static final String TAG = "history_list";
	/**
	 * restartLoader with this id replaces any earlier loader of the same id, so a new load
	 * supersedes the previous one.
	 */
	public static final int LOADER_ID = 5;
	private HistoryAdapter mAdapter;
	private LinearLayout mHistoryListLoading;
	private Asset mAsset;
	private Global.EntityType mType = Global.EntityType.Asset;
	/**
	 * For Unit loads, both values must be non-empty before onActivityCreated starts a load on its
	 * own.
	 */
	private String mProperty, mUnit;
	/**
	 * onLoadStart fires only for Unit loads, in onCreateLoader; onLoadFinish fires after every
	 * finished load.
	 */
	private Common.OnLoadingListener mLoadListener;

	public void setLoadListener(Common.OnLoadingListener loadListener) {
		this.mLoadListener = loadListener;
	}

	public void setSearchCriteria(String property, String unit) {
	}
	
	public static HistoryListFragment getInstance(long assetId) {
		HistoryListFragment newFrag = new HistoryListFragment();
		
		Bundle args = new Bundle();
		args.putLong("assetid", assetId);
		args.putString("type", Global.EntityType.Asset.toString());
		newFrag.setArguments(args);
		
		return newFrag;
	}
	
	/**
	 * Carries no asset id or unit keys. For Unit, no load starts until updateHistoryList is
	 * called. For Asset, getLong falls back to 0.
	 */
	public static HistoryListFragment getInstance(Global.EntityType type) {
		HistoryListFragment newFrag = new HistoryListFragment();
		Bundle args = new Bundle();
		args.putString("type", type.toString());
		newFrag.setArguments(args);
		
		return newFrag;		
	}
	
	public static HistoryListFragment getInstance(String property, String unit, Global.EntityType type) {
		HistoryListFragment newFrag = new HistoryListFragment();
		Bundle args = new Bundle();
		args.putString("property", property);
		args.putString("unit", unit);
		args.putString("type", type.toString());
		newFrag.setArguments(args);
		
		return newFrag;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.entity_list, null);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// Without this call, onPrepareOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// Must be set before any load, since updateHistoryList does nothing while mAdapter is
			// null.
			mAdapter = new HistoryAdapter(getActivity());
			setListAdapter(mAdapter);
			
			mHistoryListLoading = (LinearLayout) getView().findViewById(R.id.llEntityListLoading);
			
			EditText searchBar = (EditText) getView().findViewById(R.id.entity_searchbar);
			// The text is cleared before the watcher is attached, so clearing it does not trigger
			// a filter pass.
			searchBar.setText("");
			searchBar.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each keystroke filters by the full current text; the completion callback
					// ignores the result count.
					mAdapter.getFilter().filter(s, new Filter.FilterListener()
					{
						@Override
						public void onFilterComplete(int arg0) {
							
						}
					});
				}
				
			});
		 
			Bundle args = getArguments();
			mType = Global.EntityType.valueOf(args.getString("type"));
			
			if (mType == Global.EntityType.Asset) {
				long assetId = args.getLong("assetid");
				mAsset = Asset.getAsset(getActivity(), assetId);
				
				// Asset lists load immediately from the stored source (Pull); the refresh menu
				// item later switches to Refresh.
				this.updateHistoryList(HistoryLoader.LoadType.Pull);			
			}
			else if (mType == Global.EntityType.Unit) {
				mProperty = args.getString("property");
				mUnit = args.getString("unit");
				if (!Common.isEmpty(mProperty) && !Common.isEmpty(mUnit)) {
					updateHistoryList(HistoryLoader.LoadType.Pull);
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
		
	}
	
	/**
	 * Replaces any listener set earlier, so only the latest caller hears about this and later
	 * loads.
	 */
	public void updateHistoryList(HistoryLoader.LoadType type, Common.OnLoadingListener listener) {
		mLoadListener = listener;
		this.updateHistoryList(type);
	}
	
	public void updateHistoryList(HistoryLoader.LoadType type) {
		// Calls made before onActivityCreated are ignored, because the adapter does not exist yet.
		if (mAdapter != null) {
			Bundle args = new Bundle();
			args.putString("type", type.name());
			// The LoadType travels by name and is decoded in onCreateLoader.
			getLoaderManager().restartLoader(LOADER_ID, args, this);			
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		try {
			MaintenanceHistory assetHist = (MaintenanceHistory) mAdapter.getItem(position);
			
			FragmentActivity act = getActivity();
			if (act instanceof EntityLookupActivity) {
				((EntityLookupActivity)act).setHistoryTitle(assetHist.getLocalizedTypeName(getActivity()));
			}
			else if (act instanceof AssetActivity) {
				((AssetActivity)act).setHistoryTitle(assetHist.getLocalizedTypeName(getActivity()));
			}
			
			// Assets pass the list row id, which HistoryInfoFragment uses to reload the record;
			// units pass the adapter's record itself.
			if (mType == Global.EntityType.Asset) {
				if (act instanceof EntityLookupActivity) {
					((EntityLookupActivity)act).pushHistoryInfo(id);
				}
				else if (act instanceof AssetActivity) {
					((AssetActivity)act).pushHistoryInfo(id);
				}				
			}
			else if (mType == Global.EntityType.Unit) {
				((EntityLookupActivity)act).pushHistoryInfo((MaintenanceHistory) mAdapter.getItem(position));
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}		
	}
	
	@Override
	public Loader<ArrayList<MaintenanceHistory>> onCreateLoader(int arg0,
			Bundle args) {
		// The list is hidden and the loading panel shown until onLoadFinished reverses both.
		getListView().setVisibility(View.GONE);
		mHistoryListLoading.setVisibility(View.VISIBLE);
		
		String typeStr = args.getString("type");
		HistoryLoader.LoadType type;
		try {
			// A missing or unrecognised name falls back to Pull.
			type = HistoryLoader.LoadType.valueOf(typeStr);
		}
		catch (Exception e) {
			type = HistoryLoader.LoadType.Pull;
		}

		// Unit loaders query by property and unit; every other type loads for mAsset.
		if (mType == Global.EntityType.Unit) {
			if (mLoadListener != null) {
				mLoadListener.onLoadStart();
			}
			
			return new HistoryLoader(getActivity(), type, mProperty, mUnit);		
		}
		else {
			return new HistoryLoader(getActivity(), type, mAsset);
		}
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<MaintenanceHistory>> arg0,
			ArrayList<MaintenanceHistory> historyList) {

		getListView().setVisibility(View.VISIBLE);
		mHistoryListLoading.setVisibility(View.GONE);

		// historyList can be null when the loader obtained nothing.
		mAdapter.setHistoryList(historyList);
		
		if (mLoadListener != null) {
			// Passes true only when at least one entry arrived; null and empty lists both report
			// false.
			mLoadListener.onLoadFinish((historyList == null || historyList.size() <= 0) ? false : true);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<MaintenanceHistory>> arg0) {
		// Drops the list so the adapter holds no data from the discarded loader.
		mAdapter.setHistoryList(null);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		try {
			// Clearing first means each menu preparation shows exactly the history_list items.
			menu.clear();
			MenuInflater mInflater = getActivity().getMenuInflater();
			mInflater.inflate(R.menu.history_list, menu);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		
		try {
			// Only the refresh item is consumed and triggers a Refresh load; other items return
			// false so others can handle them.
			if (item.getItemId() == R.id.refresh) {
				bRet = true;
				this.updateHistoryList(HistoryLoader.LoadType.Refresh);
			}
		}
		catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
		
		return bRet;
	}

	/**
	 * Loads history off the main thread and caches the result in mHistoryList, so a later start
	 * can redeliver it without reloading.
	 */
	public static class HistoryLoader extends AsyncTaskLoader<ArrayList<MaintenanceHistory>> {
		private ArrayList<MaintenanceHistory> mHistoryList;
		private Asset mAssetParam;
		private LoadType mType;
		/**
		 * Bound to the constructing thread's looper. onCreateLoader runs on the main thread, so
		 * toasts posted from loadInBackground appear there.
		 */
		private Handler mHandler = new Handler();
		private String mProperty = "", mUnit = "";
		private Global.EntityType mEntityType = Global.EntityType.Asset;
		
		public HistoryLoader(Context context, LoadType loadType, String property, String unit) {
			super(context);
			
			this.mType = loadType;
			this.mProperty = property;
			this.mUnit = unit;
			this.mEntityType = Global.EntityType.Unit;
			this.mHistoryList = null;
		}
		
		public HistoryLoader(Context context, LoadType loadType, Asset assetParam) {
			super(context);
			
			this.mType = loadType;
			this.mAssetParam = assetParam;
			this.mEntityType = Global.EntityType.Asset;
			this.mHistoryList = null;
		}
		
		@Override
		public ArrayList<MaintenanceHistory> loadInBackground() {
			try {
				if (mEntityType == Global.EntityType.Unit) {
					MaintenanceHistoryWS ws = new MaintenanceHistoryWS(this.getContext(), mProperty, mUnit);
					// On a non-Ok code, the server's error message is toasted and mHistoryList
					// keeps its previous value, null for a fresh loader.
					if (ws.SendWebServiceRequest().getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
						mHistoryList = ws.getMaintenanceList();
					}
					else {
						postMessage(ws.getErrorMessage());
					}
				}
				else {
					// Asset loads choose the source by LoadType. Unit loads above ignore LoadType
					// and always call the web service.
					switch (mType) {
					case Pull:
						mHistoryList = WOAssetList.getMaintenanceHistoryForAsset(this.getContext(), mAssetParam);
						break;
						
					case Refresh:
						mHistoryList = WOAssetList.refreshMaintenanceHistoryForAsset(this.getContext(), mAssetParam);
						break;
					}
					
					// Errors are read from static WOAssetList fields after the call. A toast can
					// therefore appear even when a list was returned.
					if (WOAssetList.ErrorCode != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
						postMessage(WOAssetList.ErrorMessage);
					}
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, this.getContext().getResources().getString(R.string.error), e);
				// Any exception becomes a toast; whatever mHistoryList already held is still
				// returned.
				postMessage(e.getMessage());
			}
			
			this.attemptedLoad = true;
			
			return mHistoryList;
		}
		
		private boolean attemptedLoad;
		
		@Override
		protected void onStartLoading() {
			// Only a non-null cached result from an attempted load is reused. A null result means
			// the next start forces another background load.
			if (mHistoryList != null && this.attemptedLoad) {
				this.deliverResult(mHistoryList);
			}
			else {
				forceLoad();
			}
		}
		
		/**
		 * Posting through mHandler keeps the Toast off the background thread.
		 */
		private void postMessage(final String message) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		/**
		 * Pull reads getMaintenanceHistoryForAsset, Refresh calls
		 * refreshMaintenanceHistoryForAsset; both apply only to asset loaders.
		 */
		public enum LoadType {
			Pull,
			Refresh
		}
	}
}
