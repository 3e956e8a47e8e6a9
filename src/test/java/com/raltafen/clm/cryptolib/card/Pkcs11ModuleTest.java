/*
 * Runs a keystore built on card A's slot through ProviderManager, then releases the module and
 * calls it directly through EventPKCS11. The Order annotations keep the release after the keystore
 * test. Each test gets the slot through the wrapper again.
 */
package com.raltafen.clm.cryptolib.card;

import static com.raltafen.clm.cryptolib.card.Cards.A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.UnsignedCardException;
import com.raltafen.clm.cryptolib.event.EventCK_C_INITIALIZE_ARGS;
import com.raltafen.clm.cryptolib.event.EventPKCS11;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11Keystore;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11Slots;
import com.raltafen.clm.cryptolib.pkcs11.ProviderManager;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The keystore of a slot through ProviderManager, then the module's release and its JNA access. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11ModuleTest {

	/**
	 * Selects card A with dialogs off and returns its numeric PKCS#11 slot ID. The path goes from
	 * the wrapper to the card reader, to the slot wrapper, to the slot.
	 */
	private static long slotOfCardA() throws CryptoLibException {
		CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
		return CryptoLibWrapper.withIdNat(A).getCardReader().getSlot().getSlot().getSlotID();
	}

	@Test
	@Order(1)
	void keystoreOfASlotHoldsTheCardCertificatesAndKeys() throws Exception {
		ProviderManager.registerNewProvider(slotOfCardA());
		// A keystore opened with A's PIN on the provider just registered for that slot.
		Pkcs11Keystore keystore = new Pkcs11Keystore("1234".toCharArray());
		assertTrue(keystore.getSignatureCertificate().getSubjectX500Principal().getName().contains("CN=" + A));
		assertEquals(keystore.getAuthenticationCertificate(), keystore.getAuthenticationCertificationChain()[0]);
		assertEquals(2, keystore.getAuthenticationCertificationChain().length);
		assertEquals("RSA", keystore.getSignaturePrivateKey().getAlgorithm());
		assertEquals("RSA", keystore.getAuthenticationPrivateKey().getAlgorithm());
		// A null PIN is refused before any login, as an UnsignedCardException with code
		// CRYPTO_LIB_UNSIGNED_001.
		assertEquals(Pkcs11Keystore.CRYPTO_LIB_UNSIGNED_001,
				assertThrows(UnsignedCardException.class, () -> new Pkcs11Keystore(null)).getCode());
	}

	@Test
	@Order(2)
	void releasedModuleCanBeInitializedAgainThroughJna() throws Exception {
		long slot = slotOfCardA();
		EventPKCS11 events = new EventPKCS11();
		EventCK_C_INITIALIZE_ARGS args = new EventCK_C_INITIALIZE_ARGS();
		// CKF_OS_LOCKING_OK lets the module use the operating system's locking for access from
		// several threads.
		args.flags = EventPKCS11.CKF_OS_LOCKING_OK;
		// the library initialized the module already
		assertThrows(CryptoLibException.class, () -> events.c_Initialize(args));
		// After release, the same initialization that failed above succeeds.
		Pkcs11Slots.getInstance().release();
		events.c_Initialize(args);
		// C_WaitForSlotEvent returns false when no slot event is reported, including for card A's
		// own slot.
		assertFalse(events.C_WaitForSlotEvent((int) slot));
		// the stand-in module answers CKR_FUNCTION_NOT_SUPPORTED: no event, whatever the slot
		assertFalse(events.C_WaitForSlotEvent(0));
	}
}
