package com.raltafen.clm.cryptolib;

import java.util.Locale;
import java.util.ResourceBundle;

public class CryptoLibException extends Exception {
    private static final long serialVersionUID = -6953757827730372673L;

	/**
	 * Exception messages are always read from the French bundle, whatever the default locale is.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.cryptolib.i18n.exception", Locale.FRENCH);

	public CryptoLibException(String code, String... args) {
		super(getErrorLabel(BUNDLE, code, args));
		this.code = code;
	}

	public CryptoLibException(String code, Throwable cause, String... args) {
		super(getErrorLabel(BUNDLE, code, args), cause);
		this.code = code;
	}

	/**
	 * Retrieves a string in the exception.properties file.
	 *
	 * @param bundle bundle used for getting a resource bundle
	 * @param code   Error code whose associated formated strings expected
	 * @param args   associated string to fill the code template.
	 * @return an error message in french because the source language is the french.
	 */
	private static String getErrorLabel(ResourceBundle bundle, String code, String... args) {
		// A missing key, or a template whose placeholders don't fit the arguments, throws here.
		// Either way the message falls back to the raw code, so building the exception never
		// fails.
		try {
			// Retrieve the error message for this type of exception
			return String.format(bundle.getString(code), (Object[]) args);
		} catch (Exception e) {
			return code;
		}
	}
	
	/** Type de l'exception */
	private final String code;

	public static final String CRYPTO_LIB_WRONG_PIN = "CRYPTO_LIB_WRONG_PIN";
	public static final String CRYPTO_LIB_LOCKED_PIN = "CRYPTO_LIB_LOCKED_PIN";
	public static final String CPS_TLS_002 = "CPS_TLS_002";
	public static final String CRYPTO_LIB_EXPIRED_CARD = "CRYPTO_LIB_EXPIRED_CARD";
	
	public static final String CRYPTO_LIB_MISSING_CARD = "CRYPTO_LIB_MISSING_CARD";
	public static final String CRYPTO_LIB_MISSING_PIN = "CRYPTO_LIB_MISSING_PIN";
	public static final String CRYPTO_LIB_TECHNICAL = "CRYPTO_LIB_TECHNICAL";
	public static final String CRYPTO_LIB_TIMEOUT = "CRYPTO_LIB_TIMEOUT";
	
	public String getCode() {
		return code;
	}

	/**
	 * Prefers the client-facing text that MessageBundle holds for the same code. Otherwise it uses
	 * the detail message built from the exception bundle.
	 */
	public String getLongMessage() {
		if (MessageBundle.containsKey(code))
			return MessageBundle.getMessage(code);
		else
			// default
			return this.getMessage();
	}

}
