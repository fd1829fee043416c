package de.galvaza.android.digipaper.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import de.galvaza.SimpleGestureFilter;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.IOUtilities;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerArticleScrollListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * DynWebView zeigt einen Artikel im Textmodus, das Gegenstück zu TextModeView für eine Seite.
 * Clients, Einstellungen und Schriftgröße setzt ArticleActivityText.setupWebView.
 */
@SuppressLint("NewApi")
public class DynWebView extends WebView implements PagerArticleScrollListener, SimpleGestureFilter.SimpleGestureListener {
	private static final String TAG = "DynWebView";

	/**
	 * Handed to each article view by setupWebView; the activity takes the focused one's.
	 */
	public static class TextInterface {
	}

	private PageList.PageElem mElem = null;
	private SimpleGestureFilter filter = null;
	private TextInterface textInterface = null;
	// index of the article in the pager, for the log
	private int position = 0;
	private boolean scaled = false;

	public DynWebView(Activity activity) {
		super(activity);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTextInterface(TextInterface textInterface) {
		this.textInterface = textInterface;
	}

	public TextInterface getTextInterface() {
		return textInterface;
	}

	public void setGestureFilter(SimpleGestureFilter filter) {
		this.filter = filter;
	}

	@Override
	public PageList.PageElem getElem() {
		return mElem;
	}

	/**
	 * Loads the article's text-mode page in the background, stores the markup in the element
	 * (read by speech, share and archive) and shows it with the edition's URL as base, so that
	 * digiBook.css is found.
	 */
	@Override
	public void start(PageList.Page page, final PageList.PageElem elem) throws Exception {
		mElem = elem;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				Loader loader = Data.getInstance().getLoader();
				try {
					String got = loader.getOrSendUrl(elem.getTextModeUrl(), loader.getPageUrl() + elem.getTextModeUrl());
					got = got.replaceAll("<title/>", "<title>empty</title>");
					elem.setContent(got);
					Log.i(TAG, position + " " + elem.getIdent() + " " + got.length());
					return got;
				} catch (Exception e) {
					Log.e(TAG, position + " " + elem.getIdent() + " " + e.getMessage());
					return "Der Zugriff ist aktuell nicht möglich.";
				}
			}

			@Override
			protected void onPostExecute(String got) {
				// not shown when the view was torn down or restarted with another article meanwhile
				if (mElem == elem)
					loadDataWithBaseURL(Data.getInstance().getLoader().getPageUrl(), got, "text/html", "utf-8", null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows an archived copy of the article from the file path.
	 */
	public void start(PageList.Page page, PageList.PageElem elem, String path) throws Exception {
		mElem = elem;
		File file = new File(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		IOUtilities.copy(in, out);
		in.close();
		String got = new String(out.toByteArray(), "UTF-8").replaceAll("<title/>", "<title>empty</title>");
		elem.setContent(got);
		loadDataWithBaseURL("file://" + file.getParent() + "/", got, "text/html", "utf-8", null);
	}

	@Override
	public boolean scrollAllowed(int dx, int dy, boolean forward) {
		return true;
	}

	/**
	 * Only a null listener has an effect: the view stops loading and is destroyed; it must not
	 * be used afterwards.
	 */
	@Override
	public void setElemListener(ElemSelectionListener eli) {
		if (eli == null) {
			mElem = null;
			filter = null;
			try {
				stopLoading();
				destroy();
			} catch (Throwable t) {
				Log.e(TAG, "destroy: " + t.getMessage());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The WebView handles the event, the filter only watches.
		boolean ret = super.onTouchEvent(me);
		if (filter != null)
			filter.onTouchEvent(me);
		return ret;
	}

	@Override
	public void onDoubleTap() {
		// has an effect only where setupWebView leaves zoom on
		if (scaled)
			zoomOut();
		else
			zoomIn();
		scaled = !scaled;
	}

	@Override
	public void onSwipe(int direction) {
		// the pager pages
	}
}
