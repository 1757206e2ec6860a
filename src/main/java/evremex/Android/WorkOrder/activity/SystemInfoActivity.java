/*
 * Shows how much storage the work-order picture, voice and attachment folders use, and offers two
 * actions on the sync log rows held by the content provider: export them to a text file, or delete
 * them. onCreate sums the folder sizes through the recursive getFolderSize and wires the two
 * buttons to ExportLogs and ClearLogs. ExportLogs needs the write-external-storage permission;
 * when it is denied on Android M or later, it requests it, and onRequestPermissionsResult calls
 * ExportLogs again once it is granted. The broadcast receiver is registered only between onStart
 * and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.SyncLog;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;

public class SystemInfoActivity extends BaseActivity
{
    private TextView mWOTotal;
    private TextView mAssetTotal;
    private TextView mTotalSize;
    private LinearLayout mExportErrorLogs;
    private LinearLayout mClearErrorLogs;
    public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.SystemInfoActivity";
    /**
     * Request code passed to requestPermissions in ExportLogs and matched in
     * onRequestPermissionsResult to decide whether to retry the export.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST = 1;
    /**
     * Registered in onStart and unregistered in onStop, so it only gets local broadcasts while the
     * activity is visible.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.sys_info);

            // On API 11 and above the custom title bar is hidden and the platform title is used;
            // older devices set the title on the widget instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            {
                findViewById(R.id.woTitleBar).setVisibility(View.GONE);
                setTitle(R.string.sys_info);
            }
            else
                ((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(getResources().getString(R.string.sys_info));

            mWOTotal = (TextView) findViewById(R.id.tvWOSize);
            mAssetTotal = (TextView) findViewById(R.id.tvAssetSize);
            mTotalSize = (TextView) findViewById(R.id.tvTotalSize);
            mExportErrorLogs = (LinearLayout) findViewById(R.id.llExportErrorLogs);
            mClearErrorLogs = (LinearLayout) findViewById(R.id.llClearErrorLogs);

            // Work-order size is pictures plus voice, and the total adds attachments: with 2 MB of
            // pictures, 1 MB of voice and 5 MB of attachments, the screen shows 3 MB, 5 MB and 8
            // MB.
            long woSize = 0;

            woSize += getFolderSize(new File(Global.PictureFolderPath()));
            woSize += getFolderSize(new File(Global.VoiceFolderPath()));

            long assetSize = getFolderSize(new File(Global.AttachmentFolderPath()));

            // Formatter.formatFileSize turns the raw byte counts into locale-formatted units such
            // as KB or MB.
            mWOTotal.setText(Formatter.formatFileSize(this, woSize));
            mAssetTotal.setText(Formatter.formatFileSize(this, assetSize));
            mTotalSize.setText(Formatter.formatFileSize(this, woSize+assetSize));

            mExportErrorLogs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExportLogs();
                }
            });

            mClearErrorLogs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClearLogs();
                }
            });
        }
        catch(Exception e)
        {
            // Any failure during setup, including folder scanning, is shown as an error dialog
            // instead of crashing, and the buttons may then be left without listeners.
            Common.getSimpleAlertDialog(SystemInfoActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop()
    {
        // Unregistered before super.onStop to pair with the registration made after super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }
    //region Folder Size

    // Recursively sums the sizes of all files below the given folder
    private long getFolderSize(File folder)
    {
        // A null or missing folder contributes 0 bytes rather than failing.
        long length = 0;
        if(folder!=null&&folder.exists()) {
            // listFiles returns null when the path is not a readable directory, so the null check
            // keeps an unreadable folder at 0.
            File[] files = folder.listFiles();
            if(files!=null) {
                // Files add their length and subdirectories recurse, so a folder holding a
                // 100-byte file and a subfolder with a 50-byte file totals 150; entries that are
                // neither are ignored.
                for (File file : files) {
                    if (file.isFile())
                        length += file.length();
                    else if (file.isDirectory())
                        length += getFolderSize(file);
                }
            }
        }

        return length;
    }
    //endregion Folder Size

    private void ExportLogs()
    {
        try
        {
            // The export is written only when write permission is already granted; otherwise the
            // denied branch below requests it.
            int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                String state = Environment.getExternalStorageState();
                File maintenanceStorageDir, folder;
                // When external storage is mounted, the app-specific external directory is used on
                // KitKat and later, and the storage root on older versions; otherwise the internal
                // files directory is used.
                if (Environment.MEDIA_MOUNTED.equals(state))
                {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        maintenanceStorageDir = new File(getExternalFilesDirs(null)[0], "Maintenance");
                    else
                        maintenanceStorageDir = new File(Environment.getExternalStorageDirectory(), "Maintenance");
                } else
                    maintenanceStorageDir = getBaseContext().getFilesDir();

                // If the base directory cannot be created, the export stops with only a debug log
                // and no dialog.
                if (!maintenanceStorageDir.exists())
                    if (!maintenanceStorageDir.mkdirs())
                    {
                        Log.d("App", "failed to create directory");
                        return;
                    }

                folder = new File(maintenanceStorageDir, "Logs");

                // The mkdir result is not checked; if Logs is missing, the FileWriter below throws
                // and the outer catch reports it.
                if (!folder.exists())
                    folder.mkdir();

                // Reads every sync log row in ascending _id order; the empty selection string
                // applies no filter.
                Cursor syncLogCursor = getBaseContext().getContentResolver().query(MaintenanceUris.CONTENT_SYNCLOG_URL, SyncLog.Projection, "", null, "_id asc");
                SyncLog syncLog;
                StringBuilder syncLogs;
                syncLogs = new StringBuilder();

                // With no rows, the user is told there are no error logs, and no file is created.
                if (syncLogCursor == null || syncLogCursor.getCount() == 0)
                {
                    if (syncLogCursor != null)
                        syncLogCursor.close();
                    Common.getSimpleAlertDialog(this, getResources().getString(R.string.success), getString(R.string.no_error_logs)).show();
                    return;
                }

                if (syncLogCursor != null && syncLogCursor.getCount() > 0)
                    if (syncLogCursor.moveToFirst())
                        do {
                            // Each row becomes a block framed by dashed lines, holding type and
                            // date, result, and the URL and stack trace only when they are
                            // non-empty, followed by a blank line.
                            syncLog = new SyncLog(syncLogCursor);
                            StringBuilder sb = new StringBuilder();
                            sb.append("--------------------\n");
                            sb.append(syncLog.getLogType()+" - "+syncLog.getLogDate());
                            sb.append("\nResult - "+syncLog.getSyncResult());

                            if(syncLog.getURL()!=null&& !syncLog.getURL().equals(""))
                                sb.append("\nURL - "+syncLog.getURL());

                            if(syncLog.getStackTrace()!=null&& !syncLog.getStackTrace().equals(""))
                                sb.append("\nStack Trace:\n"+syncLog.getStackTrace());

                            sb.append("\n--------------------\n\n");

                            syncLogs.append(sb.toString());
                        } while (syncLogCursor.moveToNext());
                syncLogCursor.close();

                // The file name is the current time in whole seconds plus a suffix, so two exports
                // in the same second target the same file, and FileWriter overwrites it.
                String fileName = Long.valueOf(System.currentTimeMillis()/1000).toString() + "_error_log.txt";
                File destFile = new File(folder, fileName);

                FileWriter writer = new FileWriter(destFile);
                // The finally block closes the writer even if append or flush throws.
                try {
                    writer.append(syncLogs.toString());
                    writer.flush();
                } finally {
                    writer.close();
                }

                // The success dialog shows the canonical path so the user can locate the file.
                Common.getSimpleAlertDialog(this, getResources().getString(R.string.success), getString(R.string.logs_exported_to, destFile.getCanonicalPath())).show();

            } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                // Below Android M a denied permission cannot be requested at runtime, so nothing
                // happens.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, STORAGE_PERMISSIONS_REQUEST);
                }
            }

        }
        catch(Exception e)
        {
            // Export failures are prefixed with "Failed to Export" to tell them apart from other
            // errors.
            Common.getSimpleAlertDialog(SystemInfoActivity.this, getResources().getString(R.string.error), "Failed to Export - "+e.getMessage()).show();
        }
    }

    /**
     * Asks for confirmation first; only the positive button queries and deletes the logs, and the
     * negative button just closes the dialog.
     */
    private void ClearLogs()
    {
        AlertDialog box = new AlertDialog.Builder(this).create();
        box.setTitle(getResources().getString(android.R.string.dialog_alert_title));
        box.setMessage(getString(R.string.confirm_delete_logs));

        box.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    // Uses the same query as the export, so exactly the rows an export would write
                    // are deleted.
                    Cursor syncLogCursor = getBaseContext().getContentResolver().query(MaintenanceUris.CONTENT_SYNCLOG_URL, SyncLog.Projection, "", null, "_id asc");

                    if (syncLogCursor == null || syncLogCursor.getCount() == 0) {
                        if (syncLogCursor != null)
                            syncLogCursor.close();
                        Common.getSimpleAlertDialog(SystemInfoActivity.this, getResources().getString(R.string.success), getString(R.string.no_error_logs)).show();
                        return;
                    }

                    if (syncLogCursor != null && syncLogCursor.getCount() > 0)
                        if (syncLogCursor.moveToFirst())
                            do {
                                SyncLog syncLog = new SyncLog(syncLogCursor);

                                // Rows are deleted one at a time through SyncLog.delete as the
                                // cursor advances.
                                syncLog.delete(getBaseContext());
                            } while (syncLogCursor.moveToNext());
                    syncLogCursor.close();

                    Common.getSimpleAlertDialog(SystemInfoActivity.this, getResources().getString(R.string.success), getString(R.string.logs_deleted)).show();
                }
                catch(Exception e)
                {
                    Common.getSimpleAlertDialog(SystemInfoActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                }
            }
        });

        box.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){}});

        box.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The grant result array is empty when the request was cancelled; only an explicit
            // grant retries the export, and a refusal leaves the screen unchanged.
            case STORAGE_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, export the logs now
                    ExportLogs();
                }
                return;
            }
        }
    }
}
