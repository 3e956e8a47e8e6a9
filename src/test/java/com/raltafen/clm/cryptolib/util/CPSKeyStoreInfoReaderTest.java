/*
 * Loads the test keystore, then reads the signature certificate for structure 123 through
 * CPSKeyStoreInfoReader. It checks the subject and issuer fields that the reader pulls from the
 * certificate and the profession of 10. It also checks the coded error for an alias the store
 * lacks, and how readInfo cuts a value out of a distinguished name.
 */
package com.raltafen.clm.cryptolib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.util.tls.JKSHandler;

import java.security.KeyStore;

import org.junit.jupiter.api.Test;

/**
 * keystore.jks (password changeit) holds a key pair made with: keytool -genkeypair -alias signature_123
 * -dname "CN=810100000011, GIVENNAME=JEAN, SURNAME=DUPONT, OU=CPS 10, L=PARIS, O=Autorite de test, C=FR"
 * -ext 1.2.250.1.71.1.2.7=02:01:0A -keyalg RSA -validity 36500 -storetype JKS
 */
class CPSKeyStoreInfoReaderTest {

	/**
	 * JUnit Jupiter builds a new test instance for each test method, so each test loads its own
	 * copy of the keystore.
	 */
	private final KeyStore keyStore = JKSHandler.INSTANCE.loadKeyStore("keystore.jks", "changeit");

	@Test
	void readsTheStructureSignatureCertificate() throws Exception {
		// The third argument is the structure id; the alias looked up is signature_ followed by
		// it, as the failure for 456 shows.
		CPSKeyStoreInfo info = CPSKeyStoreInfoReader.readSoftwareKeystore(keyStore, "changeit", "123");
		assertEquals(keyStore.getCertificate("signature_123"), info.getSignatureCertificate());
		assertEquals("10", info.getProfession());
		CPSKeyStoreInfo.CertificateInfo certificateInfo = info.getSignatureCertificateInfo();
		assertEquals(info.getSignatureCertificate().getNotAfter(), certificateInfo.getNotAfterDate());
		assertEquals(info.getSignatureCertificate().getNotBefore(), certificateInfo.getNotBeforeDate());
		assertEquals("810100000011", certificateInfo.getSubject().getCN());
		assertEquals("JEAN", certificateInfo.getSubject().getGivenName());
		assertEquals("DUPONT", certificateInfo.getSubject().getSurName());
		assertEquals("CPS 10", certificateInfo.getSubject().getOU());
		assertEquals("PARIS", certificateInfo.getSubject().getL());
		// keytool -genkeypair makes a self-signed certificate, so the issuer fields match the
		// subject's.
		assertEquals("FR", certificateInfo.getIssuer().getC());
		assertEquals("Autorite de test", certificateInfo.getIssuer().getO());
		// Only the certificate is read: the private key stays null even though the password is
		// given.
		assertNull(info.getSignaturePrivateKey());
	}

	@Test
	void missingStructureAliasIsReported() {
		CryptoLibException e = assertThrows(CryptoLibException.class,
				() -> CPSKeyStoreInfoReader.readSoftwareKeystore(keyStore, "changeit", "456"));
		// The code is kept apart from the message, which names the alias that was looked for.
		assertEquals("CPS_TLS_003", e.getCode());
		assertEquals("Magasin de clés incomplet : Le keystore ne contient pas l'alias : signature_456", e.getMessage());
	}

	@Test
	void readInfoEndsValuesAtQuotePlusOrComma() {
		// A value in double quotes comes back without the quotes and may hold a comma.
		assertEquals("A, B", CPSKeyStoreInfoReader.readInfo("CN=\"A, B\", O=C", "CN="));
		// An unclosed quote does not quote: the value ends at the next comma and keeps the quote.
		assertEquals("\"A", CPSKeyStoreInfoReader.readInfo("CN=\"A, O=C", "CN="));
		// A plus sign, which joins parts of one name component, also ends the value.
		assertEquals("Jean", CPSKeyStoreInfoReader.readInfo("CN=Jean+SURNAME=Dupont, O=X", "CN="));
		assertEquals("X", CPSKeyStoreInfoReader.readInfo("CN=Jean, O=X", "O="));
		// A key that does not appear in the name gives null.
		assertNull(CPSKeyStoreInfoReader.readInfo("CN=Jean", "L="));
	}
}
