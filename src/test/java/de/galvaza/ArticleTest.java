package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import de.galvaza.android.Activity.ArticleActivityText;
import de.galvaza.android.Activity.PagePDFActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.view.DynWebView;
import de.galvaza.android.digipaper.view.ZoomableImageView;
import de.galvaza.extern.ViewPager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** J21, J22: the article screen as the reader opens it when an article on the page is tapped. */
public class ArticleTest extends AppTest {

	/** The sample content with a photo between the two articles of page 1 of 2014-10-27. */
	@Override
	protected File content() throws Exception {
		File tmp = contentWith("digipaper_rz_20141020", "lid=5003\noid=100\ndatum=2014-10-20\nticket=rz_20141020\n");
		File xml = new File(tmp, "editions/digipaper_rz_20141027/digiPaper.xml");
		String photo = "<bild><quelle><geometrie><position><links>36</links><oben>460</oben></position><groesse><breite>523</breite>"
				+ "<hoehe>15</hoehe></groesse></geometrie><pfad>b1_1.jpg</pfad></quelle></bild>\n";
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8")
				.replaceFirst("</artikel>\n<artikel>", "</artikel>\n" + photo + "<artikel>").getBytes("UTF-8"));
		return tmp;
	}

	/** Edition 2014-10-27 of the Rheintaler Zeitung, the first article of page 1 tapped. */
	private ArticleActivityText openArticle() throws Exception {
		PagePDFActivity reader = (PagePDFActivity) openEdition("Rheintaler Verlagshaus", "Rheintaler Zeitung", "5001");
		reader.onSelection(Data.getInstance().getPage().getElems().get(0), false);
		host.settle(3);
		return (ArticleActivityText) host.top();
	}

	private Object page(ArticleActivityText article) {
		return ((ViewPager) ReflectionHelpers.getField(article, "mPager")).getFocused();
	}

	@Test
	public void textImageSwipe() throws Exception {
		ArticleActivityText article = openArticle();
		assertTrue(host.texts(), host.texts().contains("Die neue Rheinbrücke zwischen Altstadt und Hafenviertel"));
		// the markup is handed to the element (read aloud, share and archive read it)
		assertTrue(Data.getInstance().getElement().getContent().contains("<h1>Neue Rheinbrücke"));
		host.swipe(true);
		assertTrue(host.texts(), host.texts().contains("Artikel 2") && host.texts().contains("Ab sofort können Sie die Rheintaler Zeitung"));
		host.menu("image");
		host.settle(2);
		ZoomableImageView image = (ZoomableImageView) page(article);
		assertEquals("a1_2.xml", image.getElem().getIdent());
		// the sharp patch rendered from the PDF lies over the piece cut from the page
		assertTrue(image.getBitmap().getWidth() > 480);
		host.swipe(false);
		assertEquals("a1_1.xml", ((ZoomableImageView) page(article)).getElem().getIdent());
		host.menu("image");
		assertTrue(page(article) instanceof DynWebView);
	}

	@Test
	public void imageWithoutThePagesPdfShowsThePiece() throws Exception {
		ArticleActivityText article = openArticle();
		// the page's PDF is gone from the cache while the page is shown
		new File(Data.getInstance().getPage().getPath()).delete();
		host.menu("image");
		host.settle(2);
		// the piece cut from the shown page, with its dark text, not an empty patch
		Bitmap shown = ((ZoomableImageView) page(article)).getBitmap();
		int dark = 0;
		for (int y = 0; y < shown.getHeight(); y += 4)
			for (int x = 0; x < shown.getWidth(); x += 4)
				if (Color.alpha(shown.getPixel(x, y)) == 255 && Color.red(shown.getPixel(x, y)) < 100)
					dark++;
		assertTrue(dark > 10);
	}

	@Test
	public void readAloud() throws Exception {
		ArticleActivityText article = openArticle();
		host.menu("text2speech");
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(engine.getSpokenTextList().contains("Neue Rheinbrücke wird im Frühjahr eröffnet"));
		// after the last line the engine is released
		assertTrue(engine.isShutdown());
		// a second tap while it speaks stops it
		shadowOf(article).clickMenuItem(R.id.text2speech);
		engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(article).clickMenuItem(R.id.text2speech);
		assertTrue(engine.isStopped() && engine.isShutdown());
		assertNull(ReflectionHelpers.getField(article, "tts"));
	}

	@Test
	public void shareAndArchive() throws Exception {
		ReflectionHelpers.setStaticField(Archiv.class, "INSTANCE", null);
		ArticleActivityText article = openArticle();
		host.menu("share_menu");
		host.settle(2);
		Intent send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Die neue Rheinbrücke"));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		host.back(); // leaves the share chooser
		host.menu("archiv");
		assertTrue(host.texts().contains("Im Archiv gespeichert"));
		host.back();
		host.back();
		host.menu("archivlist");
		assertTrue(host.texts(), host.texts().contains("Rheintaler Zeitung\nTitelseite\nSeite 1\nArtikel"));
	}

	@Test
	public void optionsOnReturn() throws Exception {
		ArticleActivityText article = openArticle();
		host.menu("options");
		((ListPreference) ((PreferenceActivity) host.top()).findPreference("fontSize")).setValue("150");
		host.back();
		assertEquals(150, ((WebView) page(article)).getSettings().getTextZoom());
		host.swipe(true);
		// the neighbour keeps its own article
		assertTrue(host.texts(), host.texts().contains("Ab sofort können Sie die Rheintaler Zeitung"));
		host.menu("options");
		((CheckBoxPreference) ((PreferenceActivity) host.top()).findPreference("articletextmode")).setChecked(false);
		host.back();
		assertTrue(page(article) instanceof ZoomableImageView);
		// the article shown before, not the photo at its place among all the elements
		assertEquals("a1_2.xml", ((ZoomableImageView) page(article)).getElem().getIdent());
	}
}
