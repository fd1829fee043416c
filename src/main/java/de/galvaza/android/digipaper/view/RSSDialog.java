/*
 * Shows an RSS feed in a dialog as a list of entries, and shows an entry's link in an embedded
 * WebView when it is tapped. One button either returns from the article to the list or switches
 * the list between all and unread entries. The feed lives in a static field that initData or
 * setData fill before show is called; show gives up with an error toast when that field is null,
 * and MyAdapter reads the same field to pick its items. Opening an entry marks it read, and the
 * feed's saveData runs when the dialog is dismissed. RssView draws one row, and MyWebViewClient
 * shows a progress dialog while an article loads.
 */
package de.galvaza.android.digipaper.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.android.Activity.BaseActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.RSSFeed;
import de.galvaza.android.digipaper.util.DPMReader;

import java.util.ArrayList;

public class RSSDialog extends Dialog {

	/**
	 * Shared by every RSSDialog and MyAdapter, so the last initData or setData call decides what
	 * any dialog shows.
	 */
	private static RSSFeed	gRSSFeed	= null;
	/**
	 * True while the WebView shows an article in place of the list; the button's click handler
	 * uses it to choose between going back and toggling the list.
	 */
	private boolean	BeInReading	= false;

	public RSSDialog(Context context) {
		// requestWindowFeature must run before setContentView, because Android rejects feature
		// requests once content is added; show later finds its views in this layout.
		super(context, R.style.Theme_ePressDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rssauswahl);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps the theme's other window settings, so only
		// width and height change to wrap the layout.
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(lp);
		this.getWindow().setGravity(Gravity.CENTER);
		this.getWindow().setBackgroundDrawableResource(R.color.messagebackground);

	}

	/**
	 * Replaces the static feed before reading, so if readRSS or loadData throws, the field keeps
	 * the new, partly filled feed and the exception reaches the caller.
	 */
	public static RSSFeed initData(SharedPreferences pref, String url) throws Exception {
		gRSSFeed = new RSSFeed();
		DPMReader reader = new DPMReader();
		reader.readRSS(url, gRSSFeed);
		gRSSFeed.loadData(pref);
		// Logs 0 when the feed has no list.
		System.out.println("Feeds initData: " + (gRSSFeed.getList() != null ? gRSSFeed.getList().size() : 0));
		return gRSSFeed;
	}

	public static void setData(RSSFeed feeds) {
		gRSSFeed = feeds;
	}

	/**
	 * Reuses one progress dialog per client: it is built on the first page start and shown again
	 * on later starts.
	 */
	private class MyWebViewClient extends WebViewClient {

		private Dialog	progress	= null;

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Pages with invalid certificates are not loaded
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("Pages", "start WebView: " + url);
			// Returning false lets the WebView follow the link itself, inside the dialog.
			return false;
		};

