/*
 * Lets the user choose where the app keeps its data, using a spinner filled from R.array.storage
 * and preset to the text saved under "Storage" in SecurePreferences. Saving can be triggered from
 * the options menu or, before Honeycomb, from the custom title bar button, and both paths run
 * saveDataStorageConfiguration. That method rejects an empty choice, and it accepts "SD Card" only
 * while external storage is mounted. It then commits the choice and closes the screen with a
 * slide-out animation. Between onStart and onStop a broadcast receiver is registered with
 * LocalBroadcastManager.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class DataStorageActivity extends Activity {
	public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.DataStorageActivity";
	/**
	 * Built with this activity as its context; the same instance must be passed to both
	 * registerReceiver in onStart and unregisterReceiver in onStop.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	private Spinner mStorage;
	private ArrayAdapter<CharSequence> mStorageAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.data_storage);
		
		try
		{
			// On Honeycomb and later the platform title is used and the custom bar is hidden, so
			// its save button is never shown and saving goes through the options menu only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				findViewById(R.id.woTitleBar).setVisibility(View.GONE);
				setTitle(R.string.data_storage);
			} else {
				// Title Bar
				WorkOrderTitleBarWidget tbWidget = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
				tbWidget.setTitle(getResources().getString(R.string.data_storage));
				tbWidget.showButton();
				tbWidget.setButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveDataStorageConfiguration();
					}
				});
			}
			
			mStorage = (Spinner) findViewById(R.id.spinStorage);

			mStorageAdapter = ArrayAdapter.createFromResource(this, R.array.storage,
	                android.R.layout.simple_spinner_item);

			mStorageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mStorage.setAdapter(mStorageAdapter);
			
			SecurePreferences preferences = new SecurePreferences(this);
			// An empty default means nothing has been saved yet, and the spinner keeps its initial
			// first entry.
			String storedStorage =  preferences.getString("Storage", "");
			if(!storedStorage.equals("")){
				// getPosition matches the stored text against the array entries by equality, so a
				// saved value must be spelled exactly as in R.array.storage to be found.
				int selection = mStorageAdapter.getPosition(storedStorage);
				mStorage.setSelection(selection);
			}
			
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Error", ex);
			// Any setup failure is logged and shown as a dialog with the exception message; the
			// activity stays open.
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	
	@Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with onStart, so the receiver only gets broadcasts while the
        // activity is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }
	
	@Override
	public void onBackPressed() 
	{
		finish();
		// Called after finish so the exit uses the slide-out-bottom animation; the save path
		// repeats the same pair.
		overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the MenuInflater from the current context
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu from XML file
		inflater.inflate(R.menu.config_menu, menu);
		
		// Data storage has nothing to delete
		menu.removeItem(R.id.delete);
		// Return to show the menu
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// Only save is acted on, but every item is reported as handled because the method returns
		// true.
		if(itemId == R.id.save){
			saveDataStorageConfiguration();
		} 
		
		return true;
	}
	
	private void saveDataStorageConfiguration() {
		try
		{
			// The trimmed text is compared below with the literals "SD Card" and "Phone Memory",
			// which must match entries of R.array.storage.
			String storage = mStorage.getSelectedItem().toString().trim();
			
			if(storage.equals(""))
			{
				Common.getSimpleAlertDialog(this, getResources().getString(R.string.config_incomplete_hdr), getResources().getString(R.string.config_incomplete)).show();
				return;
			}
			
			// Only the "SD Card" entry needs a check; a state such as MEDIA_MOUNTED_READ_ONLY is
			// not equal to MEDIA_MOUNTED, so a read-only card is rejected too.
			if(storage.equals("SD Card")){
				boolean ok = false;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) 
				{
					// Found external mounted storage
					ok = true;
				}
				
				if(!ok)
				{
					// The spinner is moved to "Phone Memory" before throwing, so the user sees the
					// fallback; nothing is written, and the previously saved value stays in place.
					int selection = mStorageAdapter.getPosition("Phone Memory");
					mStorage.setSelection(selection);
					
					// The throw goes to the catch below, which shows this message in an error
					// dialog and leaves the screen open.
					throw new Exception(getResources().getString(R.string.config_ext_storage_error));
				}
			}
			
			SecurePreferences.Editor editorPrefs = new SecurePreferences(DataStorageActivity.this).edit();
			editorPrefs.putString("Storage", storage);
			// The choice is committed before finish, so later screens read the new value.
			editorPrefs.commit();
			
			finish();
			overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
		}
		catch(Exception ex)
		{
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
}
