package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.galvaza.android.Activity.VerlagActivity;
import de.galvaza.android.Activity.VerlagOptions;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The account: login in AbonnementOptions, the settings (Setup, VerlagOptions), and the account
 * check's outcomes against the gateway replacement.
 */
public class AccountTest extends AppTest {

	/** J6: wrong and empty password are refused, the right one is taken; the password is stored encrypted. */
	@Test
	public void login() {
		start(VerlagActivity.class);
		login("anna", "falsch");
		assertEquals("Zugangsdaten ungültig", ShadowToast.getTextOfLatestToast());
		login("anna", "");
		assertEquals("Zugangsdaten ungültig", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("userok", true));
		login("anna", "rhein2014");
		assertEquals("Zugangsdaten gültig", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("userok", false));
		assertStoredEncrypted("rhein2014");
		assertTrue(host.await("Mein Abo", 5));
	}

	/** J7: Setup, VerlagOptions: user and password checked with the gateway, log level, info mail. */
	@Test
	public void settings() {
		start(VerlagActivity.class);
		host.menu("options");
		host.tap("Einstellungen");
		edit("Benutzername", "anna");
		assertEquals("Zugangsdaten ungültig", ShadowToast.getTextOfLatestToast());
		edit("Kennwort", "rhein2014");
		assertEquals("Zugang aktiv", ShadowToast.getTextOfLatestToast());
		host.tap("Protokoll");
		host.tap("Hoch");
		host.tap("Infomail senden");
		assertNotNull(host.otherApp());
		host.back();
		host.back();
		// opened again: the password shown must not be stored in plain text
		host.tap("Einstellungen");
		assertEquals(VerlagOptions.class, host.top().getClass());
		host.back();
		assertTrue(prefs().getBoolean("userok", false));
		assertEquals("Hoch", prefs().getString("loglevel", ""));
		assertStoredEncrypted("rhein2014");
	}

	/** Back in VerlagOptions after another app's screen (paused, resumed): a changed password is still checked. */
	@Test
	public void settingsCheckedAfterResume() {
		start(VerlagActivity.class);
		host.menu("options");
		host.tap("Einstellungen");
		edit("Benutzername", "anna");
		host.stack.get(host.stack.size() - 1).pause().resume();
		edit("Kennwort", "rhein2014");
		assertEquals("Zugang aktiv", ShadowToast.getTextOfLatestToast());
	}

	/** The account check: right, wrong, no device left, gateway unreachable. */
	@Test
	public void accountCheck() throws Exception {
		start(VerlagActivity.class);
		assertTrue(Loader.isAccount("anna", Globals.getCrypt().encrypt("rhein2014"), false, true));
		assertFalse(Loader.isAccount("anna", Globals.getCrypt().encrypt("rhein"), true, true));
		// bernd's one device is taken
		assertFalse(Loader.isAccount("bernd", Globals.getCrypt().encrypt("bote2014"), true, true));
		gateway.stop();
		gateway = null;
		try {
			Loader.isAccount("anna", Globals.getCrypt().encrypt("rhein2014"), false, true);
			fail("no gateway, no answer");
		} catch (Exception e) {
			// the caller tells that the check could not be made
		}
		assertTrue(Loader.isAccount("anna", Globals.getCrypt().encrypt("rhein2014"), true, false));
		login("anna", "rhein2014");
		assertTrue(ShadowToast.showedToast("Zugangsdaten konnten nicht geprüft werden"));
		assertFalse(prefs().getBoolean("userok", false));
	}

	private void login(String user, String password) {
		host.menu("zugangsdaten");
		host.type("et_name", user);
		host.type("et_kennwort", password);
		host.menu("navigation_accept");
	}

	/** Sets an EditTextPreference through its dialog. */
	private void edit(String title, String text) {
		host.tap(title);
		host.type("android:edit", text);
		host.tap("OK");
	}

	private void assertStoredEncrypted(String password) {
		String stored = prefs().getString("passwd", "");
		assertFalse(stored.equals(password));
		assertEquals(password, Globals.getCrypt().decrypt(stored));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app());
	}
}
