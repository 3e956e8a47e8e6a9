/*
 * Reads card A once with PIN 1234, then reselects A before each test. Signatures from several
 * CryptoLibWrapper signing forms are verified with java.security.Signature against the card's
 * certificates. The chain, keys, keystore view and raw PKCS#11 data objects are compared with what
 * the wrapper returns. A last test reads card B and returns to A.
 */
package com.raltafen.clm.cryptolib.card;

import static com.raltafen.clm.cryptolib.card.Cards.A;
import static com.raltafen.clm.cryptolib.card.Cards.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CertificateType;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.PKCS11ObjectsReader;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.cryptolib.model.Situation;
import com.raltafen.clm.cryptolib.util.CPSKeyStoreInfoReader;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Card A read with its PIN: situations, signatures, certificates and keys. */
class CardSigningTest {

	private static final byte[] DATA = "ordonnance n°1".getBytes(StandardCharsets.UTF_8);
	/**
	 * Set once by readCardA. readsHolderAndSituationsWithPin compares it by identity with the
	 * wrapper's card.
	 */
	private static CPSCard card;

	@BeforeAll
	static void readCardA() throws Exception {
		CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
		card = CryptoLibWrapper.withIdNat(A).readCard("1234");
	}

	@BeforeEach
	void chooseCardA() {
		// Makes A the selected card before each test, so every test starts from the same selection
		// whatever ran before it.
		CryptoLibWrapper.withIdNat(A);
	}

	/**
	 * Verifies DATA with the given JCA algorithm and the certificate's public key.
	 */
	private static boolean verifies(String algorithm, X509Certificate certificate, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(certificate);
		verifier.update(DATA);
		return verifier.verify(signature);
	}

	@Test
	void readsHolderAndSituationsWithPin() throws Exception {
		assertEquals(A, card.getInfosPS().getIdNatPS());
		List<Situation> situations = card.getSituations();
		// With the PIN, A's two situations are read, the cabinet first.
		assertEquals(2, situations.size());
		assertEquals("CABINET DU DR DUPONT", situations.get(0).getRaisonSociale());
		assertEquals("10B0000001", situations.get(0).getIdentifiant());
		assertEquals("SA07", situations.get(0).getSecteurActivite());
		assertEquals("HOPITAL SAINT JEAN", situations.get(1).getRaisonSociale());
		assertTrue(CryptoLibWrapper.isSigned());
		// The wrapper keeps the card it read: getCPSCard returns the very same object.
		assertSame(card, CryptoLibWrapper.getCPSCard());
		assertEquals(CheckResult.OK, CryptoLibWrapper.checkCard());
	}

	@Test
	void signaturesVerifyWithTheCardCertificates() throws Exception {
		X509Certificate signature = CryptoLibWrapper.getSignatureCertificate();
		// The authentication certificate is element 0 of the chain.
		X509Certificate authentication = CryptoLibWrapper.getAuthenticationCertificationChain()[0];
		// The two-argument sign uses the signature key, since the signature certificate verifies
		// the result.
		assertTrue(verifies("SHA256withRSA", signature, CryptoLibWrapper.sign(DATA, "SHA256withRSA")));
		// CertificateType chooses the key. AUTHENTICATION signs with the key that matches element
		// 0 of the chain.
		assertTrue(verifies("SHA1withRSA", authentication,
				CryptoLibWrapper.sign(DATA, "SHA1withRSA", CertificateType.AUTHENTICATION)));
		assertTrue(verifies("SHA256withRSA", signature,
				CryptoLibWrapper.sign(DATA, "SHA256withRSA", CertificateType.SIGNATURE, new SecureRandom())));
		// signSHA1withRSA and signSHA256withRSA both use the signature key.
		assertTrue(verifies("SHA1withRSA", signature, CryptoLibWrapper.signSHA1withRSA(DATA)));
		assertTrue(verifies("SHA256withRSA", signature, CryptoLibWrapper.signSHA256withRSA(DATA)));
		// signNoneWithRSA signs with the authentication key. NONEwithRSA verifies the raw DATA
		// without hashing it.
		assertTrue(verifies("NONEwithRSA", authentication, CryptoLibWrapper.signNoneWithRSA(DATA)));
	}

