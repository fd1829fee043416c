/*
 * A LinearLayout that carries a public int pos, which starts at 0; its constructors only pass
 * their arguments on to LinearLayout.
 */
package de.galvaza.android.digipaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * selection view for page folder
 * 
 */
public class PageSelectView extends LinearLayout {
	
	// position in the view
	public int pos = 0;

	public PageSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The Android layout inflater calls this two-argument form when the view is declared in XML.
	 */
	public PageSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSelectView(Context context) {
		super(context);
	}
}
