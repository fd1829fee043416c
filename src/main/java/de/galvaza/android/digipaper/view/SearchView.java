/*
 * Extends the platform SearchView so that a submitted query goes to the page activity given in
 * setup. Text changes are left to default handling.
 */
package de.galvaza.android.digipaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import de.galvaza.android.Activity.BasePageActivity;

public class SearchView extends android.widget.SearchView implements android.widget.SearchView.OnQueryTextListener {

	private BasePageActivity	mTarget		= null;
	private MenuItem		mMenuItem	= null;

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchView(Context context) {
		super(context);
	}

	/**
	 * Must be called before a query is submitted, because it registers this view as its own query
	 * listener and sets the activity.
	 */
	public void setup(BasePageActivity target,MenuItem menuItem) {
		setIconifiedByDefault(true);
		mTarget = target;
		mMenuItem= menuItem;
		setOnQueryTextListener(this);
	}

	public void setTarget(BasePageActivity target) {
		mTarget = target;
	}

	@Override
	public void onActionViewCollapsed() {
		super.onActionViewCollapsed();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		System.out.println("onQueryTextSubmit: "+ query);
		boolean answer = false;
		
		// With no target the method returns false and the platform handles the submit; otherwise
		// focus is cleared and the query goes to performSuche with null as the second argument.
		if (mTarget != null) {
			clearFocus();
			mTarget.performSuche(query, null);
			answer = true;
		}
		return answer;
	}

}
