/**
 * Declares the library module, its PKCS#11, JNA, smart card and logging dependencies, and the
 * packages it exports to clients.
 */
module clm.cryptolib {
	requires jakarta.xml.bind;
	requires org.apache.logging.log4j;
	requires java.desktop;
	requires java.logging;
	requires pkcs.wrapper;
	requires org.apache.commons.lang3;
	requires org.apache.commons.collections4;
	requires java.smartcardio;
	requires static lombok;
	requires com.sun.jna;
	exports com.raltafen.clm.cryptolib;
	exports com.raltafen.clm.cryptolib.model;
	exports com.raltafen.clm.cryptolib.exceptions;
	exports com.raltafen.clm.cryptolib.util.tls;
	exports com.raltafen.clm.cryptolib.util;
	exports com.raltafen.clm.cryptolib.pkcs11;
	// Opened only to JAXB so that it can reflectively bind the model classes.
	opens com.raltafen.clm.cryptolib.model to jakarta.xml.bind;
}