		public void onPageFinished(WebView view, String url) {
			try {
				if (progress != null) {
					progress.dismiss();
				}
			} catch (Exception e) {
			}
		};

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				if (progress == null) {
					// The progress dialog takes the WebView's context; any failure to build, show
					// or dismiss it is ignored, so loading goes on without it.
					progress = BaseActivity.getProgress(view.getContext());
					progress.show();
				} else if (progress != null) {
					progress.show();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * With all true the list holds every entry; with false it holds only unread ones.
	 */
	public void show(final boolean all) {
		final Handler actionHandler = new Handler();
		final ListView list = (ListView) findViewById(R.id.rsslistView);

		if (gRSSFeed == null) {
			dismiss();
			// The error toast is posted 10 ms later, after the dismiss.
			actionHandler.postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			}, 10);
		} else {

			try {
				final MyAdapter adapter = new MyAdapter(getContext(), all);
				final Button mAlle = (Button) findViewById(R.id.rssbutton);
				// The label names the other mode: a list of all entries offers the rss_ungelesene
				// text, an unread list offers rss_alle.
				mAlle.setText(all ? R.string.rss_ungelesene : R.string.rss_alle);
				final WebView mWebView = (WebView) findViewById(R.id.rssWebView);

				list.setClickable(true);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The item is taken when it is tapped; the posted runnable then swaps the
						// list for the WebView and sets the button to rss_back.
						final RSSFeed.RSSItem item = adapter.getItem(position);
						actionHandler.postDelayed(new Runnable() {
							public void run() {
								try {
									mWebView.loadUrl(item.getLink());
									list.setVisibility(View.GONE);
									mAlle.setText(R.string.rss_back);
									mWebView.setVisibility(View.VISIBLE);
									mWebView.loadUrl(item.getLink());
									// Marks the entry read only in memory; the dismiss listener
									// below saves the feed.
									item.setRead(true);
									BeInReading = true;
								} catch (Throwable t) {
								}
							}
						}, 10);
					}
				});

				mAlle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// While an article is open, the button hides the WebView and restores the
						// list without fetching it again; otherwise it flips the adapter's mode
						// and refetches its items.
						if (BeInReading) {
							mWebView.setVisibility(View.GONE);
							mAlle.setText(adapter.isAll ? R.string.rss_ungelesene : R.string.rss_alle);
							list.setVisibility(View.VISIBLE);
							BeInReading = false;
						} else {
							adapter.do_switch();
							mAlle.setText(adapter.isAll ? R.string.rss_ungelesene : R.string.rss_alle);
						}

					}
				});

				mWebView.getSettings().setSupportZoom(true);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
				mWebView.getSettings().setSupportMultipleWindows(true);

				mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				// Density picks the text size, e.g. 1.0 gives NORMAL, 1.5 gives LARGER, 2.0 or 3.0
				// gives LARGEST.
				@SuppressWarnings("deprecation")
				float density = mWebView.getResources().getDisplayMetrics().density;
				if (density < 1.5) {
					mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				} else if (density >= 1.5 && density < 2.0) {
					mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
				} else
					mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);

				mWebView.setInitialScale(100);

				mWebView.setWebViewClient(new MyWebViewClient());

				// Each call to show sets this listener again, and the new one replaces the old.
				this.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						gRSSFeed.saveData();
					}
				});

			} catch (Throwable e) {
				// A setup failure is only printed; super.show below still opens the dialog.
				e.printStackTrace();
			}

			super.show();
		}

	};

	/**
	 * RssView ist eine View für einen Eintrag des ListViews
	 */
	public static class RssView extends LinearLayout {
		private TextView		mTitle;
		private TextView		mText;
		private RadioButton	mReaden;

		/**
		 * The two-argument inflate attaches the rssitem layout directly under this LinearLayout.
		 */
		public RssView(Context context, RSSFeed.RSSItem entry) {
			super(context);

			// Layout Parameter setzen
			this.setOrientation(LinearLayout.VERTICAL);

			// View laden
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.rssitem, this);

			// Views referenzieren
			mTitle = (TextView) findViewById(R.id.rsstitle);
			mText = (TextView) findViewById(R.id.rsstext);
			mReaden = (RadioButton) findViewById(R.id.rssread);

			// View mit Daten füllen
			mTitle.setText(entry.getTitle());
			mText.setText(entry.getDescriptionShort());
			mReaden.setChecked(entry.isRead());
			// Disabled so the radio button only shows the read state and cannot be toggled.
			mReaden.setEnabled(false);

		}
	}

	/**
	 * MyAdapter für den Listview
	 */
	public static class MyAdapter extends BaseAdapter {
		/**
		 * Public so the dialog can read the mode and label its button.
		 */
		public boolean					isAll	= false;
		private Context					mContext;
		private ArrayList<RSSFeed.RSSItem>	mItems;

		public MyAdapter(Context context, boolean all) {
			mItems = new ArrayList<RSSFeed.RSSItem>();
			mContext = context;
			isAll = all;
			// Reads the static feed, so the feed must be set first; show checks it for null before
			// building the adapter.
			mItems = all ? gRSSFeed.getList() : gRSSFeed.getUnRead();
		}

		public void setData(ArrayList<RSSFeed.RSSItem> items) {
			mItems = items;
		}

		public int getCount() {
			// A null list yields an empty list view rather than an exception.
			return mItems != null ? mItems.size() : 0;
		}

		public RSSFeed.RSSItem getItem(int position) {
			return mItems.get(position);
		}

		public void do_switch(boolean all) {
			isAll = all;
			// Sets the mode explicitly, refetches the matching items from the shared feed and
			// redraws the list.
			mItems = isAll ? gRSSFeed.getList() : gRSSFeed.getUnRead();
			notifyDataSetChanged();
		}

		public void do_switch() {
			isAll = !isAll;
			// Flips the mode, e.g. from all to unread, then refetches and redraws as above.
			mItems = isAll ? gRSSFeed.getList() : gRSSFeed.getUnRead();
			notifyDataSetChanged();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RSSFeed.RSSItem entry = mItems.get(position);
			// convertView is ignored, so every row gets a new RssView built from its entry.
			RssView btv = new RssView(mContext, entry);
			return btv;
		}
	}
}