	@Test
	void givesTheCardCertificatesAndKeys() throws Exception {
		X509Certificate[] chain = CryptoLibWrapper.getAuthenticationCertificationChain();
		assertEquals(2, chain.length);
		// Two certificates, the second being the issuer of the first. Its subject matches the
		// first's issuer, and verify throws unless its public key checks the first.
		assertEquals(chain[0].getIssuerX500Principal(), chain[1].getSubjectX500Principal());
		chain[0].verify(chain[1].getPublicKey());
		// The card reader's authentication certificate equals element 0 of the chain and differs
		// from the signature certificate.
		assertEquals(chain[0], CryptoLibWrapper.getInstance().getCardReader().getAuthentificationCertificate());
		assertNotEquals(chain[0], CryptoLibWrapper.getSignatureCertificate());
		assertTrue(CryptoLibWrapper.getSignatureCertificate().getSubjectX500Principal().getName().contains("CN=" + A));
		assertEquals("RSA", CryptoLibWrapper.getSignaturePrivateKey().getAlgorithm());
		assertEquals("RSA", CryptoLibWrapper.getAuthentificationPrivateKey().getAlgorithm());
	}

	@Test
	void readsKeystoreInfoFromTheCard() throws Exception {
		// read works on the selected card. It returns the wrapper's signature certificate, A's
		// profession code as text and a chain of two certificates.
		CPSKeyStoreInfo info = CPSKeyStoreInfoReader.read();
		assertEquals("10", info.getProfession());
		assertEquals(CryptoLibWrapper.getSignatureCertificate(), info.getSignatureCertificate());
		CPSKeyStoreInfo.CertificateInfo certificateInfo = info.getSignatureCertificateInfo();
		assertEquals(A, certificateInfo.getSubject().getCN());
		assertEquals("Cartes de test", certificateInfo.getIssuer().getOU());
		assertEquals(2, info.getAuthenticationCertificationChain().length);
		assertEquals("RSA", info.getSignaturePrivateKey().getAlgorithm());
	}

	@Test
	void readsRawDataObjects() throws Exception {
		// searchObjects(false) lists the card's public data objects as byte arrays; one of them
		// contains A's idnat in ASCII.
		List<Object> publicObjects = new PKCS11ObjectsReader().searchObjects(false);
		assertEquals(3, publicObjects.size());
		assertTrue(publicObjects.stream().anyMatch(value -> new String((byte[]) value, StandardCharsets.US_ASCII).contains(A)));
		// searchObjects(true) lists the private objects. Their count matches A's two situations,
		// and the first names DUPONT.
		List<Object> privateObjects = new PKCS11ObjectsReader().searchObjects(true);
		assertEquals(2, privateObjects.size());
		assertTrue(new String((byte[]) privateObjects.get(0), StandardCharsets.US_ASCII).contains("DUPONT"));
	}

	@Test
	void readsASecondCardWithItsOwnPin() throws Exception {
		// B is read with its own PIN while A stays logged in.
		CPSCard cardB = CryptoLibWrapper.withIdNat(B).readCard("4321");
		assertEquals("MARTIN", cardB.getInfosPS().getNomPatronym());
		assertEquals(21, cardB.getInfosPS().getCodeProfessionPS());
		assertEquals(List.of("A", "D"), cardB.getSituations().stream().map(Situation::getCodeTableauPharmaciens).toList());
		// The keystore reader now follows B, so the profession becomes "21".
		assertEquals("21", CPSKeyStoreInfoReader.read().getProfession());
		// back on card A, its own provider signs again
		CryptoLibWrapper.withIdNat(A);
		// A stays signed after B's read, with no PIN given again.
		assertTrue(CryptoLibWrapper.isSigned());
		assertTrue(verifies("SHA256withRSA", CryptoLibWrapper.getSignatureCertificate(), CryptoLibWrapper.signSHA256withRSA(DATA)));
	}
}
