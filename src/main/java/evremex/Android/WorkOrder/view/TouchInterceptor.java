package evremex.Android.WorkOrder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import evremex.Android.WorkOrder.R;

/**
 * ListView whose rows can be dragged to a new place while it is editable. A drag starts only on a
 * row's visible R.id.drag_sort_handle; a picture of the row follows the finger and the
 * DropListener is told the move when the finger is lifted. The two positions given to setInvalids
 * can neither be dragged nor be dropped onto.
 */
public class TouchInterceptor extends ListView {

	/**
	 * from is the dragged row's position, to the position it should have once it has been removed
	 * from the list and inserted again.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private boolean mEditable;
	private int mInvalidFirst = INVALID_POSITION;
	private int mInvalidLast = INVALID_POSITION;

	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	private int mDragFrom = INVALID_POSITION;
	private int mDragY;
	/**
	 * Distance from the touch point to the top of the dragged row.
	 */
	private int mDragOffset;

	public TouchInterceptor(Context context) {
		super(context);
		mDragPaint.setAlpha(180);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(180);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setInvalids(int first, int last) {
		mInvalidFirst = first;
		mInvalidLast = last;
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
		if (!editable) {
			stopDrag();
		}
	}

	public boolean getEditable() {
		return mEditable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mEditable && mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
				&& startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragY = (int) ev.getY();
			// Near the top or bottom edge the list scrolls so that hidden rows can be reached.
			int edge = getHeight() / 6;
			if (mDragY < edge) {
				smoothScrollBy(-mDragBitmap.getHeight() / 2, 50);
			} else if (mDragY > getHeight() - edge) {
				smoothScrollBy(mDragBitmap.getHeight() / 2, 50);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragFrom;
			int to = getDropPosition((int) ev.getY());
			stopDrag();
			if (to != INVALID_POSITION && to != from) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || isInvalid(position)) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = (row == null) ? null : row.findViewById(R.id.drag_sort_handle);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect hit = new Rect();
		handle.getDrawingRect(hit);
		offsetDescendantRectToMyCoords(handle, hit);
		if (!hit.contains(x, y)) {
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragFrom = position;
		mDragY = y;
		mDragOffset = y - row.getTop();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	private void stopDrag() {
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
			invalidate();
		}
		mDragFrom = INVALID_POSITION;
	}

	/**
	 * The position of the row under y, kept between the two invalid positions.
	 */
	private int getDropPosition(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			if (getChildCount() == 0) {
				return INVALID_POSITION;
			}
			position = (y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		if (mInvalidFirst != INVALID_POSITION && mInvalidLast != INVALID_POSITION && mInvalidFirst < mInvalidLast) {
			position = Math.max(mInvalidFirst + 1, Math.min(mInvalidLast - 1, position));
		}
		return position;
	}

	private boolean isInvalid(int position) {
		return position == mInvalidFirst || position == mInvalidLast;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
		}
	}
}
