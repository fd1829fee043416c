/*
 * Shows the pages of one edition in a ViewPager, either as PDF page views or as text-mode web
 * views, and switches between the two with a menu toggle kept in shared preferences. onCreate
 * either rebuilds the adapter from the page list already held by the Data singleton (when
 * restoring) or starts the base class's task. That task's NoDrawingExecute obtains the page list
 * and picks a start page, and its TaskDone installs the adapter and jumps to that page. MyAdapter
 * creates one view per page, and its finishUpdate copies the page the pager settles on into Data,
 * sets the title and logs a statistics event. PageLoaderTask resolves a page's PDF path off the UI
 * thread, starts the same for the following page, then scrolls the pager there. The mIdent value
 * tags bitmaps so that BitmapHolder and BitmapCache can drop this instance's entries in onDestroy.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.SimpleGestureFilter;
import de.galvaza.android.BaseStats;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PageList.Page;
import de.galvaza.android.digipaper.beans.PageList.PageElem;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.BitmapCache;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.digipaper.util.LocalLoader;
import de.galvaza.android.digipaper.util.Log;
import de.galvaza.android.digipaper.view.PDFView;
import de.galvaza.android.digipaper.view.TextModeView;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerScrollListener;
import de.galvaza.extern.PagerAdapter;
import de.galvaza.extern.ViewPager;
import de.galvaza.mupdf.PDFPageView;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * PDF-Anzeige in einem ViewPager
 */
