package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Shows the one view of its adapter, fitted by the view itself, with pinch zoom and pan.
 * When a gesture starts, onUnsettle is called; when it has ended and the view is laid out,
 * onSettle.
 */
public class ReaderView extends ViewGroup {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;

	private Adapter mAdapter = null;
	private View mView = null;
	private float mScale = 1.0f;
	// pan and zoom shift not yet applied to the view's position
	private int mXScroll = 0;
	private int mYScroll = 0;
	private boolean mScaling = false;
	private boolean mTouching = false;
	private boolean mSettled = false;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;

	public ReaderView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mScaling && mView != null) {
					unsettle();
					mXScroll -= distanceX;
					mYScroll -= distanceY;
					requestLayout();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return ReaderView.this.onSingleTapConfirmed(e);
			}
		});
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				mScaling = true;
				unsettle();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float prev = mScale;
				mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
				if (mView != null) {
					// the page point under the fingers stays in place
					float factor = mScale / prev;
					float focusX = detector.getFocusX() - (mView.getLeft() + mXScroll);
					float focusY = detector.getFocusY() - (mView.getTop() + mYScroll);
					mXScroll += focusX - focusX * factor;
					mYScroll += focusY - focusY * factor;
					requestLayout();
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mScaling = false;
			}
		});
	}

	/**
	 * Replaces the shown view by the adapter's first view (made at the next layout), unzoomed.
	 */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		clear();
		requestLayout();
	}

	public View getDisplayedView() {
		return mView;
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * Removes the shown view and resets the zoom; the adapter stays, the next layout makes a new
	 * view.
	 */
	public void clear() {
		if (mView != null) {
			removeView(mView);
			mView = null;
		}
		mScale = 1.0f;
		mXScroll = mYScroll = 0;
		mSettled = false;
	}

	/**
	 * Range the view's offset may take: (min x, min y, max x, max y); centred in a dimension
	 * where the view is smaller than this one. right >= width() - 1 means the view's right edge
	 * is on screen.
	 */
	public Rect getScrollBounds(View v) {
		int xmin = getWidth() - v.getRight();
		int xmax = -v.getLeft();
		int ymin = getHeight() - v.getBottom();
		int ymax = -v.getTop();
		if (xmin > xmax) {
			xmin = xmax = (xmin + xmax) / 2;
		}
		if (ymin > ymax) {
			ymin = ymax = (ymin + ymax) / 2;
		}
		return new Rect(xmin, ymin, xmax, ymax);
	}

	/** Called once a gesture has ended and the view is laid out. */
	protected void onSettle(View v) {
	}

	/** Called when a pan or zoom starts moving the view. */
	protected void onUnsettle(View v) {
	}

	/** A single tap (not part of a double tap); true if handled. */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	private void unsettle() {
		if (mSettled && mView != null) {
			mSettled = false;
			onUnsettle(mView);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			// settles at the next layout
			requestLayout();
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mView == null && mAdapter != null && mAdapter.getCount() > 0) {
			mView = mAdapter.getView(0, null, this);
			addViewInLayout(mView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
		}
		if (mView == null) {
			return;
		}
		// the view's own size, times the zoom
		mView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int w = (int) (mView.getMeasuredWidth() * mScale);
		int h = (int) (mView.getMeasuredHeight() * mScale);
		mView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		// centred where smaller than this view, else kept inside its borders
		int l = mView.getLeft() + mXScroll;
		int t = mView.getTop() + mYScroll;
		mXScroll = mYScroll = 0;
		l = w <= getWidth() ? (getWidth() - w) / 2 : Math.min(0, Math.max(getWidth() - w, l));
		t = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, t));
		mView.layout(l, t, l + w, t + h);
		if (!mSettled && !mTouching) {
			mSettled = true;
			onSettle(mView);
		}
	}
}
