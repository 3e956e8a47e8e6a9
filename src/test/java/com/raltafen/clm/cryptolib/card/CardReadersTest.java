/*
 * Exercises the read-only side of CryptoLibWrapper over the three test cards. Each with- or set-
 * call changes the selection that the following readCardLite uses. Because no test reads with a
 * PIN, the wrapper stays unsigned. A last test checks what OSHandler reports on the host.
 */
package com.raltafen.clm.cryptolib.card;

import static com.raltafen.clm.cryptolib.card.Cards.A;
import static com.raltafen.clm.cryptolib.card.Cards.B;
import static com.raltafen.clm.cryptolib.card.Cards.C;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.OSHandler;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.InfosCarte;
import com.raltafen.clm.cryptolib.model.InfosPS;
import com.raltafen.clm.cryptolib.pkcs11.Pkcs11Slots;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Readers, public card data and the choice of a card, without PIN. */
class CardReadersTest {

	@BeforeEach
	void noDialogs() {
		CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
	}

	@Test
	void listsOneReaderPerCard() throws Exception {
		List<String> resources = CryptoLibWrapper.getResources();
		// The wrapper's list must equal both the refreshed list and the one Pkcs11Slots builds
		// itself.
		assertEquals(resources, CryptoLibWrapper.getResources(true));
		assertEquals(resources, Pkcs11Slots.getInstance().getResources(true));
		Set<String> holders = new HashSet<>();
		for (String resource : resources) {
			// Reading each reader's card collects each idnat once, so the set below must be
			// exactly A, B and C.
			holders.add(CryptoLibWrapper.withResource(resource).readCardLite().getInfosPS().getIdNatPS());
		}
		assertEquals(Set.of(A, B, C), holders);
		assertEquals(3, resources.size());
		// None of the readers is a Vitale reader, so that list is empty.
		assertEquals(List.of(), CryptoLibWrapper.getResourcesVitale());
	}

	@Test
	void readsPublicDataWithoutPin() throws Exception {
		CPSCard card = CryptoLibWrapper.withIdNat(A).readCardLite();
		InfosCarte infosCarte = card.getInfosCarte();
		assertEquals("80250000", infosCarte.getIdEmet());
		assertEquals("0100000011", infosCarte.getIdCarteLog());
		assertEquals("00", infosCarte.getCategorieCarte());
		// Validity is expected to run from one year before today to three years after, as yyyyMMdd
		// text, so the test holds whatever day it runs.
		assertEquals(LocalDate.now().minusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE), infosCarte.getDateDebutVal());
		assertEquals(LocalDate.now().plusYears(3).format(DateTimeFormatter.BASIC_ISO_DATE), infosCarte.getDateFinVal());
		InfosPS infosPS = card.getInfosPS();
		assertEquals(1, infosPS.getCodeCivilite());
		assertEquals("DUPONT", infosPS.getNomPatronym());
		// An absent married name reads as an empty string, not null.
		assertEquals("", infosPS.getNomMarital());
		assertEquals("JEAN PIERRE", infosPS.getPrenoms());
		assertEquals("JEAN", infosPS.getPrenomUsuel());
		assertEquals("00", infosPS.getTypeCartePS());
		assertEquals(A, infosPS.getIdNatPS());
		assertEquals(10, infosPS.getCodeProfessionPS());
		assertEquals(0, infosPS.getCodeProfessionPF());
		assertEquals("DUPONT", infosPS.getNomExerc());
		assertEquals("SM26", infosPS.getSpecOrdRPPS());
		// Situations are read from private objects, so a lite read returns an empty list and
		// leaves the wrapper unsigned.
		assertTrue(card.getSituations().isEmpty());
		assertFalse(CryptoLibWrapper.isSigned());
	}

	@Test
	void choosesTheCardByIdnatOrResource() throws Exception {
		// Resolving B's reader also leaves B selected, which is why the next readCardLite returns
		// MARTIN.
		String resourceOfB = CryptoLibWrapper.withIdNat(B).getCardReader().getSlot().getResource();
		assertEquals("MARTIN", CryptoLibWrapper.readCardLite().getInfosPS().getNomPatronym());
		CryptoLibWrapper.setIdNat(A);
		assertEquals(A, CryptoLibWrapper.readCardLite().getInfosPS().getIdNatPS());
		// Resource names match regardless of case. The lower-cased name still selects B, and the
		// slot found reports its name in the original case.
		CryptoLibWrapper.setResource(resourceOfB.toLowerCase());
		assertEquals(B, CryptoLibWrapper.readCardLite().getInfosPS().getIdNatPS());

		assertEquals(resourceOfB, Pkcs11Slots.getInstance().getSlotForResource(resourceOfB.toLowerCase()).getResource());
	}

	@Test
	void unknownCardOrReaderIsMissing() throws Exception {
		// An idnat that no card has, or a reader that does not exist, ends as MISSING_CARD at the
		// wrapper. Pkcs11Slots itself reports CRYPTO_LIB_RESOURCE_NOT_FOUND.
		assertEquals(CryptoLibException.CRYPTO_LIB_MISSING_CARD, assertThrows(CryptoLibException.class,
				() -> CryptoLibWrapper.withIdNat(Cards.UNKNOWN).readCardLite()).getCode());
		assertEquals(CryptoLibException.CRYPTO_LIB_MISSING_CARD, assertThrows(CryptoLibException.class,
				() -> CryptoLibWrapper.withResource("no such reader").readCardLite()).getCode());
		assertEquals("CRYPTO_LIB_RESOURCE_NOT_FOUND", assertThrows(CryptoLibException.class,
				() -> Pkcs11Slots.getInstance().getSlotForResource("no such reader")).getCode());
	}

	@Test
	void findsTheUnixLibrary() {
		assertEquals(OSHandler.OS.UNIX, OSHandler.getOS());
		// The test host must be Unix, with the PKCS#11 module at the path that OSHandler gives for
		// it.
		assertEquals("/usr/local/galss/libcps3_pkcs11_lux.so", OSHandler.getOS().getCryptoLib());
		assertFalse(OSHandler.isMac());
		assertFalse(OSHandler.isWindows64());
		// is64Bits must agree with the JVM's data model property.
		assertEquals("64".equals(System.getProperty("sun.arch.data.model")), OSHandler.is64Bits());
	}
}
