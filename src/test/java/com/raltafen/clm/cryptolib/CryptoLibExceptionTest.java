/*
 * Checks how a code becomes text. The short message formats the code's bundle entry with the
 * detail. The long message is the client text when the code has one, and the detail message
 * otherwise. An unknown code, or a code whose format gets no detail, falls back to the bare code.
 */
package com.raltafen.clm.cryptolib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltafen.clm.cryptolib.exceptions.CryptoLibRuntimeException;

import org.junit.jupiter.api.Test;

class CryptoLibExceptionTest {

	@Test
	void messagesComeFromTheFrenchBundles() {
		CryptoLibException e = new CryptoLibException(CryptoLibException.CRYPTO_LIB_TECHNICAL, "lecteur absent");
		assertEquals("CRYPTO_LIB_TECHNICAL", e.getCode());
		assertEquals("Erreur technique : lecteur absent", e.getMessage());
		// no client text for this code: the long message is the detail message
		assertEquals(e.getMessage(), e.getLongMessage());
		assertEquals("Veuillez insérer votre carte CPS dans le lecteur.",
				new CryptoLibException(CryptoLibException.CRYPTO_LIB_MISSING_CARD).getLongMessage());
		// The runtime exception puts the code in brackets before the formatted text.
		assertEquals("[CPS_TLS_002] Erreur d'accès au magasin de clés : mot de passe",
				new CryptoLibRuntimeException("CPS_TLS_002", "mot de passe").getMessage());
		// getMessage with a key and no argument returns the raw format, with %s left in place.
		assertEquals("La carte insérée ne correspond pas. Veuillez insérer la carte CPS %s.",
				MessageBundle.getMessage(MessageBundle.CRYPTO_LIB_WRONG_CARD));
	}

	@Test
	void unknownCodesAndMissingArgumentsFallBackToTheCode() {
		assertEquals("NO_SUCH_CODE", new CryptoLibException("NO_SUCH_CODE").getMessage());
		assertEquals("NO_SUCH_CODE", new CryptoLibException("NO_SUCH_CODE").getLongMessage());
		assertEquals("CRYPTO_LIB_TECHNICAL", new CryptoLibException("CRYPTO_LIB_TECHNICAL").getMessage());
		assertEquals("NO_SUCH_CODE", new CryptoLibRuntimeException("NO_SUCH_CODE", "x").getMessage());
		// Text that is not a bundle key comes back unchanged.
		assertEquals("texte déjà prêt", MessageBundle.getMessage("texte déjà prêt"));
	}
}
