package de.gallery;

import android.content.Context;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that shows its items as a cover flow: items beside the centre get smaller and turned
 * away, their outer edge shorter than the inner one, the more the farther out.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		// Gallery already asks getChildStaticTransformation for each item
		super(context);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		float w = child.getWidth();
		float h = child.getHeight();
		// -1 .. 1: offset of the item's centre from the gallery's centre in item widths
		float offset = (child.getLeft() + w / 2f - getWidth() / 2f) / Math.max(w, 1f);
		offset = Math.max(-1f, Math.min(1f, offset));
		float scale = 1f - 0.2f * Math.abs(offset);
		float[] src = { 0, 0, w, 0, w, h, 0, h };
		float[] dst = new float[8];
		for (int i = 0; i < 8; i += 2) {
			// the outer edge is the left one for items left of the centre
			boolean outer = (src[i] == 0) == (offset < 0);
			float yScale = outer ? scale * (1f - 0.3f * Math.abs(offset)) : scale;
			dst[i] = w / 2f + (src[i] - w / 2f) * scale;
			dst[i + 1] = h / 2f + (src[i + 1] - h / 2f) * yScale;
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		t.getMatrix().setPolyToPoly(src, 0, dst, 0, 4);
		return true;
	}
}
