/*
 * Shows a work order signature: the user can draw and save one when the intent marks it editable,
 * and otherwise a stored one is displayed. onCreate reads the extras, builds the PNG file name
 * from the signer name, wires the buttons and drawing view, and fixes the orientation. It then
 * starts SignatureTask, which runs hasSignature off the UI thread and either loads the file or
 * shows an error dialog. Drawing a path sets mEnableSave and enables both the save button and the
 * save menu item, and doClear resets them. doSaveOption empties the NotSynced folder, writes the
 * image and a WOSignature.xml beside it, then closes the activity; every folder path is keyed by
 * the inherited mWOCode.
 */
package evremex.Android.WorkOrder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.SignatureView;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderSignatureDLWS;

public class SignatureActivity extends BaseActivity {
    /**
     * Result code that exit() passes to setResult; 0 is the same value as
     * Activity.RESULT_CANCELED.
     */
    private static final int EXIT_APP = 0;
    private static final String TAG = "SignatureActivity";
    /**
     * True once a path has been drawn since the last clear; onPrepareOptionsMenu reads it to
     * enable or dim the save item.
     */
    private boolean mEnableSave;
    /**
     * Built once in onCreate and used for checking, downloading, loading and saving, so all four
     * agree on one name.
     */
    private String mSignatureFileName;
    /**
     * Tracks whether _receiver is currently registered with the context, so onPause unregisters it
     * at most once per onResume.
     */
    private boolean mIsRegistered;
    private SignatureView mSignatureView;
    private FrameLayout mUpdateGridPB;
    private Button saveBtn;
    private Button clearBtn;
    private String signerName;
    /**
     * Chooses between the "Synced" and "NotSynced" signature folders when checking and loading.
     */
    private boolean isSynced;
    /**
     * When true, the buttons and the menu are shown and hasSignature skips its file checks.
     */
    private boolean isEditable;
    private String sigId;
    private static final String signatureFileExtension = ".png";
    /**
     * Listens on the local broadcast manager only between onStart and onStop.
     */
    private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.signature);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                findViewById(R.id.llTitleBar).setVisibility(View.GONE);
            }

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                isEditable = extras.getBoolean("isEditable");
                isSynced = extras.getBoolean("isSynced");
                signerName = extras.getString("SignerName");
                sigId = extras.getString("SigID");
            }

            // Trimmed signer name split on single spaces and joined with underscores, e.g. " Ann
            // Lee " gives "Ann_Lee_signature.png"; two adjacent spaces leave an empty piece, so
            // "Ann  Lee" gives "Ann__Lee_signature.png".
            String[] sigName = signerName.trim().split(" ");
            mSignatureFileName = sigName[0];

            for (int i = 1; i < sigName.length; i++)
                mSignatureFileName += "_" + sigName[i];

            mSignatureFileName += "_signature" + signatureFileExtension;

            saveBtn = (Button) findViewById(R.id.saveBtn);
            // Save starts disabled; only the pathDrawn callback turns it on, so an empty canvas
            // cannot be saved from the button.
            saveBtn.setEnabled(false);
            saveBtn.setClickable(false);
            saveBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    doSaveOption();
                }
            });

            clearBtn = (Button) findViewById(R.id.clearBtn);
            clearBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    doClear();
                }
            });

            // Only the editable case sets the buttons visible; otherwise they keep the visibility
            // the layout gives them.
            if (isEditable) {
                saveBtn.setVisibility(View.VISIBLE);
                clearBtn.setVisibility(View.VISIBLE);
            }

            mUpdateGridPB = (FrameLayout) findViewById(R.id.pbGridUpdate);
            // swallow touches while the progress overlay is shown
            mUpdateGridPB.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            mSignatureView = (SignatureView) findViewById(R.id.viewSignature);
            // Fires when the user draws, turning on save in both places: the button directly, and
            // the menu item through invalidateMenu and onPrepareOptionsMenu.
            mSignatureView.setOnPathDrawnListener(new SignatureView.OnPathDrawn() {
                public void pathDrawn() {
                    mEnableSave = true;
                    saveBtn.setEnabled(true);
                    saveBtn.setClickable(true);
                    invalidateMenu();
                }
            });

            Display display = getWindowManager().getDefaultDisplay();
            double width;
            double height;
            // Display.getSize exists only from API 13, so older devices use the deprecated
            // getWidth and getHeight.
            if (android.os.Build.VERSION.SDK_INT < 13) {
                width = display.getWidth();
                height = display.getHeight();
            } else {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            }

            // A screen more than 1.2 times taller than wide is forced to landscape. For 1080x1920,
            // 1920 > 1296, so it goes landscape. For 1200x1300, 1300 is not above 1440, so the
            // current orientation decides and landscape stays landscape while anything else
            // becomes portrait.
            if (height > width * 1.2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Started only after every view is looked up, because onPreExecute and onPostExecute
            // use mUpdateGridPB and mSignatureView.
            new SignatureTask().execute();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(getApplicationContext(),
                    getResources().getString(R.string.error), e.getMessage())
                    .show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is active only while the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    private void invalidateMenu() {
        invalidateOptionsMenu();
    }

    /**
     * The task result is interpreted as follows: null means the file is ready to load, and
     * "Invalid Login" or "Invalid Certificate" (case-insensitive) open the matching dialogs. Any
     * other non-empty text is shown as an error, and an empty string means no local signature
     * exists, reported with the noSignature text.
     */
    private class SignatureTask extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            // The overlay blocks touches until onPostExecute hides it.
            mUpdateGridPB.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String error = hasSignature();
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            mUpdateGridPB.setVisibility(View.GONE);
            if (error == null) {
                mSignatureView.setVisibility(View.VISIBLE);
                // In editable mode hasSignature returns null, so this also attempts a load from
                // the folder that isSynced selects.
                mSignatureView.loadSignature(Global.SignatureFolderPath(mWOCode, isSynced ?
                        "Synced" : "NotSynced")
                        + File.separator + mSignatureFileName);
            } else if (error.equalsIgnoreCase("Invalid Login")) {
                Common.getInvalidLoginAlertDialog(SignatureActivity.this).show();
            } else if (error.equalsIgnoreCase("Invalid Certificate")) {
                Common.getInvalidCertificateAlertDialog(SignatureActivity.this, new Common.OnInvalidCertificateAcceptance() {
                    @Override
                    public void accepted() {
                        // A new instance is needed because an AsyncTask can be executed only once.
                        new SignatureTask().execute();
                    }
                }).show();
            } else if (!error.equals("")) {
                // Hidden so an error leaves no empty drawing area usable.
                mSignatureView.setVisibility(View.INVISIBLE);
                Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(
                        R.string.error), error).show();
            } else {
                mSignatureView.setVisibility(View.INVISIBLE);
                Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(
                        R.string.error), getResources().getString(R.string.noSignature)).show();
            }
        }
    }

    public void onResume() {
        super.onResume();
        try {
            Log.d(TAG, "Activity state: onResume()");

            IntentFilter filter = new IntentFilter();
            filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
            // Registered on the context (not the local manager) at each resume and removed in
            // onPause, so the dialog appears only while the activity is in the foreground.
            registerReceiver(_receiver, filter);
            mIsRegistered = true;
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(getApplicationContext(),
                    getResources().getString(R.string.error), e.getMessage())
                    .show();
        }
    }

    private BroadcastReceiver _receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = intent.getAction();
                if (action.equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION")) {
                    // getBoolean returns false when the key is absent, so only an explicit true
                    // shows the dialog.
                    Boolean invalidLogin = extras.getBoolean("IsInvalidLogin");
                    if (invalidLogin) {
                        Common.getInvalidLoginAlertDialog(SignatureActivity.this).show();
                    }
                }
            }
        }

    };

    protected void onPause() {
        try {
            Log.d(TAG, "Activity state: onPause()");
            // unregister progress update receiver if registered
            if (mIsRegistered) {
                // The flag check avoids unregistering a receiver that was never registered, which
                // throws IllegalArgumentException.
                unregisterReceiver(_receiver);
                mIsRegistered = false;
            }
            super.onPause();
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(getApplicationContext(),
                    getResources().getString(R.string.error), e.getMessage());
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            Log.d(TAG, "Creating menuset");
            // The menu is inflated only when editable; otherwise findItem in onPrepareOptionsMenu
            // returns null and nothing is changed.
            if (isEditable) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.signature_menu, menu);
            }
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(
                    R.string.error), e.getMessage()).show();
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            Log.d(TAG, "preparing menuset");
            MenuItem item = menu.findItem(R.id.save);
            if (item != null) {
                // An enabled icon is drawn fully opaque (255); a disabled one is dimmed to 130 of
                // 255, roughly half.
                if (mEnableSave) {
                    item.setEnabled(true);
                    item.getIcon().setAlpha(255);
                } else {
                    item.setEnabled(false);
                    item.getIcon().setAlpha(130);
                }
            }
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(
                    R.string.error), e.getMessage()).show();
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            Log.d(TAG, "Processing selected menu item");
            switch (item.getItemId()) {
                case R.id.clear:
                    doClear();
                    break;
                case R.id.save:
                    doSaveOption();
                    // doSaveOption has already called finish; this only resets the view and the
                    // save state.
                    doClear();
                    break;
            }
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(
                    R.string.error), e.getMessage()).show();
        }

        return true;
    }

    /**
     * Empties the NotSynced folder first, so after saving it holds only the new image and
     * WOSignature.xml.
     */
    private void doSaveOption() {
        File dir;

        dir = new File(Global.SignatureFolderPath(mWOCode, "NotSynced"));
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        mSignatureView.saveSignature(mSignatureFileName, mWOCode);
        FileOutputStream os = null;
        try {
            WorkOrderSignature woSignature = new WorkOrderSignature();
            woSignature.setSignerName(signerName);
            woSignature.setWOId(mWOCode);
            woSignature.setDateSigned();
            // The XML goes next to the image under the same work order's NotSynced folder.
            os = new FileOutputStream(Global.SignatureFolderPath(mWOCode, "NotSynced")
                    + File.separator + "WOSignature.xml");
            String data = woSignature.buildXML();
            // getBytes uses the platform default charset.
            os.write(data.getBytes(), 0, data.getBytes().length);
            os.flush();
            os.close();
            os = null;
        } catch (Exception e) {
            Log.e("evremex.Android.WorkOrder", "Error", e);
            Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(
                    R.string.error), e.toString()).show();
        } finally {
            // os is non-null here only if writing failed before it was set to null, so the stream
            // is closed on error as well.
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even after a write error, with the same slide-out animation as goBack.
        finish();
        overridePendingTransition(R.anim.no_slide,
                R.anim.slide_out_bottom);
    }

    private void doClear() {
        mSignatureView.clearSignature();
        mEnableSave = false;
        saveBtn.setEnabled(false);
        saveBtn.setClickable(false);
        invalidateMenu();
    }

    private void goBack() {
        finish();
        overridePendingTransition(R.anim.no_slide,
                R.anim.slide_out_bottom);
    }

    public void exit() {
        // Finishes with result code 0 for the calling activity.
        setResult(EXIT_APP);
        finish();
    }

    // checks if user has signature, returns error message
    private String hasSignature() {
        // Called on the task's background thread. Editable mode always returns null. A synced
        // signature returns null when its file exists, and otherwise it is downloaded by
        // WorkOrderSignatureDLWS, giving null on an Ok code or the service message. An unsynced
        // one returns null if present, or "" to mean none.
        if (!isEditable) {
            if (isSynced) {
                File signatureFile = new File(Global.SignatureFolderPath(mWOCode, "Synced")
                        + File.separator + mSignatureFileName);
                if (signatureFile.exists()) {
                    return null;
                } else {
                    WorkOrderSignatureDLWS ws = new WorkOrderSignatureDLWS(this, mWOCode, sigId, mSignatureFileName);
                    BaseWebServiceClass.ResponseResult result = ws.SendWebServiceRequest();
                    if (result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
                        // signature downloaded
                        return null;
                    } else {
                        return result.getMessage();
                    }
                }
            } else {
                File signatureFile = new File(Global.SignatureFolderPath(mWOCode, "NotSynced")
                        + File.separator + mSignatureFileName);
                if (signatureFile.exists()) {
                    return null;
                } else {
                    return "";
                }
            }
        }
        return null;
    }
}
