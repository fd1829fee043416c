package de.galvaza.android.interf;

import de.galvaza.android.digipaper.beans.PageList;

/**
 * Interface for listeners of selected newspaper elements
 */
public interface ElemSelectionListener {

	/**
	 * Elem has been selected
	 */
	public boolean onSelection(PageList.PageElem elem, boolean flag);

}
