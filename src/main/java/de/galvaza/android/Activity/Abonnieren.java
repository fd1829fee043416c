/*
 * Shows a web page in a WebView titled from the TITLE extra, loading the PAGE extra or, when
 * absent, the string resource named abonnieren. Page JavaScript runs; the nested clients keep all
 * navigation inside the view, stop loads that hit SSL errors, and confirm unload prompts and
 * alerts without user input.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.FileLogger;

public class Abonnieren extends Activity {

	public static class MyWebViewClient extends WebViewClient {

		private WebView mBase = null;
		@SuppressWarnings("unused")
		private Dialog progress = null;

		public MyWebViewClient(WebView base) {
			super();
			mBase = base;
		}

		/**
		 * Returning false lets the WebView load every link itself instead of handing it to another
		 * app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String Url) {
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap b) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error aborts the load instead of proceeding.
			handler.cancel();
		}

	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message,
				JsResult result) {
			// Confirming and returning true lets the page be left without showing a dialog.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Alert text goes to logcat and to FileLogger under the ART tag, and the alert is
			// confirmed at once.
			Log.w("Abbonieren", message);
			FileLogger.log("ART", "Abbonieren: "+message);
			result.confirm();
			return false;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
		}

		public MyWebChromeClient() {
		}
	}

	private WebView mWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String TITLE = getIntent().getStringExtra("TITLE");
		if (TITLE == null)
			TITLE = "";
		setTitle(TITLE);

		setContentView(R.layout.abonnieren);

		mWebView = (WebView) findViewById(R.id.webView1);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		mWebView.setInitialScale(100);

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient(mWebView));

		try {
			String seite = getIntent().getStringExtra("PAGE");
			// getIdentifier resolves the fallback by name at runtime; if no such string exists it
			// yields 0, getString throws, and the catch below leaves the page empty.
			mWebView.loadUrl(seite != null ? seite : getString(getResources()
					.getIdentifier("abonnieren", "string", getPackageName())));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed=false;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Relaunches the app's launch activity, clearing any activities above it.
                Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                consumed=true;
            break;
            default:
            consumed=super.onOptionsItemSelected(item);

        }
        return consumed;
    }

	@Override
	public void onPause() {
		super.onPause();
		Log.v("Abonnieren", "Pausing" );

	}
}
