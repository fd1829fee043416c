/*
 * Shows one element of a PDF page, given by its rectangle, in a zoomable ReaderView that sits
 * inside a pager. The view starts with an empty adapter, and start replaces it with a one-item
 * MuPDFImageAdapter built from the page path and the element's width and height. That adapter
 * builds or reuses a MuPDFImageView and hands it its size on the UI thread. scrollAllowed tells
 * the pager whether a swipe may leave this view, and onSettle and onUnsettle call addHq and
 * removeHq on the displayed page view.
 */
package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerArticleScrollListener;

public class PDFImageView extends ReaderView implements PagerArticleScrollListener {

	private String mPdfPath = null;
	private PageList.Page mPage = null;
	private PageList.PageElem mElem = null;
	private ElemSelectionListener mListener = null;


	/**
	 * A placeholder adapter with no path and a 0x0 size keeps the view usable until start supplies
	 * the page.
	 */
	public PDFImageView(Context c) {
		super(c);
		
		mPdfPath = null;
		setAdapter(new MuPDFImageAdapter(c, mPdfPath, new Point(0, 0), null, null));
	}

	@Override
	public boolean scrollAllowed(int scrollDistX, int scrollDistY, boolean forward) {
		// Defaults to true, so the pager may scroll at scale 1.0, when scrollDistX is -1, or when
		// no page view is displayed.
		boolean retux = true;
		
		if (getScale() != 1.0f && scrollDistX != -1) {
			MuPDFPageView ccView = getPageView();
			if (ccView != null) {
				Rect scrBounds = getScrollBounds(ccView);
				// When zoomed, a forward swipe passes only when the scroll bounds report the right
				// edge reached, and a backward swipe only while the view's left edge is at 0 or
				// further right.
				boolean atBorder = forward && scrBounds.right >= scrBounds.width() - 1;
				float left = ccView.getLeft();
				// getX adds the view's translation to getLeft and is used only above API 12.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
					left = ccView.getX();
				boolean atLeftBorder = !forward && (left >= 0);
				if (!atBorder && !atLeftBorder)
					retux=false;
			}
		}

		return retux;
	}	
	
	@Override
	public void start(PageList.Page aPage, PageList.PageElem elem) throws Exception {
		
		mPage = aPage;
		mElem = elem;
		
		// Width and height are truncated to int, so an element rect of 412.7 by 300.2 gives a
		// 412x300 view size.
		setAdapter(new MuPDFImageAdapter(getContext(), mPage.getPath(), new Point((int)mElem.getRect().width, (int)mElem.getRect().height), mPage, mElem));
	}

	@Override
	public PageList.PageElem getElem() {
		return mElem;
	}

    @Override
    public void setElemListener(ElemSelectionListener selListener) {
    	
    }

    /**
     * Returns null when nothing is displayed or the displayed view is of another type, so every
     * caller here checks for null.
     */
    public MuPDFPageView getPageView() {
		View ccView = getDisplayedView();
		if (ccView instanceof MuPDFPageView)
			ccView = (MuPDFPageView)ccView; 
		else
			ccView = null;
	
		return (MuPDFPageView)ccView;
    }

	@Override
	protected void onSettle(View v) {
		// Errors from addHq are only logged, so settling never throws out of this method.
		MuPDFPageView pageView = getPageView();
		if (pageView != null) {
			try {
				pageView.addHq();
			} catch (Throwable ex) {
				Log.e("size", " Error onSettle: " + ex.getMessage());
			}
		}
	}

	@Override
	protected void onUnsettle(View v) {
		MuPDFPageView pageView = getPageView();
		if (pageView != null)
			pageView.removeHq();
	}
	
	
	
	public class MuPDFImageAdapter extends BaseAdapter {
		/**
		 * The 500x700 default is always replaced by the docSize passed to the constructor.
		 */
		private Point parentSize = new Point(500, 700);
		private final String mPDF;
		private PageList.Page mPage = null;
		private PageList.PageElem mElem = null;

		public MuPDFImageAdapter(Context c, String filename, Point docSize, PageList.Page aPage, PageList.PageElem aElem) {
			mPDF = filename;
			parentSize = docSize;
			mPage = aPage;
			mElem = aElem;
		}

		public int getCount() {
			// Always a single item, the page element.
			return 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final MuPDFImageView view;
			if (convertView == null) {
				// A recycled view is reused as it is, keeping the path and element it was built
				// with; only its page is blanked and set again.
				view = new MuPDFImageView(parent.getContext(), mPDF, parentSize, mPage, mElem);
			} else {
				view = (MuPDFImageView) convertView;
			}
			view.blank(position);

			// The task does no real work off the UI thread: it only wraps parentSize as a PointF,
			// which onPostExecute then applies.
			SafeAsyncTask<Void,Void,PointF> task = new SafeAsyncTask<Void,Void,PointF>() {
				@Override
				protected PointF doInBackground(Void... arg0) {
					return new PointF(parentSize.x, parentSize.y);
				}
				
				@Override
				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					// Now update the view (provided it is still displaying the same page)
					if (view.getPage() == position) {
						view.setPage(position, result);
					}
				}
			};

			task.safeExecute((Void) null);

			return view;
		}
	}


	
}
