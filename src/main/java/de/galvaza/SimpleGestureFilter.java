package de.galvaza;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.galvaza.android.interf.SwipeListener;

/**
 * Turns the touch events a view passes on into swipes (flings of at least SWIPE_MIN_DISTANCE
 * pixels) and double taps for its listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP    = SwipeListener.SWIPE_UP;
	public static final int SWIPE_DOWN  = SwipeListener.SWIPE_DOWN;
	public static final int SWIPE_LEFT  = SwipeListener.SWIPE_LEFT;
	public static final int SWIPE_RIGHT = SwipeListener.SWIPE_RIGHT;

	private static final int SWIPE_MIN_DISTANCE = 100;

	public interface SimpleGestureListener extends SwipeListener {
		public void onDoubleTap();
	}

	private final GestureDetector detector;
	private final SimpleGestureListener listener;
	/**
	 * 0: the filter only watches, onTouchEvent never reports an event as consumed; else a
	 * recognised gesture counts as consumed.
	 */
	private int mode = 0;

	public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
		this.detector = new GestureDetector(activity, this);
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean onTouchEvent(MotionEvent me) {
		boolean handled = detector.onTouchEvent(me);
		return mode != 0 && handled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// the longer direction counts; LEFT/UP mean the finger moved left/up
		if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= SWIPE_MIN_DISTANCE) {
			listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
			return true;
		}
		if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) >= SWIPE_MIN_DISTANCE) {
			listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
