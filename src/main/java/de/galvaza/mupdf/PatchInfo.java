package de.galvaza.mupdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * A patch render job: the bitmap, the size of the whole page at the current zoom and the part of
 * it (patchArea) to draw into the bitmap.
 */
public class PatchInfo {
	public Bitmap bm;
	public Point patchViewSize;
	public Rect patchArea;

	public PatchInfo(Bitmap aBm, Point aPatchViewSize, Rect aPatchArea) {
		bm = aBm;
		patchViewSize = aPatchViewSize;
		patchArea = aPatchArea;
	}
}
