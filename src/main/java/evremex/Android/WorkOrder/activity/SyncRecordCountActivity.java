/*
 * Edits a positive whole-number record count stored under "Records" in SecurePreferences. onCreate
 * shows the stored value when it is above zero. Saving comes from the options menu or, below
 * Honeycomb, from the title-bar button, and both use saveSyncRecordCountConfiguration. That method
 * rejects empty, non-numeric and non-positive input, commits the value, and closes with a
 * slide-out animation.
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
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class SyncRecordCountActivity extends Activity {

    // Variables
    public static final String LOG_TAG = "SyncRecordCountActivity";
    private EditText mSyncRecordCount;
    /**
     * Registered with LocalBroadcastManager only between onStart and onStop.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_record_count);

        try {
            // Sync Record Count Title Bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                this.setTitle(R.string.sync_record_count);
            } else {
                // Set the Configuration Title Bar - BEGIN
                WorkOrderTitleBarWidget wot = (WorkOrderTitleBarWidget) findViewById(R.id.woTitleBar);
                wot.setTitle(getResources().getString(R.string.sync_record_count));
                wot.showButton();
                wot.setButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveSyncRecordCountConfiguration();
                    }
                });
                // Set the Configuration Title Bar - END
            }
            mSyncRecordCount = (EditText) findViewById(R.id.etSyncRecordCount);
            SecurePreferences spr = new SecurePreferences(this);
            // Zero is returned when nothing is stored, so an unset count leaves the field empty
            // rather than showing 0.
            final int iRecCount = spr.getInt("Records", 0);
            if (iRecCount > 0)
                mSyncRecordCount.setText(String.valueOf(iRecCount));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error", ex);
            Common.getSimpleAlertDialog(SyncRecordCountActivity.this,
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Closes with the same slide-out animation as a save, without storing anything.
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.config_menu, menu);
        // Only save is offered; the delete item of the shared menu is removed.
        menu.removeItem(R.id.delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save)
            saveSyncRecordCountConfiguration();

        return true;
    }

    private void saveSyncRecordCountConfiguration() {
        try {
            String strSyncRecordCount = mSyncRecordCount.getText().toString().trim();

            // An empty field shows the incomplete-configuration message and keeps the screen open.
            if (Common.isEmpty(strSyncRecordCount)) {
                Common.getSimpleAlertDialog(SyncRecordCountActivity.this,
                        getString(R.string.error), getString(R.string.config_incomplete))
                        .show();
                return;
            }
            // Text that is not a whole number, or one above the int range such as "99999999999",
            // throws here; the catch shows the message.
            int iSyncRecordCount = Integer.parseInt(strSyncRecordCount);
            // Zero and negative counts are rejected, since the stored value must stay above zero.
            if (iSyncRecordCount <= 0) {
                Common.getSimpleAlertDialog(SyncRecordCountActivity.this,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.sync_count_error)).show();
                return;
            }
            SecurePreferences.Editor spe = (new SecurePreferences(this)).edit();
            spe.putInt("Records", iSyncRecordCount);
            // The value is committed before the screen closes, so the next read in onCreate sees
            // it.
            spe.commit();
            finish();
            overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(SyncRecordCountActivity.this,
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }
}
