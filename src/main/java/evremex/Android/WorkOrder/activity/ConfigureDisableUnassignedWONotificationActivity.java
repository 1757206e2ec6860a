/*
 * Edits one stored flag, "DisableUnassignedWONotification" in SecurePreferences, through a single
 * toggle. onCreate reads the flag into the toggle, defaulting to false. Saving from the options
 * menu or the older title bar button writes the toggle state back and closes the screen. Backing
 * out closes without writing, so unsaved toggles are discarded. The Firebase receiver is
 * registered on the local broadcast manager only between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class ConfigureDisableUnassignedWONotificationActivity extends Activity{

    public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.ConfigureAlertActivity";

    /**
     * A checked state means the notification is disabled, so it maps directly to the stored
     * boolean with no inversion.
     */
    private CompoundButton mNotificationDisabled;

    //Instance of the broadcast receiver
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_disable_unassigned_wonotification);

        try {
            // API 11 and above use the platform title and menu. Older versions show the custom
            // title bar, whose button saves the setting.
            if (Build.VERSION.SDK_INT >= 11) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(R.string.disable_unassigned_wo_notification);
            }
            else {
                WorkOrderTitleBarWidget titleBar = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                titleBar.setTitle(getResources().getString(R.string.disable_unassigned_wo_notification));
                titleBar.showButton();
                titleBar.setButtonOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        saveAlertSettings();
                    }

                });
            }

            mNotificationDisabled = (CompoundButton) findViewById(R.id.enabled);

            SecurePreferences prefs = new SecurePreferences(this);
            // Missing the key yields false, so notifications stay enabled until the user saves a
            // checked toggle.
            mNotificationDisabled.setChecked(prefs.getBoolean("DisableUnassignedWONotification", false));
        }
        catch(Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts only reach this screen while it is
        // started.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Closing without calling saveAlertSettings drops any change to the toggle.
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.config_menu, menu);

        //Can't delete the disable unassigned WO notification setting
        menu.removeItem(R.id.delete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Only Save acts, and every item returns true after the switch.
            case R.id.save:
                saveAlertSettings();
                break;
            default:
                break;
        }

        return true;
    }

    private void saveAlertSettings() {
        try {
            SecurePreferences prefs = new SecurePreferences(this);
            SecurePreferences.Editor edit = prefs.edit();

            //Save the disabled unassigned wo notification settings.
            edit.putBoolean("DisableUnassignedWONotification", mNotificationDisabled.isChecked());

            // The edit is committed before finish so the new value is stored before the screen
            // closes. If an exception is thrown, the screen stays open and shows the error.
            edit.commit();

            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (Exception ex) {
            Log.e(LOG_TAG, this.getResources().getString(R.string.error), ex);
            Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

}
