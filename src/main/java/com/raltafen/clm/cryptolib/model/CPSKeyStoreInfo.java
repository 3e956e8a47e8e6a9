/*
 * A plain mutable holder for a card's signature certificate, its parsed validity and name fields,
 * a profession string, the authentication chain and the signature private key. Each field starts
 * as null, and each setter stores the reference it is given. CertificateInfo owns one Subject and
 * one Issuer and has no setters for them. Callers fill them by calling the setters on the objects
 * returned by getSubject() and getIssuer().
 */
package com.raltafen.clm.cryptolib.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * What CPSKeyStoreInfoReader reads from a card or a software keystore.
 */
public class CPSKeyStoreInfo {

	private X509Certificate signatureCertificate;
	/**
	 * Profession as text. CardSigningTest expects "10" for card A and "21" for card B, which are
	 * the same values as their numeric profession codes.
	 */
	private String profession;
	private CertificateInfo signatureCertificateInfo;
	/**
	 * The authentication certificate comes first. CardSigningTest checks that element 0 is issued
	 * by element 1 in the two-certificate chain.
	 */
	private X509Certificate[] authenticationCertificationChain;
	private PrivateKey signaturePrivateKey;

	public X509Certificate getSignatureCertificate() {
		return signatureCertificate;
	}
	public void setSignatureCertificate(X509Certificate signatureCertificate) {
		this.signatureCertificate = signatureCertificate;
	}
	public String getProfession() {
		return profession;
	}
	public void setProfession(String profession) {
		this.profession = profession;
	}
	public CertificateInfo getSignatureCertificateInfo() {
		return signatureCertificateInfo;
	}
	public void setSignatureCertificateInfo(CertificateInfo signatureCertificateInfo) {
		this.signatureCertificateInfo = signatureCertificateInfo;
	}
	public X509Certificate[] getAuthenticationCertificationChain() {
		return authenticationCertificationChain;
	}
	public void setAuthenticationCertificationChain(X509Certificate[] authenticationCertificationChain) {
		this.authenticationCertificationChain = authenticationCertificationChain;
	}
	public PrivateKey getSignaturePrivateKey() {
		return signaturePrivateKey;
	}
	public void setSignaturePrivateKey(PrivateKey signaturePrivateKey) {
		this.signaturePrivateKey = signaturePrivateKey;
	}

	/**
	 * Validity dates and name fields of a certificate; subject and issuer are never null.
	 */
	public static class CertificateInfo {
		/**
		 * Validity bounds as java.util.Date. Both stay null until a setter is called.
		 */
		private Date notBeforeDate;
		private Date notAfterDate;
		/**
		 * Final and created together with the CertificateInfo. Readers write into the returned
		 * Subject and Issuer instead of replacing them.
		 */
		private final Subject subject = new Subject();
		private final Issuer issuer = new Issuer();

		public Date getNotBeforeDate() {
			return notBeforeDate;
		}
		public void setNotBeforeDate(Date notBeforeDate) {
			this.notBeforeDate = notBeforeDate;
		}
		public Date getNotAfterDate() {
			return notAfterDate;
		}
		public void setNotAfterDate(Date notAfterDate) {
			this.notAfterDate = notAfterDate;
		}
		public Subject getSubject() {
			return subject;
		}
		public Issuer getIssuer() {
			return issuer;
		}
	}

	/**
	 * Name fields of the certificate subject, each null until set. In the signing tests, CN holds
	 * the holder's idnat.
	 */
	public static class Subject {
		private String cn;
		private String givenName;
		private String ou;
		private String l;
		private String surName;

		public String getCN() {
			return cn;
		}
		public void setCN(String cn) {
			this.cn = cn;
		}
		public String getGivenName() {
			return givenName;
		}
		public void setGivenName(String givenName) {
			this.givenName = givenName;
		}
		public String getOU() {
			return ou;
		}
		public void setOU(String ou) {
			this.ou = ou;
		}
		public String getL() {
			return l;
		}
		public void setL(String l) {
			this.l = l;
		}
		public String getSurName() {
			return surName;
		}
		public void setSurName(String surName) {
			this.surName = surName;
		}
	}

	/**
	 * Name fields of the certificate issuer. Like Subject, each is null until set; the test cards
	 * give OU "Cartes de test".
	 */
	public static class Issuer {
		private String c;
		private String o;
		private String ou;

		public String getC() {
			return c;
		}
		public void setC(String c) {
			this.c = c;
		}
		public String getO() {
			return o;
		}
		public void setO(String o) {
			this.o = o;
		}
		public String getOU() {
			return ou;
		}
		public void setOU(String ou) {
			this.ou = ou;
		}
	}
}
