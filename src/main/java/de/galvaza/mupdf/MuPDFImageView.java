/*
 * Shows one element of a page as a view cut out of the page bitmap that the current page view in
 * BitmapHolder has already rendered. setPage waits for that bitmap, cuts out the element's
 * rectangle and sizes the view to match. When the view is zoomed, addHq renders a sharper patch in
 * the background, and drawPage maps that patch back onto the whole page so the native renderer
 * draws only the element's part. onDraw adds a marker icon when the element has links.
 */
package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.BitmapCache;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.view.BitmapDrawableView;

public class MuPDFImageView extends MuPDFPageView {

	private static boolean mOld = false;
	private PageList.Page mPage = null;
	private PageList.PageElem mElem = null;
	
	public MuPDFImageView(Context c, String pdfPath, Point parentSize, PageList.Page aPage, PageList.PageElem aElem) {
		super(c, pdfPath, parentSize);
		mPage = aPage;
		mElem = aElem;
	}

	@Override
	protected void releaseBitmap() {
		// Only the reference is dropped; the bitmap is not recycled here.
		if (mEntireBm != null) {
			mEntireBm = null;
		}
	}

	@Override
	public void setPage(int page, PointF size) {
		// Cancel pending render task
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}

		mPageNumber = page;
		// A zero size, or no page or element to show, leaves the view blank.
		if (size.x == 0 || size.y == 0) {
			blank(mPageNumber);
		} else if (mPage == null || mElem == null) {
			blank(mPageNumber);
		} else {
			if (mEntire==null){
				mEntire = new BitmapDrawableView();
			}
			Bitmap orig = null;
			// wait for the bitmap of the current page
			for (int i = 0; orig == null && i < 20; i++) {
				// Polls up to 20 times with 500 ms sleeps, about 10 s in all, and logs on the
				// first and eleventh try. The wait blocks the calling thread.
				if (BitmapHolder.currentPageView!=null && BitmapHolder.currentPageView.getPageView()!=null){
					orig = BitmapHolder.currentPageView.getPageView().getEntireBitmap();
				}else{
					orig = null;
				}
				if (orig == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (i%10==0) {
						Log.i("startArticle", page + " waiting for Bitmap");
					}
				}
			}
			// If there is still no bitmap after the wait, the view is shown blank instead of being
			// cropped.
			if (orig==null) {
				blank(mPageNumber);
				return;
			}
			// The element rectangle is scaled to the page bitmap's pixel size at zoom 1 and then
			// used as the crop.
			Rect myRect = mPage.transform(orig.getWidth(),orig.getHeight(), mElem.rect,1.0f);
			mEntireBm = Bitmap.createBitmap(orig, myRect.left, myRect.top, myRect.width(), myRect.height());
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();

			// get screen size for zoom
			mTargetSize = new Point(display.getWidth(),display.getHeight());
			
			mSourceScale = width / size.x;
			mSourceScale = 1.0f;
			// Because the scale ends at 1.0, the view's size equals the crop size; for example, a
			// 300x200 crop gives mSize 300x200.
			Point newSize = new Point((int) (myRect.width() * mSourceScale),(int) (myRect.height() * mSourceScale));
			mSize = newSize;
			mEntire.setImageBitmap(mEntireBm);
			requestLayout();
		}
	}

	@Override
	public void addHq() {
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
		if (viewArea.width() == mSize.x && viewArea.height() == mSize.y) {
			// If the viewArea's size matches the unzoomed size, there is no need
			// for an hq patch

		} else {
			final Point patchViewSize = new Point(viewArea.width(),
					viewArea.height());
			// The patch covers at most the screen: the display size from setPage is intersected
			// with the view's bounds in parent coordinates. Example: a view at (-100,0)-(900,800)
			// on a 720x1280 screen gives (0,0)-(720,800), which becomes (100,0)-(820,800) in view
			// coordinates.
			final Rect patchArea = new Rect(0, 0, mTargetSize.x,
					mTargetSize.y);

			// Intersect and test that there is an intersection
			if (!patchArea.intersect(viewArea)) {
				return;
			}
			if (patchArea.isEmpty()) {
				return;
			}

			// Offset patch area to be relative to the view top left
			patchArea.offset(-viewArea.left, -viewArea.top);

			boolean area_unchanged = patchArea.equals(mPatchArea)
					&& patchViewSize.equals(mPatchViewSize);

			// If being asked for the same area as last time and not because of
			// an update then nothing to do
			if (area_unchanged) {
				return;
			}

			// The running patch render is cancelled and dropped before one is started for the new
			// area.
			if (mDrawPatch != null) {
				mDrawPatch.cancel(true);
				mDrawPatch.ready();
				mDrawPatch = null;
			}

			if (mPatch == null) {
				mPatch = new BitmapDrawableView();
			}

			final Bitmap bm = BitmapCache.getInstance().getBitmap(patchArea.width(),patchArea.height());
			Log.i("size","patchArea: "+patchArea.width()+"x"+patchArea.height()+" ("+patchArea.left+"/"+patchArea.top+")");
			bmcount++;
			mDrawPatch = new SafeAsyncTask<PatchInfo, Void, PatchInfo>() {
				@Override
				protected PatchInfo doInBackground(PatchInfo... v) {

					drawPage(v[0].bm, v[0].patchViewSize.x,
							v[0].patchViewSize.y, v[0].patchArea.left,
							v[0].patchArea.top, v[0].patchArea.width(),
							v[0].patchArea.height());
					return v[0];
				}

				@Override
				protected void onPostExecute(PatchInfo v) {
					// The patch area is recorded only after rendering, so the unchanged-area test
					// compares against the last patch that finished.
					mPatchViewSize = v.patchViewSize;
					mPatchArea = v.patchArea;
					mPatch.resetImageBitmap(v.bm);
					mPatch.layout(mPatchArea.left, mPatchArea.top,
							mPatchArea.right, mPatchArea.bottom);
					invalidate();
				}
				@Override
				protected void onCancelled(PatchInfo v) {
					// A cancelled patch clears the patch view's image.
					if (v != null && mPatch!=null) {
						mPatch.resetImageBitmap(null);
					}
				}
			};

			mDrawPatch.safeExecute(new PatchInfo[] {new PatchInfo(bm,patchViewSize, patchArea) });
		}
	}

	@Override
	protected void drawPage(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight) {

		// Without a page and an element there is nothing to map, so nothing is drawn.
		if (mPage == null || mElem == null) {
			return;
		}
		
		if (mOld) {
			super.drawPage(bm, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
		}
		
		// Scales the element to the view size and the page with it, and offsets the patch by the
		// element's origin, so the renderer draws only the patch of the element's region.
		Rect myRect = transform(sizeX,sizeY, mElem.rect,1.0f);
		Log.i("Elem","transform: "+sizeX+"x"+sizeY+" -> "+myRect.width()+"x"+myRect.height()+" "+myRect);
		// Example: with a page width of 1000, an element width of 250 and a patch view width of
		// 500, the whole page is rendered 2000 wide. An element at x 100 then starts at 200, and
		// that value is added to patchX.
		super.drawPage(bm, (int) (mPage.getRect().width * sizeX / mElem.rect.width), (int) (mPage.getRect().height * sizeY / mElem.rect.height), myRect.left+patchX, myRect.top+patchY, patchWidth, patchHeight);
	}

	private Rect transform(float width,float height, PageList.Rect elem,float zoom) {
		// Per-axis scale that maps the element onto width x height, times zoom; the element's x
		// and y are scaled by the same factors.
		float scalew = width / elem.width * zoom;
		float scaleh = height / elem.height * zoom;

		float sx = scalew * elem.x;
		float sy = scaleh * elem.y;
		float sw = scalew * elem.width;
		float sh = scaleh * elem.height;

		// Fractional parts of the origin. Right and bottom are pushed out by twice these, and
		// roundOut then floors left and top and raises right and bottom to whole pixels. Example:
		// sx 10.4 with sw 50 gives 10.4 to 61.2, which rounds to 10 to 62.
		float diffx = sx - ((int) sx);
		float diffy = sy - ((int) sy);
		
		RectF erg = new RectF(sx,sy,sx+sw+2*diffx,sy+sh+2*diffy);
		Rect dst = new Rect();
		erg.roundOut(dst );
		return dst;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Elements with links get the gallery icon in the top-right corner of the unzoomed area,
		// from mSize.x minus the icon width up to mSize.x. Drawing errors are printed and skipped.
		if (mElem != null && mElem.hasLinks()) {
			try {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery); 
				Paint paint = new Paint();
				Rect src = new Rect(0,0,bm.getWidth(),bm.getHeight());
				System.out.println("onDraw: "+mSize+"/"+src);
				Rect dst = new Rect(mSize.x-src.width(),0,mSize.x,src.height());
				canvas.drawBitmap(bm, src, dst, paint);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

}
