/*
 * Represents one named info entry with a type and a string value, attached either to an asset or
 * to a history record. It is read from a cursor or a Parcel, and written through the content
 * provider like the other data classes. getLocalizedName turns known stored English labels into
 * localized resource strings. Before building its insert, getBatch looks up an existing entry with
 * the same name under the same owner, so mId is set before postToBatch is called.
 */
package evremex.Android.WorkOrder.data.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.BaseColumns;

import java.util.ArrayList;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.BaseDataClass;
import evremex.Android.WorkOrder.db.SQLiteUtils;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.utility.Common;

public class Info extends BaseDataClass implements Parcelable {

	/**
	 * Column order matches both the cursor constructor's indexes and the parcel field order: id,
	 * asset id, history id, name, type, value.
	 */
	public static final String[] Projection = new String[] { "info._id", "info.asset_id", "info.history_id", "info.name",
			"info.type", "info.value" };

	private long mAssetId;
	private long mHistoryId;
	private String mName;
	private int mType;
	private String mValue;

	/**
	 * Rebuilds instances through the private Parcel constructor, so values come back in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<Info> CREATOR
			= new Parcelable.Creator<Info>() {
		public Info createFromParcel(Parcel in) {
			return new Info(in);
		}

		public Info[] newArray(int size) {
			return new Info[size];
		}
	};

	public Info() {
		super();
	}

	/**
	 * Reads by position in Projection order. Unlike Attachment's cursor constructor, it does not
	 * check that the cursor is on a row first.
	 */
	public Info(Cursor cursor) {
		mId = cursor.getLong(0);
		mAssetId = cursor.getLong(1);
		mHistoryId = cursor.getLong(2);
		mName = cursor.getString(3);
		mType = cursor.getInt(4);
		mValue = cursor.getString(5);
	}

	public long getAssetId() {
		return mAssetId;
	}

	public void setAssetId(long assetId) {
		mAssetId = assetId;
	}

	public void setHistoryId(long historyId) {
		mHistoryId = historyId;
	}

	public long getHistoryId() {
		return mHistoryId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Compares the stored label without regard to case, so "serial #" and "Serial #" both give the
	 * serial number string. Names Common.isEmpty reports as empty, and any label not listed, give
	 * an empty string rather than the raw name.
	 */
	public String getLocalizedName(Context context) {
		if (Common.isEmpty(mName)) {
			return "";
		} else if ("Date Purchased".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_date_purchased);
		} else if ("Make".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_make);
		} else if ("Model".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_model);
		} else if ("Serial #".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_serial_num);
		} else if ("Tracking ID".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_tracking_id);
		} else if ("Completed Date".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_completed);
		} else if ("Inspected Date".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_inspected_date);
		} else if ("Inspector".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_inspector);
		} else if ("Inspection Type".equalsIgnoreCase(mName)) {
			return context.getString(R.string.asset_inspection_type);
		} else if ("Status".equalsIgnoreCase(mName)) {
			// Status, Priority and Category reuse the sort-by labels rather than asset-specific
			// strings.
			return context.getString(R.string.sort_by_status);
		} else if ("Priority".equalsIgnoreCase(mName)) {
			return context.getString(R.string.sort_by_priority);
		} else if ("Category".equalsIgnoreCase(mName)) {
			return context.getString(R.string.sort_by_category);
		} else if ("Subcategory".equalsIgnoreCase(mName)) {
			return context.getString(R.string.sub_category_label);
		} else if ("Tech Notes".equalsIgnoreCase(mName)) {
			return context.getString(R.string.tech_notes_label);
		} else if ("Access Notes".equalsIgnoreCase(mName)) {
			return context.getString(R.string.access_notes_label);
		} else if ("Problem Desc".equalsIgnoreCase(mName)) {
			return context.getString(R.string.problem_desc_short);
		} else if ("Scheduled Date".equalsIgnoreCase(mName)) {
			return context.getString(R.string.scheduled_date);
		} else if ("Notes".equalsIgnoreCase(mName)) {
			return context.getResources().getString(R.string.NotesLabel);
		} else {
			return "";
		}
	}

	public void setName(String name) {
		mName = name;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String mValue) {
		this.mValue = mValue;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		ContentResolver resolver = context
				.getContentResolver();
		return resolver.delete(MaintenanceUris.CONTENT_INFO_URI, BaseColumns._ID + " = " + getId(), null) > 0;
	}

	@Override
	public void write(Context context) throws Exception {
		try {
			SQLiteUtils.resetBatchPointer();
			mOpsList = getBatch(context, null);
			ContentProviderResult[] results = context.getContentResolver()
					.applyBatch("evremex.Android.WorkOrder.provider", mOpsList);
			// Only an unsaved object (id 0) adopts the id from the first result's uri.
			if (mId == 0 && results[0] != null && results[0].uri != null) {
				mId = ContentUris.parseId(results[0].uri);
			}
		} catch (OperationApplicationException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues constraint) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		// Only runs while mId is 0, and the asset is tried before the history. For example,
		// writing "Make" for asset 5 first looks up an existing "Make" row under asset 5 and takes
		// its id.
		if(mId == 0 && mAssetId > 0) {
			mId = SQLiteUtils.getInfoIdByAsset(context, mName, mAssetId);
		} else if(mId == 0 && mHistoryId > 0) {
			mId = SQLiteUtils.getInfoIdByHistory(context, mName, mHistoryId);
		}
		
		ContentValues values = new ContentValues();
		values.put("name", mName);
		values.put("type", mType);
		values.put("value", mValue);
		// The asset id wins: when both ids are positive, only asset_id is written. The caller's
		// constraint is used only when neither id is positive.
		if(mAssetId > 0) {
			values.put("asset_id", mAssetId);
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_INFO_URI, values, null));
		} else if(mHistoryId > 0) {
			values.put("history_id", mHistoryId);
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_INFO_URI, values, null));			
		}
		else {
			mOpsList.add(postToBatch(MaintenanceUris.CONTENT_INFO_URI, values, constraint));
		}
		return mOpsList;
	}
	
	/* Parcelable interface */
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the private Parcel constructor exactly, because values are read back by
		// position and not by key.
		dest.writeLong(mId);
		dest.writeLong(mAssetId);
		dest.writeLong(mHistoryId);
		dest.writeString(mName);
		dest.writeInt(mType);
		dest.writeString(mValue);
	}
	
	private Info(Parcel in) {
		mId = in.readLong();
		mAssetId = in.readLong();
		mHistoryId = in.readLong();
		mName = in.readString();
		mType = in.readInt();
		mValue = in.readString();
	}
}
