/*
 * Tests JKSHandler loading a keystore from the class path, from a file path or from a stream. It
 * also tests CPSTLSManager building trust from the javax.net.ssl trust store settings given to
 * init, and HTTPProxyInitializer putting proxy settings into system properties and a default
 * Authenticator. CPSTLSManager and HTTPProxyInitializer change JVM-wide state. So init has to come
 * before initSSLContext, and the proxy test ends by clearing what it set.
 */
package com.raltafen.clm.cryptolib.util.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.exceptions.CryptoLibRuntimeException;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/** Keystore loading, TLS trust and proxy settings; keystore.jks is described in CPSKeyStoreInfoReaderTest. */
class TlsTest {

	@Test
	void loadsJksFromClasspathFileOrStream() throws Exception {
		KeyStore fromClasspath = JKSHandler.INSTANCE.loadKeyStore("keystore.jks", "changeit");
		assertTrue(fromClasspath.containsAlias("signature_123"));
		// The same file reached by a path from the working directory gives the same certificate as
		// the class path resource.
		KeyStore fromFile = JKSHandler.INSTANCE.loadKeyStore("src/test/resources/keystore.jks", "changeit");
		assertEquals(fromClasspath.getCertificate("signature_123"), fromFile.getCertificate("signature_123"));
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("keystore.jks")) {
			// The stream holds a single entry, the signature_123 key pair.
			assertEquals(1, JKSHandler.INSTANCE.loadKeyStore(in, "changeit").size());
		}
		// ParseInfo handles a quoted value the same way as CPSKeyStoreInfoReader.readInfo.
		assertEquals("A, B", JKSHandler.INSTANCE.ParseInfo("CN=\"A, B\", O=C", "CN="));
	}

	@Test
	void wrongPasswordOrMissingFileGiveCpsTls002() {
		// A bad password and a missing file both end in the unchecked CryptoLibRuntimeException,
		// with the code in brackets at the start of its message.
		assertTrue(assertThrows(CryptoLibRuntimeException.class,
				() -> JKSHandler.INSTANCE.loadKeyStore("keystore.jks", "wrong")).getMessage().startsWith("[CPS_TLS_002]"));
		assertTrue(assertThrows(CryptoLibRuntimeException.class,
				() -> JKSHandler.INSTANCE.loadKeyStore("no/such.jks", "changeit")).getMessage().startsWith("[CPS_TLS_002]"));
	}

	@Test
	void sslContextTrustsTheNamedTrustStore() throws Exception {
		CPSTLSManager.INSTANCE.init(Map.of("javax.net.ssl.trustStore", "keystore.jks",
				"javax.net.ssl.trustStorePassword", "changeit"));
		SSLContext context = SSLContext.getInstance("TLS");
		CPSTLSManager.INSTANCE.initSSLContext(context, null);
		X509Certificate trusted = (X509Certificate) JKSHandler.INSTANCE.loadKeyStore("keystore.jks", "changeit")
				.getCertificate("signature_123");
		// The first trust manager accepts as issuers exactly the certificates of the named trust
		// store, here the one self-signed certificate.
		X509TrustManager trustManager = (X509TrustManager) CPSTLSManager.INSTANCE.getTrustManager()[0];
		assertArrayEquals(new X509Certificate[] { trusted }, trustManager.getAcceptedIssuers());
		// SSLContext.getSocketFactory throws IllegalStateException on a context that was never
		// initialized, so this call shows that initSSLContext initialized it.
		context.getSocketFactory();

		// init accepts a trust store path that does not exist without throwing; the failure only
		// comes when initSSLContext loads it.
		CPSTLSManager.INSTANCE.init(Map.of("javax.net.ssl.trustStore", "no/such.jks",
				"javax.net.ssl.trustStorePassword", "changeit"));
		assertThrows(CryptoLibRuntimeException.class,
				() -> CPSTLSManager.INSTANCE.initSSLContext(SSLContext.getInstance("TLS"), null));
	}

	@Test
	void proxySettingsAreSetThenCleared() throws Exception {
		// The http.proxyHost and http.proxyPort given are also copied to the https.* properties.
		HTTPProxyInitializer.init(Map.of("http.proxyHost", "proxy.local", "http.proxyPort", "3128",
				"http.nonProxyHosts", "localhost", "http.proxyUser", "jean", "http.proxyPassword", "secret"));
		assertEquals("proxy.local", System.getProperty("https.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));
		assertEquals("localhost", System.getProperty("http.nonProxyHosts"));
		// requestPasswordAuthentication asks the default Authenticator, which init set, so a PROXY
		// request gets the configured user and password.
		PasswordAuthentication authentication = Authenticator.requestPasswordAuthentication("proxy.local", null, 3128,
				"http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
		assertEquals("jean", authentication.getUserName());
		assertArrayEquals("secret".toCharArray(), authentication.getPassword());
		// a server asking for credentials does not get the proxy's
		assertNull(Authenticator.requestPasswordAuthentication("www.example.org", null, 443, "https", "site", "basic",
				new URL("https://www.example.org/"), Authenticator.RequestorType.SERVER));

		// An empty proxy host removes the host properties for both http and https, and also
		// http.nonProxyHosts.
		HTTPProxyInitializer.init(Map.of("http.proxyHost", ""));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("https.proxyHost"));
		assertNull(System.getProperty("http.nonProxyHosts"));
	}
}
