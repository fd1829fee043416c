/*
 * Shows one page element as a zoomable image: first as a crop of a page bitmap that is already
 * loaded, then as a sharper patch rendered from the page's PDF. start runs LoaderTask, which waits
 * for the current page view's bitmap and cuts the element out of it. 50 ms later addHq starts a
 * background render of a high-resolution patch, and once that patch has a bitmap, onDraw and
 * getBitmap use it instead of the crop. Calling setElemListener with null cancels the render,
 * frees the patch bitmap and drops the page references.
 */
package de.galvaza.android.digipaper.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.galvaza.android.Activity.BaseActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.view.imagezoom.ImageViewTouch;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerArticleScrollListener;
import de.galvaza.mupdf.MuPDFCore;
import de.galvaza.mupdf.PatchInfo;
import de.galvaza.mupdf.SafeAsyncTask;

import java.io.File;
import java.io.IOException;

public class ZoomableImageView extends ImageViewTouch implements PagerArticleScrollListener {

    private static final String TAG = "ZoomableImageView";
    private PageList.Page mPage = null;
    private PageList.PageElem mElem = null;
    /**
     * Size of the source page bitmap and the element's crop rectangle within it; LoaderTask sets
     * both.
     */
    private Point mSize = new Point();
    private Rect mRect = new Rect();
    protected BitmapDrawableView mPatch = null;
    protected SafeAsyncTask<PatchInfo, Void, PatchInfo> mDrawPatch;
    protected Rect mPatchArea;
    protected Point mPatchViewSize;
    /**
     * Posts the delayed addHq call on the thread that created the view.
     */
    private Handler zoomHandler = new Handler();
    /**
     * Bitmap and geometry of the latest requested patch; teardown recycles its bitmap if it is
     * still set.
     */
    private PatchInfo mPatchInfo = null;
    /**
     * Progress dialog shown while LoaderTask runs; its onPostExecute dismisses it.
     */
    private Dialog progress = null;


    public ZoomableImageView(Activity context) {
        super(context);
        mRescale = false;
    }

    public PageList.Page getPage() {
        return mPage;
    }

    /**
     * Prefers the high-resolution patch and falls back to the cropped bitmap.
     */
    public Bitmap getBitmap() {
        if (mPatch != null && mPatch.getImageBitmap() != null)
            return mPatch.getImageBitmap();
        return getDisplayBitmap().getBitmap();
    }

    /**
     * Tells the pager whether it may move to the neighbouring item: while zoomed in, only once the
     * image's edge in that direction is reached.
     */
    @Override
    public boolean scrollAllowed(
            int x, int y,
            boolean vorwaerts) {
        boolean ret = true;
        // When not zoomed in, with nothing displayed, or with x == -1, scrolling is always
        // allowed.
        if (mCurrentScaleFactor <= 1.0f)
            return true;
        if (mBitmapDisplayed == null || mBitmapDisplayed.getBitmap() == null)
            return true;
        if (x == -1)
            return true;
        Matrix m = getImageViewMatrix();
        float[] mvals = new float[9];
        m.getValues(mvals);
        // Index 2 of the matrix values is the horizontal translation.
        float curX = mvals[2];
        float w = getWidth();
        RectF rect = new RectF(0, 0, mBitmapDisplayed
                .getBitmap().getWidth(),
                mBitmapDisplayed.getBitmap().getHeight());

        // Map the rectangle to the current bitmap matrix
        m.mapRect(rect);

        float f = rect.width() + curX - w;
        // Forward needs the right edge within 30 px of the view's right edge; e.g. a mapped width
        // of 2000, curX -985 and a view width of 1000 give 15, so scrolling is allowed. Backward
        // needs the left edge no more than 3 px past the view's left.
        if (vorwaerts) {
            if (Math.abs(rect.width() + curX - w) > 30)
                ret = false;
        } else if (rect.left < -3)
            ret = false;
        return ret;
    }


    /**
     * Shows the given bitmap directly, with no loading task, progress dialog or high-resolution
     * patch.
     */
    public void start(PageList.Page aPage, PageList.PageElem elem, Bitmap bitmap) throws Exception {
        mPage = aPage;
        mElem = elem;

        setImageBitmapReset(bitmap, 0, true);
    }

