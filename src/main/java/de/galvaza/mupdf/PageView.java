package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.BitmapCache;
import de.galvaza.android.digipaper.view.BitmapDrawableView;

/**
 * One page: the entire page rendered at the size fitting the parent (mEntire), scaled with the
 * view when zoomed, and a sharp patch (mPatch) of the visible part rendered at the zoomed size.
 * Rendering runs in SafeAsyncTasks through drawPage.
 */
public abstract class PageView extends ViewGroup {

	// patch bitmaps taken from the cache
	protected static long bmcount = 0;

	// pixels per page unit at zoom 1, and the page's size at zoom 1
	protected float mSourceScale;
	protected Point mSize;
	// parent size: the page is fitted into it, the patch covers at most its visible part
	protected Point mTargetSize;
	protected int mPageNumber;
	protected PageList.Page mPage = null;
	protected Bitmap mEntireBm = null;
	protected BitmapDrawableView mEntire = null;
	protected SafeAsyncTask<Void, Void, Void> mDrawEntire = null;
	protected BitmapDrawableView mPatch = null;
	protected SafeAsyncTask<PatchInfo, Void, PatchInfo> mDrawPatch = null;
	protected Point mPatchViewSize = null;
	protected Rect mPatchArea = null;
	private BitmapDrawableView mLink = null;
	protected ImageView mErrorView = null;
	// set while the view is released: waiting renders are skipped
	protected boolean mIsTerminating = false;
	protected Handler actionHandler = new Handler();

	public PageView(Context c, Point parentSize) {
		super(c);
		mTargetSize = parentSize;
		setBackgroundColor(Color.WHITE);
		setWillNotDraw(false);
	}

