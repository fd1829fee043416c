/*
 * Shows a page's text-mode HTML in a WebView. start reads the HTML from a local file, and
 * startPage fetches it on a background AsyncTask through the shared Data loader and then loads it
 * on the UI thread. A link whose URL ends in xhtml and lacks "page" is caught and handed to the
 * elemListener as a page element. elemListener also marks the view as alive: setting it to null
 * destroys the view, and any pending fetch then skips its load. Touches go to the WebView first
 * and then to the optional gesture filter, whose double-tap callback toggles zoom.
 */
package de.galvaza.android.digipaper.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.galvaza.SimpleGestureFilter;
import de.galvaza.android.Activity.BaseActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerScrollListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

/**
 * 
 * TextModeView ist eine View, welche den Textmode-Text der Seite anzeigt
 * 
 */

@SuppressLint("NewApi")
public class TextModeView extends WebView implements PagerScrollListener, PreferenceChangeListener, SimpleGestureFilter.SimpleGestureListener {
	private static final String TAG = "TextModeView";
	/**
	 * Static count of fetches between onPreExecute and onPostExecute across all instances; only
	 * debug output prints it.
	 */
	private static long			countJobs	= 0;

	/**
	 * Null means the view is torn down: pending fetches skip loading and element links are not
	 * reported.
	 */
	protected ElemSelectionListener	elemListener	= null;
	private PageList.Page					mPage			= null;
	private SimpleGestureFilter			filter;
	/**
	 * Flipped on every double tap.
	 */
	private boolean					scaled			= false;

	@SuppressWarnings("deprecation")
	public TextModeView(Context context) {
		super(context);
		this.setWebViewClient(new MyWebViewClient());
		this.setWebChromeClient(new MyWebChromeClient());

		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// From JELLY_BEAN_MR2 on, zoom is switched off again, so the two lines above only take
			// effect on older versions.
			this.getSettings().setSupportZoom(false);
			this.getSettings().setBuiltInZoomControls(false);
		}
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.getSettings().setSupportMultipleWindows(true);

		this.getSettings().setTextSize(WebSettings.TextSize.NORMAL);


		float density = this.getResources().getDisplayMetrics().density;
		// A density of 1.5 takes this first branch and stays NORMAL; 1.75 gives LARGER and 2.0
		// gives LARGEST.
		if (density <= 1.5) {
			this.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		} else if (density >= 1.5 && density < 2.0) {
			this.getSettings().setTextSize(WebSettings.TextSize.LARGER);
		} else
			this.getSettings().setTextSize(WebSettings.TextSize.LARGEST);

