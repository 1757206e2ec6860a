/*
 * Shows one image attachment described by intent extras (name, path, size, delete permission and
 * list position), and lets the user delete the file or download a larger copy from a web service.
 * On exit it returns to the caller the list position of a deleted or re-downloaded image, or -1
 * for each when nothing changed. A receiver registered between onResume and onPause follows sync
 * broadcasts to show or hide the title bar spinner. A second, local receiver is registered between
 * onStart and onStop. The download runs in an AsyncTask, and its _isDownloading flag blocks every
 * menu action until it finishes.
 */
package evremex.Android.WorkOrder.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.view.WorkOrderTitleBarWidget;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderAttachmentDLWS;

public class ImageActivity extends BaseActivity {

	/**
	 * Keys for the result extras; each carries a list position, or -1 when that change did not
	 * happen.
	 */
	public static final String DELETE_POSITION = "deleteposition";
	public static final String UPDATE_POSITION = "updateposition";
	private static final String LOG_TAG = "ImageActivity";
	/**
	 * The caller's list position for this image, echoed back through DELETE_POSITION or
	 * UPDATE_POSITION.
	 */
	private int _filePosition;
	private int _deletePosition;
	private int _updatePosition;
	private Bitmap _img;
	private ImageView _imageView;
	private ProgressBar _progBar;
	private String _fileName;
	private String _filePath;
	/**
	 * Starts as the caller's value and is replaced after a download by the file length divided by
	 * 1000. It is compared with 1024 to choose sampling and with 5 to offer the save item.
	 */
	private long _fileSize;
	private boolean _allowDelete;
	/**
	 * Set only while FullImageTask runs; onOptionsItemSelected ignores every item while it is
	 * true.
	 */
	private boolean _isDownloading;
	/**
	 * Lets onPause unregister _receiver only when onResume registered it.
	 */
	private boolean mIsRegistered;
	private BroadcastReceiver _receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (intent.getAction().equals("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION"))
				{ 
					// An "IsSyncing" value of "Yes" shows the spinner; any other value hides it.
					if (extras.get("IsSyncing").equals("Yes"))
					{
						((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
					}
					else
					{
						((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
					}        			
				}
			}	
		}		    	 
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.image);

		// finish() only schedules the close, so the rest of onCreate still runs.
		if (isReinitGlobal) finish();

		try {
			// -1 means "no change", so leaving without acting reports nothing deleted or updated.
			_deletePosition = -1;
			_updatePosition = -1;

			_imageView = (ImageView) this.findViewById(R.id.ivSelectedImage);
			_progBar = (ProgressBar) this.findViewById(R.id.pbSelectedImage);

			Bundle extras = this.getIntent().getExtras();
			if (extras != null) {
				_fileName = extras.getString("filename");
				_filePath = extras.getString("filepath");
				_fileSize = extras.getLong("filesize");
				_allowDelete = extras.getBoolean("allowdelete");
				_filePosition = extras.getInt("position");
			
				// On API 11 and later the custom title bar is hidden and the activity title shows
				// the file name instead.
				if (Build.VERSION.SDK_INT >= 11) {					
					findViewById(R.id.woTitleBar).setVisibility(View.GONE);
					this.setTitle(_fileName);
				}
				else {
					((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).setTitle(_fileName);
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A size of 800 decodes at full resolution. A size of 2048 gives inSampleSize 2,
				// which halves width and height and uses about a quarter of the memory.
				if (_fileSize <= 1024) {
					options.inSampleSize = 1;
				} else {
					options.inSampleSize = 2;
				}
				_img = BitmapFactory.decodeFile(_filePath, options);

				_imageView.setVisibility(View.VISIBLE);
				_imageView.setImageBitmap(_img);
			}
		} catch (Exception ex) {
			// A failure while reading extras or decoding shows the exception message, but the
			// activity stays open.
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	@Override 
	protected void onStart() { 
	    super.onStart(); 
	    // Paired with the unregister in onStop, so this receiver is active only while the activity
	    // is visible.
	    LocalBroadcastManager.getInstance(this).registerReceiver( 
	            mBroadcastReceiver,
	            new IntentFilter("current_activity_intent_filter")); 
	} 
	
	@Override 
	protected void onStop() { 
	    // Unregister `mBroadcastReceiver` 
	    // (Remember to unregister the receiver so that there is no memory leak) 
	    LocalBroadcastManager.getInstance(this).unregisterReceiver( 
	            mBroadcastReceiver); 
	    super.onStop(); 
	}  

	@Override
	public void onResume() {
		super.onResume();
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
			
			registerReceiver(_receiver, filter);
			
			mIsRegistered = true;
			
			// Sync broadcasts sent while paused are missed, so the current Global.isSyncing state
			// is applied on each resume.
			if (Global.isSyncing)
			{
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).showProgressBar();
			}
			else
			{
				((WorkOrderTitleBarWidget)findViewById(R.id.woTitleBar)).hideProgressBar();
			}
		} 
		catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	protected void onPause() {
		if (mIsRegistered)
		{
			unregisterReceiver(_receiver);
			mIsRegistered = false;
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Deletable images get only the delete menu. Other images get the save item only when the
		// size is under 5.
		if (_allowDelete) {
			inflater.inflate(R.menu.image_menu_delete, menu);
		} else {
			if (_fileSize < 5) {
				inflater.inflate(R.menu.image_menu_hi_res, menu);
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// After a download, _fileSize becomes the new length divided by 1000, so the save item is
		// dropped the next time the menu is prepared. For example, a 240000-byte file gives 240,
		// which is at least 5, so the item is removed.
		if (_fileSize >= 5) {
			menu.removeItem(R.id.saveImage);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (_isDownloading) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.deleteImage:
			deleteImage();
			break;

		case R.id.saveImage:
			// Connectivity is checked before the task starts; without it only an alert is shown.
			if (Global.isConnectedToInternet(getApplicationContext())) {
				new FullImageTask().execute();
			} else {
				Common
				.getSimpleAlertDialog(this,
						getResources().getString(R.string.no_connection), "").show();
			}
			break;
		default:
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back returns a result instead of cancelling, so the caller still receives both
		// positions.
		setResultAndExitActivity();
	}
	
	public void goBack(View v) {
		try
		{
			setResultAndExitActivity();
		} 
		catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}		
	}

	private void deleteImage() {

		AlertDialog.Builder adb = new AlertDialog.Builder(ImageActivity.this);

		AlertDialog ad = adb.create();
		ad.setTitle(getResources().getString(R.string.confirm_delete));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// If the file is already gone, the dialog just closes and both positions stay
				// unchanged.
				File file = new File(_filePath);
				if (file.exists()) {
					if (file.delete()) {
						// The position is recorded only after a successful delete, and the
						// activity then exits so the caller can drop the entry.
						_deletePosition = _filePosition;
						setResultAndExitActivity();
					} else {
						Common
						.getSimpleAlertDialog(
								getApplicationContext(),
								getResources().getString(android.R.string.dialog_alert_title),
								getResources().getString(
								R.string.delete_failed)).show();
					}
				}
			}
		});

		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.no),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ad.show();
	}

	private class FullImageTask extends
	AsyncTask<Void, Void, WorkOrderAttachmentDLWS> {
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It hides the image behind the spinner
			// and locks the menu.
			_progBar.setVisibility(View.VISIBLE);
			_imageView.setVisibility(View.GONE);
			_isDownloading = true;
		}

		protected WorkOrderAttachmentDLWS doInBackground(Void... params) {
			// Runs off the UI thread. Any exception turns the result into null, which
			// onPostExecute reports as an error alert with an empty message.
			WorkOrderAttachmentDLWS ws = new WorkOrderAttachmentDLWS(
					ImageActivity.this, mWOCode, _fileName, "25");
			try {
				ws.SendWebServiceRequest();
			} catch (Exception ex) {
				Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
				ws = null;
			}
			return ws;
		}

		protected void onPostExecute(WorkOrderAttachmentDLWS result) {
			_progBar.setVisibility(View.GONE);
			_imageView.setVisibility(View.VISIBLE);
			_isDownloading = false;

			if (result != null) {
				if (result.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok
						.index() && result.getAttachment() != null) {
					// The old bitmap is freed before the downloaded file is decoded without
					// sampling.
					if (_img != null) {
						_img.recycle();
						_img = null;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					_img = BitmapFactory.decodeFile(result.getAttachment().getAbsolutePath(), options);
					_imageView.setImageBitmap(_img);
					_fileSize = result.getAttachment().length() / 1000;
					// Marks this position as updated so the caller can refresh its entry.
					_updatePosition = _filePosition;
				} else if (result.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {					
					Common.getInvalidLoginAlertDialog(ImageActivity.this).show();

				} else if (result.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
					// If the user accepts the certificate, FullImageCallback starts a new
					// download.
					Common.getInvalidCertificateAlertDialog(ImageActivity.this, FullImageCallback).show();
				} else {
					Common.getSimpleAlertDialog(ImageActivity.this, getResources().getString(R.string.error),
							result.getErrorMessage()).show();
				}

			} else {
				Common.getSimpleAlertDialog(ImageActivity.this, getResources().getString(R.string.error), "").show();
			}
		}
	}

	private Common.OnInvalidCertificateAcceptance FullImageCallback = new Common.OnInvalidCertificateAcceptance()
	{
		public void accepted() {
			// this will re-call the calling function
			new FullImageTask().execute();
		}
	};

	private void setResultAndExitActivity() {
		if (_img != null) {
			// The view is cleared before recycling, so the ImageView never draws a recycled
			// bitmap.
			_imageView.setImageBitmap(null);
			_img.recycle();
			_img = null;
		}
		Intent intent = new Intent();
		intent.putExtra(DELETE_POSITION, _deletePosition);
		intent.putExtra(UPDATE_POSITION, _updatePosition);
		// RESULT_OK is always returned; the caller tells whether anything changed by the -1
		// values.
		setResult(RESULT_OK, intent);
		finish();
		// The slide animation replaces the default exit transition after finish().
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
