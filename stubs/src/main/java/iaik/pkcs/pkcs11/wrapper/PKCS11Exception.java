/*
 * Stand-in for the IAIK PKCS#11 wrapper's PKCS11Exception, not that library: carries the
 * module's error code unchanged.
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {
	private static final long serialVersionUID = 1L;
	private final long errorCode;

	public PKCS11Exception(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
