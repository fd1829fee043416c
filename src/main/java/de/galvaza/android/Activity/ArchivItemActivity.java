/*
 * Shows one archived item full-screen. onCreate takes an Archiv.Item from the "ITEM" intent extra
 * and starts the BaseActivity task. That task's background hook does nothing, so the work happens
 * in TaskDone on the UI thread. TaskDone picks a viewer from the item's data type string: a
 * zoomable bitmap for images, a DynWebView for article text, a TextModeView for page text, or a
 * PDFPageView for PDF pages. The item is kept across recreation under the same "ITEM" key in the
 * saved instance state.
 */
package de.galvaza.android.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.view.DynWebView;
import de.galvaza.android.digipaper.view.TextModeView;
import de.galvaza.android.digipaper.view.imagezoom.ImageViewTouch;
import de.galvaza.android.digipaper.view.imagezoom.RotateBitmap;
import de.galvaza.mupdf.PDFPageView;

import java.io.File;
import java.io.FileInputStream;

/**
 * shows an archived item, for example an Article or an image
 * 
 */
public class ArchivItemActivity 
extends BaseActivity
{
	private static final String TAG = ArchivItemActivity.class.getSimpleName();
	protected Handler mHandler = new Handler();
	/**
	 * Stays null when the intent carries no Archiv.Item; TaskDone then leaves the container
	 * untouched.
	 */
	protected Archiv.Item mItem = null;
	protected int errors = 0;

	private static final int IntentKonfig = 1; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dataauswahl);
		// The shared dataauswahl layout also holds a list, which is hidden here because only the
		// single item is shown.
		ListView mList = ( ListView )findViewById(R.id.listView1);
		if (mList != null)
			mList.setVisibility(View.GONE);
		// The nested checks cover a missing extras bundle, a missing key and a value of another
		// type, so mItem stays null instead of a ClassCastException being thrown.
		if (getIntent().getExtras() != null)
		 if (getIntent().getExtras().get("ITEM") != null)
			 if (  getIntent().getExtras().get("ITEM") instanceof Archiv.Item)
				 mItem = (Archiv.Item)getIntent().getExtras().get("ITEM");
		 setTitle("Archiv");
		// With the empty NoDrawingExecute, the task only shows the progress dialog and then calls
		// TaskDone on the UI thread.
		TaskStart();
	}
	

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same key as the intent extra, and onRestoreInstanceState reads it back from
		// there.
		outState.putSerializable("ITEM", mItem);
		super.onSaveInstanceState(outState);
	}

	/** {@inheritDoc} */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mItem = (Archiv.Item) savedInstanceState.getSerializable("ITEM");
		super.onRestoreInstanceState(savedInstanceState);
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
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		item.getItemId();
		{
			PackageManager pm = getPackageManager();
			Intent intent;
			// The Up/home button starts the app's launch activity; CLEAR_TOP removes the
			// activities above it if it is already in the task.
			if (item.getItemId() == android.R.id.home) {
				intent = pm.getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;				
			}
			return super.onOptionsItemSelected(item);
		}
	
	}



	@Override
	protected void NoDrawingExecute() {
	}
	
	@Override
	protected void TaskDone(String lastError) {
		
			LinearLayout b = (LinearLayout)findViewById(R.id.widget01);
			
			if (mItem != null)
			try {
				// Clears earlier content so that a repeated TaskDone does not stack views.
				b.removeAllViews();
			// The Page and PageElem are built from empty strings; the real content comes only from
			// the item's file path in the archive.
			PageList.Page aPage = new PageList.Page("","","");
			PageList.PageElem anPageElem = new PageList.PageElem("");
			if (mItem.getData().equals("article/image"))
			{
				FileInputStream in = new FileInputStream(de.galvaza.android.digipaper.util.Archiv.getInstance(this).getItemPath(mItem));
				final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				// ARGB_8888 uses 4 bytes per pixel, so a 1000x800 image takes about 3.2 MB of
				// memory.
				bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
				} finally {
					in.close();
				}
		        ImageViewTouch webview = new ImageViewTouch(b.getContext());
		        webview.setImageRotateBitmapReset(new RotateBitmap(bitmap,0), true);
		        // Lets the user zoom out to half size.
		        webview.setMinZoom(0.5f);

		        b.addView(webview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		        // Logs the file size in bytes and the decoded width x height.
		        System.out.println("Image loaded: "+new File(de.galvaza.android.digipaper.util.Archiv.getInstance(this).getItemPath(mItem)).length()+" "+bitmap.getWidth()+"x"+bitmap.getHeight());
			} else 	if (mItem.getData().equals("article/text"))
			{
				DynWebView webview = ArticleActivityText.setupWebView(this);
	       			webview.start(aPage,anPageElem,de.galvaza.android.digipaper.util.Archiv.getInstance(this).getItemPath(mItem));
	       			b.addView(webview);
	       	} else if (mItem.getData().equals("page/text"))
			{
	      		TextModeView webview = new TextModeView(this);
	      		webview.start(aPage,de.galvaza.android.digipaper.util.Archiv.getInstance(this).getItemPath(mItem));
	      		b.addView(webview);
	      	} else if (mItem.getData().equals("page/pdf"))
			{
	      		PDFPageView webview = new PDFPageView(this,aPage );
			    webview.setId(aPage.getPosition());
			    // The PDF view gets the file location through the page object handed to
			    // startPageJob.
			    aPage.setPath(de.galvaza.android.digipaper.util.Archiv.getInstance(this).getItemPath(mItem));
			    webview.startPageJob(aPage);
			    b.addView(webview);
	      	} else
			{
			        // Unknown types are only logged, and the container stays empty.
			        System.err.println("unknown Type: "+mItem.getData());
			}
			} catch (Throwable e)
			{
				Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
