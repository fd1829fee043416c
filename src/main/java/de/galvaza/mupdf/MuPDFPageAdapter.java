package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.galvaza.android.digipaper.beans.PageList;

/**
 * Adapter of a PDFPageView: one item, the page view of the edition page, fitted into the
 * parent. A page size of 0 shows a blank page.
 */
public class MuPDFPageAdapter extends BaseAdapter {
	private final String mPDF;
	private final Point mPageSize;
	private final PageList.Page mPage;

	public MuPDFPageAdapter(Context c, String pdfPath, Point pageSize, PageList.Page aPage) {
		mPDF = pdfPath;
		mPageSize = pageSize;
		mPage = aPage;
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final MuPDFPageView view;
		if (convertView == null) {
			view = new MuPDFPageView(parent.getContext(), mPDF, new Point(parent.getWidth(), parent.getHeight()));
		} else {
			view = (MuPDFPageView) convertView;
		}
		view.mPage = mPage;
		view.blank(position);
		view.setPage(position, new PointF(mPageSize.x, mPageSize.y));
		return view;
	}
}
