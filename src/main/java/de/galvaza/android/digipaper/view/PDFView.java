package de.galvaza.android.digipaper.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import de.galvaza.android.Activity.PagePDFActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList.Page;
import de.galvaza.android.digipaper.beans.PageList.PageElem;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.FileLogger;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.view.imagezoom.ImageViewTouch;
import de.galvaza.android.digipaper.view.imagezoom.RotateBitmap;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerScrollListener;
import de.galvaza.mupdf.MuPDFCore;
import de.galvaza.mupdf.PatchInfo;
import de.galvaza.mupdf.SafeAsyncTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Life cycle class for PDF pages
 * 
 */
public class PDFView extends ImageViewTouch implements PagerScrollListener {
	// list of active pages
	private final static ArrayList<PDFView> mActiv = new ArrayList<PDFView>();

	// default size for pdf pages
	protected static float pageScale = 0f;

	// local size while try to create the bitmap
	protected static float locpageScale = 0f;

	// selects the loader task
	protected static boolean MSHTask = true;

	// #of open task
	public static long openTasks = 0;

	// page to display
	private Page mPage = null;
	// image is loaded
	protected boolean bitmapOK = false;
	// loading was canceled
	protected boolean isCanceled = false;
	// display was activated
	protected boolean isLoaded = false;
	// no memory can be allocated
	public boolean lackmemory = false;
	private ElemSelectionListener mListener = null;
	// patch info
	private Rect mPatchArea;
	private Bitmap mPatchBm;
	private Point mPatchViewSize;
	// size of the parent view
	protected Point parentsize = null;
	// running loader task
	protected AsyncTask<String, Void, Boolean> loaderTask = null;
	protected Handler actionHandler = new Handler();
	// disabled function
	private SafeAsyncTask<PatchInfo, Void, PatchInfo> mDrawPatch = null;

