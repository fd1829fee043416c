/*
 * Checks that the app's shared crypt from Globals hides the plain text when it encrypts, decrypts
 * that text back, and returns null for text it never encrypted.
 */
package de.galvaza.android.digipaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The crypt that stores passwords and bought editions. */
public class CryptTest {

	@Test
	public void roundTripThroughTheAppsCrypt() {
		Crypt crypt = Globals.getCrypt();
		String stored = crypt.encrypt("rhein2014");
		assertFalse(stored.contains("rhein2014"));
		assertEquals("rhein2014", Globals.getCrypt().decrypt(stored));
	}

	@Test
	public void plainTextDoesNotDecrypt() {
		assertNull(Globals.getCrypt().decrypt("rhein2014"));
	}
}
