/*
 * Shows the current edition's pages as a cover-flow strip and hands the chosen zero-based page
 * index back to the caller as the activity result code. onCreate builds a CoverFlow backed by
 * ImageAdapter. ImageAdapter.load waits in the background for the shared Data singleton to supply
 * the page list, then builds one PageSelView per page, and each view fetches its preview through
 * ImageCacheLoader. The options menu can narrow the strip to one section's page range, or start a
 * search whose chosen hit stores the page in Data and finishes. Both dialogs dismiss first and run
 * their action through mHandler 10 ms later.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.gallery.CoverFlow;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.ImageCacheLoader;
import de.galvaza.android.digipaper.util.Loader;

import java.util.ArrayList;

public class PageSelect extends Activity {
	/**
	 * Replaced in onCreate by the shared loader from Data, which supplies the page URL, the
	 * section list and search hits.
	 */
	private Loader mLoader = new Loader();
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted from
	 * the dialogs run on the UI thread.
	 */
	private Handler mHandler=new Handler();
	private ImageAdapter mImageAdapter=null;
	/**
	 * Set to null in onDestroy; the background load checks this to tell that the screen has
	 * closed.
	 */
	private CoverFlow coverFlow=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoader = Data.getInstance().getLoader();

		// A search intent is handled before the view is built, so a query opens the result dialog
		// over this screen.
		handleSearchQuery(getIntent());
		Display display = getWindowManager().getDefaultDisplay();
		// This must be read before any page view is built, because getView(int) sizes each view
		// from it.
		screenHeight=display.getHeight();

		coverFlow = new CoverFlow(this);
		setContentView(coverFlow);
		setTitle(Data.getInstance().getAusgabeIgnoreNull().getIdent());
		// The progress dialog covers only the synchronous setup; it is dismissed at the end of
		// onCreate, before the background load has finished.
		final Dialog progress=BaseActivity.getProgress(this);
		progress.show();
		try {
			PageList pdfpages=Data.getInstance().getPages();
			try {
				// The content view is the CoverFlow, so this lookup can fail; any resulting
				// exception is swallowed and the title set above stays.
				TextView mInfo=(TextView)findViewById(R.id.title);
				mInfo.setText(Data.getInstance().getAusgabeIgnoreNull().getIdent());
			}
			catch (Exception e) { }
			mImageAdapter=new ImageAdapter(this, pdfpages);
			try {
				// The page views follow once the pages are there (polled for up to about 20 seconds
				// off this thread); until then, and if that fails, the adapter reports zero items.
				mImageAdapter.load(mLoader);
			} catch (Throwable e) {
				Log.w("PageSelect","loading: "+e.getMessage());
				e.printStackTrace();
			}
			// The adapter still reports zero items at this point; load() fills it and notifies the
			// CoverFlow later.
			coverFlow.setAdapter(mImageAdapter);
			coverFlow.setSpacing( 10 );
			int pos=0;
			String number="";
			try {
				// Falls back to position 0 when Data holds no page; the page number is only
				// logged.
				pos=Data.getInstance().getPage()!=null?Data.getInstance().getPage().getPosition():0;
				number=Data.getInstance().getPage()!=null?Data.getInstance().getPage().getNummer():"0";
			} catch (Exception e) {
			}
			Log.i("PageSelect","Page: "+pos+":"+number);
			// Back keeps the current page (the result code is read as the page index)
			setResult(pos);
			// While the adapter is still empty this selection has nothing to land on, so load's
			// onPostExecute selects the page again once the views exist.
			coverFlow.setSelection( pos, true );
			coverFlow.setAnimationDuration(1000);
			coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.w("PageSelect","ACTION coverFlow: onItemClick: "+view);
					// Out-of-range positions yield plain placeholder Views, so only a real page
					// view can end the selection.
					if (view instanceof PageSelView) {
						setResult((((PageSelView)view).pos));
						finish();
					}
				}
			});
		} catch (Throwable e) {
			Log.e("PageSelect","loading: "+e.getMessage());
			e.printStackTrace();
		}
		progress.dismiss();
	}

	@Override protected void onDestroy () {
		// Detaching the listener and clearing coverFlow makes a still-pending load return early in
		// onPostExecute.
		if (coverFlow!=null)
			coverFlow.setOnItemClickListener(null);
		coverFlow=null;
		// Releases the page bitmaps and cancels their image loads.
		mImageAdapter.destroy();
		mImageAdapter=null;
		super.onDestroy();
	}

	@Override
	protected void onResume () {
		super.onResume();
		// With no edition date in Data (for example after the process was recreated), the launcher
		// activity is started with CLEAR_TOP instead of showing an empty strip.
		if ((Data.getInstance().getDatum()==null)||(isFinishing())) {
			Log.d("PageSelect", "missing: Edition");
			try {
				Intent intent=getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Throwable e) {
				Log.d("PageSelect", "missing: Edition: "+e.getMessage());
			}
		}
	}

	private void handleSearchQuery(Intent queryIntent) {
	    final String queryAction = queryIntent.getAction();
	    // Only ACTION_SEARCH does anything; ACTION_VIEW is accepted and ignored.
	    if (Intent.ACTION_SEARCH.equals(queryAction)) {
	        final String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
	        performSuche(queryString);
	    } else if (Intent.ACTION_VIEW.equals(queryAction)) {
	    }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pageselect, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean ret=true;
		// Home returns to the launcher activity and clears everything above it.
		if (menuItem.getItemId()==android.R.id.home) {
			Intent intent=getPackageManager().getLaunchIntentForPackage(getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if (menuItem.getItemId()==R.id.ressort) {
			performRessort();
		}
		else if (menuItem.getItemId()==R.id.find) {
			Bundle appData = new Bundle();
			// The loader goes along with the search as serializable app data.
			appData.putSerializable("LOADER", mLoader);
			startSearch(null, false, appData, false);
		}
		else
			ret=super.onOptionsItemSelected(menuItem);
		return ret;
	}
	
	private void performRessort() {
		// Shows the section list as a right-aligned, wrap-content dialog with a transparent
		// background; picking a section narrows the strip to that section's pages.
		final Dialog dialog = new Dialog(this, R.style.Theme_ePressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ressortauswahl);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setGravity(Gravity.RIGHT);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
			}
		});
		ListView listView = (ListView)dialog.findViewById(R.id.listView1);
		ArrayList<Loader.RessourceLoc> results=null;
		try {
			results=mLoader.getRessorts();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed lookup or an empty list shows an error toast instead of the dialog. The toast
		// is posted after 10 ms rather than shown directly.
		if ((results==null)||(results.size()==0)) {
			dialog.dismiss();
			mHandler.postDelayed(new Runnable() {
			     public void run() {
			    	 Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
			     }
			   },10);
			return;
		}
		final ArrayList<Loader.RessourceLoc> ressortlist=results;
		BasePageActivity.MyRessortAdapter adapter=new BasePageActivity.MyRessortAdapter(this,results);
		adapter.setImageSwicher(((ImageView)dialog.findViewById(R.id.toggle)));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> myList, View myListItem, final int position, long arg3) {
				dialog.dismiss();
				final int pos=position;
				 // The filter runs after the dialog is gone. The adapter is set again so the
				 // CoverFlow rebuilds from the narrowed view array, since filter() does not notify
				 // by itself.
				 mHandler.postDelayed(new Runnable() {
					     public void run() {
					    	try {
					    		Loader.RessourceLoc loc=ressortlist.get(pos);
					    		mImageAdapter.filter(loc);
					    		coverFlow.setAdapter(mImageAdapter);
					    	} catch (Throwable e) {
								Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
								e.printStackTrace();
					    	}
					     }
					 },10);
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void triggerSearch(String query, Bundle appSearchData) {
	    performSuche(query);
	}
	
	private void performSuche(String what) {
		// A null or empty query is ignored without any message.
		if ((what==null)||(what.length()==0)) return;
		final Dialog dialog = new Dialog(this, R.style.Theme_ePressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.suche);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setGravity(Gravity.RIGHT);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
			}
		});
		ListView listView = (ListView)dialog.findViewById(R.id.suche);
		// The hits are fetched synchronously, before the dialog is shown; no hits produce a
		// "nothing found" toast instead.
		final ArrayList<Loader.RessourceLoc> results=mLoader.search(what);
		if ((results==null)||(results.size()==0)) {
			dialog.dismiss();
			mHandler.postDelayed(new Runnable() {
			     public void run() {
			    	 Toast.makeText(getBaseContext(), getString(R.string.find_nothing), Toast.LENGTH_LONG).show();
			     }
			   },10);
			return;
		}
		listView.setAdapter(new BasePageActivity.MyArrayAdapter(this,results));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> myList, View myListItem, final int position, long arg3) {
				dialog.dismiss();
				final int pos=position;
				 mHandler.postDelayed(new Runnable() {
					     public void run() {
					    	try {
					    		PageList mPageList=Data.getInstance().getPages();
					    		Loader.RessourceLoc loc=results.get(pos);
								// loc.page is a 1-based page number: "5" selects list index 4 and
								// also returns 4 as the result code. The page is stored both in
								// the intent extra and in Data before finishing.
								PageList.Page newPage=mPageList.getPages().get(Integer.parseInt(loc.page)-1);
								setResult((Integer.parseInt(loc.page)-1));
								getIntent().putExtra("PAGE", newPage);
								Data.getInstance().setPage(newPage);
								finish();
					    	} catch (Throwable e) {
								Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
								e.printStackTrace();
					    	}
					     }
					 },10);
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps two arrays. mAllViews holds every page view, built once after loading. mViews is the
	 * subset on show: either all of them or one section's range from filter(). getCount and
	 * getView read only mViews, so an empty or null mViews shows nothing.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext = null;

		private PageList mPageList = null;
		private PageSelView[] mAllViews=null;
		private PageSelView[] mViews=null;
		protected float mx = 0;
		protected float my = 0;

		public ImageAdapter(Context c, PageList pages) {
			mContext = c;
			mPageList = pages;
		}

		/**
		 * Clears each view's drawables and cancels its pending image task. An error on one view is
		 * logged and the loop continues; both arrays are then dropped.
		 */
		public void destroy() {
			int len=mAllViews!=null?mAllViews.length:0;
			for (int i=0;i<len;i++) {
				try {
					mAllViews[i].setImageDrawable(null);
					mAllViews[i].setBackgroundDrawable(null);
					if (mAllViews[i].loadTask!=null) mAllViews[i].loadTask.cancel(true);
					mAllViews[i].loadTask=null;
				} catch (Throwable e) {
					Log.e("PageSelect","destroying Task: "+e.getMessage());
				}
			}
			mAllViews=null;
			mViews=null;
		}
		
		/**
		 * Builds mViews from the section's page range, compared with each page's zero-based
		 * position. Example: page "3" and pageto "5" keep positions 2 to 4. A non-numeric pageto
		 * keeps only page "3", at position 2. A non-numeric page leaves the range at -1, so no
		 * view is kept.
		 */
		public void filter(Loader.RessourceLoc loc) {
			int from=0,to=0;
			try {
				from=Integer.parseInt(loc.page);
				to=Integer.parseInt(loc.pageto);
			} catch (NumberFormatException e) {
				to=from;
			}
			
			ArrayList<PageSelView> list=new ArrayList<PageSelView>();
			// the page views are built once the page list is there (load)
			int len=mAllViews!=null?mAllViews.length:0;
			for (int i=0;i<len;i++) {
				PageList.Page actPage = mPageList.getPages().get(i);
				// Index i runs over mAllViews, while the range test uses the position stored in
				// the page at the same index of the page list.
				if ((actPage.getPosition()>=(from-1))&&(actPage.getPosition()<=(to-1))) {
					list.add(mAllViews[i]);
				}
			}
			mViews=list.toArray(new PageSelView[list.size()]);
		}
		
		/**
		 * Does nothing when Data has no edition date, and the adapter then stays empty.
		 */
		public void load(Loader mLoader) {
			if (Data.getInstance().getDatum()!=null) new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// wait (off the UI thread) up to 20 seconds until the page list and its page sizes
					// are available
					for (int tries=0;tries<20;tries++) {
						// The list is re-read from Data on every try. After 20 unsuccessful tries,
						// the last value read is kept and used.
						mPageList = Data.getInstance().getPages();
						if ((mPageList==null)||(mPageList.getPages()==null)||(mPageList.getPages().size()<=0)) {
							Log.w("PageSelect","Page null. retrying... ");
						}
						else {
							PageList.Page actPage = mPageList.getPages().get(0);
							// Only the first page's rectangle is checked. getView(int) needs page
							// sizes to derive each view's width.
							if ((actPage.getRect()==null)||(actPage.getRect().width<=0)) {
								Log.w("PageSelect","Page Rect null. retrying... ");
							}
							else break;
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// the selection was closed meanwhile
					if (coverFlow==null) return;
					try {
						// A null page list gives a length of 0 and so an empty strip.
						int len=mPageList!=null?mPageList.getPages().size():0;
				
						if (len==0) Log.e("PageSelect","Pages null");
						else Log.i("PageSelect","Pages: "+len);
				
						mAllViews=new PageSelView[len];
						for (int i=0;i<len;i++) {
							// All page views are built at once, and each starts its preview load
							// straight away.
							mAllViews[i] = getView(i);
						}
						mViews=mAllViews;
						notifyDataSetChanged();
						// The selection is re-applied now that views exist, using Data's page or a
						// default from getPageIgnoreNull.
						coverFlow.setSelection(Data.getInstance().getPageIgnoreNull().getPosition(), true);
					} catch (Throwable e) {
						Log.w("PageSelect","loading: "+e.getMessage());
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		public int getCount() {
			return mViews!=null?mViews.length:0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored because each position already owns a prebuilt view. Positions
		 * past mViews get an empty View, which the item click handler disregards.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if ((mViews!=null)&&(position<mViews.length)) {
				return mViews[position];
			}
			else {
				View view=new View(mContext);
				return view;
			}
		}
		/**
		 * The view height is two thirds of the screen height, or of the CoverFlow height when the
		 * screen height is 0, and 300 when both are 0. The width keeps the page's aspect ratio.
		 * Example: a height of 1200 gives h=800, and a 600x900 page rect then gives w=533.
		 */
		public PageSelView getView(int position) {
			int size=0;
			PageSelView layout=null;
			if (position>mPageList.getPages().size()) {
				layout=new PageSelView(mContext);
			}
			else {
				PageList.Page actPage = mPageList.getPages().get(position);
				size=(screenHeight!=0?screenHeight:coverFlow.getHeight());
				float h=(float)size*2.0f/3.0f;
				if (h==0) h=300;
				float w=actPage.getRect().width*h/actPage.getRect().height;
				layout = new PageSelView(mContext);
				layout.pos=position;
				// The label is the section name, falling back to the page title when the section
				// is null or empty.
				layout.ressort=(actPage.getRessort()!=null)&&(actPage.getRessort().length()>0)?actPage.getRessort():actPage.getTitel();
				layout.title=actPage.getTitel();
				// The returned task is kept so that destroy() can cancel it.
				layout.loadTask=ImageCacheLoader.getInstance().loadImage(mLoader.getPageUrl(), actPage.getVorschaubild(), actPage.getVorschauPath(), layout, new Rect(0,0,0,0));
				layout.setLayoutParams(new Gallery.LayoutParams((int)w, (int)h));
			}
			
			return layout;
		}

		/**
		 * Halves the scale for each step away from the centre: offset 0 gives 1, ±1 gives 0.5, ±2
		 * gives 0.25. The result never drops below 0.
		 */
		public float getScale(boolean focused, int offset) {
			return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
		}
	}

	protected int screenHeight;
	
	/**
	 * An ImageView that draws a section label at the top left and the 1-based page number at the
	 * top right. The top padding keeps the image below that text line.
	 */
	public class PageSelView extends ImageView {
		public static final float padding=15.0f;
		public float fontSize=15.0f;
		public int pos=0;
		private boolean loaded=false;
		public String ressort="";
		public String title="";
	    private Paint p = new Paint();
	    
	    public AsyncTask loadTask=null;
		
		public PageSelView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);
			fontSize=context.getResources().getDimensionPixelSize(R.dimen.PageSelectTextSize);
			p.setAntiAlias(true);
			p.setTextSize(fontSize);
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
			p.setTypeface(Typeface.create((String)null,Typeface.BOLD_ITALIC));
			// The top padding is 1.5 times the text size: a text size of 30 px leaves 45 px above
			// the image.
			setPadding(0,(int)(p.getTextSize()+p.getTextSize()/2.0f),0,0);
		}
		/**
		 * These constructors skip the paint setup, so they draw with a default Paint.
		 */
		public PageSelView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public PageSelView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		@SuppressLint("NewApi")
		@Override
		public void onDraw(Canvas canvas) {
            // Both texts are shifted by the difference between the view's global visible left edge
            // and its left position in the parent. That position comes from getX from API 13 and
            // from getLeft before.
            Rect r=new Rect();
            getGlobalVisibleRect(r);
			p.setTextAlign(Paint.Align.LEFT);
            // Counts how many characters fit in three quarters of the width. A longer label is cut
            // there and gets "...". Example: a width of 400 allows 300 px of text.
            int count=p.breakText(ressort, true, (getWidth()*3/4), null);
            String text=ressort;
            if ((count>0)&&(count<text.length())) {
            	text=ressort.substring(0, count)+"...";
            }
			float left=getLeft();
			if (Build.VERSION.SDK_INT>12) {
		    	left=getX();
		    }
            // Shows "loading..." until a drawable is set. A baseline of -ascent puts the top of
            // the text at y=0.
            canvas.drawText(loaded?text:"loading...",r.left-left+padding,-p.ascent(),p);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(pos+1),(r.left+getWidth())-left-padding,-p.ascent(),p);
			super.onDraw(canvas);
		}

		/**
		 * Tracks whether a preview is present. A null drawable, as set in destroy(), switches the
		 * label back to "loading...".
		 */
		public void setImageDrawable(Drawable drawable) {
			super.setImageDrawable(drawable);
			loaded=drawable!=null;
		}
	}
}
