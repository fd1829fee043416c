/*
 * Pager item started with a whole page, which can be switched active or inactive and vets scroll
 * moves.
 */
package de.galvaza.android.interf;

import de.galvaza.android.digipaper.beans.PageList;

public interface PagerScrollListener {

	public PageList.Page getPage();

	public void startPage(PageList.Page p) throws Exception;

	public boolean scrollAllowed(int dx, int dy, boolean forward);

	public void setActive(boolean active);

	public void setElemListener(ElemSelectionListener eli);
}
