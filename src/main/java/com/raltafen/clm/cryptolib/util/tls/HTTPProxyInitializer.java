/*
 * Copies proxy settings from a parameter map into JVM-wide system properties, which the JDK's URL
 * connections read. Host and port go onto both the http and https keys, and the non-proxy list
 * goes only onto the http key. A missing or empty value clears the property instead of leaving an
 * earlier one in place. A proxy username also installs a default Authenticator.
 */
package com.raltafen.clm.cryptolib.util.tls;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;

public final class HTTPProxyInitializer {

	public static final String HTTP_PROXY_HOST = "http.proxyHost";
	public static final String HTTP_PROXY_PORT = "http.proxyPort";
	public static final String HTTPS_PROXY_HOST = "https.proxyHost";
	public static final String HTTPS_PROXY_PORT = "https.proxyPort";
	public static final String HTTP_PROXY_EXCEPTION = "http.nonProxyHosts";
	public static final String HTTP_PROXY_USER = "http.proxyUser";
	public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

	public static void init(final Map<String, String> parameters) {
		toggleProperty(parameters, HTTP_PROXY_HOST, HTTPS_PROXY_HOST);
		toggleProperty(parameters, HTTP_PROXY_PORT, HTTPS_PROXY_PORT);
		toggleProperty(parameters, HTTP_PROXY_EXCEPTION, null);
		final String proxyUsername = parameters.get(HTTP_PROXY_USER);
		final String proxyPassword = parameters.get(HTTP_PROXY_PASSWORD);
		// User and password are only ever set here, never cleared, so values from an earlier call
		// remain if the new map omits them.
		if (proxyUsername != null && !"".equals(proxyUsername)) {
			System.setProperty(HTTP_PROXY_USER, proxyUsername);
			if (proxyPassword != null && !"".equals(proxyPassword)) {
				System.setProperty(HTTP_PROXY_PASSWORD, proxyPassword);
			}
			// The authenticator is JVM-wide and replaces any earlier default. It is installed only
			// when a username is given, with an empty password if none is set, and answers only
			// the proxy's requests, never a server's.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(proxyUsername, proxyPassword == null ? new char[0] : proxyPassword.toCharArray());
				}
			});
		}
	}

	/**
	 * A null httpsProperty limits the change to the http key. For example, host "proxy" with an
	 * empty port sets http.proxyHost and https.proxyHost to proxy and clears both port properties.
	 */
	private static void toggleProperty(final Map<String, String> parameters, final String httpProperty, final String httpsProperty) {
		final String propertyValue = parameters.get(httpProperty);
		if (propertyValue != null && !"".equals(propertyValue)) {
			System.setProperty(httpProperty, propertyValue);
			if(httpsProperty != null) {
				System.setProperty(httpsProperty, propertyValue);
			}
		} else {
			System.clearProperty(httpProperty);
			if(httpsProperty != null) {
				System.clearProperty(httpsProperty);
			}
		}
	}
}
