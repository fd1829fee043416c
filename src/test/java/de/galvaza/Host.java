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
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.extern.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start and the tests (what the device does): runs the main looper with
 * the clock, launches the activities and services the app starts, hands results back, and shows
 * the screen (texts, screenshot). User actions: tap a text, fill a field, choose a menu item, keys
 * (back), touch, swipe, drag and pinch with the fingers, restart.
 */
public class Host {

	/** The console: Globals.init sends System.out and System.err into files of the app. */
	public static final PrintStream out = System.out;

	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	/** another app's screen the app started, until back leaves it */
	private ShadowActivity.IntentForResult away = null;
	/** toasts already shown by texts() */
	private int toasts = 0;
	private TextToSpeech ttsReady = null;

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

	/** The user leaves the app (its activities end) and starts it again from the launcher. */
	public Activity restart() {
		ActivityController<? extends Activity> first = stack.get(0);
		stack.get(stack.size() - 1).pause().stop();
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).get().finish();
			stack.get(i).destroy();
		}
		stack.clear();
		requestCodes.clear();
		away = null;
		return launch(first.get().getClass(), first.getIntent());
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Lets the app work for about the given seconds: runs the main looper with the clock while
	 * its background threads go on, starts what it started and closes what finished, then draws
	 * the screen.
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
		if (!stack.isEmpty())
			top().getWindow().getDecorView().draw(canvas()); // the screen shows what the app made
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
			// a bound service of another app (the store) has no component of this app
			if (service.getComponent() != null)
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
				away = null;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			return true;
		} else if (next != null) {
			away = next;
			Intent inner = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			out.println("[host] intent for another app: " + next.intent + (inner != null ? " with " + inner + extras(inner) : extras(next.intent)));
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

	/** The intent's extras, each cut to 100 characters. */
	private static String extras(Intent intent) {
		StringBuilder sb = new StringBuilder();
		for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new java.util.HashSet<String>()) {
			Object v = intent.getExtras().get(key);
			String text = v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : String.valueOf(v);
			sb.append("\n  ").append(key).append(": ").append(text.length() > 100 ? text.substring(0, 100) + "..." : text);
		}
		return sb.toString();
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
			if (v.isShown() && v != decor && of(v.getContext(), top()))
				ret.add(v);
		return ret;
	}

	/** True if the context is the activity or wraps it (a dialog's context may wrap another dialog's). */
	private static boolean of(Context c, Activity act) {
		while (c != act && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return c == act;
	}

	/** The texts on screen, window by window, then the toasts shown since the last call. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		for (View w : windows()) {
			sb.append("--- ").append(w.getClass().getSimpleName()).append('\n');
			collect(w, sb);
		}
		List<Toast> shown = shadowOf(app()).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			sb.append("--- Toast: ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('\n');
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			// a web view draws nothing here: the text of the page it was given, at its text zoom
			sb.append(Html.fromHtml(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).toString().trim())
					.append(" [").append(((WebView) v).getSettings().getTextZoom()).append("%]\n");
		else if (v.getContentDescription() != null)
			sb.append('[').append(v.getContentDescription()).append("]\n");
		else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
			sb.append('[').append(((ProgressBar) v).getProgress()).append(" %]\n");
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
			sb.append("[page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
		if (v instanceof ViewPager && ((ViewPager) v).getFocused() instanceof View)
			collect((View) ((ViewPager) v).getFocused(), sb); // the page on screen
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** True if a window on screen shows the text (or has it as description). */
	public boolean shows(String text) {
		for (View w : windows())
			if (find(w, text) != null)
				return true;
		return false;
	}

	/** Lets the app work until the text shows, at most the given seconds; true if it shows. */
	public boolean await(String text, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!shows(text) && System.currentTimeMillis() < end)
			settle(0.2);
		return shows(text);
	}

	/** The intent of another app's screen the app started (until back leaves it), else null. */
	public Intent otherApp() {
		return away != null ? away.intent : null;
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

	/**
	 * Clicks the view, or the first ancestor that listens, or the list row holding it, or else
	 * the nearest listening view of its item.
	 */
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
		// else the item that shows the text: the nearest listening view beside it (a tile's image)
		for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
			View l = listening((ViewGroup) c.getParent());
			if (l != null) {
				l.performClick();
				return;
			}
		}
		v.performClick();
	}

	/** Fills the field with this id name in the topmost window that holds it (a dialog, else the activity). */
	public boolean type(String idName, String text) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		if (id == 0) // a framework view's field, e.g. the search view's search_src_text
			id = app().getResources().getIdentifier(idName, "id", "android");
		List<View> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			View v = ws.get(i).findViewById(id);
			if (v instanceof TextView) {
				((TextView) v).setText(text);
				return true;
			}
		}
		out.println("[host] no field: " + idName);
		return false;
	}

	private static View listening(View v) {
		if (v.isShown() && v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View l = listening(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Chooses the item of the top activity's options menu with this id name. */
	public boolean menu(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		Menu menu = shadowOf(top()).getOptionsMenu();
		if (menu != null)
			top().onPrepareOptionsMenu(menu);
		MenuItem item = menu != null ? menu.findItem(id) : null;
		if (menu != null && (item == null || !item.isVisible())) {
			out.println("[host] not in the menu: " + idName);
			return false;
		}
		boolean ret = item != null ? top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) : shadowOf(top()).clickMenuItem(id);
		settle(2);
		return ret;
	}

	/** Swipes across the middle of the top activity: to the left (next page) or to the right. */
	public void swipe(boolean left) {
		View root = top().getWindow().getDecorView();
		float w = root.getWidth(), y = root.getHeight() / 2f;
		if (left)
			drag(w * 0.8f, y, w * 0.2f, y);
		else
			drag(w * 0.2f, y, w * 0.8f, y);
	}

	/** The back key, to another app's screen, else the topmost window (a dialog, else the activity). */
	public void back() {
		if (away != null) {
			// leaves another app's screen without an answer: RESULT_CANCELED if a result was asked
			if (away.requestCode >= 0)
				shadowOf(top()).callOnActivityResult(away.requestCode, Activity.RESULT_CANCELED, null);
			away = null;
			settle(1);
			return;
		}
		key(KeyEvent.KEYCODE_BACK);
	}

	/** A key, to the topmost window (a dialog, else the activity) and there its focused view. */
	public void key(int keyCode) {
		List<View> ws = windows();
		View w = ws.get(ws.size() - 1);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle(1);
	}

	/** A tap of a finger at this point of the top activity's window (pixels), on what it shows. */
	public void touch(float x, float y) {
		top().getWindow().getDecorView().draw(canvas());
		long t = SystemClock.uptimeMillis();
		dispatch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		dispatch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(2);
	}

	/** A finger drawn across the window from (x0, y0) to (x1, y1), in steps of a frame. */
	public void drag(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		dispatch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			dispatch(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		dispatch(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
		frames();
		settle(2);
	}

	/**
	 * The screen's frames for two seconds after a gesture, as on a device where time goes on while
	 * the app works: each frame the clock moves on, the due tasks run one by one (a gliding view
	 * posts its next step at once) and the window is drawn (which runs a pager's scroller).
	 */
	private void frames() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Canvas canvas = canvas();
		for (int i = 0; i < 120; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int n = 0; n < 20 && !looper.isIdle(); n++)
				looper.runOneTask();
			top().getWindow().getDecorView().draw(canvas);
		}
	}

	/** A canvas of the window's size: drawing the screen into it is what the device does. */
	private Canvas canvas() {
		View root = top().getWindow().getDecorView();
		return new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
	}

	/** Two fingers around the window's centre, one above the other, spread by this factor. */
	public void pinch(float factor) {
		View root = top().getWindow().getDecorView();
		float cx = root.getWidth() / 2f, cy = root.getHeight() / 2f, span = 200;
		long t = SystemClock.uptimeMillis();
		dispatch(fingers(t, MotionEvent.ACTION_DOWN, 1, cx, cy, span));
		dispatch(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, span));
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			dispatch(fingers(t, MotionEvent.ACTION_MOVE, 2, cx, cy, span * (1 + (factor - 1) * i / 10)));
		}
		span *= factor;
		dispatch(fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, span));
		dispatch(fingers(t, MotionEvent.ACTION_UP, 1, cx, cy, span));
		settle(2);
	}

	private static MotionEvent fingers(long down, int action, int count, float cx, float cy, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx;
			coords[i].y = cy + (i == 0 ? -span : span) / 2;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private void dispatch(MotionEvent e) {
		top().dispatchTouchEvent(e);
		e.recycle();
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
