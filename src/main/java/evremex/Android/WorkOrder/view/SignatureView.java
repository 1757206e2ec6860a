package evremex.Android.WorkOrder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import evremex.Android.WorkOrder.Global;

/**
 * Signature pad. Finger strokes are drawn in black onto a white bitmap the size of the view, and
 * that bitmap is what gets saved as PNG.
 */
public class SignatureView extends View {

	private static final String LOG_TAG = "SignatureView";

	private static final float STROKE_WIDTH_DP = 3;

	/**
	 * Called each time a stroke is finished.
	 */
	public interface OnPathDrawn {
		void pathDrawn();
	}

	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * A signature loaded before the view has a size; it is drawn once the bitmap exists.
	 */
	private Bitmap mPendingSignature;
	private float mLastX;
	private float mLastY;
	private OnPathDrawn mOnPathDrawn;

	public SignatureView(Context context) {
		super(context);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
	}

	public void setOnPathDrawnListener(OnPathDrawn listener) {
		mOnPathDrawn = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap old = mBitmap;
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mBitmap.eraseColor(Color.WHITE);
		mCanvas = new Canvas(mBitmap);
		// What was drawn so far is kept when the size changes.
		if (old != null) {
			mCanvas.drawBitmap(old, 0, 0, null);
			old.recycle();
		}
		if (mPendingSignature != null) {
			drawSignature(mPendingSignature);
			mPendingSignature = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCanvas == null || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking the stroke.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mPath.reset();
			mPath.moveTo(x, y);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			// A tap without movement still leaves a dot.
			mPath.lineTo(x + 0.1f, y);
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			if (mOnPathDrawn != null) {
				mOnPathDrawn.pathDrawn();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPath.reset();
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	public void clearSignature() {
		mPath.reset();
		mPendingSignature = null;
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.WHITE);
		}
		invalidate();
	}

	/**
	 * Shows the PNG at fullPath, scaled to fit the view. A missing or unreadable file leaves the
	 * pad as it is.
	 */
	public void loadSignature(String fullPath) {
		File file = new File(fullPath);
		if (!file.exists()) {
			return;
		}
		Bitmap signature = BitmapFactory.decodeFile(fullPath);
		if (signature == null) {
			Log.e(LOG_TAG, "Cannot decode " + fullPath);
			return;
		}
		if (mCanvas == null) {
			mPendingSignature = signature;
		} else {
			mBitmap.eraseColor(Color.WHITE);
			drawSignature(signature);
			invalidate();
		}
	}

	private void drawSignature(Bitmap signature) {
		float scale = Math.min((float) mBitmap.getWidth() / signature.getWidth(),
				(float) mBitmap.getHeight() / signature.getHeight());
		int w = Math.round(signature.getWidth() * scale);
		int h = Math.round(signature.getHeight() * scale);
		int left = (mBitmap.getWidth() - w) / 2;
		int top = (mBitmap.getHeight() - h) / 2;
		mCanvas.drawBitmap(signature, null, new Rect(left, top, left + w, top + h), null);
	}

	/**
	 * Writes the drawing as PNG to fileName in the work order's NotSynced signature folder,
	 * creating the folder when needed. Errors are logged.
	 */
	public void saveSignature(String fileName, String woCode) {
		if (mBitmap == null) {
			return;
		}
		File dir = new File(Global.SignatureFolderPath(woCode, "NotSynced"));
		FileOutputStream os = null;
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("Failed to make directory " + dir.getAbsolutePath());
			}
			os = new FileOutputStream(new File(dir, fileName));
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error", e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error", e);
			}
		}
	}

	/**
	 * The drawing as PNG bytes, or null before the view has been laid out.
	 */
	public byte[] getSignatureBytes() {
		if (mBitmap == null) {
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}
}
