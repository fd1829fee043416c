package de.galvaza.android.digipaper.view.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap into the view and lets the user zoom (pinch, double tap) and
 * pan it. The shown matrix is rotation * base (fit) * supp (user zoom and pan).
 */
public class ImageViewTouch extends ImageView implements IDisposable {

	// what the view shows, e.g. the page number
	public String LOG_INFO = "";

	protected RotateBitmap mBitmapDisplayed = new RotateBitmap();
	// zoom over the fitted size: 1 shows the whole bitmap
	protected float mCurrentScaleFactor = 1f;
	// a new view size fits the bitmap again and drops the zoom; else the zoom is kept
	protected boolean mRescale = true;

	protected final Matrix mBaseMatrix = new Matrix();
	protected final Matrix mSuppMatrix = new Matrix();
	protected float mMinZoom = 1f;
	protected float mMaxZoom = 4f;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				center();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// zoomed in: back to the fitted size, else in to twice the size at the tap
				zoomTo(mCurrentScaleFactor > 1f ? 1f : 2f, e.getX(), e.getY(), 300f);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return ImageViewTouch.this.onSingleTapConfirmed(e);
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mCurrentScaleFactor * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * A single tap that is no double tap; subclasses select what was tapped.
	 */
	protected boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		setImageRotateBitmapReset(new RotateBitmap(bitmap, rotation), reset);
	}

	public void setImageRotateBitmapReset(RotateBitmap bitmap) {
		setImageRotateBitmapReset(bitmap, true);
	}

	/**
	 * Shows the bitmap fitted into the view; reset also drops zoom and pan.
	 */
	public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap.getBitmap());
		fitBase();
		if (reset) {
			mSuppMatrix.reset();
			mCurrentScaleFactor = 1f;
		}
		center();
	}

	public RotateBitmap getDisplayBitmap() {
		return mBitmapDisplayed;
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	/**
	 * @return bitmap pixels to view pixels
	 */
	public Matrix getImageViewMatrix() {
		Matrix m = mBitmapDisplayed.getRotateMatrix();
		m.postConcat(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		return m;
	}

	/**
	 * @return the bitmap's place in the view, null without bitmap
	 */
	public RectF getBitmapRect() {
		Bitmap bm = mBitmapDisplayed.getBitmap();
		if (bm == null)
			return null;
		RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	@Override
	public void dispose() {
		mBitmapDisplayed = new RotateBitmap();
		super.setImageDrawable(null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitBase();
		if (mRescale) {
			mSuppMatrix.reset();
			mCurrentScaleFactor = 1f;
		}
		center();
	}

	/**
	 * Zooms to scale (kept within min and max zoom) about the point cx, cy of the view.
	 */
	protected void zoomTo(float scale, float cx, float cy) {
		scale = Math.max(mMinZoom, Math.min(mMaxZoom, scale));
		float delta = scale / mCurrentScaleFactor;
		mSuppMatrix.postScale(delta, delta, cx, cy);
		mCurrentScaleFactor = scale;
		center();
	}

	/**
	 * Same, eased over duration ms.
	 */
	protected void zoomTo(final float scale, final float cx, final float cy, final float duration) {
		final long start = SystemClock.uptimeMillis();
		final float from = mCurrentScaleFactor;
		postDelayed(new Runnable() {
			public void run() {
				float t = Math.min(duration, SystemClock.uptimeMillis() - start);
				zoomTo(Cubic.easeOut(t, from, scale - from, duration), cx, cy);
				if (t < duration)
					postDelayed(this, 16);
			}
		}, 16);
	}

	/**
	 * base matrix: the whole (rotated) bitmap in the view's centre
	 */
	private void fitBase() {
		mBaseMatrix.reset();
		float w = mBitmapDisplayed.getWidth();
		float h = mBitmapDisplayed.getHeight();
		if (w == 0 || h == 0 || getWidth() == 0 || getHeight() == 0)
			return;
		float scale = Math.min(getWidth() / w, getHeight() / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
	}

	/**
	 * Keeps the bitmap on screen: centred where smaller than the view, else no gap at its
	 * borders. Then shows the matrix.
	 */
	protected void center() {
		RectF r = getBitmapRect();
		if (r != null) {
			float dx = 0, dy = 0;
			if (r.width() <= getWidth())
				dx = (getWidth() - r.width()) / 2f - r.left;
			else if (r.left > 0)
				dx = -r.left;
			else if (r.right < getWidth())
				dx = getWidth() - r.right;
			if (r.height() <= getHeight())
				dy = (getHeight() - r.height()) / 2f - r.top;
			else if (r.top > 0)
				dy = -r.top;
			else if (r.bottom < getHeight())
				dy = getHeight() - r.bottom;
			mSuppMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(getImageViewMatrix());
	}
}
