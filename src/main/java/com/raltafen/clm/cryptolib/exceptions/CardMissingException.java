/*
 * Checked exception with no fields or message; callers distinguish it by type.
 */
package com.raltafen.clm.cryptolib.exceptions;

public class CardMissingException extends Exception {

	private static final long serialVersionUID = 3950551244231316048L;

}
