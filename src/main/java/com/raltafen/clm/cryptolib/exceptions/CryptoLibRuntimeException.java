package com.raltafen.clm.cryptolib.exceptions;

import java.util.Locale;
import java.util.ResourceBundle;

public class CryptoLibRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -6953757827730372673L;

    /**
     * Messages always come from the French bundle, whatever the default locale. The bundle loads
     * once, at class initialization.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.cryptolib.i18n.exception", Locale.FRENCH);

    public CryptoLibRuntimeException(String code, String... args) {
        super(getErrorLabel(BUNDLE, code, args));
    }

    public CryptoLibRuntimeException(String code, Throwable cause, String... args) {
        super(getErrorLabel(BUNDLE, code, args), cause);
    }

    /**
     * Method to get error label and to format it
     * @param bundle the message bundle
     * @param code the error code label
     * @param args arguments for error
     * @return the formatted error
     */
    public static String getErrorLabel(ResourceBundle bundle, String code, String... args) {
        // For example, a code whose pattern is "%s" with argument "x" gives "[code] x". A missing
        // key or a bad format falls back to the bare code.
        try {
            return "[" + code + "] " + String.format(bundle.getString(code), (Object[]) args);
        } catch (Exception e) {
            return code;
        }
    }
}
