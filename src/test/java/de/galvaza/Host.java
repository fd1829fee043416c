package de.galvaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.galvaza.extern.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start and the tests (what the device does): runs the main looper with
 * the clock, launches the activities and services the app starts, hands results back, and shows
 * the screen (texts, screenshot). User actions: tap a text, choose a menu item, swipe, back.
 */
public class Host {

	/** The console: Globals.init sends System.out and System.err into files of the app. */
	public static final PrintStream out = System.out;

	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private TextToSpeech ttsReady = null;
	private int toastsSeen = 0;

	/** The device is on WLAN and has a German speech engine. */
	public Host() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity()).setActiveNetworkInfo(wifi);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The device loses its network. */
	public void offline() {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		requestCodes.add(-1);
		settle(2);
		return c.get();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Lets the app work for about the given seconds: runs the main looper with the clock while
	 * its background threads go on, then starts what it started and closes what finished.
	 */
	public void settle(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			if (host())
				end = Math.max(end, System.currentTimeMillis() + 500);
		} while (System.currentTimeMillis() < end);
	}

	/** Starts started services and activities, finishes finished ones; true if it did something. */
	private boolean host() {
		boolean did = false;
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != ttsReady && !shadowOf(tts).isShutdown()) {
			// the speech engine has bound: it reports its start
			ttsReady = tts;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			did = true;
		}
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			startService(service);
			did = true;
		}
		if (stack.isEmpty())
			return did;
		ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
		if (next != null && next.intent.getComponent() != null) {
			ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
			parent.pause();
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
				ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next.intent).setup();
				parent.stop();
				stack.add(c);
				requestCodes.add(next.requestCode);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			return true;
		} else if (next != null) {
			out.println("[host] intent for another app: " + next.intent);
		}
		if (stack.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
			int requestCode = requestCodes.remove(requestCodes.size() - 1);
			ShadowActivity shadow = shadowOf(child.get());
			child.pause().stop().destroy();
			ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
			if (requestCode >= 0)
				shadowOf(parent.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			parent.restart().resume();
			return true;
		}
		return did;
	}

	@SuppressWarnings("unchecked")
	public Service startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The windows on screen: the activity's first, its dialogs after it. */
	public List<View> windows() {
		List<View> ret = new ArrayList<View>();
		View decor = top().getWindow().getDecorView();
		ret.add(decor);
		for (View v : (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews"))
			if (v.isShown() && v != decor && v.getContext() == top() || v.getContext() instanceof ContextWrapper
					&& ((ContextWrapper) v.getContext()).getBaseContext() == top())
				ret.add(v);
		return ret;
	}

	/** The last toast shown since the last call, then the texts on screen, window by window. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			sb.append("--- Toast\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (View w : windows()) {
			sb.append("--- ").append(w.getClass().getSimpleName()).append('\n');
			collect(w, sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			sb.append(Html.fromHtml(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).toString().trim()).append('\n');
		else if (v.getContentDescription() != null)
			sb.append('[').append(v.getContentDescription()).append("]\n");
		else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
			sb.append('[').append(((ProgressBar) v).getProgress()).append(" %]\n");
		if (v instanceof ViewPager && ((ViewPager) v).getFocused() instanceof View)
			collect((View) ((ViewPager) v).getFocused(), sb); // the page on screen
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Taps the view of the topmost window that shows the text (or has it as description). */
	public boolean tap(String text) {
		List<View> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			View v = find(ws.get(i), text);
			if (v != null) {
				click(v);
				settle(2);
				return true;
			}
		}
		out.println("[host] nothing shows: " + text);
		return false;
	}

	public static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if ((v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				|| text.equals(String.valueOf(v.getContentDescription())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Clicks the view, or the first ancestor that listens, or the list row holding it. */
	public static void click(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (c.hasOnClickListeners()) {
				c.performClick();
				return;
			}
		}
		v.performClick();
	}

	/** Chooses the item of the top activity's options menu with this id name. */
	public boolean menu(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		boolean ret = shadowOf(top()).clickMenuItem(id);
		settle(2);
		return ret;
	}

	/** Swipes across the middle of the top activity: to the left (next page) or to the right. */
	public void swipe(boolean left) {
		View root = top().getWindow().getDecorView();
		int y = root.getHeight() / 2, from = root.getWidth() * (left ? 4 : 1) / 5, to = root.getWidth() * (left ? 1 : 4) / 5;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
		// the page slides in as the screen is drawn
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
		settle(2);
	}

	/** The back key, to the topmost window (a dialog, else the activity). */
	public void back() {
		List<View> ws = windows();
		View w = ws.get(ws.size() - 1);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(1);
	}

	/** Draws the windows on screen into a PNG file. */
	public File screenshot(String name) throws Exception {
		List<View> ws = windows();
		View root = ws.get(0);
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		for (View w : ws) {
			int save = canvas.save();
			canvas.translate((root.getWidth() - w.getWidth()) / 2, w == root ? 0 : (root.getHeight() - w.getHeight()) / 2);
			w.draw(canvas);
			canvas.restoreToCount(save);
		}
		File f = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
