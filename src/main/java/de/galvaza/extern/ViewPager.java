package de.galvaza.extern;

import android.content.Context;
import android.view.View;

import de.galvaza.android.interf.PagerArticleScrollListener;
import de.galvaza.android.interf.PagerScrollListener;

/**
 * ViewPager of the support library that asks the current page before paging: a zoomed page says
 * no through scrollAllowed until it is panned to its border.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	/**
	 * @return the object (view) of the current page, null before the first page is set up
	 */
	public Object getFocused() {
		return getAdapter() instanceof PagerAdapter ? ((PagerAdapter) getAdapter()).mPrimary : null;
	}

	/**
	 * Call when the pager is no more needed: every page goes through the adapter's destroyItem,
	 * then the adapter is released.
	 */
	public void destroy() {
		android.support.v4.view.PagerAdapter adapter = getAdapter();
		if (adapter instanceof PagerAdapter) {
			// no current page while the pages are taken down
			((PagerAdapter) adapter).mPrimary = null;
			setAdapter(null);
			((PagerAdapter) adapter).destroy();
		}
	}

	/**
	 * A true answer keeps the pager from paging on this drag and leaves it to the page. dx > 0 is
	 * a drag to the right, i.e. back to the previous page.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v == this) {
			Object page = getFocused();
			if (page instanceof PagerScrollListener
					&& !((PagerScrollListener) page).scrollAllowed(dx, 0, dx < 0))
				return true;
			if (page instanceof PagerArticleScrollListener
					&& !((PagerArticleScrollListener) page).scrollAllowed(dx, 0, dx < 0))
				return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
