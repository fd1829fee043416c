/*
 * Shows a whole PDF page in a zoomable ReaderView and turns taps into link openings or element
 * selections. A page is started either synchronously with startPage or in the background with
 * startPageJob. Both go through prepareStartPage, which downloads the PDF when the local file is
 * missing or empty and works out the page size, and then install a MuPDFPageAdapter for that path
 * and size. setElemListener doubles as activation: a listener marks this view as the current page,
 * while null cancels a pending start, releases the page view and clears the reader. mPage and
 * mPdfPath are shared between the UI thread and the background task.
 */
package de.galvaza.mupdf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import de.galvaza.android.Activity.BaseActivity;
import de.galvaza.android.Activity.BasePageActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.view.BitmapDrawableView;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerScrollListener;

import java.io.File;
import java.util.ArrayList;

public class PDFPageView 	extends ReaderView 
						 	implements PagerScrollListener {

	private String mPdfPath = null;
	private PageList.Page mPage = null;
	private ElemSelectionListener mListener = null;
	private PageStarterTask mStarter = null;
	private String mNote = "";
	

	/**
	 * Stores the page but installs only an empty adapter with no path and a 0x0 size; the page
	 * appears after startPage or startPageJob.
	 */
	public PDFPageView(Context c, PageList.Page anElem) {
		super(c);
		
		mPdfPath = null;
		mPage = anElem;

		setAdapter(new MuPDFPageAdapter(c, mPdfPath, new Point(0, 0), mPage));
	}

	
	@SuppressLint("NewApi")
	@Override
	public boolean scrollAllowed(int scrollDistX, int scrollDistY, boolean forward) {
		
		boolean retux = true;
		
		// When zoomed, a forward swipe leaves the view only at the right scroll bound, and a
		// backward one only while the view's left edge is at or right of 0.
		if (getScale() != 1.0f && scrollDistX != -1) {
			MuPDFPageView ccView = getPageView();
			if (ccView != null) {
				Rect scrBounds = getScrollBounds(ccView);
				boolean atBorder = forward && scrBounds.right >= scrBounds.width() - 1;
				float left = ccView.getLeft();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
					left = ccView.getX();
				boolean atLeftBorder = !forward && (left >= 0);
				if (!atBorder && !atLeftBorder)
					retux=false;
			}
		}

		return retux;
	}	
	
	
	/**
	 * startet einen PageStarterTask, der die Seite im Hintergrund vorbereitet
	 * @param aPage
	 */
	@SuppressLint("NewApi")
	public void startPageJob(PageList.Page aPage) {
		// mPage must be set before the task runs, because prepareStartPage returns null while
		// mPage is null.
		mPage=aPage;
		mStarter = new PageStarterTask(this,aPage);
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
		// several pages prepare in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mStarter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		else
			mStarter.execute(new String[0]);
	}	
	/**
	 * bereitet die Seite vor und initialisiert die View
	 */
	@Override
	public void startPage(PageList.Page aPage) throws Exception {
		// Runs prepareStartPage on the calling thread, including any download and the wait for the
		// base page size, so it can block for seconds.
		mPage=aPage;
		Point mPageSize = prepareStartPage(aPage);
		setAdapter(new MuPDFPageAdapter(getContext(), mPdfPath, mPageSize, aPage));
	}
	
   
	@Override
	public void setElemListener(ElemSelectionListener selListener) {	
		mListener = selListener;
		if (selListener != null) {
			MuPDFPageView aPageView = getPageView();
			if (aPageView != null) {
				aPageView.setActive(true);
			}
			
			// my page activity is currently in foreground 
			BitmapHolder.currentPageView = this;
			Log.i("page", getPage().getNummer() + " setCurrentPage: " + (aPageView!=null));
		} else {
			// my page is going to the background, e.g., slides over 
			// means, I must interrupt next calls
			if ((mStarter != null) && !mStarter.getStatus().equals(AsyncTask.Status.FINISHED)) {
				// A starter that is still pending or running is cancelled with interruption, so
				// the sleep in prepareStartPage can end early.
				try {
					Log.i("page", getPage().getNummer() + " interrupting...");
					mStarter.cancel(true);
				} catch (Throwable th) {
					Log.e("page", getPage().getNummer() + " interrupt: " + th.getMessage());
				}
			}
			mStarter = null;
			// With mPage null, getPage returns a placeholder page numbered "0" and
			// prepareStartPage returns null.
			mPage = null;

			MuPDFPageView ccView = getPageView();
			if (ccView != null) {
				ccView.setActive(false);
				ccView.releaseResources();
			}
			clear();
		}
	}


	@Override
	public PageList.Page getPage() {
		// Never returns null: the placeholder keeps log lines that call getNummer from failing
		// after deactivation.
		return (mPage!=null?mPage:new PageList.Page("0", "", ""));
	}


	public MuPDFPageView getPageView() {
		View ccView = getDisplayedView();
		if (ccView instanceof MuPDFPageView)
			ccView = (MuPDFPageView)ccView; 
		else
			ccView = null;
	
		return (MuPDFPageView)ccView;
	}

	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean retux = false;
		
		//eine Geste wird nur eingeleitet, wenn es einen Finger gibt!
		if (e.getPointerCount() > 1) {
			return false;
		}
		
		MuPDFPageView ccView = getPageView();
		if (ccView == null)
			return false;
			
		Rect bRect = new Rect(ccView.getLeft(), ccView.getTop(), ccView.getRight(), ccView.getBottom());
		
		// The tap becomes a fraction of the page view: with left 100, width 800 and a tap at x
		// 500, selX is (500-100)/800 = 0.5.
		float selX = 1.0f * (e.getX() - bRect.left) / bRect.width();
		float selY = 1.0f * (e.getY() - bRect.top) / bRect.height();
		PageList.PageElem res = null;
		BitmapHolder.currentPageView = this;
		// Elements are looked up on the page held by Data, not on mPage, and only when Data also
		// has a page list.
		PageList.Page aPage = Data.getInstance().getPage();
		PageList aPages = Data.getInstance().getPages();
		if (aPage != null && aPages != null) {
			res = aPage.findElemIgnoreImage(selX, selY);
			// The busy toast appears only when the tap hits no element and the page list reports 0
			// loaded.
			if (res == null && aPages.getLoaded() == 0)
				Toast.makeText(getContext(), R.string.busy, Toast.LENGTH_SHORT).show();
		}

		// Link-View testen, falls darauf getappt wurde
		BitmapDrawableView linkView = ccView.getLinkView();
		if (aPage != null && linkView != null) {
		   try {
			   ArrayList<PageList.PageElem> eLinks = aPage.getLinks();
			   // A tap inside the link view's target rectangle opens the first link of the first
			   // link element and ends handling; an exception here is printed and the tap falls
			   // through to element handling.
			   if (eLinks.size() > 0 && linkView.getTargetRect().contains((int) e.getX(), (int) e.getY())){
				    BasePageActivity.startLinkView(getContext(), eLinks.get(0).getLinks().get(0));
				    return true;
			   }
		   } catch (Throwable ex) {
			   System.err.println("onSingleTapConfirmed: " + ex.getMessage());
		   }
	    }
		
		// An element's own link wins over the selection listener; with no element, or no link and
		// no listener, the tap is left unhandled and false is returned.
		if (res != null && res.getSelLink() != null) {
			BasePageActivity.startLinkView(getContext(), res.getSelLink());
			retux =true;			
		} else	if (mListener != null && res != null) {
			mListener.onSelection(res, false);
			retux = true;
		}

		
		return retux;
	}
	
	
	
	@Override
	protected void onSettle(View v) {
		MuPDFPageView pageView = getPageView();
		if (pageView != null) {
			try {
				pageView.addHq();
			} catch (Throwable ex) {
				Log.e("size", getPage().getNummer() + " Error onSettle: " + ex.getMessage());
			}
		}
	}
	
	@Override
	protected void onUnsettle(View v) {
		MuPDFPageView pageView = getPageView();
		if (pageView != null)
			pageView.removeHq();
	}
	
	

	/**
	 * bereitet die Seite zur Darstellung vor und liefert die Seitengröße
	 */
	protected Point prepareStartPage(PageList.Page aPage) throws Exception {
		
		
		String filePath = aPage.getPath();
		File myFile = new File(filePath);
		// A missing or zero-length local file leads to a blocking download through the loader
		// before the size is worked out.
		if (filePath.length() == 0  || !myFile.exists() || myFile.length() == 0) { 
			// Seite als PDF herunterladen
			long beg = System.currentTimeMillis();
			Data.getInstance().getLoader().storePDF(aPage);
			Log.i("pdf", (aPage != null ? aPage.getNummer() : "") + " pdf done " + (System.currentTimeMillis()-beg) + " ms");
		}
		
		// Checks the view's mPage, not the argument, so after deactivation the method returns null
		// without touching mPdfPath.
		if (mPage != null) {
			
			mPdfPath = aPage.getPath();
			PointF pageSize = Data.getInstance().getBasePageSize();
			float w = (aPage != null && aPage.getRect() != null && aPage.getRect().width != 0? aPage.getRect().width : 0);
			float h = (aPage != null && aPage.getRect() != null && aPage.getRect().height != 0? aPage.getRect().height : 0);
			// A page rect with both sides nonzero decides the size directly, e.g. 600.5 by 850.9
			// gives 600x850.
			if (w != 0 && h != 0) {
				pageSize = new PointF(w, h);
				return new Point((int)w, (int)h);
			} else {
			  // local page size must be set
			  for (int step = 0; pageSize == null && step < 100; step++) {
				  Thread.sleep(50);
				  pageSize = Data.getInstance().getBasePageSize();
				  if (step % 10 == 0)Log.i("startPage", getPage().getNummer() + " waiting for PageSize");
			  }
			  if (pageSize == null)
				  pageSize = new PointF(300, 500);
			  // Each side falls back on its own: a rect of width 600 and height 0 with a base size
			  // of 800x1100 yields 600x1100.
			  w = (aPage != null && aPage.getRect() != null && aPage.getRect().width != 0? aPage.getRect().width : pageSize.x);
			  h = (aPage != null && aPage.getRect() != null && aPage.getRect().height != 0? aPage.getRect().height : pageSize.y);

			  return new Point((int)w, (int)h);
			}
		}
			
		return null;
	}
	
	

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void setActive(boolean active) {
		// Forwards the active state to the displayed page view and does nothing while none is
		// shown.
		MuPDFPageView aPageView = getPageView();
		if (aPageView != null) {
			aPageView.setActive(active);
		}
	}	

	
	/**
	 * String Param, Void Progress, Boolean Result
	 *
	 */
	private class PageStarterTask extends AsyncTask<String, Void, Boolean> {
		

		private PageList.Page mPage = null;
		private PDFPageView mView = null;
		
		/**
		 * Replaced by the result of prepareStartPage, which may be null; doInBackground then
		 * reports false.
		 */
		private Point mPageSize = new Point(300, 500);
		private Dialog progress = null;

		public PageStarterTask(PDFPageView webview, PageList.Page page) {
			mPage = page;
			mView = webview;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the background work and is dismissed in
			// onPostExecute or onCancelled.
			progress = BaseActivity.getProgress(mView.getContext());
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... array) {
			
			try {
				// Any failure, including an interruption from cancel, is logged and turned into
				// false instead of propagating.
				mPageSize = mView.prepareStartPage(mPage);
			} catch (Throwable ex) {
				ex.printStackTrace();
				Log.e("PageStarterTask", mPage.getNummer() + " " + ex.getMessage());
				return false;
			}

			return ((mPageSize != null));
		}

		@Override
		protected void onPostExecute(Boolean result) {

			progress.dismiss();
			
			// On false, from a failure or a null size, the dialog still closes but no adapter is
			// installed, so the placeholder adapter stays.
			if (result) {
			   // mPdfPath is the outer field, which prepareStartPage set to the page path.
			   setAdapter(new MuPDFPageAdapter(mView.getContext(), mPdfPath, mPageSize, mPage));
			}
			
			
			
			Log.i("PageStarter", (mPage!=null?mPage.getNummer():"") + " " + result + " done");
		}

		@Override
		protected void onCancelled() {
			// A page swiped away while it starts gets no onPostExecute: its dialog goes here.
			progress.dismiss();
		}
	}


	
}