		// No cache, app cache or web database, so each load reads its content afresh.
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setAppCacheEnabled(false);
		this.getSettings().setDatabaseEnabled(false);

		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String fontsize = mPrefs.getString("pagefontSize", "100");
		try {
			// Percent signs and spaces are stripped, e.g. "120 %" becomes 120, which sets the
			// initial scale and, from ICE_CREAM_SANDWICH on, the text zoom; a value that does not
			// parse keeps the defaults.
			setInitialScale(Integer.parseInt(fontsize.replaceAll("%", "").replaceAll(" ", "")));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				this.getSettings().setTextZoom(Integer.parseInt(fontsize.replaceAll("%", "").replaceAll(" ", "")));
			}

		} catch (java.lang.NumberFormatException nfe) {

		}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent pce) {
		// Only pagefontSize is handled; here a value that does not parse throws
		// NumberFormatException to the caller, and reload redraws with the new scale.
		if (pce.getKey().equals("pagefontSize")) {
			setInitialScale(Integer.parseInt(pce.getNewValue().replaceAll("%", "").replaceAll(" ", "")));
			reload();
		}
	}

	public void setElemListener(ElemSelectionListener listener) {
		elemListener = listener;

		// Clearing the listener stops loading, detaches and destroys the WebView, so the view must
		// not be used afterwards; failures are only printed.
		if (elemListener == null) {
			filter = null;
			try {
				this.stopLoading();
				ViewGroup parent = (ViewGroup) this.getParent();
				if (parent != null) {
					parent.removeView(this);
				}
				this.removeAllViews();
				this.destroy();
				System.out.println("destroy: " + (mPage != null ? mPage.getNummer() : "") + " done");
				mPage = null;
			} catch (Throwable t) {
				System.err.println("destroy: " + (mPage != null ? mPage.getNummer() : "") + ":" + t.getMessage());
			}
		}
	}

	public void setGestureFilter(SimpleGestureFilter filter) {
		this.filter = filter;

		if (this.filter != null) {
			this.filter.setMode(0);
		}
	}

	/**
	 * Startet das Laden der Daten aus einer Datei
	 * 
	 * @param page
	 * @param fileName
	 */

	public void start(PageList.Page page, String fileName) {
		mPage = page;
		try {
			File inFile = new File(fileName);
			// The buffer is sized to the file length and the bytes are decoded with the platform
			// default charset.
			byte buffer[] = new byte[(int) inFile.length()];
			FileInputStream in = new FileInputStream(inFile);
			in.read(buffer);
			in.close();
			String got = new String(buffer);
			if (got.indexOf("<title/>") >= 0) {
				// An empty self-closing title tag is replaced with a title element containing the
				// text "empty".
				got = got.replaceAll("<title/>", "<title>empty</title>");
			}
			// The base URL is the file's folder, so relative references in the HTML resolve next
			// to the file.
			this.loadDataWithBaseURL("file://" + new File(fileName).getParent(), got, "text/html", "utf-8", "about:blank");
			System.out.println("loaded: " + fileName + " : " + inFile.length() + " " + (inFile.length() > 50 ? got.substring(0, 49) : ""));
		} catch (Throwable t) {
			System.err.println("loading: " + fileName + ":" + t.getMessage());
			t.printStackTrace();
		}
	}

	@Override
	public void startPage(PageList.Page page) throws Exception {
		// mPage is set at once, so getPage returns the new page while its text is still being
		// fetched.
		mPage = page;

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			private Dialog	progress	= null;

			@Override
			protected void onPreExecute() {
				progress = BaseActivity.getProgress(TextModeView.this.getContext());
				progress.show();
				countJobs++;
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String got = "";
				// If the view was torn down before the task ran, nothing is fetched and the empty
				// string is returned.
				if (elemListener == null) {
					System.out.println("Page stopped: " + page.getNummer());
				} else {
					long startTime = System.currentTimeMillis();
					try {
						if (Globals.debugPage) {
							System.out.println("Page start: " + page.getNummer() + ":" + page.getTextModeUrl() + " :" + countJobs);
						}
						// Passes the page's text-mode URL and the same URL prefixed with the
						// loader's page URL.
						got = Data.getInstance().getLoader().getOrSendUrl(page.getTextModeUrl(), Data.getInstance().getLoader().getPageUrl() + page.getTextModeUrl());
					} catch (OutOfMemoryError e) {
						// On failure the message itself becomes the page content: the lowmemory
						// string for OutOfMemoryError, a fixed German text for any other
						// Exception.
						got = getContext().getString(R.string.lowmemory);
						Log.e(TAG, e.getMessage());
					} catch (Exception e) {
						got = "Der Zugriff ist aktuell nicht möglich.";
						Log.e("TextModeView: ", page.getNummer() + " " + e.getMessage());
					}
					if (got.indexOf("<title/>") >= 0) {
						got = got.replaceAll("<title/>", "<title>empty</title>");
					}

					System.out.println("Page done: " + page.getNummer() + " " + got.length() + " " + (System.currentTimeMillis() - startTime) + " ms");
				}
				return got;
			}

			public void execute() {
				super.execute(new Void[] {});
			}

			@Override
			protected void onPostExecute(String got) {
				if (progress != null) {
					try {
						progress.dismiss();
					} catch (Throwable t) {
					}
				}
				// The result is loaded only if the view is still alive, with the loader's page URL
				// as base and the Data base URL as history URL.
				if (elemListener != null) {
					if (Globals.debugPage) {
						System.out.println("Webview start: " + mPage.getNummer());
					}
					long startTime = System.currentTimeMillis();
					TextModeView.this.loadDataWithBaseURL(Data.getInstance().getLoader().getPageUrl(), got, "text/html", "utf-8", Data.getInstance().getBaseUrl());
					if (Globals.debugPage) {
						System.out.println("Webview done: " + mPage.getNummer() + " " + got.length() + " " + (System.currentTimeMillis() - startTime) + " ms");
					}
				}
				countJobs--;
			}
		};

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// From HONEYCOMB on, plain execute runs tasks one at a time, so the thread pool lets
			// several pages fetch in parallel.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			task.execute(new Void[] {});
		}
	}

	@Override
	public PageList.Page getPage() {
		return mPage;
	}

	@Override
	public boolean scrollAllowed(int viewX, int viewY, boolean forward) {
		return true;
	}

	private class MyWebViewClient extends WebViewClient {

		private Dialog	progress	= null;
		boolean			done		= false;

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Pages with invalid certificates are not loaded
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For example, a URL ending in article12.xhtml is caught, while one ending in
			// Page3.xhtml contains "page" after lowercasing and loads normally.
			if (url.endsWith("xhtml") && url.toLowerCase().indexOf("page") < 0) {
				view.stopLoading();
				if (elemListener != null) {
					// The element is looked up in the page data held by Data; the listener gets it
					// with true, and true is returned so the WebView does not navigate.
					PageList.PageElem elem = Data.getInstance().getPageIgnoreNull().findElem(url);
					if (elem != null) {
						elemListener.onSelection(elem, true);
					} else {
						Log.d("Pages", "elem not found: " + url);
					}
				}
				return true;
			}
			return false;
		};

		public void onPageFinished(WebView view, String url) {
			// Lets the timeout check posted in onPageStarted see that the page finished.
			done = true;
			try {
				if (progress != null) {
					try {
						progress.dismiss();
					} catch (Throwable t) {
					}
				}
			} catch (Exception e) {
			}
		};

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			done = false;
			Runnable run = new Runnable() {

				@Override
				public void run() {
					if (!done) {
						System.out.println("Page timed out: " + url);
					}
				}
			};

			Handler handler = new Handler();
			// After 10000 ms the check only logs a page that has not finished; it does not stop
			// the load.
			handler.postDelayed(run, 10000);
		}

	}

	final class MyWebChromeClient extends WebChromeClient {

		public MyWebChromeClient() {
			super();
		}

		/**
		 * Left empty, so requests for a custom view are ignored.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Confirms at once and returns true, so no alert or leave-page dialog appears and the
			// script goes on.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}
	}

	@Override
	public void onDoubleTap() {
		// zoomIn and zoomOut run only up to JELLY_BEAN_MR2, but scaled flips on every version.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (scaled) {
				this.zoomOut();
			} else {
				this.zoomIn();
			}
		}
		scaled = !scaled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The WebView handles the event first and its result is returned, so the filter sees the
		// touch but cannot consume it.
		boolean ret = super.onTouchEvent(me);
		if (filter != null) {
			filter.onTouchEvent(me);
		}
		return ret;
	}

	@Override
	public void onSwipe(int direction) {
		// nichts
	}

	@Override
	public void setActive(boolean bActive) {
		// macht nix
	}

}
