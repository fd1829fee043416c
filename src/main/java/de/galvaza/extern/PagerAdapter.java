package de.galvaza.extern;

import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter of the support library with the pager's own extras: the three-argument
 * instantiateItem, destroy() and the remembered current page object (see ViewPager.getFocused).
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

	// object of the current page, set by the pager before each finishUpdate
	Object mPrimary = null;

	/**
	 * Creates the page for the given position and adds its view to the container. index was the
	 * slot in the pager's item list; the support pager keeps that list to itself, so it is always
	 * -1 (no adapter reads it).
	 */
	public abstract Object instantiateItem(View container, int position, int index);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return instantiateItem(container, position, -1);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mPrimary = object;
	}

	/**
	 * Call when the pager is no more needed
	 */
	public void destroy() {
	}
}
