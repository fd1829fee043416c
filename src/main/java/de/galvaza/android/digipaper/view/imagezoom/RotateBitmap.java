package de.galvaza.android.digipaper.view.imagezoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (multiple of 90 degrees) it is shown with.
 */
public class RotateBitmap {

	// what the bitmap shows, e.g. the page number
	public String IDENT = "";

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap() {
		this(null, 0);
	}

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * Turns the bitmap about its centre and moves it back to 0,0.
	 */
	public Matrix getRotateMatrix() {
		Matrix m = new Matrix();
		if (mBitmap != null && mRotation != 0) {
			m.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			m.postRotate(mRotation);
			m.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return m;
	}

	/** width as shown */
	public int getWidth() {
		return mBitmap == null ? 0 : (mRotation / 90 % 2 != 0 ? mBitmap.getHeight() : mBitmap.getWidth());
	}

	/** height as shown */
	public int getHeight() {
		return mBitmap == null ? 0 : (mRotation / 90 % 2 != 0 ? mBitmap.getWidth() : mBitmap.getHeight());
	}
}
