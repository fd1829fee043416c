/*
 * Opens edition 5001 of the Rheintaler Zeitung in the reader and archives four items through its
 * menu: the page as PDF and as text, then the first article as text and as image, with the image
 * entry switched between each. It then checks the archive list: the count in its title, the
 * previews, the view each entry opens in, and deleting an entry.
 */
package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.galvaza.android.Activity.PagePDFActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.view.DynWebView;
import de.galvaza.android.digipaper.view.TextModeView;
import de.galvaza.android.digipaper.view.imagezoom.ImageViewTouch;
import de.galvaza.mupdf.PDFPageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** J23: pages and articles archived from the reader, listed, opened by their kind, deleted. */
public class ArchiveTest extends AppTest {

	@Test
	public void archiveListOpenDelete() throws Exception {
		// Clearing the store's static singleton gives this test's application its own instance.
		ReflectionHelpers.setStaticField(Archiv.class, "INSTANCE", null);
		PagePDFActivity reader = (PagePDFActivity) openEdition("Rheintaler Verlagshaus", "Rheintaler Zeitung", "5001");
		host.menu("archiv"); // the page as PDF
		host.menu("image");
		host.menu("archiv"); // the page as text
		host.menu("image");
		// Selecting the page's first element opens its article screen; the settle lets that screen
		// come up.
		reader.onSelection(Data.getInstance().getPage().getElems().get(0), false);
		host.settle(2);
		host.menu("archiv"); // the article as text
		host.menu("image");
		host.menu("archiv"); // the article as image
		host.back();
		host.back();
		host.menu("archivlist");
		assertTrue(host.texts().contains("Archiv (4)"));
		ListView list = (ListView) host.top().findViewById(R.id.listView1);
		// a preview where the item was drawn from an image (the host gives web views no size)
		assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.preview)).getDrawable() != null);
		assertTrue(((ImageView) list.getChildAt(3).findViewById(R.id.preview)).getDrawable() != null);
		// Entries are checked in archiving order, so entry i must open in kinds[i]. Each is
		// clicked by its title, checked as the first child of widget01, and left with back.
		Class<?>[] kinds = { PDFPageView.class, TextModeView.class, DynWebView.class, ImageViewTouch.class };
		for (int i = 0; i < kinds.length; i++) {
			Host.click(list.getChildAt(i).findViewById(R.id.titel));
			host.settle(1);
			View shown = ((LinearLayout) host.top().findViewById(R.id.widget01)).getChildAt(0);
			assertEquals(kinds[i], shown.getClass());
			// Entry 2, the article as text, must show the article's body.
			if (i == 2)
				assertTrue(host.texts().contains("Die neue Rheinbrücke zwischen Altstadt"));
			host.back();
		}
		// Item 1 is the first one archived, the page's PDF, and its file must not be empty before
		// it is deleted.
		File obj = new File(host.app().getExternalFilesDir(null), "data/1.obj");
		assertTrue(obj.length() > 0);
		// After the two taps on Löschen, the count drops by one and item 1's .obj and .preview
		// files are gone.
		host.tap("Löschen");
		host.tap("Löschen");
		assertTrue(host.texts().contains("Archiv (3)"));
		assertFalse(obj.exists() || new File(obj.getParent(), "1.preview").exists());
	}
}