public class PagePDFActivity extends BasePageActivity
		implements ElemSelectionListener {

	private static final String TAG = "PagePDFActivity";

	/**
	 * Counters of pager views created (bmcount, in instantiateItem) and removed (bmfree, in
	 * destroyItem). onDestroy logs both and shows them in parentheses when they differ. Being
	 * static, they accumulate across every instance of this activity in the process.
	 */
	protected static long bmcount = 0;
	protected static long bmfree = 0;

	/**
	 * Bound to the thread that constructs the activity, the UI thread, and used to post error
	 * toasts.
	 */
	protected Handler mHandler = new Handler();

	protected TextView mInfo;

	/**
	 * Zero-based index of the page to show first. It is set from the search page or the PAGE extra
	 * in onCreate, and read by TaskDone and NoDrawingExecute.
	 */
	private int position = 0;

	/**
	 * True when pages are shown as TextModeView instead of PDF views. It is persisted under the
	 * "textmode" preference and in the saved instance state, and it is part of the view cache key.
	 */
	private boolean textmode = false;

	/**
	 * Set at the start of onDestroy so that NoDrawingExecute and TaskDone stop doing work for an
	 * activity that is being torn down.
	 */
	protected boolean finishing = false;

	protected boolean viewOK = false;
	protected boolean preload = true;

	private ViewPager mPager = null;
	private MyAdapter mAdapter = null;
	private RelativeLayout activityLayout = null;

	/**
	 * Identifier for this activity instance, taken from System.nanoTime(). onResume marks it as
	 * current in BitmapHolder and BitmapCache, and onDestroy clears their entries under it.
	 */
	protected long mIdent = 0L;

	/**
	 * Views keyed by the one-based page position followed by the textmode flag, so index 2 in text
	 * mode gives "3true". Soft references let the VM reclaim views under memory pressure, in which
	 * case instantiateItem builds a new one.
	 */
	private final HashMap<String, SoftReference<PagerScrollListener>> viewCache = new HashMap<String, SoftReference<PagerScrollListener>>();

	/**
	 * Builds a RelativeLayout holding a fresh ViewPager, then chooses the start page: a search
	 * intent takes the page already current in Data, otherwise an Integer PAGE extra is used. When
	 * restoring with a page list still in Data, the adapter is rebuilt at once and the pager state
	 * is restored. Otherwise the base class's task is started and the pager stays empty until
	 * TaskDone.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mIdent = System.nanoTime();
		Globals.init(this);
		mLoader = Data.getInstance().getLoader(this);
		BaseStats.getInstance().onStartSession(this);

		activityLayout = new RelativeLayout(this);
		setContentView(activityLayout);
		setTitle("Seite 1");

		textmode = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("textmode", false);

		mInfo = (TextView) findViewById(R.id.title);

		mPager = new ViewPager(this);
		activityLayout.addView(mPager);

		if ("android.intent.action.SEARCH".equals(getIntent().getAction())) {
			position = Data.getInstance().getPageIgnoreNull().getPosition();
		} else if ((getIntent().getExtras() != null)
				&& (getIntent().getExtras().get("PAGE") != null)
				&& (getIntent().getExtras().get("PAGE") instanceof Integer)) {
			this.position = (Integer) getIntent().getExtras().get("PAGE");
		}
		// Both a saved state and a page list in Data are needed to rebuild directly. Without the
		// list, TaskStart obtains it again.
		if ((savedInstanceState != null)
				&& (Data.getInstance().getPages() != null)) {
			this.mAdapter = new MyAdapter(Data.getInstance().getPages()
					.getPages(), -1);
			this.mPager.setAdapter(mAdapter);
			this.mPager.onRestoreInstanceState(savedInstanceState
					.getParcelable("pager"));
			this.position = mAdapter.getPos();
			// The saved flag overrides the preference value read earlier in this method.
			this.textmode = savedInstanceState.getBoolean("textmode");
		} else {
			this.TaskStart();
		}
		this.postCreate(savedInstanceState);
	};

	/**
	 * Tears down in a fixed order. finishing is set first so that background work sees it, then
	 * the pager and the PDF view state are released and this instance's bitmaps are dropped from
	 * both caches by mIdent, and only after that are the references nulled.
	 */
	@Override
	protected void onDestroy() {
		finishing = true;
		if (mPager != null)
			mPager.destroy();
		PDFView.reset();
		BitmapHolder.getInstance().clear(mIdent);
		BitmapCache.getInstance().clear(mIdent);
		mLoader = null;
		mPager = null;
		mAdapter = null;
		if (viewCache != null) {
			viewCache.clear();
		}
		actionHandler = null;
		mSuche = null;
		progress = null;
		// Prints the created and removed counts in parentheses when some views never went through
		// destroyItem, otherwise only the removed count.
		if (bmcount != bmfree) {
			Log.d("PageActivity", "onDestroy done:  (" + bmcount + "/"
					+ bmfree + ")");
		} else {
			Log.d("PageActivity", "onDestroy done: " + bmfree);
		}
		BaseStats.getInstance().onEndSession(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Asks the user whether to close the page view. OK finishes the activity and Cancel only
	 * dismisses the dialog; in both cases the superclass still gets the callback.
	 */
	@Override
	public void onLowMemory() {
		final AlertDialog d = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.lowmemory)
				.setPositiveButton(R.string.lowmemory_alert_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.w("PagePDFActivity", "onLowMemory finished");
								PagePDFActivity.this.finish();
							}
						})
				.setNegativeButton(R.string.lowmemory_alert_Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		d.show();

		super.onLowMemory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("PagePDFActivity", "onResume");
		// Without an edition in Data, the app's launch intent is started with
		// FLAG_ACTIVITY_CLEAR_TOP to return to the start screen. A failure there is only logged.
		if (Data.getInstance().getDatum() == null) {

			Log.d("PagePDFActivity", "missing: Edition");
			try {
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Throwable t) {
				Log.d("PagePDFActivity", "missing: Edition: " + t.getMessage());
				t.printStackTrace();
			}

		} else {

			SharedPreferences options = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The zoom-quality question is only asked when this resource string equals "true" and
			// the preference prefDidAskForZoomQuality is still false.
			boolean shouldAsk = getString(R.string.ask_zoom_qualitaet).equals(
					"true");
			boolean didAsk = options.getBoolean("prefDidAskForZoomQuality",
					false);

			if (shouldAsk && !didAsk) {
				Intent intent = new Intent();
				intent.setClass(this, PageOptions.class);
				intent.setAction(Intent.ACTION_VIEW);
				// IntentKonfig makes onActivityResult reapply the font size to open text views.
				startActivityForResult(intent, IntentKonfig);
			}

			// Runs on every resume, so this instance becomes current for both caches again after
			// another instance had taken that role.
			BitmapHolder.currentActivity = mIdent;
			BitmapCache.currentActivity = mIdent;
		}
	}

	/**
	 * Handles three menu items: image toggles text mode, options opens PageOptions and archiv
	 * stores the current page. Every other item is passed to the superclass.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		if (item.getItemId() == R.id.image) {
			// The toggle rebuilds the whole pager. The old pager is destroyed and removed, a new
			// pager with a new adapter is added, and a PageLoaderTask moves it back to the page
			// that was current, so every view is recreated in the other mode.
			textmode = !textmode;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("textmode", textmode);
			editor.commit();
			try {
				// Captured before the rebuild and set back into Data after the new adapter is
				// attached, because the new pager's finishUpdate writes the page it shows into
				// Data.
				PageList.Page actPos = Data.getInstance().getPage();
				PDFView.reset();
				activityLayout.removeAllViews();
				if (mPager != null)
					mPager.destroy();
				mPager = new ViewPager(PagePDFActivity.this);
				activityLayout.addView(mPager);
				ArrayList<Page> pages = Data.getInstance().getPages()
						.getPages();
				mAdapter = new MyAdapter(pages, -1);
				mPager.setAdapter(mAdapter);
				Data.getInstance().setPage(actPos);
				new PageLoaderTask(PagePDFActivity.this, actPos,
						actPos.getPosition()).execute();

				item.setIcon(textmode ? R.drawable.toimage : R.drawable.totext);
				// invalidateOptionsMenu exists from API 11. Older systems call
				// onPrepareOptionsMenu each time the menu opens, so the title is refreshed there
				// instead.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					invalidateOptionsMenu();
				}

				rc = true;

			} catch (Throwable t) {
				final String error = t.getMessage();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								PagePDFActivity.this,
								"Es ist ein Fehler aufgetreten: " + error,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			// The item counts as handled even when the rebuild failed and only the error toast was
			// shown.
			rc = true;
		} else if (item.getItemId() == R.id.options) {
			Intent intent = new Intent();
			intent.setClass(this, PageOptions.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent, IntentKonfig);
			rc = true;
		} else if (item.getItemId() == R.id.archiv) {
			// For a focused text-mode view, the text is fetched with getOrSendUrl from the page's
			// text-mode URL. For other views no text is passed, and a page whose path is null or
			// shorter than two characters is rejected as empty before store is called.
			Page mPage = Data.getInstance().getPage();
			String text = null;
			View view = null;
			Object o = mPager.getFocused();
			try {
				if (o instanceof TextModeView) {
					text = Data.getInstance().getLoader()
							.getOrSendUrl(mPage.getTextModeUrl(),
									Data.getInstance().getLoader().getPageUrl()
											+ mPage.getTextModeUrl());
				} else if ((mPage.getPath() == null) || (mPage.getPath().length() < 2)) {
					throw new IllegalArgumentException("Seite: "
							+ mPage.getPosition() + " ist leer?");
				}
				// The focused pager child, when it is a View, is handed to the archive together
				// with the text.
				if (o instanceof View)
					view = (View) o;
				Archiv.getInstance(this).store(
						Data.getInstance().getAusgabeIgnoreNull(),
						Data.getInstance().getPage(), text, view);
				Toast.makeText(this, R.string.ArchivStored, Toast.LENGTH_LONG)
						.show();
			} catch (Throwable t) {
				Toast.makeText(this, "Error: " + t.getMessage(),
						Toast.LENGTH_LONG).show();
				t.printStackTrace();
			}

		}
		return rc ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The image item's title and icon name the mode it switches to, so in text mode it offers
	 * picture mode and the other way round.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.image);
		if (mi != null) {
			mi.setTitle(textmode ? R.string.picturemode : R.string.textmode);
			mi.setIcon(textmode ? R.drawable.toimage : R.drawable.totext);
		}
		return true;
	}

	/**
	 * Refreshes the image title on every opening of the menu. It removes the archive item when
	 * Globals reports no "Archiv" feature and ignores any failure of removeItem.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.image);
		if (mi != null) {
			mi.setTitle(textmode ? R.string.picturemode : R.string.textmode);
		}
		if ((menu.findItem(R.id.archiv) != null) && (!Globals.hasFeature("Archiv"))) {
			try {
				menu.removeItem(R.id.archiv);
			} catch (Throwable t) {
			}
		}
		return true;
	}

	/**
	 * Stores the pager state under "pager" and the mode under "textmode", the two keys onCreate
	 * reads back on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (this.mPager != null)
			outState.putParcelable("pager", this.mPager.onSaveInstanceState());
		outState.putBoolean("textmode", textmode);
		super.onSaveInstanceState(outState);
	}

	/**
	 *
	 * @see de.galvaza.android.Activity.BasePageActivity#TaskDone(java.lang.String)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void TaskDone(String error) {
		// Called by the base class when its task ends, with error holding any message collected so
		// far. If the edition is missing or the activity is finishing, it starts the launch
		// activity instead. Otherwise it installs an adapter over the page list requested for the
		// current mode and jumps to the start page.
		if (Data.getInstance().getDatum() == null || isFinishing()
				|| finishing) {

			Log.d("Loader", "missing: Edition");
			try {
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Throwable t) {
				Log.d("Loader", "missing: Edition: " + t.getMessage());
			}

		} else {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			PageList mPageList = Data.getInstance().getPages();
			if ((mPageList != null) && (mPageList.getPages() != null)) {
				try {
					mAdapter = new MyAdapter(
							mPageList.getPages(textmode), position);

					// These heap figures are computed only for the log line below.
					long freeMem = Debug.getNativeHeapFreeSize() / 1048L;
					long maxMem = Debug.getNativeHeapSize() / 1048L;
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					int memoryClass = am.getMemoryClass();
					int largeMemoryClass = 0;
					if (Build.VERSION.SDK_INT > 11)
						largeMemoryClass = am.getLargeMemoryClass();
					Log.i("mem", "" + "Textmode: " + textmode + " Used: "
							+ (Debug.getNativeHeapAllocatedSize() / 1048L) + " avail: "
							+ freeMem + " size: " + maxMem + " memory: "
							+ memoryClass + " largeMemory: " + largeMemoryClass);
					boolean forceTextMode = false;
					 if (forceTextMode) {
						final AlertDialog d = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.missingmemory)
								.setPositiveButton(
										R.string.missingmemory_alert_OK,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												PagePDFActivity.this.textmode = true;
												mAdapter = new MyAdapter(
														Data.getInstance()
																.getPages()
																.getPages(), -1);
												mPager.setAdapter(mAdapter);
												mPager.setCurrentItem(0);
											}
										}).create();
						d.show();
					} else { 
						mPager.setAdapter(mAdapter);
						// With both an ARTICLE String and a PAGE Integer extra, a SearchTask runs
						// for that article on that page instead of a direct jump. For example,
						// PAGE=4 starts the search on page index 4. Without both extras, the pager
						// simply moves to position.
						if ((getIntent().getExtras() != null)
								&& (getIntent().getExtras().get("ARTICLE") != null)
								&& (getIntent().getExtras().get("ARTICLE") instanceof String)
								&& (getIntent().getExtras() != null)
								&& (getIntent().getExtras().get("PAGE") != null)
								&& (getIntent().getExtras().get("PAGE") instanceof Integer)) {
	
							String st = (String) getIntent().getExtras().get("ARTICLE");
							position = (Integer) getIntent().getExtras().get("PAGE");
							searchTask = new BasePageActivity.SearchTask(PagePDFActivity.this,
									position, st);
							searchTask.execute();
						} else {
							mPager.setCurrentItem(position);
						}
					}
					// Statistics are only logged when the analytics key resource is non-empty. The
					// event records the user, the user type (Demo for a FREE ticket, otherwise Abo
					// or Kauf), the data source (Lokal for a LocalLoader) and the edition details;
					// any failure is only printed.
					String FlurryKey = getString(R.string.Flurry);
					if (FlurryKey.length() > 0) {
						try {
							prefs = PreferenceManager
									.getDefaultSharedPreferences(this);
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put("Benutzer",
									prefs.getString("user", ""));
							parameters.put("Benutzertyp",
									Data.getInstance().getDatum().getTicket()
											.equals("FREE") ? "Demo"
											: Data.getInstance().isAbo() ? "Abo"
													: "Kauf");
							if (Data.getInstance().getLoader() instanceof LocalLoader)
								parameters.put("Daten", "Lokal");
							else
								parameters.put("Daten", "Internet");
							parameters.put("OS", "Android");
							parameters.put("Verlag", Data.getInstance()
									.getVerlag().getVerlag());
							parameters.put("Publikation", Data.getInstance()
									.getAusgabe().getIdent());
							parameters.put("Erscheinungstermin", Data
									.getInstance().getDatum().getDatumString());
							BaseStats.getInstance().logEvent("Publikation", parameters);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				} catch (Throwable t) {
					// Exceptions from building the adapter or jumping to the page are appended to
					// the base task's message so that both are reported together.
					error += " " + t.getMessage();
					t.printStackTrace();
				}
				// Any collected message is shown as a long toast posted through mHandler.
				if (error.length() > 0) {
					final String actError = error;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PagePDFActivity.this,
									"Es ist ein Fehler aufgetreten: " + actError,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Polls Data for an edition up to 50 times, 100 ms apart (about five seconds), logging every
	 * tenth try. Then, unless the activity is finishing and when no page list is held yet, it
	 * obtains one with preGetPDFList and selects a start page if none is set.
	 */
	@Override
	protected void NoDrawingExecute() {
		long beg = System.currentTimeMillis();
		PublicationList.Edition edition = Data.getInstance().getDatum();
		for (int i = 0; (edition == null) && (i < 50); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			edition = Data.getInstance().getDatum();
			if (i % 10 == 0)
				Log.v("startPage", "waiting for Edition");
		}
		// Nothing more happens once onDestroy has set finishing.
		if (finishing)
			;
		else {
			PageList mPageList = Data.getInstance().getPages();
			if ((mPageList == null) && (!finishing)) {
				Loader loader = Data.getInstance().getLoader(this);
				if ((mPageList == null) || (mPageList.getPages() == null)
						|| (mPageList.getPages().size() == 0)) {
					// A freshly fetched list starts at the start page from PAGE (or its first page).
					mPageList = loader.preGetPDFList();
				}
				if ((Data.getInstance().getPage() == null)
						&& (mPageList != null)) {
					ArrayList<PageList.Page> pages = mPageList.getPages();
					// A position past the end of the list falls back to the first page. For
					// example, position 12 with 8 pages selects pages.get(0), and an empty list
					// leaves the page null.
					if (position < pages.size()) {
						Data.getInstance().setPage(pages.get(position));
					} else {
						Data.getInstance().setPage(
								pages.size() > 0 ? pages.get(0) : null);
					}
				}
			}
		}
	}

	/**
	 * Handles two request codes itself. IntentSelectPage switches to the chosen page; IntentKonfig
	 * reapplies the font size to text views and then, like every other code except
	 * IntentSelectPage, reaches the superclass.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IntentSelectPage) {
			long beg = System.currentTimeMillis();
			try {
				// For IntentSelectPage the result code is used as the index of the chosen page in
				// the page list.
				Page newPage = Data.getInstance().getPages().getPages().get(resultCode);
				Data.getInstance().setPage(newPage);
				// The adapter index is found by page number rather than taken from resultCode.
				// When the page is not in the adapter (-1), nothing is loaded.
				int pos = mAdapter.find(newPage);
				if (pos >= 0) {
					new PageLoaderTask(this, newPage, pos).execute();
					Log.v("onActivityResult", "start done "
							+ ((System.currentTimeMillis() - beg) / 1000) + "ms");
				}
			} catch (Exception e) {
				Log.e("onActivityResult", "start:  " + e.getMessage());
			}
		} else {
			if (requestCode == IntentKonfig) {
				// The preference holds a percentage such as "120 %". Removing the % sign and
				// spaces gives 120, which is passed to setInitialScale and, from API 14, to
				// setTextZoom before the page is reloaded in that view. A value that does not
				// parse throws and is caught for that view only.
				String fontsize = PreferenceManager.getDefaultSharedPreferences(this).getString(
						"pagefontSize", "100");
				// Only the text views currently attached to the pager are updated here.
				for (int i = 0; i < mPager.getChildCount(); i++) {
					View view = mPager.getChildAt(i);
					if (view instanceof TextModeView) {
						try {
							((TextModeView) view).setInitialScale(Integer.parseInt(fontsize
									.replaceAll("%", "").replaceAll(" ", "")));
							if (android.os.Build.VERSION.SDK_INT >= 14)
								((TextModeView) view).getSettings().setTextZoom(
										Integer.parseInt(fontsize.replaceAll("%", "").replaceAll(" ", "")));
							((TextModeView) view).startPage(((TextModeView) view).getPage());
						} catch (Exception t) {
							t.printStackTrace();
						}
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Makes the page current in Data and lets PageLoaderTask load it and scroll there. If indexOf
	 * returns -1 because the page is not in the list, the task clamps that to position 0.
	 */
	@Override
	protected void selectPage(Page actPage) {
		Data.getInstance().setPage(actPage);
		int pos = Data.getInstance().getPages().getPages().indexOf(actPage);
		new PageLoaderTask(this, actPage, pos).execute("");
	}

	/**
	 * Called by a page view when one of its elements is chosen. It stores the element in Data,
	 * opens it through ArticleActivity.startIntent with the current page and the view's mode, and
	 * always reports the selection as handled.
	 */
	@Override
	public boolean onSelection(PageElem elem, boolean textmode) {
		Data.getInstance().setElement(elem);
		Page page = Data.getInstance().getPage();
		ArticleActivity.startIntent(
				PreferenceManager.getDefaultSharedPreferences(this), this,
				mLoader, page, elem, textmode);
		return true;
	}

	/**
	 * Offers text mode when there is not enough memory. OK sets textmode and reloads the current
	 * page through PageLoaderTask; the pager is not rebuilt, so only views it creates afterwards
	 * are built in text mode.
	 */
	public void onNoMemoryAvail() {
		final AlertDialog d = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.missingmemory)
				.setPositiveButton(R.string.missingmemory_alert_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								PagePDFActivity.this.textmode = true;
								new PageLoaderTask(PagePDFActivity.this, Data
										.getInstance().getPage(), Data
										.getInstance().getPage().getPosition())
										.execute();
							}
						}).create();
		d.show();
	}

	/**
	 * doInBackground asks the loader for one page's PDF path and starts a separate thread that
	 * does the same for the following page. onPostExecute then moves the pager to the given
	 * position, whether or not the loading succeeded.
	 */
	private class PageLoaderTask extends AsyncTask<String, Void, Boolean> {
		private Page mPage = null;
		private int position = 0;
		private Context context = null;

		public PageLoaderTask(Context context, Page actPage, int pos) {
			Log.v("PageLoaderTask", "init");
			this.mPage = actPage;
			this.context = context;
			// A negative position, such as -1 when a page is not found, is clamped to 0 so that
			// setCurrentItem receives a valid index.
			this.position = pos < 0 ? 0 : pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean rc = null;
			try {
				final Loader loader = Data.getInstance().getLoader();
				loader.getPDFPath(mPage);
				Log.v("PageLoaderTask", "PDF " + mPage.getNummer() + " done");
				final Page next = Data.getInstance().getPages().next(mPage);
				// Preload the following page in the background
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							loader.getPDFPath(next);
						} catch (Exception e) {
							Log.e("PageLoaderTask", "PDF Error: " + e.getMessage());
						}
					}
				};
				t.start();
				rc = true;
			} catch (Exception e) {
				// After a failure, it waits up to 100 rounds of 500 ms (about 50 seconds) for the
				// pager to have an adapter, printing every tenth round, so that onPostExecute has
				// an attached pager to move.
				Log.e("PageLoaderTask", "PDF: " + e.getMessage());
				rc = false;
				for (int i = 0; (i < 100)
						&& ((PagePDFActivity.this.mPager == null) || (PagePDFActivity.this.mPager
								.getAdapter() == null)); i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
					}
					if (i % 10 == 0)
						System.out.println("waiting for PageAdapter...");
				}

			}
			return rc;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Runs on the UI thread. If the pager is already null after onDestroy, the
				// resulting exception is only logged.
				PagePDFActivity.this.mPager.setCurrentItem(position);
			} catch (Throwable t) {
				try {
					Log.e("PageLoaderTask", "" + t.getMessage());
					t.printStackTrace();
				} catch (Throwable t1) {
					t1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Supplies one view per entry of mItems. pos tracks the page the pager last settled on; it
	 * stays -1 until finishUpdate resolves a page and is set back to -1 by restoreState.
	 */
	public class MyAdapter extends PagerAdapter implements Serializable {

		private static final long serialVersionUID = 1L;

		private ArrayList<Page> mItems = null;

		private int pos = -1;

		private Page page = null;

		private Page lastPage = null;

		public MyAdapter(ArrayList<PageList.Page> items, int position) {
			this.mItems = items;
			pos = -1;
		}

		/**
		 * Call when the pager is no more needed
		 */
		@Override
		public void destroy() {
			mItems = null;
			page = null;
			lastPage = null;
		}

		public int getPos() {
			return pos;
		}

		/**
		 * get the position for the "next" page.
		 *
		 * @return The position of the "next" page.
		 */
		public int next() {
			// Wraps around. With 5 items, pos 4 gives 0; any other pos gives pos + 1.
			return pos < mItems.size() - 1 ? pos + 1 : 0;
		}

		/**
		 * Find the position of the provided page.
		 *
		 * @param aPage
		 *            The page to be found.
		 *
		 * @return The position of the page or "-1" if not found.
		 */
		public int find(Page aPage) {
			// Matches by page number rather than by object identity, so a Page from another list
			// with the same number is found. A null list yields -1.
			int len = (mItems != null ? mItems.size() : 0);
			for (int i = 0; i < len; i++) {
				if (mItems.get(i).getNummer().equals(aPage.getNummer()))
					return i;
			}
			return -1;
		}

		/**
		 * Get the position for the "previous" page.
		 *
		 * @return The position of the "previous" page.
		 */
		public int prev() {
			// Wraps backwards. pos 0 or -1 gives the last index, for example 4 with 5 items.
			return pos > 0 ? pos - 1 : mItems.size() - 1;
		}

		/**
		 * Get the pages item.
		 *
		 * @return The current page item.
		 */
		public Page getItem() {
			// Valid only once finishUpdate has set pos to a real index.
			return mItems.get(pos);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returns the index of the item whose page number equals the view's page, so the pager
			// keeps views whose page is still listed. Any other object gets POSITION_NONE, which
			// makes the pager remove it.
			int len = (mItems != null ? mItems.size() : 0);
			for (int i = 0; i < len; i++) {
				if (object instanceof PagerScrollListener) {
					if (((PagerScrollListener) object).getPage().getNummer()
							.equals(mItems.get(i).getNummer())) {
						return i;
					}
				}
			}
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * When the pager's current item differs from pos, the focused view gets this activity as
		 * its element listener. Its page is then taken from the text view itself or looked up in
		 * Data. Only when a page is found are pos, the current page in Data and the title updated.
		 */
		@Override
		public void finishUpdate(View container) {
			if (container == null)
				return;
			if (container instanceof ViewPager) {
				int newpos = ((ViewPager) container).getCurrentItem();
				if (newpos != pos) {
					Object obj = ((ViewPager) container).getFocused();
					if (obj != null) {
						if (obj instanceof PagerScrollListener)
							((PagerScrollListener) ((ViewPager) container).getFocused())
									.setElemListener(PagePDFActivity.this);
						if (obj instanceof TextModeView) {
							page = ((TextModeView) ((ViewPager) container).getFocused()).getPage();
						} else if (Data.getInstance().getPages() != null) {
							page = Data.getInstance().getPages().getPage(mItems.get(newpos));
						}
						if (page != null) {
							pos = newpos;
							Data.getInstance().setPage(page);

							// The title_page resource is a template. Its /AUSGABE/, /SEITE/ and
							// /NUMMER/ markers become the edition ident, the one-based page
							// position and the page number, so position 2 is shown as 3.
							String title = getString(R.string.title_page);
							title = title.replaceAll("/AUSGABE/", Data.getInstance()
									.getAusgabeIgnoreNull().getIdent());
							title = title.replaceAll(
									"/SEITE/",
									String.valueOf(Data.getInstance().getPageIgnoreNull()
											.getPosition() + 1));
							title = title.replaceAll("/NUMMER/", Data.getInstance()
									.getPageIgnoreNull().getNummer());
							setTitle(title);
							Log.i("Page", "active: " + pos);

							// Logs a "Seite" statistics event on each page change when the
							// analytics key is set. A failure is only printed.
							String FlurryKey = getString(R.string.Flurry);
							if (FlurryKey.length() > 0) {
								try {
									HashMap<String, String> parameters = new HashMap<String, String>();
									parameters.put("Verlag", Data.getInstance()
											.getVerlag().getVerlag());
									parameters.put("Publikation", Data.getInstance()
											.getAusgabe().getIdent());
									parameters.put("Erscheinungstermin", Data
											.getInstance().getDatum().getDatumString());
									parameters.put("Seite", Data.getInstance()
											.getPageIgnoreNull().getNummer());
									parameters.put("Ressort", Data.getInstance()
											.getPageIgnoreNull().getRessort());
									BaseStats.getInstance().logEvent("Seite", parameters);
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			if ((collection instanceof ViewPager) && (view instanceof PagerScrollListener)) {
				((ViewPager) collection).removeView((View) view);
				((PagerScrollListener) view).setElemListener(null);
				PagePDFActivity.bmfree++;
			}
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(View container, int position, int index) {
			PagePDFActivity.bmcount++;
			// For example, position 0 in picture mode gives the key "1false".
			final String cachePos = String.valueOf(position + 1) + textmode;
			PagerScrollListener myview = null;
			{
				// Reuse a cached view for this page if it is still available
				if (PagePDFActivity.this.viewCache.containsKey(cachePos)) {
					Log.v("Cache", PagePDFActivity.this.viewCache.size() + "  "
							+ String.valueOf(PagePDFActivity.this.viewCache.entrySet()) != null ? PagePDFActivity.this.viewCache
							.entrySet().toString() : "");
					SoftReference<PagerScrollListener> ref = PagePDFActivity.this.viewCache
							.get(cachePos);
					myview = ref != null ? ref.get() : null;
					if (myview != null) {
						myview.setElemListener(PagePDFActivity.this);
						((ViewPager) container).addView((View) myview, 0);
						Log.v("instantiateItem", position + " aus Cache ");
						return myview;
					}
				}
			}
			Page hasElem = null;
			try {
				// mItems is refreshed from Data on each call, and an out-of-range position falls
				// back to the first page, so position 9 with 9 pages loads page 0. Any exception
				// leaves hasElem null.
				mItems = Data.getInstance().getPages().getPages();
				hasElem = Data.getInstance()
						.getPages()
						.getPage(
								mItems.get(position >= mItems.size() ? 0 : position));
			} catch (Exception e) {
				Log.e("instantiateItem", "" + e.getMessage());
			}
			if (textmode) {
				if (hasElem != null) {
					final Page anElem = lastPage = hasElem;
					final TextModeView webview = new TextModeView(container.getContext());
					myview = webview;
					webview.setElemListener(PagePDFActivity.this);
					if (container instanceof ViewPager)
						((ViewPager) container).addView(webview, 0);
					webview.setGestureFilter(new SimpleGestureFilter(PagePDFActivity.this, webview));
					// Pages other than the current one start loading through a delayed post on the
					// view (10 ms here, 200 ms for PDF pages). The current page starts loading at
					// once.
					if ((Data.getInstance().getPage() != null)
							&& (Data.getInstance().getPage().getPosition() != anElem.getPosition())) {
						webview.postDelayed(new Runnable() {
							public void run() {
								try {
									webview.startPage(anElem);
								} catch (Throwable e) {
									Log.e("instantiateItem",
											anElem.getNummer() + e.getMessage() + " B");
								}

							}
						}, 10L);
					} else {
						try {
							webview.startPage(anElem);
						} catch (Exception e) {
							Log.e("instantiateItem",
									anElem.getNummer() + e.getMessage() + " B");
						}
					}
				} else {
					myview = new TextModeView(container.getContext());
				}
			} else {
				if (hasElem != null) {
					final Page anElem = hasElem;
					Log.v("PageStarter", anElem.getPosition() + " start...");
					final PDFPageView webview = new PDFPageView(
							PagePDFActivity.this, anElem);
					myview = webview;
					webview.setId(anElem.getPosition());
					if (container instanceof ViewPager)
						((ViewPager) container).addView(webview, 0);
					if ((Data.getInstance().getPage() != null)
							&& (Data.getInstance().getPage().getPosition() != anElem.getPosition())) {
						webview.postDelayed(new Runnable() {
							public void run() {
								try {
									webview.startPageJob(anElem);
								} catch (Throwable e) {
									Log.e("instantiateItem",
											anElem.getNummer() + e.getMessage() + " B");
								}
							}
						}, 200L);
					} else {
						webview.startPageJob(anElem);
					}
				} else if (hasElem != null) {
					final Page anElem = hasElem;
					final PDFView webview = new PDFView(
							PagePDFActivity.this,
							new Point(container.getWidth(),
									container.getHeight()));
					myview = webview;
					webview.setId(anElem.getPosition());
					if (container instanceof ViewPager)
						((ViewPager) container).addView(webview, 0);
					webview.post(new Runnable() {
						public void run() {
							try {
								webview.startPage(anElem);
								Log.v("instantiateItem", webview.getPage().getNummer());
							} catch (Throwable e) {
								Log.e("instantiateItem",
										anElem.getNummer() + e.getMessage() + " B", e);
							}
						}
					});
				} else {
					myview = new TextModeView(container.getContext());
				}
			}
			return myview;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the item key, so the view and the key are
			// compared directly.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			// Only resets pos to -1; the saved pos is not read back. The next finishUpdate
			// therefore treats the current item as new and reapplies the page, title and listener.
			if (state instanceof Bundle) {
				pos = -1;
			}
		}

		@Override
		public Parcelable saveState() {
			// Writes pos under "pos" in a Bundle, the type restoreState checks for.
			Bundle data = new Bundle();
			data.putInt("pos", pos);
			return data;
		}

		@Override
		public void startUpdate(View container) {
			if (container instanceof ViewPager) {

			}
		}
	}
}