    @Override
    public void start(PageList.Page aPage, PageList.PageElem elem) throws Exception {
        mPage = aPage;
        mElem = elem;
        progress = BaseActivity.getProgress(getContext());
        LoaderTask t = new LoaderTask(this);
        t.execute();
        // The page is captured so the error log still has its number; the 50 ms delay lets
        // LoaderTask start before the heavier patch render.
        if (mPage != null) {
            final PageList.Page rPage = mPage;
            zoomHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        addHq();
                    } catch (Throwable e) {
                        Log.e("ImageView", (rPage != null ? rPage.getNummer() : "") + " " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, 50);
        }
    }

    @Override
    public PageList.PageElem getElem() {
        return mElem;
    }

    @Override
    public void setElemListener(ElemSelectionListener selListener) {
        // Only null acts as teardown; a non-null listener is ignored.
        if (selListener == null) {
            try {
                if (mDrawPatch != null) {
                    mDrawPatch.cancel(true);
                    mDrawPatch.ready();
                    mDrawPatch = null;
                }
                if (mPatch != null) {
                    mPatch.resetImageBitmap(null);
                    mPatch = null;
                }
                if (mPatchInfo != null) {
                    if (mPatchInfo.bm != null) {
                        mPatchInfo.bm.recycle();
                        mPatchInfo.bm = null;
                    }
                    mPatchInfo = null;
                }
                mPage = null;
                mElem = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the element at several times the display width from the page's PDF into a new bitmap
     * on a background task, replacing any earlier patch request.
     */
    public void addHq() {
        final PageList.Page rPage = mPage;
        if (rPage != null) {
            // Cancels any earlier render, so only the newest patch task can deliver a bitmap.
            if (mDrawPatch != null) {
                mDrawPatch.cancel(true);
                mDrawPatch.ready();
                mDrawPatch = null;
            }
            if (mPatch == null)
                mPatch = new BitmapDrawableView();
            else
                mPatch.resetImageBitmap(null);
            float w = 0, h = 0;
            if (rPage.getRect() != null && rPage.getRect().width != 0)
                w = rPage.getRect().width;
            if (rPage.getRect() != null && rPage.getRect().height != 0)
                h = rPage.getRect().height;
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Bitmap bm;
            Point patchViewSize;
            Rect patchArea;
            try {
                // The whole page is scaled to four display widths, e.g. a 1080 px display and a
                // page width of 540 give a scale of 8 and a page size of 4320 by 8 × h; the bitmap
                // only covers the element's area at that size.
                float mSourceScale = display.getWidth() * 4.0f / w;
                patchViewSize = new Point((int) (w * mSourceScale),
                        (int) (h * mSourceScale));

                patchArea = rPage.transform(patchViewSize.x, patchViewSize.y, getElem().rect, 1);

                bm = Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) {
                // retry with half the resolution
                float mSourceScale = display.getWidth() * 2.0f / w;
                patchViewSize = new Point((int) (w * mSourceScale),
                        (int) (h * mSourceScale));
                patchArea = rPage.transform(patchViewSize.x, patchViewSize.y, getElem().rect, 1);
                bm = Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888);
            }
            mPatchInfo = new PatchInfo(bm,patchViewSize,patchArea );
            mDrawPatch = new SafeAsyncTask<PatchInfo, Void, PatchInfo>() {


                @Override
                protected PatchInfo doInBackground(PatchInfo... v) {
                    // Hands the same PatchInfo to onPostExecute on success, or null when the
                    // render failed.
                    return drawPage(rPage, v[0].bm, v[0].patchViewSize.x, v[0].patchViewSize.y, v[0].patchArea.left, v[0].patchArea.top, v[0].patchArea.width(), v[0].patchArea.height()) ? v[0] : null;
                }

                @Override
                protected void onPostExecute(final PatchInfo v) {
                    // mPatch is null after teardown, so a late result is not shown; nor is a failed
                    // render (null), so the piece cut from the page stays.
                    if (mPatch != null && v != null) {
                        mPatchViewSize = v.patchViewSize;
                        mPatchArea = v.patchArea;
                        mPatch.resetImageBitmap(v.bm);
                        invalidate();
                    }
                }

                @Override
                protected void onCancelled(PatchInfo v) {
                    if (v != null && mPatch != null)
                        mPatch.resetImageBitmap(null);
                }
            };
            mDrawPatch.safeExecute(mPatchInfo);
        }
    }

    /**
     * Failures are logged and swallowed, which leaves bm undrawn and returns false.
     */
    protected boolean drawPage(PageList.Page page, Bitmap bm, int sizeX, int sizeY,
                            int patchX, int patchY,
                            int patchWidth, int patchHeight) {
        if (page != null) {
            try {
                String path = page.getPath();
                // An empty page path falls back to the PDF path that the loader gives.
                if (path.length() == 0)
                    path = Data.getInstance().getLoader().getPDFPath(page);
                // File.length returns 0 for a missing file as well as an empty one, so both count
                // as not found.
                if (new File(path).length() == 0) {
                    throw new IOException("not found");
                }
                // mPatchInfo is null while MuPDF draws, so teardown in setElemListener does not
                // recycle this bitmap mid-draw; it is restored afterwards.
                PatchInfo patchinfo = mPatchInfo;
                mPatchInfo = null;
                // Identical string literals are one interned object, so this lock serializes
                // native renders across every instance.
                synchronized ("nativ") {
                    if (!MuPDFCore.drawPage(bm, path, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight)) {
                        throw new IOException("PDF Error");
                    }
                    Log.i("ImageView", page.getNummer() + " Page: " + patchWidth + "x" + patchHeight + " done");
                }
                mPatchInfo = patchinfo;
                return true;
            } catch (Throwable e) {
                Log.e("ImageView", (page != null ? page.getNummer() : "X") + " " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (mPatch != null && mPatch.getImageBitmap() != null) {
                // Laying the patch out on the current mapped bitmap rectangle makes it follow zoom
                // and pan like the crop would.
                RectF rect = getBitmapRect();
                mPatch.layout((int) (rect.left), (int) (rect.top), (int) (rect.right), (int) (rect.bottom));
                mPatch.Draw(canvas);
            } else {
                super.onDraw(canvas);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the crop on a background thread, then shows it and dismisses the progress dialog; it
     * writes mSize and mRect of the enclosing view.
     */
    public class LoaderTask extends AsyncTask<String, Void, Boolean> {
        private ZoomableImageView view = null;
        private String lastError = "";
        private Bitmap bitmap = null;

        public LoaderTask(ZoomableImageView imageView) {
            this.view = imageView;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // When loading failed, a system offline icon is shown instead.
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(view.getContext().getResources(),
                        android.R.drawable.presence_offline);
            view.setImageBitmapReset(bitmap, 0, true);
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            try {
                long beg = System.currentTimeMillis();

                Bitmap orig = null;
                // Polls up to 20 times, 500 ms apart, about ten seconds in all, for the current
                // page view's full bitmap before failing with the not-found message.
                for (int i = 0; orig == null; i++) {
                    if (i < 20) {
                        orig = (BitmapHolder.currentPageView != null
                                && BitmapHolder.currentPageView.getPageView() != null)
                                ? BitmapHolder.currentPageView.getPageView().getEntireBitmap() : null;

                        if (orig != null)
                            break;
                        Thread.sleep(500);
                        // Logs at attempts 0 and 10 only.
                        if (i % 10 == 0)
                            Log.i("startArticle", ZoomableImageView.this.getPage().getNummer() + " waiting for Bitmap");
                    } else {
                        throw new Exception(view.getContext().getString(R.string.notfound));
                    }
                }

                long beg1 = System.currentTimeMillis();
                mSize = new Point(orig.getWidth(), orig.getHeight());

                // Maps the element's rectangle onto the source bitmap's pixel size.
                mRect = mPage.transform(orig.getWidth(), orig.getHeight(), view.getElem().rect, 1);

                bitmap = Bitmap.createBitmap(orig, mRect.left, mRect.top, mRect.width(), mRect.height());
                Log.i("pdf", "start view " + String.valueOf(mRect) + (beg1-beg) + "/" + (System.currentTimeMillis() - beg) + " ms");

                return true;
            } catch (Throwable e) {
                lastError = e.getMessage();
                Log.e("ImageView", " " + lastError);
                return false;
            }
        }
    }

}
