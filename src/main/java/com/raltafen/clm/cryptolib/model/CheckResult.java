package com.raltafen.clm.cryptolib.model;

/**
 * Result for the check
 */
public enum CheckResult {
    
    /** Card removed. */
    PULLED,
    
    /** Card changed. */
    CHANGED,
    
    /** Check ok. */
    OK;

}
