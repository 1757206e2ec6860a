/*
 * Shows the descriptive attributes of one asset as a vertical list of label/value rows. A caller
 * creates the fragment with an asset id, and onActivityCreated reads that id back and loads the
 * asset. It then copies the asset's sixteen label/value pairs into an ordered map, and
 * bindAssetAttributes inflates one row per pair into the table layout. The inflater saved in
 * onCreateView is used again during binding, so that callback must run first.
 */
package evremex.Android.WorkOrder.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Iterator;
import java.util.LinkedHashMap;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.utility.Common;

public class AssetAttributeFragment extends Fragment {

	/**
	 * One label/value pair taken from the asset; the label becomes the left text and the value the
	 * right text of a row.
	 */
	private class AssetAttribute {
		public String sAttribute, sValue;
		
		public AssetAttribute(String sAttribute, String sValue) {
			this.sAttribute = sAttribute;
			this.sValue = sValue;
		}
 	}
	
	public final static String TAG = "asset_attribute";
	public static final String LOG_TAG = "AssetAttributeFragment";
	/**
	 * A LinkedHashMap keeps insertion order, so rows appear in the order keys "1" to "16" were
	 * put, not in hash order.
	 */
	private LinkedHashMap<String,AssetAttribute> assetAttributes;
	/**
	 * Captured in onCreateView and reused by bindAssetAttributes; it is null until the view has
	 * been created.
	 */
	private LayoutInflater mInflater;
	private Asset mAsset;

	public AssetAttributeFragment() {}
	
	/**
	 * The id is stored under "assetid", the same key onActivityCreated reads, so the fragment can
	 * be recreated from its arguments.
	 */
	public static AssetAttributeFragment getInstance(long assetID){
		AssetAttributeFragment f = new AssetAttributeFragment();
		Bundle args = new Bundle();
		args.putLong("assetid", assetID);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.asset_attribute, container, false);
		return v;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	try {
    		// Bundle.getLong returns 0 when the key is absent, so a fragment built without
    		// getInstance looks up asset 0.
    		long assetID = getArguments().getLong("assetid");
    		mAsset = Asset.getAsset(getActivity(), assetID);
    		// A new map is built on each call, so the rows always reflect the asset as loaded
    		// here.
    		assetAttributes = new LinkedHashMap<String,AssetAttribute>();
	    	assetAttributes.put("1", new AssetAttribute(mAsset.getAssetInfoLabel1(), mAsset.getAssetInfo1()));
	    	assetAttributes.put("2", new AssetAttribute(mAsset.getAssetInfoLabel2(), mAsset.getAssetInfo2()));
	    	assetAttributes.put("3", new AssetAttribute(mAsset.getAssetInfoLabel3(), mAsset.getAssetInfo3()));
	    	assetAttributes.put("4", new AssetAttribute(mAsset.getAssetInfoLabel4(), mAsset.getAssetInfo4()));
	    	assetAttributes.put("5", new AssetAttribute(mAsset.getAssetInfoLabel5(), mAsset.getAssetInfo5()));
	    	assetAttributes.put("6", new AssetAttribute(mAsset.getAssetInfoLabel6(), mAsset.getAssetInfo6()));
	    	assetAttributes.put("7", new AssetAttribute(mAsset.getAssetInfoLabel7(), mAsset.getAssetInfo7()));
	    	assetAttributes.put("8", new AssetAttribute(mAsset.getAssetInfoLabel8(), mAsset.getAssetInfo8()));
	    	assetAttributes.put("9", new AssetAttribute(mAsset.getAssetInfoLabel9(), mAsset.getAssetInfo9()));
	    	assetAttributes.put("10", new AssetAttribute(mAsset.getAssetInfoLabel10(), mAsset.getAssetInfo10()));
	    	assetAttributes.put("11", new AssetAttribute(mAsset.getAssetInfoLabel11(), mAsset.getAssetInfo11()));
	    	assetAttributes.put("12", new AssetAttribute(mAsset.getAssetInfoLabel12(), mAsset.getAssetInfo12()));
	    	assetAttributes.put("13", new AssetAttribute(mAsset.getAssetInfoLabel13(), mAsset.getAssetInfo13()));
	    	assetAttributes.put("14", new AssetAttribute(mAsset.getAssetInfoLabel14(), mAsset.getAssetInfo14()));
	    	assetAttributes.put("15", new AssetAttribute(mAsset.getAssetInfoLabel15(), mAsset.getAssetInfo15()));
	    	assetAttributes.put("16", new AssetAttribute(mAsset.getAssetInfoLabel16(), mAsset.getAssetInfo16()));
	    	
	    	// Binding needs getView(), which exists by now because onCreateView has already run.
	    	bindAssetAttributes();
    	} catch (Exception ex) {
    		Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
    		Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
    	}
	}
	
	/**
	 * Takes the data in the assetAttributes variable and binds the information
	 * to the table layout
	 */
	private void bindAssetAttributes() {
		LinearLayout llAttributeTable = (LinearLayout) this.getView().findViewById(R.id.table_asset_attributes);
		Iterator<String> iter = assetAttributes.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			AssetAttribute attr = assetAttributes.get(key);
			// The row is inflated without a parent and then attached to the table with addView.
			LinearLayout llAttributePair = (LinearLayout)mInflater.inflate(R.layout.asset_attribute_pair, null);
			((TextView)llAttributePair.findViewById(R.id.assetInfoLabel)).setText(attr.sAttribute + ":");
			((TextView)llAttributePair.findViewById(R.id.assetInfo)).setText(attr.sValue);
			// Rows are appended and never cleared, so each binding adds a further sixteen rows to
			// whatever the table already holds.
			llAttributeTable.addView(llAttributePair);
		}
		
	}
	
	
}
