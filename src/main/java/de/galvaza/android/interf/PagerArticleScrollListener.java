/*
 * Pager item started with a page and one element; it vets scrolls and takes an element selection
 * listener.
 */
package de.galvaza.android.interf;

import de.galvaza.android.digipaper.beans.PageList;

public interface PagerArticleScrollListener {

	public PageList.PageElem getElem();

	public void start(PageList.Page p, PageList.PageElem e) throws Exception;

	public boolean scrollAllowed(int dx, int dy, boolean forward);

	public void setElemListener(ElemSelectionListener eli);
}
