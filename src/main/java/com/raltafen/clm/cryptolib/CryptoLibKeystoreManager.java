package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.model.CheckResult;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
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
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A manager for cps card keystore.
 * Gives access to the private keys and certificates on the cards
 * 
 */
class CryptoLibKeystoreManager {

	public static final String SHA1_WITH_RSA = "SHA1withRSA";
	public static final String NONE_WITH_RSA = "NONEwithRSA";

	/**
	 * The provider name of the smartcard
	 */
	private static final String PROVIDER_NAME = "SunPKCS11-CPS";

	/**
	 * The signature certificate alias on the keystore
	 */
	private static final String SIGNATURE_ALIAS = "Certificat de Signature CPS";

	/**
	 * The authentication certificate alias on the keystore
	 */
	private static final String AUTHENTIFICATION_ALIAS = "Certificat d'Authentification CPS";
	private static final Logger LOGGER = Logger.getLogger(CryptoLibKeystoreManager.class.getCanonicalName());

	/**
	 * The Security provider
	 */
	private SunPKCS11 securityProvider;

	/**
	 * The loaded keystore
	 */
	private static KeyStore keystore = null;

	CryptoLibWrapper cryptoLibWrapper;


	/**
	 * The keystore field is static, so every manager shares one loaded keystore and one
	 * invalidation state.
	 */
	public CryptoLibKeystoreManager(CryptoLibWrapper cryptoLibWrapper) {
		this.cryptoLibWrapper = cryptoLibWrapper;
	}

	/**
	 * Charge le keystore de la carte CPS en demandant la pin
	 * 
	 * @throws CryptoLibException
	 */
	private void loadKeystore() throws CryptoLibException {

		LOGGER.debug("loading keystore");

		/* En mode sans affichage d'erreurs, sans pin la carte ne peut pas etre utilisee */
		if (cryptoLibWrapper.mode == CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS && cryptoLibWrapper.pin == null) {
			throw new UnsignedCardException("CRYPTO_LIB_UNSIGNED_001");
		}

		// The card must be read first, because the provider config needs the wrapper's slot.
		if (cryptoLibWrapper.cpsCard == null) {
			cryptoLibWrapper.readCard();
		}

		/* On charge le Provider de securite pour le chargement du key store */
		createAndAddProvider();

		try {
			/* On recupere une instance du keystore sur le provider */
			keystore = KeyStore.getInstance("PKCS11", securityProvider);

		} catch (KeyStoreException e) {
			throw new CryptoLibException("CPS_TLS_000", e, e.getMessage());
		}

		try {

			/* On charge le keystore, la pin est demandee via le callback */
			final CallbackHandler callbackHandler = new CallbackHandler() {
				@Override
				public void handle(Callback[] callbacks) throws IOException,
				UnsupportedCallbackException {
					try {
						// Only the first callback is handled, and it is assumed to be a
						// PasswordCallback. askPin runs before the PIN field is read.
						PasswordCallback passwordCallback = (PasswordCallback) callbacks[0];
						CryptoLibWrapper.getInstance().askPin();
						passwordCallback.setPassword(cryptoLibWrapper.pin);
					} catch (CryptoLibException e) {
						keystore = null;
						// load() only lets IOException out of the handler, so PIN failures are
						// wrapped here and surface below as CPS_TLS_000.
						throw new IOException(e);
					} catch(PKCS11Exception e) {
						keystore = null;
						throw new IOException(e); 
					}
				}
			};

			// The PIN is requested only when load() invokes the callback, not while this is being
			// set up.
			final KeyStore.CallbackHandlerProtection pp = new KeyStore.CallbackHandlerProtection(callbackHandler);
			final KeyStore.LoadStoreParameter lsp = new KeyStore.LoadStoreParameter() {
				@Override
				public KeyStore.ProtectionParameter getProtectionParameter() {
					return pp;
				}
			};
			keystore.load(lsp);

		} catch (NoSuchAlgorithmException e) {
			keystore = null;
			throw new CryptoLibException("CPS_TLS_000", e, e.getMessage());
		} catch (CertificateException e) {
			keystore = null;
			throw new CryptoLibException("CPS_TLS_000", e, e.getMessage());
		} catch (IOException e) {
			keystore = null;
			throw new CryptoLibException("CPS_TLS_000", e, e.getMessage());
		}
	}

