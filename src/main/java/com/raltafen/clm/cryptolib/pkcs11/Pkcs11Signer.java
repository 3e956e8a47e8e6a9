package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CertificateType;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.OSHandler;
import com.raltafen.clm.cryptolib.UnsignedCardException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signs with the keys of a CPS card through the JDK SunPKCS11 provider, configured for one slot
 * id. After any failure the keystore is set to null, and it must be loaded again with the PIN
 * before the next use.
 */
public class Pkcs11Signer {

	private static final Logger LOGGER = LogManager.getLogger(Pkcs11Signer.class.getName());

	// Errors messages
	public static final String CRYPTO_LIB_UNSIGNED_001 = "CRYPTO_LIB_UNSIGNED_001";

	// Algo
	public static final String SHA1_WITH_RSA = "SHA1withRSA";
	/** SunPKCS11-CPS signature algorithm designation. */
	public static final String SHA256_WITH_RSA = "SHA256withRSA";
	/** SunPKCS11-CPS signature algorithm designation. */
	public static final String NONE_WITH_RSA = "NONEwithRSA";

	private static final String PROVIDER_NAME = "SunPKCS11-CPS";// for smartcard provider
	private static final String SIGNATURE_ALIAS = "Certificat de Signature CPS";
	private static final String AUTHENTIFICATION_ALIAS = "Certificat d'Authentification CPS";

	/**
	 * Written as is into the "slot =" line of the provider configuration.
	 */
	private long slotId = -1;
	private Provider securityProvider;
	private KeyStore keystore = null;
	private Pkcs11CardReader.Mode mode;

	public Pkcs11Signer(long slotId, Pkcs11CardReader.Mode mode) {
		this.slotId = slotId;
		this.mode = mode;
	}
	/**
	 * Forces the keystore to be loaded again before next use
	 */
	public void invalidateKeystore() {
		this.keystore = null;
		LOGGER.debug("invalidateKeystore");
	}

	/**
	 * Load KeyStore
	 *
	 * @throws com.raltafen.clm.cryptolib.CryptoLibException
	 */
	public void loadKeystore(final char[] pin) throws CryptoLibException {
		LOGGER.debug("loadKeystore");
		// A null PIN is refused only in DISPLAY_ALL_ERRORS mode. In other modes loading goes on
		// with a null password.
		if (null == pin && this.mode == Pkcs11CardReader.Mode.DISPLAY_ALL_ERRORS)
			throw new UnsignedCardException(CRYPTO_LIB_UNSIGNED_001);

		// A new provider is configured and registered on every load, replacing any earlier one of
		// the same name.
		createAndAddProvider();

		try {
			keystore = KeyStore.getInstance("PKCS11", securityProvider);
		} catch (KeyStoreException e) {
			throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
		}

		try {
			// The provider asks for the PIN through this handler. Only the first callback is
			// answered, and it must be a PasswordCallback. The PIN array is handed over as is.
			KeyStore.CallbackHandlerProtection pp = new KeyStore.CallbackHandlerProtection(new CallbackHandler() {
				@Override
				public void handle(Callback[] callbacks) throws IOException {
					PasswordCallback passwordCallback = (PasswordCallback) callbacks[0];
					passwordCallback.setPassword(pin);
				}
			});
			// LoadStoreParameter has the single method getProtectionParameter, so a lambda is
			// enough.
			KeyStore.LoadStoreParameter lsp = () -> {
				return pp;
			};
			keystore.load(lsp);
			LOGGER.debug("Keystore loaded");
		} catch (NoSuchAlgorithmException | IOException | CertificateException e) {
			LOGGER.error("Keystore not loaded");
			// Dropped so later calls fail in assertValidKeyStore instead of using a store that did
			// not load.
			keystore = null;
			throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
		}
	}

	/**
	 * Replaces any registered CPS provider with the current one
	 */
	private void registerProvider() {
		// Removing by name does nothing when no such provider is registered. addProvider returns
		// the position given, or -1 if a provider of that name is still installed.
		Security.removeProvider(PROVIDER_NAME);
		int result = Security.addProvider(securityProvider);
		LOGGER.debug("Provider added : {}", result);
	}

	/**
	 * Create and add provider
	 *
	 * @throws com.raltafen.clm.cryptolib.CryptoLibException
	 */
	private void createAndAddProvider() throws CryptoLibException {
		LOGGER.debug("createAndAddProvider");

		// The library is tried first by full path. If the provider rejects that configuration, it
		// is tried again with the bare file name.
		String config = generateConfig(true);
		LOGGER.info("Loading Sun PKCS11 security provider...");
		securityProvider = Security.getProvider("SunPKCS11");
		try {
			// For SunPKCS11, configure returns a new configured provider. The template obtained
			// from Security stays unchanged.
			securityProvider = securityProvider.configure(config);
		} catch (ProviderException pe) {
			try {
				config = generateConfig(false);
				securityProvider = securityProvider.configure(config);
			} catch (ProviderException pex) {
				throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", pex, pex.getMessage());
			}
		}

		registerProvider();
	}