	/** Renders the part (patchX, patchY, patchWidth, patchHeight) of the page sized sizeX x sizeY into bm. */
	protected abstract void drawPage(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract LinkInfo[] getLinkInfo();

	/** Badge shown when the page has links. */
	protected abstract Bitmap getLinkBitmap();

	/**
	 * Shows an empty page while the page is being prepared.
	 */
	public void blank(int page) {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		removeHq();
		releaseBitmap();
		if (mEntire != null) {
			mEntire.resetImageBitmap(null);
		}
		if (mErrorView != null) {
			removeView(mErrorView);
			mErrorView = null;
		}
		mPageNumber = page;
		invalidate();
	}

	/**
	 * Fits the page of size (page units) into the parent and renders it entirely in the
	 * background.
	 */
	public void setPage(int page, PointF size) {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		mPageNumber = page;
		if (size.x == 0 || size.y == 0) {
			blank(mPageNumber);
			return;
		}
		mIsTerminating = false;
		mSourceScale = Math.min(mTargetSize.x / size.x, mTargetSize.y / size.y);
		if (mSourceScale <= 0) {
			// parent not laid out: the page at its own size
			mSourceScale = 1.0f;
		}
		final Point entireSize = new Point((int) (size.x * mSourceScale + 0.5f), (int) (size.y * mSourceScale + 0.5f));
		mSize = entireSize;
		if (mEntire == null) {
			mEntire = new BitmapDrawableView();
		}
		final Bitmap bm = BitmapCache.getInstance().getBitmap(entireSize.x, entireSize.y);
		mDrawEntire = new SafeAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				drawPage(bm, entireSize.x, entireSize.y, 0, 0, entireSize.x, entireSize.y);
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				releaseBitmap();
				mEntireBm = bm;
				mEntire.setImageBitmap(bm);
				invalidate();
			}
		};
		mDrawEntire.safeExecute();
		requestLayout();
	}

	public int getPage() {
		return mPageNumber;
	}

	public Bitmap getEntireBitmap() {
		return mEntireBm;
	}

	/**
	 * Renders the visible part of the zoomed page into the patch; nothing to do unzoomed.
	 */
	public void addHq() {
		if (mSize == null || mTargetSize == null) {
			return;
		}
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
		if (viewArea.width() == mSize.x && viewArea.height() == mSize.y) {
			return;
		}
		final Point patchViewSize = new Point(viewArea.width(), viewArea.height());
		// the visible part, relative to the view
		final Rect patchArea = new Rect(0, 0, mTargetSize.x, mTargetSize.y);
		if (!patchArea.intersect(viewArea) || patchArea.isEmpty()) {
			return;
		}
		patchArea.offset(-viewArea.left, -viewArea.top);
		if (patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize)) {
			return;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		if (mPatch == null) {
			mPatch = new BitmapDrawableView();
		}
		final Bitmap bm = BitmapCache.getInstance().getBitmap(patchArea.width(), patchArea.height());
		bmcount++;
		mDrawPatch = new SafeAsyncTask<PatchInfo, Void, PatchInfo>() {
			@Override
			protected PatchInfo doInBackground(PatchInfo... v) {
				drawPage(v[0].bm, v[0].patchViewSize.x, v[0].patchViewSize.y,
						v[0].patchArea.left, v[0].patchArea.top,
						v[0].patchArea.width(), v[0].patchArea.height());
				return v[0];
			}

			@Override
			protected void onPostExecute(PatchInfo v) {
				mPatchViewSize = v.patchViewSize;
				mPatchArea = v.patchArea;
				mPatch.resetImageBitmap(v.bm);
				mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
				invalidate();
			}
		};
		mDrawPatch.safeExecute(new PatchInfo(bm, patchViewSize, patchArea));
	}

	/**
	 * Drops the patch, e.g. when zoom or position change; its bitmap goes back to the cache.
	 */
	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		mPatchViewSize = null;
		mPatchArea = null;
		if (mPatch != null && mPatch.getImageBitmap() != null) {
			BitmapCache.getInstance().recycleBitmap(mPatch.getImageBitmap());
			mPatch.resetImageBitmap(null);
		}
		invalidate();
	}

	/** Cancels the renders not yet done. */
	protected void onCancel() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
	}

	/** Gives the entire bitmap back to the cache. */
	protected void releaseBitmap() {
		if (mEntireBm != null) {
			if (mEntire != null) {
				mEntire.resetImageBitmap(null);
			}
			BitmapCache.getInstance().recycleBitmap(mEntireBm);
			mEntireBm = null;
		}
	}

	/**
	 * The page leaves: renders are stopped and the bitmaps freed.
	 */
	public void releaseResources() {
		mIsTerminating = true;
		onCancel();
		removeHq();
		releaseBitmap();
	}

	/**
	 * A page that is no longer the current one needs no sharp patch.
	 */
	public void setActive(boolean active) {
		if (!active) {
			removeHq();
		}
	}

	/**
	 * Link badge in the parent's coordinates, at the top right of the visible page; null if the
	 * page has no links.
	 */
	public BitmapDrawableView getLinkView() {
		return mLink;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (mSize != null ? mSize.x : 0) : MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (mSize != null ? mSize.y : 0) : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		if (mErrorView != null) {
			mErrorView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mErrorView != null) {
			int w = mErrorView.getMeasuredWidth();
			int h = mErrorView.getMeasuredHeight();
			int l = (right - left - w) / 2;
			int t = (bottom - top - h) / 2;
			mErrorView.layout(l, t, l + w, t + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mEntire != null) {
			mEntire.layout(0, 0, getWidth(), getHeight());
			mEntire.Draw(canvas);
		}
		if (mPatch != null && mPatchArea != null) {
			mPatch.Draw(canvas);
		}
		if (mPage != null && mPage.getLinks().size() > 0 && getParent() instanceof ViewGroup) {
			if (mLink == null) {
				mLink = new BitmapDrawableView();
				mLink.setImageBitmap(getLinkBitmap());
			}
			Bitmap bm = mLink.getImageBitmap();
			if (bm != null) {
				int r = Math.min(((ViewGroup) getParent()).getWidth(), getRight());
				int t = Math.max(0, getTop());
				mLink.layout(r - bm.getWidth(), t, r, t + bm.getHeight());
				canvas.save();
				canvas.translate(-getLeft(), -getTop());
				mLink.Draw(canvas);
				canvas.restore();
			}
		}
	}
}