	/**
	 * Methode qui charge le keystore si il etait invalide ou tente de le
	 * recharger si l'operation echoue.
	 * 
	 * @throws CryptoLibException
	 */
	private void assertValidKeyStore() throws CryptoLibException {
		if (keystore == null) {
			LOGGER.debug("keystore is null");
			// force reload keystore
			loadKeystore();
		} else {
			LOGGER.debug("keystore is not null. Check card.");
			//if the card is removed then the user is unlogged, so keystore is invalid
			if(CryptoLibWrapper.checkCard() != CheckResult.OK) {
				//valid keystore but unlog user
				loadKeystore();
			}
		}

		//check if keystore is valid
		try {
			// This is only a probe; the result is discarded. A reload triggered here is not probed
			// again.
			keystore.getKey(SIGNATURE_ALIAS, null);
		} catch (Exception e) {
			//The keystore is invalid, reload it
			loadKeystore();
		}
	}

	/**
	 * The keystore is cleared first, so a failure while rebuilding the provider cannot leave a
	 * keystore bound to the removed provider.
	 */
	private void createAndAddProvider() throws CryptoLibException {
		LOGGER.debug("createAndAddProvider");
		// Nulling keystore
		keystore = null;

		if (cryptoLibWrapper.idSlot == null) {
			cryptoLibWrapper.readCard();
		}

		/* On verifie qu'un provider n'existe pas deja avant de le creer */
		Security.removeProvider(PROVIDER_NAME);

		String config = generateConfig(true);
		LOGGER.info("Loading Sun PKCS11 security provider...");

		securityProvider = new SunPKCS11();
		try {
			// The first try uses the absolute library path. If that fails, it retries with the
			// bare file name so the native loader searches its own path.
			securityProvider = (SunPKCS11) securityProvider.configure(config);
		} catch (ProviderException pe) {
			try {
				config = generateConfig(false);
				securityProvider = (SunPKCS11) securityProvider.configure(config);
			} catch (ProviderException pex) {
				throw new CryptoLibException("CPS_TLS_000", pex, pex.getMessage());
			}
		}
		int result = Security.addProvider(securityProvider);
		LOGGER.debug("Provider added : " + result);
	}

	/**
	 * The leading "--" makes configure() read the string as inline configuration rather than as a
	 * file name.
	 */
	private String generateConfig(boolean absolutePath)
			throws CryptoLibException {
		StringBuilder cardConfig = new StringBuilder();
		cardConfig.append("--");
		cardConfig.append("name = CPS\n").append("library = ");

		if (absolutePath) {
			cardConfig.append(OSHandler.INSTANCE.getOS().getCryptoLib());
		} else {

			// This keeps the text after the last '/'. For example,
			// "c:/windows/system32/cps3_pkcs11_w64.dll" becomes "cps3_pkcs11_w64.dll"; with no
			// '/', it becomes -1+1 = 0 and keeps the whole string.
			String cryptoLib=OSHandler.INSTANCE.getOS().getCryptoLib().substring(
					OSHandler.INSTANCE.getOS().getCryptoLib().lastIndexOf('/')+1, 
					OSHandler.INSTANCE.getOS().getCryptoLib().length()); 
			cardConfig.append(cryptoLib);
		}

		// These combined hash-and-RSA mechanisms are not used from the token.
		cardConfig.append("\n").append("disabledMechanisms = {\n")
		.append("CKM_SHA1_RSA_PKCS\n").append("CKM_SHA224_RSA_PKCS \n")
		.append("CKM_SHA256_RSA_PKCS \n")
		.append("CKM_SHA384_RSA_PKCS \n").append("CKM_SHA512_RSA_PKCS \n")
		.append("}");

		cardConfig.append("\n").append("slot = " + cryptoLibWrapper.idSlot);
		cardConfig.append("\n").append("showInfo = true");
		LOGGER.info("CardConfig : " + cardConfig.toString());

		return cardConfig.toString();
	}

