package evremex.Android.WorkOrder.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import evremex.Android.WorkOrder.R;

/**
 * In-app scanner: the back camera's preview is fed to a BarcodeDetector, and the first barcode
 * found is returned with CommonStatusCodes.SUCCESS under the "Barcode" extra. Extras in:
 * "AutoFocus" (boolean) and "BarcodeFormats" (Barcode format flags, all formats by default).
 * Failures return another status code with an empty intent; back returns without data.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "BarcodeCaptureActivity";

	private static final int CAMERA_PERMISSION_REQUEST = 1;

	private SurfaceView mPreview;
	private BarcodeDetector mDetector;
	private CameraSource mCameraSource;
	private boolean mSurfaceAvailable;
	private boolean mResumed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_capture);
		mPreview = (SurfaceView) findViewById(R.id.svBarcodePreview);
		mPreview.getHolder().addCallback(this);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
					CAMERA_PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != CAMERA_PERMISSION_REQUEST) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else {
			finishWithStatus(CommonStatusCodes.CANCELED);
		}
	}

	private void createCameraSource() {
		boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
		int formats = getIntent().getIntExtra("BarcodeFormats", Barcode.ALL_FORMATS);

		mDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(formats).build();
		mDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {
			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				// Runs on the detector's thread.
				SparseArray<Barcode> barcodes = detections.getDetectedItems();
				if (barcodes.size() > 0) {
					final Barcode barcode = barcodes.valueAt(0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							returnBarcode(barcode);
						}
					});
				}
			}
		});
		// The detector's native part may still be downloading after installation.
		if (!mDetector.isOperational()) {
			Log.e(LOG_TAG, "Barcode detector is not operational");
			finishWithStatus(CommonStatusCodes.INTERNAL_ERROR);
			return;
		}

		mCameraSource = new CameraSource.Builder(this, mDetector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedPreviewSize(1600, 1024)
				.setRequestedFps(15.0f)
				.setAutoFocusEnabled(autoFocus)
				.build();
		startCameraSource();
	}

	/**
	 * The camera runs only while the activity is resumed and the preview surface exists.
	 */
	private void startCameraSource() {
		if (mCameraSource == null || !mSurfaceAvailable || !mResumed || isFinishing()) {
			return;
		}
		try {
			mCameraSource.start(mPreview.getHolder());
		} catch (IOException | RuntimeException e) {
			// RuntimeException: the camera is in use or missing (or SecurityException).
			Log.e(LOG_TAG, "Error", e);
			finishWithStatus(CommonStatusCodes.ERROR);
		}
	}

	private void returnBarcode(Barcode barcode) {
		// Several frames may hold a barcode before the activity is gone; only the first counts.
		if (isFinishing()) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("Barcode", barcode);
		setResult(CommonStatusCodes.SUCCESS, data);
		finish();
	}

	private void finishWithStatus(int statusCode) {
		if (isFinishing()) {
			return;
		}
		setResult(statusCode, new Intent());
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		startCameraSource();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
		if (mCameraSource != null) {
			mCameraSource.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the camera source also releases its detector.
		if (mCameraSource != null) {
			mCameraSource.release();
		} else if (mDetector != null) {
			mDetector.release();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceAvailable = true;
		startCameraSource();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceAvailable = false;
		if (mCameraSource != null) {
			mCameraSource.stop();
		}
	}
}
