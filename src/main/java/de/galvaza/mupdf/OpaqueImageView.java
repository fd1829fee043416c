/*
 * Image view that reports itself as opaque, prints and swallows drawing errors, and drops its
 * image and background when it is detached. Static counters record how many views are created and
 * detached.
 */
package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

class OpaqueImageView extends ImageView {

	protected static long bmcount = 0;
	/**
	 * Counts detachments, alongside bmcount for creations.
	 */
	protected static long bmfree = 0;

	public OpaqueImageView(Context context) {
		super(context);
		setDrawingCacheEnabled(false);
		bmcount++;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	public void resetImageBitmap(Bitmap b) {
		setImageDrawable(null);
		setImageBitmap(b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		}catch(Throwable th) {
			th.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// release the drawables when the view is detached
		setImageDrawable(null);
		setBackgroundDrawable(null);
		super.onDetachedFromWindow();
		bmfree++;
	}
}