	/** Constructor */
	public PDFView(Context context, Point parentsize) {
		super(context);
		mPatchBm = null;
		this.parentsize = parentsize;
		this.setDrawingCacheEnabled(false);
		// pageScale is static and read from the preferences only while it is still 0, so the first
		// view sets it for all views; later changes go through setPageScale. A value that does not
		// parse leaves it at 0.
		if (pageScale == 0f) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				if (Globals.isTablet) {
				}
				pageScale = Float.parseFloat(prefs.getString("prefPDFSize", "1.0"));
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * user touched the page
	 */
	@Override
	protected boolean onSingleTapConfirmed(MotionEvent e) {
		PageElem result = null;
		Matrix m = getImageViewMatrix();
		float[] pointsOrg = new float[2];
		float[] posXY = { e.getX(), e.getY() };
		m.mapPoints(pointsOrg, posXY);
		// no page bitmap while the page is (re)loading
		if (mBitmapDisplayed.getBitmap() == null) {
			return false;
		}
		// check for the position of the current displayed image in the view
		RectF rect = new RectF(0f, 0f, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap()
				.getHeight());
		m.mapRect(rect);
		// compute relative position regarding the image size
		float perX = (e.getX() - rect.left) / rect.width();
		float perY = (e.getY() - rect.top) / rect.height();
		// set image for area selection
		BitmapHolder.getInstance().setCurrentBitmap(mBitmapDisplayed.getBitmap());
		mPage = Data.getInstance().getPage();
		if (mPage != null) {
			result = mPage.findElem(perX, perY);
			// no area found while the pages are still loading
			if (result == null && Data.getInstance().getPages().getLoaded() == 0) {
				Toast.makeText(getContext(), R.string.busy, Toast.LENGTH_SHORT).show();
			}
		}
		if (mListener != null && result != null) {
			mListener.onSelection(result, false);
		}
		// Always returns false, even when a selection was delivered.
		return false;
	}

	/**
	 * paging is allowed if the page is not zoomed or the border is reached
	 */
	public boolean scrollAllowed(int wantedX, int wantedY, boolean forward) {
		boolean result = true;
		// no paging while no page is visible
		if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null || !isLoaded) {
			return false;
		}
		// find current position in the image
		if (mCurrentScaleFactor != 1.0f && wantedX != -1) {
			Matrix m = this.getImageViewMatrix();
			// check for the position of the current displayed image in the view
			float p[] = new float[9];
			m.getValues(p);
			// p[2] is the matrix x translation, i.e. the image's left edge in view pixels.
			float xAktuell = p[2];
			float vieww = this.getWidth();
			RectF rect = new RectF(0f, 0f, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
			m.mapRect(rect);
			float rest = xAktuell + rect.width() - vieww;
			// check if we have even reached the border
			if (forward) {
				// Forward paging needs the image's right edge within 30 px of the view's right
				// edge. Example: left -1000, width 2080, view 1080 gives 0, which allows it.
				result = Math.abs(xAktuell + rect.width() - vieww) <= 30f;
			} else {
				// Backward paging needs the image's left edge no more than 3 px left of the view.
				result = rect.left >= -3f;
			}
		}
		return result;
	}

	/**
	 * called if a page need to be "loaded"
	 */
	public void startPage(Page aPage) throws Exception {
		mPage = aPage;
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.setImageResource(R.drawable.progress_small);
		// Spinner of ten turns per 6 s around the view centre, repeated
		// until a loader callback calls clearAnimation.
		RotateAnimation rotateD = new RotateAnimation(0, 10 * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateD.setDuration(6000);
		rotateD.setRepeatCount(Animation.INFINITE);
		this.startAnimation(rotateD);
		// where the page is located
		this.LOG_INFO = mPage.getNummer();
		// add to list of active pages, once; a restart (setPageScale) cancels a task still loading
		if (!mActiv.contains(this)) {
			mActiv.add(this);
		}
		if (loaderTask != null) {
			loaderTask.cancel(true);
		}
		// Either task sets isLoaded false when built and true again in onPostExecute or
		// onCancelled.
		if (MSHTask) {
			this.loaderTask = new MSHLoaderTask(this);
			this.loaderTask.execute();
		} else {
			this.loaderTask = new LoaderTask(this);
			this.loaderTask.execute();
		}
	}

	/**
	 * adds a listener
	 */
	public void setElemListener(ElemSelectionListener selListener) {
		this.mListener = selListener;
		// A null listener is the teardown signal: cancel loading, free the bitmap, leave mActiv
		// and drop the drawables.
		if (selListener == null) {
			// close activity
			isCanceled = true;
			// cancel the task
			if (loaderTask != null && !loaderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				try {
					loaderTask.cancel(true);
				} catch (Throwable e) {
					Log.i("pdf", getPage().getNummer() + " destroy: loadertask " + e.getMessage());
				}
				try {
					// A short pause after cancel(true) gives the background render a chance to
					// notice the cancellation.
					Thread.sleep(100);
				} catch (Exception e2) {
				}
			}
			// destroy the bitmaps
			this.recycleBitmap();
			// removeit from the activ list
			mActiv.remove(this);
			// unlock bitmap
			this.setImageDrawable(null);
			this.setBackgroundDrawable(null);
			// unlock ref
			this.dispose();
		}
	}

	public Point getParentSize() {
		return this.parentsize;
	}

	// no action needed on activation
	public void setActive(boolean active) {
	}

	/**
	 * returns the page information
	 */
	public Page getPage() {
		// Never returns null; without a page a placeholder numbered "0" is returned, so callers
		// can read getNummer() without a check.
		return mPage != null ? mPage : new Page("0", "", "");
	}

	/** free memory */
	@Override
	protected void finalize() throws Throwable {
		// destroy the bitmaps
		this.recycleBitmap();
		if (mActiv.contains(this)) {
			mActiv.remove(this);
		}
		super.finalize();
	}

	/**
	 * free bitmap
	 */
	public synchronized void recycleBitmap() {
		// cancel drawing cache
		this.destroyDrawingCache();
		// remove resources
		if (bitmapOK && mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null) {
			// unlock ref
			Bitmap bmd = mBitmapDisplayed.getBitmap();
			// Detach before recycling so the view never draws a recycled bitmap. Only a rendered
			// page (bitmapOK) gets here, never the fallback resource icon.
			setImageBitmap(null);
			// do the recycle
			BitmapHolder.getInstance().recycleBitmap(bmd);
		}
	}

	public static Bitmap currentBitmap() {
		return BitmapHolder.getInstance().getCurrentBitmap();
	}

	/**
	 * free all ref
	 */
	public static void reset() {
		// Tears down every active view, then empties the list and releases the shared current
		// bitmap.
		// backwards: setElemListener(null) removes the view from the list
		for (int i = mActiv.size() - 1; i >= 0; i--) {
			PDFView view = mActiv.get(i);
			view.setElemListener(null);
			view.setImageDrawable(null);
			view.setBackgroundDrawable(null);
		}
		mActiv.clear();
		// unlock ref
		BitmapHolder.getInstance().setCurrentBitmap(null);
	}

	/**
	 * checks if an active page shows the given bitmap
	 */
	public static boolean isActiv(RotateBitmap bitmap) {
		boolean result = false;
		for (int i = 0; i < mActiv.size(); i++) {
			PDFView view = mActiv.get(i);
			// Matches by page number, since the loader tasks set IDENT from getNummer().
			if (view.LOG_INFO.equals(bitmap.IDENT)) {
				return true;
			}
		}
		return result;
	}

	/**
	 * sets a new page scale and reloads the active pages
	 */
	public static void setPageScale(String ps) {
		try {
			float f = Float.parseFloat(ps);
			// An unchanged scale returns before anything is freed or reloaded.
			if (f == pageScale) {
				return;
			}
			pageScale = f;
			// recyle all active Bitmap
			for (int i = 0; i < mActiv.size(); i++) {
				PDFView view = mActiv.get(i);
				view.recycleBitmap();
			}
			// clear bitmap holder
			BitmapHolder.getInstance().clear();
		} catch (NumberFormatException e2) {
			// ignored if not an float
		}
		// reset after some time
		Handler h = new Handler();
		// reopen all active view
		for (int i = 0; i < mActiv.size(); i++) {
			// Also reached when ps does not parse; the active pages then restart at the old scale.
			// Each restart is posted 10 ms later on the calling thread's Looper, so this must run
			// on a thread that has one.
			final PDFView view = mActiv.get(i);
			h.postDelayed(new Runnable() {
				public void run() {
					try {
						view.startPage(view.getPage());
					} catch (Throwable e) {
					}
				}
			}, 10);
		}
	}

	/**
	 * paint additional patch information
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// A loaded view whose bitmap is gone or recycled is cleared instead of drawn, since
		// drawing a recycled Bitmap throws.
		RotateBitmap bitmap = this.getDisplayBitmap();
		// check for not recycled display bitmap
		if (isLoaded && bitmap != null && (bitmap.getBitmap() == null || bitmap.getBitmap().isRecycled())) {
			// force new rendering
			super.setImageDrawable(null);
		} else {
			// paint the page
			super.onDraw(canvas);
			// paint the patch
			if (mPatchBm != null && mPatchArea != null) {
				try {
					canvas.save();
					setImageMatrix(new Matrix());
					canvas.drawBitmap(mPatchBm, 0f, 0f, null);
					canvas.restore();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * called if the view should restore it's saved information.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Load PDF Bitmap
	 */
	public class MSHLoaderTask extends AsyncTask<String, Void, Boolean> {
		/** View to display */
		private PDFView view = null;
		/** Last exception message */
		private String lastError = "";
		/** Loaded bitmap */
		private Bitmap bitmap = null;
		/** Syncronize access to MuPDF */
		private static final String nativ = "nativ";

		/**
		 * Constructor
		 * 
		 * @param view
		 *            the view
		 */
		public MSHLoaderTask(PDFView view) {
			this.view = view;
			this.view.isLoaded = false;
			// Decremented again in exactly one of onPostExecute or onCancelled.
			openTasks++;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Display the loaded bitmap
		 * 
		 * @param result
		 *            result of the background execution
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			openTasks--;
			view.clearAnimation();
			if (bitmap != null) {
				view.setScaleType(ImageView.ScaleType.MATRIX);
			}
			// display the loaded bitmap
			final RotateBitmap b = new RotateBitmap();
			b.IDENT = view.getPage().getNummer();
			b.setBitmap((bitmap != null) ? bitmap : BitmapFactory.decodeResource(view.getContext().getResources(),
					android.R.drawable.presence_offline));
			view.setImageRotateBitmapReset(b);

			// bitmapOK stays false for the fallback icon, so recycleBitmap never recycles a
			// resource bitmap.
			view.bitmapOK = bitmap != null;
			view.isLoaded = true;
			// Drop the task's reference; the view now holds the bitmap.
			bitmap = null;
			if (view.lackmemory && view.getContext() instanceof PagePDFActivity) {
				((PagePDFActivity) view.getContext()).onNoMemoryAvail();
			}
		}

		/**
		 * Operation was cancelled
		 */
		@Override
		protected void onCancelled() {
			openTasks--;
			if (bitmap != null) {
			}
			// Recycle a render that finished before the cancellation took effect.
			if (bitmap != null) {
				BitmapHolder.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}
			view.clearAnimation();
			final RotateBitmap b = new RotateBitmap(null, 0);
			b.IDENT = view.getPage().getNummer();
			view.setImageRotateBitmapReset(b);
			// isLoaded with an empty bitmap makes onDraw clear the drawable.
			view.isLoaded = true;
		}

		/**
		 * create page frombackground thread
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				long startTime = System.currentTimeMillis();
				view.lackmemory = false;
				String pdfpath = view.getPage().getPath();
				// load the file if it is not cached locally
				if (pdfpath.length() == 0 || !new File(pdfpath).exists()) {
					// An empty path or a missing file makes the loader store the PDF first; the
					// returned path is the one rendered.
					pdfpath = Data.getInstance().getLoader().storePDF(view.getPage());
					FileLogger.log("pages", "stored " + mPage.getPdf() + ":" + view.getPage().getPath());
					Log.i("pdf", view.getPage().getNummer() + " pdf done " + (System.currentTimeMillis() - startTime) + " ms");
				}
				startTime = System.currentTimeMillis();
				// Both loader classes lock on the interned literal "nativ", the same object, so
				// only one page renders at a time across both task types.
				synchronized (nativ) {
					// not canceled?
					if (this.isCancelled()) {
						// The return value is unused after cancellation, because AsyncTask then
						// calls onCancelled instead of onPostExecute.
						return true;
					}
					// Without a page rect a 900x1500 page is assumed.
					float pw = 900;
					float ph = 1500;
					if (view.getPage().getRect() != null) {
						pw = view.getPage().getRect().width;
					}
					if (view.getPage().getRect() != null) {
						ph = mPage.getRect().height;
					}

					// compute real size according to parent size
					float realSizeScale = (float) view.getParentSize().x / pw;
					// Fit the page to the parent width. Example: parent 1080, pw 900 gives 1.2 and
					// a size of 1080x1800; with pageScale 1.5, w and h become 1620x2700.
					final PointF size = new PointF(pw * realSizeScale, ph * realSizeScale);
					long startRender = System.currentTimeMillis();
					if (!(BitmapHolder.getInstance().setupMemory(pageScale, size.x, size.y))) {
						view.lackmemory = true;
						throw new Exception("missing memory");
					}
					// Adding 0.5 before the cast rounds to the nearest pixel.
					int w = (int) (size.x * pageScale + 0.5);
					int h = (int) (size.y * pageScale + 0.5);
					bitmap = null;
					// The OutOfMemoryError fallback starts from the holder's current scale.
					PDFView.locpageScale = BitmapHolder.getInstance().getCurrentPageScale();
					// Up to five attempts with a 200 ms pause between them; cancellation is
					// checked before and after each.
					for (int retry = 0; retry < 5 && bitmap == null; retry++) {
						if (this.isCancelled()) {
							return true;
						}
						try {
							bitmap = BitmapHolder.getInstance().getBitmap(w, h);
							// The holder may return a different size, so render at the bitmap's
							// actual size.
							w = bitmap.getWidth();
							h = bitmap.getHeight();
							MuPDFCore.drawPage(bitmap, pdfpath, w, h, 0, 0, w, h);
							break;
						} catch (OutOfMemoryError e2) {
							// On OutOfMemoryError the shared locpageScale shrinks by a quarter
							// (1.0, 0.75, 0.5625, ...), and the next attempt uses it instead of
							// pageScale.
							PDFView.locpageScale = PDFView.locpageScale - (PDFView.locpageScale * (float) 1.0 / 4);
							try {
								long nativemaxsize = Debug.getNativeHeapAllocatedSize() / 1048;
								long nativefree = Debug.getNativeHeapFreeSize() / 1048;
							} catch (Throwable et) {
								Log.e("pdf", "MemoryInfo: " + et.getMessage());
							}
							w = (int) (size.x * PDFView.locpageScale + 0.5);
							h = (int) (size.y * PDFView.locpageScale + 0.5);
							bitmap = null;
						} catch (Throwable e) {
							Log.i("pdf", view.getPage().getNummer() + " " + e.getMessage() + " retrying...");
							// Other failures free the bitmap and retry at the same size.
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
						}
						if (this.isCancelled()) {
							return true;
						}
						try {
							Thread.sleep(200);
						} catch (Exception e2) {
						}
					}
					// Every attempt failed: lackmemory makes onPostExecute notify the activity.
					if (bitmap == null) {
						view.lackmemory = true;
						throw new Exception("missing memory");
					}
					Log.i("pdf", view.getPage().getNummer() + " view done " + pageScale + " target: " + w + "x" + h + " "
							+ (startRender - startTime) + "/" + (System.currentTimeMillis() - startTime) + " ms");
				}
				return true;
			} catch (final Throwable e) {
				lastError = e.getMessage();
				Log.e("pdf", view.getPage().getNummer() + " Bitmap error: " + lastError, e);
				// Any failure frees the partly rendered bitmap and returns false; onPostExecute
				// then shows the fallback icon.
				BitmapHolder.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}
			return false;
		} // doInBackground
	} // inner class

	/**
	 * Load PDF Bitmap
	 */
	public class LoaderTask extends AsyncTask<String, Void, Boolean> {
		/** View to display */
		private PDFView view = null;
		/** Last exception message */
		private String lastError = "";
		/** Loaded bitmap */
		private Bitmap bitmap = null;
		/** Syncronize access to MuPDF */
		private static final String nativ = "nativ";

		/**
		 * Constructor
		 * 
		 * @param view
		 *            the view
		 */
		public LoaderTask(PDFView view) {
			// Unlike MSHLoaderTask, this task does not count openTasks.
			this.view = view;
			this.view.isLoaded = false;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Display the loaded bitmap
		 * 
		 * @param result
		 *            result of the background execution
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			view.clearAnimation();
			if (bitmap != null) {
				view.setScaleType(ImageView.ScaleType.MATRIX);
			}
			// display the loaded bitmap
			final RotateBitmap b = new RotateBitmap();
			b.IDENT = view.getPage().getNummer();
			b.setBitmap((bitmap != null) ? bitmap : BitmapFactory.decodeResource(view.getContext().getResources(),
					android.R.drawable.presence_offline));
			view.setImageRotateBitmapReset(b);

			view.bitmapOK = bitmap != null;
			view.isLoaded = true;
			bitmap = null;
			if (view.lackmemory && view.getContext() instanceof PagePDFActivity) {
				((PagePDFActivity) view.getContext()).onNoMemoryAvail();
			}
		}

		/**
		 * Operation was cancelled
		 */
		@Override
		protected void onCancelled() {
			if (bitmap != null) {
			}
			if (bitmap != null) {
				BitmapHolder.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}
			view.clearAnimation();
			final RotateBitmap b = new RotateBitmap(null, 0);
			b.IDENT = view.getPage().getNummer();
			view.setImageRotateBitmapReset(b);
			view.isLoaded = true;
		}

		/**
		 * create page frombackground thread
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				long startTime = System.currentTimeMillis();
				view.lackmemory = false;
				String pdfpath = view.getPage().getPath();
				// load the file if it is not cached locally
				if (pdfpath.length() == 0 || !new File(pdfpath).exists()) {
					pdfpath = Data.getInstance().getLoader().storePDF(view.getPage());
					FileLogger.log("pages", "stored " + mPage.getPdf() + ":" + view.getPage().getPath());
					Log.i("pdf", view.getPage().getNummer() + " pdf done " + (System.currentTimeMillis() - startTime) + " ms");
				}
				startTime = System.currentTimeMillis();
				synchronized (nativ) {
					// not canceled?
					if (this.isCancelled()) {
						return true;
					}
					MuPDFCore muCore = new MuPDFCore(view.getPage().getPath());
					// A document without pages is treated as corrupt; deleting the cached file
					// makes the next load store it again.
					if (muCore.countPages() == 0) {
						// corrupt pdf detected
						muCore.onDestroy();
						Log.i("pdf", view.getPage().getNummer() + " deleting wrong pdf");
						// delete the file from local cache
						try {
							new File(pdfpath).delete();
						} catch (Throwable e) {
						}
						throw new Exception("pdf Error");
					}
					// Fills muCore.pageWidth and pageHeight for page 0, which size the bitmap
					// below.
					muCore.getPageSize(0);
					long startRender = System.currentTimeMillis();
					if (!(BitmapHolder.getInstance().setupMemory(pageScale, muCore.pageWidth, muCore.pageHeight))) {
						// close mupdf
						muCore.onDestroy();
						view.lackmemory = true;
						throw new Exception("missing memory");
					}
					// The OutOfMemoryError fallback starts from the holder's current scale.
					locpageScale = BitmapHolder.getInstance().getCurrentPageScale();
					int w = (int) (muCore.pageWidth * pageScale + 0.5);
					int h = (int) (muCore.pageHeight * pageScale + 0.5);

					bitmap = null;
					for (int retry = 0; retry < 5 && bitmap == null; retry++) {
						if (this.isCancelled()) {
							return true;
						}
						try {
							bitmap = BitmapHolder.getInstance().getBitmap(w, h);
							w = bitmap.getWidth();
							h = bitmap.getHeight();
							muCore.drawPage(bitmap, w, h, 0, 0, w, h);
							// close mupdf
							muCore.onDestroy();
							break;
						} catch (OutOfMemoryError e2) {
							locpageScale = locpageScale - (locpageScale * (float) 1.0 / 4);
							try {
								long nativemaxsize = Debug.getNativeHeapAllocatedSize() / 1048;
								long nativefree = Debug.getNativeHeapFreeSize() / 1048;
							} catch (Throwable et) {
								Log.e("pdf", "MemoryInfo: " + et.getMessage());
							}
							w = (int) (muCore.pageWidth * locpageScale + 0.5);
							h = (int) (muCore.pageHeight * locpageScale + 0.5);
							bitmap = null;
						} catch (Throwable e) {
							Log.i("pdf", view.getPage().getNummer() + " " + e.getMessage() + " retrying...");
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
						}
						if (this.isCancelled()) {
							return true;
						}
						try {
							Thread.sleep(200);
						} catch (Exception e2) {
						}
					}
					if (bitmap == null) {
						view.lackmemory = true;
						throw new Exception("missing memory");
					}
					Log.i("pdf", view.getPage().getNummer() + " view done " + pageScale + " target: " + w + "x" + h + " "
							+ (startRender - startTime) + "/" + (System.currentTimeMillis() - startTime) + " ms");
				}
				return true;
			} catch (final Throwable e) {
				lastError = e.getMessage();
				Log.e("pdf", view.getPage().getNummer() + " Bitmap error: " + lastError, e);
				BitmapHolder.getInstance().recycleBitmap(bitmap);
				bitmap = null;
			}
			return false;
		} // doInBackground
	} // inner class
}
