package com.raltafen.clm.cryptolib.dialog;

import com.raltafen.clm.cryptolib.CryptoLibException;

/**
 * Interface defining methods for pin dialog asking.
 */
public interface PinDialog {
	/**
	 * Asks user for pin number.
	 * @param idNatPS user idNat
	 * @param psName user name
	 * @param professionCode user profession code
	 * @param cardRetryLeft Number of retry left before blocking the card
	 * @return the pin entered by the user
	 * @throws CryptoLibException 
	 */
	public char[] askPin(String idNatPS, String psName, String professionCode, int cardRetryLeft) throws CryptoLibException;
	
	/**
	 * Set the dialog title
	 * @param title
	 */
	public void setTitle(String title);
	
	/**
	 * Indique si l'utilisateur veut recommencer
	 * @return
	 */
	public boolean isRetry();
	
	/**
	 * Shows an error to the user, identified by the errorProperty argument.
	 */
	public void displayError(String errorProperty);

	/**
	 * Returns a PinDialog, so the timeout can be set in the same expression as the askPin call.
	 */
	public PinDialog withTimeOut(int timeout);
	
}
