/*
 * Wraps one bitmap, fixed at construction, as a Drawable whose intrinsic size is the bitmap's, or
 * -1 without one; alpha and colour filter requests have no effect.
 */
package de.galvaza.android.digipaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws its bitmap unscaled at its bounds' origin; a null bitmap draws nothing.
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		// Canvas refuses to draw a recycled bitmap, so such a bitmap is skipped too.
		if (mBitmap != null && !mBitmap.isRecycled())
			canvas.drawBitmap(mBitmap, getBounds().left, getBounds().top, null);
	}

	@Override
	public int getOpacity() {
		// Reported whatever the bitmap holds, so views never assume it covers what lies beneath.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap != null ? mBitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap != null ? mBitmap.getHeight() : -1;
	}
}
