/*
 * Checked exception that carries two strings, psName and professionCode, set at construction and
 * replaceable later through setters.
 */
package com.raltafen.clm.cryptolib.exceptions;

public class MissingPinException extends Exception{

    private String psName ;
    private String professionCode ;

    /**
     * No message reaches the superclass, so getMessage returns null; callers read the details from
     * the two getters instead.
     */
    public MissingPinException(String psName, String professionCode){
        this.psName = psName ;
        this.professionCode = professionCode;
    }

    public String getPsName() {
        return psName;
    }

    public void setPsName(String psName) {
        this.psName = psName;
    }

    public String getProfessionCode() {
        return professionCode;
    }

    public void setProfessionCode(String professionCode) {
        this.professionCode = professionCode;
    }
}
