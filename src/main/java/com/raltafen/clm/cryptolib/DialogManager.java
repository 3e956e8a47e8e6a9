/*
 * Holds one lazily built Swing PIN dialog and a shared timeout, and shows errors through that
 * dialog. displayErrorAndRetry also lets a caller's retry loop continue or stop: it throws once
 * the user declines or the third attempt is reached.
 */
package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.dialog.PinDialog;
import com.raltafen.clm.cryptolib.exceptions.CryptoLibRuntimeException;
import com.raltafen.clm.cryptolib.swing.SwingPinDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage all displaied dialogs.
 *
 */
public class DialogManager {
	private static final Logger LOGGER = LogManager.getLogger(DialogManager.class.getName());
	
	private static final String CRYPTO_LIB_TECHNICAL = "CRYPTO_LIB_TECHNICAL";
	private static final int MAX_ERROR_COUNTER = 3;

	private static PinDialog pinDialog;
	
	private static int stimeout = -1; //Pas de timeout par défaut

	/**
	 * Return a singleton dialog.
	 *
	 * @return
	 */
	public static PinDialog getPinDialog() {
		if (pinDialog == null) {
			try {
				LOGGER.debug("getPinDialog() - initialize pin dialog");
				// Any creation failure is rethrown unchecked as CRYPTO_LIB_TECHNICAL, carrying the
				// cause's message.
				pinDialog = new SwingPinDialog().withTimeOut(stimeout);
			} catch (Exception e) {
				throw new CryptoLibRuntimeException(CRYPTO_LIB_TECHNICAL, e.getMessage());
			}
		}
		return pinDialog;
	}

	public static void resetPinDialog() {
		LOGGER.error("RESETING PIN");
		// Dropping the instance makes the next getPinDialog build a fresh dialog with the current
		// timeout.
		pinDialog = null;
	}

	public static void displayErrorAndRetry(String message, String exceptionCode, int errorCounter) throws CryptoLibException {
		// The timeout is reapplied on every display, so a setTimeout made after the dialog was
		// created still takes effect.
		getPinDialog().withTimeOut(stimeout).displayError(MessageBundle.getMessage(message));
		// Example: counter 3 throws even if the user chose retry, while counter 1 or 2 returns so
		// the caller tries again.
		if (!getPinDialog().isRetry() || errorCounter == MAX_ERROR_COUNTER) {
			throw new CryptoLibException(exceptionCode);
		}
	}
	
	public static void displayError(String message) throws CryptoLibException {
		getPinDialog().withTimeOut(stimeout).displayError(MessageBundle.getMessage(message));
	}
	
	/**
	 * Permetter de lancer une saisie avec timeout
	 * @param timeout durée d'attente de saisie du pin 
	 */
	public static void setTimeout(int timeout) {
	    stimeout = timeout; 
	}
}
