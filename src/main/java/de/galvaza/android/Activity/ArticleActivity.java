/*
 * Handles navigation between article elements, with the current page and element held in the
 * shared Data singleton. startIntent opens an article view with an ACTION_VIEW intent carrying the
 * Loader, the element and the page mode as extras. setup, called from onCreate, takes a retained
 * ViewHolder or builds a new one holding the intent's Loader. Swipes, double taps and the menu
 * change the current element in Data and repost load on the handler behind a progress dialog.
 * onResume sends the user back to the launch activity when Data holds no date.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import de.galvaza.SimpleGestureFilter;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Loader;

import java.io.Serializable;

/**
 * shows for example an Article an an image
 * 
 */
public class ArticleActivity 
extends BaseActivity
implements SimpleGestureFilter.SimpleGestureListener
{
	protected Handler mHandler = new Handler();
	/**
	 * Holds state across recreation: it is saved under "data", but setup recovers it only from
	 * getLastNonConfigurationInstance.
	 */
	protected ViewHolder holder = null;
	/**
	 * Passed on as the page mode when the text-mode toggle restarts the view; within this class's
	 * code it stays false.
	 */
	protected boolean pageTextMode = false;
	
	/**
	 * Serializable so that it can be stored in a Bundle; setElement resets its page bytes and
	 * webpage string when the element changes.
	 */
	protected static class ViewHolder
	implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public Loader mLoader = null;

		public int[] pagebytes = null;
		public int width = 0;
		public int height = 0;
		public String webpage = "";
		
	}


	
	/**
	 * The text-mode check reads aParentElem.isArtikel only when the preference is on, because &&
	 * short-circuits, so a null element is dereferenced only in that case. aPage itself is not put
	 * into the intent.
	 */
	public static void startIntent(SharedPreferences prefs, Activity activity, Loader aLoader, PageList.Page aPage, PageList.PageElem aParentElem, boolean aPagemode)
	{
        Intent intent_ = new Intent();
    	if (prefs.getBoolean(ArticleOptions.PREF_ARTICLE_TEXTMODE, false) && aParentElem.isArtikel)
    		intent_.setClass(activity.getBaseContext(), de.galvaza.android.Activity.ArticleActivityText.class);
    	else
    	    intent_.setClass(activity.getBaseContext(), de.galvaza.android.Activity.ArticleActivityText.class);
        intent_.setAction(Intent.ACTION_VIEW);
		intent_.putExtra("LOADER", aLoader);
		intent_.putExtra("ELEM", aParentElem);
		// Sent as the string "true" or "false" rather than a boolean extra, so the receiver must
		// parse it.
		intent_.putExtra("PAGETEXTMODE", String.valueOf(aPagemode));
		activity.startActivity(intent_);
	}
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
	}

    public void start()
    {
    	final SharedPreferences  options = PreferenceManager.getDefaultSharedPreferences(this);
        try
    	{
        	// Posting to the handler runs load after the callbacks already queued on the main
        	// thread. If the holder has no Loader, nothing is loaded, and any Throwable from load
        	// ends in a toast.
        	mHandler.post(new Runnable() {
			public void run() 
			{
			 try
	    	  {
				if (holder.mLoader != null)
				{
					load(options);
				}
	    	  } catch (Throwable e)
				{
					Toast.makeText(ArticleActivity.this, "Error Loading: "+e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
	    	}});
        } catch (Throwable error)
    	{
        	error.printStackTrace();
    	}
    }

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("data", holder);
		super.onSaveInstanceState(outState);
	}

	/** {@inheritDoc} */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/** {@inheritDoc} */
	@Override
	protected void onResume()
	{
		super.onResume();
		boolean validLoader = true;
		// Leaves for the launch activity (with CLEAR_TOP) when Data has no date or this activity
		// is already finishing.
		if (Data.getInstance().getDatum() == null || isFinishing())
			validLoader = false;
		if (!validLoader)
		{
			Log.d("Article", "missing: Edition");
		    try {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Throwable e) {
				Log.d("Article", "missing: Edition: "+e.getMessage());
			}
		}
	}
	

	/**
	 * loading Data from the last configuration instance or from the Intent
	 * not own thread
	 */
	private void setup() {
		// recover holder
		Object _holder = getLastNonConfigurationInstance();
		// A retained instance from a configuration change wins over the intent, so the Loader is
		// taken from the intent only on a fresh start.
		if (_holder != null && _holder instanceof ViewHolder) 
			holder = (ViewHolder)_holder; 
		else
		{
			holder = new ViewHolder();
			Object tmpLoader = getIntent().getSerializableExtra("LOADER");
			if (tmpLoader instanceof Loader)
				holder.mLoader = (Loader)tmpLoader;
		}
		// Builds the title from Data's current edition ident and page number, as ident + " Seite:
		// " + number.
		setTitle(Data.getInstance().getAusgabeIgnoreNull().getIdent()+" Seite: "+Data.getInstance().getPageIgnoreNull().getNummer());
	}

	public void load(final SharedPreferences  options)
	{
		return;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		PreferenceManager
		.getDefaultSharedPreferences(this);

		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
    	getMenuInflater().inflate(R.menu.article, menu);
		MenuItem mItem = menu.findItem(R.id.image);
		if (mItem != null)
			mItem.setTitle(options.getBoolean(ArticleOptions.PREF_ARTICLE_TEXTMODE, false)?R.string.picturemode:R.string.textmode);
		return super.onCreateOptionsMenu(menu);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Flips the text-mode preference and commits it synchronously before startIntent, so the
		// new view sees the new value. It then finishes this activity and uses the parent activity
		// when this one is embedded.
		if (item.getItemId() == R.id.image) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	boolean actval = prefs.getBoolean(ArticleOptions.PREF_ARTICLE_TEXTMODE, false);
        	SharedPreferences.Editor prefE = prefs.edit();
	        prefE.putBoolean(ArticleOptions.PREF_ARTICLE_TEXTMODE, !actval);
	        prefE.commit();
			PageList.Page mPage = Data.getInstance().getPage();
			PageList.PageElem mElem = Data.getInstance().getElement();
			startIntent(PreferenceManager.getDefaultSharedPreferences(this),getParent()!=null?getParent():this,
					holder.mLoader, mPage, mElem, pageTextMode);
			finish();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.article, menu);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		PageList.Page mPage = Data.getInstance().getPage();
		PageList.PageElem mElem = Data.getInstance().getElement();
		int itemId = item.getItemId();
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Stores the element at once, then reloads on the handler with a progress dialog, after
	 * clearing the cached page bytes and webpage. A null element is only stored and causes no
	 * reload. The finally block always dismisses the dialog.
	 */
	public void setElement(final PageList.PageElem newElem)
	{
		Data.getInstance().setElement(newElem);
			if (newElem != null)
        	{
				final SharedPreferences  options = PreferenceManager.getDefaultSharedPreferences(this);
    				mHandler.post(new Runnable() {
					public void run() {
						 Dialog progress = null;
    			        try
    			    	{
    			        	progress = getProgress(ArticleActivity.this);
    			        	progress.show();
    			        	holder.pagebytes = null;
    			        	holder.webpage = "";
    			        	Data.getInstance().setElement(newElem);
							load(options);
    			    	  } catch (Throwable e)
    						{
    			        	if (progress != null)
    							progress.dismiss();
    			    		  Toast.makeText(ArticleActivity.this, "Error: "+newElem.getIdent()+" "+e.getMessage(), Toast.LENGTH_SHORT).show();
    						e.printStackTrace();
    					} finally
    					{
    					   	if (progress != null)
    							progress.dismiss();
    					}
    			    	}});
        	}
	}

	@Override
	public void onSwipe(int direction) {
		PreferenceManager.getDefaultSharedPreferences(this);
		PageList.Page mPage = Data.getInstance().getPage();
		PageList.PageElem mElem = Data.getInstance().getElement();
		// 3 shows the next element, 4 the previous one
		switch( direction )
		{
			case 3 :
				setElement(mPage.next(mElem));
				break;
			case 4 :
				setElement(mPage.prev(mElem));
				break;
		}
	}

	@Override
	public void onDoubleTap() {
			// Reloads the current element through the same path as a swipe.
			setElement(Data.getInstance().getElement());
	}	
	@Override
	protected void NoDrawingExecute() {
	}
	
	@Override
	protected void TaskDone(String lastError) {
	}


	
}
