package de.galvaza.android.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.galvaza.AppTest;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.view.TextModeView;
import de.galvaza.extern.ViewPager;
import de.galvaza.mupdf.MuPDFPageView;
import de.galvaza.mupdf.PDFPageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader as the app joins it: the publisher screen opens the FREE edition 2014-10-27 of
 * "Rheintaler Zeitung" (3 pages) in PagePDFActivity; the user pages, zooms, selects, searches,
 * taps and sets options (J14-J20).
 */
public class ReaderTest extends AppTest {

	/** Opens the edition from the publisher screen, as its editions dialog does. */
	private PagePDFActivity open() throws Exception {
		openEdition("Rheintaler Verlagshaus", "Rheintaler Zeitung", "5001");
		// until the first page is rendered
		for (int i = 0; i < 40 && !(host.top() instanceof PagePDFActivity && pager().getFocused() instanceof PDFPageView
				&& pageView() != null && pageView().getEntireBitmap() != null); i++)
			host.settle(0.25);
		return (PagePDFActivity) host.top();
	}

	private ViewPager pager() {
		return (ViewPager) ((ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private MuPDFPageView pageView() {
		return ((PDFPageView) pager().getFocused()).getPageView();
	}

	/** A touch at this point of the shown page (fractions of its size). */
	private void touchPage(float fx, float fy) {
		int[] at = new int[2];
		pageView().getLocationInWindow(at);
		host.touch(at[0] + fx * pageView().getWidth(), at[1] + fy * pageView().getHeight());
	}

	private String title() {
		return host.top().getTitle().toString();
	}

	@Test
	public void pagesRenderSwipeAndPinchAddsSharpPatch() throws Exception {
		open();
		assertEquals("Rheintaler Zeitung – Seite 1 (1)", title());
		Bitmap page = pageView().getEntireBitmap();
		// the PDF's text is drawn: dark pixels on the white page
		int dark = 0;
		for (int y = 0; y < page.getHeight(); y += 4)
			for (int x = 0; x < page.getWidth(); x += 4)
				if (Color.red(page.getPixel(x, y)) < 100)
					dark++;
		assertTrue(dark > 100);
		host.swipe(true);
		assertEquals("Rheintaler Zeitung – Seite 2 (2)", title());
		assertNotNull(pageView().getEntireBitmap());
		assertNull(ReflectionHelpers.getField(pageView(), "mPatchArea"));
		host.pinch(2);
		assertTrue(((PDFPageView) pager().getFocused()).getScale() > 1.5f);
		android.graphics.Rect patch = ReflectionHelpers.getField(pageView(), "mPatchArea");
		assertNotNull(patch);
		assertEquals(pager().getWidth(), patch.width());
	}

	@Test
	public void pageSelectFilterPickAndBack() throws Exception {
		open();
		host.menu("auswahl");
		assertTrue(host.top() instanceof PageSelect);
		host.menu("ressort");
		host.tap("Sport");
		// only the ressort's page is left; tapping it jumps there
		View root = host.top().getWindow().getDecorView();
		host.touch(root.getWidth() / 2, root.getHeight() / 2);
		assertTrue(host.top() instanceof PagePDFActivity);
		assertEquals("Rheintaler Zeitung – Seite 3 (3)", title());
		host.menu("auswahl");
		host.back();
		assertEquals("Rheintaler Zeitung – Seite 3 (3)", title());
	}

	@Test
	public void ressortDialogGoesToPage() throws Exception {
		open();
		host.menu("ressort");
		host.tap("Lokales");
		assertEquals("Rheintaler Zeitung – Seite 2 (2)", title());
		host.menu("ressort");
		host.tap("Seiten oder Ressorts");
		// the dialog now lists the pages
		assertTrue(host.texts().contains("\nSeiten\n"));
		host.tap("Sport");
		assertEquals("Rheintaler Zeitung – Seite 3 (3)", title());
	}

	@Test
	public void ressortDialogShowsPreviews() throws Exception {
		open();
		host.menu("ressort");
		host.tap("Text oder Vorschau");
		// the rows made after the switch show their preview
		List<View> windows = host.windows();
		assertEquals(View.VISIBLE, windows.get(windows.size() - 1).findViewById(R.id.imageView1).getVisibility());
	}

	@Test
	public void textModeWithFontSizeFromOptions() throws Exception {
		open();
		host.menu("image");
		TextModeView text = (TextModeView) pager().getFocused();
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Neue Rheinbrücke"));
		host.menu("options");
		host.tap("Schriftgröße im Textmodus (%)");
		host.tap("150");
		host.back();
		assertEquals("150", PreferenceManager.getDefaultSharedPreferences(host.app()).getString("pagefontSize", ""));
		// each page of the pager reloads its own text at the new size
		for (int i = 0; i < pager().getChildCount(); i++) {
			TextModeView v = (TextModeView) pager().getChildAt(i);
			ShadowWebView.LoadDataWithBaseURL got = shadowOf(v).getLastLoadDataWithBaseURL();
			assertTrue(got.data.contains("Seite " + v.getPage().getNummer() + ":"));
			assertEquals(150, v.getSettings().getTextZoom());
		}
		host.swipe(true);
		assertEquals("Rheintaler Zeitung – Seite 2 (2)", title());
	}

	@Test
	public void pageLeftWhileItStartsLeavesNoProgress() throws Exception {
		PagePDFActivity reader = open();
		int windows = host.windows().size();
		PageList.Page page = Data.getInstance().getPage();
		// made and swiped away at once, as the pager does: each left its progress dialog
		PDFPageView pdf = new PDFPageView(reader, page);
		pdf.startPageJob(page);
		pdf.setElemListener(null);
		// the text page's task gets its thread only after the teardown
		List<Runnable> later = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		TextModeView text = new TextModeView(reader);
		text.setElemListener(reader);
		text.startPage(page);
		text.setElemListener(null);
		ShadowPausedAsyncTask.overrideExecutor(null);
		later.get(0).run();
		host.settle(2);
		assertEquals(windows, host.windows().size());
	}

	@Test
	public void searchHitOpensItsArticle() throws Exception {
		open();
		host.tap("Suche");
		((EditText) host.top().findViewById(host.app().getResources().getIdentifier("search_src_text", "id", "android"))).setText("Rheinbrücke");
		host.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(host.texts().contains("Titelseite Seite 1"));
		host.tap("Titelseite Seite 1");
		assertTrue(host.top() instanceof ArticleActivityText);
		assertTrue(Data.getInstance().getElement().getTextModeUrl().contains("a1_1"));
	}

	@Test
	public void tapOnArticleAndOnLinkBadge() throws Exception {
		open();
		// low in the first article, near the second
		touchPage(0.5f, 0.52f);
		assertTrue(host.top() instanceof ArticleActivityText);
		assertTrue(Data.getInstance().getElement().getTextModeUrl().contains("a1_1"));
		host.back();
		// the badge shows once the page is drawn again
		for (int i = 0; i < 40 && (pageView() == null || pageView().getLinkView() == null); i++)
			host.settle(0.25);
		android.graphics.Rect badge = pageView().getLinkView().getTargetRect();
		int[] at = new int[2];
		((View) pager().getFocused()).getLocationInWindow(at);
		host.touch(at[0] + badge.centerX(), at[1] + badge.centerY());
		assertTrue(host.top() instanceof Abonnieren);
		assertEquals("http://127.0.0.1:8081/pages/abonnieren.html", host.top().getIntent().getStringExtra("PAGE"));
	}

	@Test
	public void optionsPdfOfflineAndArchive() throws Exception {
		// a subscriber (logged in as the login screen stores it) may choose the daily download
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString("user", "anna")
				.putString("passwd", Globals.getCrypt().encrypt("rhein2014")).putBoolean("userok", true).commit();
		PagePDFActivity reader = open();
		host.menu("options");
		assertTrue(host.texts().contains("06:00"));
		host.tap("Diese Publikation täglich laden");
		host.back();
		assertEquals("100_10", PreferenceManager.getDefaultSharedPreferences(host.app()).getString("defaultpublicationoid", ""));
		assertEquals("Rheintaler Zeitung", CacheController.getInstance(reader).getAutomatic());

		host.menu("pdf");
		Intent pdf = shadowOf(host.app()).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getData().getPath().endsWith("seite_1.pdf"));

		host.menu("lokaledaten");
		host.tap("Lokal sichern");
		assertTrue(CacheController.getInstance(reader).get(Data.getInstance().getDatum()).doLocal);

		int before = Archiv.getInstance(reader).getAllData().size();
		host.menu("archiv");
		assertEquals(before + 1, Archiv.getInstance(reader).getAllData().size());
	}
}
