/*
 * Builds CPSKeyStoreInfo objects that describe a signature certificate, taken either from a
 * KeyStore the caller supplies or from the certificates and key that CryptoLibWrapper exposes.
 * Both paths fill the same three certificate fields through getProfession and parse, and read also
 * stores the authentication chain and the signature private key. parse splits the subject and
 * issuer distinguished names into attributes with readInfo, which scans the string directly
 * instead of using a DN parser. Keystore errors are rethrown as CryptoLibException.
 */
package com.raltafen.clm.cryptolib.util;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;

/**
 * Keystore reading utility.
 */
public class CPSKeyStoreInfoReader {
	public static final String SIGNATURE_ALIAS = "signature";
	public static final String AUTHENTIFICATION_ALIAS = "authentification";

	/**
	 * Read the signature certificate of the given structure from the given keystore.
	 *
	 * @param keyStore
	 * @param password
	 * @param structureId
	 * @return a CPSKeyStoreInfo
	 * @throws CryptoLibException
	 */
	public static CPSKeyStoreInfo readSoftwareKeystore(final KeyStore keyStore, final String password, final String structureId) throws CryptoLibException {
		try {
			// Aliases are matched case-insensitively against "signature_" plus the structure id,
			// so id 42 finds an entry stored as SIGNATURE_42. If no alias matches, selectAlias
			// raises CPS_TLS_003.
			final String signatureAlias = selectAlias(keyStore, SIGNATURE_ALIAS + "_" + structureId);
			final X509Certificate signCertificate = (X509Certificate) keyStore.getCertificate(signatureAlias);
			// Only signature data is filled here: unlike read, no private key or authentication
			// chain is set.
			final CPSKeyStoreInfo toReturn = new CPSKeyStoreInfo();
			toReturn.setSignatureCertificate(signCertificate);
			toReturn.setProfession(getProfession(signCertificate));
			toReturn.setSignatureCertificateInfo(parse(signCertificate));

			return toReturn;
		} catch (final KeyStoreException ex) {
			throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", ex,
					ex.getMessage());
		}
	}

	/**
	 * Read keystore set in configuration.
	 * 
	 * @return a CPSKeyStoreInfo
	 * @throws CryptoLibException
	 */
	public static CPSKeyStoreInfo read() throws CryptoLibException {
		// Any exception from the first attempt, checked or not, triggers one repeat of the same
		// calls. Whether the repeat sees different data depends on CryptoLibWrapper.
		try {
			final X509Certificate signCertificate = CryptoLibWrapper.getSignatureCertificate();
			final CPSKeyStoreInfo toReturn = new CPSKeyStoreInfo();
			toReturn.setSignatureCertificate(signCertificate);
			toReturn.setProfession(getProfession(signCertificate));
			toReturn.setSignatureCertificateInfo(parse(signCertificate));
			toReturn.setAuthenticationCertificationChain(CryptoLibWrapper.getAuthenticationCertificationChain());
			toReturn.setSignaturePrivateKey(CryptoLibWrapper.getSignaturePrivateKey());
			return toReturn;
	    } catch (Exception e) {
	        LogManager.getLogger(CPSKeyStoreInfoReader.class).error("Error, try to reload keystore " + e.getMessage(), e);
	        // retry once
			final X509Certificate signCertificate = CryptoLibWrapper.getSignatureCertificate();
			final CPSKeyStoreInfo toReturn = new CPSKeyStoreInfo();
			toReturn.setSignatureCertificate(signCertificate);
			toReturn.setProfession(getProfession(signCertificate));
			toReturn.setSignatureCertificateInfo(parse(signCertificate));
			toReturn.setAuthenticationCertificationChain(CryptoLibWrapper.getAuthenticationCertificationChain());
			toReturn.setSignaturePrivateKey(CryptoLibWrapper.getSignaturePrivateKey());
			return toReturn;
	    }
	}

	/**
	 * Walks the aliases in the keystore's enumeration order and returns the first case-insensitive
	 * match in the keystore's own spelling, so the later getCertificate call uses the exact stored
	 * alias.
	 */
	private static String selectAlias(final KeyStore ks, final String alias) throws CryptoLibException {
		try {
			final Enumeration<String> en = ks.aliases();
			String a;
			while (en.hasMoreElements()) {
				a = en.nextElement();
				if (a.equalsIgnoreCase(alias))
					return a;
			}
			throw new CryptoLibException("CPS_TLS_003",
					"Le keystore ne contient pas l'alias : " + alias);
		} catch (final KeyStoreException ex) {
			throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", ex,
					ex.getMessage());
		}
	}

	/**
	 * Read info from given certificate.
	 *
	 * @param certificate
	 * @return a CertificateInfo
	 */
	public static CPSKeyStoreInfo.CertificateInfo parse(final X509Certificate certificate) {
		// readInfo returns null for each attribute missing from its DN, and the validity dates are
		// copied as they are.
		final CPSKeyStoreInfo.CertificateInfo certificateInfo = new CPSKeyStoreInfo.CertificateInfo();
		certificateInfo.setNotAfterDate(certificate.getNotAfter());
		certificateInfo.setNotBeforeDate(certificate.getNotBefore());
		final String subjectName = certificate.getSubjectDN().getName();
		certificateInfo.getSubject().setCN(CPSKeyStoreInfoReader.readInfo(subjectName, "CN="));
		certificateInfo.getSubject().setGivenName(CPSKeyStoreInfoReader.readInfo(subjectName, "GIVENNAME="));
		certificateInfo.getSubject().setOU(CPSKeyStoreInfoReader.readInfo(subjectName, "OU="));
		certificateInfo.getSubject().setL(CPSKeyStoreInfoReader.readInfo(subjectName, "L="));
		certificateInfo.getSubject().setSurName(CPSKeyStoreInfoReader.readInfo(subjectName, "SURNAME="));
		final String issuerName = certificate.getIssuerDN().getName();
		certificateInfo.getIssuer().setC(CPSKeyStoreInfoReader.readInfo(issuerName, "C="));
		certificateInfo.getIssuer().setO(CPSKeyStoreInfoReader.readInfo(issuerName, "O="));
		certificateInfo.getIssuer().setOU(CPSKeyStoreInfoReader.readInfo(issuerName, "OU="));

		return certificateInfo;
	}

	/**
	 * Extract the value following the given attribute prefix in a distinguished name.
	 *
	 * @param dn
	 * @param param
	 * @return the desired info
	 */
	public static String readInfo(final String dn, final String param) {
		// The prefix is found by plain substring search, and the first occurrence is used.
		final int index = dn.indexOf(param);
		if (index == -1)
			return null;
		String tmp = dn.substring(index + param.length());
		int i = -1;
		int j = 0;
		// A quoted value ends at its closing quote and the quotes are dropped, with j skipping the
		// opening one. For CN="a,b"+OU=x and prefix CN=, tmp is "a,b"+OU=x, i is 4 and the result
		// is a,b. Without a closing quote, the opening quote is kept and the value ends at + or a
		// comma.
		if (tmp.charAt(0) == '"') {
			j = 1;
			i = tmp.indexOf('"', 1);
			if (i == -1) {
				j = 0;
				i = tmp.indexOf('+');
			}
		} else
			i = tmp.indexOf('+');
		// An unquoted value ends at the first +, or failing that at the first comma: for CN=abc,
		// O=org the result is abc. With neither, the whole remainder is returned trimmed.
		if (i == -1)
			i = tmp.indexOf(',');
		if (i >= 0)
			tmp = tmp.substring(j, i);
		return tmp.trim();
	}

	public static String getProfession(X509Certificate certificate) {
		// The extension is looked up by its OID, and a certificate without it yields null.
		final byte[] professionBytes = certificate.getExtensionValue("1.2.250.1.71.1.2.7");
		if (professionBytes == null) {
			return null;
		}
		// Returns only the last byte of the encoded extension value as a signed decimal: a final
		// byte 0x0A gives "10", and bytes above 0x7F come out negative.
		return String.valueOf(professionBytes[professionBytes.length-1]);
	}
}
