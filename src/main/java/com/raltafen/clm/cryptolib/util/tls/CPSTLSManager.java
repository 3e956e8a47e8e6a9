/*
 * Singleton that initializes SSLContext instances with a caller's key manager and with trust
 * managers built from a JKS trust store. init must run first to record the trust store location
 * and password from the parameter map. Each initSSLContext call then reloads the trust store,
 * stores the managers in the instance fields and passes them to SSLContext.init. Any failure is
 * rethrown as CryptoLibRuntimeException.
 */
package com.raltafen.clm.cryptolib.util.tls;

import com.raltafen.clm.cryptolib.exceptions.CryptoLibRuntimeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum CPSTLSManager {
	INSTANCE;

	public static final String JKS = "JKS";
	public static final String X_509 = "X.509";
	private static final Logger LOGGER = LogManager.getLogger(CPSTLSManager.class);

	/**
	 * Created once on first use and then shared, but reinitialized with a freshly loaded trust
	 * store on every call.
	 */
	private static TrustManagerFactory factory;
	private String trustStorePath;
	private String trustStorePassword;
	private KeyManager[] keyManagers = null;
	private TrustManager[] trustManager = null;

	public void init(final Map<String, String> parameters) {
		this.trustStorePath = parameters.get("javax.net.ssl.trustStore");
		this.trustStorePassword = parameters.get("javax.net.ssl.trustStorePassword");
	}

	public synchronized void initSSLContext(final SSLContext sslContext, final KeyManager km) {
		try {
			// Each call replaces the stored managers with a single slot holding km; calls run one
			// at a time, so a context gets the managers of its own call.
			setManagers(new KeyManager[1]);
			getManagers()[0] = km;
			setTrustManager(getServerTrustManager());
			// A null SecureRandom makes the context use the default source of randomness.
			sslContext.init(getManagers(), getTrustManager(), null);
		} catch (final Exception e) {
			throw new CryptoLibRuntimeException("CRYPTO_LIB_TECHNICAL", e,
					e.getMessage());
		}
	}

	private TrustManager[] getServerTrustManager() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
		if (factory == null)
			factory = TrustManagerFactory.getInstance(X_509);
		final KeyStore trustStore = KeyStore.getInstance(JKS);
		// The path is tried on the classpath first and then as a filesystem path. A missing file
		// raises FileNotFoundException, which initSSLContext wraps.
		InputStream is = CPSTLSManager.class.getClassLoader().getResourceAsStream(trustStorePath);
		if (is == null) {
			is = new FileInputStream(trustStorePath);
		} else {
			LOGGER.debug("Server keystore : " + CPSTLSManager.class.getClassLoader().getResource(trustStorePath));
		}
		trustStore.load(is, trustStorePassword.toCharArray());
		factory.init(trustStore);
		return factory.getTrustManagers();
	}

	/**
	 * These accessors are unsynchronized and return the managers of the most recent initSSLContext
	 * call.
	 */
	public KeyManager[] getManagers() {
		return keyManagers;
	}

	public void setManagers(final KeyManager managers[]) {
		keyManagers = managers;
	}

	public TrustManager[] getTrustManager() {
		return trustManager;
	}

	public void setTrustManager(final TrustManager[] trustManager) {
		this.trustManager = trustManager;
	}
}
