/*
 * Checks the archive store Archiv. Each test starts from a fresh singleton, the date 2014-10-27, a
 * page whose PDF lies in the gateway's sample folder, and a 300 by 600 view to draw previews from.
 * Items are stored through the store overloads and read back with getAllData. They are then
 * checked by kind, title, date, and the .obj and .preview files under the app's external data
 * folder, whose paths file builds from the item id.
 */
package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.Data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The archive store: the kind of each item, its files, the list, deleting. */
@RunWith(RobolectricTestRunner.class)
public class ArchivRulesTest {

	/**
	 * Fetched anew in setUp for each test, after the static singleton is cleared.
	 */
	private Archiv archiv;
	private PublicationList.Publication pub = new PublicationList.Publication();
	private PageList.Page page = new PageList.Page("2", "seite_2.pdf", "vorschau_2.png");
	/**
	 * Laid out at 300 by 600 in setUp: a 1:2 proportion, so a preview 150 pixels high is 75 wide.
	 */
	private View view;

	@Before
	public void setUp() {
		// Clearing the static singleton makes getInstance start over with this test's application.
		ReflectionHelpers.setStaticField(Archiv.class, "INSTANCE", null);
		archiv = Archiv.getInstance(RuntimeEnvironment.getApplication());
		PublicationList.Edition ed = new PublicationList.Edition();
		ed.setDatumString("2014-10-27");
		// The edition's date is the date items get; kindsFilesAndList expects it shown as
		// 27.10.2014.
		Data.getInstance().setDatum(ed);
		pub.setIdent("Rheintaler Zeitung");
		// Points the page at the sample PDF, so a stored page/pdf item can be compared with it by
		// length.
		page.setPath(new File(AppTest.CONTENT, "editions/digipaper_rz_20141027/seite_2.pdf").getAbsolutePath());
		view = new View(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 300, 600);
	}

	private File file(Archiv.Item item, String ext) {
		// An item's files are the item id plus an extension, in data/ under the app's external
		// files folder.
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/" + item.getId() + ext);
	}

	/** The previews are drawn in the background. */
	private void previews(List<Archiv.Item> items) throws Exception {
		// Polls at most 50 times, 50 ms apart (about 2.5 s), and idles the main looper each round
		// so that draws posted to it run. It stops once the last given item has its preview file;
		// a timeout is not an error here, the asserts after the call fail instead.
		for (int i = 0; i < 50 && !file(items.get(items.size() - 1), ".preview").exists(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void kindsFilesAndList() throws Exception {
		// Five calls with different data: none, page markup, an article image, article markup and
		// an Integer. The expected kinds below follow this order, with the Integer counting as
		// article/text.
		archiv.store(pub, page, null, view);
		archiv.store(pub, page, "<html><body>Seite</body></html>", view);
		PageList.PageElem elem = new PageList.PageElem(null, true, "a2_1.xml");
		archiv.store(pub, page, elem, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), view);
		archiv.store(pub, page, elem, "<html><body>Artikel</body></html>", view);
		archiv.store(pub, page, elem, Integer.valueOf(1), view);
		List<Archiv.Item> items = archiv.getAllData();
		previews(items);
		assertEquals(5, items.size());
		String[] kinds = { "page/pdf", "page/text", "article/image", "article/text", "article/text" };
		for (int i = 0; i < kinds.length; i++)
			assertEquals(kinds[i], items.get(i).getData());
		assertEquals("<b>Rheintaler Zeitung</b><br><br>Seite 2<br>Bild", items.get(2).getTitel());
		assertEquals("27.10.2014", items.get(0).getDatum());
		// the page's PDF is copied, the text kept, the image stored as PNG, other data left empty
		assertEquals(new File(page.getPath()).length(), file(items.get(0), ".obj").length());
		assertEquals(40, BitmapFactory.decodeFile(file(items.get(2), ".obj").getPath()).getWidth());
		assertEquals(0, file(items.get(4), ".obj").length());
		// the preview is 150 pixels high, as wide as the view's proportion gives
		Bitmap preview = archiv.getPreview(items.get(1));
		assertNotNull(preview);
		assertEquals(75, preview.getWidth());
		assertEquals(150, preview.getHeight());
	}

	/**
	 * The article view archives from a worker thread: the preview is still drawn on the UI
	 * thread, and a view without a size (not laid out) gets none.
	 */
	@Test
	public void previewDrawnOnTheUiThread() throws Exception {
		final List<Thread> drawing = new ArrayList<Thread>();
		View drawn = new View(RuntimeEnvironment.getApplication()) {
			@Override
			public void draw(Canvas canvas) {
				drawing.add(Thread.currentThread());
				super.draw(canvas);
			}
		};
		drawn.layout(0, 0, 300, 600);
		// The second view is never laid out, so it has no size and must get no preview.
		final View[] views = { drawn, new View(RuntimeEnvironment.getApplication()) };
		// Both items are stored from a worker thread; the draw override records which thread draws
		// each preview.
		Thread worker = new Thread(() -> {
			try {
				for (View v : views)
					archiv.store(pub, page, "<html><body>A</body></html>", v);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		worker.join();
		List<Archiv.Item> items = archiv.getAllData();
		// Only the first item's preview is waited for, since the second never gets one.
		previews(items.subList(0, 1));
		// Exactly one draw, on the main looper's thread; the unsized view was not drawn at all.
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), drawing);
		assertFalse(file(items.get(1), ".preview").exists());
	}

	@Test
	public void deleteRemovesRowAndFiles() throws Exception {
		archiv.store(pub, page, "<html><body>A</body></html>", view);
		archiv.store(pub, page, "<html><body>B</body></html>", view);
		List<Archiv.Item> items = archiv.getAllData();
		previews(items);
		archiv.deleteData(items.get(0));
		List<Archiv.Item> left = archiv.getAllData();
		assertEquals(1, left.size());
		assertEquals(items.get(1).getId(), left.get(0).getId());
		assertFalse(file(items.get(0), ".obj").exists() || file(items.get(0), ".preview").exists());
		assertTrue(file(items.get(1), ".obj").exists());
		// Once the item is deleted its preview can no longer be read, and getPreview throws
		// IOException.
		try {
			archiv.getPreview(items.get(0));
			fail();
		} catch (IOException e) {
		}
	}
}
