/*
 * Looks up client-facing messages in the French message bundle and gives back the key itself when
 * it is absent, so callers can pass either a key or already formatted text.
 */
package com.raltafen.clm.cryptolib;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class gérant les messages à exploiter par les clients.
 *
 */
public class MessageBundle {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.cryptolib.i18n.message",Locale.FRENCH);

	public static final String CRYPTO_LIB_MISSING_CARD = "CRYPTO_LIB_MISSING_CARD";
	public static final String CRYPTO_LIB_WRONG_CARD = "CRYPTO_LIB_WRONG_CARD";

	public static String getMessage (String key) {
		if (BUNDLE.containsKey(key)) {
			return BUNDLE.getString(key);
		} else {
			return key;
		}
	}
	
	public static boolean containsKey(String key) {
		return BUNDLE.containsKey(key);
	}
}
