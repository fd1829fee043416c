package de.galvaza.android.digipaper.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import de.galvaza.AppTest;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PageListTest;
import de.galvaza.android.digipaper.util.BitmapCache;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.ImageUtilities;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.mupdf.MuPDFPageView;
import de.galvaza.mupdf.PDFPageView;

import java.io.File;

import org.junit.Test;

/**
 * A PDF page as the reader's pager holds it: a tap is hit-tested on the page where it is shown,
 * and a zoomed page lets the pager page only when it is panned to its edge.
 */
public class PageViewTest extends AppTest {

	private PDFPageView view;
	private PageList.PageElem selected;

	/** Page 1 of the sample edition, rendered from its PDF, alone on the screen. */
	private void show() throws Exception {
		PageList list = PageListTest.pages();
		PageList.Page page = list.getPages().get(0);
		page.setPath(new File(PageListTest.EDITION, "seite_1.pdf").getAbsolutePath());
		Data.getInstance().setPages(list);
		Data.getInstance().setPage(page);
		Activity a = host.launch(Activity.class, new Intent());
		view = new PDFPageView(a, page);
		a.setContentView(view);
		view.startPage(page);
		view.setElemListener(new ElemSelectionListener() {
			public boolean onSelection(PageList.PageElem elem, boolean textmode) {
				selected = elem;
				return true;
			}
		});
		host.settle(1);
	}

	private void tap(float fx, float fy) {
		View page = view.getPageView();
		view.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				page.getLeft() + fx * page.getWidth(), page.getTop() + fy * page.getHeight(), 0));
	}

	@Test
	public void tapOnTheShownPageSelectsItsArticle() throws Exception {
		show();
		// the page is narrower than the screen's height: shown in the middle
		assertTrue(view.getPageView().getTop() > 0);
		tap(0.5f, 0.53f);
		assertEquals("article-a1_1.xhtml", selected.getTextModeUrl());
		tap(0.5f, 0.58f);
		assertEquals("article-a1_2.xhtml", selected.getTextModeUrl());
	}

	@Test
	public void zoomedPageLetsThePagerPageOnlyAtItsEdge() throws Exception {
		show();
		// dx < 0: the finger goes left, to the next page
		assertTrue(view.scrollAllowed(-10, 0, true));
		assertTrue(view.scrollAllowed(10, 0, false));
		host.pinch(2);
		assertFalse(view.scrollAllowed(-10, 0, true));
		assertFalse(view.scrollAllowed(10, 0, false));
		// panned to the right edge, then to the left one
		float w = view.getWidth(), y = view.getHeight() / 2f;
		host.drag(w * 0.9f, y, w * 0.1f, y);
		host.drag(w * 0.9f, y, w * 0.1f, y);
		assertTrue(view.scrollAllowed(-10, 0, true));
		assertFalse(view.scrollAllowed(10, 0, false));
		host.drag(w * 0.1f, y, w * 0.9f, y);
		host.drag(w * 0.1f, y, w * 0.9f, y);
		assertTrue(view.scrollAllowed(10, 0, false));
		assertFalse(view.scrollAllowed(-10, 0, true));
	}

	/**
	 * A reader that closes after the next one came up (PagePDFActivity.onDestroy) releases its own
	 * page bitmaps, not those of the reader shown.
	 */
	@Test
	public void closingReaderReleasesOnlyItsOwnBitmaps() {
		MuPDFPageView.mCount = 0;
		Bitmap[] bitmaps = new Bitmap[4];
		for (int task = 1; task <= 2; task++) {
			BitmapCache.currentActivity = task;
			BitmapHolder.currentActivity = task;
			bitmaps[task * 2 - 2] = BitmapCache.getInstance().getBitmap(7, 7);
			bitmaps[task * 2 - 1] = BitmapHolder.getInstance().getBitmap(7, 7);
		}
		BitmapCache.getInstance().clear(1);
		BitmapHolder.getInstance().clear(1);
		assertTrue(bitmaps[0].isRecycled() && bitmaps[1].isRecycled());
		assertFalse(bitmaps[2].isRecycled() || bitmaps[3].isRecycled());
	}

	/** A cover with its shadow: the image scaled into its frame, also when its size is kept. */
	@Test
	public void shadowedImageScaledIntoItsFrame() {
		Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// 12 px of shadow margin, the image at 6,6
		assertEquals(Color.RED, ImageUtilities.createShadow(red, 20, 20).getPixel(24, 24));
		assertEquals(Color.RED, ImageUtilities.createShadow(red, 10, 10).getPixel(14, 14));
	}
}
