/*
 * Starts the publisher screen the way the launcher does and checks what the first screen shows,
 * with the server reachable and without it.
 */
package de.galvaza.android.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import de.galvaza.AppTest;
import de.galvaza.Host;

import org.junit.Test;

/** J4: the launcher activity as the start runs it. */
public class StartTest extends AppTest {

	private VerlagActivity start() {
		return host.launch(VerlagActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void publisherTilesShowTheirCovers() {
		start();
		host.settle(3);
		String texts = host.texts();
		// Publisher names longer than the tile are cut off, so only their start is matched.
		assertTrue(texts, texts.contains("Rheintaler Verlags"));
		assertTrue(texts, texts.contains("Hohenfelder Verla"));
		// The label view holds the shortened name with "..." appended; its parent is the tile that
		// also holds the cover.
		View tile = (View) Host.find(host.top().getWindow().getDecorView(), "Hohenfelder Verla...").getParent();
		ImageView cover = (ImageView) tile.findViewById(de.galvaza.android.R.id.imageView1);
		// the edition's cover seite1.gif (150 x 212), not the loading spinner
		assertEquals(212, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void offlineTheStartOffersToRetry() {
		// The network is cut before the launch, so the first load already fails and the screen
		// must offer a retry.
		host.offline();
		start();
		String texts = host.texts();
		assertTrue(texts, texts.contains("Server nicht erreichbar\nErneut versuchen"));
	}
}
