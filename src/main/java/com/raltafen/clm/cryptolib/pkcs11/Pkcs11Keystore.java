/*
 * Opens a PKCS#11 keystore through the provider from ProviderManager, unlocking it with a PIN
 * given through a callback, and then serves the signature and authentication private keys, their
 * certificates and the authentication chain, each under a fixed alias. The keystore field is the
 * shared state. loadKeystore sets it, and it goes back to null after a failed load or a failed
 * validation or getter, so callers must load again before further use. Each public getter first
 * calls assertValidKeyStore, which probes the token, and then reads by alias.
 */
package com.raltafen.clm.cryptolib.pkcs11;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.UnsignedCardException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.PasswordCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle a PKCS11 keystore access
 *
 */
public class Pkcs11Keystore {

    private static final Logger LOGGER = LogManager.getLogger(Pkcs11Keystore.class.getName());

    /**
     * Error code used both for a missing PIN and for a keystore that is absent or no longer
     * answers.
     */
    public static final String CRYPTO_LIB_UNSIGNED_001 = "CRYPTO_LIB_UNSIGNED_001";
    public static final String UNEXCEPTED_CRYPTO_ERROR = "Unexcepted crypto error";
    private static final String SIGNATURE_ALIAS = "Certificat de Signature CPS";
    private static final String AUTHENTIFICATION_ALIAS = "Certificat d'Authentification CPS";

    /**
     * Null means not loaded yet or invalidated; assertValidKeyStore turns this into an
     * UnsignedCardException.
     */
    private KeyStore keystore = null;

    /**
     * Loading happens at once, so construction either yields a loaded store or throws.
     */
    public Pkcs11Keystore(char[] pin) throws CryptoLibException {
        this.loadKeystore(pin);
    }

    public void invalidateKeystore() {
        LOGGER.debug("invalidateKeystore");
        keystore = null;
    }

    public void loadKeystore(char[] pin) throws CryptoLibException {
        LOGGER.debug("loadKeystore");
        // A null PIN is reported as an unsigned card, not as a technical error, before the
        // provider is touched.
        if (null == pin) {
            throw new UnsignedCardException(CRYPTO_LIB_UNSIGNED_001);
        }
        try {
            keystore = KeyStore.getInstance("PKCS11", ProviderManager.getCpsProvider());
        } catch (KeyStoreException e) {
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
        try {
            // The handler answers only the first callback and casts it to PasswordCallback, so the
            // provider must request the PIN this way.
            KeyStore.ProtectionParameter protectionParameter = new KeyStore.CallbackHandlerProtection(
                    calls -> ((PasswordCallback) calls[0]).setPassword(pin));
            // LoadStoreParameter has a single abstract method, getProtectionParameter, so a lambda
            // can supply the handler.
            KeyStore.LoadStoreParameter loadStoreParameter = () -> protectionParameter;
            keystore.load(loadStoreParameter);
            LOGGER.debug("Keystore loaded");
        } catch (NoSuchAlgorithmException | IOException | CertificateException e) {
            LOGGER.error("Keystore not loaded");
            // Clearing the field keeps a store whose load failed from being used by later calls.
            keystore = null;
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    /**
     * Check that the pkcs keystore methods can be invoked
     *
     * @throws CryptoLibException is thrown if keystore is invalid
     */
    public void assertValidKeyStore() throws CryptoLibException {
        if (keystore == null) {
            LOGGER.debug("keystore is null");
            throw new UnsignedCardException(CRYPTO_LIB_UNSIGNED_001);
        }
        try {
            LOGGER.debug("get signature alias");
            // The key itself is discarded; the call only checks that the token still answers. A
            // null password is passed because the PIN was supplied at load time.
            keystore.getKey(SIGNATURE_ALIAS, null);
        } catch (Exception e) {
            // Any exception, runtime ones included, marks the store unusable until loadKeystore is
            // called again.
            keystore = null;
            throw new UnsignedCardException(CRYPTO_LIB_UNSIGNED_001);
        }
    }

    public PrivateKey getSignaturePrivateKey() throws CryptoLibException {
        try {
            LOGGER.debug("getSignaturePrivateKey()");
            assertValidKeyStore();
            LOGGER.debug("Keystore is valid, get signature alias");
            // KeyStore.getKey returns null when the alias is absent, so a missing entry yields
            // null rather than an exception.
            return (PrivateKey) keystore.getKey(SIGNATURE_ALIAS, null);
        } catch (CryptoLibException e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw e;
        } catch (Exception e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    public X509Certificate getSignatureCertificate() throws CryptoLibException {
        try {
            assertValidKeyStore();
            return (X509Certificate) keystore.getCertificate(SIGNATURE_ALIAS);
        } catch (CryptoLibException e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw e;
        } catch (Exception e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    public PrivateKey getAuthenticationPrivateKey() throws CryptoLibException {
        try {
            LOGGER.debug("getAuthenticationPrivateKey()");
            assertValidKeyStore();
            return (PrivateKey) keystore.getKey(AUTHENTIFICATION_ALIAS, null);
        } catch (CryptoLibException e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw e;
        } catch (Exception e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    public X509Certificate getAuthenticationCertificate() throws CryptoLibException {
        try {
            assertValidKeyStore();
            return (X509Certificate) keystore.getCertificate(AUTHENTIFICATION_ALIAS);
        } catch (CryptoLibException e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw e;
        } catch (Exception e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    public X509Certificate[] getAuthenticationCertificationChain() throws CryptoLibException {
        try {
            assertValidKeyStore();
            return this.getAuthenticationCertificationChainImpl();
        } catch (CryptoLibException e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            throw e;
        } catch (Exception e) {
            LOGGER.error(UNEXCEPTED_CRYPTO_ERROR, e);
            invalidateKeystore();
            // Unlike the other getters, the wrapped exception carries the cause's message in place
            // of the CRYPTO_LIB_TECHNICAL code.
            throw new CryptoLibException(e.getMessage(), e);
        }
    }

    private X509Certificate[] getAuthenticationCertificationChainImpl() throws KeyStoreException {
        // The chain is read twice, once to size the array and once to copy it. Each entry is cast
        // to X509Certificate, and a failed cast reaches the caller's generic catch.
        X509Certificate[] elements = new X509Certificate[keystore.getCertificateChain(AUTHENTIFICATION_ALIAS).length];
        int i = 0;
        for (Certificate certificate : keystore.getCertificateChain(AUTHENTIFICATION_ALIAS)) {
            elements[i] = (X509Certificate) certificate;
            i++;
        }
        return elements;
    }

}
