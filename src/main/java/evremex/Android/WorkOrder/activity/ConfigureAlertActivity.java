/*
 * Lets the user turn the scheduled work-order alert on or off and pick a lead time of 15, 30, 45
 * or 60 minutes. onCreate fills the spinner with locale-formatted numbers and preselects the
 * stored "AlarmEnabled" and "AlarmMinutesBefore" values, and the toggle enables or disables the
 * spinner. saveAlertSettings, reached from the title bar button on old API levels or the save menu
 * item, stores the choices and finishes. Turning the alert off also removes the minutes and
 * cancels saved alarms and notifications. A local broadcast receiver is registered in onStart and
 * unregistered in onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.NumberFormat;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.alarm.AlarmUtility;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ConfigureAlertActivity extends Activity {
	
	/**
	 * A single integer formatter both builds the spinner labels and parses the selected label
	 * back, so the two always agree; for example, 60 is formatted to "60" and parsed back to 60.
	 */
	private NumberFormat mFormat;
	private Spinner mMinutesBefore;
	private ArrayAdapter<CharSequence> mNumAdapter;

	private CompoundButton mAlertEnabled;
	
	public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ConfigureAlertActivity";
	
        private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver =
			new WorkOrderFirebaseMessagingBroadcastReceiver(ConfigureAlertActivity.this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_alert);
		
		try {
			
			//Set the title bar title
	        if(Build.VERSION.SDK_INT >= 11) {
	        	findViewById(R.id.woTitleBar).setVisibility(View.GONE);
	        	this.setTitle(R.string.scheduled_wo_alert);
	        } else {
	        	WorkOrderTitleBarWidget titleBar = ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar));
		        titleBar.setTitle(this.getResources().getString(R.string.scheduled_wo_alert));

		        titleBar.showButton();
		        titleBar.setButtonOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						saveAlertSettings();
					}
				});        	
	        }
	            
            mAlertEnabled = (CompoundButton)findViewById(R.id.enabled);
            // This callback runs only on a checked-state change, which at the earliest comes from
            // setChecked below, after the spinner is assigned. Unchecking also resets the spinner
            // to position 0, the 15-minute entry.
            mAlertEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
					
					mMinutesBefore.setEnabled(isChecked);
					mMinutesBefore.setFocusable(isChecked);
					
					if(!isChecked) mMinutesBefore.setSelection(0);
			         
				}
            });

            //Initialize minutes before spinner
			mMinutesBefore = (Spinner) findViewById(R.id.spinMinutesBefore);
			
			mFormat = NumberFormat.getIntegerInstance();
							
			mNumAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);

			mNumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mNumAdapter.add(mFormat.format(15));
			mNumAdapter.add(mFormat.format(30));
			mNumAdapter.add(mFormat.format(45));
			mNumAdapter.add(mFormat.format(60));
			mMinutesBefore.setAdapter(mNumAdapter);
			
			//Set the selected value of minutes before based on the preferences	
			SecurePreferences prefs = new SecurePreferences(this);
			
			mAlertEnabled.setChecked(prefs.getBoolean("AlarmEnabled", false));
			// Looks up the stored lead time by its formatted text; with no stored value, 15
			// selects position 0.
			mMinutesBefore.setSelection(mNumAdapter.getPosition(mFormat.format(prefs.getInt("AlarmMinutesBefore", 15))));
			
			// setChecked(false) on an already-unchecked toggle fires no change callback, so the
			// spinner has to be disabled explicitly here.
			if(!mAlertEnabled.isChecked()) {
				
				mMinutesBefore.setEnabled(false);
				mMinutesBefore.setFocusable(false);
				
			}
			
		} catch (Exception e) {
		
			Log.e(LOG_TAG,getResources().getString(R.string.error),e);
			AlertDialog alertDialog = Common.getSimpleAlertDialog(
        			ConfigureAlertActivity.this,
        			getResources().getString(R.string.error),
        			e.getMessage());
        	alertDialog.show();
			
		}

	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// LocaBroadcastReceiver
		LocalBroadcastManager.getInstance(this).
        		registerReceiver(mBroadcastReceiver,
                		new IntentFilter("current_activity_intent_filter"));
	}
	
        @Override
	protected void onStop() {
		
		// LocaBroadcastReceiver
		LocalBroadcastManager.getInstance(this).
        		unregisterReceiver(mBroadcastReceiver);
		
              super.onStop();
	
          }
	
	@Override
	public void onBackPressed() {
		
		finish();
		overridePendingTransition(R.anim.no_slide,R.anim.slide_out_bottom);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.config_menu, menu);
		
		// Reuses the shared configuration menu but drops its delete item, leaving save as the only
		// action.
		menu.removeItem(R.id.delete);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		
			case R.id.save:
				saveAlertSettings();
				break;
		
			case R.id.delete:
				//Do nothing, this menu item should not show up as we remove it
			}
			
		return true;
		
	}
	
	private void saveAlertSettings() {
		try {
			//Save the number of minutes before to preferences storage 
			SecurePreferences prefs = new SecurePreferences(ConfigureAlertActivity.this);
			SecurePreferences.Editor editor = prefs.edit();
			
			boolean alertOn = mAlertEnabled.isChecked();
			
			//Update the alarm minutes before or cancel the alarms
			if(alertOn) {
			
				// Converts the selected label back to minutes, for example "45" to 45.
				editor.putInt("AlarmMinutesBefore", mFormat.parse((String) mMinutesBefore.getSelectedItem()).intValue());
			
			} else {
				
				// Disabling drops the lead time, cancels the saved alarms and clears every
				// notification this app has showing.
				editor.remove("AlarmMinutesBefore");
				
				AlarmUtility.cancelAllSavedAlarms(ConfigureAlertActivity.this);
        		
        		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        		
                	//Cancel all active notifications
        		notificationManager.cancelAll();
		
			}
			
			// The enabled flag is written in both branches, and all changes go out in one commit.
			editor.putBoolean("AlarmEnabled", alertOn);
			editor.commit();

			//Close and return to Configuration Activity 
			this.finish();
			// This is reached only after a successful commit. An exception, such as one from
			// parsing the label, shows an error dialog and leaves the screen open.
			overridePendingTransition(R.anim.no_slide,R.anim.slide_out_bottom);
		
			
		} catch (Exception e) {
			
			Log.e(LOG_TAG,getResources().getString(R.string.error),e);
			AlertDialog alertDialog = Common.getSimpleAlertDialog(
        			ConfigureAlertActivity.this,
        			getResources().getString(R.string.error),
        			e.getMessage());
        	alertDialog.show();
		
		}
		
	}
	
}