	/**
	 * Generate Configuration as String
	 *
	 * @param absolutePath true is using crypto lib full path. False is using only crypto lib name
	 * @return the provider configuration
	 */
	private String generateConfig(boolean absolutePath) {
		StringBuilder cardConfig = new StringBuilder();
		// SunPKCS11 reads a configuration argument that starts with "--" as inline text rather
		// than as a file name.
		cardConfig.append("--");
		cardConfig.append("name = CPS\n").append("library = ");
		if (absolutePath) {
			cardConfig.append(OSHandler.getOS().getCryptoLib());
		} else {
			// For example "/opt/lib/libx.so" becomes "libx.so". A path with no '/' is kept whole
			// because lastIndexOf returns -1.
			String cryptoLib = OSHandler.getOS().getCryptoLib()
				.substring(OSHandler.getOS().getCryptoLib().lastIndexOf('/') + 1);
			cardConfig.append(cryptoLib);
		}
		// With these combined hash-and-sign mechanisms disabled, the provider cannot use them for
		// SHAxxxwithRSA. It must hash in software and sign with a plain RSA mechanism.
		cardConfig.append("\n").append("disabledMechanisms = {\n").append("CKM_SHA1_RSA_PKCS\n")
			.append("CKM_SHA224_RSA_PKCS \n").append("CKM_SHA256_RSA_PKCS \n").append("CKM_SHA384_RSA_PKCS \n")
			.append("CKM_SHA512_RSA_PKCS \n").append("}");// $NON-NLS-1$
		// Binds the provider to the slot id given to the constructor.
		cardConfig.append("\n").append("slot = ").append(slotId);
		cardConfig.append("\n").append("showInfo = true");
		LOGGER.info("CardConfig :{} " + cardConfig.toString());
		return cardConfig.toString();
	}

	/**
	 * Assert Valid keystore
	 *
	 * <p>Check if the keyStore is valid
	 *
	 * @throws com.raltafen.clm.cryptolib.CryptoLibException
	 */
	public void assertValidKeyStore() throws CryptoLibException {
		if (keystore == null) {
			LOGGER.debug("keystore is null");
			throw new UnsignedCardException(CRYPTO_LIB_UNSIGNED_001);
		}
		// signImpl asks for a Signature without naming a provider. This instance must therefore be
		// the registered one, even if another signer replaced it after this keystore was loaded.
		registerProvider();
		try {
			/*
			 * KeyStore#size() does not request PIN and for do needed to get the key here to
			 * verify if the correct PIN is provided
			 */
			keystore.getKey(SIGNATURE_ALIAS, null);
		} catch (Exception e) {
			// Any failure here, a wrong PIN included, discards the keystore, so loadKeystore must
			// run again.
			keystore = null;
			throw new UnsignedCardException(CRYPTO_LIB_UNSIGNED_001);
		}
	}

