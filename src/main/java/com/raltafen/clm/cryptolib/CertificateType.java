package com.raltafen.clm.cryptolib;

/**
 * Enumeration of the Cps certificate types.
 *
 */
public enum CertificateType {
	
    /**
     * The cps authentication certificate.
     */
    AUTHENTICATION, 
    
    /**
     * The cps signature certificate.
     */
    SIGNATURE
}
