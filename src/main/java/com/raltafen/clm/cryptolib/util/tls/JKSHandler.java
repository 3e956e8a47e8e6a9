/*
 * Loads JKS keystores from a classpath resource, or failing that from a filesystem path, and
 * extracts single attributes from distinguished-name strings. Every load failure, including a
 * missing file or a wrong pin, is rethrown as CryptoLibRuntimeException with code CPS_TLS_002.
 */
package com.raltafen.clm.cryptolib.util.tls;

import com.raltafen.clm.cryptolib.exceptions.CryptoLibRuntimeException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum JKSHandler {
	INSTANCE;

	private static final Logger LOGGER = LogManager.getLogger(JKSHandler.class);
	private static final String JKS = "JKS";

	public KeyStore loadKeyStore(final String jksPath, final String pinCode) {
		try {
			// When a classpath resource and a file share the same path, the classpath resource is
			// loaded.
			InputStream is = getClass().getClassLoader().getResourceAsStream(jksPath);
			if (is == null) {
				is = new FileInputStream(jksPath);
			} else {
				LOGGER.debug("Load JKS from + " + getClass().getClassLoader().getResource(jksPath));
			}
			return loadKeyStore(is, pinCode);
		} catch (final FileNotFoundException e) {
			throw new CryptoLibRuntimeException("CPS_TLS_002", e, e.getMessage());
		}
	}

	public KeyStore loadKeyStore(final InputStream stream, final String pinCode) {
		try {
			final KeyStore keystore = KeyStore.getInstance(JKS);
			keystore.load(stream, pinCode.toCharArray());
			return keystore;
		} catch (final Exception e) {
			throw new CryptoLibRuntimeException("CPS_TLS_002", e, e.getMessage());
		}
	}

	/**
	 * Uses the same scan as CPSKeyStoreInfoReader.readInfo. It returns null when the prefix is
	 * absent and strips the quotes from a quoted value. Otherwise it cuts at the first + or comma
	 * and trims.
	 */
	public String ParseInfo(final String dn, final String param) {
		int i, j;
		i = dn.indexOf(param);
		if (i == -1)
			return null;
		String tmp = dn.substring(i + param.length());
		i = -1;
		j = 0;
		if (tmp.charAt(0) == '"') {
			j = 1;
			i = tmp.indexOf('"', 1);
			if (i == -1) {
				j = 0;
				i = tmp.indexOf('+');
			}
		} else {
			i = tmp.indexOf('+');
		}

		if (i == -1) {
			i = tmp.indexOf(',');
		}

		if (i >= 0) {
			tmp = tmp.substring(j, i);
		}

		return tmp.trim();
	}
}