	/**
	 * Returns the signature private key of the CPS card
	 * 
	 * @return the signature private key
	 * @throws CryptoLibException
	 */
	PrivateKey getSignaturePrivateKey() throws CryptoLibException {
		try {
			LOGGER.debug("getSignaturePrivateKey()");
			assertValidKeyStore();
			return (PrivateKey) keystore.getKey(SIGNATURE_ALIAS, null);
		} catch (CryptoLibException e) {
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
	 * Gets the x509 signature certificate
	 * 
	 * @return the signature certificate
	 * @throws CryptoLibException
	 */
	X509Certificate getSignatureCertificate() throws CryptoLibException {
		try {
			assertValidKeyStore();
			return (X509Certificate) keystore.getCertificate(SIGNATURE_ALIAS);
		} catch (CryptoLibException e) {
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
	 * Returns the authentication private key of the CPS card
	 * 
	 * @return the authentication private key
	 * @throws CryptoLibException
	 */
	PrivateKey getAuthentificationPrivateKey() throws CryptoLibException {
		try {
			LOGGER.debug("getAuthentificationPrivateKey()");
			assertValidKeyStore();

			return (PrivateKey) keystore.getKey(AUTHENTIFICATION_ALIAS, null);
		} catch (CryptoLibException e) {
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
	 * Gets the x509 authentication certificate
	 * 
	 * @return the authentication certificate
	 * @throws CryptoLibException
	 */
	X509Certificate getAuthentificationCertificate() throws CryptoLibException {
		try {
			assertValidKeyStore();
			return (X509Certificate) keystore.getCertificate(AUTHENTIFICATION_ALIAS);
		} catch (CryptoLibException e) {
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
	 * Sign the given data with cert's private key
	 * 
	 * @param data
	 *            the data to sign
	 * @param signatureAlg
	 *            the signature algorithm
	 * @param certificateType
	 *            the certificate type (signature or authentication)
	 * @return the data signature
	 * @throws CryptoLibException
	 */
	byte[] sign(byte[] data, String signatureAlg,
			CertificateType certificateType) throws CryptoLibException {
		try {
			LOGGER.info("sign " + signatureAlg);
			assertValidKeyStore();
			return signImpl(data, signatureAlg, certificateType);
		} catch (CryptoLibException e) {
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
	 * Fetching the key runs assertValidKeyStore again, and on failure that call invalidates the
	 * keystore before the caller does.
	 */
	private byte[] signImpl(byte[] data, String signatureAlg,
			CertificateType certificateType) throws NoSuchAlgorithmException,
			CryptoLibException, InvalidKeyException, SignatureException {
		final Signature signature = Signature.getInstance(signatureAlg);
		PrivateKey privateKey = null;
		switch (certificateType) {

		case AUTHENTICATION:

			privateKey = getAuthentificationPrivateKey();
			break;
		case SIGNATURE:
			privateKey = getSignaturePrivateKey();
			break;
		default:
			break;

		}
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Sign given data with a given certificate
	 * 
	 * @param data
	 *            : the data to sign
	 * @param signatureAlg
	 *            : a given signature algorithm
	 * @param certificateType
	 *            : a Certificate type (SIGNATURE or AUTHENTICATION)
	 * @param secureRandom
	 *            : secure random to sign 
	 * 
	 * @return the data signature
	 * @throws CryptoLibException
	 */
	byte[] sign(byte[] data, String signatureAlg, CertificateType certificateType, SecureRandom secureRandom) throws CryptoLibException {
		try {
			LOGGER.info("sign with secureRandom and algorithm : " + signatureAlg);
			assertValidKeyStore();
			return signImpl(data, signatureAlg, certificateType, secureRandom);
		} catch (CryptoLibException e) {
			LOGGER.error("Unexcepted crypto error " + e.getMessage(), e);
			invalidateKeystore();
			throw e;
		} catch(Exception ex){
			LOGGER.error("Unexcepted crypto error " + ex.getMessage(), ex);
			invalidateKeystore();
			throw new CryptoLibException(ex.getMessage(), ex);
		}
	}

	/**
	 * Same as the other signImpl, but the given SecureRandom is passed to initSign.
	 */
	private byte[] signImpl(byte[] data, String signatureAlg,
			CertificateType certificateType, SecureRandom secureRandom) throws NoSuchAlgorithmException,
			CryptoLibException, InvalidKeyException, SignatureException {
		final Signature signature = Signature.getInstance(signatureAlg);
		PrivateKey privateKey = null;
		LOGGER.debug("Sign with SecureRandom");
		switch (certificateType) {

		case AUTHENTICATION:
			LOGGER.debug("Authentication key");
			privateKey = getAuthentificationPrivateKey();
			break;
		case SIGNATURE:
			LOGGER.debug("Signature key");
			privateKey = getSignaturePrivateKey();
			break;
		default:
			break;
		}
		signature.initSign(privateKey, secureRandom);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Recovers the CPS authentication certificate chain
	 * 
	 * @return the authentication certificate chain
	 * @throws CryptoLibException
	 */
	X509Certificate[] getAuthenticationCertificationChain()
			throws CryptoLibException {
		try {
			assertValidKeyStore();
			return getAuthenticationCertificationChainImpl();
		} catch (CryptoLibException e) {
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
	 * The array keeps the keystore's chain order. If the alias has no chain, the null that comes
	 * back fails here and the caller wraps it.
	 */
	private X509Certificate[] getAuthenticationCertificationChainImpl() throws KeyStoreException {

		final X509Certificate[] chain = new X509Certificate[keystore.getCertificateChain(AUTHENTIFICATION_ALIAS).length];
		int i = 0;
		for (Certificate certificate : keystore.getCertificateChain(AUTHENTIFICATION_ALIAS)) {
			chain[i] = (X509Certificate) certificate;
			i++;
		}
		return chain;
	}

	void invalidateKeystore(){
		CryptoLibKeystoreManager.keystore = null;
	}
}
