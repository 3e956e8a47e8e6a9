/*
 * Each test selects a card by idnat, reads it with an explicit PIN, and compares the code of the
 * CryptoLibException that is thrown. No dialog can open to ask for a PIN or report the failure.
 */
package com.raltafen.clm.cryptolib.card;

import static com.raltafen.clm.cryptolib.card.Cards.A;
import static com.raltafen.clm.cryptolib.card.Cards.B;
import static com.raltafen.clm.cryptolib.card.Cards.C;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reading a card with the PIN fails without dialogs in DISPLAY_NO_ERRORS. */
class CardErrorsTest {

	@BeforeEach
	void noDialogs() {
		CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
	}

	/**
	 * withIdNat returns the wrapper, so selection and read happen in one expression. A null idnat
	 * leaves no card chosen.
	 */
	private static String codeOf(String idnat, String pin) {
		return assertThrows(CryptoLibException.class, () -> CryptoLibWrapper.withIdNat(idnat).readCard(pin)).getCode();
	}

	@Test
	void wrongPinIsRefusedThenTheRightOneReads() throws Exception {
		// A wrong attempt does not block the card. The next read of B, still selected from codeOf,
		// succeeds with B's PIN and leaves the wrapper signed.
		assertEquals(CryptoLibException.CRYPTO_LIB_WRONG_PIN, codeOf(B, "0000"));
		assertEquals(B, CryptoLibWrapper.readCard("4321").getInfosPS().getIdNatPS());
		assertTrue(CryptoLibWrapper.isSigned());
	}

	@Test
	void expiredCardIsRefusedBeforeLogin() {
		// C is refused for its ended validity before login, so the PIN it shares with A is never
		// tried.
		assertEquals(CryptoLibException.CRYPTO_LIB_EXPIRED_CARD, codeOf(C, "1234"));
	}

	@Test
	void missingPinIsReported() {
		// With dialogs off, a null PIN gives MISSING_PIN instead of a prompt.
		assertEquals(CryptoLibException.CRYPTO_LIB_MISSING_PIN, codeOf(A, null));
	}

	@Test
	void noCardChosenAmongSeveralIsATechnicalError() {
		// neither idnat nor resource: the only card would be read, but three are inserted
		assertEquals("CRYPTO_LIB_TECHNICAL", codeOf(null, "1234"));
	}
}
