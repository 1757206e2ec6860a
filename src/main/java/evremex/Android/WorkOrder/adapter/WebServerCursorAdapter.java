/*
 * Binds a cursor of web server configuration rows to list items. Each item shows an alias, a
 * "server/share" detail line, a check mark for the selected server and a details button. The
 * selected id is kept in the adapter: setSelectedWebServerId redraws the rows so only the matching
 * one shows the check mark, and getSelectedWebServerIndex scans the cursor for that id. A click on
 * a row's details button passes that row's database id to the listener set through
 * setOnConfigDetailButtonClick.
 */
package evremex.Android.WorkOrder.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.ConfigurationActivity;
import evremex.Android.WorkOrder.data.configuration.WebServer;

public class WebServerCursorAdapter extends CursorAdapter {
	/**
     * Log tag to display on messages.
     */
    public static final String LOG_TAG = "evremex.Android.WorkOrder.adapter.DatabaseCursorAdapter";
	
    private final LayoutInflater mInflater;
    private Context context;
    /**
     * 0 means no server is selected; getSelectedWebServerIndex treats any id below 1 as no
     * selection.
     */
    private long mSelectedWebServerId;
    /**
     * May be null; the click handler checks for null before calling it.
     */
    private ConfigurationActivity.OnConfigDetailButtonClick mOnConfigDetailButtonClick;
	
	public WebServerCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
        this.context = context;
        this.mSelectedWebServerId = 0;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public WebServerCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);
        this.context = context;
        this.mSelectedWebServerId = 0;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectedWebServerId(long id){
		mSelectedWebServerId = id;
		notifyDataSetChanged();
	}
	
	public long getSelectedWebServerId(){
		return mSelectedWebServerId;
	}
	
	/**
	 * Finds the web server position by looking for the web server ID in the cursor.<br>
	 * Call getSelectedWebServerId() to get a valid web server ID and set it in prefs.
	 * @return Position if web server ID was found, -1 if not found.
	 */
	public int getSelectedWebServerIndex(){
		// Returns -1 without moving the cursor when nothing is selected or the cursor has no rows.
		if (mSelectedWebServerId < 1 || getCursor() == null || getCursor().getCount() == 0)
			return -1;
		
		Cursor cursor = getCursor();
		// This moves the adapter's own cursor, which afterwards sits on the matching row or past
		// the last one. The first column is compared as the id; for example, ids 4, 7, 9 with
		// selection 7 return position 1.
		cursor.moveToFirst();
		
		do{
			if (mSelectedWebServerId == cursor.getLong(0))
				return cursor.getPosition();
		}while(cursor.moveToNext());
		
		return -1;
	}
	
	public void setOnConfigDetailButtonClick(ConfigurationActivity.OnConfigDetailButtonClick eventListener) {
    	mOnConfigDetailButtonClick = eventListener;
    }
		
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try{
			
			// A new holder is filled on every bind and never stored as a tag, so each bind repeats
			// the view lookups.
			ViewHolder holder = new ViewHolder();
			
			holder.mSelectedCheckMark = (ImageView)view.findViewById(R.id.ivSelectedCheckMark);
			holder.mAlias = (TextView)view.findViewById(R.id.tvAlias);
	        holder.mDetails = (TextView)view.findViewById(R.id.tvDetails);
	        holder.mViewEditDetails = (ImageView)view.findViewById(R.id.ivViewEditDetails);
	        
	        final WebServer s = new WebServer(cursor);
	        // Copied into a final local so the click listener below captures this row's id, rather
	        // than reading the cursor later after it has moved.
	        final long dbId = s.getId();
			
	        if (mSelectedWebServerId == s.getId())
	        	holder.mSelectedCheckMark.setVisibility(View.VISIBLE);
	        else
	        	holder.mSelectedCheckMark.setVisibility(View.INVISIBLE);
	        
	        holder.mViewEditDetails.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnConfigDetailButtonClick != null)
							mOnConfigDetailButtonClick.onButtonClicked(dbId);
				}
			});
	        
	        String details = s.getServer() + "/" + s.getWebShare();
	        
	        holder.mAlias.setText(s.getAlias());
	        holder.mDetails.setText(details);		
	        
        }catch (Exception e){
			Log.e(LOG_TAG,  String.valueOf(e.getMessage()));
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates the layout; all data is filled in bindView, which the cursor adapter calls
		// after newView and again when a view is reused.
		View v = mInflater.inflate(R.layout.config_list_item, parent, false);
	
		return v;
	}
	
    private class ViewHolder {
		TextView  mAlias;
		TextView  mDetails;
		ImageView mSelectedCheckMark;
		ImageView mViewEditDetails;
    }
}
