package com.raltafen.clm.cryptolib.card;

/**
 * The stand-in cards that stubs/card/start-cards.sh serves, reached through the library's own
 * PKCS#11 path.
 */
final class Cards {
	/** Card A: a physician, PIN 1234. */
	static final String A = "810100000011";
	/** Card B: a pharmacist, PIN 4321. */
	static final String B = "810200000022";
	/** Card C: as A, but its validity has ended. */
	static final String C = "810300000033";
	static final String UNKNOWN = "899999999999";

	private Cards() {
	}
}
