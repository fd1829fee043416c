package de.galvaza.android.digipaper.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A bitmap drawn by its owner view into a target rectangle of the owner's canvas (no View of
 * its own): the page bitmap, the sharp patch or the link badge.
 */
public class BitmapDrawableView {

	private Bitmap mBitmap = null;
	private final Rect mTarget = new Rect();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
	}

	/**
	 * Replaces the bitmap; null removes it.
	 */
	public void resetImageBitmap(Bitmap bm) {
		setImageBitmap(bm);
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	/**
	 * Sets the target rectangle in the owner's coordinates.
	 */
	public void layout(int l, int t, int r, int b) {
		mTarget.set(l, t, r, b);
	}

	public Rect getTargetRect() {
		return mTarget;
	}

	/**
	 * Draws the whole bitmap scaled into the target rectangle; a recycled bitmap is skipped.
	 */
	public void Draw(Canvas canvas) {
		Bitmap bm = mBitmap;
		if (bm != null && !bm.isRecycled()) {
			canvas.drawBitmap(bm, null, mTarget, mPaint);
		}
	}
}
