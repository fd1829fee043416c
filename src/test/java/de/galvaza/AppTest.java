package de.galvaza;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.galvaza.android.Activity.PagePDFActivity;
import de.galvaza.android.Activity.VerlagActivity;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.interf.PagerScrollListener;
import de.galvaza.extern.ViewPager;
import de.galvaza.stubs.BillingStandIn;
import gateway.Gateway;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests that run the app in its host, as the start does: the gateway replacement on
 * the app's port with the sample content, the device on WLAN, the store's billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public abstract class AppTest {

	public static final File CONTENT = new File("stubs/gateway/content");

	protected Gateway gateway;
	protected Host host;
	protected BillingStandIn store;

	@Before
	public void startHost() throws Exception {
		gateway = Gateway.start(Gateway.PORT, content());
		host = new Host();
		store = BillingStandIn.register(host.app());
		// each test is a new start of the app's process: nothing held in memory from another test
		ReflectionHelpers.setStaticField(Data.class, "INSTANCE", null);
	}

	/** The login as AbonnementOptions stores it after a successful check. */
	protected void storedLogin(String user, String password) {
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString("user", user)
				.putString("passwd", Globals.getCrypt().encrypt(password)).putBoolean("userok", true).commit();
	}

	/**
	 * Starts the app from the launcher activity and waits until the publisher tiles show; the
	 * news were read within the hour (no news dialog).
	 */
	protected Activity start(Class<? extends Activity> launcher) {
		ReflectionHelpers.setStaticField(VerlagActivity.class, "mRSSLoad", System.currentTimeMillis());
		Activity act = host.launch(launcher, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		host.await("Verlag", 10);
		return act;
	}

	/** The intent the reader (PagePDFActivity) was started with, null if it was not started. */
	protected Intent reader() {
		for (int i = 0; i < host.stack.size(); i++)
			if (host.stack.get(i).get() instanceof PagePDFActivity)
				return host.stack.get(i).getIntent();
		return null;
	}

	/** The edition folder the reader was started with (its pages' address). */
	protected String readerEdition() {
		return ((Loader) reader().getSerializableExtra("LOADER")).getPageUrl();
	}

	/** The gateway's content folder; a test may hand out its own copy. */
	protected File content() throws Exception {
		return CONTENT;
	}

	/** A copy of the sample content with one more edition of the Rheintaler Zeitung (the pages of 2014-10-28). */
	protected static File contentWith(String folder, String release) throws Exception {
		File tmp = Files.createTempDirectory("content").toFile();
		copy(CONTENT, tmp);
		File ed = new File(tmp, "editions/" + folder);
		copy(new File(CONTENT, "editions/digipaper_rz_20141028"), ed);
		Files.write(new File(ed, "release.properties").toPath(), release.getBytes());
		return tmp;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list())
				copy(new File(from, name), new File(to, name));
		} else
			Files.copy(from.toPath(), to.toPath());
	}

	/**
	 * Starts the app and opens the edition the way the publisher screen's editions dialog does
	 * (VerlagActivity.setEdition): the reader comes up on its first page, with the edition's
	 * articles.
	 */
	protected Activity openEdition(String verlag, String publication, String lid) throws Exception {
		for (int tries = 0; tries < 2; tries++) {
			VerlagActivity start = host.launch(VerlagActivity.class, new Intent(Intent.ACTION_MAIN));
			for (int i = 0; i < 20 && Data.getInstance().getPublicationList() == null; i++)
				host.settle(0.5);
			PublicationList pubs = null;
			for (PublicationList p : Data.getInstance().getPublicationList())
				if (p.getVerlag().equals(verlag))
					pubs = p;
			// as the publisher's tile and its publications dialog do
			Data.getInstance().setVerlag(pubs);
			Loader.getPublicationList(Data.getInstance().getAccount().user, pubs);
			PublicationList.Publication pub = pubs.find(publication);
			Loader.getReleaseList(pub.getEditions(), pub.getOid());
			for (PublicationList.Edition ed : pub.getEditions())
				if (ed.getLid().equals(lid)) {
					Method m = VerlagActivity.class.getDeclaredMethod("setEdition", PublicationList.Publication.class,
							PublicationList.Edition.class, boolean.class, int.class, String.class);
					m.setAccessible(true);
					m.invoke(start, pub, ed, false, 1, null);
				}
			// until the edition's whole page list (digiPaper.xml, with the articles) has arrived
			for (int i = 0; i < 40 && (Data.getInstance().getPages() == null || !Data.getInstance().getPages().isReady()); i++)
				host.settle(0.25);
			// a page made before the whole page list arrived keeps its page without the articles;
			// opened again (the list now stored), the edition has them from the start
			Object shown = null;
			for (int i = 0; i < 20 && shown == null; i++) {
				host.settle(0.5);
				if (host.top() instanceof PagePDFActivity)
					shown = ((ViewPager) ReflectionHelpers.getField(host.top(), "mPager")).getFocused();
			}
			if (shown instanceof PagerScrollListener && !((PagerScrollListener) shown).getPage().getElems().isEmpty())
				break;
			host.back();
		}
		return host.top();
	}

	@After
	public void stopGateway() {
		if (gateway != null)
			gateway.stop();
	}
}
