/*
 * Reports an unsigned card as a CryptoLibException, handing the code, optional cause and varargs
 * arguments unchanged to the parent constructors.
 */
package com.raltafen.clm.cryptolib;

/**
 * Exception of unsigned card.
 */
public class UnsignedCardException extends CryptoLibException
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3950551244231316048L;

    /**
     * Varargs lets callers pass no arguments after the code.
     */
    public UnsignedCardException(String code, String... args)
    {
        super(code, args);
    }

    public UnsignedCardException(String code, Throwable cause, String... args)
    {
        super(code, cause, args);
    }
}
