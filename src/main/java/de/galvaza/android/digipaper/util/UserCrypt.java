package de.galvaza.android.digipaper.util;

/**
 * The crypt that Globals.getCrypt() hands out, built on the key of BaseCrypt.
 */
public class UserCrypt extends BaseCrypt {

	@Override
	public Crypt getCrypt() {
		return new Crypt(Key);
	}
}
