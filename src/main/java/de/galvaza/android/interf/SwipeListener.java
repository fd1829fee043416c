/*
 * Receives swipe gestures as one of four direction codes passed to onSwipe.
 */
package de.galvaza.android.interf;

public interface SwipeListener {
	
		public static final int SWIPE_UP    = 1;
		public static final int SWIPE_DOWN  = 2;
		public static final int SWIPE_LEFT  = 3;
		public static final int SWIPE_RIGHT = 4;

		public void onSwipe(int direction);

}
