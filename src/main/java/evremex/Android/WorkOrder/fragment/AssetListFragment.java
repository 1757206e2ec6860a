/*
 * Lists the assets for a property and unit, with a search box that filters the adapter as the user
 * types. The data comes from the nested AssetLoader, an AsyncTaskLoader that follows a LoadType to
 * pull, refresh, fetch maintenance history or delete all assets through WOAssetList. The first
 * load starts in onActivityCreated when the arguments hold a property. Later loads come from
 * updateAssetList or the menu, and each restarts loader LOADER_ID with the last property, unit and
 * type. An optional OnLoadingListener hears when each load starts and whether it returned any
 * assets.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.EntityLookupActivity;
import evremex.Android.WorkOrder.adapter.AssetAdapter;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.WOAssetList;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;

public class AssetListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<ArrayList<Asset>> {

	/**
	 * Set in onViewCreated; the loader callbacks null-check it before toggling visibility.
	 */
	private ListView mListView;
	private View mView;
	private AssetAdapter mAdapter;
	private LinearLayout mAssetListLoading;
	/**
	 * The last requested property, unit and LoadType name, which the menu actions reuse for their
	 * next load.
	 */
	private String mProp, mUnit, mType;
	private Common.OnLoadingListener mLoadListener;

	public static final String TAG = "asset_list";
	public static final String LOG_TAG = "AssetListFragment";

	/**
	 * The same id is used for every load, so restartLoader replaces any running or finished loader
	 * instead of adding a second one.
	 */
	public static final int LOADER_ID = 4;

	/**
	 * These keys serve both the fragment arguments and the loader argument bundle, so both are
	 * read the same way.
	 */
	private static final String ASSET_LIST_PROP = "PropertyCode";
	private static final String ASSET_LIST_UNIT = "UnitCode";
	private static final String ASSET_LIST_TYPE = "Type";

	public void setLoadListener(Common.OnLoadingListener mLoadListener) {
		this.mLoadListener = mLoadListener;
	}

	/**
	 * With empty arguments mProp stays null, so nothing loads until updateAssetList is called.
	 */
	public static AssetListFragment newInstance() {
		AssetListFragment frag = new AssetListFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * LoadType should be a LoadType constant name; onCreateLoader treats any other value as Pull.
	 */
	public static AssetListFragment newInstance(String prop, String unit,
			String LoadType) {
		AssetListFragment frag = new AssetListFragment();
		Bundle args = new Bundle();
		args.putString(ASSET_LIST_PROP, prop);
		args.putString(ASSET_LIST_UNIT, unit);
		args.putString(ASSET_LIST_TYPE, LoadType);
		frag.setArguments(args);
		return frag;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mAdapter = new AssetAdapter(getActivity());
			setListAdapter(mAdapter);

			mAssetListLoading = (LinearLayout) getView().findViewById(
					R.id.llEntityListLoading);

			EditText assetFilter = (EditText) getView().findViewById(
					R.id.entity_searchbar);
			assetFilter.setText("");
			assetFilter.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence sequence, int start,
						int before, int count) {
					// Every keystroke re-filters the adapter; the completion callback does
					// nothing.
					mAdapter.getFilter().filter(sequence,
							new Filter.FilterListener() {

								@Override
								public void onFilterComplete(int count) {
								}
							});

				}

				@Override
				public void beforeTextChanged(CharSequence sequence,
						int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable sequence) {
				}
			});
			Bundle b = getArguments();
			if (b != null) {
				mProp = b.getString(ASSET_LIST_PROP);
				mUnit = b.getString(ASSET_LIST_UNIT);
				mType = b.getString(ASSET_LIST_TYPE);
			}
			// A load starts only when a property is known; unit and type may be null. A null type
			// makes valueOf throw in onCreateLoader, so the load falls back to Pull.
			if (mProp != null) {
				Bundle pullArgs = new Bundle();
				pullArgs.putString(ASSET_LIST_PROP, mProp);
				pullArgs.putString(ASSET_LIST_UNIT, mUnit);
				pullArgs.putString(ASSET_LIST_TYPE, mType);
				getLoaderManager().restartLoader(LOADER_ID,
						pullArgs, this);
			}

		} catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error), ex.toString())
					.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.entity_list, null);
		return mView;
	}

	/**
	 * Does nothing before onActivityCreated has created the adapter. Otherwise it replaces the
	 * listener and stored criteria, then restarts the loader.
	 */
	public void updateAssetList(String prop, String unit, AssetLoader.LoadType loadType,
			Common.OnLoadingListener listener) {
        if(mAdapter != null){
		    mLoadListener = listener;
		    mProp = prop;
		    mUnit = unit;
		    mType = loadType.name();
		    Bundle pullArgs = new Bundle();
		    pullArgs.putString(ASSET_LIST_PROP, prop);
		    pullArgs.putString(ASSET_LIST_UNIT, unit);
		    pullArgs.putString(ASSET_LIST_TYPE, loadType.name());
		    getLoaderManager().restartLoader(LOADER_ID, pullArgs, this);
        }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The row's adapter id is passed on as the asset id for the detail screen, and the
			// asset code becomes the title.
			Asset asset = (Asset) mAdapter.getItem(position);
			((EntityLookupActivity) getActivity()).setAssetTitle(asset
					.getCode());
			((EntityLookupActivity) getActivity()).pushAssetInfo(id);
		} catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error), ex.toString())
					.show();
		}

	}

	@Override
	public Loader<ArrayList<Asset>> onCreateLoader(int id, Bundle args) {
		// Swaps the list for the loading panel. mAssetListLoading is assigned in onActivityCreated
		// before the first restartLoader, so it is set here.
		if (mListView != null) {
			mListView.setVisibility(View.GONE);
		}
		mAssetListLoading.setVisibility(View.VISIBLE);
		String prop = args.getString(ASSET_LIST_PROP);
		String unit = args.getString(ASSET_LIST_UNIT);
		String type = args.getString(ASSET_LIST_TYPE);
		AssetLoader.LoadType loadType;
		try {
			// valueOf throws on a null or unknown name; either case falls back to Pull.
			loadType = AssetLoader.LoadType.valueOf(type);
		} catch (Exception e) {
			loadType = AssetLoader.LoadType.Pull;
		}
		if (mLoadListener != null) {
			mLoadListener.onLoadStart();
		}
		return new AssetLoader(getActivity(), loadType, prop, unit);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Asset>> loader,
			ArrayList<Asset> assets) {
		if (mListView != null) {
			mListView.setVisibility(View.VISIBLE);
		}
		mAssetListLoading.setVisibility(View.GONE);
		// The result may be null after a failed load, and the adapter receives it as is.
		mAdapter.setAssetList(assets);
		if (mLoadListener != null) {
			mLoadListener
					.onLoadFinish((assets != null && assets.size() > 0) ? true
							: false);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListView = getListView();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Asset>> loader) {
		// Dropping the list keeps the adapter from holding data from a discarded loader.
		mAdapter.setAssetList(null);
	}

	/**
	 * Anything that needs to be put on the menu, gets put on the menu here
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		try {
			menu.clear();
			getActivity().getMenuInflater().inflate(R.menu.asset_menu, menu);
			// The history and refresh actions are removed when the list is empty or has no
			// adapter; clear_assets stays available.
			if (getListAdapter() == null || getListAdapter().getCount() == 0) {
				menu.removeItem(R.id.get_maint_history);
				menu.removeItem(R.id.refresh);
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error), ex.toString())
					.show();
		}
	}

	/**
	 * Performs actions for the menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Each action reloads with the stored property and unit, changing only the LoadType.
			switch (item.getItemId()) {
			case R.id.get_maint_history:
				this.updateAssetList(mProp, mUnit,
						AssetLoader.LoadType.GetMaintenanceHistory,
						mLoadListener);
				return true;
			case R.id.refresh:
				this.updateAssetList(mProp, mUnit,
						AssetLoader.LoadType.Refresh, mLoadListener);
				return true;
			case R.id.clear_assets:
				this.updateAssetList(mProp, mUnit,
						AssetLoader.LoadType.ClearAll, mLoadListener);
				return true;
			default:
				return false;
			}
		} catch (Resources.NotFoundException ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error), ex.toString())
					.show();
		}
		return true;
	}

    /**
     * Runs the chosen WOAssetList operation off the main thread, caches the result and shows
     * errors as toasts.
     */
    public static class AssetLoader extends AsyncTaskLoader<ArrayList<Asset>> {

        public enum LoadType {
            Pull,
            Refresh,
            GetMaintenanceHistory,
            ClearAll
        }

        private LoadType mType;
        private String mProperty;
        private String mUnit;
        /**
         * Set after every loadInBackground, even a failed one. Together with mAssetList it decides
         * whether onStartLoading reuses the cache.
         */
        private boolean attemptedLoad;
        private ArrayList<Asset> mAssetList;
        /**
         * Created in the constructor, so it is bound to the looper of the thread that builds the
         * loader in onCreateLoader. Toasts posted from the background thread therefore run there.
         */
        private Handler mHandler = new Handler();

        public AssetLoader(Context context, LoadType type, String property, String unit) {
            super(context);
            mType = type;
            mProperty = property;
            mUnit = unit;
            mAssetList = null;
        }

        @Override
        public ArrayList<Asset> loadInBackground() {
            try {
                // Each LoadType maps to one WOAssetList call, and its result replaces the cached
                // list.
                switch (mType) {
                    case Pull:
                        mAssetList = WOAssetList.getAssetList(getContext(), mProperty, mUnit);
                        break;
                    case Refresh:
                        mAssetList = WOAssetList.refreshAssetList(getContext(), mProperty, mUnit);
                        break;
                    case GetMaintenanceHistory:
                        mAssetList = WOAssetList.getAssetListWithHistory(getContext(), mProperty, mUnit);
                        break;
                    case ClearAll:
                        mAssetList = WOAssetList.deleteAll(getContext());
                        break;
                }

                // WOAssetList reports errors through static fields. A non-Ok code shows its
                // message, but the returned list is still delivered.
                if(WOAssetList.ErrorCode != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
                    postMessage(WOAssetList.ErrorMessage);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
                postMessage(e.getMessage());
            }
            attemptedLoad = true;
            return mAssetList;
        }

        @Override
        protected void onStartLoading() {
            // Only a non-null cached list is redelivered; a null result causes a fresh load on
            // every start.
            if (mAssetList != null && attemptedLoad) {
                deliverResult(mAssetList);
            } else {
                forceLoad();
            }
        }

        /**
         * Toast.makeText must run on a looper thread, so the message is posted through mHandler
         * rather than shown directly from loadInBackground.
         */
        private void postMessage(final String message){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