	/**
	 * Get Signature Private Key
	 *
	 * @return the signature Private Key
	 * @throws com.raltafen.clm.cryptolib.CryptoLibException
	 */
	PrivateKey getSignaturePrivateKey() throws CryptoLibException {
		try {
			LOGGER.debug("getSignaturePrivateKey()");
			assertValidKeyStore();
			// The key is read again after assertValidKeyStore. The null password relies on the PIN
			// given when the keystore was loaded.
			return (PrivateKey) keystore.getKey(SIGNATURE_ALIAS, null);
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			// Every failure discards the keystore, as in the other accessors, so a card swap or
			// PIN error forces a reload.
			invalidateKeystore();
			throw e;
		} catch (Exception e) {
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Get Signature certificate
	 *
	 * @return the certificate
	 * @throws CryptoLibException
	 */
	X509Certificate getSignatureCertificate() throws CryptoLibException {
		try {
			assertValidKeyStore();
			// KeyStore.getCertificate returns null when the alias is absent.
			return (X509Certificate) keystore.getCertificate(SIGNATURE_ALIAS);
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw e;
		} catch (Exception e) {
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Get Authentification Private Key
	 *
	 * @return the authentification Private Key
	 * @throws com.raltafen.clm.cryptolib.CryptoLibException
	 */
	PrivateKey getAuthentificationPrivateKey() throws CryptoLibException {
		try {
			LOGGER.debug("getAuthentificationPrivateKey()");
			assertValidKeyStore();
			return (PrivateKey) keystore.getKey(AUTHENTIFICATION_ALIAS, null);
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw e;
		} catch (Exception e) {
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Get Authentification certificate
	 *
	 * @return the certificate
	 * @throws CryptoLibException
	 */
	X509Certificate getAuthentificationCertificate() throws CryptoLibException {
		try {
			assertValidKeyStore();
			return (X509Certificate) keystore.getCertificate(AUTHENTIFICATION_ALIAS);
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw e;
		} catch (Exception e) {
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Sign
	 *
	 * @param data the data to sign
	 * @param signatureAlg the signature algorithm
	 * @param certificateType the key to sign with (authentication or signature)
	 * @return the signature
	 * @throws CryptoLibException
	 */
	byte[] sign(final byte[] data, final String signatureAlg, CertificateType certificateType)
		throws CryptoLibException {
		try {
			LOGGER.info("sign " + signatureAlg);
			// signImpl fetches the key through a getter, which runs this check a second time.
			assertValidKeyStore();
			return signImpl(data, signatureAlg, certificateType);
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw e;
		} catch (Exception e) {
			// We have no idea of what is append
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Sign Implementation
	 *
	 * <p>apply sign in the keystore
	 *
	 * @param data the data to sign
	 * @param signatureAlg the signature algorithm
	 * @param certificateType the key to sign with
	 * @return the signature
	 * @throws CryptoLibException
	 */
	private byte[] signImpl(final byte[] data, final String signatureAlg, CertificateType certificateType)
		throws NoSuchAlgorithmException, CryptoLibException, InvalidKeyException, SignatureException {
		// No provider is named. The JDK picks one at initSign that accepts the key, and for a card
		// key that is the registered PKCS#11 provider.
		final var signature = Signature.getInstance(signatureAlg);
		PrivateKey privateKey = null;
		switch (certificateType) {
		case AUTHENTICATION:
			privateKey = this.getAuthentificationPrivateKey();
			break;
		case SIGNATURE:
			privateKey = this.getSignaturePrivateKey();
			break;
        default:
            break;
		}
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Sign using the given source of randomness
	 *
	 * @param data the data to sign
	 * @param signatureAlg the signature algorithm
	 * @param certificateType the key to sign with
	 * @param sr the source of randomness
	 * @return the signature
	 * @throws CryptoLibException
	 */
	byte[] sign(final byte[] data, final String signatureAlg, CertificateType certificateType, SecureRandom sr) throws CryptoLibException {
		try {
			LOGGER.info("sign with secureRandom and algorithm : " + signatureAlg);
			assertValidKeyStore();
			return signImpl(data, signatureAlg, certificateType, sr);
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw e;
		} catch (Exception e) {
			// We have no idea of what is append
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Sign Implementation using the given source of randomness
	 *
	 * @param data the data to sign
	 * @param signatureAlg the signature algorithm
	 * @param certificateType the key to sign with
	 * @param sr the source of randomness
	 * @return the signature
	 * @throws CryptoLibException
	 */
	private byte[] signImpl(final byte[] data, final String signatureAlg, CertificateType certificateType, SecureRandom sr)
		throws NoSuchAlgorithmException, CryptoLibException, InvalidKeyException, SignatureException {
		final var signature = Signature.getInstance(signatureAlg);
		PrivateKey privateKey = null;
		LOGGER.debug("Sign with SecureRandom");
		switch (certificateType) {
		case AUTHENTICATION:
			LOGGER.debug("Authentication key");
			privateKey = this.getAuthentificationPrivateKey();
			break;
		case SIGNATURE:
			LOGGER.debug("Signature key");
			privateKey = this.getSignaturePrivateKey();
			break;
        default:
			break;
        }
		// The SecureRandom is only offered to the provider. Whether it is used depends on the
		// provider and algorithm.
		signature.initSign(privateKey, sr);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Get Certificate chain
	 * 
	 * @return Certificat chain
	 * @throws CryptoLibException
	 */
	X509Certificate[] getAuthenticationCertificationChain() throws CryptoLibException {
		try {
			assertValidKeyStore();
			return getAuthenticationCertificationChainImpl();
		} catch (CryptoLibException e) {
			// Raise again when already a CryptoLib generated it
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			this.invalidateKeystore();
			throw e;
		} catch (Exception e) {
			// We have no idea of what is append
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			this.invalidateKeystore();
			throw new CryptoLibException(e.getMessage(), e);
		}
	}

	/**
	 * Get Certificate chain
	 * 
	 * @return Certificat chain
	 * @throws KeyStoreException
	 */
	private X509Certificate[] getAuthenticationCertificationChainImpl() throws KeyStoreException {
		// The chain is read twice from the keystore, once to size the array and once to copy it.
		// Each entry must be an X509Certificate.
		X509Certificate[] chain = new X509Certificate[keystore.getCertificateChain(AUTHENTIFICATION_ALIAS).length];
		int i = 0;
		for (Certificate certificate : keystore.getCertificateChain(AUTHENTIFICATION_ALIAS)) {
			chain[i] = (X509Certificate) certificate;
			i++;
		}
		return chain;
	}
}
