/**
 * Stand-in for the IAIK PKCS#11 wrapper API and for TLVDer, not those libraries. The PKCS#11 calls go
 * to the JDK's own wrapper, which needs --add-exports
 * jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=pkcs.wrapper (ALL-UNNAMED on the class path).
 */
module pkcs.wrapper {
	requires jdk.crypto.cryptoki;
	requires com.sun.jna;
	exports iaik.pkcs.pkcs11;
	exports iaik.pkcs.pkcs11.objects;
	exports iaik.pkcs.pkcs11.wrapper;
	exports net.ss3t.javacard;
}
