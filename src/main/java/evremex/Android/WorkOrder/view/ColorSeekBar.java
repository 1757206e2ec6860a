/*
 * A custom view that draws a rounded gradient bar with a circular thumb, and maps a touch's x
 * position to a position from 0 to MAX_POSITION and to the colour there. colorAt interpolates the
 * same evenly spaced stops that onSizeChanged gives the drawn gradient, so the reported colour
 * matches what is painted under the thumb. onSizeChanged must run before touches take effect,
 * because it sets the bar rectangle that both onTouchEvent and onDraw measure against. setColor
 * runs the mapping backwards by searching every position.
 */
package evremex.Android.WorkOrder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar running through black, the hues and white. Touching or sliding along it moves the
 * thumb and reports the colour under it. Colours are always opaque, so the alpha position
 * reported is always 255.
 */
public class ColorSeekBar extends View {

	/**
	 * colorBarPosition runs from 0 to MAX_POSITION along the bar.
	 */
	public interface OnColorChangeListener {
		void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
	}

	private static final int MAX_POSITION = 1000;

	/**
	 * Eight stops make seven equal segments of the position range, each about 142.9 positions
	 * long.
	 */
	private static final int[] COLORS = new int[] { Color.BLACK, Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE };

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBar = new RectF();
	private final float mThumbRadius;
	private final float mBarHeight;

	/**
	 * Starts at 0, the black end, matching mColor's starting value.
	 */
	private int mPosition;
	private int mColor = COLORS[0];
	private OnColorChangeListener mOnColorChangeListener;

	public ColorSeekBar(Context context) {
		this(context, null);
	}

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mThumbRadius = 12 * density;
		mBarHeight = 8 * density;
		mThumbBorderPaint.setStyle(Paint.Style.STROKE);
		mThumbBorderPaint.setStrokeWidth(2 * density);
		mThumbBorderPaint.setColor(Color.GRAY);
	}

	public void setOnColorChangeListener(OnColorChangeListener l) {
		mOnColorChangeListener = l;
	}

	/**
	 * Moves the thumb to the place on the bar whose colour is nearest to argb. The listener is not
	 * called.
	 */
	public void setColor(int argb) {
		// Checks all 1001 positions by squared RGB distance, ignoring alpha, and the strict
		// comparison keeps the first of equal matches. For Color.RED, position 142 gives (253,0,0)
		// at distance 4, while 143 gives exactly (255,0,0), so 143 wins.
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int position = 0; position <= MAX_POSITION; position++) {
			int c = colorAt(position);
			int dr = Color.red(c) - Color.red(argb);
			int dg = Color.green(c) - Color.green(argb);
			int db = Color.blue(c) - Color.blue(argb);
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = position;
			}
		}
		mPosition = best;
		// The thumb is painted with argb itself rather than the bar colour at best, so a colour
		// that is not on the bar still shows as given.
		mColor = argb;
		invalidate();
	}

	private static int colorAt(int position) {
		// For example, position 500 gives f = 3.5, so i = 3 (green) and t = 0.5 toward cyan, which
		// yields the colour (0,255,128).
		float f = (float) position / MAX_POSITION * (COLORS.length - 1);
		// The clamp keeps i + 1 in range at position 1000, where f = 7 becomes i = 6 with t = 1,
		// which gives white.
		int i = Math.min((int) f, COLORS.length - 2);
		float t = f - i;
		int from = COLORS[i];
		int to = COLORS[i + 1];
		return Color.rgb(
				Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
				Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
				Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Tall enough for the thumb plus padding; at density 2 that is 48 px plus padding.
		int height = Math.round(2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float centerY = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
		// The bar is inset by the thumb radius at both ends, so the thumb's centre can reach
		// either end without being clipped.
		mBar.set(getPaddingLeft() + mThumbRadius, centerY - mBarHeight / 2,
				w - getPaddingRight() - mThumbRadius, centerY + mBarHeight / 2);
		// Null positions spread the stops evenly, which is the same spacing colorAt assumes.
		mBarPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0, COLORS, null,
				Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRoundRect(mBar, mBarHeight / 2, mBarHeight / 2, mBarPaint);
		float x = mBar.left + mBar.width() * mPosition / MAX_POSITION;
		mThumbPaint.setColor(mColor);
		// The stroke straddles the circle's edge, so shrinking the radius by the stroke width
		// keeps the border inside mThumbRadius.
		canvas.drawCircle(x, mBar.centerY(), mThumbRadius - mThumbBorderPaint.getStrokeWidth(), mThumbPaint);
		canvas.drawCircle(x, mBar.centerY(), mThumbRadius - mThumbBorderPaint.getStrokeWidth(), mThumbBorderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Before layout the bar has zero width, and dividing by it would give no usable
			// position.
			if (mBar.width() <= 0) {
				return true;
			}
			float fraction = (event.getX() - mBar.left) / mBar.width();
			// Touches beyond either end clamp to 0 or MAX_POSITION; a touch at a quarter of the
			// bar's width gives 250.
			mPosition = Math.round(Math.max(0, Math.min(1, fraction)) * MAX_POSITION);
			mColor = colorAt(mPosition);
			if (mOnColorChangeListener != null) {
				mOnColorChangeListener.onColorChangeListener(mPosition, 255, mColor);
			}
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
